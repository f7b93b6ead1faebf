/*
 * Adds manually chosen local paths for an owner to the upload-list table, reads the stored uploads
 * back, and posts them to the handler as message 1281 inside a ResultBean, together with the
 * caller's resultMessage. Nothing is posted when ownerId is empty, when paths is null or empty, or
 * when addLocalPaths returns 0.
 */
package com.cydeza.meicloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cydeza.meicloud.bean.ResultBean;
import com.cydeza.meicloud.db.UploadListDBManager;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.util.Logger;

import java.util.List;

/**
 * 处理手动上传请求的异步类
 */
public class ProcessManualUploadRequestTask implements Runnable {
    
	private String tag = "ProcessManualUploadRequestTask";
    
    private String ownerId;
    private List<String> paths;
    private Context context;
    private Handler handler;
    private boolean is4GTransmit;//是否使用4G传输
    private Message resultMessage;//添加到数据库后,原样返回给上一层的对象
    private String sourceKey;
    
    public ProcessManualUploadRequestTask(String ownerId,String sourceKey,List<String> paths, Context context, Handler handler,boolean is4GTransmit,Message resultMessage){
        this.ownerId = ownerId;
        this.paths = paths;
        this.context = context;
        this.handler = handler;
        this.is4GTransmit = is4GTransmit;
        this.sourceKey = sourceKey;
        this.resultMessage = resultMessage;
    }
    
	@Override
	public void run() {
		if(TextUtils.isEmpty(ownerId) || paths == null || paths.size()==0) return;

		int insertDBResult = UploadListDBManager.getInstance().addLocalPaths(paths, ownerId,sourceKey);
		Logger.debug(tag,"写入待上传数据库中返回"+insertDBResult);

		if(insertDBResult != 0){
			// Queries by the same paths and ownerId, so the result covers the rows just added plus
			// any already stored for those paths.
			List<Entity3160> uploads = UploadListDBManager.getInstance().getUploadsByPaths(paths, ownerId);
			// The 4G flag is written onto each entity only when true; otherwise the queried values
			// are left as they are.
			if(is4GTransmit && uploads != null){
				for (int i = 0; i < uploads.size(); i++) {
					uploads.get(i).is4GTransmit = is4GTransmit;
				}
				Logger.debug(tag,"查询出来的上传列表数量为："+uploads.size());
			}
			ResultBean resultBean = new ResultBean();
			resultBean.mObject = uploads;
			resultBean.mResultMessage = resultMessage;
			// uploads may be null here and is posted as is.
			Message.obtain(handler, 1281, resultBean).sendToTarget();
		}
	}
	
	

}
