/*
 * Loads one page of a group's shares from the group files database, newest first, then fills each
 * share's file list with a second query per share. State changes on a share are handed straight to
 * ChatDao.
 */
package com.cydeza.meicloud.db;

import android.content.Context;

import com.cydeza.meicloud.bean.GroupParentFilesBean;
import com.cydeza.meicloud.database.DatabaseManager;
import com.cydeza.meicloud.util.DbUtils;

import java.util.List;

/**
 * Shares of one group, read from the group files database.
 */
public class GroupFileDao {

    /** Shares, newest first, each with its files (the list shows a share by its files). */
    public static List<GroupParentFilesBean> queryParentFiles(Context context, long uid, String groupId, int offset, int limit) {
        List<GroupParentFilesBean> shares = ChatDao.list(DatabaseManager.getGroupFilesDatabase(context, uid, groupId),
                "SELECT * FROM t_group_parent_files ORDER BY date_added DESC " + DbUtils.buildLimitClause(offset, limit),
                ChatDao::toParentFiles);
        for (GroupParentFilesBean share : shares) {
            // Each share costs one extra query, so a page of 20 shares runs 21 queries in all.
            share.fileList = ChatDao.queryChildFiles(context, uid, groupId, share.share_id, 0, 0);
        }
        return shares;
    }

    public static void updateShareState(Context context, long uid, String groupId, String shareId, int status) {
        ChatDao.updateGroupParentMsgStatus(context, uid, groupId, shareId, status);
    }
}
