/*
 * Shows one earnings record per row, with the record's date and its amount. A record created
 * yesterday shows the localized "yesterday" string; any other date is formatted as yyyy/MM/dd. An
 * amount of -1 shows the "not available" string instead of a number.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.IntegralRecordBean;
import com.cydeza.meicloud.util.DateUtils;
import com.cydeza.meicloud.util.FileUtils;

import java.util.List;

/**
 * 功能：收益记录适配器
 */
public class DeviceDetailAdapter extends MbkBaseAdapter<IntegralRecordBean> {
    private String TAG = DeviceDetailAdapter.class.getSimpleName();

    public DeviceDetailAdapter(Context context, List<IntegralRecordBean> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_device_detail, null);
            view = convertView;
            viewHolder.tvDate = (TextView) view.findViewById(R.id.item_device_detail_tv_date);
            viewHolder.tvEarnings = (TextView) view.findViewById(R.id.item_device_detail_tv_earnings);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        IntegralRecordBean data = mDatas.get(position);
        // isYesterday is tested first, so only dates other than yesterday are formatted with the
        // year/month/day pattern.
        String time = DateUtils.isYesterday(data.create_time) ? mContext.getString(R.string.yesterday) : DateUtils.formatTime(data.create_time, "yyyy/MM/dd");
        viewHolder.tvDate.setText(time);
        // Only positive amounts get a "+" sign. Zero has no sign, and negative amounts keep the
        // sign from formatDecimal.
        String mark = "";
        if (data.amount > 0) {
            mark = "+";
        }
        // -1 is not greater than zero, so mark stays empty and the "na" string appears without a
        // sign. Any other amount goes through formatDecimal, for example 5 becomes "+" followed by
        // the formatted 5.
        viewHolder.tvEarnings.setText(mark + (data.amount == -1 ? mContext.getString(R.string.na) : FileUtils.formatDecimal(data.amount)));
        return view;
    }

    private class ViewHolder {
        public TextView tvDate;
        public TextView tvEarnings;
    }
}
