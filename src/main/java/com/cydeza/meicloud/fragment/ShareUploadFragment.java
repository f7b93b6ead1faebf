/*
 * Shows queued uploads in a pinned-header expandable list of up to two groups, above two backup
 * status headers. loadUploadData submits LoadUploadDataTask2 on two bounded executors, and their
 * results arrive as handler messages that rebuild `groups`. UploadObserver, registered with
 * UploadManager in initListeners and detached in onDestroy, either patches one row in place or
 * asks for a full reload. Header, row and dialog clicks all land in onClick. There, the type a
 * ConfirmDialog was created with decides which UploadManager call runs on confirm.
 */
package com.cydeza.meicloud.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.TransmitListActivity;
import com.cydeza.meicloud.adapter.ShareUploadExpandableAdapter;
import com.cydeza.meicloud.bean.AutoBackupBean;
import com.cydeza.meicloud.common.clientconnect.msgmgr.Observer;
import com.cydeza.meicloud.common.clientconnect.msgmgr.UploadManager;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.dialog.ConfirmDialog;
import com.cydeza.meicloud.dialog.RemoveDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.task.LoadUploadDataTask2;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.widget.expandablelistview.PinnedHeaderExpandableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ShareUploadFragment extends BaseFragment implements View.OnLongClickListener, PinnedHeaderExpandableListView.OnHeaderUpdateListener {
	
	private String TAG = "ShareUploadFragment";
	private View emptyView;
	private PinnedHeaderExpandableListView listView;
	
	/**
	 * Set once the first-branch list has arrived. Together with wxLoaded, it keeps the empty view
	 * from showing before both lists have reported.
	 */
	private boolean albumLoaded;
	private boolean wxLoaded;
	
	private List<Entity3160> albumEntities;
	private List<Entity3160> wxEntities;
	
	private RelativeLayout albumLayout,wxLayout;
	private TextView albumInfoView, wxInfoView;
	private ProgressBar albumProgressBar, wxProgressBar;
	
	private UploadObserver uploadObserver;
	
	private ShareUploadExpandableAdapter uploadAdapter;
	/**
	 * Rebuilt on every list message. The first-branch list comes first when non-empty, so index 0
	 * holds the second-branch list whenever the first is empty.
	 */
	private List<List<Entity3160>> groups = new ArrayList<>();
	
	private ConfirmDialog confirmDialog;
	/**
	 * Set by a long click for the remove dialog, and cleared before the restart path so that a
	 * type 6 confirm restarts the whole first group instead of one entity.
	 */
	private Entity3160 pendingEntity;
	
	private ExecutorService loadExecutor, operateExecutor;
	private int uploadPrior;
	
	protected void onEntityChanged(IEntity functionEntity) {
		resetBus();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.debug(TAG,"onActivityCreated");
		initViews();
		initAdapter();
		initListeners();
	}
	
	private void initViews() {
		final View fragmentView = getView();
		emptyView = fragmentView.findViewById(R.id.upload_ll_empty);
		listView = (PinnedHeaderExpandableListView) fragmentView.findViewById(R.id.upload_listview);
		albumLayout = (RelativeLayout) rootView.findViewById(R.id.head_transmit_rl_album);
		wxLayout = (RelativeLayout) rootView.findViewById(R.id.head_transmit_rl_wx);
		
		albumInfoView = (TextView) rootView.findViewById(R.id.head_transmit_album_tv_info);
		albumProgressBar = (ProgressBar) rootView.findViewById(R.id.head_transmit_album_progressbar);
		
		wxInfoView = (TextView) rootView.findViewById(R.id.head_transmit_wx_tv_info);
		wxProgressBar = (ProgressBar) rootView.findViewById(R.id.head_transmit_wx_progressbar);
	}
	
	private void initAdapter() {
		// Two separate pools let the two list loads run side by side; operateExecutor also runs
		// the clear and confirm work.
		operateExecutor = ExecutorPools.createBoundedPool();
		loadExecutor = ExecutorPools.createBoundedPool();
		uploadAdapter = new ShareUploadExpandableAdapter(getActivity(), groups, this, this);
		listView.setAdapter(uploadAdapter);
		loadUploadData();
		// Uploads are triggered only after both loads have been queued.
		UploadManager.getInstance().triggerUpload();
	}
	
	private void initListeners() {
		uploadObserver = new UploadObserver();
		UploadManager.getInstance().mObservers.attach(uploadObserver);
		albumLayout.setOnClickListener(this);
		wxLayout.setOnClickListener(this);
		
		listView.setOnHeaderUpdateListener(this);
		listView.setGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
			                            int groupPosition, long id) {
				// Returning true consumes the group click, so users cannot collapse the groups,
				// which are all expanded after each refresh.
				return true;
			}}, false);
	}
	
	private class UploadObserver implements Observer {
		
		@Override
		public void update(Object data) {
			
			if (data instanceof Entity3160) {
				Entity3160 transmitEntity = (Entity3160) data;
				
				// With uploadStatus 4 the whole list is reloaded, instead of one row being
				// patched.
				if (transmitEntity.uploadStatus == 4) {
					Logger.debug(TAG,"上传完成");
					loadUploadData();
					return;
				}
				
				if(groups==null||groups.size()==0){
					return;
				}
				
				List<Entity3160> localEntities = groups.get(0);
				if(localEntities.size() == 0){return;}
				// Progress is not patched when the first row of group 0 is already marked
				// successful.
				if(localEntities.get(0).isSuccess){return;}
				// Entities unknown to group 0 give -1 and are ignored.
				int index = localEntities.indexOf(transmitEntity);
				if(index >=0){
					Message.obtain(handler,1319,index,0,transmitEntity).sendToTarget();
				}
			}  else {
				//重新请求数据
				loadUploadData();
			}
		}
	}
	
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the fragment is detached are dropped, so none of the view
			// updates below touch a detached fragment.
			if (!isAdded()) {
				return;
			}
			switch (msg.what) {
				case 1281:
					int arg1 = msg.arg1;
					// even priorities fill the first group, odd ones the second
					if (arg1 == 0 || arg1 == 2 || arg1 == 4 || arg1 == 6) {
						albumLoaded = true;
						albumEntities = (List<Entity3160>) msg.obj;
						// The pause-all state follows the first-branch list only; an empty or null
						// list yields false.
						uploadAdapter.setPauseAll(hasAllPaused(albumEntities));
					} else if (arg1 == 1 || arg1 == 3 || arg1 == 5 || arg1 == 7) {
						wxLoaded = true;
						wxEntities = (List<Entity3160>) msg.obj;
					}
					
					// Both lists are kept between messages, so each message rebuilds the groups
					// from the latest copy of each.
					groups.clear();
					if(null !=albumEntities && albumEntities.size()!=0)groups.add(albumEntities);
					if(null !=wxEntities && wxEntities.size()!=0)groups.add(wxEntities);
					uploadAdapter.notifyDataSetChanged(groups);
					for (int i = 0; i < uploadAdapter.getGroupCount(); i++) {
						listView.expandGroup(i);
					}
					if (groups.size() == 0) {
						// The empty view appears only after both loads have answered with nothing,
						// so it does not flash while one is still pending.
						if (wxLoaded && albumLoaded) {
							listView.setEmptyView(emptyView);
						}
					} else {
						Logger.debug(TAG,"刷新数据个数为:"+groups.get(0).size());
					}
					break;
				case 1303:
					loadUploadData();
					ToastUtil.showText(activity, (String) msg.obj);
					break;
				case 1319:
					int groupPosition = msg.arg1;
					Entity3160 entity3160 = (Entity3160) msg.obj;
					uploadAdapter.updateTransmitingItem(groupPosition, entity3160);
					break;
				case 1376:
					// Reads the priority from arg1: 0 updates the album header and 5 the wx
					// header; any other value changes nothing.
					int uploadPrior = msg.arg1;
					AutoBackupBean backupBean = (AutoBackupBean) msg.obj;
					if (null == backupBean) return;
					switch (uploadPrior) {
						case 0:
							updateBackupInfo(backupBean, albumLayout, albumInfoView, albumProgressBar);
							break;
						case 5:
							updateBackupInfo(backupBean, wxLayout, wxInfoView, wxProgressBar);
							break;
					}
					break;
				case 1025:
					IEntity functionEntity = (IEntity) msg.obj;
					if (functionEntity == null)
						return;
					onFunctionReturned(functionEntity);
					break;
				case 1026:
					functionEntity = (IEntity) msg.obj;
					if (functionEntity == null)
						return;
					onEntityChanged(functionEntity);
					break;
			}
		}
		
		private boolean hasAllPaused(List<Entity3160> albumEntities) {
			// An empty list counts as not paused. An entry whose check throws is logged and
			// skipped, so it cannot make the result false.
			if(null ==albumEntities || albumEntities.size() ==0){return false;}
			for(int i =0;i<albumEntities.size();i++){
				try {
					if(!albumEntities.get(i).isPauseed){
						return false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			return true;
		}
		
		private void updateBackupInfo(AutoBackupBean backupBean, View mAlbumLayout, TextView mAlbumInfoView, ProgressBar mAlbumProgressBar) {
			// A total of zero hides the whole header row.
			if (backupBean.totalCount == 0) {
				mAlbumLayout.setVisibility(View.GONE);
				return;
			}
			StringBuffer sb = new StringBuffer();
			mAlbumLayout.setVisibility(View.VISIBLE);
			// With a total of 10 and 10 uploaded, the text reads as the complete string plus
			// "(10)". With 4 uploaded while uploading, it reads as the uploading string plus
			// "...4/10" and the progress bar shows.
			if (backupBean.totalCount == backupBean.uploadedCount) {
				sb.append(getString(R.string.backup_complted)).append("(").append(backupBean.totalCount).append(")");
				mAlbumProgressBar.setVisibility(View.GONE);
			} else {
				if (backupBean.isUploading) {
					mAlbumProgressBar.setVisibility(View.VISIBLE);
					sb.append(getString(R.string.backup_ing));
				} else {
					mAlbumProgressBar.setVisibility(View.GONE);
					sb.append(getString(R.string.pauseed));
				}
				sb.append("...").append(backupBean.uploadedCount).append("/").append(backupBean.totalCount);
			}
			FileUtils.setTextSafe(mAlbumInfoView, sb.toString());
		}
		
	};
	
	private void loadUploadData() {
		Logger.debug(TAG,"开始获取数据:");
		// Each task carries its priority value; the handler's 1281 case sorts results into groups
		// by that value.
		loadExecutor.execute(new LoadUploadDataTask2(activity, handler, 6));
		operateExecutor.execute(new LoadUploadDataTask2(activity, handler, 7));

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaching here stops UploadManager from calling this fragment's observer after it is
		// destroyed.
		UploadManager.getInstance().mObservers.detach(uploadObserver);
	}
	
	
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.head_transmit_rl_album: {
				Bundle bundle = new Bundle();
				// The priority passed to TransmitListActivity matches the one the handler uses for
				// the album header (0) or the wx header (5).
				bundle.putInt("UploadPrior",0);
				ActivityUtils.startActivity(activity, TransmitListActivity.class, bundle, false);
			}
			break;
			case R.id.head_transmit_rl_wx: {
				Bundle bundle = new Bundle();
				bundle.putInt("UploadPrior",5);
				ActivityUtils.startActivity(activity, TransmitListActivity.class, bundle, false);
			}
			
			break;
			case R.id.group_transmitlist_tv_operates:
				Entity3160 entity3160 = (Entity3160) v.getTag();
				// A successful first entity turns the group button into a confirm prompt of type 1
				// instead of pause or restart.
				if (entity3160.isSuccess) {
					confirmDialog = new ConfirmDialog(activity, 1, this);
					confirmDialog.show();
					return;
				}
				// With everything paused the button restarts, possibly after a type 6 confirm;
				// otherwise it pauses all.
				if (uploadAdapter.isPauseAll()) {
					pendingEntity = null;
					if(showRestartDialogIfNeeded()){
						return;
					}
					UploadManager.getInstance().restartAllUpload(uploadPrior);
				} else {
					UploadManager.getInstance().pauseAllUpload();
				}
				break;
			case R.id.popup_transmitlist_rl_retry_error:
				UploadManager.getInstance().recryError();
				break;
			case R.id.popup_transmitlist_rl_clear_all:
				// The confirm dialog for clearing all opens 200 ms later through the handler; its
				// type 2 routes to clearAll on confirm.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						confirmDialog = new ConfirmDialog(activity, 2, ShareUploadFragment.this);
						confirmDialog.show();
					}
				}, 200);

				break;
			case R.id.popup_transmitlist_rl_clear_all_error:
				UploadManager.getInstance().clearAllError(uploadPrior);
				break;
			case R.id.dialog_confirm_tv_cancel:
				// The null check makes a repeated cancel or confirm click a no-op, because each
				// path clears confirmDialog.
				if (confirmDialog == null) {
					return;
				}
				confirmDialog.dismiss();
				confirmDialog = null;
				break;
			case R.id.dialog_confirm_tv_confirm:
				if (confirmDialog == null) {
					return;
				}
				// The dialog has already dismissed itself; the type it was created with picks the
				// action below.
				int type = confirmDialog.getType();
				switch (type) {
					case 0:
						UploadManager.getInstance().pauseAllUpload();
						break;
					case 2:
						clearAll();
						break;
					case 6:
						// A pending entity is marked for transfer over 4G and started alone.
						// Without one, every entity of group 0 is marked, but only if the group
						// exists and its first entity is not yet successful.
						if (pendingEntity != null) {
							pendingEntity.is4GTransmit = true;
							UploadManager.getInstance().startUpload(pendingEntity);
						} else {
							if(groups!=null&&groups.size()>0){
								List<Entity3160> localEntities = groups.get(0);
								if(localEntities!=null && localEntities.size()>0 && !localEntities.get(0).isSuccess){
									for (int i = 0; i < localEntities.size(); i++) {
										localEntities.get(i).is4GTransmit = true;
									}
									UploadManager.getInstance().restartAllUpload(uploadPrior);
								}
							}
						}
						break;
					case 1:
						final String successText = getString(R.string.operates_success);
						operateExecutor.execute(new Runnable() {
							@Override
							public void run() {
								Message.obtain(handler, 1303, successText).sendToTarget();
							}
						});
						break;
				}
				// Cleared for every type, including ones no case handles, so the next tap needs a
				// new dialog.
				confirmDialog = null;
				break;
			case R.id.dialog_remove_tv:
				// Removes only the entity remembered by the last long click; without one, nothing
				// happens.
				if (pendingEntity != null) {
					UploadManager.getInstance().removeUpload(pendingEntity);
				}
				break;
			case R.id.child_transmitlist_rl_root:
				Entity3160 itemEntity = (Entity3160) v.getTag(R.id.obj);
				break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void resetBus() {
		SessionManager.getInstance().dismissWaitDialog();
	}
	
	protected void onFunctionReturned(IEntity functionEntity) {
		// Pending messages with code 1287 are dropped before the wait dialog is dismissed.
		handler.removeMessages(1287);
		resetBus();
		Logger.debug(TAG,"返回了功能号:" + functionEntity.getSubfunction() + "---返回码为:" + functionEntity.getCode());
	}
	
	@Override
	public View getHeaderView() {
		// The pinned header uses the same group layout as the list rows, filled later by
		// onHeaderUpdate.
		View groupView = View.inflate(activity, R.layout.item_group_transmitlist, null);
		groupView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		return groupView;
	}
	
	@Override
	public void onHeaderUpdate(View groupView, int groupPosition) {
		// No header is filled before any group exists or for a negative position.
		if(null == groups || groups.size()==0 || groupPosition<0){
			return;
		}
		List<Entity3160> localFiles = groups.get(groupPosition);
		
		if (localFiles == null || localFiles.size() == 0) {return;}
		Entity3160 firstEntity = localFiles.get(0);
		if (firstEntity == null)return;
		ImageView mArrow = (ImageView) groupView.findViewById(R.id.group_transmitlist_iv_arrow);
		TextView mTitle = (TextView) groupView.findViewById(R.id.group_transmitlist_tv_info);
		TextView mOperates = (TextView) groupView.findViewById(R.id.group_transmitlist_tv_operates);
		boolean isExpand = listView.isGroupExpanded(groupPosition);
		// The adapter fills the header from the group's first entity, with the same method it uses
		// for real group rows.
		uploadAdapter.setGroupInfo(groupPosition, isExpand, mArrow, mTitle, mOperates, firstEntity);
		mTitle.setText(mTitle.getText());
	}
	
	public void clearAll() {
		final String successText = getString(R.string.operates_success);
		operateExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Runs on operateExecutor; the handler's 1303 case then reloads both lists and
				// shows the success text.
				UploadManager.getInstance().clearAllUpload(uploadPrior);
				Message.obtain(handler, 1303, successText).sendToTarget();
			}
		});
	}
	
	@Override
	public boolean onLongClick(View v) {
		// The entity is read from the R.id.obj tag; the remove dialog then routes its button back
		// to onClick.
		pendingEntity = (Entity3160) v.getTag(R.id.obj);
		new RemoveDialog(activity, this).show();
		return true;
	}
	
	private boolean showRestartDialogIfNeeded(){
		// The dialog is considered only when SessionManager reports the current device as
		// reachable.
		boolean isMaintenance = SessionManager.getInstance().isCurrentDeviceReachable();
		if(isMaintenance){
			if(groups!=null&&groups.size()>0){
				List<Entity3160> localEntities = groups.get(0);
				if(localEntities!=null && localEntities.size()>0){
					Entity3160 first = localEntities.get(0);
					// A first entity that is already successful needs no prompt, and the caller
					// restarts directly.
					if(first.isSuccess){
						return false;
					}
					confirmDialog = new ConfirmDialog(activity,6, this);
					confirmDialog.show();
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.fragment_old_upload;
	}
	
	@Override
	public boolean isBackHandled() {
		return false;
	}
}
