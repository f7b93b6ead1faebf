/*
 * Pager adapter for the full-screen viewer: each FileInfo becomes a page, with mediatype 4 shown
 * as a RAW page with a property list and any other mediatype as a zoomable photo page. Each page
 * is tagged with its position so refreshItem and refreshCheckSrcPictureInfo can find it in the
 * ViewPager and rebind it in place. For mediatype 1 photos that have no complete local copy, and
 * only outside full-screen mode, a panel shows download progress taken from the FileInfo or from
 * DownloadManager. RAW property lists come from the map given to setRawInfoMpas, then from
 * AppPreferences; when both are empty a message is sent to the Handler. The loading indicator is
 * shown and hidden through Runnables posted to that same Handler.
 */
package com.cydeza.meicloud.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.DownloadBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.MapBean;
import com.cydeza.meicloud.common.clientconnect.msgmgr.DownloadManager;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.imgload.LoadingListener;
import com.cydeza.meicloud.util.AppPreferences;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.widget.imagepreview.PhotoView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 查看大图适配器
 */

public class FolderDetailAdapter extends PagerAdapter {

    private static final String TAG = "FolderDetailAdapter";

    private View.OnClickListener mClickListener;
    private View.OnLongClickListener mLongClickListener;
    private Context mContext;
    private ArrayList<FileInfo> mDatas;
    private Handler mHandler;
    /**
     * Searched by position tag to locate an attached page for partial refreshes.
     */
    private ViewPager mViewPager;
    /**
     * Read only while binding, so a change reaches a page only when it is next instantiated or
     * refreshed.
     */
    private boolean isFullScreen;
    /**
     * Shared EXIF cache keyed by fileid; setRawInfoMpas must supply it before any RAW page is
     * bound, because setRawViewData reads and writes it directly.
     */
    private Map<String, List<MapBean>> rawInfoMpas;

