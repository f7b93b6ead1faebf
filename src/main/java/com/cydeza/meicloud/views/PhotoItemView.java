/*
 * Grid cell for one photo or video, built in code and refilled by bindData each time an adapter
 * reuses it. The children are stacked with the thumbnail first, then the length text and the
 * status mark, with the check box on top, each pinned to a corner. checkModel and the two status
 * flags are set from outside and read only during bindData, so a change shows from the next bind.
 */
package com.cydeza.meicloud.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.TimeStringUtils;

/**
 * Square photo / video cell: thumbnail, video length, a check box in check mode and, when
 * enabled, a mark on files already uploaded (isSuccess). Clicks reach the listeners with id
 * view_photo_item_rl_root, the FileInfo as tag and the position under R.id.position.
 */
public class PhotoItemView extends FrameLayout {
    /** Set by the adapter on creation: show the uploaded mark. */
    public boolean showUploadStatus;
    /** Set by the adapter on creation: show the backed-up mark. */
    public boolean showBackupStatus;

    private final ImageView thumbView;
    private final TextView durationText;
    private final ImageView statusView;
    private final CheckBox checkBox;
    private boolean checkModel;

    public PhotoItemView(Context context) {
        super(context);
        setId(R.id.view_photo_item_rl_root);
        thumbView = new ThumbFileItemView.SquareImage(context);
        // CENTER_CROP fills the thumbnail area and crops the longer side.
        thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(thumbView);
        durationText = new TextView(context);
        durationText.setTextColor(Color.WHITE);
        addView(durationText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        statusView = new ImageView(context);
        statusView.setImageResource(R.drawable.backup_completed_icon_little);
        addView(statusView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        checkBox = ThumbFileItemView.newCheckBox(context);
        addView(checkBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void setCheckModel(boolean checkModel) {
        this.checkModel = checkModel;
    }

    public void bindData(FileInfo info, int position, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        if (info == null) {
            // INVISIBLE rather than GONE keeps the empty slot's space, and clearing the tag leaves
            // no earlier file for a click to read.
            setVisibility(INVISIBLE);
            setTag(null);
            return;
        }
        setVisibility(VISIBLE);
        ThumbFileItemView.loadIcon(getContext(), thumbView, info, FileUtils.getThumbLevel(getContext()));
        // Only mediatype 3 gets the length text.
        boolean video = info.mediatype == 3;
        durationText.setVisibility(video ? VISIBLE : GONE);
        if (video) {
            durationText.setText(TimeStringUtils.formatDuration(info.duration));
        }
        // Either flag turns on the same mark, which still needs isSuccess on the file.
        statusView.setVisibility((showUploadStatus || showBackupStatus) && info.isSuccess ? VISIBLE : GONE);
        checkBox.setVisibility(checkModel ? VISIBLE : GONE);
        // The checked state is copied from the file on every bind, so a recycled cell does not
        // keep the previous file's tick.
        checkBox.setChecked(info.isCheck);
        setTag(info);
        setTag(R.id.position, position);
        // Listeners are set again on each bind because the cell is reused for other positions.
        setOnClickListener(clickListener);
        setOnLongClickListener(longClickListener);
    }
}
