/*
 * Lists UdpEntity entries by name and reports a tap on a row, with its position, to the
 * OnItemClickListener the caller supplies. The list is kept by reference, so getCount and getView
 * read whatever the caller's list holds at that moment. Row views are recycled through a
 * ViewHolder held in the view's tag, and a separate helper shows a centered long toast.
 */
package com.cydeza.meicloud.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.common.clientconnect.UdpEntity;

import java.util.List;

public class BandYunbangAdapter extends BaseAdapter {
    private Context mContext;
    private List<UdpEntity> entityList = null;
    private LayoutInflater mInflater;
    private OnItemClickListener onItemListener;

    public BandYunbangAdapter(Context mContext, List<UdpEntity> entityList, OnItemClickListener onItemListener) {
        super();
        this.mContext = mContext;
        this.entityList = entityList;
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.onItemListener = onItemListener;
    }

    @Override
    public int getCount() {
        return entityList.size();
    }

    @Override
    public Object getItem(int position) {
        return entityList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions themselves, so an id follows the slot and not the entity when
        // the list changes.
        return position;
    }

    @SuppressLint({"InflateParams", "DefaultLocale"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.activity_yunbangs_item, null);
            holder.yunbang_layout = (RelativeLayout) convertView.findViewById(R.id.yunbang_layout);
            holder.yunbang_name = (TextView) convertView.findViewById(R.id.yunbang_name);
            holder.connect_type = (TextView) convertView.findViewById(R.id.connect_type);
            holder.bangding_layout = (RelativeLayout) convertView.findViewById(R.id.bangding_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The connection-type label and the binding layout are hidden on every bind, so only the
        // name row shows, whatever a recycled view displayed before.
        holder.connect_type.setVisibility(View.GONE);
        holder.bangding_layout.setVisibility(View.GONE);
        final UdpEntity entity = entityList.get(position);
        if (entity != null) {
            holder.yunbang_name.setText(entity.getYunbangname());
            // The listener is set on each bind rather than at inflate time because it captures
            // this call's final position. A recycled row gets a new closure for its new position.
            holder.yunbang_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemListener.onItemClick(position);

                }
            });
        }

        return convertView;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    class ViewHolder {
        RelativeLayout yunbang_layout;
        TextView yunbang_name;
        TextView connect_type;
        RelativeLayout bangding_layout;
    }

    /**
     * Shows the given text for Toast.LENGTH_LONG, centered on screen with zero offsets, using the
     * adapter's context.
     */
    public void showToast(String info) {
        Toast toast = Toast.makeText(mContext, info, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
