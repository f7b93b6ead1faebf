/*
 * Background start-up work: trims the cached share folder to its newest 100 files, then runs
 * one-time setting migrations when the stored version code is lower than the current one. An
 * exception from trimming is logged, and the upgrade check is then skipped for that run.
 */
package com.cydeza.meicloud.task;

import android.content.Context;

import com.cydeza.meicloud.bean.CommandBean;
import com.cydeza.meicloud.callback.CommandObserver;
import com.cydeza.meicloud.util.AppPreferences;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.FileUtils2;
import com.cydeza.meicloud.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 初始化任务：清理多余的分享文件，并处理版本升级
 */

public class InitThread extends Thread {
    private Context context;


    public InitThread(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void run() {
        super.run();
        try {
            //删除多余的分享的文件
            trimShareFiles();
            //检查版本更新
            upgradeIfNeeded();
        } catch (Exception e) {
            Logger.error("InitThread", "发生异常：", e);
        }
    }

    /**
     * 删除多余的分享文件，只保留最新的100个
     */
    public void trimShareFiles() {
        File sharePath = FileUtils2.getCacheFile(context, "share_file");
        File[] files = sharePath.listFiles();
        // A null listing or fewer than 100 files needs no trimming.
        if (files == null || files.length < 100) return;
        List<File> fileList = new ArrayList<>();
        for (File f : files) {
            fileList.add(f);
        }
        // Sorted oldest first by modification time, so the first size minus 100 entries are the
        // oldest; with 130 files count is 30 and the 30 oldest are deleted, with exactly 100
        // nothing is.
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.compare(o1.lastModified(), o2.lastModified());
            }
        });
        int count = fileList.size() - 100;
        for (int i = 0; i < count; i++) {
            fileList.get(i).delete();
        }
    }


    /**
     * 检查升级
     */
    private void upgradeIfNeeded() {
        int newVerCode = FileUtils.getVersionCode();
        try {
            // A missing key reads as 0, so a first run counts as an upgrade from version 0 and
            // falls below every migration threshold.
            int oldVerCode = AppPreferences.getInstance(context).getInt("KEY_VERSION_CODE", 0);
            if (oldVerCode < newVerCode) {
                //执行迁移
                doUpgrading(oldVerCode, newVerCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Saved in finally, so the new version is recorded even if a migration throws, and
            // that migration is not attempted again.
            AppPreferences.getInstance(context).putInt("KEY_VERSION_CODE", newVerCode);
        }
    }


    private void doUpgrading(int oldVerCode, int newVerCode) {
        // Migrations are chosen by the old version alone, so a jump across several versions still
        // runs each migration whose threshold the old version is below.
        if (oldVerCode < 2020190429) {
            // 迁移旧版本的文件排序设置
            doFileOrderUpgrade();
        }
    }

    private void doFileOrderUpgrade() {
        AppPreferences config = AppPreferences.getInstance(context);
        //排序方式为4时改为5，并通知刷新
        if (config.getInt("key_file_order_by", 3) == 4) {
            config.putInt("key_file_order_by", 5);
            CommandBean bean = new CommandBean();
            bean.command = 1;
            CommandObserver.getInstance().dispatchCommand(bean);
        }
    }


}
