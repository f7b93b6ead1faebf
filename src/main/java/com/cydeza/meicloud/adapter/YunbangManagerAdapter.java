/*
 * Lists device entries from YunbangEntity and treats the last two positions as footer rows rather
 * than devices: the second-to-last offers activating a new device and the last opens the invite
 * list. getCount returns the full list size, so the caller's list must end with two placeholder
 * entries, which getView never reads. Device rows report taps through onItemClick and footer rows
 * through onBandYunbang, each with the row position. A device whose mainsn matches the session's
 * main SN is labeled as the current device.
 */
package com.cydeza.meicloud.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.protocol.model.YunbangEntity;

import java.util.List;

/**
 * 云帮管理
 */
public class YunbangManagerAdapter extends MbkBaseAdapter<YunbangEntity> {

    /**
     * Obtained once in the constructor from the context's layout inflater service and reused for
     * every row.
     */
    private LayoutInflater mInflater;
    private OnItemClickListener onItemListener ;
    /**
     * Both methods receive the adapter position of the tapped row; onBandYunbang fires from the
     * footer layout, which is visible only in the last two rows.
     */
    public interface OnItemClickListener{
        void onItemClick(int position);
        void onBandYunbang(int lastpos);
    }

    public YunbangManagerAdapter(Context context,
                                 List<YunbangEntity> datas,
                                 OnItemClickListener onitemClick) {
        super(context, datas);
        this.onItemListener = onitemClick;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever entries are inserted or removed.
        return position;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"InflateParams", "DefaultLocale"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(
                    R.layout.activity_yunbangs_item, null);
            holder.yunbang_layout = (RelativeLayout) convertView.findViewById(R.id.yunbang_layout);
            holder.yunbang_name = (TextView) convertView.findViewById(R.id.yunbang_name);
            holder.upload_type = (TextView) convertView.findViewById(R.id.upload_type);
            holder.connect_type = (TextView) convertView.findViewById(R.id.connect_type);
            holder.bangding_layout = (RelativeLayout) convertView.findViewById(R.id.bangding_layout);
            holder.ivPushIcon = (ImageView) convertView.findViewById(R.id.bangding_iv_plus_icon);//激活新设备
            holder.tvFootName = (TextView) convertView.findViewById(R.id.bangding_tv_footname);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // New listeners are created on every bind so they capture this call's position; listeners
        // kept from inflation would report the position the row had when it was first built.
        holder.yunbang_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemListener.onItemClick(position);
            }
        });

        holder.bangding_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemListener.onBandYunbang(position);
            }
        });

        // 判断是否进行绑定设备 或者 新激活设备
        if (position >= mDatas.size()-2) {//最后2行
            holder.yunbang_layout.setVisibility(View.GONE);
            holder.bangding_layout.setVisibility(View.VISIBLE);
            if(position == mDatas.size()-2){//倒数第2行
                holder.ivPushIcon.setVisibility(View.VISIBLE);
                holder.tvFootName.setText(R.string.activate_new_device);
            }else {//最后1行
                holder.ivPushIcon.setVisibility(View.VISIBLE);
                holder.tvFootName.setText(R.string.invite_list);
            }

            return convertView;
        }

        // Restored because a recycled view may last have been a footer with the device layout
        // hidden.
        holder.yunbang_layout.setVisibility(View.VISIBLE);
        holder.bangding_layout.setVisibility(View.GONE);

        YunbangEntity yunbangEntity = mDatas.get(position);
        String localSn = SessionManager.getInstance().getMainSn();
        holder.yunbang_name.setText(yunbangEntity.yunbangname);

        // yunbangclassify 1 or 2 adds a bracketed label; any other value leaves the label empty
        // whatever autoupload holds, which also clears text left from a reused row.
        if (yunbangEntity.yunbangclassify == 1){ //常规
            holder.upload_type.setText("(" + mContext.getString(R.string.commonality_bar) + ")");
        } else if (yunbangEntity.yunbangclassify == 2){ //测试
            holder.upload_type.setText("(" + mContext.getString(R.string.demo_bar) + ")");
        } else {
            if (yunbangEntity.autoupload == 1) {//自动上传
                holder.upload_type.setText("");
            } else { //手动上传
                holder.upload_type.setText("");
            }
        }

        // The device whose mainsn equals the session's main SN gets the current-device text in
        // blue. Other devices get empty text, and the gray color is reset so a reused row does not
        // keep the blue.
        if (yunbangEntity.mainsn.equals(localSn)) {      //当前设备连接
            holder.connect_type.setText(R.string.current_device);
            holder.connect_type.setTextColor(Color.parseColor("#0077FF"));
        } else {
            holder.connect_type.setText("");
            holder.connect_type.setTextColor(Color.parseColor("#AFAFAF"));
        }

        return convertView;
    }

    /**
     * 显示消息内容
     */
    public void showToast(String Msg) {
        Toast toast = Toast.makeText(mContext, Msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    private class ViewHolder {
        public RelativeLayout yunbang_layout;
        public TextView yunbang_name,upload_type,connect_type;

        public RelativeLayout bangding_layout;
        public ImageView ivPushIcon;
        public TextView tvFootName;
    }
}
