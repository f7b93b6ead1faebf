/*
 * Binds unfinished and finished downloads to rows showing an icon, name, status or error text,
 * speed, a sliding indicator and a ProgressButton. getView inflates or recycles a row, records in
 * mItemMap which position that row view now shows, and passes the bean to setIcon and
 * setChildItemData. updateTransmitingItem uses the map to refresh one visible row in place, so it
 * only finds rows that getView has already bound. The shared click listener sits on both the row
 * and its ProgressButton, and both views carry the current bean under R.id.obj.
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

public class DownloadingAdapter extends MbkBaseAdapter<DownloadBean> {
    /**
     * Maps each row view to the position it was last bound to; getView overwrites the entry when a
     * view is rebound, so a recycled view appears once with its newest position.
     */
    private Map<View, Integer> mItemMap = new HashMap<>();
    private View.OnClickListener mListener;
    private View.OnLongClickListener mLongClickListener;
    /**
     * Counts inflated rows and sets each new row animation's start delay: the first waits 1000 ms,
     * the third 3000 ms.
     */
    private int mAnimationCount;


    public DownloadingAdapter(Context context, List<DownloadBean> datas, View.OnClickListener listener, View.OnLongClickListener longclickListener) {
        super(context, datas);
        mListener = listener;
        mLongClickListener = longclickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_downloading, null);
            holder.rootView = convertView.findViewById(R.id.downloading_rl_root);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.downloading_iv_icon);
            holder.ivProgress = (ImageView) convertView.findViewById(R.id.downloading_progress);
            holder.tvName = (TextView) convertView.findViewById(R.id.downloading_tv_name);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.downloading_tv_info);
            holder.tvSpeed = (TextView) convertView.findViewById(R.id.downloading_tv_speed);
            holder.tvVideoTime = (TextView) convertView.findViewById(R.id.downloading_tv_videotime);
            holder.progressButton = (ProgressButton) convertView.findViewById(R.id.downloading_progressbutton);

            // The indicator animation is created once per inflated row and stays with that view
            // through recycling; setChildItemData only toggles the indicator's visibility.
            getAnimation(holder.ivProgress);

            holder.progressButton.setOnClickListener(mListener);
            holder.rootView.setOnClickListener(mListener);
            holder.rootView.setOnLongClickListener(mLongClickListener);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The bean goes on both clickable views each time, because the listener is attached only
        // at inflation and the row's item changes as rows recycle.
        DownloadBean downloadBean = mDatas.get(position);
        holder.rootView.setTag(R.id.obj, downloadBean);
        holder.progressButton.setTag(R.id.obj, downloadBean);
        holder.fileid = downloadBean.file_id;
        mItemMap.put(convertView, position);
        setIcon(holder, downloadBean);
        if (downloadBean.mediatype == 3) {
            holder.tvVideoTime.setVisibility(View.VISIBLE);
            holder.tvVideoTime.setText(TimeStringUtils.formatDuration(downloadBean.duration));
        } else {
            holder.tvVideoTime.setVisibility(View.GONE);
        }

        setChildItemData(holder, downloadBean);

        return convertView;
    }

    /**
     * Fills the row in one of three states: finished (save folder, no button), paused or failed
     * (button in show model 0 with a message), or active (waiting or downloading text, speed and
     * progress). Every path sets the button's visibility, and the colour and indicator are reset
     * first, so a recycled row keeps nothing from its earlier item.
     */
    private void setChildItemData(ViewHolder holder, DownloadBean downloadBean) {
        holder.tvName.setText(downloadBean.filename);
        holder.tvInfo.setTextColor(mContext.getResources().getColor(R.color.m_555555));
        holder.ivProgress.setVisibility(View.GONE);
        if (downloadBean.isSuccess) {
            String savePath = TextUtils.isEmpty(downloadBean.savepath) ? "" : new File(downloadBean.savepath).getParent();
            holder.tvInfo.setText(String.format(mContext.getString(R.string.download_to), savePath));
            holder.tvSpeed.setText("");
            holder.progressButton.setVisibility(View.GONE);
        } else {
            // Unfinished items start in show model 1; the paused or failed branch switches to
            // model 0 below.
            holder.progressButton.setShowModel(1);
            // A non-zero code takes this branch even when the item is not paused; a paused item
            // with code 0 shows only the pauseed text.
            if (downloadBean.isPauseed || downloadBean.code != 0) {//暂停或出错
                holder.progressButton.setVisibility(View.VISIBLE);
                holder.progressButton.setShowModel(0);
                holder.tvSpeed.setText("");

                if (downloadBean.code == 0) {
                    holder.tvInfo.setText(R.string.pauseed);
                } else {
                    String info;
                    // -4004 shows the plain error message and hides the button, -9007 shows it in
                    // red and keeps the button, and any other code is shown in red after the
                    // download_error string and a colon.
                    switch (downloadBean.code) {
                        case -4004:
                            info = FileUtils.getErrorMessage(mContext, downloadBean.code);
                            holder.progressButton.setVisibility(View.GONE);
                            break;
                        case -9007:
                            info = FileUtils.getErrorMessage(mContext, downloadBean.code);
                            holder.tvInfo.setTextColor(mContext.getResources().getColor(R.color.red));
                            break;
                        default:
                            holder.tvInfo.setTextColor(mContext.getResources().getColor(R.color.red));
                            info = String.format("%s: %s", mContext.getString(R.string.download_error), FileUtils.getErrorMessage(mContext, downloadBean.code));
                            break;
                    }
                    holder.tvInfo.setText(info);
                }
            } else {
                String info = "";
                // Statuses 0 and 5 show waiting, 1 shows waiting with a trailing dot, and any
                // other status counts as downloading and shows the indicator and the button.
                if (downloadBean.download_status == 0 || downloadBean.download_status == 5) {
                    info = mContext.getString(R.string.waiting);
                    holder.progressButton.setVisibility(View.GONE);
                } else if (downloadBean.download_status == 1) {
                    info = mContext.getString(R.string.waiting) + ".";
                    holder.progressButton.setVisibility(View.GONE);
                } else {
                    info = mContext.getString(R.string.downloading);
                    holder.ivProgress.setVisibility(View.VISIBLE);
                    holder.progressButton.setVisibility(View.VISIBLE);
                }

                String speed = "";
                // A positive bank_width also shows the indicator, even for a waiting item, and is
                // printed with two digits followed by /S; zero or less leaves the speed empty.
                if (downloadBean.bank_width > 0) {
                    holder.ivProgress.setVisibility(View.VISIBLE);
                    speed = FileUtils.formatFileSizeDigits(downloadBean.bank_width, 2) + "/S";
                }

                holder.tvSpeed.setText(speed);
                holder.tvInfo.setText(info);

                // Progress is downloadedSize as a percent of filesize, where the 1.0f factor
                // forces float division and the cast truncates: 25 of 200 gives 12.5, shown as 12.
                // A filesize of 0 or less skips the division and shows 100.
                int progress = 100;

                if (downloadBean.filesize > 0) {
                    progress = (int) (downloadBean.downloadedSize * 1.0f / downloadBean.filesize * 100);
                }
                holder.progressButton.setProgress(progress);
            }
        }

    }

    /**
     * Rebinds only the text and progress of the row showing currentItem and leaves its icon alone.
     * A view matches only when its stored position equals currentItem and its holder's fileid
     * equals the item's file_id, so a view showing a different file at that position is skipped.
     */
    public void updateTransmitingItem(int currentItem, DownloadBean item) {
        Set<Map.Entry<View, Integer>> entrySet = mItemMap.entrySet();
        for (Map.Entry<View, Integer> entry : entrySet) {
            View view = entry.getKey();
            int position = entry.getValue();
            if (currentItem == position) {
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder.fileid.equals(item.file_id)) {
                    setChildItemData(holder, item);
                }
            }
        }
    }

    private void setIcon(ViewHolder holder, DownloadBean downloadBean) {
        ImageLoader2 loader = ImageLoader2.getInstance();
        switch (downloadBean.mediatype) {
            case 1:
                loader.loadDownload(mContext, downloadBean, holder.ivIcon,
                        R.color.transparent, R.drawable.folder_img, mThumbLevel);
                break;
            case 2:
                loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_audio);
                break;
            case 3:
                loader.loadDownload(mContext, downloadBean, holder.ivIcon,
                        R.drawable.folder_video, R.drawable.folder_video, mThumbLevel);
                break;
            default:
                switch (downloadBean.mediatype) {
                    case 6://加载本地图标
                        loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_rar);
                        break;
                    case 7:
                        loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_word);
                        break;
                    case 8:
                        loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_excel);
                        break;
                    case 9:
                        loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_ppt);
                        break;
                    case 10:
                        loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_pdf);
                        break;
                    case 11:
                        loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_txt);
                        break;
                    default:
                        loader.loadResourceId(mContext, holder.ivIcon, R.drawable.folder_other);
                        break;
                }
                break;
        }
    }


    /**
     * Starts an endless linear slide of the indicator, 1200 ms per pass, delayed by
     * mAnimationCount seconds, and hands the animator with its view to
     * ViewAnimUtils.runWhileAttached.
     */
    private void getAnimation(View ivProgress) {
        mAnimationCount++;
        int widthPixels = DensityUtils.getDisplayMetrics(mContext).widthPixels;
        int progressWidthPixels = DensityUtils.dp2px(60.0f);
        // The range is the screen width less 60dp on each side: with a 1080 px screen and 60dp at
        // 180 px, it runs from -900 to 900 px.
        ObjectAnimator animator = ObjectAnimator.ofFloat(ivProgress, "translationX", -widthPixels + progressWidthPixels, widthPixels - progressWidthPixels);
        animator.setDuration(1200);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.setStartDelay(mAnimationCount * 1000);
        animator.start();
        ViewAnimUtils.runWhileAttached(ivProgress, animator);
    }

    /**
     * fileid holds the bound bean's file_id for the match in updateTransmitingItem.
     */
    private class ViewHolder {
        public View rootView;
        public String fileid;
        public ImageView ivIcon;
        public ImageView ivProgress;
        public TextView tvName;
        public TextView tvInfo;
        public TextView tvSpeed;
        public TextView tvVideoTime;
        public ProgressButton progressButton;
    }

}
