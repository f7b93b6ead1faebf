/*
 * Lists Wi-Fi networks, one per row, deriving every indicator from a WifiBean's integer fields:
 * connected, saved, encrypted and signal level. Each flag counts as true only when it equals
 * exactly 1, so any other value hides its marker.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.WifiBean;

import java.util.List;

public class WifiAdapter extends MbkBaseAdapter<WifiBean> {
    private String TAG = "WifiAdapter";

    public WifiAdapter(Context context, List<WifiBean> datas) {
        super(context, datas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_internetsetting, null);
            holder.tvSsid = (TextView) convertView.findViewById(R.id.item_internetsetting_tv_ssid);
            holder.tvSaved = (TextView) convertView.findViewById(R.id.item_internetsetting_tv_saved);
            holder.ivConnected = (ImageView) convertView.findViewById(R.id.item_internetsetting_iv_connected);
            holder.ivLock = (ImageView) convertView.findViewById(R.id.item_internetsetting_iv_lock);
            holder.ivLevel = (ImageView) convertView.findViewById(R.id.item_internetsetting_iv_level);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        WifiBean bean = mDatas.get(position);
        // Only a value of exactly 1 means connected; the result picks the SSID color and shows the
        // connected mark.
        boolean isConnected = bean.is_connected==1;
        holder.tvSsid.setText(bean.ssid);
        holder.tvSsid.setTextColor(mContext.getResources().getColor(isConnected?R.color.c1caeff:R.color.black));
        // The saved label shows only for saved networks that are not connected. INVISIBLE rather
        // than GONE keeps the row layout the same whether or not a marker shows.
        holder.tvSaved.setVisibility(bean.is_saved==1&&!isConnected?View.VISIBLE:View.INVISIBLE);
        holder.ivConnected.setVisibility(isConnected?View.VISIBLE:View.INVISIBLE);
        holder.ivLock.setVisibility(bean.is_encryption==1?View.VISIBLE:View.INVISIBLE);
        // Signal level to icon: 3 or more uses the level-3 icon, 2 and 1 their own icons, and 0 or
        // any negative value the level-0 icon; for example, level 5 shows level 3. Every branch
        // sets an image, so a reused row never keeps the old icon.
        if (bean.signal_level>=3){
            holder.ivLevel.setImageResource(R.drawable.wifi_level_icon_3);
        }else if (bean.signal_level==2){
            holder.ivLevel.setImageResource(R.drawable.wifi_level_icon_2);
        }else if (bean.signal_level==1){
            holder.ivLevel.setImageResource(R.drawable.wifi_level_icon_1);
        }else {
            holder.ivLevel.setImageResource(R.drawable.wifi_level_icon_0);
        }

        return convertView;
    }

    private class ViewHolder {
        public TextView tvSsid;
        public TextView tvSaved;
        public ImageView ivConnected;
        public ImageView ivLock;
        public ImageView ivLevel;
    }
}
