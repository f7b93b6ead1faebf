/*
 * Saves, updates or binds a wallet address for the session user, chosen by operation 0, 1 or 2;
 * any other value does nothing. Insert and update report success as message 1303 with arg1 2.
 * After a failed write, they check the name and then the address for duplicates and post message
 * 1302 with a localized error text. Binding posts nothing and inserts only when the address is not
 * yet stored. Any exception is printed and swallowed, so the handler may receive no message.
 */
package com.cydeza.meicloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.WalletDao;

/**
 * 保存钱包地址
 */
public class SaveWalletTask implements Runnable {
    
	private String tag = "SaveWalletTask";
	
	private Context context;
    private Handler handler;
	private String walletAddress;
	private String walletName;
	private int operation;
	private long walletId;
    
	public SaveWalletTask(Context context,Handler handler,String walletName,String walletAddress,int operation,long walletId){
	    this.context = context;
		this.handler = handler;
		this.walletName = walletName;
		this.walletAddress = walletAddress;
		this.operation = operation;
		this.walletId = walletId;
	}
	
	@Override
	public void run() {
	    try {
            switch (operation) {
                case 0:
                    saveNewWallet();
                    break;
                case 1:
                    updateWallet();
                    break;
                case 2:
                    bindWalletAddress();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	private void saveNewWallet(){
	    long meiid = SessionManager.getInstance().getUid();
	    //保存钱包
		if(WalletDao.getInstance().insert(meiid,walletName,walletAddress) > 0){
            // A positive row count counts as success; the duplicate checks run only after a failed
            // insert.
            Message.obtain(handler, 1303, 2, 0).sendToTarget();
            return;
		}
		
		// The name is checked before the address, so when both clash, only the name error is sent;
		// when neither clashes, no message is sent.
		if(WalletDao.getInstance().existsByName(meiid, walletName)){
            Message.obtain(handler, 1302, context.getString(R.string.wallet_name_exists)).sendToTarget();
            return;
		}
		
		if(WalletDao.getInstance().existsByAddress(meiid, walletAddress)){
		    Message.obtain(handler, 1302, context.getString(R.string.wallet_address_exists)).sendToTarget();
            return;
		}
	}
	
	private void updateWallet(){
	    long meiid = SessionManager.getInstance().getUid();
        //保存钱包
        if(WalletDao.getInstance().update(meiid,walletId,walletName,walletAddress) > 0){
            // Same flow as saveNewWallet, but the write targets the row given by walletId.
            Message.obtain(handler, 1303, 2, 0).sendToTarget();
            return;
        }
        
        if(WalletDao.getInstance().existsByName(meiid, walletName)){
            Message.obtain(handler, 1302, context.getString(R.string.wallet_name_exists)).sendToTarget();
            return;
        }
        
        if(WalletDao.getInstance().existsByAddress(meiid, walletAddress)){
            Message.obtain(handler, 1302, context.getString(R.string.wallet_address_exists)).sendToTarget();
            return;
        }
	}
	
	/**
	 * 绑定钱包地址
	 */
	private void bindWalletAddress(){
	    long meiid = SessionManager.getInstance().getUid();
	    // An address that is already stored makes binding a silent no-op.
	    if(WalletDao.getInstance().existsByAddress(meiid, walletAddress)){
	        return;
	    }
	    //新增钱包
        String walletName = WalletDao.getInstance().createUniqueName(context,meiid);
        WalletDao.getInstance().insert(meiid,walletName,walletAddress);
	}

}
