/*
 * Builds and reads the contents of group chat messages. Shared-folder messages round-trip through
 * GroupParentFilesBean's onEncode and onDecode. Member-change messages are read as JSON and turned
 * into a localized line, with the viewer's own meiid replaced by the you string. buildMessageText
 * picks the joined or the invited wording by comparing the listed members with the operator.
 */
package com.cydeza.meicloud.util;

import android.content.Context;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.bean.GroupParentFilesBean;
import com.cydeza.meicloud.constant.MessageType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Message contents of group chats: a shared folder is carried as GroupParentFilesBean JSON, and a
 * member change as the JSON of WSProtocol4003.getSaveJson.
 */
public class GroupMessageUtils {

    public static String encodeGroupFiles(long meiid, String shareId, String iconPath, int fileCount,
                                          long dateAdded, long dateModified) {
        GroupParentFilesBean bean = new GroupParentFilesBean();
        bean.meiid = meiid;
        bean.share_id = shareId;
        bean.icon_path = iconPath;
        bean.file_count = fileCount;
        bean.date_added = dateAdded;
        bean.date_modified = dateModified;
        return bean.onEncode();
    }

    /**
     * Returns null for empty content.
     */
    public static GroupParentFilesBean decodeGroupFiles(String content) {
        if (content == null || content.length() == 0) {
            return null;
        }
        GroupParentFilesBean bean = new GroupParentFilesBean();
        bean.onDecode(content);
        return bean;
    }

    /**
     * Text of a member-change message as seen by the user uid; other types and unreadable content
     * give "". msgTime is not part of the text.
     */
    public static String buildMessageText(Context context, long uid, MessageType type, String content, long msgTime) {
        if (type != MessageType.NEWEST_MEMBER || content == null) {
            return "";
        }
        try {
            JSONObject json = new JSONObject(content);
            // optLong gives 0 when the key is missing, so a message without an operator is
            // compared against uid and the members as meiid 0.
            long operator = json.optLong("opeate_meiid");
            String operatorName = displayName(context, uid, operator, json.optString("opeate_username"));
            JSONArray list = json.optJSONArray("list");
            StringBuilder names = new StringBuilder();
            // Starts true and stays true only while every listed member is the operator, so an
            // empty or missing list also gives the joined wording.
            boolean self = true;
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject member = list.getJSONObject(i);
                long meiid = member.optLong("by_meiid");
                self &= meiid == operator;
                if (names.length() > 0) {
                    // With operator 5, list [5] gives the joined text; list [5, 7] gives the
                    // invited text with both names separated by 、.
                    names.append("、");
                }
                names.append(displayName(context, uid, meiid, member.optString("by_username")));
            }
            if (self) {
                return context.getString(R.string.group_member_joined, operatorName);
            }
            return context.getString(R.string.group_member_invited, operatorName, names.toString());
        } catch (Exception e) {
            // Both a malformed string and a list entry that is not an object end up here.
            Logger.warn("GroupMessageUtils", "unreadable member message: " + content);
            return "";
        }
    }

    private static String displayName(Context context, long uid, long meiid, String name) {
        // The viewer sees the you string in place of their own name, whether they are the operator
        // or a member.
        return meiid == uid ? context.getString(R.string.group_member_you) : name;
    }
}
