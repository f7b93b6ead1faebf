/*
 * Backs an expandable download queue where each group is a list of DownloadBean. The group header
 * summarizes its group using the first item: either completed or downloading. Child rows show an
 * icon, name, status, speed and progress; getChildView binds them through setIcon and
 * setChildItemData. updateTransmitingItem refreshes registered rows in place through
 * mChildItemMap, without a full notify. isPauseAll, changed by setPauseAll, alters both the child
 * status and the header action. Neither takes effect until the caller notifies, and
 * notifyDataSetChanged(List) swaps in a new data list.
 */
package com.cydeza.meicloud.adapter;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.DownloadBean;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;
import com.cydeza.meicloud.widget.progressbutton.ProgressButton;
import com.cydeza.meicloud.util.ViewAnimUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 功能：下载队列适配器
 */
public class DownloadExpandableAdapter extends BaseExpandableListAdapter {
    private final static String TAG = DownloadExpandableAdapter.class.getSimpleName();
    private View.OnClickListener mListener;
    private Context mContext;
    /**
     * Outer list holds the groups, inner lists hold the items. getChildrenCount and getGroupCount
     * return 0 for null lists, but getChild, getGroup and the view builders index them directly.
     */
    private List<List<DownloadBean>> mDatas;
    /**
     * Read once in the constructor and passed to every thumbnail load in setIcon.
     */
    private int mThumbLevel;
    /**
     * When true, every unfinished child takes the paused branch of setChildItemData, and the
     * header's action reads "continue".
     */
    private boolean isPauseAll;
    private View.OnLongClickListener mLongClickListener;
    /**
     * Counts the animators started so far. Each new one starts 1000 ms later than the last, so the
     * sweeps are staggered. The count is never reset, so the fifth child view created waits 5 s
     * before its sweep begins.
     */
    private int mAnimationCount;
    /**
     * Keys are child row views, compared by identity; each value is the childPosition the view
     * last showed while its item was unfinished. updateTransmitingItem scans this map.
     */
    private Map<View, Integer> mChildItemMap = new HashMap<>();

    public DownloadExpandableAdapter(Context context, List<List<DownloadBean>> list,
                                     View.OnClickListener listener, View.OnLongClickListener longClickListener) {
        super();
        mContext = context;
        mDatas = list;
        mListener = listener;
        mThumbLevel = FileUtils.getThumbLevel(context);
        mLongClickListener = longClickListener;
    }

    @Override
    public Object getChild(int i, int i1) {
        return mDatas.get(i).get(i1);
    }

    @Override
    public long getChildId(int i, int i1) {
        // Ids are positions: the child index here and the group index in getGroupId.
        return i1;
    }

    @Override
    public int getChildrenCount(int i) {
        if (mDatas == null) return 0;
        List<DownloadBean> list = mDatas.get(i);
        if (list == null) return 0;
        return list.size();
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean b, View convertView, ViewGroup viewGroup) {
        View view;
        ViewHolder viewHolder;
        // A new row gets its listeners and its own sweep animator only once; reused rows skip all
        // of this.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_child_transmitlist, null);
            view = convertView;
            viewHolder.rootView = view.findViewById(R.id.child_transmitlist_rl_root);
            viewHolder.ivIcon = (ImageView) view.findViewById(R.id.child_transmitlist_iv_icon);
            viewHolder.ivProgress = (ImageView) view.findViewById(R.id.child_transmitlist_progress);
            viewHolder.tvName = (TextView) view.findViewById(R.id.child_transmitlist_tv_name);
            viewHolder.tvInfo = (TextView) view.findViewById(R.id.child_transmitlist_tv_info);
            viewHolder.tvSpeed = (TextView) view.findViewById(R.id.child_transmitlist_tv_speed);
            viewHolder.tvVideoTime = (TextView) view.findViewById(R.id.child_transmitlist_tv_videotime);
            viewHolder.progressButton = (ProgressButton) view.findViewById(R.id.child_transmitlist_progressbutton);
            // Each new child view starts its own looping sweep animation. These animators are
            // cancelled while the view is detached from the window.
            getAnimation(viewHolder.ivProgress);
            viewHolder.progressButton.setOnClickListener(mListener);
            viewHolder.rootView.setOnClickListener(mListener);
            viewHolder.rootView.setOnLongClickListener(mLongClickListener);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The bean is fetched on every bind. The root keeps it under R.id.obj and the progress
        // button keeps it as its plain tag, so the click listener can find it from either view.
        DownloadBean data = mDatas.get(groupPosition).get(childPosition);
        viewHolder.rootView.setTag(R.id.obj, data);
        viewHolder.progressButton.setTag(data);
        // updateTransmitingItem compares against this fileid to decide whether a registered view
        // still shows a given download.
        viewHolder.fileid = data.file_id;
        if (!data.isSuccess) {
            // Only unfinished items are registered for in-place updates; finished rows are not
            // added.
            mChildItemMap.put(view, childPosition);
        }
        // The icon is set only here, not in setChildItemData, so in-place updates leave the icon
        // and the video duration untouched.
        setIcon(viewHolder, data);

        if (data.mediatype == 3) {//视频加载时长
            viewHolder.tvVideoTime.setVisibility(View.VISIBLE);
            viewHolder.tvVideoTime.setText(TimeStringUtils.formatDuration(data.duration));
        } else {
            viewHolder.tvVideoTime.setVisibility(View.GONE);
        }
        setChildItemData(viewHolder, data);
        return view;
    }

