/*
 * Binds a two-level list of upload entries to an expandable list: each group is one inner list
 * with a header summarised from the group's first entry, and each child row shows the file's icon,
 * name, status, speed and progress. getGroupView and getChildView reuse recycled views through
 * holder objects and hand the drawing to setGroupInfo and setChildItemData. Child views bound to
 * unfinished entries are recorded in mChildItemMap so updateTransmitingItem can redraw one row in
 * place. The isPauseAll flag is set from outside and changes how headers and rows render the next
 * time they are bound.
 */
package com.cydeza.meicloud.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.TimeStringUtils;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.widget.progressbutton.ProgressButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareUploadExpandableAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "UploadExpandableAdapter";
    private Context mContext;
    private List<List<Entity3160>> mDatas;
    private View.OnClickListener mListener;
    /**
     * Thumbnail level read once in the constructor and passed to both thumbnail loads in setIcon.
     */
    private int mThumbLevel;
    private boolean isPauseAll;
    /**
     * Maps each child view last bound to an unfinished entry to the child position it was bound
     * at; entries are only added, and because the view is the key, rebinding a recycled view
     * replaces its value.
     */
    private Map<View,Integer> mChildItemMap = new HashMap<>();
    private View.OnLongClickListener mLongClickListener;
    /**
     * Counts the sweep animations started so far; each new one waits one second longer than the
     * previous one before its first run.
     */
    private int mAnimationCount;

    public ShareUploadExpandableAdapter(Context context, List<List<Entity3160>> mDatas, View.OnClickListener listener, View.OnLongClickListener longClickListener){
        this.mContext = context;
        this.mDatas = mDatas;
        this.mListener = listener;
        this.mThumbLevel =  FileUtils.getThumbLevel(context);
        this.mLongClickListener = longClickListener;
    }

    /**
     * Starts a looping left-to-right sweep of the progress strip across almost the whole screen
     * width. For example, on a 1080-pixel-wide screen where 60dp is 180 pixels, translationX runs
     * from -900 to 900 in 1200 ms; the third animation created waits 3000 ms before it first runs.
     */
    private void getAnimation(View ivProgress) {
        ++mAnimationCount;
        DisplayMetrics dm = DensityUtils.getDisplayMetrics(mContext);
        int margin = DensityUtils.dp2px(60.0F);
        ObjectAnimator animator = ObjectAnimator.ofFloat(ivProgress, "translationX", -dm.widthPixels + margin, dm.widthPixels - margin);
        animator.setDuration(1200);
        // -1 is ValueAnimator.INFINITE, so the sweep repeats without end.
        animator.setRepeatCount(-1);
        animator.setInterpolator(new LinearInterpolator());
        animator.setStartDelay(1000 * mAnimationCount);
        animator.start();
    }

    @Override
    public int getGroupCount() {
        // A null data list counts as zero groups, and in getChildrenCount a null inner list counts
        // as zero children.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (mDatas == null)
            return 0;
        List<Entity3160> groupData =  mDatas.get(groupPosition);
        return groupData == null ? 0 : groupData.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mDatas.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mDatas.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Logger.debug(TAG, "groupPosition:" +groupPosition);
        GroupViewHolder holder;
        View view;
        // Header views are inflated and looked up only when no recycled view is offered; otherwise
        // the holder kept in the tag is reused.
        if (convertView == null) {
            holder = new GroupViewHolder();
            view = View.inflate(mContext, R.layout.item_group_transmitlist,  null);
            holder.ivArrow = (ImageView) view.findViewById(R.id.group_transmitlist_iv_arrow);
            holder.tvInfo = (TextView)view.findViewById(R.id.group_transmitlist_tv_info);
            holder.tvOperates = (TextView)view.findViewById(R.id.group_transmitlist_tv_operates);
            holder.tvOperates.setVisibility(View.GONE);
            view.setTag(holder);
        } else {
            holder = (GroupViewHolder)convertView.getTag();
            view = convertView;
        }
        holder.tvOperates.setOnClickListener(mListener);
        // The group must hold at least one entry, because get(0) throws on an empty list.
        Entity3160 entity = mDatas.get(groupPosition).get(0);//取第一个数据管状态即可
        setGroupInfo(groupPosition, isExpanded, holder.ivArrow, holder.tvInfo, holder.tvOperates, entity);
        return view;
    }

    /**
     * The arrow reflects the expanded state. The label shows either the completed count, or the
     * in-progress count with the number coloured red.
     */
    public void setGroupInfo(int groupPosition,boolean isExpanded, ImageView ivArrow, TextView textView, TextView tvOperates, Entity3160 param) {
        ivArrow.setImageResource(isExpanded ? R.drawable.down_arrow : R.drawable.up_arrow);
        if (param.isSuccess) {
            int count = getChildrenCount(groupPosition);
            String preStr = mContext.getString(R.string.completed);
            String info = String.format("%s (%s)", preStr, count);
            textView.setText(info, TextView.BufferType.SPANNABLE);
            tvOperates.setText(R.string.clear_all);
        } else {
            int count = getChildrenCount(groupPosition);
            String countStr = "" + count;
            String preStr = mContext.getString(R.string.local_upload);
            String info = String.format("%s (%s)", preStr, countStr);
            // Finds the count inside the label so it can be coloured. For example, with a preStr
            // of "Uploading" and 3 children, info is "Uploading (3)", start is 11, and the span
            // covers index 11 to 12.
            int start = info.indexOf(countStr);
            textView.setText(info, TextView.BufferType.SPANNABLE);
            // The cast works because the text was set with BufferType.SPANNABLE, so the TextView
            // holds a Spannable.
            Spannable spannable = (Spannable)textView.getText();
            if (start >= 0) {
                spannable.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.red)),
                        start, (start + countStr.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (isPauseAll) {
                tvOperates.setText(R.string.continue_);
            } else {
                tvOperates.setText(R.string.pause_all);
            }
        }
        // Whatever text was chosen above, the operation label ends up hidden, tagged with the
        // group's first entry.
        tvOperates.setVisibility(View.GONE);
        tvOperates.setTag(param);
        tvOperates.setOnClickListener(mListener);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        // Each new child view gets its listeners and a started sweep animation once. Recycled
        // views keep both, so each animation belongs to a view, not to a row.
        if (convertView == null) {
            holder = new ViewHolder();
            view = View.inflate(mContext, R.layout.item_child_transmitlist, null);
            holder.rootView = view.findViewById(R.id.child_transmitlist_rl_root);
            holder.ivIcon = (ImageView) view.findViewById(R.id.child_transmitlist_iv_icon);
            holder.ivProgress = (ImageView) view.findViewById(R.id.child_transmitlist_progress);
            holder.tvName = (TextView) view.findViewById(R.id.child_transmitlist_tv_name);
            holder.tvInfo = (TextView) view.findViewById(R.id.child_transmitlist_tv_info);
            holder.tvSpeed = (TextView) view.findViewById(R.id.child_transmitlist_tv_speed);
            holder.tvVideoTime = (TextView) view.findViewById(R.id.child_transmitlist_tv_videotime);
            holder.progressButton = (ProgressButton)view.findViewById(R.id.child_transmitlist_progressbutton);
            //  设置平移动画
            getAnimation(holder.ivProgress);
            holder.progressButton.setOnClickListener(mListener);
            holder.rootView.setOnClickListener(mListener);
            holder.rootView.setOnLongClickListener(mLongClickListener);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
            view = convertView;
        }
        Entity3160 entity = mDatas.get(groupPosition).get(childPosition);
        // Both clickable parts carry the entry, with the root using the R.id.obj key, so the entry
        // can be read back from whichever view was clicked.
        holder.rootView.setTag(R.id.obj, entity);
        holder.progressButton.setTag(entity);
        // Copied into the holder so updateTransmitingItem can match this view to an entry by
        // fileid.
        holder.fileid = entity.fileid;
        // Finished entries are not recorded, but a view recorded earlier stays in the map when it
        // is rebound to a finished entry.
        if (!entity.isSuccess) {
            mChildItemMap.put(view, childPosition);
        }
        setIcon(holder, entity);
        // Media type 3 is the video case in setIcon, and only then is the duration label shown.
        if (entity.mediaType == 3) {
            holder.tvVideoTime.setVisibility(View.VISIBLE);
            holder.tvVideoTime.setText(TimeStringUtils.formatDuration(entity.duration));
        } else {
            holder.tvVideoTime.setVisibility(View.GONE);
        }
        setChildItemData(holder, entity);
        return view;
    }

    /**
     * Redraws visible rows in place without rebuilding the list. Among views in mChildItemMap
     * whose stored index equals groupPosition, the one whose holder fileid equals param.fileid is
     * refilled through setChildItemData.
     */
    public void updateTransmitingItem(int groupPosition, Entity3160 param) {
        for (Map.Entry<View, Integer> me : mChildItemMap.entrySet()) {
            View v = me.getKey();
            if (groupPosition == me.getValue()) {
                ViewHolder item = (ViewHolder) v.getTag();
                if (item.fileid.equals(param.fileid)) {
                    setChildItemData(item, param);
                }
            }
        }
    }

    /**
     * Text colour and strip visibility are reset first, because a recycled view may still show the
     * previous entry's red error text or sweep.
     */
    private void setChildItemData(ViewHolder holder, Entity3160 param) {
        holder.tvName.setText(param.filename);
        holder.tvInfo.setTextColor(mContext.getResources().getColor(R.color.m_555555));
        holder.ivProgress.setVisibility(View.GONE);
        if (param.isSuccess) {
            String info = String.format(mContext.getString(R.string.upload_to), param.display_path);
            FileUtils.setTextSafe(holder.tvInfo, info);
            holder.tvSpeed.setText("");
            holder.progressButton.setVisibility(View.GONE);
        } else {
            // Model 1 is the default here; the paused and error branch switches it to 0.
            holder.progressButton.setShowModel(1);
            // A global pause, a paused entry or any non-zero code shows the row as stopped, with
            // the speed cleared.
            if (isPauseAll || param.isPauseed || param.code != 0) {
                holder.progressButton.setVisibility(View.VISIBLE);
									/* 显示继续 */
                holder.progressButton.setShowModel(0);
                holder.tvSpeed.setText("");
                if(param.code == 0) {
                    holder.tvInfo.setText(R.string.pauseed);
                } else {
                    String info;
                    switch (param.code) {
                        // -4004 hides the button and shows its message in the default colour.
                        // -9007 shows its message in red with the button visible. Any other code
                        // shows red text in the form "upload_error: message_code".
                        case -4004:
                            holder.progressButton.setVisibility(View.GONE);
                            info = FileUtils.getErrorMessage(mContext, param.code);
                            break;
                        case -9007:
                            holder.tvInfo.setTextColor(mContext.getResources().getColor(R.color.red));
                            info = FileUtils.getErrorMessage(mContext, param.code);
                            break;
                        default:
                            holder.tvInfo.setTextColor(mContext.getResources().getColor(R.color.red));
                            info = String.format("%s: %s_%s", mContext.getString(R.string.upload_error), FileUtils.getErrorMessage(mContext, param.code), param.code);
                            break;
                    }
                    holder.tvInfo.setText(info);
                }
            } else {
				/* 等待 && 上传中*/
                String speedInfo = "";
                String info;
                // Status 0 and 5 show plain waiting text. Status 1, 6 and 2 add one, two and three
                // dots, and 2 also shows the sweep. Any other status shows the upload label with
                // both the sweep and the button.
                if (param.uploadStatus != 0 && param.uploadStatus != 5) {
                    if (param.uploadStatus == 1) {
                        info = mContext.getString(R.string.waiting) + ".";
                        holder.progressButton.setVisibility(View.GONE);
                    } else if(param.uploadStatus == 6){
                        info = mContext.getString(R.string.waiting) + "..";
                        holder.progressButton.setVisibility(View.GONE);
                    } else if(param.uploadStatus == 2){
                        info = mContext.getString(R.string.waiting) + "...";
                        holder.progressButton.setVisibility(View.GONE);
                        holder.ivProgress.setVisibility(View.VISIBLE);
                    } else {
                        info = mContext.getString(R.string.local_upload);
                        holder.ivProgress.setVisibility(View.VISIBLE);
                        holder.progressButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.progressButton.setVisibility(View.GONE);
                    info = mContext.getString(R.string.waiting);
                }
                // A positive bank_width shows the sweep whatever the status, and appends "/S" to
                // the size formatted with two digits.
                if (param.bank_width > 0) {
                    holder.ivProgress.setVisibility(View.VISIBLE);
                    speedInfo = FileUtils.formatFileSizeDigits(param.bank_width, 2) + "/S";
                }
                holder.tvSpeed.setText(speedInfo);
                holder.tvInfo.setText(info);
                int progress;
                // The percentage is truncated to an int: 512 of 2048 gives 25, and 999 of 1000
                // gives 99. A filesize of zero or less shows 100 instead of dividing by zero.
                if (param.filesize > 0) {
                    progress = (int) (param.uploadsize * 1.0f / param.filesize * 100.0f);
                } else {
                    progress = 100;
                }
                holder.progressButton.setProgress(progress);
            }

        }
    }

    /**
     * Images (1) and videos (3) load a thumbnail, passing a transparent colour and the type's
     * drawable. The other listed types get a fixed drawable, and unlisted types get the generic
     * icon.
     */
    private void setIcon(ViewHolder holder, Entity3160 entity) {
        ImageLoader2 imageLoader = ImageLoader2.getInstance();
        switch(entity.mediaType) {
            default:
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_other);
                break;
            case 1://图片
                imageLoader.loadEntity(mContext, entity, holder.ivIcon, R.color.transparent, R.drawable.folder_img, mThumbLevel);
                break;
            case 2://音频
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_audio);
                break;
            case 3://视频
                imageLoader.loadEntity(mContext, entity, holder.ivIcon, R.color.transparent, R.drawable.folder_video, mThumbLevel);
                break;
            case 7://文档
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_word);
                break;
            case 8://excel表格
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_excel);
                break;
            case 9://ppt ppts
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_ppt);
                break;
            case 11://paper
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_txt);
                break;
            case 10://pdf
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_pdf);
                break;
            case 6://rar
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_rar);
                break;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Keeps the new list by reference, as the constructor does, then redraws.
     */
    public void notifyDataSetChanged(List<List<Entity3160>> datas) {
        mDatas = datas;
        super.notifyDataSetChanged();
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    /**
     * Caches a child row's views, stored in the row's tag, together with the fileid of the entry
     * last bound to it.
     */
    private class ViewHolder {
        public ImageView ivIcon;
        public TextView tvName;
        public TextView tvInfo;
        public TextView tvSpeed;
        public TextView tvVideoTime;
        public ImageView ivProgress;
        public ProgressButton progressButton;
        public String fileid;
        public View rootView;
    }

    private class GroupViewHolder {
        public ImageView ivArrow;
        public TextView tvInfo;
        public TextView tvOperates;
    }

    public boolean isPauseAll() {
        return isPauseAll;
    }

    /**
     * Only flips the flag. Headers and rows read it when they are next bound, so rows already on
     * screen keep their look until the list redraws.
     */
    public void setPauseAll(boolean pauseAll) {
        isPauseAll = pauseAll;
    }
}
