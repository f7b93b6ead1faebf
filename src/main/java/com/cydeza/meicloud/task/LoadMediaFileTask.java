/*
 * Reads one page of media records for a device through a SpaceFilesDbManager cursor, turns each
 * row into a FileInfo, sorts the list by date, and posts it to the Handler under the caller-chosen
 * what code, with arg1 pageNo and arg2 pageSize. The running flag ties the methods together. run()
 * calls queryMedia repeatedly until running is cleared or five failures have happened. A
 * successful queryMedia clears running itself, which ends the loop. Another thread can call
 * setRunning(false) to cancel, and the row loop then returns without posting. After five failures
 * with no cancel, message 1416 is sent instead of a list.
 */
package com.cydeza.meicloud.task;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.SpaceFilesDbManager;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class LoadMediaFileTask implements Runnable {
    private int queryType;
    private Context context;
    private Handler handler;
    private int pageNo;
    private int pageSize;
    private int messageWhat;
    /**
     * Starts true. It becomes false after a successful query, on cancel through setRunning, and at
     * the end of run.
     */
    private boolean running = true;
    private String deviceSn;

    public boolean getRunning() {
        return running;
    }

    public void setRunning(boolean run) {
        running = run;
    }

    /**
     * Passes a null serial, so the full constructor substitutes the session's main device serial.
     */
    public LoadMediaFileTask(Context context, Handler handler, int pageNo, int pageSize, int queryType, int messageWhat) {
        this(context, handler, pageNo, pageSize, queryType, messageWhat, null);
    }

    public LoadMediaFileTask(Context context, Handler handler, int pageNo, int pageSize, int queryType, int messageWhat,String deviceSn) {
        this.context = context;
        this.handler = handler;
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.queryType = queryType;
        this.messageWhat = messageWhat;
        this.deviceSn = deviceSn;
        // When the caller gives no serial, the session's main serial is queried instead.
        if(this.deviceSn == null){
            this.deviceSn = SessionManager.getInstance().getMainSn();
        }
    }

    @Override
    public void run() {
        // A task cancelled before it starts does nothing and sends no message.
        if (!running) {
            return;
        }
        // 查询失败时最多重试5次
        int tryTime = 0;
        // The loop has only two exits: running turning false (success or cancel) or tryTime
        // reaching 5. Example: three exceptions and then a success leave tryTime at 3 with running
        // false, so the loop stops and no failure message is sent.
        while (running && tryTime < 5) {
            try {
                queryMedia();
            } catch (Exception e) {
                e.printStackTrace();
                tryTime++;
            }
        }

        // Both conditions must hold. If five queries failed but the task was cancelled in the
        // meantime, nothing is sent.
        if (running && tryTime == 5) {
            handler.sendEmptyMessage(1416);
        }
        // Marks the task finished on every path, so getRunning reports false afterwards.
        running = false;
    }

    private void queryMedia(){
        Logger.debug("LoadMediaFileTask", "开始获取媒体类型数据:queryType" + queryType);
        List<FileInfo> fileList = new ArrayList<>();
        long start = System.currentTimeMillis();
        Cursor mMapCursor = null;
        try {
            // A null cursor would throw at moveToNext. The catch below then logs it and rethrows,
            // so it counts as one failed try in run.
            mMapCursor = SpaceFilesDbManager.queryMediaCursor(queryType, pageNo, pageSize,0,deviceSn);
            int media_type = -1;
            int file_id = -1;
            int _display_name = -1;
            int date_added = -1;
            int date_modified = -1;
            int width = -1;
            int height = -1;
            int longitude = -1;
            int latitude = -1;
            int orientation = -1;
            int yeartaken = -1;
            int is_file = -1;
            int already_collect = -1;
            int monthtaken = -1;
            int daytaken = -1;
            int datetaken = -1;
            int duration = -1;
            int md5 = -1;
            int local_path = -1;
            int device_id = -1;
            int pathColumnIndex = -1;
            int thumbDataColumnIndex = -1;
            int sizeColumnIndex = -1;
            int file_modified = -1;
            int yunbang_sn = -1;
            while (mMapCursor.moveToNext()) {
                // Cancellation is checked once per row. Returning here still closes the cursor in
                // the finally block, and the partial list is discarded without posting.
                if(!running) {
                    return;
                }
                // Column indices are looked up only on the first row, with -1 in media_type used
                // as the not-yet-resolved marker. The indices are then reused for every later row.
                if (media_type == -1) {
                    media_type = mMapCursor.getColumnIndex("media_type");
                    file_id = mMapCursor.getColumnIndex("file_id");
                    _display_name = mMapCursor.getColumnIndex("_display_name");
                    date_added = mMapCursor.getColumnIndex("date_added");
                    date_modified = mMapCursor.getColumnIndex("date_modified");
                    width = mMapCursor.getColumnIndex("width");
                    height = mMapCursor.getColumnIndex("height");
                    longitude = mMapCursor.getColumnIndex("longitude");
                    latitude = mMapCursor.getColumnIndex("latitude");
                    orientation = mMapCursor.getColumnIndex("orientation");
                    yeartaken = mMapCursor.getColumnIndex("yeartaken");
                    is_file = mMapCursor.getColumnIndex("is_file");
                    already_collect = mMapCursor.getColumnIndex("already_collect");
                    monthtaken = mMapCursor.getColumnIndex("monthtaken");
                    daytaken = mMapCursor.getColumnIndex("daytaken");
                    datetaken = mMapCursor.getColumnIndex("datetaken");
                    duration = mMapCursor.getColumnIndex("duration");

                    md5 = mMapCursor.getColumnIndex("md5");
                    local_path = mMapCursor.getColumnIndex("local_path");
                    device_id = mMapCursor.getColumnIndex("device_id");
                    pathColumnIndex = mMapCursor.getColumnIndex("_data");
                    thumbDataColumnIndex = mMapCursor.getColumnIndex("thumb_data");
                    sizeColumnIndex = mMapCursor.getColumnIndex("_size");
                    file_modified = mMapCursor.getColumnIndex("file_modified");
                    yunbang_sn = mMapCursor.getColumnIndex("yunbang_sn");
                }

                FileInfo fileInfo = new FileInfo();
                fileInfo.mediatype = mMapCursor.getInt(media_type);
                fileInfo.fileid = mMapCursor.getString(file_id);
                fileInfo.filename = mMapCursor.getString(_display_name);
                fileInfo.dateadded = mMapCursor.getLong(date_added);
                fileInfo.datemodified = mMapCursor.getLong(date_modified);
                fileInfo.width = mMapCursor.getInt(width);
                fileInfo.height = mMapCursor.getInt(height);
                fileInfo.longitude = mMapCursor.getDouble(longitude);
                fileInfo.latitude = mMapCursor.getDouble(latitude);
                fileInfo.orientation = mMapCursor.getInt(orientation);
                fileInfo.year = mMapCursor.getInt(yeartaken);
                fileInfo.is_file = mMapCursor.getInt(is_file);
                // Only a stored value of 1 counts as collected; any other value maps to false.
                fileInfo.alreadyCollect = mMapCursor.getInt(already_collect) == 1;
                fileInfo.month = mMapCursor.getInt(monthtaken);
                fileInfo.day = mMapCursor.getInt(daytaken);
                fileInfo.datetaken = mMapCursor.getLong(datetaken);
                fileInfo.duration = mMapCursor.getLong(duration);
                fileInfo.md5 = mMapCursor.getString(md5);
                fileInfo.localpath = mMapCursor.getString(local_path);
                fileInfo.deviceid = mMapCursor.getString(device_id);
                fileInfo.filepath = mMapCursor.getString(pathColumnIndex);
                fileInfo.thumbpath = mMapCursor.getString(thumbDataColumnIndex);
                fileInfo.filesize = mMapCursor.getLong(sizeColumnIndex);
                fileInfo.file_modified = mMapCursor.getLong(file_modified);
                fileInfo.yunbang_sn = mMapCursor.getString(yunbang_sn);
                fileList.add(fileInfo);
            }
        } catch(Exception e) {
            // The error is logged and rethrown so run() sees it and increments its retry count.
            Logger.error("LoadMediaFileTask", "", e);
            throw e;
        } finally {
            // Runs on the normal, cancelled and exception paths alike, so each attempt closes its
            // own cursor.
            if (mMapCursor != null) {
                mMapCursor.close();
            }
        }

        // Clearing running here is what stops the while loop in run after a successful read.
        running = false;
        // Sorts in place before the list is handed to the Handler.
        FileUtils.sortFilesByDate(fileList);
        // pageNo and pageSize go in arg1 and arg2, so the receiver knows which page the list
        // answers.
        Message.obtain(handler, messageWhat, pageNo, pageSize, fileList).sendToTarget();
        Logger.debug("LoadMediaFileTask", "耗时:" + (System.currentTimeMillis() - start) + "---查询出来的数量为:" + fileList.size());
    }

}
