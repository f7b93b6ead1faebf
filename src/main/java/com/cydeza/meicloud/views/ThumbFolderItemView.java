/*
 * Lays out in code a horizontal, vertically centred row: an icon of fixed size, a name that takes
 * the remaining width, and the check box shared with ThumbFileItemView. bindData always loads the
 * same folder drawable and sets the name. It shows the box only if setCheckModel(true) was called
 * before, and tags the row with its FileInfo for the click listener. A null FileInfo hides the row
 * but keeps its space.
 */
package com.cydeza.meicloud.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.util.FileUtils;

/**
 * Folder cell of the thumbnail grid: folder icon and name in a row, and a check box in check
 * mode. A click reaches the listener with id view_thumb_folderitem_rl_root and the FileInfo as tag.
 */
public class ThumbFolderItemView extends LinearLayout {
    private final ImageView iconView;
    private final TextView nameText;
    private final CheckBox checkBox;
    private boolean checkModel;

    public ThumbFolderItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setId(R.id.view_thumb_folderitem_rl_root);
        setBackgroundResource(R.drawable.shape_filethumb_itembkg);
        // 8dp in pixels, reused for the side padding, the icon size and the gap before the name.
        // At density 3 it is 24px, so the icon is 96px square.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(pad * 4, pad * 4));
        nameText = new TextView(context);
        nameText.setSingleLine();
        nameText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        nameText.setPadding(pad, 0, 0, 0);
        // Width 0 with weight 1 makes the name fill the space between icon and box, so a long name
        // is ellipsized in the middle instead of pushing the box out.
        addView(nameText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        checkBox = ThumbFileItemView.newCheckBox(context);
        addView(checkBox);
    }

    public void setCheckModel(boolean checkModel) {
        this.checkModel = checkModel;
    }

    public void bindData(FileInfo info, View.OnClickListener listener) {
        if (info == null) {
            // INVISIBLE keeps the row's slot; the tag is cleared so no earlier FileInfo stays on a
            // reused row.
            setVisibility(INVISIBLE);
            setTag(null);
            return;
        }
        setVisibility(VISIBLE);
        ImageLoader2.getInstance().loadResourceId(getContext(), iconView, R.drawable.thumb_folder_icon);
        FileUtils.setTextSafe(nameText, info.filename);
        checkBox.setVisibility(checkModel ? VISIBLE : GONE);
        // Set even while the box is hidden, so it is already correct when check mode is turned on.
        checkBox.setChecked(info.isCheck);
        setTag(info);
        setOnClickListener(listener);
    }
}
