/*
 * Runs ChatDao, the upload list and history managers and DeviceCache against real SQLite files in
 * the test application's storage. setUp points MeiApp at the test context, empties
 * DatabaseManager's static maps of open databases and reference counts by reflection, and sets the
 * session user, so each test reopens its own databases. Each test writes through the public static
 * methods and reads the same rows back, using small builders for friends, group members and file
 * infos.
 */
package com.cydeza.meicloud.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.bean.ChatBean;
import com.cydeza.meicloud.bean.ChatMsgBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.FriendBean;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.GroupMemberBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.ChatTargetType;
import com.cydeza.meicloud.constant.MessageType;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.database.DatabaseManager;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** ChatDao and the upload queue on real SQLite files of the test application. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatDaoTest {
    /**
     * The current user's id: rows are stored under it, and it also serves as the group master and
     * as a group member below.
     */
    private static final long UID = 1001;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Set before any DAO call so that code reading the static app context sees this test's
        // application.
        MeiApp.appContext = context;
        // DatabaseManager keeps databases opened by earlier tests; each test starts from its own files.
        for (String name : new String[]{"databasesByPath", "refCounts"}) {
            // Both are private static fields; if either is renamed, getDeclaredField throws and
            // every test here fails.
            Field field = DatabaseManager.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
        // The session uid matches UID, so code that reads the session user agrees with the uid
        // passed in explicitly.
        SessionManager.getInstance().setUid(UID);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void chatMessageAndChatListWithUnreadCount() {
        // A chat row must exist first, because updateNewestMessage below is expected to change
        // exactly one row.
        ChatDao.saveChat(ChatTargetType.FRIEND, UID, "2002", "face", "", 1000L);
        ChatDao.insertChatMessage(context, ChatTargetType.FRIEND, MessageType.TEXT_MESSAGE, UID, "2002", 2002L, "hello", "m1", 0, 2000L);
        // 1 is the number of chat rows updated from the newest message.
        assertEquals(1, ChatDao.updateNewestMessage(context, UID, ChatTargetType.FRIEND, "2002"));
        // Two increments take the unread count from 0 to 2, which the chat list check below reads.
        ChatDao.increaseNewestCount(UID, ChatTargetType.FRIEND, "2002");
        ChatDao.increaseNewestCount(UID, ChatTargetType.FRIEND, "2002");

        // result[0] is the message list and result[1] a Boolean, which is false with one message
        // and a limit of 20.
        Object[] result = ChatDao.queryLatestMessages(context, UID, ChatTargetType.FRIEND, "2002", 20);
        List<ChatMsgBean> messages = (List<ChatMsgBean>) result[0];
        assertEquals(1, messages.size());
        assertEquals("hello", messages.get(0).msg_content);
        assertEquals(MessageType.TEXT_MESSAGE, messages.get(0).msg_type);
        assertFalse((Boolean) result[1]);

        List<ChatBean> chats = ChatDao.getChatList(context, UID);
        assertEquals(1, chats.size());
        assertEquals("hello", chats.get(0).newest_msg);
        assertEquals(2, chats.get(0).newest_count);
        assertTrue(ChatDao.hasUnreadChats(UID));
        // Clearing the count for that one target leaves UID with no unread chat.
        ChatDao.clearUnreadCount(UID, ChatTargetType.FRIEND, "2002");
        assertFalse(ChatDao.hasUnreadChats(UID));
    }

    @Test
    public void savedFriendsAreFoundBySearch() {
        // The row ids 1 and 2 are separate from the friend ids 3003 and 3004 that the checks use.
        ChatDao.saveFriends(UID, Arrays.asList(friend(1, 3003, "Alice"), friend(2, 3004, "Bob")));

        // Searching for ali finds Alice, so the match is on part of the name and ignores case; Bob
        // is not returned.
        List<UserDetailBean> found = ChatDao.searchFriends(UID, "ali");
        assertEquals(1, found.size());
        assertEquals(3003, found.get(0).meiid);
        assertEquals("Alice", found.get(0).username);
        assertEquals(2, ChatDao.getFriends(UID).size());
        assertTrue(ChatDao.isFriend(UID, 3004));
    }

    @Test
    public void groupWithMembersIsReadBack() {
        GroupBean group = new GroupBean();
        group.group_id = "g1";
        group.group_name = "Team";
        group.master_meiid = UID;
        group.device_sn = "SN1";
        ChatDao.saveGroup(UID, group);
        List<GroupMemberBean> members = Arrays.asList(member(3003, "Alice"), member(UID, "Me"));
        ChatDao.saveUsers(members);
        // The last argument, UID, is the master id; that member reads back first, with role_number
        // 1, even though it was listed after Alice.
        ChatDao.saveGroupMembers(UID, "g1", members, UID);

        assertEquals("Team", ChatDao.getGroup(context, UID, "g1").group_name);
        // With 0 and 0, both members come back.
        List<GroupMemberBean> read = ChatDao.getGroupMembers(UID, "g1", 0, 0);
        assertEquals(2, read.size());
        assertEquals(UID, read.get(0).meiid);
        assertEquals(1, read.get(0).role_number);
        assertEquals("Alice", read.get(1).username);
    }

    @Test
    public void configValuesRoundTripWithDefaults() {
        // For missing keys, the OrDefault form returns the given 1 and the plain getters return 0.
        assertEquals(1, ChatDao.getConfigIntOrDefault(UID, "k_int", 1));
        assertEquals(0, ChatDao.getConfigInt(UID, "k_int"));
        assertEquals(0, ChatDao.getConfigLong(UID, "k_long"));
        // A saved 0 must win over the default: the later read returns 0, not 1.
        ChatDao.saveConfigInt(UID, "k_int", 0);
        ChatDao.saveConfigBoolean(UID, "k_bool", true);
        ChatDao.saveConfigLong(UID, "k_long", 123456789012L);
        ChatDao.saveConfig(UID, "k_str", "SN1");

        assertEquals(0, ChatDao.getConfigIntOrDefault(UID, "k_int", 1));
        // A boolean true is stored in a form that getConfigInt reads as 1.
        assertEquals(1, ChatDao.getConfigInt(UID, "k_bool"));
        // 123456789012 is beyond the int range, so this checks that the long is kept whole.
        assertEquals(123456789012L, ChatDao.getConfigLong(UID, "k_long"));
        assertEquals("SN1", ChatDao.getConfigValue(UID, "k_str"));
        ChatDao.deleteConfig(UID, "k_str");
        // After deletion the value reads as null, not as an empty string.
        assertNull(ChatDao.getConfigValue(UID, "k_str"));
    }

    @Test
    public void finishedUploadsAreReadByPriorityAndQueuedOnesAreNot() throws Exception {
        File a = new File(context.getCacheDir(), "a.jpg");
        File b = new File(context.getCacheDir(), "b.jpg");
        // Both files must exist; the && short-circuits, so b is not created if creating a fails.
        assertTrue(a.createNewFile() && b.createNewFile());
        // Adding two infos reports 2; queued files are not history yet, so priority 5 gives null
        // rather than an empty list.
        assertEquals(2, UploadListDBManager.getInstance().addFileInfos(UID, "SN1", Arrays.asList(file("fa", a), file("fb", b))));
        assertNull(UploadHistoryDBManager.getInstance().queryByPrior(5, 0, 0));

        for (String id : new String[]{"fa", "fb"}) {
            Entity3160 done = new Entity3160();
            done.fileid = id;
            done.meiid = UID;
            done.upload_prior = 5;
            // Saving an upload result with upload_prior 5 for each id is what puts it into the
            // history read below.
            DeviceCache.getInstance().saveUpload(done);
        }
        assertEquals(2, UploadHistoryDBManager.getInstance().queryByPrior(5, 0, 0).size());
        assertNull(UploadHistoryDBManager.getInstance().queryByPrior(1, 0, 0));
        // With priority -1 and both other arguments 1, only one of the two rows comes back.
        assertEquals(1, UploadHistoryDBManager.getInstance().queryByPrior(-1, 1, 1).size());
    }

    private static FriendBean friend(long id, long meiid, String name) {
        FriendBean f = new FriendBean();
        f.id = id;
        f.friend_meiid = meiid;
        f.username = name;
        return f;
    }

    private static GroupMemberBean member(long meiid, String name) {
        GroupMemberBean m = new GroupMemberBean();
        m.meiid = meiid;
        m.username = name;
        return m;
    }

    /**
     * Only fileid and localpath are set; every other FileInfo field keeps its default.
     */
    private static FileInfo file(String id, File f) {
        FileInfo info = new FileInfo();
        info.fileid = id;
        info.localpath = f.getAbsolutePath();
        return info;
    }
}
