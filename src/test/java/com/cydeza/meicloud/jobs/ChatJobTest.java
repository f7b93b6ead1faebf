/*
 * Runs a friend chat both ways. A second account is created and a call numbered 610 is made as the
 * signed-in user. The friend is then reached through the friend tab, the user page and the chat
 * screen. The sent text is checked both in StandIns.cloud's received messages and in the local
 * ChatDao store. A reply is then made as the friend through call 619 and must appear in the list
 * adapter and the store. The order matters: the reply is made only after StandIns.push reports the
 * user online.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.friend.UserActivity;
import com.cydeza.meicloud.activity.group.ChatActivity;
import com.cydeza.meicloud.bean.ChatMsgBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.ChatTargetType;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.util.PasswordEncoder;
import com.cydeza.stub.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Job 24: chat with a friend, with websocket push. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void textSentToAFriendIsStoredAndTheFriendsPushedReplyShows() {
        // The returned id is the friend's meiid. It is used to find the friend's row and as the
        // target of both chat directions.
        long friend = StandIns.cloud.addAccount("friend@mail.example", PasswordEncoder.encode("secret2"), "Frida");
        Activity home = AppHarness.home();
        long uid = SessionManager.getInstance().getUid();
        // This call is made before the friend tab is opened, so the friend list built afterwards
        // can be compared against the friend's id.
        StandIns.cloud.callAs(uid, 610, "friend_meiid", friend);
        home.findViewById(R.id.home_radio_view_c_friend).performClick();
        friendRow(home.findViewById(R.id.fragment_friend_list_view), friend).performClick();
        Activity user = AppHarness.follow(3000);
        assertEquals(UserActivity.class, user.getClass());
        user.findViewById(R.id.user_btn_send).performClick();
        Activity chat = AppHarness.follow(3000);
        assertEquals(ChatActivity.class, chat.getClass());

        AppHarness.type(chat, R.id.chat_msg_et, "Hello Frida");
        chat.findViewById(R.id.chat_msg_btn_send).performClick();
        // Sending is asynchronous, so the test polls until exactly one message has reached
        // StandIns.cloud.
        waitFor(() -> StandIns.cloud.messages().size() == 1, 5000);
        assertEquals("Hello Frida", StandIns.cloud.messages().get(0).get("msg_content").getAsString());
        // The sent text must also be stored locally, under the FRIEND target and the friend's id.
        assertTrue(stored(chat, uid, friend).contains("Hello Frida"));

        // This wait allows up to 15 s, longer than the others, before the reply is made. waitFor
        // does not fail by itself, so a timeout surfaces only in the checks below.
        waitFor(() -> StandIns.push.isOnline(uid), 15000);
        // The reply is made as the friend, targeting uid with msg_type 1, so nothing in the chat
        // screen has to act for it to arrive.
        StandIns.cloud.callAs(friend, 619, "friend_meiid", uid, "msg_type", 1, "msg_content", "Hi back");
        ListView list = chat.findViewById(R.id.chat_msg_listview);
        // The reply must reach the ListView's adapter, not just the cloud, so the test reads the
        // adapter items.
        waitFor(() -> shown(list).contains("Hi back"), 5000);
        assertTrue(stored(chat, uid, friend).contains("Hi back"));
    }

    /**
     * Polls by wall clock for 5 s, idling 100 ms per pass. Each pass builds every adapter row
     * afresh with getView(i, null, list) and returns the first one whose R.id.obj tag is a
     * UserDetailBean with the given meiid. The view returned is newly inflated and not attached to
     * the list.
     */
    private static View friendRow(ListView list, long meiid) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            AppHarness.idle(100);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View v = list.getAdapter().getView(i, null, list);
                if (v.getTag(R.id.obj) instanceof UserDetailBean && ((UserDetailBean) v.getTag(R.id.obj)).meiid == meiid) {
                    return v;
                }
            }
        }
        throw new AssertionError("friend not listed");
    }

    @SuppressWarnings("unchecked")
    private static List<String> stored(Activity chat, long uid, long friend) {
        List<String> texts = new ArrayList<>();
        // queryLatestMessages returns an array whose first element is the message list. The cast
        // relies on that. At most 20 latest messages are read.
        for (ChatMsgBean m : (List<ChatMsgBean>) ChatDao.queryLatestMessages(chat, uid, ChatTargetType.FRIEND, "" + friend, 20)[0]) {
            texts.add(m.msg_content);
        }
        return texts;
    }

    private static List<String> shown(ListView list) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Adapter items that are not ChatMsgBean are skipped, so only message texts are
            // collected.
            if (adapter.getItem(i) instanceof ChatMsgBean) {
                texts.add(((ChatMsgBean) adapter.getItem(i)).msg_content);
            }
        }
        return texts;
    }

    /**
     * Polls in 100 ms idle steps until the condition holds or the time runs out. It returns
     * silently either way, and callers assert afterwards.
     */
    private static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            AppHarness.idle(100);
        }
    }
}
