/*
 * Binds the rows of a list of uploads that are waiting, running or failed, and refreshes single
 * rows in place as progress arrives. getView inflates or recycles a row and stores the bean in its
 * holder and under R.id.obj. It then calls setChildItemData, which picks the error, waiting or
 * uploading display. While uploading, that method reads live progress from a caller-owned map of
 * Entity3923 keyed by request id. updateTransmitingItem uses mItemMap to find the view last bound
 * at a position and rebinds it only when the view still shows the same bean. Each inflated row
 * also starts an endless sliding animation on its progress image, delayed by a growing offset.
 */
package com.cydeza.meicloud.adapter;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.UploadRequestBean;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;
import com.cydeza.meicloud.protocol.bmodel.Entity3923;
import com.cydeza.meicloud.widget.progressbutton.ProgressButton;
import com.cydeza.meicloud.util.ViewAnimUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfflineUploadingAdapter extends MbkBaseAdapter<UploadRequestBean> {

    private View.OnClickListener mListener;
    private View.OnLongClickListener mLongClickListener;
    /**
     * Supplied by the caller and only read here: looked up by reqId on every bind, so its contents
     * decide the progress, size and speed shown.
     */
    private Map<String, Entity3923> mEntityMap;
    /**
     * Position to the view last bound there; a recycled view can stay listed under several
     * positions, which is why updates compare the holder's bean before drawing.
     */
    private Map<Integer, View> mItemMap = new HashMap<Integer, View>();
    /**
     * Number of progress animations created so far; it sets each new animation's start delay.
     */
    private int mAnimationCount;

    public OfflineUploadingAdapter(Context context, List<UploadRequestBean> list, View.OnClickListener listener,
                                   View.OnLongClickListener longClickListener, Map<String, Entity3923> entityMap) {
        super(context, list);
        this.mListener = listener;
        this.mLongClickListener = longClickListener;
        mEntityMap = entityMap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_offline_uploading, null);
            holder.rootView = convertView.findViewById(R.id.item_uploading_rl_root);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.item_uploading_iv_icon);
            holder.ivProgress = (ImageView) convertView.findViewById(R.id.item_uploading_progress);
            holder.tvName = (TextView) convertView.findViewById(R.id.item_uploading_tv_name);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.item_uploading_tv_info);
            holder.tvSpeed = (TextView) convertView.findViewById(R.id.item_uploading_tv_speed);
            holder.tvSize = (TextView) convertView.findViewById(R.id.item_uploading_tv_size);
            holder.tvPath = (TextView) convertView.findViewById(R.id.item_uploading_tv_path);
            holder.tvVideoTime = (TextView) convertView.findViewById(R.id.item_uploading_tv_videotime);
            holder.progressButton = (ProgressButton) convertView.findViewById(R.id.item_uploading_progressbutton);
            // Runs once per inflated view, so mAnimationCount grows with inflations, not with
            // binds.
            getAnimation(holder.ivProgress);
            // One listener serves the progress button, the row and the progress image; the button
            // and the row carry the bean under R.id.obj, the image carries none.
            holder.progressButton.setOnClickListener(mListener);
            holder.rootView.setOnClickListener(mListener);
            holder.rootView.setOnLongClickListener(mLongClickListener);
            holder.ivProgress.setOnClickListener(mListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        mItemMap.put(position, convertView);
        UploadRequestBean bean = mDatas.get(position);
        if (bean == null) {
            return convertView;
        }
        holder.rootView.setTag(R.id.obj, bean);
        holder.progressButton.setTag(R.id.obj, bean);
        // Kept on the holder so updateTransmitingItem can check which upload the view currently
        // shows.
        holder.bean = bean;
        setIcon(holder, bean);
        // Unlike the finished list, a type 3 upload with duration 0 hides the label instead of
        // showing it empty.
        if (bean.mediaType == 3 && bean.duration != 0) {
            holder.tvVideoTime.setVisibility(View.VISIBLE);
            holder.tvVideoTime.setText(TimeStringUtils.formatDuration(bean.duration));
        } else {
            holder.tvVideoTime.setVisibility(View.GONE);
        }
        setChildItemData(holder, bean);
        return convertView;
    }

    /**
     * Redraws one row's progress without rebinding the whole list. It does nothing when no view
     * was bound at that position, or when the view there now shows a bean not equal to the one
     * given.
     */
    public void updateTransmitingItem(int position, UploadRequestBean bean) {
        View convertView = mItemMap.get(position);
        if (convertView == null) return;
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // holder.bean stays null until getView binds a non-null bean to this view.
        if (holder.bean != null && holder.bean.equals(bean)) {
            setChildItemData(holder, bean);
        }
    }

    private void setChildItemData(ViewHolder holder, UploadRequestBean bean) {
        holder.tvName.setText(bean.displayName);
        // The progress image starts hidden on every bind and is shown again only in the uploading
        // branch.
        holder.ivProgress.setVisibility(View.GONE);
        String uploadPath = TextUtils.isEmpty(bean.displayUploadPath) ? "" : bean.displayUploadPath;
        holder.tvPath.setText(mContext.getString(R.string.upload_to, bean.targetName + uploadPath));
        // Any nonzero errorCode takes the error display: the progress button is hidden and speed
        // and size are cleared.
        if (bean.errorCode != 0) {
            holder.progressButton.setVisibility(View.GONE);
            holder.tvSpeed.setText("");
            holder.tvSize.setText("");
            if (bean.errorCode == 0) {
                holder.tvInfo.setText(R.string.pauseed);
            } else {
                String msg;
                // -4004 shows the bare message without changing the text color; -9007 shows the
                // bare message in red; any other code shows it in red as "label: message_code",
                // e.g. code -1 gives "<upload_error>: <message>_-1".
                switch (bean.errorCode) {
                    case -4004:
                        msg = FileUtils.getErrorMessage(mContext, bean.errorCode);
                        break;
                    case -9007:
                        holder.tvInfo.setTextColor(mContext.getResources().getColor(R.color.red));
                        msg = FileUtils.getErrorMessage(mContext, bean.errorCode);
                        break;
                    default:
                        holder.tvInfo.setTextColor(mContext.getResources().getColor(R.color.red));
                        msg = String.format("%s: %s_%s", mContext.getString(R.string.upload_error), FileUtils.getErrorMessage(mContext, bean.errorCode), bean.errorCode);
                        break;
                }
                holder.tvInfo.setText(msg);
            }
        } else {
            // The condition passes for every status except 4, so only status 4 reaches the
            // uploading display; every other status shows waiting, with zero out of bean.size.
            if (bean.status == 0 || bean.status == 1 || bean.status != 4) {// 上传，等待
                holder.progressButton.setVisibility(View.GONE);
                holder.tvInfo.setText(R.string.waiting);
                holder.tvSize.setText(String.format("%s/%s", FileUtils.formatFileSize(0L), FileUtils.formatFileSize(bean.size)));
                holder.tvSpeed.setText("");
                return;
            }

            holder.ivProgress.setVisibility(View.VISIBLE);
            holder.progressButton.setVisibility(View.VISIBLE);
            holder.progressButton.setShowModel(3);
            holder.tvInfo.setText(R.string.uploading);
            // With no entity for this reqId, uploaded stays 0 and the total falls back to
            // bean.size, so the row reads 0 percent and shows no speed.
            Entity3923 entity = mEntityMap.get(bean.reqId);
            long totalLength, currentLength;
            totalLength = currentLength = 0;
            if (entity != null) {
                currentLength = entity.uploaded_size;
                totalLength = entity.total_size;
            } else {
                totalLength = bean.size;
            }
            // A zero total hides the size and the button, and skips the percentage so nothing is
            // divided by zero.
            if (totalLength == 0) {
                holder.tvSize.setText("");
                holder.progressButton.setVisibility(View.GONE);
            } else {
                holder.progressButton.setVisibility(View.VISIBLE);
                // Adding 0.5 before the int cast rounds to the nearest percent: 2 of 3 gives 66.67
                // + 0.5 = 67.17, then 67; 1 of 3 gives 33.83, then 33.
                float percent = (float) currentLength / totalLength * 100 + 0.5f;
                holder.progressButton.setProgress((int) percent);
                String str = String.format("%s/%s", FileUtils.formatFileSize(currentLength), FileUtils.formatFileSize(totalLength));
                holder.tvSize.setText(str);
            }
            // Speed comes only from the entity; zero or negative speed clears the label.
            long speed = 0L;
            if(entity != null){
                speed = entity.speed;
            }
            if (speed > 0) {
                holder.tvSpeed.setText(FileUtils.formatFileSizeDigits(speed, 1) + "/S");
            } else {
                holder.tvSpeed.setText("");
            }
        }
    }


    /**
     * Same type-to-icon mapping as OfflineUploadedAdapter.setIcon: folders first, thumbnails for
     * types 1 and 3, fixed drawables otherwise.
     */
    private void setIcon(ViewHolder holder, UploadRequestBean bean) {
        ImageLoader2 il = ImageLoader2.getInstance();
        if (bean.isFile == 0) {
            il.loadResourceId(mContext, holder.ivIcon, R.drawable.thumb_folder_icon);
            return;
        }
        switch (bean.mediaType) {
            case 1:
                il.loadUploadRequest(mContext, bean, holder.ivIcon, R.color.transparent, R.drawable.folder_img, mThumbLevel);
                break;
            case 2: // AUDIO=2;
                il.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_audio);
                break;
            case 3: // VIDEO=3;
                il.loadUploadRequest(mContext, bean, holder.ivIcon, R.color.transparent, R.drawable.folder_video, mThumbLevel);
                break;
            case 6: // RAR=6;
                il.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_rar);
                break;
            case 7: // WORD=7;
                il.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_word);
                break;
            case 8: // EXCEL=8;
                il.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_excel);
                break;
            case 9: // PPT=9;
                il.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_ppt);
                break;
            case 10: // PDF=10;
                il.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_pdf);
                break;
            case 11: // TXT=11;
                il.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_txt);
                break;
            default: // OTHER
                il.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_other);
                break;
        }
    }

    private class ViewHolder {
        public View rootView;
        public ImageView ivIcon;
        public TextView tvName;
        public TextView tvVideoTime;
        public TextView tvSpeed;
        public TextView tvSize;
        public ImageView ivProgress;
        public TextView tvPath;
        public TextView tvInfo;
        public ProgressButton progressButton;
        public UploadRequestBean bean;
    }

    /**
     * Slides the view horizontally from -(screenWidth - margin) to screenWidth - margin, with a
     * margin of 60 dp in pixels; on a 1080 px screen where that margin is 180 px, the view travels
     * from -900 to 900.
     */
    private void getAnimation(View view) {
        mAnimationCount++;
        int screenWidth = DensityUtils.getDisplayMetrics(mContext).widthPixels;
        int margin = DensityUtils.dp2px(60.0F);
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationX",
                screenWidth * -1 + margin, screenWidth - margin);
        // Each linear sweep takes 1200 ms and repeats without end; the start delay is
        // mAnimationCount seconds, so the first row waits 1 s, the second 2 s, and so on.
        anim.setDuration(1200);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.setStartDelay(mAnimationCount * 1000);
        anim.start();
        // The animator is handed to ViewAnimUtils.runWhileAttached together with the view right
        // after it starts.
        ViewAnimUtils.runWhileAttached(view, anim);
    }
}
