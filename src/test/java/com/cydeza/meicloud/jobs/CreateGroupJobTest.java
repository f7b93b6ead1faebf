/*
 * Creates a group and uses it. CreateGroupActivity is opened directly, and the friend's row is
 * picked and confirmed. The follow-up chat screen's ChatBean id must match the group that the
 * friend's call 618 reports and the group entry in the local chat list. A text is then sent with
 * targer_type 1. Sending an empty text opens SelectShareFileActivity. Two files are picked there,
 * and the picker's result is handed back to the chat by hand. The share then appears in the Files
 * tab and opens in ShareDetailActivity. BrowseFilesJobTest's row helpers do the text lookups.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.group.ChatActivity;
import com.cydeza.meicloud.activity.group.CreateGroupActivity;
import com.cydeza.meicloud.activity.group.SelectShareFileActivity;
import com.cydeza.meicloud.activity.group.ShareDetailActivity;
import com.cydeza.meicloud.bean.ChatBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.ChatTargetType;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.util.PasswordEncoder;
import com.cydeza.stub.StandIns;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Job 25: create a group with a friend (its starter, GroupFragment, has no host in the app, so the
 * screen is started as GroupFragment starts it); then a text in the new group chat (job 24's group side),
 * and device files shared into it, listed in its Files tab and opened in the share's detail.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void groupWithAFriendIsRecordedListedChattedInAndGetsDeviceFiles() throws Exception {
        // Two files are written so that the share below holds more than one file and gets the
        // multi-file label.
        Files.write(new File(AppHarness.DEVICE_FOLDER, "plan.txt").toPath(), "plan".getBytes());
        Files.write(new File(AppHarness.DEVICE_FOLDER, "report.txt").toPath(), "hello".getBytes());
        long friend = StandIns.cloud.addAccount("friend@mail.example", PasswordEncoder.encode("secret2"), "Frida");
        Activity home = AppHarness.homeWithDevice();
        long uid = SessionManager.getInstance().getUid();
        // The same call 610 as in ChatJobTest is made before the friend picker is opened, so the
        // picker's list can be searched for the friend's id.
        StandIns.cloud.callAs(uid, 610, "friend_meiid", friend);

        Activity create = AppHarness.start(new Intent(home, CreateGroupActivity.class));
        ListView friends = create.findViewById(R.id.select_friend_list_view);
        View row = null;
        // Polls for up to 5 s, inflating each adapter row and matching its R.id.obj tag by meiid,
        // as ChatJobTest.friendRow does. The inner loop stops at the first match.
        for (long end = System.currentTimeMillis() + 5000; row == null && System.currentTimeMillis() < end; ) {
            AppHarness.idle(100);
            for (int i = 0; i < friends.getAdapter().getCount() && row == null; i++) {
                View v = friends.getAdapter().getView(i, null, friends);
                if (v.getTag(R.id.obj) instanceof UserDetailBean && ((UserDetailBean) v.getTag(R.id.obj)).meiid == friend) {
                    row = v;
                }
            }
        }
        row.performClick();
        create.findViewById(R.id.select_friend_btn_confirm).performClick();
        // Creating the group allows up to 10 s before the chat screen must appear.
        Activity chat = AppHarness.follow(10000);
        assertEquals(ChatActivity.class, chat.getClass());
        // The new group's id comes from the ChatBean parcelable that the chat screen was started
        // with.
        String groupId = ((ChatBean) chat.getIntent().getParcelableExtra("ChatBean")).chat_id;

        // Read as the friend, so the check confirms that the group was recorded for the other
        // member, not only for the creator. Exactly one group is expected.
        JsonArray groups = StandIns.cloud.callAs(friend, 618, "group_type", 0).getAsJsonArray("group_list");
        assertEquals(1, groups.size());
        assertEquals(groupId, groups.get(0).getAsJsonObject().get("group_id").getAsString());
        boolean listed = false;
        for (ChatBean c : ChatDao.getChatList(home, uid)) {
            // ORs over every chat entry, so one GROUP entry with the new id is enough.
            listed |= c.target_type == ChatTargetType.GROUP && groupId.equals(c.chat_id);
        }
        assertTrue(listed);

        AppHarness.type(chat, R.id.chat_msg_et, "Hello group");
        chat.findViewById(R.id.chat_msg_btn_send).performClick();
        // Waits up to 5 s for the first message to reach StandIns.cloud, then reads it.
        for (long end = System.currentTimeMillis() + 5000; StandIns.cloud.messages().isEmpty() && System.currentTimeMillis() < end; ) {
            AppHarness.idle(100);
        }
        JsonObject sent = StandIns.cloud.messages().get(0);
        assertEquals("Hello group", sent.get("msg_content").getAsString());
        // targer_type is 1 for the group message.
        assertEquals(1, sent.get("targer_type").getAsInt());

        // With the text box emptied, the send button opens the file picker instead of sending, as
        // the next assertion checks.
        AppHarness.type(chat, R.id.chat_msg_et, "");
        chat.findViewById(R.id.chat_msg_btn_send).performClick();
        Activity pick = AppHarness.follow(3000);
        assertEquals(SelectShareFileActivity.class, pick.getClass());
        BrowseFilesJobTest.waitRow(pick, AppHarness.DEVICE_FOLDER.getName()).performClick();
        BrowseFilesJobTest.waitRow(pick, "plan.txt").performClick();
        BrowseFilesJobTest.waitRow(pick, "report.txt").performClick();
        pick.findViewById(R.id.operate_btn_confirm).performClick();
        // The picker's result is passed to the chat activity by hand through receiveResult, using
        // the picker's result code and intent. Without this, the chat never learns which files
        // were chosen.
        shadowOf(chat).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        AppHarness.tap(chat, chat.getResources().getStringArray(R.array.chat_tab)[5]); // the Files tab
        // The expected row text is the first file's name followed by the rank_multi_file string.
        String share = "plan.txt" + chat.getString(R.string.rank_multi_file);
        View shared = null;
        // Polls the Files tab's list for up to 10 s. Here row is called directly because a missing
        // share must end in the labelled assertNotNull.
        for (long end = System.currentTimeMillis() + 10000; shared == null && System.currentTimeMillis() < end; ) {
            AppHarness.idle(100);
            shared = BrowseFilesJobTest.row(chat.findViewById(R.id.chat_file_listview), share);
        }
        assertNotNull(share + " not listed", shared);
        shared.performClick();
        Activity detail = AppHarness.follow(3000);
        assertEquals(ShareDetailActivity.class, detail.getClass());
        // The share's detail screen must list plan.txt.
        BrowseFilesJobTest.waitRow(detail, "plan.txt");
    }
}
