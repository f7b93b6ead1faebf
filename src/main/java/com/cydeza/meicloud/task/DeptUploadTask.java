/*
 * Runs on its own thread to queue automatic backup uploads for each bound device of the logged-in
 * user, then asks UploadManager to refresh its waiting list and start uploading. For each device
 * whose upload settings are initialised, run first adds album files through resetSnCache and then
 * pages through chat files in syncSnFiles. syncSnFiles drops files already uploading or uploaded,
 * and files whose category backup is off. The files that remain are written both as upload records
 * and into the upload list database. All work sits in one try block, so an exception aborts the
 * remaining devices and skips the refresh and trigger steps.
 */
package com.cydeza.meicloud.task;

import android.content.Context;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.common.clientconnect.msgmgr.UploadManager;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.UploadListDBManager;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.util.TextUtils;

/**
 * 把已绑定云绑需要自动备份的文件加入上传列表，并触发上传
 */

public class DeptUploadTask extends Thread {
    private Context context;

    public DeptUploadTask(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void run() {
        super.run();
        try {

            Logger.debug("DeptUploadTask", "initImage()");
            //这里获取到当前登录者绑定的云绑集合
            long myid = SessionManager.getInstance().getUid();
            List<YunbangEntity> snList = BindYunbangManager.getInstance()
                    .queryByMasterMeiid(myid);
            if (snList != null && snList.size() > 0) {
                for (int i = 0; i < snList.size(); i++) {
                    YunbangEntity en = snList.get(i);
                    //是否初始化了
                    boolean isInit = SessionManager.getInstance()
                            .isInitUploadSettingSuccess(myid, en.mainsn);

                    Logger.debug("DeptUploadTask", "SN:" + en.mainsn + "----是否已经初始化了：" + isInit);
                    // Devices whose upload settings were never initialised are skipped entirely,
                    // so neither album nor chat files are queued for them.
                    if (isInit) {
                        //添加相册文件
                        resetSnCache(myid, en.mainsn);

                        //添加微信等等的文件
                        syncSnFiles(myid, en.mainsn);
                    }
                }
            }
            //重新刷新一下数据库的等待上传列表
            UploadManager.getInstance().refreshUploadList();
            //触发上传活动
            UploadManager.getInstance().triggerUpload();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pages through chat files 100 at a time from offset 0. It stops when a page comes back null
     * or empty, or when chat backup for this user and device is switched off, which is rechecked
     * before every page. It returns at once for an empty device serial or a zero user id.
     */
    private void syncSnFiles(long myid, String mainsn) {
        if (TextUtils.isEmpty(mainsn) || myid == 0) return;
        int offset = 0;
        int limit = 100;
        int n = 1;
        while (n > 0) {
            if (!PreferenceUtils.isWXBackupOpened(myid, mainsn)) {
                return;
            }
            Map<String, FileInfo> map = ChatDao.getFileMap(offset, limit);
            if (map == null) {
                n = 0;
            } else {
                n = map.size();
            }
            if (n == 0) {
                break;
            }

            // Offset advances by the raw page size before any filtering, so removed entries don't
            // cause the same rows to be fetched again; e.g. a page of 100 where 40 are later
            // dropped still moves offset from 0 to 100.
            offset += n;

            List<FileInfo> fileList = toFileList(map);

            //正在上传中的
            List<String> list = ChatDao.queryUploadingFileIds(myid, mainsn, fileList);
            // Entries are removed by matching map keys against the returned ids; an id with no
            // matching key leaves the map unchanged.
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    String id = list.get(i);
                    map.remove(id);
                }
            }

            //已上传的
            List<String> list2 = ChatDao.queryUploadedFileIds(myid, mainsn, fileList);
            if (list2 != null) {
                for (int i = 0; i < list2.size(); i++) {
                    String id = list2.get(i);
                    map.remove(id);
                }
            }

            //返回是否备份照片
            boolean isTP = PreferenceUtils.isWXPhotoBackupOpened(myid, mainsn);
            //是否备份视频
            boolean isVD = PreferenceUtils.isWXVideoBackupOpened(myid, mainsn);
            //是否备份文档
            boolean isDCS = PreferenceUtils.isWXDocBackupOpened(myid, mainsn);
            //备份是否备份其他文件
            boolean isOTs = PreferenceUtils.isWXOtherFileBackupOpened(myid, mainsn);

            Iterator<Map.Entry<String, FileInfo>> iter = map.entrySet().iterator();
            // The per-type filter runs only when at least one category is off; with all four flags
            // on, every remaining entry is kept without iterating.
            if (!(isTP && isVD && isDCS && isOTs)) {
                while (iter.hasNext()) {
                    Map.Entry<String, FileInfo> element = iter.next();
                    // Type 3 follows the video flag, type 1 the photo flag, types 7 to 11 the
                    // document flag, and any other type the other-files flag. Removal goes through
                    // the iterator so the map can be edited while it is being walked.
                    int type = element.getValue().mediatype;
                    if (type == 3) {
                        if (!isVD) {
                            iter.remove();
                        }
                    } else if (type == 1) {

                        if (!isTP) {
                            iter.remove();
                        }
                    } else
                        switch (type) {
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                if (!isDCS) {
                                    iter.remove();
                                }
                                break;
                            default:
                                if (!isOTs) {
                                    iter.remove();
                                }
                                break;
                        }

                }
            }
            // The filtered map is converted again so only the files that survived are recorded;
            // fileList still holds the whole page and served only the two id lookups.
            List<FileInfo> willAddFileList = toFileList(map);
            //入上传库
            int uploadingItemSize = ChatDao.addUploadRecords(myid, mainsn, willAddFileList);
            // The same list goes to two stores, the chat upload records and the upload list
            // database; their returned counts are only logged.
            int dbSize = UploadListDBManager.getInstance().addFileInfos(myid, mainsn, willAddFileList);
            Logger.debug("DeptUploadTask", "添加到微信自动备份返回数据为：" + dbSize + "---微信列表的数据添加返回:" + uploadingItemSize);
        }
    }

    /**
     * Queues local album files for the device only when album backup is on; unlike the chat flags,
     * this setting is read by device serial alone, without the user id.
     */
    private void resetSnCache(long myid, String mainsn) {
        boolean isOpen = PreferenceUtils.isAlbumBackupOpened(mainsn);
        if (isOpen) {
            UploadListDBManager.getInstance().insertFromLocalFiles(myid, mainsn,null);
        }
    }


    /**
     * Copies the map's values in iteration order into a new list; an empty map gives an empty
     * list.
     */
    private List<FileInfo> toFileList(Map<String, FileInfo> map) {
        List<FileInfo> list = new ArrayList<>();
        Iterator<Map.Entry<String, FileInfo>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, FileInfo> element = iter.next();
            list.add(element.getValue());
        }
        return list;
    }

}