    public FolderDetailAdapter(Context context, ArrayList<FileInfo> datas, View.OnClickListener listener, View.OnLongClickListener longClickListener, Handler mHandler, ViewPager mViewPager) {
        this.mContext = context;
        this.mDatas = datas;
        this.mClickListener = listener;
        this.mLongClickListener = longClickListener;
        this.mHandler = mHandler;
        this.mViewPager = mViewPager;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Returns the page view itself, which is why isViewFromObject compares with ==.
     */
    @Override
    public View instantiateItem(ViewGroup container, int position) {
        View view;
        FileInfo info = mDatas.get(position);
        int mediatype = info.mediatype;
        if (mediatype == 4) {
            view = getRawView(container, info, position);
        } else {
            view = getNonRawView(container, info, position);
        }
        // The Integer tag is the key findViewWithTag(position) uses in the refresh methods.
        view.setTag(position);
        Logger.debug(TAG, "instantiateItem:" + position + "---view:" + view);
        return view;
    }

    private View getNonRawView(ViewGroup container, FileInfo info, int position) {
        View view = LayoutInflater.from(mContext).
                inflate(R.layout.picture_pager_item, container, false);

        setNonRawViewData(info, view, true, position);
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    /**
     * isFirstLoad is true when a page is created and false when refreshItem rebinds it, and it is
     * passed through to the image loader.
     */
    private void setNonRawViewData(FileInfo info, View view, boolean isFirstLoad, int position) {
        LoadingListener loadingListener = null;
        int mediatype = info.mediatype;
        ImageView playView = (ImageView) view.findViewById(R.id.singlepreview_play);
        PhotoView photoView = ((PhotoView) view.findViewById(R.id.singlepreview_photoview));

        playView.setTag(info);
        // The play icon appears only for mediatype 3.
        playView.setVisibility(mediatype == 3 ? View.VISIBLE : View.GONE);
        // Resets any zoom state left over when a recycled or refreshed page is rebound.
        photoView.reset();
        photoView.setOnClickListener(mClickListener);
        photoView.setOnLongClickListener(mLongClickListener);
        playView.setOnClickListener(mClickListener);
        playView.setOnLongClickListener(mLongClickListener);
        if (mediatype == 1) {
            View loadingView = view.findViewById(R.id.singlepreview_loadingview);
            loadingListener = new MyLoadingListener(loadingView);
            // The show-indicator task is kept on the loading view so MyLoadingListener can cancel
            // that same Runnable later.
            loadingView.setTag(R.id.obj, new SetVisibilityTask(loadingView, View.VISIBLE));

            if (!isFullScreen && !FileUtils.hasCompleteLocalFile(mContext, info)) {
                View srcLayout = view.findViewById(R.id.singlepreview_rl_checksrc);
                TextView downloadProgressText = ((TextView) view.findViewById(R.id.singlepreview_tv_progressbar));
                ProgressBar downloadProgressBar = ((ProgressBar) view.findViewById(R.id.singlepreview_progressbar));
                srcLayout.setVisibility(View.VISIBLE);
                srcLayout.setOnClickListener(mClickListener);
                DownloadBean bean = null;
                // Short-circuit: DownloadManager is queried only when transmitSize is 0, so bean
                // stays null whenever transmitSize is already positive.
                if (info.transmitSize > 0 || (bean = DownloadManager.getInstance().getDownloadBeanByFileInfo(info)) != null) {
                    // Seeds transmitSize from the download record so later progress refreshes
                    // start from the known byte count.
                    if (info.transmitSize == 0 && bean != null) {
                        info.transmitSize = bean.downloadedSize;
                    }
                    // Percentage of bytes received, for example 2,621,440 of 10,485,760 bytes
                    // gives 25.
                    downloadProgressBar.setProgress((int) (info.transmitSize * 1.0f / info.filesize * 100));
                    downloadProgressText.setText(FileUtils.formatFileSizeDigits(info.transmitSize, 1) + "/" + FileUtils.formatFileSizeDigits(info.filesize, 1));
                } else {
                    downloadProgressBar.setProgress(0);
                    // With no bytes yet, the panel shows the label and the total size instead of a
                    // ratio.
                    downloadProgressText.setText(mContext.getString(R.string.src_photo) + "(" + FileUtils.formatFileSizeDigits(info.filesize, 1) + ")");
                }
            } else {
                view.findViewById(R.id.singlepreview_rl_checksrc).setVisibility(View.GONE);
            }
        }
        // loadingListener stays null for every mediatype except 1, so only photos drive the
        // loading indicator.
        ImageLoader2.getInstance().loadFileInfo(mContext, info, photoView, loadingListener, R.color.transparent, isFirstLoad, R.drawable.folder_thumb_img, 2);
    }

    public void refreshCheckSrcPictureInfo(int position) {
        // Returns silently for bad positions, null entries, pages not attached to the pager and
        // non-photo media.
        if (position < 0 || position >= mDatas.size()) return;
        FileInfo info = mDatas.get(position);
        if (info == null) return;
        View itemView = mViewPager.findViewWithTag(position);
        if (itemView == null) return;
        if (info.mediatype != 1) return;
        TextView downloadProgressText = ((TextView) itemView.findViewById(R.id.singlepreview_tv_progressbar));
        ProgressBar downloadProgressBar = ((ProgressBar) itemView.findViewById(R.id.singlepreview_progressbar));
        // Uses the transmitSize already stored in the FileInfo; the caller must update it before
        // calling this.
        downloadProgressBar.setProgress((int) (info.transmitSize * 1.0f / info.filesize * 100));
        downloadProgressText.setText(FileUtils.formatFileSizeDigits(info.transmitSize, 1) + "/" + FileUtils.formatFileSizeDigits(info.filesize, 1));
    }

    private View getRawView(ViewGroup container, FileInfo info, int position) {
        Logger.debug(TAG, "getRawView");
        View view = LayoutInflater.from(mContext).
                inflate(R.layout.item_raw_photo, container, false);
        ImageView photoView = setRawViewData(info, view, true, position);
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // RAW pages get only a click listener; unlike photo pages they get no long-click listener.
        photoView.setOnClickListener(mClickListener);
        return view;
    }

    private ImageView setRawViewData(FileInfo info, View view, boolean isFirstLoad, int position) {
        ImageView photoView = (ImageView) view.findViewById(R.id.item_rawphoto_iv_photo);
        ImageLoader2.getInstance().loadFileInfo(mContext, info, photoView, R.color.transparent, R.drawable.unable_parse_photo, 2, isFirstLoad);

        LinearLayout rawLinearLayout = ((LinearLayout) view.findViewById(R.id.item_rawphoto_linear_container));
        // Cleared first so that rebinding through refreshItem does not append a second copy of the
        // rows.
        rawLinearLayout.removeAllViews();
        List<MapBean> bents = new ArrayList<>();
        MapBean bean;
        for (int j = 0; j < 2; j++) {
            bean = new MapBean();
            switch (j) {
                case 0:
                    bean.key = mContext.getString(R.string.filename);
                    bean.value = info.filename;
                    break;
                case 1:
                    bean.key = mContext.getString(R.string.datetime);
                    // Format with two spaces between date and time; datetaken is passed as-is to
                    // SimpleDateFormat.format.
                    bean.value = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(info.datetaken);
                    break;
            }
            bents.add(bean);
        }
        // Filename and date always come first, followed by any EXIF entries.
        List<MapBean> exifList = rawInfoMpas.get(info.fileid);//先从内存中获取
        if (exifList == null || exifList.size() == 0) {
            exifList = AppPreferences.getInstance(mContext).getExifList(info.fileid);//内存中没有则另行获取并缓存
            // Whatever AppPreferences returns, including null or an empty list, is stored under
            // this fileid.
            rawInfoMpas.put(info.fileid, exifList);
        }
        if (exifList != null && exifList.size() > 0) {
            bents.addAll(exifList);
        } else {
            // With no EXIF data, message 891 carries the page position in arg1 and the fileid in
            // obj, and the page shows only the two base rows for now.
            Message msg = Message.obtain(mHandler, 891, position, 0, info.fileid);
            msg.sendToTarget();//如果Exif数据为空，则通知Handler处理
        }
        //遍历所有Raw图像字典集合信息
        for (int i = 0; i < bents.size(); i++) {
            bean = bents.get(i);
            View rawItemView = LayoutInflater.from(mContext).inflate(R.layout.item_raw_info_line, null, false);
            TextView key = ((TextView) rawItemView.findViewById(R.id.item_rawinfo_tv_key));
            TextView value = ((TextView) rawItemView.findViewById(R.id.item_rawinfo_tv_value));
            key.setText(bean.key + ":");
            value.setText(bean.value);
            // Every row after the first is spaced 10dp from the one above it.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (i > 0) layoutParams.topMargin = DensityUtils.dpToPx(mContext, 10);
            rawLinearLayout.addView(rawItemView, layoutParams);
        }
        return photoView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // Removes the exact view returned by instantiateItem, which is the object the pager hands
        // back.
        container.removeView(view);
    }

    @Override
    public void startUpdate(View container) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reports every page as changed, so notifyDataSetChanged destroys and re-instantiates all
        // attached pages.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public void finishUpdate(View container) {
    }

    /**
     * Must be called before the first RAW page is instantiated.
     */
    public void setRawInfoMpas(Map<String, List<MapBean>> rawInfoMpas) {
        this.rawInfoMpas = rawInfoMpas;
    }

    /**
     * Rebinds an attached page in place with isFirstLoad false; silent for bad positions, null
     * entries and pages not currently attached.
     */
    public void refreshItem(int position) {
        if (position < 0 || position >= mDatas.size()) return;
        FileInfo info = mDatas.get(position);
        if (info == null) return;
        View itemView = mViewPager.findViewWithTag(position);
        if (itemView == null) return;
        int mediatype = info.mediatype;
        if (mediatype == 4) {
            setRawViewData(info, itemView, false, position);
        } else {
            setNonRawViewData(info, itemView, false, position);
        }
    }

    /**
     * Shows and hides the page's loading view on mHandler's thread through posted Runnables.
     */
    private class MyLoadingListener implements LoadingListener {

        private View mLoadingView;

        public MyLoadingListener(View loadingView) {
            this.mLoadingView = loadingView;
        }

        @Override
        public void onLoadingStart() {
            // Posts the VISIBLE task that setNonRawViewData stored on the view.
            SetVisibilityTask task = (SetVisibilityTask) mLoadingView.getTag(R.id.obj);
            mHandler.post(task);
        }

        @Override
        public void onLoadingFailed(String uri, ImageView target, int reason) {
            SetVisibilityTask task = (SetVisibilityTask) mLoadingView.getTag(R.id.obj);
            // Cancels a VISIBLE task that has not run yet, then posts GONE, so the indicator does
            // not appear after the load has already ended.
            mHandler.removeCallbacks(task);
            task = new SetVisibilityTask(mLoadingView, View.GONE);
            mHandler.post(task);
        }

        @Override
        public Bitmap onLoadingComplete(String uri, ImageView target, Bitmap bitmap) {
            SetVisibilityTask task = (SetVisibilityTask) mLoadingView.getTag(R.id.obj);
            mHandler.removeCallbacks(task);
            task = new SetVisibilityTask(mLoadingView, View.GONE);
            mHandler.post(task);
            return null;
        }

        @Override
        public void onLoadingCancelled(String uri, ImageView target) {
        }
    }

    /**
     * Small Runnable that applies a fixed visibility to one view when the Handler runs it.
     */
    private class SetVisibilityTask implements Runnable {
        private View mView;
        private int mVisibility;

        public SetVisibilityTask(View view, int visibility) {
            this.mView = view;
            this.mVisibility = visibility;
        }

        @Override
        public void run() {
            mView.setVisibility(mVisibility);
        }
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }

    /**
     * Takes effect only for pages bound afterwards, whether new or refreshed.
     */
    public void setFullScreen(boolean fullScreen) {
        isFullScreen = fullScreen;
    }
}