    /**
     * Sweeps the view along translationX between -(screenWidth - 60dp) and +(screenWidth - 60dp),
     * using linear timing, 1.2 s per pass, repeating forever. For example, at width 1080px and
     * density 3 this gives -900 to 900 px. The animator starts at once, with its delay, and
     * runWhileAttached ties it to the view's attachment.
     */
    private void getAnimation(View view) {
        mAnimationCount++;
        int width = DensityUtils.getDisplayMetrics(mContext).widthPixels;
        int margin = DensityUtils.dp2px(60);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", -width + margin, width - margin);
        animator.setDuration(1200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.setStartDelay(mAnimationCount * 1000);
        animator.start();
        ViewAnimUtils.runWhileAttached(view, animator);
    }

    /**
     * Walks every registered view and reruns setChildItemData for each one whose map value equals
     * groupPosition and whose holder fileid equals data.file_id. Only the text, speed, progress
     * and visibility change; the icon does not.
     */
    public void updateTransmitingItem(int groupPosition, DownloadBean data) {
        Set<Map.Entry<View, Integer>> set = mChildItemMap.entrySet();
        for (Map.Entry<View, Integer> entry : set) {
            View view = entry.getKey();
            if (groupPosition == entry.getValue()) {
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder.fileid.equals(data.file_id)) {
                    setChildItemData(holder, data);
                }
            }
        }
    }

