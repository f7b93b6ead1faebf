/*
 * Shows backup relations from BackupRelationBean entries, each with a mirror name, a sync-status
 * icon, two disk names and an error label for each disk. A click listener supplied by the caller
 * sits on each row's menu icon and reads the row position from a tag set during bind. Rows are
 * recycled through a ViewHolder held in the view's tag, so every visibility is set again on each
 * bind.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.BackupRelationBean;
import com.cydeza.meicloud.util.FileUtils;

import java.util.List;

public class CheckBackupAdapter extends MbkBaseAdapter<BackupRelationBean> {
    private String TAG = "CheckBackupAdapter";
    private View.OnClickListener mListener;

    public CheckBackupAdapter(Context context, List<BackupRelationBean> datas, View.OnClickListener listener) {
        super(context, datas);
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_check_backup, null);
            holder.tvName = (TextView) convertView.findViewById(R.id.item_check_backup_tv_name);
            holder.tvDiskNameLeft = (TextView) convertView.findViewById(R.id.item_check_backup_tv_disk_name_left);
            holder.tvDiskNameRight = (TextView) convertView.findViewById(R.id.item_check_backup_tv_disk_name_right);

            holder.tvErrorLeft = (TextView) convertView.findViewById(R.id.item_check_backup_tv_error_left);
            holder.tvErrorRight = (TextView) convertView.findViewById(R.id.item_check_backup_tv_error_right);

            holder.ivMenu = (ImageView) convertView.findViewById(R.id.item_check_backup_iv_menu);
            holder.ivStatus = (ImageView) convertView.findViewById(R.id.item_check_backup_iv_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The position tag and the listener are refreshed on every bind, so a recycled menu icon
        // reports its current row to the listener reading R.id.position.
        holder.ivMenu.setTag(R.id.position, position);
        holder.ivMenu.setOnClickListener(mListener);

        BackupRelationBean itemBean = mDatas.get(position);
        FileUtils.setTextSafe(holder.tvName, itemBean.mirror_name);
        // Statuses 0 and 1 share the in-progress icon, and 2 uses the error icon; no other value
        // sets an image in this switch.
        switch (itemBean.sync_status) {
            case 0:
                holder.ivStatus.setImageResource(R.drawable.backuping_icon);
                break;
            case 1:
                holder.ivStatus.setImageResource(R.drawable.backuping_icon);
                break;
            case 2:
                holder.ivStatus.setImageResource(R.drawable.backup_error_icon);
                break;
        }

        FileUtils.setTextSafe(holder.tvDiskNameLeft, itemBean.first_disk_name);
        FileUtils.setTextSafe(holder.tvDiskNameRight, itemBean.second_disk_name);

        // A disk name that is null or empty removes its label from the layout, so a relation with
        // one disk shows only one side.
        holder.tvDiskNameLeft.setVisibility(TextUtils.isEmpty(itemBean.first_disk_name) ? View.GONE : View.VISIBLE);
        holder.tvDiskNameRight.setVisibility(TextUtils.isEmpty(itemBean.second_disk_name) ? View.GONE : View.VISIBLE);

        // The error label is hidden only when the exists flag equals 1. A value of 0, or any other
        // value, shows it, even when the matching disk name is hidden.
        holder.tvErrorLeft.setVisibility((itemBean.first_disk_exists == 1) ? View.GONE : View.VISIBLE);
        holder.tvErrorRight.setVisibility((itemBean.second_disk_exists == 1) ? View.GONE : View.VISIBLE);

        return convertView;
    }

    private class ViewHolder {
        public TextView tvName;
        public TextView tvDiskNameLeft;
        public TextView tvDiskNameRight;
        public TextView tvErrorLeft;
        public TextView tvErrorRight;
        public ImageView ivMenu;
        public ImageView ivStatus;
    }
}
