/*
 * Builds a vertical cell in code: a FrameLayout holding a square, centre-cropped thumbnail with a
 * check box pinned to the top end, then a one-line name ellipsized in the middle. bindData fills
 * the cell from a FileInfo, and a null FileInfo hides the cell while keeping its slot in the grid.
 * setCheckModel only stores a flag, which takes effect at the next bindData. The static helpers
 * newCheckBox and loadIcon are shared with the folder cell and the chat file tile. loadIcon picks,
 * by mediatype, between a loaded thumbnail and a fixed drawable.
 */
package com.cydeza.meicloud.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.FileUtils;

/**
 * File cell of the thumbnail grid: a square thumbnail or type icon with the name below, and a
 * check box in check mode. A click reaches the listener with id view_thumb_fileitem_rl_root and
 * the FileInfo as tag.
 */
public class ThumbFileItemView extends LinearLayout {
    private final SquareImage thumbView;
    private final TextView nameText;
    private final CheckBox checkBox;
    /**
     * Read only by bindData, so changing it shows only after the cell is bound again.
     */
    private boolean checkModel;

    public ThumbFileItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setId(R.id.view_thumb_fileitem_rl_root);
        FrameLayout frame = new FrameLayout(context);
        thumbView = new SquareImage(context);
        thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(thumbView);
        checkBox = newCheckBox(context);
        frame.addView(checkBox, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        addView(frame);
        nameText = new TextView(context);
        nameText.setSingleLine();
        nameText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        nameText.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(nameText);
    }

    public void setCheckModel(boolean checkModel) {
        this.checkModel = checkModel;
    }

    public void bindData(FileInfo info, View.OnClickListener listener) {
        if (info == null) {
            // INVISIBLE rather than GONE keeps the cell's space, so a partly filled row keeps its
            // columns aligned. The tag is cleared so a reused cell holds no earlier FileInfo.
            setVisibility(INVISIBLE);
            setTag(null);
            return;
        }
        setVisibility(VISIBLE);
        FileUtils.setTextSafe(nameText, info.filename);
        loadIcon(getContext(), thumbView, info, FileUtils.getThumbLevel(getContext()));
        checkBox.setVisibility(checkModel ? VISIBLE : GONE);
        // Set even while the box is hidden, so the state is already correct when check mode shows
        // it.
        checkBox.setChecked(info.isCheck);
        // The listener finds the clicked file through this tag and tells the cell type by the view
        // id.
        setTag(info);
        setOnClickListener(listener);
    }

    static CheckBox newCheckBox(Context context) {
        CheckBox box = new CheckBox(context);
        // Neither clickable nor focusable, so taps fall through to the cell and its listener; the
        // box only displays FileInfo.isCheck.
        box.setClickable(false);
        box.setFocusable(false);
        // Starts hidden; bindData shows it only in check mode.
        box.setVisibility(GONE);
        return box;
    }

    /** Thumbnail for images (1) and videos (3), otherwise the icon of the media type. */
    static void loadIcon(Context context, ImageView view, FileInfo info, int thumbLevel) {
        ImageLoader2 loader = ImageLoader2.getInstance();
        // Only types 1 and 3 go through loadFileInfo with thumbLevel. Case 0 and types 2 and 6 to
        // 11 get fixed drawables, and any other value, e.g. 4 or 5, gets folder_other.
        switch (info.mediatype) {
            case 0:
                loader.loadResourceId(context, view, R.drawable.list_folder_icon);
                break;
            case 1:
                loader.loadFileInfo(context, info, view, R.drawable.shape_filethumb_itembkg, R.drawable.folder_img, thumbLevel);
                break;
            case 2:
                loader.loadResourceId(context, view, R.drawable.folder_audio);
                break;
            case 3:
                // Videos pass a transparent colour where images pass the item background drawable.
                loader.loadFileInfo(context, info, view, R.color.transparent, R.drawable.folder_video, thumbLevel);
                break;
            case 6:
                loader.loadResourceId(context, view, R.drawable.folder_rar);
                break;
            case 7:
                loader.loadResourceId(context, view, R.drawable.folder_word);
                break;
            case 8:
                loader.loadResourceId(context, view, R.drawable.folder_excel);
                break;
            case 9:
                loader.loadResourceId(context, view, R.drawable.folder_ppt);
                break;
            case 10:
                loader.loadResourceId(context, view, R.drawable.folder_pdf);
                break;
            case 11:
                loader.loadResourceId(context, view, R.drawable.folder_txt);
                break;
            default:
                loader.loadResourceId(context, view, R.drawable.folder_other);
                break;
        }
    }

    /** ImageView as tall as it is wide. */
    static class SquareImage extends ImageView {
        SquareImage(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Passing the width spec as the height spec measures a square: at an exact width of
            // 120px the height is also 120px.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
