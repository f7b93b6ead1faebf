/*
 * Renders a group detail list whose entries mix several bean types, choosing one of four row
 * layouts by the runtime class of each entry. getItemViewType maps member grids, info rows,
 * spacers and buttons to types 0 to 3, and getView sends each to its own builder, passing anything
 * else to the base adapter. Every clickable view gets the single listener given to the constructor
 * and carries its data in a keyed tag: R.id.id holds an id and R.id.obj holds a member bean. The
 * listener tells rows apart by reading those tags. Recycled rows are reused through per-type view
 * holders stored as the plain view tag.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.BtnBean;
import com.cydeza.meicloud.bean.GroupDetailMemberChildBean;
import com.cydeza.meicloud.bean.GroupDetailMemberParentBean;
import com.cydeza.meicloud.bean.ItemBean;
import com.cydeza.meicloud.bean.OccupiedBean;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;

import java.util.List;

public class GroupDetailAdapter extends MbkBaseAdapter<Object> {
    /**
     * Shared by every clickable view built here; the listener reads the keyed tags on the clicked
     * view to learn which entry was hit.
     */
    private View.OnClickListener mListener;

    public GroupDetailAdapter(Context context, List<Object> list, View.OnClickListener listener) {
        super(context, list);
        mListener = listener;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the distinct types returned by getItemViewType (0 to 3), so the list keeps
        // one recycle pool per layout and never hands a button row to the member builder.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // The bounds check guards against a position past the end of the list; such positions, and
        // entries of any other class, fall back to the base adapter's type.
        if (mDatas != null && mDatas.size() > position) {
            Object object = mDatas.get(position);
            if (object instanceof GroupDetailMemberParentBean) {
                return 0;
            } else if (object instanceof ItemBean) {
                return 1;
            } else if (object instanceof OccupiedBean) {
                return 2;
            } else if (object instanceof BtnBean) {
                return 3;
            } else {
                return super.getItemViewType(position);
            }
        } else {
            return super.getItemViewType(position);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Because convertView comes from the pool of the same type, each builder can cast its tag
        // to its own holder class.
        switch (getItemViewType(position)) {
            case 0:
                return getMemberView(position, convertView, parent);
            case 1:
                return getItemView(position, convertView, parent);
            case 2:
                return getOccupiedView(position, convertView, parent);
            case 3:
                return getBtnView(position, convertView, parent);
            default:
                return super.getView(position, convertView, parent);
        }
    }

    private View getBtnView(int position, View convertView, ViewGroup parent) {
        BtnViewHolder holder;
        if (convertView == null) {
            holder = new BtnViewHolder();
            // The button is wrapped in a RelativeLayout so it can be centred. Adding it without
            // params gives it the parent's default RelativeLayout.LayoutParams, which the cast
            // below relies on.
            convertView = new RelativeLayout(mContext);
            holder.btn = new Button(mContext);
            holder.btn.setOnClickListener(mListener);
            ((RelativeLayout) convertView).addView(holder.btn);
            convertView.setTag(holder);
        } else {
            holder = (BtnViewHolder) convertView.getTag();
        }
        BtnBean bean = (BtnBean) mDatas.get(position);
        // Layout params are rewritten on every bind because a recycled button may have been sized
        // for a different BtnBean.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.btn.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.width = bean.width;
        params.height = bean.height;
        // DensityUtils.dp converts 30dp to pixels, so the gap above the button keeps the same
        // physical size across screen densities.
        params.topMargin = DensityUtils.dp(30.0F);
        holder.btn.setLayoutParams(params);
        holder.btn.setText(bean.name);
        // Every button row gets the same view id, so the shared listener recognises a button click
        // by its id and the specific entry by the R.id.id tag.
        holder.btn.setId(R.id.delete);
        holder.btn.setBackgroundResource(bean.bgResid);
        holder.btn.setTag(R.id.id, bean.id);
        holder.btn.setTextSize(bean.textSize);
        // textColorId is a color resource id, resolved here to an actual color value.
        holder.btn.setTextColor(mContext.getResources().getColor(bean.textColorId));
        return convertView;
    }

    private View getOccupiedView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A bare View serves as a blank spacer; only its minimum height, taken from the bean
            // in pixels, gives it any size.
            convertView = new View(mContext);
        }
        OccupiedBean bean = (OccupiedBean) mDatas.get(position);
        convertView.setMinimumHeight(bean.height);
        return convertView;
    }

    private View getItemView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        if (convertView == null) {
            holder = new ItemViewHolder();
            convertView = View.inflate(mContext, R.layout.item_btn, null);
            holder.tvName = (TextView) convertView.findViewById(R.id.item_btn_name);
            holder.rootView = convertView.findViewById(R.id.item_btn_rl_root);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.item_btn_info);
            holder.viewArrow = convertView.findViewById(R.id.item_btn_iv_arrow);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }
        ItemBean bean = (ItemBean) mDatas.get(position);
        // Listener and tag are reapplied on each bind so a recycled row reports the id of the
        // entry it now shows.
        holder.rootView.setOnClickListener(mListener);
        holder.rootView.setTag(R.id.id, bean.id);
        FileUtils.setTextSafe(holder.tvName, bean.name);
        FileUtils.setTextSafe(holder.tvInfo, bean.info);
        // INVISIBLE rather than GONE keeps the arrow's space, so text lines up whether or not the
        // row is clickable; disabling the root also stops it from delivering clicks.
        holder.viewArrow.setVisibility(bean.isClick ? View.VISIBLE : View.INVISIBLE);
        holder.rootView.setEnabled(bean.isClick);
        return convertView;
    }

    private View getMemberView(int position, View convertView, ViewGroup parent) {
        MemberViewHolder holder;
        if (convertView == null) {
            holder = new MemberViewHolder();
            convertView = View.inflate(mContext, R.layout.item_group_member_parent, null);
            holder.rootView = (LinearLayout) convertView.findViewById(R.id.item_group_member_parent_ll_root);
            convertView.setTag(holder);
        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }
        // A recycled row still holds the cells of the entry it showed before; clearing them first
        // stops cells from piling up across binds.
        holder.rootView.removeAllViews();
        GroupDetailMemberParentBean detailBean = (GroupDetailMemberParentBean) mDatas.get(position);
        int margin = DensityUtils.dp(15.0F);
        for (int i = 0; i < detailBean.list.size(); i++) {
            GroupDetailMemberChildBean bean = detailBean.list.get(i);
            // Each cell is inflated fresh on every bind, so cases below that set no image leave
            // the layout's default image rather than a stale one.
            View view = View.inflate(mContext, R.layout.item_group_member_child, null);
            ImageView iv = (ImageView) view.findViewById(R.id.item_group_member_child_iv);
            TextView tv = (TextView) view.findViewById(R.id.item_group_member_child_tv);
            View rootChildView = view.findViewById(R.id.item_group_member_child_ll_root);
            rootChildView.setOnClickListener(mListener);
            // The whole child bean is tagged so the listener can read its type and user when the
            // cell is clicked.
            rootChildView.setTag(R.id.obj, bean);
            // Zero width with weight 1 splits the row evenly among the cells.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
            params.leftMargin = margin;
            // Every cell gets a left margin but only the last gets a right one. With three cells
            // the row reads 15, cell, 15, cell, 15, cell, 15 dp, giving equal gaps at both edges.
            if (i == detailBean.list.size() - 1) {
                params.rightMargin = margin;
            }
            // 0: member, 1: add button, 2: remove button, 3: placeholder
            switch (bean.type) {
                case 0:
                    // Member cells need a non-null mUserDetailBean, whose display name and face
                    // URL fill the cell.
                    FileUtils.setTextSafe(tv, bean.mUserDetailBean.getShowName());
                    ImageLoader2.getInstance().loadHeadIcon(mContext, bean.mUserDetailBean.faceurl, iv);
                    break;
                case 1:
                    iv.setBackgroundResource(R.drawable.shape_box_gray);
                    iv.setImageResource(R.drawable.member_plus);
                    FileUtils.setTextSafe(tv, "");
                    break;
                case 2:
                    iv.setBackgroundResource(R.drawable.shape_box_gray);
                    iv.setImageResource(R.drawable.member_minus);
                    FileUtils.setTextSafe(tv, "");
                    break;
                case 3:
                    FileUtils.setTextSafe(tv, "");
                    break;
            }
            holder.rootView.addView(view, params);
        }
        return convertView;
    }

    /**
     * Holders live in the plain view tag; the keyed tags used for click data are stored separately
     * and do not overwrite them.
     */
    private class BtnViewHolder {
        public Button btn;
    }

    private class MemberViewHolder {
        public LinearLayout rootView;
    }

    private class ItemViewHolder {
        public View rootView;
        public TextView tvName;
        public TextView tvInfo;
        public View viewArrow;
    }
}
