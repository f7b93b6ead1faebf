/*
 * Shows one row per MillIntegralBean with its name, a status icon and yesterday's score. getView
 * reuses the row's ViewHolder when one exists. On every bind it then sets the text and picks the
 * name color and icon from status.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.MillIntegralBean;
import com.cydeza.meicloud.util.FileUtils;

import java.util.List;

public class UserIntegralAdapter extends MbkBaseAdapter<MillIntegralBean> {
    private String TAG = "UserIntegralAdapter";

    public UserIntegralAdapter(Context context, List<MillIntegralBean> datas) {
        super(context, datas);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(mContext, R.layout.item_user_integral, null);
            holder.tvName = (TextView) view.findViewById(R.id.item_user_integral_tv_name);
            holder.ivStatus = (ImageView) view.findViewById(R.id.item_user_integral_iv_status);
            holder.tvEarnings = (TextView) view.findViewById(R.id.item_user_integral_tv_earnings);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        MillIntegralBean bean = mDatas.get(i);

        FileUtils.setTextSafe(holder.tvName, bean.name);

        // A score of -1 shows the R.string.na text instead of a formatted number.
        String score = bean.yesterday_score == -1 ? mContext.getString(R.string.na)
                : FileUtils.formatDecimal(bean.yesterday_score);
        FileUtils.setTextSafe(holder.tvEarnings, score);

        // Only status 2 turns the name red; status 3 gets the error icon but keeps the title
        // color. The color is set on every bind because rows are recycled.
        int colorId = bean.status == 2 ? R.color.red : R.color.title_color;
        holder.tvName.setTextColor(mContext.getResources().getColor(colorId));
        switch (bean.status) {
            case 0: // 离线
                holder.ivStatus.setImageResource(R.drawable.mill_off_line_icon);
                break;
            case 1: // 正常
                holder.ivStatus.setImageResource(R.drawable.mill_normal_icon);
                break;
            case 2:
            case 3: // 异常
                holder.ivStatus.setImageResource(R.drawable.mill_error_icon);
                break;
            default:
                // Clearing the image keeps a recycled row from showing the previous bean's icon
                // when the status is not 0 to 3.
                holder.ivStatus.setImageBitmap(null);
                break;
        }


        return view;
    }

    public class ViewHolder {

        public TextView tvName;
        public ImageView ivStatus;
        public TextView tvEarnings;
    }
}
