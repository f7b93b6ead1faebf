/*
 * Shows the shared delete confirmation popup for a list of files. It wraps the caller's listener
 * so that a delete click carries the files.
 */
package com.cydeza.meicloud.util;

import android.content.Context;
import android.view.View;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.FileInfo;

import java.util.List;

/**
 * Delete confirmation over FileUtils.showDeleteConfirmPopup; the delete button reaches the
 * listener with the files as its tag.
 */
public class DeletePopup {

    public static void showDeleteConfirm(Context context, View.OnClickListener listener, View parent, List<FileInfo> files) {
        // The title is the count placed between two string resources, so an empty list still shows
        // 0.
        String title = context.getString(R.string.film_ablum_activity_tip10) + files.size()
                + context.getString(R.string.film_ablum_activity_tip11);
        show(context, listener, parent, title, files);
    }

    public static void show(Context context, final View.OnClickListener listener, View parent, String title, final List<FileInfo> files) {
        FileUtils.showDeleteConfirmPopup(context, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the delete button gets the list; any other popup click reaches listener
                // with its tag as it was.
                if (v.getId() == R.id.popwindow_tv_delete) {
                    v.setTag(files);
                }
                listener.onClick(v);
            }
        }, parent, title);
    }
}
