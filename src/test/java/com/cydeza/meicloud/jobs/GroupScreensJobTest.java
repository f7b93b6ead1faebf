package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.activity.group.GroupHelpActivity;
import com.cydeza.meicloud.activity.group.GroupUserFilesActivity;
import com.cydeza.meicloud.activity.group.SelectLocalUploadModeActivity;
import com.cydeza.meicloud.activity.group.SelectSaveLocationActivity;
import com.cydeza.meicloud.activity.group.SelectShareFileActivity;
import com.cydeza.meicloud.activity.group.ShareAlbumActivity;
import com.cydeza.meicloud.bean.DownloadToShellCloudBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.stub.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Jobs 22 and 24, their side screens: help, a member's files, send files, share an album, add
 * phone files, save elsewhere each open with the extras their callers pass.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void sideScreensOpenWithTheirCallersExtras() {
        Activity home = AppHarness.homeWithDevice();
        SessionManager session = SessionManager.getInstance();
        GroupBean group = new GroupBean();
        group.group_id = StandIns.device.addGroup(session.getUid(), "Team").getName();
        group.group_name = "Team";
        group.device_sn = session.getMainSn();
        group.group_type = 1;
        group.master_meiid = session.getUid();

        DownloadToShellCloudBean download = new DownloadToShellCloudBean();
        download.queryType = 1;
        download.groupId = group.group_id;
        download.device_sn = group.device_sn;
        download.fileList = new ArrayList<FileInfo>();
        FileInfo space = new FileInfo();
        // A single FileInfo stands for the group space itself: its name is the group's name and it
        // is tied to the group's device serial.
        space.filepath = "0";
        space.parentPath = "-1";
        space.filename = group.group_name;
        space.fileid = "0";
        space.yunbang_sn = group.device_sn;
        download.fileList.add(space);
        // This is cached under the key "DownloadToShellCloudBean" before any screen starts, so a
        // screen looking it up at startup finds it.
        session.putSoftCache("DownloadToShellCloudBean", download);

        Intent[] intents = {
                new Intent(home, GroupHelpActivity.class),
                new Intent(home, GroupUserFilesActivity.class).putExtra("GroupBean", group)
                        .putExtra("UserDetailBean", session.getUserDetail()),
                new Intent(home, SelectShareFileActivity.class).putExtra("GroupBean", group),
                new Intent(home, ShareAlbumActivity.class),
                new Intent(home, SelectLocalUploadModeActivity.class),
                new Intent(home, SelectSaveLocationActivity.class),
        };
        for (Intent intent : intents) {
            Activity screen = AppHarness.start(intent);
            AppHarness.idle(500);
            // The short class name is the failure message, so a failing run names the screen that
            // closed.
            assertFalse(intent.getComponent().getShortClassName(), screen.isFinishing());
        }
    }
}
