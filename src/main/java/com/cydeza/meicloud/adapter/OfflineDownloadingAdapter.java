/*
 * Renders downloads that are running, paused, failed or waiting. A row's text depends on the
 * bean's state in this order: pause or error first, then waiting for any status other than 4, then
 * live progress for status 4. Live progress comes from mEntityMap keyed by reqId, falling back to
 * bean.size. getView records position to view in mItemMap, so updateTransmitingItem can refresh a
 * visible row's fields without a full data-set change. Every inflated row starts an endless
 * sliding animation on its progress image, staggered by a shared counter.
 */
package com.cydeza.meicloud.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.DownloadRequestBean;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;
import com.cydeza.meicloud.protocol.bmodel.Entity3918;
import com.cydeza.meicloud.widget.progressbutton.ProgressButton;
import com.cydeza.meicloud.util.ViewAnimUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//类描述:正在下载的下载列表的适配器类,对应下载列表第三个Tab,"正在下载"这一Tab类

/**
 * OfflineDownloadingAdapter
 */
public class OfflineDownloadingAdapter extends MbkBaseAdapter<DownloadRequestBean> {

    private static final String TAG = "OfflineDownloadingAdapter";
    /**
     * Counts the animations started so far; each new row's animation is delayed one more second
     * than the last.
     */
    private int mAnimationCount;
    private View.OnClickListener mListener;
    private View.OnLongClickListener mLongClickListener;
    /**
     * Position to the view last bound to it. A recycled view may still be listed under its old
     * position, which is why the update checks the bean.
     */
    private Map<Integer, View> mItemMap = new HashMap<>();
    /**
     * Shared with the caller by reference. The adapter only reads entries from it, at bind and
     * update time.
     */
    private Map<String, Entity3918> mEntityMap;

