/*
 * Lists the users of a shared group, one row each with face icon and name, and uses the inherited
 * check-mode flag to show a checkbox per user. Rows reuse a holder from the plain view tag. The
 * current UserDetailBean is stored under R.id.obj on the row itself, so the single click listener
 * can tell which user was tapped.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.FileUtils;

import java.util.List;

public class GroupSharerAdapter extends MbkBaseAdapter<UserDetailBean> {
    private static final String TAG = "GroupSharerAdapter";
    private View.OnClickListener mClickListener;

    public GroupSharerAdapter(Context context, List<UserDetailBean> list, View.OnClickListener listener) {
        super(context, list);
        mClickListener = listener;
    }

    @Override
    public int getCount() {
        // A null list and an empty list both give zero rows.
        if (mDatas == null || mDatas.size() == 0) {
            return 0;
        } else {
            return mDatas.size();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getUserView(position, convertView, parent);
    }

    private View getUserView(int position, View convertView, ViewGroup parent) {
        UserViewHolder holder;
        if (convertView == null) {
            holder = new UserViewHolder();
            convertView = View.inflate(mContext, R.layout.item_user, null);
            holder.iv = (ImageView) convertView.findViewById(R.id.item_user_iv);
            holder.tvName = (TextView) convertView.findViewById(R.id.item_user_tv_name);
            holder.tvUserId = (TextView) convertView.findViewById(R.id.item_user_tv_userid);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_user_cb);
            convertView.setTag(holder);
            // The user id line is hidden once at inflation and never shown again, so only the name
            // is displayed.
            holder.tvUserId.setVisibility(View.GONE);
            convertView.setOnClickListener(mClickListener);
        } else {
            holder = (UserViewHolder) convertView.getTag();
        }
        UserDetailBean bean = mDatas.get(position);
        // Updated on each bind, unlike the listener, so a recycled row always points at the user
        // it now shows.
        convertView.setTag(R.id.obj, bean);
        ImageLoader2.getInstance().loadHeadIcon(mContext, bean.faceurl, holder.iv);
        // A non-empty remark takes precedence over the username as the shown name.
        if (!TextUtils.isEmpty(bean.remark)) {
            FileUtils.setTextSafe(holder.tvName, bean.remark);
        } else {
            FileUtils.setTextSafe(holder.tvName, bean.username);
        }
        if (isCheckModel) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(bean.isChecked);
            // checkEnable can lock a box in place: when isChecked is true and checkEnable is
            // false, the box stays ticked and cannot be changed.
            holder.checkBox.setEnabled(bean.checkEnable);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class UserViewHolder {
        public ImageView iv;
        public TextView tvName;
        public CheckBox checkBox;
        public TextView tvUserId;
    }
}
