/*
 * Binds group members to rows that show an avatar, an admin badge, the name, the user id and the
 * join date, plus a selection checkbox while the adapter is in check mode. Child views are cached
 * in a holder on first inflation, and every field is rebound from the MemberBean on each call.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.MemberBean;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.FileUtils;

import java.util.List;

public class MemberAdapter extends MbkBaseAdapter<MemberBean> {
    private String TAG = "MemberAdapter";
    public MemberAdapter(Context context, List<MemberBean> datas) {
        super(context, datas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder hold;
        if (convertView == null) {
            hold = new ViewHolder();
            view = View.inflate(mContext, R.layout.item_member, null);
            hold.ivIcon = (ImageView) view.findViewById(R.id.item_member_riv);
            hold.ivAdmin = (ImageView) view.findViewById(R.id.item_member_iv_admin);
            hold.tvName = (TextView) view.findViewById(R.id.item_member_tv_name);
            hold.tvUserid = (TextView) view.findViewById(R.id.item_member_tv_userid);
            hold.tvJoindate = (TextView) view.findViewById(R.id.item_member_tv_joindate);
            hold.checkBox = (CheckBox) view.findViewById(R.id.item_member_checkbox);
            view.setTag(hold);
        } else {
            view = convertView;
            hold = (ViewHolder) view.getTag();
        }
        MemberBean bean = mDatas.get(position);
        ImageLoader2.getInstance().loadHeadIcon(mContext, bean.faceurl, hold.ivIcon);
        // An is_master of 1 marks the admin; for everyone else the badge is GONE and frees its
        // space.
        hold.ivAdmin.setVisibility(bean.is_master == 1 ? View.VISIBLE : View.GONE);
        FileUtils.setTextSafe(hold.tvName, bean.username);
        FileUtils.setTextSafe(hold.tvUserid, bean.userid);
        // Produces the addtime label, a colon, two spaces and the raw joindate string, with no
        // date formatting.
        String time = String.format("%s:  %s", mContext.getString(R.string.addtime), bean.joindate);
        FileUtils.setTextSafe(hold.tvJoindate, time);
        // 是否管理员，是否显示checkbox
        if (!isCheckModel || bean.is_master == 1) {
            hold.checkBox.setVisibility(View.GONE);
        } else {
            hold.checkBox.setVisibility(View.VISIBLE);
            // The checked state comes from bean.isCheck, so a recycled row does not keep the
            // previous member's tick; admins can never be ticked because their checkbox stays
            // hidden.
            hold.checkBox.setChecked(bean.isCheck);
        }
        return view;
    }

    private class ViewHolder {
        public ImageView ivIcon;
        public ImageView ivAdmin;
        public TextView tvName;
        public TextView tvUserid;
        public TextView tvJoindate;
        public CheckBox checkBox;
    }
}
