/*
 * Renders a settings-style list in which ItemBean.mode picks each row's kind. That mode is a value
 * from 0 to 7 and also serves as the list's recycling bucket. getView dispatches on the mode to
 * one builder per row kind. Each builder creates or inflates its row only when no recycled view is
 * given, caches the child views in a holder, and then rebinds every field from the bean at that
 * position. Clickable rows and buttons share the click listener passed in, switch rows share the
 * listener set through setSbtnCheckedListener, and both receive the item's id through a keyed tag
 * under R.id.id.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.ItemBean;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.views.CloudSpaceIndicatorView;
import com.cydeza.meicloud.widget.switchbutton.SwitchButton;

import java.util.List;

public class ItemAdapter extends MbkBaseAdapter<ItemBean> {
    private View.OnClickListener mListener;
    /**
     * Handed to switch rows only when they are first inflated, so rows created before
     * setSbtnCheckedListener is called keep whatever listener was current then.
     */
    private SwitchButton.OnCheckedChangeListener mSbtnCheckedListener;

    public ItemAdapter(Context context, List<ItemBean> datas,
            View.OnClickListener listener) {
        super(context, datas);
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The bounds check covers positions past the end of the list; the BaseAdapter fallback
        // returns type 0, the plain item row.
        if (mDatas != null && mDatas.size() > position) {
            return mDatas.get(position).mode;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every mode value from 0 to 7, because the list keeps one recycle pool per
        // type and expects getItemViewType to return a value below this count.
        return 8;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list only passes a convertView recycled from the same type, so each builder can cast
        // the recycled view's tag to the holder class it stored there.
        switch (getItemViewType(position)) {
        case 0:
            return getItemView(position, convertView, parent);
//        被占用的view
        case 1:
            return getOccupiedView(position, convertView, parent);
//        按钮型的
        case 2:
            return getBtnView(position, convertView, parent);
//        开关按钮型
        case 3:
            return getToggleView(position, convertView, parent);
//        textview模式
        case 4:
            return getTextView(position, convertView, parent);
//        适用于云空间
        case 5:
            return getIndicatorView(position, convertView, parent);
        case 6:
            return getIconToogleView(position, convertView, parent);
        case 7:
            return getMode7View(position, convertView, parent);
        // Reached only when getItemViewType yields a mode outside 0 to 7; the base class then
        // returns null.
        default:
            return super.getView(position, convertView, parent);
        }
    }

    /**
     * Mode 7 uses the same inflated item_btn row as mode 0, but shows the left icon and binds no
     * info text; the row is enabled, and shows its arrow, only when bean.isClick is true.
     */
    private View getMode7View(int position, View convertView, ViewGroup parent) {
        View view = null;
        ItemViewHolder holder = null;
        if (convertView == null) {
            holder = new ItemViewHolder();
            view = View.inflate(mContext, R.layout.item_btn, null);
            holder.tvName = (TextView) view.findViewById(R.id.item_btn_name);
            holder.rootView = view.findViewById(R.id.item_btn_rl_root);
            holder.ivArrow = (ImageView) view.findViewById(R.id.item_btn_iv_arrow);
            holder.ivIcon = (ImageView) view.findViewById(R.id.item_btn_iv_icon);
            // Icon visibility is set once at inflation; recycling stays within mode 7, so the icon
            // remains visible on reuse.
            holder.ivIcon.setVisibility(View.VISIBLE);
            holder.rootView.setOnClickListener(mListener);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ItemViewHolder) view.getTag();
        }
        ItemBean bean = mDatas.get(position);
        // This keyed tag carries the item id to mListener and does not overwrite the holder stored
        // with the plain setTag on the row.
        holder.rootView.setTag(R.id.id, bean.id);
        FileUtils.setTextSafe(holder.tvName, bean.name);
        holder.rootView.setEnabled(bean.isClick);
        holder.ivIcon.setImageResource(bean.drawableId);
        // INVISIBLE rather than GONE keeps the arrow's space reserved whether or not the row is
        // clickable.
        holder.ivArrow.setVisibility(bean.isClick ? View.VISIBLE : View.INVISIBLE);
        return view;
    }

    /**
     * Mode 6 is a switch row with a left icon; the info text and arrow are hidden at inflation,
     * and the row itself gets no click listener, so the switch is its only input.
     */
    private View getIconToogleView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ItemViewHolder holder = null;
        if (convertView == null) {
            holder = new ItemViewHolder();
            view = View.inflate(mContext, R.layout.item_btn, null);
            holder.ivIcon = (ImageView) view.findViewById(R.id.item_btn_iv_icon);
            holder.tvName = (TextView) view.findViewById(R.id.item_btn_name);
            holder.sbtn = (SwitchButton) view.findViewById(R.id.item_btn_sbtn);
            view.findViewById(R.id.item_btn_info).setVisibility(View.GONE);
            view.findViewById(R.id.item_btn_iv_arrow).setVisibility(View.GONE);
            holder.sbtn.setOnCheckedChangeListener(mSbtnCheckedListener);

            holder.sbtn.setVisibility(View.VISIBLE);
            holder.ivIcon.setVisibility(View.VISIBLE);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ItemViewHolder) view.getTag();
        }
        ItemBean bean = mDatas.get(position);
        FileUtils.setTextSafe(holder.tvName, bean.name);
     // 给按钮标明 id，为了按下按钮后回调，才知道按钮是谁
        holder.sbtn.setTag(R.id.id, bean.id);
        // 设置新的开关状态（不带反馈动画）
        holder.sbtn.setChecked(bean.isChecked, false);
        // The drawable is rebound on every call, since a recycled mode-6 row still shows the
        // previous item's icon.
        holder.ivIcon.setImageResource(bean.drawableId);
        return view;
    }

    /**
     * Mode 5 is a self-contained CloudSpaceIndicatorView; nothing from the bean is bound here, so
     * the position only selects the type and a recycled view is returned as it is.
     */
    private View getIndicatorView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new CloudSpaceIndicatorView(mContext);
            ((CloudSpaceIndicatorView) convertView).setListener(mListener);
        }
        return convertView;
    }

    /**
     * Mode 4 is a bare TextView built in code; its left padding, size, text and color all come
     * from the bean on every bind.
     */
    private View getTextView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new TextView(mContext);
        }
        TextView tvText = (TextView) convertView;
        ItemBean bean = mDatas.get(position);
        tvText.setPadding(bean.paddingLeft, 0, 0, 0);
        // TextView.setTextSize(float) reads the value as scaled pixels, so a tvSize of 14 gives
        // 14sp text.
        tvText.setTextSize(bean.tvSize);
        tvText.setText(bean.name);
        // tvColorResid must be a color resource id, not a color value, because it is resolved
        // through Resources.getColor.
        tvText.setTextColor(mContext.getResources().getColor(bean.tvColorResid));
        return convertView;
    }

    /**
     * Mode 3 is the same as mode 6 without the icon: name plus switch, with the info text and
     * arrow hidden.
     */
    private View getToggleView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ItemViewHolder holder = null;
        if (convertView == null) {
            holder = new ItemViewHolder();
            view = View.inflate(mContext, R.layout.item_btn, null);
            holder.tvName = (TextView) view.findViewById(R.id.item_btn_name);
            holder.sbtn = (SwitchButton) view.findViewById(R.id.item_btn_sbtn);
            view.findViewById(R.id.item_btn_info).setVisibility(View.GONE);
            view.findViewById(R.id.item_btn_iv_arrow).setVisibility(View.GONE);
            holder.sbtn.setOnCheckedChangeListener(mSbtnCheckedListener);

            holder.sbtn.setVisibility(View.VISIBLE);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ItemViewHolder) view.getTag();
        }
        ItemBean bean = mDatas.get(position);
        FileUtils.setTextSafe(holder.tvName, bean.name);
     // 给按钮标明 id，为了按下按钮后回调，才知道按钮是谁
        holder.sbtn.setTag(R.id.id, bean.id);
        // 设置新的开关状态（不带反馈动画）
        holder.sbtn.setChecked(bean.isChecked, false);
        return view;
    }

    /**
     * Mode 2 is a Button wrapped in a RelativeLayout created in code, so bean.btnParams can size
     * and place the button inside its row.
     */
    private View getBtnView(int position, View convertView, ViewGroup parent) {
        View view = null;
        BtnViewHolder holder = null;
        if (convertView == null) {
            holder = new BtnViewHolder();
            view = new RelativeLayout(mContext);
            holder.btn = new Button(mContext);
            holder.btn.setOnClickListener(mListener);
            ((RelativeLayout) view).addView(holder.btn);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (BtnViewHolder) view.getTag();
        }
        ItemBean bean = mDatas.get(position);
        // Layout params, text and styling are all reapplied on each bind, since a recycled row may
        // have held a different button item.
        holder.btn.setLayoutParams(bean.btnParams);
        holder.btn.setText(bean.name);
        // Gives the button the same id as the root of the item rows, so a listener that switches
        // on view id sees button clicks and item-row clicks under one id, and reads the item from
        // the R.id.id tag.
        holder.btn.setId(R.id.item_btn_rl_root);
        holder.btn.setTag(R.id.id, bean.id);
        holder.btn.setBackgroundResource(bean.bgResId);
        holder.btn.setTextSize(bean.tvSize);
        holder.btn.setTextColor(mContext.getResources().getColor(bean.tvColorResid));
        return view;
    }

    /**
     * Mode 1 is an empty View used as a vertical spacer; only its minimum height is set, taken
     * from occupiedHeight in pixels.
     */
    private View getOccupiedView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new View(mContext);
        }
        ItemBean item = mDatas.get(position);
        convertView.setMinimumHeight(item.occupiedHeight);
        return convertView;
    }

    /**
     * Mode 0 is the default row with name, info text and arrow; the root view carries the click
     * listener and the item id, and is disabled when bean.isClick is false so taps do not fire
     * mListener.
     */
    private View getItemView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ItemViewHolder holder = null;
        if (convertView == null) {
            holder = new ItemViewHolder();
            view = View.inflate(mContext, R.layout.item_btn, null);
            holder.tvName = (TextView) view.findViewById(R.id.item_btn_name);
            holder.rootView = view.findViewById(R.id.item_btn_rl_root);
            holder.ivArrow = (ImageView) view.findViewById(R.id.item_btn_iv_arrow);
            holder.tvInfo = (TextView) view.findViewById(R.id.item_btn_info);
            holder.rootView.setOnClickListener(mListener);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ItemViewHolder) view.getTag();
        }
        ItemBean bean = mDatas.get(position);
        holder.rootView.setTag(R.id.id, bean.id);
        FileUtils.setTextSafe(holder.tvName, bean.name);
        FileUtils.setTextSafe(holder.tvInfo, bean.info);
        holder.rootView.setEnabled(bean.isClick);
        holder.ivArrow.setVisibility(bean.isClick ? View.VISIBLE : View.INVISIBLE);
        return view;
    }

    private class BtnViewHolder {
        public Button btn;
    }

    /**
     * Shared by modes 0, 3, 6 and 7; each mode fills only the fields it uses, which holds because
     * recycled views never cross modes.
     */
    private class ItemViewHolder {
        public TextView tvName;
        public ImageView ivIcon;
        public View rootView;
        public ImageView ivArrow;
        public TextView tvInfo;
        public SwitchButton sbtn;
    }

    /**
     * Call this before the list first builds switch rows, because the listener is captured at
     * inflation, not at bind time.
     */
    public void setSbtnCheckedListener(SwitchButton.OnCheckedChangeListener sbtnCheckedListener) {
        this.mSbtnCheckedListener = sbtnCheckedListener;
    }
}
