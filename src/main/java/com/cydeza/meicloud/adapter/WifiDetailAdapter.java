/*
 * Shows key/value pairs from MapBean entries as two-text rows, reusing each recycled row's holder
 * from its tag.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.MapBean;

import java.util.List;

import org.apache.http.util.TextUtils;

public class WifiDetailAdapter extends MbkBaseAdapter<MapBean> {
    public WifiDetailAdapter(Context context, List<MapBean> datas) {
        super(context, datas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_wifidetail, null);
            holder.tvKey = (TextView) convertView.findViewById(R.id.item_wifidetail_tv_key);
            holder.tvValue = (TextView) convertView.findViewById(R.id.item_wifidetail_tv_value);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MapBean map = mDatas.get(position);
        holder.tvKey.setText(map.key);
        // A null or empty value becomes an empty string, so a reused row's old value is always
        // cleared.
        holder.tvValue.setText(TextUtils.isEmpty(map.value)?"":map.value);
        return convertView;
    }

    private class ViewHolder {
        public TextView tvKey;
        public TextView tvValue;
    }
}
