/*
 * Lists DiskBean entries, each with a name, a line giving total and usable space, and a check box.
 * The check state comes from mSelectDiskPathList, which is public and belongs to the caller. The
 * adapter only reads that list, matching each disk by its path, so a caller changes the list and
 * then refreshes the view to update the check marks. Rows are recycled through a view holder
 * stored as the root view's tag.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.DiskBean;
import com.cydeza.meicloud.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectDiskAdapter extends MbkBaseAdapter<DiskBean> {

    private final static String TAG = SelectDiskAdapter.class.getSimpleName();
    /**
     * Paths of the disks to show as checked; it may stay null, in which case every box is
     * unchecked.
     */
    public ArrayList<String> mSelectDiskPathList;

    private View.OnClickListener mClickListener;

    public SelectDiskAdapter(Context context, List<DiskBean> datas, View.OnClickListener clickListener) {
        super(context, datas);
        this.mClickListener = clickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View rootView = null;
        if (convertView == null) {
            holder = new ViewHolder();
            rootView = View.inflate(mContext, R.layout.item_select_disk, null);
            holder.tvName = rootView.findViewById(R.id.item_select_disk_tv_name);
            holder.tvInfo = rootView.findViewById(R.id.item_select_disk_tv_info);
            holder.checkBox = rootView.findViewById(R.id.item_select_disk_iv_check);
            rootView.setTag(holder);
        } else {
            rootView = convertView;
            holder = (ViewHolder) rootView.getTag();
        }

        DiskBean diskBean = mDatas.get(position);

        FileUtils.setTextSafe(holder.tvName, diskBean.name);
        // Both sizes are formatted with zero fraction digits and passed into the disk_space_info
        // format string in order, total space first and then usable space.
        String info = String.format(mContext.getString(R.string.disk_space_info), FileUtils.formatFileSizeDigits(diskBean.totalSpace, 0),
                FileUtils.formatFileSizeDigits(diskBean.usableSpace, 0));
        FileUtils.setTextSafe(holder.tvInfo, info);

        // The check state is set in both branches because a recycled row may still show the
        // previous disk's state.
        if (mSelectDiskPathList != null && mSelectDiskPathList.contains(diskBean.path)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        return rootView;
    }

    private class ViewHolder {
        public TextView tvName;
        public TextView tvInfo;
        public CheckBox checkBox;
    }
}