    public OfflineDownloadingAdapter(Context context, List<DownloadRequestBean> datas, View.OnClickListener listener,
                                     View.OnLongClickListener longClickListener, Map<String, Entity3918> entityMap) {
        super(context, datas);
        mListener = listener;
        mLongClickListener = longClickListener;
        mEntityMap = entityMap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View view;
        // template view
        if (convertView == null) {
            holder = new ViewHolder();
            view = View.inflate(mContext, R.layout.item_offline_downloading, null);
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
            // Runs once per inflated row, not per bind, so recycled rows keep their existing
            // animation.
            getAnimation(holder.ivProgress);
            // set listener
            holder.progressButton.setOnClickListener(mListener);
            holder.rootView.setOnClickListener(mListener);
            holder.rootView.setOnLongClickListener(mLongClickListener);
            // The progress image also forwards clicks to the shared listener.
            holder.ivProgress.setOnClickListener(mListener);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        mItemMap.put(position, view);
        DownloadRequestBean bean = mDatas.get(position);
        if (bean == null) {
            return view;
        } else {
            holder.rootView.setTag(R.id.obj, bean);
            holder.progressButton.setTag(R.id.obj, bean);
            // holder.bean records what this view now shows, so updateTransmitingItem can tell
            // whether a stale map entry still matches.
            holder.bean = bean;
        }
        // load icon
        setIcon(holder, bean);

        // video time (media type 3 is video)
        if (bean.mediaType == 3 && bean.duration != 0) {
            holder.tvVideoTime.setVisibility(View.VISIBLE);
            holder.tvVideoTime.setText(TimeStringUtils.formatDuration(bean.duration));
        } else {
            holder.tvVideoTime.setVisibility(View.GONE);
        }
        // data to controls
        setChildItemData(holder, bean);
        return view;
    }

    /**
     * convertView中是包含着holder的，相同对应的convertView就对应着同一个holder，只是更新显示的数据而已 所以不需要大面积更改，只需要更改部分进度就可以了
     * 刷新progress
     */
    public void updateTransmitingItem(int position, DownloadRequestBean bean) {
        View view = mItemMap.get(position);
        // A position never bound, or whose row is not in the map, is ignored.
        if (view == null) {
            return;
        }
        ViewHolder tag = (ViewHolder) view.getTag();
        // Only refreshes when the row still shows an equal bean; otherwise a reused view would be
        // overwritten with another item's progress.
        if (tag.bean != null && tag.bean.equals(bean)) {
            setChildItemData(tag, bean);
        }
    }

    private void setChildItemData(ViewHolder holder, DownloadRequestBean bean) {

        // name
        holder.tvName.setText(bean.displayName);

        // init controls
        holder.ivProgress.setVisibility(View.GONE);

        // download to
        String localDisplayFilePath = TextUtils.isEmpty(bean.localDisplayFilePath) ? "" : bean.localDisplayFilePath;
        String dir = TextUtils.isEmpty(localDisplayFilePath) ? "" : new File(localDisplayFilePath).getParent();
        dir = TextUtils.isEmpty(dir) ? "" : dir.startsWith("/") ? dir : ("/" + dir);
        holder.tvPath.setText(mContext.getString(R.string.download_to, bean.targetName + dir));

        // A pause flag or any nonzero errorCode takes precedence over status.
        if (bean.isPause == 1 || bean.errorCode != 0) {
            holder.progressButton.setVisibility(View.GONE);
            holder.tvSpeed.setText("");
            holder.tvSize.setText("");
            if (bean.errorCode == 0) {
                holder.tvInfo.setText(R.string.pauseed);
            } else {
                String error = "";
                // -4004 shows the plain message, -9007 shows it in red, and any other code shows
                // "<download_error>: <message>_<code>" in red. For example, code -1 ends in "_-1".
                switch (bean.errorCode) {
                    case -4004:
                        error = FileUtils.getErrorMessage(mContext, bean.errorCode);
                        break;
                    case -9007:
                        error = FileUtils.getErrorMessage(mContext, bean.errorCode);
                        holder.tvInfo.setTextColor(mContext.getResources().getColor(R.color.red));
                        break;
                    default:
                        error = String.format("%s: %s_%s", mContext.getString(R.string.download_error),
                                FileUtils.getErrorMessage(mContext, bean.errorCode), bean.errorCode);
                        holder.tvInfo.setTextColor(mContext.getResources().getColor(R.color.red));
                        break;
                }
                holder.tvInfo.setText(error);
            }
        } else if (bean.status != 4) {
            // any state other than transmitting (4) shows as waiting
            holder.progressButton.setVisibility(View.GONE);
            holder.tvInfo.setText(R.string.waiting);
            holder.tvSize.setText(String.format("%s/%s",
                    FileUtils.formatFileSize(0), FileUtils.formatFileSize(bean.size)));
            holder.tvSpeed.setText("");
        } else {

            // show progress image
            holder.ivProgress.setVisibility(View.VISIBLE);
            holder.progressButton.setVisibility(View.VISIBLE);
            holder.progressButton.setShowModel(3);
            holder.tvInfo.setText(R.string.downloading);

            // set entity to control
            long completeSize = 0;
            long totalSize = 0;
            long speed = 0;
            // The live progress entry is looked up by the request id; without one, the bean's size
            // stands in as the total and the downloaded amount stays 0.
            Entity3918 entity3918 = mEntityMap.get(bean.reqId);
            if (entity3918 != null) {

                completeSize = entity3918.downloaded_size;
                totalSize = entity3918.total_size;
                speed = entity3918.speed;
            } else {
                // default entity
                totalSize = bean.size;
            }
            // progress
            if (totalSize == 0) {
                holder.tvSize.setText("");
                holder.progressButton.setVisibility(View.GONE);
            } else {
                holder.progressButton.setVisibility(View.VISIBLE);
                // Rounds half up to a percentage. Example: 250 of 1000 gives 25.0 + 0.5, which
                // truncates to 25; 999 of 1000 gives 99.9 + 0.5, which truncates to 100.
                holder.progressButton.setProgress((int) (completeSize * 1f / totalSize * 100f + 0.5f));
                holder.tvSize.setText(String.format("%s/%s",
                        FileUtils.formatFileSize(completeSize), FileUtils.formatFileSize(totalSize)));
            }
            // speed
            if (speed > 0) {
                // The speed is shown with one decimal digit and "/S"; a zero or negative speed
                // leaves the text blank.
                holder.tvSpeed.setText(FileUtils.formatFileSizeDigits(speed, 1) + "/S");
            } else {
                holder.tvSpeed.setText("");
            }
        }
    }

    private void setIcon(ViewHolder holder, DownloadRequestBean bean) {

        ImageLoader2 laoder = ImageLoader2.getInstance();
        if (bean.isFile == 0) {
            laoder.loadResourceId(mContext, holder.ivIcon, R.drawable.thumb_folder_icon);
            return;
        }
        switch (bean.mediaType) {
            case 1:
                laoder.loadDownloadRequest(mContext, bean, holder.ivIcon,
                        R.color.transparent, R.drawable.folder_img, mThumbLevel);
                break;
            case 3:
                laoder.loadDownloadRequest(mContext, bean, holder.ivIcon,
                        R.color.transparent, R.drawable.folder_video, mThumbLevel);
                break;
            case 2:
                laoder.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_audio);
                break;
            case 6:
                laoder.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_rar);
                break;
            case 7:
                laoder.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_word);
                break;
            case 8:
                laoder.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_excel);
                break;
            case 9:
                laoder.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_ppt);
                break;
            case 10:
                laoder.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_pdf);
                break;
            case 11:
                laoder.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_txt);
                break;
            default:
                laoder.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_other);
        }
    }

    // generate transmitting animation
    private void getAnimation(View view) {

        // The counter is never decremented, so delays keep growing: the first row waits 1000 ms,
        // the second 2000 ms, and so on.
        mAnimationCount++;
        int screenWidth = DensityUtils.getDisplayMetrics(mContext).widthPixels;
        int padding = DensityUtils.dpToPx(60);
        // The image slides across almost the whole width. Example: with a 1080 px screen and 60dp
        // equal to 180 px, it moves from -900 to 900 px every 1200 ms, repeating without end.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX", -screenWidth + padding, screenWidth - padding);
        animator.setDuration(1200);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.setStartDelay(mAnimationCount * 1000);
        animator.start();
        ViewAnimUtils.runWhileAttached(view, animator);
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
        public DownloadRequestBean bean;
    }
}