    /**
     * Every call first resets the info color and hides the sweep, so a reused row starts neutral
     * before a branch sets its own state. A finished item shows its save folder. An active item,
     * meaning not paused globally or individually and with code 0, shows its status, speed and
     * percent. Anything else shows the paused or error state.
     */
    private void setChildItemData(ViewHolder viewHolder, DownloadBean data) {
        viewHolder.tvName.setText(data.filename);
        viewHolder.tvInfo.setTextColor(mContext.getResources().getColor(R.color.m_555555));
        viewHolder.ivProgress.setVisibility(View.GONE);
        if (data.isSuccess) {
            // An empty savepath yields an empty folder string in the "download to" text.
            String parent = TextUtils.isEmpty(data.savepath) ? "" : new File(data.savepath).getParent();
            String info = String.format(mContext.getString(R.string.download_to), parent);
            viewHolder.tvInfo.setText(info);
            viewHolder.tvSpeed.setText("");
            viewHolder.progressButton.setVisibility(View.GONE);
        } else {
            viewHolder.progressButton.setShowModel(1);
            if (!isPauseAll && !data.isPauseed && data.code == 0) {
                String info;
                // Status 0 and 5 show plain "waiting" and 1 shows "waiting." with a period, all
                // three with the button hidden. Any other status shows "downloading" with the
                // sweep and the progress button visible.
                if (data.download_status != 0 && data.download_status != 5) {
                    if (data.download_status == 1) {
                        info = mContext.getString(R.string.waiting) + ".";
                        viewHolder.progressButton.setVisibility(View.GONE);
                    } else {
                        info = mContext.getString(R.string.downloading);
                        viewHolder.ivProgress.setVisibility(View.VISIBLE);
                        viewHolder.progressButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    viewHolder.progressButton.setVisibility(View.GONE);
                    info = mContext.getString(R.string.waiting);
                }
                String speed = "";
                // Speed appears only when bank_width > 0, and this also makes the sweep visible
                // even in a waiting state. The value is formatted to 2 digits followed by "/S".
                if (data.bank_width > 0) {
                    viewHolder.ivProgress.setVisibility(View.VISIBLE);
                    speed = FileUtils.formatFileSizeDigits(data.bank_width, 2) + "/S";
                }
                viewHolder.tvSpeed.setText(speed);
                viewHolder.tvInfo.setText(info);
                // The 1.0f factor forces float division. For example, 2500 of 10000 bytes gives
                // 25, truncated to int. A filesize of 0 or less shows 100.
                int f = data.filesize > 0 ? (int) (data.downloadedSize * 1.0f / data.filesize * 100) : 100;
                viewHolder.progressButton.setProgress(f);
            } else {
                // This branch covers items paused individually or by pause-all and items with an
                // error code; the button switches to model 0 and speed is cleared.
                viewHolder.progressButton.setVisibility(View.VISIBLE);
                viewHolder.progressButton.setShowModel(0);
                viewHolder.tvSpeed.setText("");
                if (data.code == 0) {
                    viewHolder.tvInfo.setText(R.string.pauseed);
                } else {
                    String info;
                    switch (data.code) {
                        // -9007 shows its message in red. -4004 shows its message in the default
                        // color and hides the button. Any other code shows it in red after the
                        // "download error" prefix.
                        case -9007:
                            viewHolder.tvInfo.setTextColor(mContext.getResources().getColor(R.color.red));
                            info = FileUtils.getErrorMessage(mContext, data.code);
                            break;
                        case -4004:
                            info = FileUtils.getErrorMessage(mContext, data.code);
                            viewHolder.progressButton.setVisibility(View.GONE);
                            break;
                        default:
                            viewHolder.tvInfo.setTextColor(mContext.getResources().getColor(R.color.red));
                            info = String.format("%s: %s", mContext.getString(R.string.download_error), FileUtils.getErrorMessage(mContext, data.code));
                            break;
                    }
                    viewHolder.tvInfo.setText(info);
                }
            }
        }
    }

    /**
     * mediatype 1 and 3 load a thumbnail of the download at mThumbLevel, with placeholder
     * drawables. Every other listed type maps to a fixed drawable, and any unlisted type gets
     * folder_other.
     */
    private void setIcon(ViewHolder viewHolder, DownloadBean data) {
        ImageLoader2 imageLoader = ImageLoader2.getInstance();
        switch (data.mediatype) {
            case 1:
                imageLoader.loadDownload(mContext, data, viewHolder.ivIcon, R.color.transparent, R.drawable.folder_img, mThumbLevel);
                break;
            case 2:
                imageLoader.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_audio);
                break;
            case 3:
                imageLoader.loadDownload(mContext, data, viewHolder.ivIcon, R.drawable.folder_video, R.drawable.folder_video, mThumbLevel);
                break;
            case 10:
                imageLoader.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_pdf);
                break;
            case 11:
                imageLoader.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_txt);
                break;
            case 8:
                imageLoader.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_excel);
                break;
            case 7:
                imageLoader.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_word);
                break;
            case 9:
                imageLoader.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_ppt);
                break;
            case 6:
                imageLoader.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_rar);
                break;
            default:
                imageLoader.loadResourceId(mContext, viewHolder.ivIcon, R.drawable.folder_other);
                break;
        }
    }

    @Override
    public int getGroupCount() {
        if (mDatas == null) return 0;
        return mDatas.size();
    }

    @Override
    public void notifyDataSetChanged() {
        // Only delegates to the base class; the overload below also replaces the data.
        super.notifyDataSetChanged();
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    /**
     * The header's state comes from get(0), so each group passed to this adapter must hold at
     * least one item.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup viewGroup) {
        View view;
        GroupViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new GroupViewHolder();
            convertView = View.inflate(mContext, R.layout.item_group_transmitlist, null);
            view = convertView;
            viewHolder.ivArrow = (ImageView) view.findViewById(R.id.group_transmitlist_iv_arrow);
            viewHolder.tvInfo = (TextView) view.findViewById(R.id.group_transmitlist_tv_info);
            viewHolder.tvOperates = (TextView) view.findViewById(R.id.group_transmitlist_tv_operates);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (GroupViewHolder) convertView.getTag();
        }
        viewHolder.tvOperates.setOnClickListener(mListener);
        DownloadBean firstData = mDatas.get(groupPosition).get(0);
        setGroupInfo(groupPosition, isExpanded, viewHolder.ivArrow, viewHolder.tvInfo, viewHolder.tvOperates, firstData);
        return view;
    }

    public void setGroupInfo(int groupPosition, boolean isExpanded, ImageView ivArrow,
                             TextView tvInfo, TextView tvOperates, DownloadBean data) {
        // Down arrow when the group is expanded, up arrow when collapsed.
        ivArrow.setImageResource(isExpanded ? R.drawable.down_arrow : R.drawable.up_arrow);
        if (data.isSuccess) {
            int count = getChildrenCount(groupPosition);
            String complete = String.format("%s (%s)", mContext.getString(R.string.completed), count);
            // BufferType.SPANNABLE makes getText return a Spannable, which the other branch relies
            // on for its cast before adding a span.
            tvInfo.setText(complete, TextView.BufferType.SPANNABLE);
            tvOperates.setText(R.string.clear_all);
        } else {
            String countString = getChildrenCount(groupPosition) + "";
            String downloading = String.format("%s (%s)", mContext.getString(R.string.downloading), countString);
            // For example, the label "Downloading" with a count of 3 gives "Downloading (3)".
            // startIndex is 13, so the red span covers characters 13 to 14.
            int startIndex = downloading.indexOf(countString);
            tvInfo.setText(downloading, TextView.BufferType.SPANNABLE);
            Spannable spanText = (Spannable) tvInfo.getText();
            if (startIndex >= 0) {
                //给指定段落设置红色
                int color = mContext.getResources().getColor(R.color.red);
                spanText.setSpan(new ForegroundColorSpan(color), startIndex, startIndex + countString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (isPauseAll) {
                tvOperates.setText(R.string.continue_);
            } else {
                tvOperates.setText(R.string.pause_all);
            }
        }
        // The action view carries the group's first item, so the listener can tell a completed
        // group from a downloading one.
        tvOperates.setTag(data);
        tvOperates.setOnClickListener(mListener);
    }

    @Override
    public Object getGroup(int i) {
        return mDatas.get(i);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    public boolean isPauseAll() {
        return isPauseAll;
    }

    /**
     * Only stores the flag; rows and headers change only after the caller triggers a notify.
     */
    public void setPauseAll(boolean pauseAll) {
        isPauseAll = pauseAll;
    }

    /**
     * Replaces the whole data list; views registered in mChildItemMap stay in the map.
     */
    public void notifyDataSetChanged(List<List<DownloadBean>> downloadList) {
        mDatas = downloadList;
        super.notifyDataSetChanged();
    }

    private class ViewHolder {
        /**
         * Compared in updateTransmitingItem; set on every bind from data.file_id.
         */
        public String fileid;
        public View rootView;
        public TextView tvName;
        public ImageView ivIcon;
        public ImageView ivProgress;
        public TextView tvInfo;
        public TextView tvSpeed;
        public TextView tvVideoTime;
        public ProgressButton progressButton;
    }

    private class GroupViewHolder {
        public ImageView ivArrow;
        public TextView tvInfo;
        public TextView tvOperates;
    }
}
