/*
 * Builds a file list for a browser screen and posts it to the handler as a what 1283 message with
 * requestId in arg1, so the receiver can match replies to requests. With loadType 0, the path "0"
 * lists storage volume roots and any other path lists that directory's direct children. loadType 2
 * takes the list from ChatDao, and any other loadType sends the initially empty list.
 */
package com.cydeza.meicloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.constant.FileTypes;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 加载文件夹列表
 */

public class LoadFolderTask implements Runnable {
    private String taskName = "LoadFolderTask";

    private Context context;
    private Handler handler;
    private String folderPath;
    private int requestId;
    private int loadType;

    /**
     * Loaders append to this list rather than replace it, so running the same instance twice for
     * loadType 0 would send duplicate entries.
     */
    private List<FileInfo> fileList = new ArrayList<>();

    public LoadFolderTask(Context context, Handler handler, String folderPath,int requestId, int loadType) {
        this.context = context;
        this.handler = handler;
        this.folderPath = folderPath;
        this.requestId = requestId;
        this.loadType = loadType;
    }

    @Override
    public void run() {
        if (loadType == 0) {
            if ("0".equals(folderPath)) {
                loadLocalRoots();
            } else {
                loadLocalFolder();
            }
        } else if (loadType == 2) {
            fileList = ChatDao.queryLocalFilesByType(2);
        }

        Message.obtain(handler, 1283, requestId, 0, fileList).sendToTarget();
    }

    private void loadLocalFolder() {
        File[] list = new File(folderPath).listFiles();
        // A missing or unreadable directory gives null, and the empty list is still sent.
        if (list == null) return;
        for (File f : list) {
            if (!f.isHidden()) {
                FileInfo fileInfo = new FileInfo();
                fileInfo.filename = f.getName();
                fileInfo.localpath = f.getAbsolutePath();
                // Directories are not given is_file 1, type, time or size; the comparator below
                // treats is_file 0 as a folder.
                if (f.isFile()) {
                    fileInfo.is_file = 1;
                    fileInfo.mediatype = FileTypes.getFileType(f.getName());
                    fileInfo.file_modified = f.lastModified();
                    fileInfo.filesize = f.length();
                }
                fileList.add(fileInfo);
            }
        }
        //文件夹在前，文件在后，同类按名称排序
        Collections.sort(fileList, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo file, FileInfo file2) {
                // Two folders or two files compare by filename with String.compareTo, which is
                // case-sensitive. A folder against a file returns MIN_VALUE or MAX_VALUE only for
                // its sign, which puts folders first.
                if (file.is_file == 0) {
                    if (file2.is_file == 0) {
                        return file.filename.compareTo(file2.filename);
                    }
                    return Integer.MIN_VALUE;
                } else {
                    if (file2.is_file == 0) {
                        return Integer.MAX_VALUE;
                    }
                    return file.filename.compareTo(file2.filename);
                }
            }
        });
    }

    private void loadLocalRoots() {
        // Each volume path serves as both the display name and the local path, and the roots are
        // not sorted.
        List<String> list = FileUtils.getStorageVolumePaths(context);
        FileInfo fileInfo;
        for (String s : list) {
            fileInfo = new FileInfo();
            fileInfo.localpath = s;
            fileInfo.filename = s;
            fileList.add(fileInfo);
        }
    }

}
