/*
 * Loads one view of upload records, chosen by loadType, and posts it to the handler as message
 * 1281, with loadType in arg1 and the list, possibly null, as obj. Types -1, 0, 2 and 4 read the
 * live queue from UploadManager, keep the wanted upload_prior values, fill target names and sort
 * by status and priority. Types -2, 1, 3 and 5 read the history table, and for -2 and 1 also
 * append ChatDao upload hits, then sort newest-added first. running turns false when run ends,
 * whether or not loading threw.
 */
package com.cydeza.meicloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cydeza.meicloud.common.clientconnect.msgmgr.UploadManager;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.UploadHistoryDBManager;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 加载上传列表数据
 */
public class LoadUploadDataTask2 implements Runnable {
    
	private String tag = "LoadUploadDataTask";
	
	private Context context;
    private Handler handler;
    private int loadType;
    
    /**
     * Starts true; run clears it in finally, after the message is posted or an exception is
     * printed.
     */
    public boolean running = true;
    
    public LoadUploadDataTask2(Context context,Handler handler,int loadType){
        this.context = context;
        this.handler = handler;
        this.loadType = loadType;
    }
    
    @Override
    public void run() {
        try {
            // Stays null for an unknown loadType or when a loader throws before assigning; the
            // message is still sent.
            List<Entity3160> list = null;
            try {
                // Needed only by the ChatDao hit queries in cases -2 and 1.
                long meiid = SessionManager.getInstance().getUid();
                try {
                    switch (loadType) {
                        case -1:{
                            // -1: every queued upload, with no priority filter.
                            list = UploadManager.getInstance().getUploadList();
                            fillTargetNames(list);
                            sortByUploadPriority(list);
                            break;
                        }
                        case -2:{
                            // -2: history queried with prior -1, plus upload hits; names are
                            // filled only for the history rows, because the hits are appended
                            // afterwards.
                            list = UploadHistoryDBManager.getInstance().queryByPrior(-1, 0, 0);
                            fillTargetNames(list);
                            List<Entity3160> list1 = ChatDao.queryUploadHitsPage(meiid, 0, 0);
                            if (list1 != null && list1.size() > 0) {
                                // queryByPrior can return null, so a new list is made to hold the
                                // hits.
                                if (list == null) {
                                    list = new ArrayList<Entity3160>();
                                }
                                list.addAll(list1);
                            }
                            sortByDateAdded(list);
                            break;
                        }
                        case 0:{
                            list = UploadManager.getInstance().getUploadList();
                            // 0: live uploads whose upload_prior is 1 or 20.
                            retainPriorities(list, 1, 20);
                            fillTargetNames(list);
                            sortByUploadPriority(list);
                            break;
                        }
                        case 1:{
                            // 1: the same merge as -2, but history is queried with prior 1.
                            list = UploadHistoryDBManager.getInstance().queryByPrior(1, 0, 0);
                            fillTargetNames(list);
                            List<Entity3160> list1 = ChatDao.queryUploadHitsPage(meiid, 0, 0);
                            if (list1 != null && list1.size() > 0) {
                                if (list == null) {
                                    list = new ArrayList<Entity3160>();
                                }
                                list.addAll(list1);
                            }
                            sortByDateAdded(list);
                            break;
                        }
                        case 2:{
                            list = UploadManager.getInstance().getUploadList();
                            // 2: live uploads with upload_prior 0 only.
                            retainPriorities(list, 0);
                            fillTargetNames(list);
                            sortByUploadPriority(list);
                            break;
                        }
                        case 3:{
                            // 3: history for prior 0, with no hits merged.
                            list = UploadHistoryDBManager.getInstance().queryByPrior(0, 0, 0);
                            fillTargetNames(list);
                            sortByDateAdded(list);
                            break;
                        }
                        case 4:{
                            list = UploadManager.getInstance().getUploadList();
                            // 4: live uploads with upload_prior 5 only.
                            retainPriorities(list, 5);
                            fillTargetNames(list);
                            sortByUploadPriority(list);
                            break;
                        }
                        case 5:{
                            // 5: history for prior 5, with no hits merged.
                            list = UploadHistoryDBManager.getInstance().queryByPrior(5, 0, 0);
                            fillTargetNames(list);
                            sortByDateAdded(list);
                            break;
                        }
                        default:{
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent even after a loader exception, so the receiver must accept a null obj; arg2
                // is always 0.
                Message.obtain(handler, 1281,loadType, 0, list).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }finally{
            running = false;
        }
    }
    
    private void sortByDateAdded(List<Entity3160> list){
        // Sorts in place by date_added, descending: an entry added at 300 comes before one added
        // at 200.
        if(list == null || list.size()==0) return;
        
        Collections.sort(list, new Comparator<Entity3160>() {
            @Override
            public int compare(Entity3160 lhs, Entity3160 rhs) {
                return Long.compare(rhs.date_added, lhs.date_added);
            }
        });
    }
    
    /**
     * Sorts in place. Entries with non-zero uploadStatus come first, oldest date_added first among
     * them. Then come status-0 entries: two with upload_prior 0 go newest phototime first,
     * different priorities put the higher first, and equal non-zero priorities go oldest
     * date_added first. Example: status-0 entries with priors 5, 0 and 20 come out as 20, 5, 0.
     */
    private void sortByUploadPriority(List<Entity3160> list){
        if(list == null || list.size()==0) return;
        
        try {
            Collections.sort(list, new Comparator<Entity3160>() {
                @Override
                public int compare(Entity3160 lhs, Entity3160 rhs) {
                    //上传状态不为0的放在前面,状态为0的全部放在下面
                    if(lhs.uploadStatus != 0){
                        //lhs在前面
                        if(rhs.uploadStatus != 0){//状态都不为0
                            return Long.compare(lhs.date_added,rhs.date_added);
                        }else{//lhs状态不为0,rhs状态为0
                            // Collections.sort uses only the sign, so MIN_VALUE simply places lhs
                            // first.
                            return Integer.MIN_VALUE;
                        }
                    }else{
                        if(rhs.uploadStatus != 0){//lhs状态为0,rhs状态不为0
                            return Integer.MAX_VALUE;
                        }else{//状态都为0
                            //优先级都为0时,拍摄时间晚的放在前面
                            if(lhs.upload_prior == 0 && rhs.upload_prior == 0){
                                return Long.compare(rhs.phototime,lhs.phototime);
                            }else{
                                if(lhs.upload_prior != rhs.upload_prior){//lhs和rhs优先级不一样,优先级高的放在前面
                                    return Integer.compare(rhs.upload_prior, lhs.upload_prior);
                                }else{//优先级都一样,添加的时间早的放在前面
                                    return Long.compare(lhs.date_added,rhs.date_added);
                                }
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            // A sorting failure is only logged, and the list is still posted by run.
            Logger.error(tag, "排序发生异常：", e);
        }
    }

    /**
     * Sets targetName in place. For upload_prior 20 or 10 it uses the group name; otherwise it
     * uses the yunbangname whose mainsn equals yunbang_sn. Nothing is filled when the yunbang
     * query returns null, not even for group uploads.
     */
    private void fillTargetNames(List<Entity3160> list){
        if(list == null || list.size()==0) return;

        // Caches group names per group_id for this call only; empty names are not cached, so such
        // a group is looked up again for each of its uploads.
        Map<String,String> groupNameMap = new HashMap<String, String>();
        long meiid = SessionManager.getInstance().getUid();
        List<YunbangEntity> yunbangs = BindYunbangManager.getInstance().queryByMasterMeiid(SessionManager.getInstance().getUid());
        if(yunbangs != null){
            Entity3160 upload;
            for (int i = 0; i < list.size(); i++) {
                upload = list.get(i);
                if(upload.upload_prior == 20 || upload.upload_prior == 10){//目标名称取组名
                    Logger.debug(tag,"上传路径的显式名称为："+upload.display_path);
                    // An existing targetName is kept and not looked up again.
                    if(TextUtils.isEmpty(upload.targetName)){
                        if(groupNameMap.containsKey(upload.group_id)){
                            upload.targetName = groupNameMap.get(upload.group_id);
                        }else{
                            String groupName = ChatDao.getGroupName(context, meiid, upload.group_id);
                            if(TextUtils.isEmpty(groupName)){
                                upload.targetName = "";
                            }else{
                                upload.targetName = groupName;
                                groupNameMap.put(upload.group_id,groupName);
                            }
                        }
                    }
                }else{
                    // A null display_path becomes "" only for non-group uploads.
                    if(upload.display_path == null){
                        upload.display_path = "";
                    }
                    //按sn查找对应云帮的名称
                    for (int j = 0; j < yunbangs.size(); j++) {
                        YunbangEntity entity = yunbangs.get(j);
                        // The first matching yunbang wins; with no match, targetName keeps its
                        // value, and null becomes "" below.
                        if(upload.yunbang_sn.equals(entity.mainsn)){
                            upload.targetName = entity.yunbangname;
                            break;
                        }
                    }
                    if(upload.targetName == null){
                        upload.targetName = "";
                    }
                }
            }
        }
    }
    
    /**
     * Removes through the iterator each entry whose upload_prior is not among the given values.
     * Example: with (list, 1, 20), an entry with prior 5 is dropped and entries with 1 or 20 stay.
     */
    private void retainPriorities(List<Entity3160> list,int... upload_prior){
        if(list == null || list.size()==0) return;
        
        Entity3160 upload = null;
        Iterator<Entity3160> iterator = list.iterator();
        out:while (iterator.hasNext()) {
            upload = iterator.next();
            //不包含的要排除
            for (int i = 0; i < upload_prior.length; i++) {
                if (upload.upload_prior == upload_prior[i]) {
                    // Jumps to the next entry, skipping the removal below.
                    continue out;
                }
            }
            iterator.remove();
        }
    }

}
