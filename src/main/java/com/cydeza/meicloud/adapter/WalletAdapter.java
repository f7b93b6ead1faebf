/*
 * Shows one wallet per row with a number starting at 1, the name and the address, plus a copy
 * button that passes the row position to the caller's click listener through its tag.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.WalletBean;

import java.util.List;

public class WalletAdapter extends MbkBaseAdapter<WalletBean> {
    private View.OnClickListener mListener;

    public WalletAdapter(Context context, List<WalletBean> datas, View.OnClickListener onClickListener) {
        super(context, datas);
        this.mListener = onClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_wallet, null);
            holder.tvNumber = (TextView) convertView.findViewById(R.id.item_wallet_tv_number);
            holder.tvName = (TextView) convertView.findViewById(R.id.item_wallet_tv_name);
            holder.tvAddress = (TextView) convertView.findViewById(R.id.item_wallet_tv_address);
            holder.tvCopy = (TextView) convertView.findViewById(R.id.item_wallet_tv_copy);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        WalletBean bean = mDatas.get(position);
        // The first row shows 1. The empty-string prefix turns the int into text, so setText does
        // not treat the number as a resource id.
        holder.tvNumber.setText("" + (position + 1));
        holder.tvName.setText(bean.name);
        holder.tvAddress.setText(bean.address);
        // The position is stored as the plain tag so the shared listener can tell which row's copy
        // button was tapped; the same listener object is set on every bind.
        holder.tvCopy.setTag(position);
        holder.tvCopy.setOnClickListener(mListener);
        return convertView;
    }

    public class ViewHolder {
        public TextView tvNumber;
        public TextView tvName;
        public TextView tvAddress;
        public TextView tvCopy;
    }
}
