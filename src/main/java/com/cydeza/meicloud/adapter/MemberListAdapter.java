/*
 * Binds a list of MemberBean records to list rows, one row per member showing a head icon, user
 * name, id and join date. getCount and getItem read directly from the list the caller passed in.
 * getView recycles rows through a ViewHolder stored as the row's tag, so findViewById runs only
 * when a row is first inflated.
 */
package com.cydeza.meicloud.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.MemberBean;
import com.cydeza.meicloud.imgload.ImageLoader2;

import java.util.ArrayList;

//类描述:成员列表中每一个成员的适配器类

public class MemberListAdapter extends BaseAdapter {

    private static final String TAG = "MemberListAdapter";
    private Context context;
    private ArrayList<MemberBean> memberList;

    /**
     * Keeps a reference to the caller's list rather than a copy, so later changes to that list are
     * counted by getCount on the next layout pass.
     */
    public MemberListAdapter(Context context, ArrayList<MemberBean> memberList) {

        this.context = context;
        this.memberList = memberList;
    }

    @Override
    public int getCount() {

        return memberList.size();
    }

    @Override
    public Object getItem(int position) {
        return memberList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row slot and not the member once
        // the list changes.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        if (convertView == null) {

            // Inflating with a null parent is why the InflateParams lint warning is suppressed on
            // this method.
            convertView = LayoutInflater.from(context).inflate(R.layout.member_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.barmember_listitem = (RelativeLayout) convertView.findViewById(R.id.barmember_listitem);
            viewHolder.barmember_headiconimg = (ImageView) convertView.findViewById(R.id.barmember_headiconimg);
            viewHolder.barmember_username = (TextView) convertView.findViewById(R.id.barmember_username);
            viewHolder.barmember_meiid = (TextView) convertView.findViewById(R.id.barmember_meiid);
            viewHolder.barmember_jointime = (TextView) convertView.findViewById(R.id.barmember_jointime);
            // The holder is kept as the row's tag so the else branch can recover it from a
            // recycled row without searching the view tree again.
            convertView.setTag(viewHolder);
        } else {

            viewHolder = (ViewHolder) convertView.getTag();
        }

        MemberBean memberBean = memberList.get(position);
        String faceurl = memberBean.faceurl;

        // Called on every bind, including recycled rows, so the image view is pointed at this
        // member's faceurl instead of the previous one.
        ImageLoader2.getInstance().loadHeadIcon(context, faceurl, viewHolder.barmember_headiconimg);
        viewHolder.barmember_username.setText(memberBean.username);
        // Appending "" selects the CharSequence overload of setText; passing a bare int would make
        // setText look it up as a string resource id.
        viewHolder.barmember_meiid.setText(memberBean.userid + "");
        viewHolder.barmember_jointime.setText("加入时间:   " + memberBean.joindate);
        return convertView;
    }

    class ViewHolder {
        RelativeLayout barmember_listitem;//item的布局
        ImageView barmember_headiconimg;//item的头像
        TextView barmember_username;//item的用户名
        TextView barmember_meiid;//item的meiid
        TextView barmember_jointime;//item的时间
    }
}
