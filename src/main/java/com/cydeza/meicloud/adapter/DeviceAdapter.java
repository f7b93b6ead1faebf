/*
 * Builds the device grid from YunbangEntity items using two kinds of row. An entry with an empty
 * mainsn becomes an "add" tile inflated from a layout. Any other entry becomes a device card built
 * in code with an icon, a settings button and a name. getItemViewType picks the kind, getView
 * dispatches on it, and both builders reuse convertView when one is given. The one click listener
 * passed in is attached to the card, its settings button and the add tile. The bound entity is
 * stored under the R.id.obj tag so the listener can tell which device was tapped.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;

import java.util.List;

/**
 * 设备view
 *
 */
public class DeviceAdapter extends MbkBaseAdapter<YunbangEntity> {
    /**
     * Shared click handler for the card root, the settings icon and the add tile. Only the card
     * root and the settings icon get the entity under R.id.obj.
     */
    private View.OnClickListener mListener;

    public DeviceAdapter(Context context, List<YunbangEntity> list, View.OnClickListener listener) {
        super(context, list);
        this.mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // A null list or an out-of-range position gives -1, which is
        // AdapterView.ITEM_VIEW_TYPE_IGNORE. Such a view is not recycled, and getView hands it to
        // the base class.
        if (mDatas != null && mDatas.size() > position) {
            // 没有主机序列号的条目是“添加”入口
            return TextUtils.isEmpty(mDatas.get(position).mainsn) ? 0 : 1;
        }
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        // Counts only types 0 and 1; -1 is not a recyclable type and is not counted.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        switch (getItemViewType(position)) {
            case 0:
                view = getAddView(position, convertView, parent);
                break;
            case 1:
                view = getDeviceView(position, convertView, parent);
                break;
            default:
                view = super.getView(position, convertView, parent);
                break;
        }
        return view;
    }

    /**
     * Builds a card 147dp tall: an 85dp icon centred 7dp from the top, a 24dp settings icon at the
     * top right with a 5dp right margin, and the name 23dp below the icon. The holder is stored as
     * the plain tag and the entity as the keyed R.id.obj tag, so the two never overwrite each
     * other.
     */
    private View getDeviceView(int position, View convertView, ViewGroup parent) {
        View view;
        DeviceViewHolder viewHolder;
        if (convertView == null) {
            RelativeLayout root = new RelativeLayout(mContext);
            view = root;
            root.setId(R.id.root_view);
            root.setBackgroundResource(R.drawable.shape_gray);
            ImageView icon = new ImageView(mContext);
            icon.setId(R.id.icon);
            icon.setImageResource(R.drawable.style1_shellcloud);
            int size = DensityUtils.dp2px(85);
            int topMargin = DensityUtils.dp2px(7);
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(size, size);
            iconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            iconParams.topMargin = topMargin;
            root.addView(icon, iconParams);

            int setSize = DensityUtils.dp2px(24);
            ImageView set = new ImageView(mContext);
            set.setBackgroundResource(R.drawable.selector_icon_btn_bkg);
            set.setImageResource(R.drawable.device_setting);
            RelativeLayout.LayoutParams setParams = new RelativeLayout.LayoutParams(setSize, setSize);
            setParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            setParams.topMargin = topMargin;
            set.setId(R.id.setting);
            setParams.rightMargin = DensityUtils.dp2px(5);
            root.addView(set, setParams);
            // Listeners are attached only when the view is created; a recycled card keeps them,
            // and only its text and tags change on each bind.
            set.setOnClickListener(mListener);
            viewHolder = new DeviceViewHolder();
            viewHolder.ivSetting = set;

            TextView name = new TextView(mContext);
            name.setTextSize(14);
            name.setTextColor(mContext.getResources().getColor(R.color.c_222222));
            viewHolder.tvName = name;
            RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            nameParams.addRule(RelativeLayout.BELOW, R.id.icon);
            nameParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            nameParams.topMargin = DensityUtils.dp2px(23);
            root.addView(name, nameParams);
            root.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(147)));
            root.setOnClickListener(mListener);

            view.setTag(viewHolder);

        } else {
            view = convertView;
            // The list recycles views per type, so a convertView reaching here was built as type 1
            // and its plain tag is a DeviceViewHolder.
            viewHolder = (DeviceViewHolder) convertView.getTag();
        }
        YunbangEntity yunbang = mDatas.get(position);
        FileUtils.setTextSafe(viewHolder.tvName, yunbang.yunbangname);
        // Both tags are rewritten on every bind, so a recycled card never reports the device it
        // showed before.
        viewHolder.ivSetting.setTag(R.id.obj, yunbang);
        view.setTag(R.id.obj, yunbang);
        return view;
    }

    /**
     * The add tile shows no per-item data, so a recycled view is returned unchanged; no R.id.obj
     * tag is ever set on it.
     */
    private View getAddView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_add_view, null);
            view = convertView;
            view.setOnClickListener(mListener);
        } else {
            view = convertView;
        }
        return view;
    }

    private class DeviceViewHolder {
        public TextView tvName;
        public ImageView ivSetting;
    }
}
