/*
 * Drives a two-level upload list. Each group is a list of upload entities, and each child row
 * shows one entity's name, icon, status text, speed and progress. Group rows take their completed
 * or in-progress look from the group's first entity. Child rows are filled by setChildItemData,
 * which updateTransmitingItem also calls to refresh a row already on screen. getChildView records
 * the rows of unfinished uploads in mChildItemMap so that this refresh can find them. The
 * isPauseAll flag, set from outside, changes both the group action label and the child state the
 * next time rows are bound.
 */
package com.cydeza.meicloud.adapter;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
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
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.TimeStringUtils;
import com.cydeza.meicloud.widget.progressbutton.ProgressButton;
import com.cydeza.meicloud.util.ViewAnimUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadExpandableAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "UploadExpandableAdapter";
    /**
     * Maps a bound child row view to the child position it last showed. It is filled by
     * getChildView only for unfinished entities and walked by updateTransmitingItem. Keys are
     * views, so a recycled row overwrites its own entry instead of adding a new one.
     */
    private Map<View, Integer> mChildItemMap = new HashMap<View, Integer>();

    private View.OnClickListener mListener;

    private View.OnLongClickListener mLongClickListener;

    private List<List<Entity3160>> mDatas;

    private Context mContext;

    /**
     * When true, every unfinished child is drawn as paused and the in-progress group offers
     * continue instead of pause all. It takes effect only when rows are next bound, since
     * setPauseAll does not refresh the list.
     */
    private boolean isPauseAll;
    /**
     * Thumbnail level read from FileUtils once, at construction, and passed to the image loader
     * for image and video icons.
     */
    private int mThumbLevel;

    public UploadExpandableAdapter(Context context, List<List<Entity3160>> datas,
                                   View.OnClickListener listener, View.OnLongClickListener longClickListener) {
        mContext = context;
        mDatas = datas;
        mListener = listener;
        mLongClickListener = longClickListener;
        mThumbLevel = FileUtils.getThumbLevel(mContext);
    }

    /**
     * Counts the glow animations started so far. Each new one waits one second longer before it
     * starts, so rows inflated one after another pulse out of step.
     */
    private int mAnimationCount = 0;

    /**
     * 设置发光条动画
     *
     * @param line 光线view
     */
    private void getAnimation(View line) {
        mAnimationCount += 1;
        DisplayMetrics displayMetrics = DensityUtils.getDisplayMetrics(mContext);
        int width = displayMetrics.widthPixels;
        int _10dp = DensityUtils.dpToPx(60.0F);
        // Slides from one screen edge to the other, inset on each side by 60 dp converted to
        // pixels. On a 1080 px wide screen where 60 dp is 180 px, it runs from -900 to 900.
        ObjectAnimator animator = ObjectAnimator.ofFloat(line, "translationX", -width + _10dp, width - _10dp);
        animator.setDuration(1200);
        // Runs forever while the view is attached; it is cancelled while the view is detached.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        // The third animation started waits 3000 ms. The counter is only ever incremented, so the
        // delay grows with every row inflated.
        animator.setStartDelay(mAnimationCount * 1000);
        animator.start();
        ViewAnimUtils.runWhileAttached(line, animator);
    }

    @Override
    public boolean hasStableIds() {
        // Ids are the positions themselves (see getGroupId and getChildId), so an id stays tied to
        // a position, not to a given entity.
        return true;
    }


    @Override
    public int getGroupCount() {
        if (mDatas == null) {
            return 0;
        }
        return mDatas.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null outer list or a null group list counts as zero children instead of throwing.
        if (mDatas == null) {
            return 0;
        }
        List<Entity3160> children = mDatas.get(groupPosition);
        if (children == null) {
            return 0;
        }
        return children.size();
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
        // Only the child position is returned, so child ids repeat across groups.
        return childPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Logger.debug(TAG, "groupPosition:" + groupPosition);
        GroupViewHolder holder;
        if (convertView == null) {
            holder = new GroupViewHolder();
            convertView = View.inflate(mContext, R.layout.item_group_transmitlist, null);
            holder.ivArrow = (ImageView) convertView.findViewById(R.id.group_transmitlist_iv_arrow);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.group_transmitlist_tv_info);
            holder.tvOperates = (TextView) convertView.findViewById(R.id.group_transmitlist_tv_operates);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        holder.tvOperates.setOnClickListener(mListener);

        // For an empty or null group, or a null first entity, the row is returned without setting
        // its texts, and a recycled view keeps what it last showed.
        List<Entity3160> groupData = mDatas.get(groupPosition);
        if (groupData == null || groupData.size() <= 0) {
            return convertView;
        }
        // The group's first entity decides whether the header is drawn as the completed group or
        // the in-progress group. It also becomes the tag of the action label.
        Entity3160 entity = groupData.get(0);
        if (entity == null) {
            return convertView;
        }
        setGroupInfo(groupPosition, isExpanded, holder.ivArrow, holder.tvInfo, holder.tvOperates, entity);

        return convertView;
    }

    /**
     * The arrow points down when the group is expanded. The completed branch shows the completed
     * label with the child count and a clear-all action. The other branch shows the upload label
     * with the count in red, and a pause or continue action chosen by isPauseAll. The entity goes
     * into the action label's tag so the shared click listener can tell which group was pressed.
     */
    public void setGroupInfo(int groupPosition, boolean isExpanded, ImageView arrow, TextView info, TextView operates, Entity3160 entity) {
        arrow.setImageResource(isExpanded ? R.drawable.down_arrow : R.drawable.up_arrow);

        //已完成
        if (entity.isSuccess) {
            int childrenCount = getChildrenCount(groupPosition);
            String s = String.format("%s (%s)", mContext.getString(R.string.completed), childrenCount);
            info.setText(s, TextView.BufferType.SPANNABLE);
            operates.setText(R.string.clear_all);

        } else {
            int childrenCount = getChildrenCount(groupPosition);
            String num = "" + childrenCount;
            String s = String.format("%s (%s)", mContext.getString(R.string.local_upload), num);

            // Finds where the count starts. For 3 children the text is the label followed by "
            // (3)", and the span covers the single character "3".
            int position = s.indexOf(num);
            // The SPANNABLE buffer type makes getText return a Spannable, so the red span can be
            // added after the text is set.
            info.setText(s, TextView.BufferType.SPANNABLE);
            Spannable spanText = (Spannable) info.getText();
            // indexOf returns -1 when nothing is found; this check keeps setSpan from getting a
            // negative start.
            if (position >= 0) {
                spanText.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.red)), position, position + num.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (isPauseAll) {
                operates.setText(R.string.continue_);
            } else {
                operates.setText(R.string.pause_all);
            }


        }
        operates.setTag(entity);
        operates.setOnClickListener(mListener);
    }

    /**
     * Inflates and wires a row only when no recycled view is given. On every call it binds the
     * entity at this position, tags it for the listeners and refills the row.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder childHolder = null;

        if (convertView == null) {
            childHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_child_transmitlist, null);

            childHolder.rootView = convertView.findViewById(R.id.child_transmitlist_rl_root);
            childHolder.ivIcon = (ImageView) convertView.findViewById(R.id.child_transmitlist_iv_icon);
            childHolder.ivProgress = (ImageView) convertView.findViewById(R.id.child_transmitlist_progress);
            childHolder.tvName = (TextView) convertView.findViewById(R.id.child_transmitlist_tv_name);
            childHolder.tvInfo = (TextView) convertView.findViewById(R.id.child_transmitlist_tv_info);
            childHolder.tvSpeed = (TextView) convertView.findViewById(R.id.child_transmitlist_tv_speed);
            childHolder.tvVideoTime = (TextView) convertView.findViewById(R.id.child_transmitlist_tv_videotime);
            childHolder.progressButton = (ProgressButton) convertView.findViewById(R.id.child_transmitlist_progressbutton);

            // Started once per inflated row, not on each bind, so a reused row keeps its running
            // animation. The glow view stays hidden unless setChildItemData shows it.
            getAnimation(childHolder.ivProgress);

            childHolder.progressButton.setOnClickListener(mListener);
            childHolder.rootView.setOnClickListener(mListener);
            childHolder.rootView.setOnLongClickListener(mLongClickListener);
            convertView.setTag(childHolder);
        } else {
            childHolder = (ViewHolder) convertView.getTag();
        }

        Entity3160 entity = mDatas.get(groupPosition).get(childPosition);
        // Listeners read the entity back from these tags: from the root under R.id.obj, and from
        // the progress button as its plain tag.
        childHolder.rootView.setTag(R.id.obj, entity);
        childHolder.progressButton.setTag(entity);
        // updateTransmitingItem matches on this fileid to pick the row to refresh.
        childHolder.fileid = entity.fileid;

        //保存正在上传的item视图
        if (!entity.isSuccess) {
            // A finished entity adds nothing here. An entry this same view got in an earlier bind
            // is left as it was.
            mChildItemMap.put(convertView, childPosition);
        }

        setIcon(childHolder, entity);
        //视频文件显示视频时长
        if (entity.mediaType == 3) {
            childHolder.tvVideoTime.setVisibility(View.VISIBLE);
            childHolder.tvVideoTime.setText(TimeStringUtils.formatDuration(entity.duration));
        } else {
            childHolder.tvVideoTime.setVisibility(View.GONE);
        }

        setChildItemData(childHolder, entity);
        return convertView;
    }

    /**
     * 刷新正在上传的item
     */
    public void updateTransmitingItem(int groupPosition, Entity3160 entity) {
        // Walks every recorded row and refreshes it in place, without notifyDataSetChanged. A row
        // is refreshed when its stored child position equals the groupPosition argument and its
        // holder's fileid equals the entity's fileid.
        for (Map.Entry<View, Integer> entry : mChildItemMap.entrySet()) {
            View view = entry.getKey();
            int childPosition = entry.getValue();
            if (groupPosition == childPosition) {
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder.fileid.equals(entity.fileid)) {
                    setChildItemData(holder, entity);
                }
            }
        }
    }

    /**
     * Resets the info color and hides the glow first, because rows are recycled; each branch below
     * turns on only what its state needs.
     */
    private void setChildItemData(ViewHolder childHolder, Entity3160 entity) {
        childHolder.tvName.setText(entity.filename);
        childHolder.tvInfo.setTextColor(mContext.getResources().getColor(R.color.m_555555));
        childHolder.ivProgress.setVisibility(View.GONE);
        //1.已经完成
        //2.未完成
        //3.上传出错
        if (entity.isSuccess) {
            // Completed: the info line names the parent folder of display_path, so a display_path
            // of /photos/a.jpg gives /photos. An empty path leaves it blank.
            String path = "";
            if (!TextUtils.isEmpty(entity.display_path)) {
                path = new File(entity.display_path).getParent();
            }
            childHolder.tvInfo.setText(String.format(mContext.getString(R.string.upload_to), path));

            childHolder.tvSpeed.setText("");
            childHolder.progressButton.setVisibility(View.GONE);
        } else {
            // Set to show model 1 for active uploads; the paused or failed branch below switches
            // it to model 0.
            childHolder.progressButton.setShowModel(1);
            // A global pause, a pause on this entity, or a failure (a non-zero code) are drawn
            // alike: the button is shown and the speed is blanked. Code 0 here means a plain
            // pause.
            if (isPauseAll || entity.isPauseed || entity.code != 0) {

                childHolder.progressButton.setVisibility(View.VISIBLE);
                childHolder.progressButton.setShowModel(0);
                childHolder.tvSpeed.setText("");
                //暂停上传
                if (entity.code == 0) {
                    childHolder.tvInfo.setText(R.string.pauseed);
                } else {
                    String errorMsg = "";
                    switch (entity.code) {
                        // -4004 shows only the mapped message, in the default color, and hides the
                        // button. -9007 shows only the message, but in red.
                        case -4004://不显示暂停
                            errorMsg = FileUtils.getErrorMessage(mContext, entity.code);
                            childHolder.progressButton.setVisibility(View.GONE);
                            break;
                        case -9007:
                            childHolder.tvInfo.setTextColor(mContext.getResources().getColor(R.color.red));
                            errorMsg = FileUtils.getErrorMessage(mContext, entity.code);
                            break;
                        // Any other code shows, in red, the upload error label, the mapped message
                        // and the raw code joined by an underscore. For code -1 the text ends in
                        // "_-1".
                        default:
                            //上传错误
                            childHolder.tvInfo.setTextColor(mContext.getResources().getColor(R.color.red));
                            errorMsg = String.format("%s: %s_%s", mContext.getString(R.string.upload_error), FileUtils.getErrorMessage(mContext, entity.code), entity.code);
                            break;
                    }
                    childHolder.tvInfo.setText(errorMsg);
                }
            } else {
                String info;
                // uploadStatus 0 and 5 show plain waiting with no button. 1, 6 and 2 add one, two
                // and three dots, and 2 also shows the glow. Any other status shows the upload
                // label with both the glow and the button.
                if (entity.uploadStatus != 0 && entity.uploadStatus != 5) {
                    if (entity.uploadStatus == 1) {
                        info = mContext.getString(R.string.waiting) + ".";
                        childHolder.progressButton.setVisibility(View.GONE);
                    } else if (entity.uploadStatus == 6) {
                        info = mContext.getString(R.string.waiting) + "..";
                        childHolder.progressButton.setVisibility(View.GONE);
                    } else if (entity.uploadStatus == 2) {
                        info = mContext.getString(R.string.waiting) + "...";
                        childHolder.progressButton.setVisibility(View.GONE);
                        childHolder.ivProgress.setVisibility(View.VISIBLE);
                    } else {
                        info = mContext.getString(R.string.local_upload);
                        childHolder.ivProgress.setVisibility(View.VISIBLE);
                        childHolder.progressButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    childHolder.progressButton.setVisibility(View.GONE);
                    info = mContext.getString(R.string.waiting);
                }
                //得到Speed
                String speed = "";
                // A positive bank_width is shown as a rate with two digits followed by /S, and it
                // forces the glow on whatever the status branch chose.
                if (entity.bank_width > 0) {
                    childHolder.ivProgress.setVisibility(View.VISIBLE);

                    speed = FileUtils.formatFileSizeDigits(entity.bank_width, 2) + "/S";
                }
                childHolder.tvSpeed.setText(speed);
                childHolder.tvInfo.setText(info);

                //得到进度
                int progress = 100;
                if (entity.filesize > 0) {
                    progress = (int) (1.0f * entity.uploadsize / entity.filesize * 100);
                }

                childHolder.progressButton.setProgress(progress);

            }
        }
    }

    /**
     * Types 3 and 1 load a thumbnail of the entity at mThumbLevel, with a transparent placeholder
     * and the video or image folder icon as fallback. Every other listed type gets a fixed
     * drawable, and unlisted types get folder_other.
     */
    private void setIcon(ViewHolder childHolder, Entity3160 entity) {
        ImageLoader2 imageLoader = ImageLoader2.getInstance();
        switch (entity.mediaType) {
            case 3:
                imageLoader.loadEntity(mContext, entity, childHolder.ivIcon, R.color.transparent, R.drawable.folder_video, mThumbLevel);
                break;
            case 1:
                imageLoader.loadEntity(mContext, entity, childHolder.ivIcon, R.color.transparent, R.drawable.folder_img, mThumbLevel);
                break;
            case 2:
                imageLoader.loadResourceId(mContext, childHolder.ivIcon, R.drawable.folder_audio);
                break;
            case 11:
                imageLoader.loadResourceId(mContext, childHolder.ivIcon, R.drawable.folder_txt);
                break;
            case 10:
                imageLoader.loadResourceId(mContext, childHolder.ivIcon, R.drawable.folder_pdf);
                break;
            case 9:
                imageLoader.loadResourceId(mContext, childHolder.ivIcon, R.drawable.folder_ppt);
                break;
            case 8:
                imageLoader.loadResourceId(mContext, childHolder.ivIcon, R.drawable.folder_excel);
                break;
            case 6:
                imageLoader.loadResourceId(mContext, childHolder.ivIcon, R.drawable.folder_rar);
                break;
            case 7:
                imageLoader.loadResourceId(mContext, childHolder.ivIcon, R.drawable.folder_word);
                break;
            default:
                imageLoader.loadResourceId(mContext, childHolder.ivIcon, R.drawable.folder_other);
                break;
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Replaces the list reference before refreshing. No copy is made, so later edits to the passed
     * list show on the next refresh.
     */
    public void notifyDataSetChanged(List<List<Entity3160>> list) {
        mDatas = list;
        super.notifyDataSetChanged();
    }

    /**
     * Group row views, looked up once at inflation and kept as the row's tag.
     */
    private class GroupViewHolder {
        public ImageView ivArrow;

        public TextView tvInfo;

        public TextView tvOperates;
    }

    /**
     * Child row views, looked up once at inflation, plus the fileid of the entity last bound; kept
     * as the row view's tag.
     */
    private class ViewHolder {

        /**
         * 进度按钮
         */
        public ProgressButton progressButton;

        /**
         * 根布局
         */
        public View rootView;

        /**
         * 图片
         */
        public ImageView ivIcon;
        /**
         * 进度条动画
         */
        public ImageView ivProgress;

        /**
         * 名字
         */
        public TextView tvName;
        /**
         * 展示上传至
         */
        public TextView tvInfo;
        /**
         * 速度
         */
        public TextView tvSpeed;
        public TextView tvVideoTime;
        /**
         * 标识固定
         */
        public String fileid;
    }

    public boolean isPauseAll() {
        return isPauseAll;
    }

    /**
     * Only stores the flag; rows change once they are rebound.
     */
    public void setPauseAll(boolean isPauseAll) {
        this.isPauseAll = isPauseAll;
    }

}
