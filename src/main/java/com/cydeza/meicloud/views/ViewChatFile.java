/*
 * Stacks a centre-cropped thumbnail under a full-size, half-transparent black text overlay that
 * starts hidden. bindData loads the icon through ThumbFileItemView.loadIcon, stores the FileInfo
 * under the R.id.obj tag key and puts the listener on the tile. With showMore it also reveals the
 * overlay and gives it the message and the same listener, so one listener tells the two cases
 * apart by view id.
 */
package com.cydeza.meicloud.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.ChatMsgBean;
import com.cydeza.meicloud.bean.FileInfo;

/**
 * File tile of a chat message. A click reaches the listener with id chat_file_rl_root and the
 * FileInfo under R.id.obj; the last tile of a message with more files is covered by a "+n" mark
 * (id view_chat_file_tv_more, the message under R.id.obj).
 */
public class ViewChatFile extends FrameLayout {
    private final ImageView thumbView;
    private final TextView moreText;

    public ViewChatFile(Context context) {
        super(context);
        setId(R.id.chat_file_rl_root);
        thumbView = new ImageView(context);
        thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(thumbView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        moreText = new TextView(context);
        moreText.setId(R.id.view_chat_file_tv_more);
        moreText.setGravity(Gravity.CENTER);
        moreText.setTextColor(Color.WHITE);
        moreText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Alpha 0x80 over black dims the picture to about half, so the white count stays readable.
        moreText.setBackgroundColor(0x80000000);
        moreText.setVisibility(GONE);
        addView(moreText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void bindData(FileInfo info, ChatMsgBean message, int thumbLevel, View.OnClickListener listener, boolean showMore) {
        ThumbFileItemView.loadIcon(getContext(), thumbView, info, thumbLevel);
        setTag(R.id.obj, info);
        setOnClickListener(listener);
        // Hidden again when showMore is false, because a reused tile may have shown it before.
        moreText.setVisibility(showMore ? VISIBLE : GONE);
        if (showMore) {
            // This is the sixth tile, so it stands for itself and every file after it.
            moreText.setText("+" + (message.fileList.size() - 5));
            // The overlay fills the tile, so a tap on it reaches the listener from the overlay,
            // tagged with the message, instead of from the file tile.
            moreText.setTag(R.id.obj, message);
            moreText.setOnClickListener(listener);
        }
    }
}
