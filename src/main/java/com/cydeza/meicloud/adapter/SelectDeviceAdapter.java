/*
 * Renders a list of YunbangEntity rows, each showing the entity's yunbangname in one text view.
 * Rows are recycled through a view holder stored as the row's tag. The click listener given to the
 * constructor is attached once per inflated row. Each row also carries its current entity under
 * the R.id.obj tag, so the listener can tell which entity was tapped.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.protocol.model.YunbangEntity;

import java.util.List;

public class SelectDeviceAdapter extends MbkBaseAdapter<YunbangEntity> {
    private View.OnClickListener mListener;

    public SelectDeviceAdapter(Context context, List<YunbangEntity> datas, View.OnClickListener listener) {
        super(context, datas);
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_select_device, null);
            holder.tvName = convertView.findViewById(R.id.item_select_device_tv_name);

            convertView.setTag(holder);
            // The listener is set only when a row is first inflated; recycled rows keep it, so one
            // listener serves every row.
            convertView.setOnClickListener(mListener);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        YunbangEntity yunbangEntity = mDatas.get(position);
        // Re-tagged on every bind, including recycled rows, so the obj tag always names the entity
        // now shown and not a previous position's.
        convertView.setTag(R.id.obj, yunbangEntity);

        FileUtils.setTextSafe(holder.tvName, yunbangEntity.yunbangname);

        return convertView;
    }

    private class ViewHolder {
        public TextView tvName;
    }
}
