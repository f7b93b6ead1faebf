/*
 * Reads all wallets of the session user from WalletDao on the calling thread and posts them to the
 * handler as message 1281.
 */
package com.cydeza.meicloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cydeza.meicloud.bean.WalletBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.WalletDao;

import java.util.List;

/**
 * 加载钱包列表
 */
public class LoadWalletTask implements Runnable {
    
	private Context context;
    private Handler handler;
	
	public LoadWalletTask(Context context, Handler handler){
	    this.context = context;
		this.handler = handler;
	}
	
	@Override
	public void run() {
	    long meiid = SessionManager.getInstance().getUid();
        List<WalletBean> wallets = WalletDao.getInstance().findAllByMeiid(meiid);
		// The list goes out as obj exactly as returned, null included; arg1 and arg2 stay 0.
		Message.obtain(handler, 1281, wallets).sendToTarget();
	}

}
