/*
 * Binds uploads in progress, each an Entity3160, to list rows showing name, destination, status
 * text, size, speed, a progress button and a sliding indicator image. getView builds or reuses a
 * row, records in mItemMap which position each row view last showed, and calls setIcon and
 * setChildItemData. updateTransmitingItem uses that map to refresh only the text and progress of a
 * row already on screen. setChildItemData chooses between a paused/error layout and a status
 * layout. Each newly inflated row starts its own endless indicator animation through getAnimation.
 */
package com.cydeza.meicloud.adapter;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.widget.progressbutton.ProgressButton;
import com.cydeza.meicloud.util.ViewAnimUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadingAdapter extends MbkBaseAdapter<Entity3160> {
    private View.OnClickListener mListener;
    private View.OnLongClickListener mLongClickListener;
    /**
     * Counts indicator animations started so far; it never decreases and sets each new animation's
     * start delay.
     */
    private int mAnimationCount;
    private boolean isPauseAll;

    public UploadingAdapter(Context context, List<Entity3160> datas, View.OnClickListener listener, View.OnLongClickListener longClickListener) {
        super(context, datas);
        this.mListener = listener;
        this.mLongClickListener = longClickListener;
    }

    /**
     * Maps each row view to the position it was last bound to: one entry per inflated view,
     * overwritten on each bind of that view.
     */
    private Map<View, Integer> mItemMap = new HashMap<>();

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(mContext, R.layout.item_uploading, null);
            holder.rootView = view.findViewById(R.id.item_uploading_rl_root);
            holder.ivIcon = (ImageView) view.findViewById(R.id.item_uploading_iv_icon);
            holder.ivProgress = (ImageView) view.findViewById(R.id.item_uploading_progress);
            holder.tvName = (TextView) view.findViewById(R.id.item_uploading_tv_name);
            holder.tvInfo = (TextView) view.findViewById(R.id.item_uploading_tv_info);
            holder.tvSpeed = (TextView) view.findViewById(R.id.item_uploading_tv_speed);
            holder.tvSize = (TextView) view.findViewById(R.id.item_uploading_tv_size);
            holder.tvPath = (TextView) view.findViewById(R.id.item_uploading_tv_path);
            holder.tvVideoTime = (TextView) view.findViewById(R.id.item_uploading_tv_videotime);
            holder.progressButton = (ProgressButton) view.findViewById(R.id.item_uploading_progressbutton);

            // Started once per inflated row, so a recycled row keeps the animator it already has.
            getAnimation(holder.ivProgress);

            holder.progressButton.setOnClickListener(mListener);
            holder.rootView.setOnClickListener(mListener);
            holder.rootView.setOnLongClickListener(mLongClickListener);

            // The same click listener serves the progress button, the root and the indicator
            // image; only the button and root get the entity under R.id.obj below.
            holder.ivProgress.setOnClickListener(mListener);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Recorded before the null check, so a row bound to a null entry still counts as showing
        // this position.
        mItemMap.put(view, i);
        Entity3160 entity3160 = mDatas.get(i);
        if(null == entity3160){
            return view;
        }
        holder.rootView.setTag(R.id.obj, entity3160);
        holder.progressButton.setTag(R.id.obj, entity3160);
        // Kept on the holder so updateTransmitingItem can confirm the row still shows this exact
        // entity.
        holder.mEntity3160 = entity3160;
        setIcon(holder, entity3160);
        // media type 3 is video
        if (entity3160.mediaType == 3) {
            holder.tvVideoTime.setVisibility(View.VISIBLE);
            String secLeft = TimeStringUtils.formatDuration(entity3160.duration);
            holder.tvVideoTime.setText(secLeft);
        } else {
            holder.tvVideoTime.setVisibility(View.GONE);
        }
        setChildItemData(holder, entity3160);
        return view;
    }


    /**
     * Scans every row view in mItemMap and refreshes a row only if it was last bound to position
     * and its holder entity equals transmitingEntity, so a view recycled onto another item is left
     * alone. Only setChildItemData runs; icon and video duration are not touched. Example: if
     * views A and B map to 3 and 7, a call with position 7 refreshes B only when B's entity equals
     * the one passed.
     */
    public void updateTransmitingItem(int position, Entity3160 transmitingEntity) {
        for (Map.Entry<View, Integer> entry : mItemMap.entrySet()) {
            View view = entry.getKey();
            int temp = entry.getValue();
            if (position == temp) {
                ViewHolder tempTag = (ViewHolder) view.getTag();
                if (tempTag.mEntity3160 != null && tempTag.mEntity3160.equals(transmitingEntity)) {
                    setChildItemData(tempTag, transmitingEntity);
                }
            }
        }

    }

    /**
     * Starts by resetting text color, indicator visibility and button model. A recycled row may
     * still carry the red color or visible indicator of an error or active row, and the branches
     * below set only some of these.
     */
    private void setChildItemData(ViewHolder holder, Entity3160 entity3160) {
        holder.tvName.setText(entity3160.filename);
        holder.tvInfo.setTextColor(mContext.getResources().getColor(R.color.m_555555));
        holder.ivProgress.setVisibility(View.GONE);
        holder.tvPath.setText(mContext.getString(R.string.upload_to, entity3160.getShowUploadPath()));
        holder.progressButton.setShowModel(1);
        // paused or failed: code 0 means no error
        if (isPauseAll || entity3160.isPauseed || entity3160.code != 0) {
            holder.progressButton.setVisibility(View.VISIBLE);
            holder.progressButton.setShowModel(0);
            holder.tvSpeed.setText("");
            holder.tvSize.setText("");
            if (entity3160.code == 0) {
                holder.tvInfo.setText(R.string.pauseed);
            } else {
                String errorText;
                switch (entity3160.code) {
                    // The error code picks the variant: -4004 hides the button and shows the plain
                    // message, and -9007 shows the message in red. Any other code shows it in red,
                    // after the upload_error label and followed by the code.
                    case -4004:
                        holder.progressButton.setVisibility(View.GONE);
                        errorText = FileUtils.getErrorMessage(mContext, entity3160.code);
                        break;
                    case -9007:
                        holder.tvInfo.setTextColor(mContext.getResources().getColor(R.color.red));
                        errorText = FileUtils.getErrorMessage(mContext, entity3160.code);
                        break;
                    default:
                        holder.tvInfo.setTextColor(mContext.getResources().getColor(R.color.red));
                        // For example, code -1 gives "<upload_error text>: <message>_-1".
                        errorText = String.format("%s: %s_%s", mContext.getString(R.string.upload_error), FileUtils.getErrorMessage(mContext, entity3160.code), entity3160.code);
                        break;
                }
                holder.tvInfo.setText(errorText);
            }
            // Returning here skips status text, speed and progress, so a paused or failed row
            // keeps whatever progress the button last had.
            return;
        }
        String info;
        String size = null;
        // uploadStatus 0 shows the waiting text with the button in model 2, and 5 shows the same
        // text with the button hidden. 1, 6 and 2 add one, two or three dots with the button
        // hidden, and 2 also shows the indicator. Any other value shows local_upload, the
        // indicator, the button and the sent/total size.
        if (entity3160.uploadStatus == 0) {
            info = mContext.getString(R.string.waiting);
            holder.progressButton.setVisibility(View.VISIBLE);
            holder.progressButton.setShowModel(2);
        } else if (entity3160.uploadStatus == 5) {
            info = mContext.getString(R.string.waiting);
            holder.progressButton.setVisibility(View.GONE);
        } else if (entity3160.uploadStatus == 1) {
            info = mContext.getString(R.string.waiting) + ".";
            holder.progressButton.setVisibility(View.GONE);
        } else if (entity3160.uploadStatus == 6) {
            info = mContext.getString(R.string.waiting) + "..";
            holder.progressButton.setVisibility(View.GONE);
        } else if (entity3160.uploadStatus == 2) {
            info = mContext.getString(R.string.waiting) + "...";
            holder.progressButton.setVisibility(View.GONE);
            holder.ivProgress.setVisibility(View.VISIBLE);
        } else {
            info = mContext.getString(R.string.local_upload);
            holder.ivProgress.setVisibility(View.VISIBLE);
            holder.progressButton.setVisibility(View.VISIBLE);
            // Both sizes go through FileUtils.formatFileSize, uploaded amount first, joined by a
            // slash.
            size = String.format("%s/%s", FileUtils.formatFileSize(entity3160.uploadsize), FileUtils.formatFileSize(entity3160.filesize));
        }
        size = size == null ? "" : size;
        holder.tvSize.setText(size);
        String speed = "";
        // A positive rate shows the indicator even for a waiting status, with the speed as a
        // formatted size followed by "/S"; zero or a negative rate leaves the speed empty.
        if (entity3160.bank_width > 0) {
            holder.ivProgress.setVisibility(View.VISIBLE);
            speed = FileUtils.formatFileSize(entity3160.bank_width) + "/S";
        }
        holder.tvSpeed.setText(speed);
        holder.tvInfo.setText(info);
        int progress;
        // Float division avoids integer division yielding 0, and the cast cuts toward zero: 512 of
        // 2048 gives 25, and 2047 of 2048 gives 99. A filesize of 0 or less skips the division and
        // counts as 100.
        if (entity3160.filesize > 0) {
            progress = (int) ((entity3160.uploadsize * 1f / entity3160.filesize) * 100);
        } else {
            progress = 100;
        }
        holder.progressButton.setProgress(progress);
    }

    /**
     * Same mediaType-to-icon mapping as the finished-uploads list: types 1 and 3 load from the
     * entity, other listed types use a fixed drawable, and unlisted types get folder_other.
     */
    private void setIcon(ViewHolder holder, Entity3160 entity3160) {
        ImageLoader2 imageLoader = ImageLoader2.getInstance();
        switch (entity3160.mediaType) {
            case 1:
                imageLoader.loadEntity(mContext, entity3160, holder.ivIcon, R.color.transparent, R.drawable.folder_img, mThumbLevel);
                break;
            case 3:
                imageLoader.loadEntity(mContext, entity3160, holder.ivIcon, R.color.transparent, R.drawable.folder_video, mThumbLevel);
                break;
            case 2:
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_audio);
                break;
            case 6:
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_rar);
                break;
            case 11:
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_txt);
                break;
            case 7:
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_word);
                break;
            case 10:
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_pdf);
                break;
            case 9:
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_ppt);
                break;
            case 8:
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_excel);
                break;
            default:
                imageLoader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_other);
                break;
        }
    }

    private class ViewHolder {
        public View rootView;
        public ImageView ivIcon;
        public ImageView ivProgress;
        public TextView tvName;
        public TextView tvInfo;
        public TextView tvSpeed;
        public TextView tvSize;
        public TextView tvPath;
        public TextView tvVideoTime;
        public ProgressButton progressButton;
        public Entity3160 mEntity3160;
    }

    /**
     * Slides the view horizontally from minus (screen width less 60dp) to the same positive
     * offset, over 1200 ms, linearly and forever. The start delay grows with mAnimationCount: the
     * first row waits 1000 ms, the second 2000 ms, and so on. Example: a 1080 px screen where 60dp
     * is 180 px gives a range of -900 to 900.
     */
    private void getAnimation(View view) {
        mAnimationCount++;
        int screenWidth = DensityUtils.getScreenMetrics(mContext).widthPixels;
        int dp60 = DensityUtils.dip2px(60);
        int screenWArg = screenWidth - dp60;
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", -screenWArg, screenWArg);
        animator.setDuration(1200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.setStartDelay(mAnimationCount * 1000);
        animator.start();
        ViewAnimUtils.runWhileAttached(view, animator);
    }
}
