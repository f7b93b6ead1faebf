/*
 * A grid cell for a recent media item, made of a thumbnail, an optional video-duration overlay and
 * a "+N" count label. bind picks how to load the thumbnail from fileInfo.mediatype, then tags the
 * thumbnail and count views with the item data and position so one shared click listener can tell
 * which cell and item was tapped. setFileNumber controls the count label and works independently
 * of bind.
 */
package com.cydeza.meicloud.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.LatelyItemBean;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;

/**
 * 媒体文件单元格
 */
public class LatelyMediaItemView extends FrameLayout {
    private Context context;
    private ImageView thumbView;
    private View videoInfoLayout;
    private TextView durationText, fileNumberText;
    private String TAG = "LatelyMediaItemView";

    public LatelyMediaItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
        setupListeners();
    }

    public LatelyMediaItemView(Context context) {
        this(context, null);
    }

    /**
     * 初始化
     */
    private void initViews() {
        View view = inflate(context, R.layout.view_lately_media, this);
        thumbView = (ImageView) view.findViewById(R.id.view_latelymedia_iv_file);
        videoInfoLayout = view.findViewById(R.id.view_latelymedia_rl_videoinfo);
        durationText = (TextView) view.findViewById(R.id.view_latelymedia_tv_videotime);
        fileNumberText = (TextView) view.findViewById(R.id.view_latelymedia_tv_file_number);
    }

    /**
     * 绑定数据
     */
    public void bind(FileInfo fileInfo, LatelyItemBean data, int position, View.OnClickListener listener) {
        //绑定数据
        int sideSize = FileUtils.getThumbLevel(context);
        // The size from FileUtils.getThumbLevel above is passed to both thumbnail loads.
        ImageLoader2 imageLoader2 = ImageLoader2.getInstance();
        int mediaType = fileInfo.mediatype;
        // Only types 1 (image) and 3 (video) load a thumbnail; any other type keeps the earlier
        // thumbnail and overlay state, which matters when a view is reused for a different item.
        switch (mediaType) {
            //图片
            case 1:
                // Images hide the duration overlay so it does not carry over from a video bound
                // earlier.
                videoInfoLayout.setVisibility(GONE);
                imageLoader2.loadFileInfo(context, fileInfo, thumbView,
                        R.drawable.shape_filethumb_itembkg, R.drawable.folder_thumb_img, sideSize);
                break;
            //视频
            case 3:
                durationText.setText(TimeStringUtils.formatDuration(fileInfo.duration));
                videoInfoLayout.setVisibility(VISIBLE);
                // Videos pass different drawables from images: a transparent colour and a video
                // thumb image.
                imageLoader2.loadFileInfo(context, fileInfo, thumbView,
                        R.color.transparent, R.drawable.folder_thumb_video, sideSize);
                break;
        }
        // Both clickable views carry the same data and position under two tag keys, so the
        // listener can read getTag(R.id.obj) and getTag(R.id.child_position) from whichever view
        // fired.
        thumbView.setTag(R.id.obj, data);
        fileNumberText.setTag(R.id.obj, data);
        thumbView.setTag(R.id.child_position, position);
        fileNumberText.setTag(R.id.child_position, position);

        thumbView.setOnClickListener(listener);
        fileNumberText.setOnClickListener(listener);
    }

    public void setFileNumber(int number) {
        // Zero hides the label, and any other value, negative ones included, shows as "+" followed
        // by the number; for example, 5 becomes "+5" and -2 becomes "+-2".
        if (number == 0) {
            fileNumberText.setVisibility(GONE);
            return;
        }
        fileNumberText.setVisibility(VISIBLE);
        fileNumberText.setText("+" + number);
    }

    private void setupListeners() {
    }
}
