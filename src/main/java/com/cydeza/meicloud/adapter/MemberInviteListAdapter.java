/*
 * Lists invitations to join, one row per MemberInvitedBean. Each row shows the user's avatar, name
 * and id, a message naming the device, and either accept and deny buttons or a final status. Both
 * buttons share the listener from the constructor, attached once at inflation; each bind then tags
 * the buttons with the current bean so the listener can tell which invitation was answered.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.MemberInvitedBean;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.FileUtils;

import java.util.List;

public class MemberInviteListAdapter extends MbkBaseAdapter<MemberInvitedBean> {
    private View.OnClickListener mListener;

    public MemberInviteListAdapter(Context context, List<MemberInvitedBean> datas,
            View.OnClickListener listener) {
        super(context, datas);
        this.mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder hold;
        if (convertView == null) {
            hold = new ViewHolder();
            view = View.inflate(mContext, R.layout.item_member_invite_list, null);
            hold.ivIcon = (ImageView) view.findViewById(R.id.item_member_invite_list_riv);
            hold.tvUserName = (TextView) view.findViewById(R.id.item_member_invite_list_tv_name);
            hold.tvUserid = (TextView) view.findViewById(R.id.item_member_invite_list_tv_userid);
            hold.tvInfo = (TextView) view.findViewById(R.id.item_member_invite_list_tv_invite_info);
            hold.tvStatus = (TextView) view.findViewById(R.id.item_member_invite_list_tv_status);
            hold.btnTakeIn = (Button) view.findViewById(R.id.item_member_invite_list_btn_take_in);
            hold.btnTakeNo = (Button) view.findViewById(R.id.item_member_invite_list_btn_take_no);
            view.setTag(hold);
            // Attached only at inflation, because each row's identity comes from the R.id.obj tag
            // set at bind time, not from the listener.
            hold.btnTakeIn.setOnClickListener(mListener);
            hold.btnTakeNo.setOnClickListener(mListener);
        } else {
            view = convertView;
            hold = (ViewHolder) view.getTag();
        }
        MemberInvitedBean bean = mDatas.get(position);
        // The bean object itself is stored, so the listener receives the same instance held in the
        // data list.
        hold.btnTakeIn.setTag(R.id.obj, bean);
        hold.btnTakeNo.setTag(R.id.obj, bean);
        ImageLoader2.getInstance().loadHeadIcon(mContext, bean.faceurl, hold.ivIcon);
        FileUtils.setTextSafe(hold.tvUserName, bean.username);
        FileUtils.setTextSafe(hold.tvUserid, bean.userid);
        // 添加 设备名 到要输出的数据上
        String info = mContext.getString(R.string.invite_info);
        // invite_info acts as a format string, with device_name as its only argument.
        info = String.format(info, bean.device_name);
        FileUtils.setTextSafe(hold.tvInfo, info);
        // A status of 0 is pending and shows both buttons; 1 and 2 hide the buttons and show the
        // accepted or denied text. Values outside 0 to 2 match no case and leave visibilities as
        // the reused or newly inflated row had them.
        switch (bean.status) {
        case 0:
            hold.tvStatus.setVisibility(View.GONE);
            hold.btnTakeIn.setVisibility(View.VISIBLE);
            hold.btnTakeNo.setVisibility(View.VISIBLE);
            break;
        case 1:
            hold.tvStatus.setVisibility(View.VISIBLE);
            hold.btnTakeIn.setVisibility(View.GONE);
            hold.btnTakeNo.setVisibility(View.GONE);
            FileUtils.setTextSafe(hold.tvStatus, mContext.getString(R.string.accepted));
            break;
        case 2:
            hold.tvStatus.setVisibility(View.VISIBLE);
            hold.btnTakeIn.setVisibility(View.GONE);
            hold.btnTakeNo.setVisibility(View.GONE);
            FileUtils.setTextSafe(hold.tvStatus, mContext.getString(R.string.denied));
            break;
        }
        return view;
    }

    private class ViewHolder {
        public ImageView ivIcon;
        public TextView tvUserName;
        public TextView tvUserid;
        public TextView tvInfo;
        public TextView tvStatus;
        public Button btnTakeIn;
        public Button btnTakeNo;
    }
}
