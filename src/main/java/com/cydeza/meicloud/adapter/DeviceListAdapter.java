/*
 * Lists devices as tappable rows inflated from item_btn. An entry whose mainsn is null is styled
 * as an action row, with blue text and a visible plus icon. Every other entry gets dark text and a
 * hidden icon. The click listener is attached once per row view, and each bind stores the current
 * entity under the R.id.obj tag of the row's root.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.util.FileUtils;

import java.util.List;

/**
 * 设备列表适配器
 */
public class DeviceListAdapter extends MbkBaseAdapter<YunbangEntity> {
    /**
     * Receives clicks on each row's root view; the tapped entity is read back from its R.id.obj
     * tag.
     */
    private View.OnClickListener mListener;

    public DeviceListAdapter(Context context, List<YunbangEntity> list, View.OnClickListener listener) {
        super(context, list);
        this.mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ItemViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ItemViewHolder();
            convertView = View.inflate(mContext, R.layout.item_btn, null);
            view = convertView;
            viewHolder.tvName = (TextView) view.findViewById(R.id.item_btn_name);
            viewHolder.rootView = view.findViewById(R.id.item_btn_rl_root);
            viewHolder.tvInfo = (TextView) view.findViewById(R.id.item_btn_info);
            viewHolder.ivIcon = (ImageView) view.findViewById(R.id.item_btn_iv_icon);
            // The listener is set only when the view is inflated; reused rows keep it, and only
            // the tag changes per bind.
            viewHolder.rootView.setOnClickListener(mListener);
            // The plus image is set once; each bind only toggles its visibility.
            viewHolder.ivIcon.setImageResource(R.drawable.plus_icon);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ItemViewHolder) view.getTag();
        }
        YunbangEntity info = mDatas.get(position);
        viewHolder.rootView.setTag(R.id.obj, info);
        FileUtils.setTextSafe(viewHolder.tvName, info.yunbangname);
        // Tests for null only, unlike DeviceAdapter's TextUtils.isEmpty, so an empty but non-null
        // mainsn is styled as a device here.
        if (info.mainsn == null) {
            // Both branches set the color and the icon visibility, so a recycled row never keeps
            // the previous entry's styling.
            viewHolder.tvName.setTextColor(mContext.getResources().getColor(R.color.c_017aff));
            viewHolder.ivIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tvName.setTextColor(mContext.getResources().getColor(R.color.c_222222));
            viewHolder.ivIcon.setVisibility(View.GONE);
        }
        return view;
    }

    private class ItemViewHolder {
        public TextView tvInfo;
        public ImageView ivIcon;
        public TextView tvName;
        public View rootView;
    }
}
