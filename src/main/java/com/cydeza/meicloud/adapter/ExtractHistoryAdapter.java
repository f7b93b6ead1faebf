/*
 * Lists ExtractMoneyBean records as rows with a day label, a time of day and a formatted amount,
 * all taken from each bean's ctime and amount. Rows are recycled through a ViewHolder kept in the
 * view tag.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.ExtractMoneyBean;
import com.cydeza.meicloud.util.DateUtils;
import com.cydeza.meicloud.util.FileUtils;

import java.util.List;

public class ExtractHistoryAdapter extends MbkBaseAdapter<ExtractMoneyBean> {
    private String TAG = "ExtractHistoryAdapter";

    public ExtractHistoryAdapter(Context context, List<ExtractMoneyBean> datas) {
        super(context, datas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_extract_history, null);
            holder.tvDay = (TextView) convertView.findViewById(R.id.item_extract_history_tv_day);
            holder.tvHour = (TextView) convertView.findViewById(R.id.item_extract_history_tv_hour);
            holder.tvAmount = (TextView) convertView.findViewById(R.id.item_extract_history_tv_amount);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ExtractMoneyBean extractBean = mDatas.get(position);
        long ctime = extractBean.ctime;
        String day = "";
        // The day label prefers the localised today and yesterday strings and falls back to a
        // yyyy/MM/dd date only otherwise, so an entry from two days ago shows its full date; the
        // time column uses HH:mm:ss from the same ctime.
        if (DateUtils.isToday(ctime)) {
            day = mContext.getString(R.string.today);
        } else if (DateUtils.isYesterday(ctime)) {
            day = mContext.getString(R.string.yesterday);
        } else {
            day = DateUtils.formatTime(ctime, "yyyy/MM/dd");
        }
        String hour = DateUtils.formatTime(ctime, "HH:mm:ss");
        holder.tvDay.setText(day);
        holder.tvHour.setText(hour);
        // The amount is passed through FileUtils.formatDecimal rather than shown as the raw value.
        holder.tvAmount.setText(FileUtils.formatDecimal(extractBean.amount));

        return convertView;
    }

    public class ViewHolder {
        public TextView tvDay;
        public TextView tvHour;
        public TextView tvAmount;
    }
}
