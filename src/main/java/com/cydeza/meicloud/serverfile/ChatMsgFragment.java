/*
 * Chat screen fragment for one friend or group conversation, backed by the local ChatDao store and
 * two transports: Volley requests for text and share messages, and protocol entities sent through
 * ClientConnectFactory or SendCompareProtocolTask for group share data. Outgoing items are added
 * to the list at once, persisted on the taskExecutor pool, sent, and then corrected by
 * reloadMessages when the server or network answers. Background results return to the main thread
 * through uiHandler, which switches on message codes such as 1281 for a reload and 1305 for a
 * history page. The fields messages, pageSize, hasMore and earliestDate are shared between the
 * handler, the loaders and the send paths, and the host must be a ChatActivity.
 */
package com.cydeza.meicloud.serverfile;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.BrowseFileActivity;
import com.cydeza.meicloud.activity.friend.UserActivity;
import com.cydeza.meicloud.activity.group.ChatActivity;
import com.cydeza.meicloud.activity.group.SelectShareFileActivity;
import com.cydeza.meicloud.activity.group.ShareDetailActivity;
import com.cydeza.meicloud.adapter.ChatMsgAdapter;
import com.cydeza.meicloud.bean.ChatBean;
import com.cydeza.meicloud.bean.ChatMsgBean;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.GroupParentFilesBean;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.bean.NotifyBean;
import com.cydeza.meicloud.bean.ShareUploadProgressBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.common.clientconnect.ClientConnectFactory;
import com.cydeza.meicloud.common.clientconnect.msgmgr.NotifyObserver;
import com.cydeza.meicloud.common.clientconnect.msgmgr.Observer;
import com.cydeza.meicloud.common.clientconnect.msgmgr.UploadManager;
import com.cydeza.meicloud.constant.ChatTargetType;
import com.cydeza.meicloud.constant.DeviceUtils;
import com.cydeza.meicloud.constant.MessageType;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.dialog.ConfirmDialog;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.executor.LazyExecutor;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.protocol.AProtocol;
import com.cydeza.meicloud.protocol.bmodel.Entity3160;
import com.cydeza.meicloud.protocol.bmodel.Entity3901;
import com.cydeza.meicloud.protocol.bmodel.Entity3903;
import com.cydeza.meicloud.protocol.bmodel.Entity3907;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.protocol.model.Cloud619Entity;
import com.cydeza.meicloud.protocol.model.Cloud620Entity;
import com.cydeza.meicloud.protocol.model.Cloud626Entity;
import com.cydeza.meicloud.task.SendCompareProtocolTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.DownloadHelper;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.GroupMessageUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.SoftKeyboardWatcher;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;
import com.cydeza.meicloud.widget.listview.LoadingListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 聊天界面
 */
public class ChatMsgFragment extends BaseFragment implements View.OnClickListener, LoadingListView.XListViewListener {
	private EditText inputEditText;
	private LoadingListView messageListView;
	private Button sendButton;
	
	private ChatMsgAdapter messageAdapter;
	/**
	 * Displayed messages, null until the first 1281 result or the first local send creates it; the
	 * handler replaces it whole on every reload, while sends and history pages change it in place.
	 */
	private List<ChatMsgBean> messages;
	private ChatBean chatBean;
	private LazyExecutor taskExecutor;
	/**
	 * Set in onCreate and cleared in onDestroy; uiHandler drops every message while it is false,
	 * so late background results do not touch the views of a destroyed fragment.
	 */
	private boolean active;
	/**
	 * Pixel heights for the input box at one, two and three or more lines, measured once after the
	 * first layout; they stay 0 until then.
	 */
	private int singleLineHeight, twoLineHeight, threeLineHeight;
	/**
	 * loadingHistory blocks a second history query while one is running and is cleared by the 1305
	 * result; userScrolled, once set by any scroll state change, stops reloads from jumping to the
	 * bottom.
	 */
	private boolean loadingHistory, userScrolled;
	/**
	 * Loaded on the executor for group chats only; it stays null for friend chats, and the share
	 * paths return early while it is null.
	 */
	private GroupBean groupBean;
	private RelativeLayout shareSpaceLayout;
	private ChatActivity chatActivity;
	/**
	 * Exists only for group chats; created in initData, attached to UploadManager in
	 * initListeners, and detached and nulled in onDestroy.
	 */
	private UploadProgressObserver uploadObserver;
	
	/**
	 * Stores the ChatBean under the "ChatBean" argument key for onCreate to read back; later code
	 * dereferences chatBean without a null check, so the fragment must be created through this
	 * factory.
	 */
	public static ChatMsgFragment newInstance(ChatBean chatBean){
		ChatMsgFragment fragment = new ChatMsgFragment();
		Bundle args = new Bundle();
		args.putParcelable("ChatBean", chatBean);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments()!= null) {
			chatBean = getArguments().getParcelable("ChatBean");
		}
		
		active = true;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast makes ChatActivity a required host: any other Activity throws
		// ClassCastException here. chatActivity is later used for its shareFiles flag and
		// setPanelVisibility.
		chatActivity = (ChatActivity) context;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Order matters: initData needs the views found by initViews, and initListeners attaches
		// uploadObserver, which initData creates for group chats.
		initViews();
		initData();
		initListeners();
	}

	private void initViews() {
		inputEditText = (EditText)rootView.findViewById(R.id.chat_msg_et);
		messageListView = (LoadingListView)rootView.findViewById(R.id.chat_msg_listview);
		sendButton = (Button)rootView.findViewById(R.id.chat_msg_btn_send);
		shareSpaceLayout = (RelativeLayout)rootView.findViewById(R.id.chat_msg_rl_share_space);
	}

	private void initData() {
		taskExecutor = ExecutorPools.getPool2();
		// messages is still null at this point; the adapter receives the real list later through
		// notifyDataSetChanged(messages).
		messageAdapter = new ChatMsgAdapter(activity, messages, this);
		messageListView.setAdapter(messageAdapter);
		// Pull refresh stays off until the first 1281 result switches it according to hasMore.
		messageListView.setPullRefreshEnable(false);
		loadLatestMessages();

		// Friend chats show a plain send button and no share panel; group chats instead get the
		// send or send-file label from the text watcher.
		if (chatBean.target_type == ChatTargetType.FRIEND) {
			sendButton.setText(activity.getString(R.string.send));
			shareSpaceLayout.setVisibility(View.GONE);
		}
		else{
			//群内加载共享消息
			taskExecutor.execute(new Runnable() {
				
				@Override
				public void run() {
					// These steps run in sequence on one worker: the group row is loaded before
					// requestShareList reads groupBean, and code 1376 is posted last so the
					// handler sees groupBean already assigned.
					long meiid = SessionManager.getInstance().getUid();
					//加载群
					groupBean = ChatDao.queryGroup(activity, meiid, chatBean.chat_id);
					//加载共享列表
					requestShareList();
					//检查是否有待共享的文件
					uiHandler.sendEmptyMessage(1376);
				}
			});
		}
		
		if (chatBean.target_type == ChatTargetType.GROUP) {
			if(uploadObserver == null){
				uploadObserver = new UploadProgressObserver();
			}
		}
	}
	protected void initListeners() {
		// Touching the message list hides the keyboard; returning false leaves the touch to the
		// list so scrolling still works.
		rootView.findViewById(R.id.chat_msg_listview).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				FileUtils.hideSoftKeyboardInActivity(activity);
				return false;
			}
		});
		
		rootView.findViewById(R.id.chat_msg_btn_send).setOnClickListener(this);
		inputEditText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first so the heights are captured only once, from
				// the single-line box. Example: a 50 px box gives 50*8/5 = 80 px for two lines and
				// 50*21/10 = 105 px for three, with integer division.
				inputEditText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				singleLineHeight = inputEditText.getHeight();
				twoLineHeight = singleLineHeight*8/5;
				threeLineHeight = singleLineHeight*21/10;
			}
		});
		messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll state change counts as user scrolling for the rest of the fragment's
				// life, and also slides the share panel out if it is still at rest.
				userScrolled = true;
				if (shareSpaceLayout.getTranslationX()==0) {
					showShareSpace();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
		inputEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Friend chats keep their fixed label; in group chats an empty box turns the
				// button into send-file, which onClick treats as opening the file picker.
				if (chatBean.target_type != ChatTargetType.GROUP) return;
				
				if (inputEditText.getText().length()>0) {
					sendButton.setText(activity.getString(R.string.send));
				}
				else{
					sendButton.setText(activity.getString(R.string.send_file));
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Maps the line count to one of the three measured heights: 0 or 1 lines use
				// singleLineHeight, 2 use twoLineHeight, and 3 or more are capped at
				// threeLineHeight so the box stops growing.
				int lineCount = inputEditText.getLineCount();
				android.widget.RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) inputEditText.getLayoutParams();
				if(lineCount<=1){
					layoutParams.height = singleLineHeight;
					inputEditText.setLayoutParams(layoutParams);
				}
				else if (lineCount ==2) {
					layoutParams.height = twoLineHeight;
					inputEditText.setLayoutParams(layoutParams);
				}
				else{
					layoutParams.height = threeLineHeight;
					inputEditText.setLayoutParams(layoutParams);
				}
			}
		});
		// Subscribes to notifications for new messages; the matching detach is in onDestroy.
		NotifyObserver.getInstance().attach(notifyObserver);
		inputEditText.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN reacts, and returning false lets the EditText still handle the
				// touch and place the cursor.
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					inputEditText.setCursorVisible(true);
					if (shareSpaceLayout.getTranslationX()==0) {
						showShareSpace();
					}
				}
				return false;
			}
		});
		SoftKeyboardWatcher.attach(activity, new SoftKeyboardWatcher.OnKeyboardChangeListener() {
			
			@Override
			public void onKeyboardShown(int keyboardHeight) {
				// Keeps the newest message visible above the keyboard; when the keyboard hides,
				// only the cursor is hidden.
				scrollToBottom();
			}
			
			@Override
			public void onKeyboardHidden(int keyboardHeight) {
				inputEditText.setCursorVisible(false);
			}
		});
		messageListView.setXListViewListener(this);
		shareSpaceLayout.setOnClickListener(this);
		
		/**************注册观察者**************/
		if (chatBean.target_type == ChatTargetType.GROUP) {
			// uploadObserver was created in initData for groups, so this attach relies on initData
			// having run first.
			UploadManager.getInstance().mObservers.attach(uploadObserver);
		}
	}
	
	/**
	 * Background work reports back here on the main thread: 1025 and 1026 carry protocol entities,
	 * 1281 and 1305 carry message lists, 1376 checks for a pending share, 1408 asks to download a
	 * file, and 1319 updates upload progress for one row.
	 */
	private Handler uiHandler = new Handler(){
	 
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!active) return;
			
			switch (msg.what) {
			case 1025:
				IEntity responseEntity = (IEntity) msg.obj;
				if(responseEntity==null) return;
				handleResponse(responseEntity);
				break;
				
			case 1026:
				IEntity entity = (IEntity) msg.obj;

				if(entity==null) return;
				handleEntityStatus(entity);
				break;
				
			case 1281:
				Logger.debug("ChatMsgFragment", "刷新数据");
				// The list is replaced by the freshly queried one rather than merged; a null
				// result also clears it, and fetchMissingUsers then returns early.
				messages = (List<ChatMsgBean>) msg.obj;
				messageAdapter.notifyDataSetChanged(messages);
				if (!userScrolled) {
					scrollToBottom();
				}
				// Recomputes earliestDate from the new first message and requests profiles that
				// are still missing; the answer to that request triggers another reload.
				fetchMissingUsers();
				messageListView.setPullRefreshEnable(hasMore);
				break;
				
			case 1305:
				List<ChatMsgBean> historyMessages = (List<ChatMsgBean>) msg.obj;
				loadingHistory = false;
				messageListView.stopRefresh();
				if(historyMessages==null) return;
				// Prepends the older page and shifts the selection by its size so the row the user
				// was looking at stays on screen. Example: first visible position 3 and 20 older
				// messages added gives selection 23.
				int currentSelection = messageListView.getFirstVisiblePosition();
				messages.addAll(0, historyMessages);
				// pageSize grows with each page so later reloads re-query the whole loaded window
				// instead of falling back to the newest 20.
				pageSize += historyMessages.size();
				messageAdapter.notifyDataSetChanged(messages);
				messageListView.setSelection(currentSelection+historyMessages.size());
				messageListView.setPullRefreshEnable(hasMore);
				fetchMissingUsers();
				break;
				
			/******群共享******/	
			case 1376:
				try {
					// Acts only when ChatActivity has flagged a pending share and the group's
					// device_sn matches the session's main sn; the flag is cleared before the
					// cached list is read, so the same files are shared at most once.
					if (groupBean!=null&&chatActivity.shareFiles) {
						//判断当前界面是否为选择共享文件而来
						if (!groupBean.device_sn.equals(SessionManager.getInstance().getMainSn())) {
							return;
						}
						chatActivity.shareFiles = false;
						List<FileInfo> files = (List<FileInfo>) SessionManager.getInstance().getSoftCache("file_list");
						if (files==null||files.size() == 0) {
							return;
						}
						shareFilesToGroup(groupBean.device_sn, files);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				
			/******文件传输下载******/
			case 1408:
				FileInfo fileInfo = (FileInfo) msg.obj;
				if (fileInfo==null) {
					return;
				}
				// Dialog type 16 carries the file as its confirm tag; onClick expects the type
				// under R.id.position and the file under R.id.obj and starts the download for type
				// 16.
				ConfirmDialog dialog = new ConfirmDialog(activity, 16, ChatMsgFragment.this);
				dialog.setConfirmTag(fileInfo);
				dialog.setInfo(fileInfo.filename);
				dialog.show();
				break;
				
			case 1319:
				ShareUploadProgressBean progressBean = (ShareUploadProgressBean) msg.obj;
				// arg1 holds the list position found by UploadProgressObserver, so the adapter
				// updates only that row.
				int itemPosition = msg.arg1;
				messageAdapter.updateUploadItem(itemPosition, progressBean);
				break;
			}
		}
	};
	/**
	 * Cleared when a query reports no older messages and never set back to true here; it decides
	 * whether pull refresh stays enabled.
	 */
	private boolean hasMore = true;
	/**
	 * Number of latest messages that reloadMessages asks for; it starts at one page of 20 and
	 * grows with every history page, new-message notice and locally added share.
	 */
	private int pageSize = 20;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chat_msg_btn_send:
			// In a group chat an empty box makes this button open SelectShareFileActivity with
			// request code 1; friend chats have no groupBean, so an empty tap there does nothing.
			if (inputEditText.getText().length()==0) {
				if (groupBean == null) {
					return;
				}
				Bundle args = new Bundle();
				args.putParcelable("GroupBean", groupBean);
				ActivityUtils.startActivity(activity, SelectShareFileActivity.class, args, 1, false);
				return;
			}
			sendMessage();
			break;
		
		case R.id.view_chat_file_tv_more:
			ChatMsgBean item = (ChatMsgBean) v.getTag(R.id.obj);
			if (item==null) {
				return;
			}
			openMessageFiles(item);
			break;
		case R.id.item_chat_text_send_iv_icon:
		case R.id.chat_file_iv_head:
		case R.id.item_chat_text_iv_icon:
		case R.id.item_chat_folder_iv_icon:
			// Each avatar view carries its ChatMsgBean under R.id.obj, and that bean's
			// mUserDetailBean is passed to UserActivity as "user".
			ChatMsgBean msgBean = (ChatMsgBean) v.getTag(R.id.obj);
			if (msgBean==null) {
				return;
			}
			Bundle friendDetailArgs = new Bundle();
			friendDetailArgs.putParcelable("user", msgBean.mUserDetailBean);
			ActivityUtils.startActivity(activity, UserActivity.class, friendDetailArgs, false);
			break;
			
			/***文件传输***/
		case R.id.chat_file_rl_root:
			FileInfo fileInfo = (FileInfo) v.getTag(R.id.obj);
			if (fileInfo == null) {
				return;
			}
			openFile(fileInfo);
			break;
		case R.id.dialog_confirm_tv_confirm:
			// The dialog type is read from R.id.position; only type 16, the download prompt built
			// in handler case 1408, is handled.
			Integer what = (Integer) v.getTag(R.id.position);
			if (what==null) {
				return;
			}
			switch (what) {
			case 16:
				FileInfo file = (FileInfo) v.getTag(R.id.obj);
				if (file==null) {
					return;
				}
				DownloadHelper.startDownload(file);
				ToastUtil.showResId(activity, R.string.downloadprompt);
				break;
			}
			break;
		case R.id.item_chat_folder_ll_container:
			ChatMsgBean message = (ChatMsgBean) v.getTag(R.id.obj);
			if (message==null) {
				return;
			}
			openMessageFiles(message);
			break;
		default:
			break;
		}
	}
	
	private void sendMessage(){
		switch (chatBean.target_type) {
		case GROUP:
			sendGroupText(inputEditText.getText().toString());
			break;
		case FRIEND:
			sendFriendText(inputEditText.getText().toString());
			break;
		default:
			break;
		}
	}
	
	/**
	 * 发送好友文本消息
	 */
	protected void sendFriendText(final String content) {
		// The uuid is both the local msg_id and the request's uuid, which lets the response and
		// error handlers find the same stored message.
		final String uuid = FileUtils.generateUuid();
		final long date = System.currentTimeMillis();
		final long meiid = SessionManager.getInstance().getUid();
		
		RequestQueue queue = MyVolley.getRequestQueue();
		final Cloud619Entity entity = new Cloud619Entity();
		entity.meiid = meiid;
		entity.friend_meiid = chatBean.chat_id;
		entity.msg_content = content;
		entity.uuid = uuid;
		entity.date_added = date;
		entity.msg_type = MessageType.SEND_TEXT_MESSAGE;
		entity.deviceid = DeviceUtils.getDeviceId();
		
		GsonRequest<Cloud619Entity> request = new GsonRequest<Cloud619Entity>(1, ServerUrl.defaultUrl, Cloud619Entity.class,
				createFriendSendListener(), new RequestErrorListener(entity),entity) {
            @Override
            protected Map<String, String> getParams() {
                return entity.getParams();
            }
		};
		
		// The message joins the list at once with status 1, before any network traffic; the send
		// result later rewrites its stored status and a reload replaces this object.
		final ChatMsgBean msgBean = new ChatMsgBean();
		msgBean.mUserDetailBean = new UserDetailBean();
		msgBean.msg_id = uuid;
		msgBean.msg_status = 1;
		msgBean.meiid = meiid;
		msgBean.msg_type = MessageType.SEND_TEXT_MESSAGE;
		msgBean.msg_content = content;
		msgBean.date_added = date;
		msgBean.mUserDetailBean.faceurl = SessionManager.getInstance().getUserDetail().faceurl;
		if (messages==null) {
			messages = new ArrayList<ChatMsgBean>();
		}
		messages.add(msgBean);
		messageAdapter.notifyDataSetChanged(messages);
		scrollToBottom();
		inputEditText.setText("");
		taskExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				// A list size of 1 means this is the only message shown, so the conversation also
				// gets a new chat list entry.
				if (messages.size()==1) {
					//插入消息列表
					ChatDao.insertChatListItem(chatBean.target_type, meiid, chatBean.chat_id, chatBean.faceurl, content, date);
				}
				//插入聊天消息表
				ChatDao.insertChatMessage(activity, chatBean.target_type, msgBean.msg_type, meiid, chatBean.chat_id, meiid, content, uuid, msgBean.msg_status, date);
				// The request is queued only after insertChatMessage has run on this worker, so
				// the insert is done before the response or error handler updates the message by
				// uuid.
				queue.add(request);
				//复位未读消息
				ChatDao.resetUnreadCount(activity, meiid, chatBean.target_type, chatBean.chat_id);
			}
		});
	}
	
	/**
	 * On code 0 the stored message gets the server id, date and send_time; any other code sets
	 * status 3. Both paths write on the executor and then reload the list.
	 */
	private Response.Listener<Cloud619Entity> createFriendSendListener() {
        return new Response.Listener<Cloud619Entity>() {
            @Override
            public void onResponse(Cloud619Entity response) {
                handleSendResult(response);
            }

			
			/**发送结果处理**/
            public void handleSendResult(final Cloud619Entity result) {
            	if (result.getCode()==0) {
            		//消息持久化
            		taskExecutor.execute(new Runnable() {
            			
            			@Override
            			public void run() {
            				ChatDao.updateSentMessage(activity, chatBean.target_type, result.meiid, result.friend_meiid, result.uuid, result.id, result.date_added, result.send_time);
            				reloadMessages();
            			}
            		});
				}
            	else{
            		taskExecutor.execute(new Runnable() {
            			
            			@Override
            			public void run() {
            				ChatDao.updateMessageStatus(activity, result.meiid, chatBean.target_type, chatBean.chat_id, result.msg_type, result.uuid, 3, result.date_added);
            				reloadMessages();
            			}
            		});
				}
            }
        };
    }
	/**
	 * 发送群文本消息
	 */
	protected void sendGroupText(final String content) {
		// Same flow as sendFriendText but addressed by group_id through Cloud620Entity; date_added
		// is set on the entity after the request is built, which still counts because getParams
		// reads the entity when Volley builds the body.
		final String uuid = FileUtils.generateUuid();
		final long date = System.currentTimeMillis();
		final long meiid = SessionManager.getInstance().getUid();
		
		RequestQueue queue = MyVolley.getRequestQueue();
		final Cloud620Entity entity = new Cloud620Entity();
		entity.meiid = meiid;
		entity.group_id = chatBean.chat_id;
		entity.msg_content = content;
		entity.msg_type = MessageType.SEND_TEXT_MESSAGE;
		entity.deviceid = DeviceUtils.getDeviceId();
		entity.uuid = uuid;
		
		GsonRequest<Cloud620Entity> request = new GsonRequest<Cloud620Entity>(1, ServerUrl.defaultUrl, Cloud620Entity.class,
				createGroupSendListener(), new RequestErrorListener(entity),entity) {
            @Override
            protected Map<String, String> getParams() {
                return entity.getParams();
            }
		};
		
		final ChatMsgBean msgBean = new ChatMsgBean();
		msgBean.mUserDetailBean = new UserDetailBean();
		msgBean.msg_id = uuid;
		msgBean.msg_status = 1;
		msgBean.meiid = meiid;
		msgBean.msg_type = MessageType.SEND_TEXT_MESSAGE;
		msgBean.msg_content = content;
		msgBean.date_added = date;
		msgBean.mUserDetailBean.faceurl = SessionManager.getInstance().getUserDetail().faceurl;
		entity.date_added = date;
		if (messages==null) {
			messages = new ArrayList<ChatMsgBean>();
		}
		messages.add(msgBean);
		messageAdapter.notifyDataSetChanged(messages);
		scrollToBottom();
		inputEditText.setText("");
		taskExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				if (messages.size()==1) {
					//插入消息列表
					ChatDao.insertChatListItem(chatBean.target_type, meiid, chatBean.chat_id, chatBean.faceurl, content, date);
				}
				//插入聊天消息表
				ChatDao.insertChatMessage(activity, chatBean.target_type, msgBean.msg_type, meiid, chatBean.chat_id, meiid, content, uuid, msgBean.msg_status, date);
				queue.add(request);
				//复位未读消息
				ChatDao.resetUnreadCount(activity, meiid, chatBean.target_type, chatBean.chat_id);
			}
		});
	}
	
	/**
	 * 发送群共享文件
	 */
	protected void sendShareFileMessage(final String msg_content, String uuid, final long date_added) {
		// Posts the group message that announces a share once the share itself succeeded; it
		// reuses the share's uuid and time so the reply updates the message row inserted by
		// shareFilesToGroup. No list item is added here, since that happened when sharing started.
		final long meiid = SessionManager.getInstance().getUid();
		
		final Cloud620Entity entity = new Cloud620Entity();
		entity.meiid = meiid;
		entity.group_id = chatBean.chat_id;
		entity.msg_content = msg_content;
		entity.msg_type = MessageType.SEND_SHARE_FILE;
		entity.deviceid = DeviceUtils.getDeviceId();
		entity.uuid = uuid;
		
		GsonRequest<Cloud620Entity> request = new GsonRequest<Cloud620Entity>(1, ServerUrl.defaultUrl, Cloud620Entity.class,
				createGroupSendListener(), new RequestErrorListener(entity),entity) {
            @Override
            protected Map<String, String> getParams() {
                return entity.getParams();
            }
		};
		
		entity.date_added = date_added;
		MyVolley.getRequestQueue().add(request);
	}
	
	/**
	 * Same success and failure handling as the friend listener, plus a not_in_group toast when the
	 * server message equals that exact text.
	 */
	private Response.Listener<Cloud620Entity> createGroupSendListener() {
        return new Response.Listener<Cloud620Entity>() {
            @Override
            public void onResponse(Cloud620Entity response) {
                handleSendResult(response);
            }

			
			/**发送结果处理**/
            public void handleSendResult(final Cloud620Entity result) {
            	if (result.getCode()==0) {
            		//消息持久化
            		taskExecutor.execute(new Runnable() {
            			
            			@Override
            			public void run() {
            				ChatDao.updateSentMessage(activity, chatBean.target_type, result.meiid, result.group_id, result.uuid, result.id, result.date_added, result.send_time);
            				reloadMessages();
            			}
            		});
				}
            	else{
            		taskExecutor.execute(new Runnable() {
            			
            			@Override
            			public void run() {
            				ChatDao.updateMessageStatus(activity, result.meiid, chatBean.target_type, chatBean.chat_id, result.msg_type, result.uuid, 3, result.date_added);
            				reloadMessages();
            			}
            		});
            		// The check compares the literal server message text, so the toast depends on
            		// the server sending exactly this string.
            		if (chatBean.target_type==ChatTargetType.GROUP&&"不是群成员无法发送群消息！".equals(result.message)) {
    					ToastUtil.showText(activity, getString(R.string.not_in_group));
    				}
				}
            }
        };
    }

	@Override
	public void onXListLoadMore() {
		// Returns while a history query runs; when earliestDate is still 0, meaning no message has
		// been shown yet, it only stops the refresh indicator.
		if (loadingHistory) return;
		
		if (earliestDate==0) {
			messageListView.stopRefresh();
			return;
		}
		loadingHistory = true;
		taskExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				long meiid = SessionManager.getInstance().getUid();
				// Asks for 20 messages older than earliestDate; results holds the list at index 0
				// and a more-available flag at index 1, and a null result counts as no more.
				Object[] results = ChatDao.queryMessagesBefore(activity, meiid, chatBean.target_type, chatBean.chat_id, earliestDate, 20);
				List<ChatMsgBean> historyMessages = null;
				boolean isMore = false;
				if (results!=null) {
					historyMessages = (List<ChatMsgBean>) results[0];
					isMore = (boolean) results[1];
				}
				// hasMore is only lowered here, never raised, so once history runs out pull
				// refresh stays disabled.
				if(!isMore) hasMore = false;
				Message message = Message.obtain(uiHandler, 1305, historyMessages);
				message.sendToTarget();
			}
		});
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_chat_msg;
	}
	private void loadLatestMessages(){
		loadMessages(20);
	}

	private void reloadMessages(){
		loadMessages(pageSize);
	}
	/**
	 * Shared by the first load (20 messages) and every reload (pageSize messages); the result
	 * replaces the list through code 1281, and clearUnreadCount runs afterwards on the same
	 * worker.
	 */
	private void loadMessages(final int size) {
		taskExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				long meiid = SessionManager.getInstance().getUid();
				Object[] results = ChatDao.queryLatestMessages(activity, meiid, chatBean.target_type, chatBean.chat_id, size);
				List<ChatMsgBean> chatMessages = null;
				boolean isMore = false;
				if (results!=null) {
					chatMessages = (List<ChatMsgBean>) results[0];
					isMore = (boolean) results[1];
				}
				if(!isMore) hasMore = false;
				Message message = Message.obtain(uiHandler, 1281, chatMessages);
				message.sendToTarget();
				ChatDao.clearUnreadCount(SessionManager.getInstance().getUid(), chatBean.target_type, chatBean.chat_id);
			}
		});
	}

	/**
	 * Selecting the index equal to the count moves to the last row; an empty adapter is left
	 * alone.
	 */
	private void scrollToBottom() {
		if (messageAdapter.getCount()>0) {
			messageListView.setSelection(messageAdapter.getCount());
		}
	}
	
	private Observer notifyObserver = new Observer() {
		
		@Override
		public void update(Object value) {
			NotifyBean notifyBean = (NotifyBean) value;
			if (notifyBean==null) {
				return;
			}
			switch (notifyBean.type) {
			case MbkConstants.NOTIFY_TYPE_NEW_MSG:
				// Grows the window by one before reloading so the newest-N query still covers the
				// earliest message already shown. Example: with 40 shown, a new message makes the
				// reload ask for 41.
				pageSize++;
				reloadMessages();
				break;
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		active = false;
		// Detaches both observers so neither calls back into this fragment after it is destroyed.
		NotifyObserver.getInstance().detach(notifyObserver);
		if(uploadObserver!=null){
			UploadManager.getInstance().mObservers.detach(uploadObserver);
			uploadObserver = null;
		}
	}
	
	/**
	 * Uses the first, oldest message as the cursor for the next history page, then collects each
	 * distinct meiid whose profile is missing and asks for all of them in one request. Example:
	 * messages from 7, 7 and 9 without profiles give [7, 9].
	 */
	private void fetchMissingUsers() {
		if(messages==null||messages.size()==0) return;
		earliestDate = messages.get(0).date_added;
		List<Long> queryMeiids = null;
		
		for (int i = 0; i < messages.size(); i++) {
			ChatMsgBean msgBean = messages.get(i);
			
			if (msgBean.mUserDetailBean==null) {
				if (queryMeiids==null) {
					queryMeiids = new ArrayList<Long>();
				}
				if (!queryMeiids.contains(msgBean.meiid)) {
					queryMeiids.add(msgBean.meiid);
				}
			}
		}
		
		if (queryMeiids!=null) {
			requestUserDetails(queryMeiids);
		}
	}

	/**
	 * 查询缺少资料的用户
	 */
	protected void requestUserDetails(List<Long> queryMeiids) {
		RequestQueue queue = MyVolley.getRequestQueue();
		final Cloud626Entity entity = new Cloud626Entity();
		for (int i = 0; i < queryMeiids.size(); i++) {
			entity.addQueryUser(queryMeiids.get(i).longValue());
		}
		queue.add(new GsonRequest<Cloud626Entity>(1, ServerUrl.defaultUrl, Cloud626Entity.class,
				createUserQueryListener(), FileUtils.getErrorListener(activity, false), entity) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// meiid is filled in when Volley builds the request body, not when the entity is
				// created.
				entity.meiid = SessionManager.getInstance().getUid();
				return entity.getParams();
			}
		});
	}

	private Response.Listener<Cloud626Entity> createUserQueryListener() {
		return new Response.Listener<Cloud626Entity>() {
			@Override
			public void onResponse(Cloud626Entity response) {
				handleUserQueryResult(response);
			}

			public void handleUserQueryResult(final Cloud626Entity result) {
				// An empty or missing userlist ends the cycle; otherwise the users are saved and
				// the reload runs fetchMissingUsers again.
				if (result.userlist != null && result.userlist.size() != 0) {
					taskExecutor.execute(new Runnable() {

						@Override
						public void run() {
							ChatDao.saveUsers(result.userlist);
							reloadMessages();
						}
					});
				}
			}
		};
	}

	private long earliestDate;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result code 1284 shares files chosen from a device, targeting the first file's
		// yunbang_sn; 1285 sends files picked from the phone.
		if (resultCode==1284) {
			List<FileInfo> fileList = data.getParcelableArrayListExtra("list");
			if (fileList==null||fileList.size()==0) {
				return;
			}
			shareFilesToGroup(fileList.get(0).yunbang_sn, fileList);
		}
		else if (resultCode == 1285) {
			//手机本地图片选择
			List<FileInfo> fileList = data.getParcelableArrayListExtra("list");
			if (fileList==null||fileList.size()==0) {
				return;
			}
			sendLocalFilesToGroup(fileList);
		}
	}
	
	/**
	 * 手机本地图片发送
	 */
	private void sendLocalFilesToGroup(final List<FileInfo> fileList) {
		if (groupBean == null) {
			return;
		}
		final long currentTime = System.currentTimeMillis();
		final UserDetailBean userBean = SessionManager.getInstance().getUserDetail();
		final long meiid = userBean.meiid;

		final String shareId = FileUtils.generateUuid();
		final ChatMsgBean msgBean = new ChatMsgBean();
		msgBean.mUserDetailBean = new UserDetailBean();
		msgBean.msg_id = shareId;
		// Local uploads start at status 5 where device shares start at 1; the value is stored with
		// the share list, its files and the message.
		msgBean.msg_status = 5;
		msgBean.meiid = meiid;
		msgBean.msg_type = MessageType.SEND_SHARE_FILE;
		// The content is built before any upload, with no icon path, from the file count and the
		// current time.
		msgBean.msg_content = GroupMessageUtils.encodeGroupFiles(meiid, shareId, null, fileList.size(), currentTime, currentTime);
		msgBean.date_added = currentTime;
		msgBean.mUserDetailBean.faceurl = SessionManager.getInstance().getUserDetail().faceurl;
		if (messages == null) {
			messages = new ArrayList<ChatMsgBean>();
		}
		// pageSize grows by one so the next reload still covers this new message together with
		// everything shown before.
		pageSize++;
		/*********加入到共享聊天列表Adapter*********/
		msgBean.fileList = fileList;
		messages.add(msgBean);
		messageAdapter.notifyDataSetChanged(messages);
		scrollToBottom();
		
		/************将数据持久化*****************/
		taskExecutor.execute(new Runnable() {

			@Override
			public void run() {
				// 插入聊天文件消息表
				ChatDao.insertShareList(activity, meiid, groupBean.group_id, shareId, meiid, null,
						fileList.size(), currentTime, currentTime, 5);
				long timeAdded = System.currentTimeMillis();
				// Gives each file a distinct, increasing timestamp just after the current time.
				// Example: three files at time t become t+1, t+2 and t+3.
				for (int i = 0; i < fileList.size(); i++) {
					FileInfo fileInfo = fileList.get(i);
					timeAdded += 1;
					fileInfo.dateadded = timeAdded;
					fileInfo.datemodified = timeAdded;
				}
				ChatDao.insertShareFiles(activity, meiid,groupBean.group_id, shareId, meiid, fileList, groupBean.device_sn, 5);
				if (messages.size() == 1) {
					// 插入消息列表
					ChatDao.insertChatListItem(chatBean.target_type, meiid, chatBean.chat_id, chatBean.faceurl, msgBean.msg_content, currentTime);
				}
				// 插入聊天消息表
				ChatDao.insertChatMessage(activity, chatBean.target_type, msgBean.msg_type, meiid, chatBean.chat_id, meiid, msgBean.msg_content, shareId, msgBean.msg_status,
						currentTime);
				ChatDao.resetUnreadCount(activity, meiid, chatBean.target_type, chatBean.chat_id);
				// The upload tasks are stored before refreshShareUpload is called with the same
				// shareId; progress for that share is later matched by share id in
				// UploadProgressObserver.
				ChatDao.insertUploadTasks(activity, meiid, groupBean.device_sn, groupBean.group_id, shareId, fileList, 0, null);
				// 由上传管理添加任务
				UploadManager.getInstance().refreshShareUpload(meiid ,userBean.account_number, shareId);
				// 通知界面刷新
				reloadMessages();
			}
		});
	}

	/*****************************
	 * 群共享
	 **********************************/
	public void requestShareList() {
		if (groupBean==null) {
			return;
		}
		// Asks the group's device_sn for up to 100 shares; the entity carries uiHandler, whose
		// case 1025 routes the reply to handleShareListResponse by its class.
		Entity3901 entity3901 = new Entity3901();
		entity3901.meiid = SessionManager.getInstance().getUid();
		entity3901.querynums = 100;
		entity3901.group_id = groupBean.group_id;
		entity3901.setHandler(uiHandler);
		entity3901.setDeviceSn(groupBean.device_sn);
		entity3901.setResType(1032);
		SendCompareProtocolTask task = new SendCompareProtocolTask(entity3901);
		taskExecutor.execute(task);
	}
	
	private void handleShareListResponse(Entity3901 responseEntity3901) {
		messageListView.stopRefresh();
		if(responseEntity3901.getCode()!=0) return;
		
		if (responseEntity3901.sharelist==null||responseEntity3901.sharelist.size() == 0) {
			return;
		}
		// Each returned share gets its own file requests, then the list is reloaded and the share
		// list requested again; the cycle ends only when a reply has a non-zero code or no shares.
		for (int i = 0; i < responseEntity3901.sharelist.size(); i++) {
			String share_id = responseEntity3901.sharelist.get(i).share_id;
			requestShareFiles(share_id);
		}
		reloadMessages();
		requestShareList();
	}
	
	/**
	 * 获取分享文件列表
	 */
	public void requestShareFiles(String share_id) {
		if (groupBean==null) {
			return;
		}
		long meiid = SessionManager.getInstance().getUid();
		String group_id = groupBean.group_id;
		Entity3903 entity = new Entity3903();
		entity.meiid = meiid;
		entity.group_id = group_id;
		entity.share_id = share_id;
		entity.setDeviceSn(groupBean.device_sn);
		// Files are fetched 50 at a time for each share.
		entity.querynums = 50;
		entity.setHandler(uiHandler);
		entity.setResType(1032);
		SendCompareProtocolTask task = new SendCompareProtocolTask(entity);
		taskExecutor.execute(task);
	}
	
	private void handleShareFilesResponse(Entity3903 responseEntity) {
		messageListView.stopRefresh();
		if (responseEntity.getCode()!=0) return;

		int fileNum = 0;
		if (responseEntity.filelist != null) {
			fileNum = responseEntity.filelist.size();
		}
		if (fileNum > 0) {
			reloadMessages();
		}
		// A full page means more may remain, so the next request is sent; a short page marks the
		// share as loaded with state 0. Example: 50 of 50 asks again, 12 of 50 stops.
		if (fileNum == responseEntity.querynums) {// 如果本次给定的数量等于返回的数量，即数据未到头，继续发送请求
			requestShareFiles(responseEntity.share_id);
		}
		else{
			//表示该群共享数据加载完成
			ChatDao.updateShareLoadState(activity, responseEntity.meiid, responseEntity.group_id, responseEntity.share_id, 0);
		}
	}
	

	/**
	 * 共享文件到群信息
	 */
	public void shareFilesToGroup(final String sn, final List<FileInfo> fileList) {
		if (groupBean==null) {
			return;
		}
		final long currentTime = System.currentTimeMillis();
		final long meiid = SessionManager.getInstance().getUid();
		final String uuid = FileUtils.generateUuid();
		// With this flag set, handleResponse and handleEntityStatus call resetBus when the entity
		// comes back.
		Entity3907 entity = new Entity3907();
		entity.setShowNetReqDialog(true);
		entity.meiid = SessionManager.getInstance().getUid();
		entity.group_id = chatBean.chat_id;
		entity.file_list = fileList;

		entity.setHandler(uiHandler);
		entity.setDeviceSn(sn);
		entity.setResType(1032);
		entity.date_added = currentTime;
		entity.msgTime = currentTime;
		// UUID作为消息标示和共享id
		entity.uuid = uuid;
		entity.share_id = uuid;

		final ChatMsgBean msgBean = new ChatMsgBean();
		msgBean.mUserDetailBean = new UserDetailBean();
		msgBean.msg_id = uuid;
		msgBean.msg_status = 1;
		msgBean.meiid = meiid;
		msgBean.msg_type = MessageType.SEND_SHARE_FILE;
		msgBean.msg_content = GroupMessageUtils.encodeGroupFiles(entity.meiid, uuid, null, fileList.size(), currentTime,
				currentTime);
		msgBean.date_added = currentTime;
		msgBean.mUserDetailBean.faceurl = SessionManager.getInstance().getUserDetail().faceurl;
		if (messages == null) {
			messages = new ArrayList<ChatMsgBean>();
		}
		pageSize++;
		/*********加入到共享聊天列表Adapter*********/
		msgBean.fileList = fileList;
		messages.add(msgBean);
		messageAdapter.notifyDataSetChanged(messages);
		scrollToBottom();
		/************将数据持久化*****************/
		taskExecutor.execute(new Runnable() {

			@Override
			public void run() {
				// 插入聊天文件消息表
				ChatDao.insertShareList(activity, meiid, groupBean.group_id, uuid, meiid, null,
						fileList.size(), currentTime, currentTime, 1);
				long timeAdded = System.currentTimeMillis();
				for (int i = 0; i < fileList.size(); i++) {
					FileInfo fileInfo = fileList.get(i);
					timeAdded += 1;
					fileInfo.dateadded = timeAdded;
					fileInfo.datemodified = timeAdded;
				}
				// The files are stored under the first file's yunbang_sn, with status 1 matching
				// the message.
				ChatDao.insertShareFiles(activity, meiid,groupBean.group_id, uuid, meiid, fileList, fileList.get(0).yunbang_sn, 1);
				if (messages.size() == 1) {
					// 插入消息列表
					ChatDao.insertChatListItem(chatBean.target_type, meiid, chatBean.chat_id, chatBean.faceurl,
							msgBean.msg_content, currentTime);
				}
				// 插入聊天消息表
				ChatDao.insertChatMessage(activity, chatBean.target_type, msgBean.msg_type, meiid, chatBean.chat_id, meiid,
						msgBean.msg_content, uuid, msgBean.msg_status, currentTime);
				ChatDao.resetUnreadCount(activity, meiid, chatBean.target_type, chatBean.chat_id);
				// The share entity is sent only after all local rows are written, so
				// handleShareFileResponse can update the message by uuid on failure.
				ClientConnectFactory.getInstance().sendEntity(entity);
			}
		});
	}

	public void handleShareFileResponse(final Entity3907 entity) {
		// On failure the server's code and message are shown, and the pending share message is set
		// to status 3 at its original msgTime.
		if (entity.getCode() != 0) {
			ToastUtil.showText(activity, FileUtils.getErrorMessageWithDetail(activity, entity.getCode(), entity.getMessage()));
			taskExecutor.execute(new Runnable() {
				
				@Override
				public void run() {
					ChatDao.updateMessageStatus(activity, entity.meiid, ChatTargetType.GROUP, entity.group_id, MessageType.SEND_SHARE_FILE, entity.uuid, 3, entity.msgTime);
					reloadMessages();
				}
			});
			return;
		}
		// On success the server's icon_path, file_count and dates are packed into the message
		// content, then the group message is posted under the same uuid.
		String msg_content = GroupMessageUtils.encodeGroupFiles(entity.meiid, entity.share_id,
				entity.icon_path, entity.file_count, entity.date_added, entity.date_modified);
		// 发送共享消息
		sendShareFileMessage(msg_content, entity.uuid, entity.msgTime);
	}
	/**
	 * Entry for handler case 1025; entities other than 3907, 3901 and 3903 are ignored after the
	 * optional resetBus.
	 */
	protected void handleResponse(IEntity responseEntity) {
		if(responseEntity.isShowNetReqDialog()) resetBus();
		if (responseEntity instanceof Entity3907) {
			handleShareFileResponse((Entity3907) responseEntity);
		}
		else if (responseEntity instanceof Entity3901) {
			handleShareListResponse((Entity3901) responseEntity);
		}
		else if (responseEntity instanceof Entity3903) {
			handleShareFilesResponse((Entity3903) responseEntity);
		}
	}


	/**
	 * Entry for handler case 1026. With status 8, subfunction 3001 is resent and others show a
	 * timeout tip; without it, subfunction 3603 shows the tip and others are resent.
	 */
	protected void handleEntityStatus(IEntity entity) {
		if(entity.isShowNetReqDialog()) resetBus();
		if (entity.containStatus(8)) {
			if (entity.getSubfunction() != 3001) {
				DownloadHelper.showTimeoutTip(activity, entity);
			} else {
				DownloadHelper.resendEntity(entity);
			}
		} else {
			if (entity.getSubfunction() != 3603)
				DownloadHelper.resendEntity(entity);
			else {
				DownloadHelper.showTimeoutTip(activity, entity);
			}
		}
	}

	
	@Override
	public void onVisible(){
		super.onVisible();
		// Each time the fragment becomes visible the conversation's unread count is cleared and
		// the host's panel is hidden.
		markRead();
		chatActivity.setPanelVisibility(View.GONE);
	}

	public void onHide() {
	}

	public void markRead() {
		taskExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				//复位未读消息
				ChatDao.clearUnreadCount(SessionManager.getInstance().getUid(), chatBean.target_type, chatBean.chat_id);
			}
		});
	}
	/**
	 * 显示共享空间
	 */
	public void showShareSpace(){
		// Slides the share panel 60 dp to the right over 500 ms, only from its rest position; no
		// code here moves it back.
		if(shareSpaceLayout.getTranslationX()!=0) return;
		ObjectAnimator animator = ObjectAnimator.ofFloat(shareSpaceLayout, "translationX", new float[]{DensityUtils.dp2px(60.0F)});
		animator.setDuration(500);
		animator.start();
	}
	/**
	 * Handles Volley failures for both send paths; the stored message is found by the meiid,
	 * msg_type, uuid and date_added carried in the request entity.
	 */
	private class RequestErrorListener implements Response.ErrorListener{
		private AProtocol request;

		public RequestErrorListener(AProtocol request) {
			this.request = request;
		}
		
		@Override
		public void onErrorResponse(VolleyError error) {
			FileUtils.showVolleyError(activity, error);
			// Network failure marks the pending message as 3. This runs on Volley's callback, and
			// a reload then refreshes the list.
			if (request instanceof Cloud620Entity) {
				/**群聊网络异常**/
				Cloud620Entity entity = (Cloud620Entity) request;
				ChatDao.updateMessageStatus(activity, entity.meiid, chatBean.target_type, chatBean.chat_id, entity.msg_type, entity.uuid, 3, entity.date_added);
				ChatDao.resetUnreadCount(activity, entity.meiid, chatBean.target_type, chatBean.chat_id);
			}
			else if (request instanceof Cloud619Entity) {
				/**好友网络异常**/
				Cloud619Entity entity = (Cloud619Entity) request;
				ChatDao.updateMessageStatus(activity, entity.meiid, chatBean.target_type, chatBean.chat_id, entity.msg_type, entity.uuid, 3, entity.date_added);
				ChatDao.resetUnreadCount(activity, entity.meiid, chatBean.target_type, chatBean.chat_id);
			}
			reloadMessages();
		}
	}
	/*******************打开文件**************/
	private void openFile(FileInfo file){
		// Images and videos open in a gallery spanning every media file in the loaded messages;
		// other files go to openOrDownloadFile, which receives uiHandler.
		if (FileUtils.isImageOrVideoType(file.mediatype)) {
			List<FileInfo> fileInfos = collectMediaFiles();
			List<FileInfo> mediaList = BrowseFileActivity.browseFileList;
			// browseFileList is a static list on BrowseFileActivity, so it is emptied and refilled
			// here before each launch.
			mediaList.clear();
			int position = 0;
			for (int i = 0; i < fileInfos.size(); i++) {
				FileInfo fileItem = fileInfos.get(i);
				if (FileUtils.isImageOrVideoType(fileItem.mediatype)) {
					mediaList.add(fileItem);
					// The position is found by object identity, so the clicked FileInfo must be
					// the same instance held in a message's fileList. Example: media files A, B
					// and C with B clicked give position 1.
					if(file==fileItem){
						position = mediaList.size()-1;
					}
				}
			}
			Bundle args = new Bundle();
			args.putInt("position", position);
			args.putString("fileName", file.filename);
			args.putInt("ShowMode", 1);
			ActivityUtils.startActivity(activity, BrowseFileActivity.class, args, 1, false);
		}
		else{
			FileUtils.openOrDownloadFile(activity, uiHandler, file);
		}
	}
	
	/**
	 * 收集消息中的所有媒体文件
	 */
	private List<FileInfo> collectMediaFiles(){
		// Returns null, not an empty list, when no messages are loaded.
		if(messages==null||messages.size()==0) return null;
		
		List<FileInfo> fileInfos = new ArrayList<FileInfo>();
		for (int i = 0; i < messages.size(); i++) {
			ChatMsgBean msg = messages.get(i);
			if(msg.fileList!=null&&msg.fileList.size()!=0){
				for (int j = 0; j < msg.fileList.size(); j++) {
					FileInfo fileInfo = msg.fileList.get(j);
					if (FileUtils.isImageOrVideoType(fileInfo.mediatype)) {
						fileInfos.add(fileInfo);
					}
				}
			}
		}
		return fileInfos;
	}
	
	/**
	 * 打开聊天列表中文件列表
	 */
	private void openMessageFiles(final ChatMsgBean message){
		if(message.fileList==null||message.fileList.size()==0) return;
		
		// A single real file (is_file 1) opens directly; anything else opens ShareDetailActivity
		// only for SHARE_FILE messages, and other types do nothing.
		if(message.fileList.size()==1&&message.fileList.get(0).is_file==1){
			FileInfo fileInfo = message.fileList.get(0);
			openFile(fileInfo);
		}
		else{
			if (message.msg_type.getValue() == MessageType.SHARE_FILE.getValue()) {
				final long meiid = SessionManager.getInstance().getUid();
				taskExecutor.execute(new Runnable() {
					
					@Override
					public void run() {
						// Decoding and the database save run on the worker; content that fails to
						// decode ends the action silently.
						GroupParentFilesBean decodeGroupFiles = GroupMessageUtils.decodeGroupFiles(message.msg_content);
						if(decodeGroupFiles==null) return;
						
						ChatDao.saveGroupParentFiles(activity, meiid, chatBean.chat_id, decodeGroupFiles);
						
						Bundle args = new Bundle();
						args.putParcelable("GroupParentFilesBean", decodeGroupFiles);
						args.putParcelable("GroupBean", groupBean);
						ActivityUtils.startActivity(activity, ShareDetailActivity.class, args, false);
					}
				});
			}
		}
	}
	
	/**
	 * Runs on whichever thread notifies UploadManager's observers, so it only finds the matching
	 * row and posts code 1319, leaving view changes to the main thread. It ignores other groups,
	 * blank ids and values that are not Entity3160, and stops at the first row whose progress bean
	 * has the share id.
	 */
	public class UploadProgressObserver implements Observer{

		@Override
		public void update(Object value) {
			if (value instanceof Entity3160) {
				Entity3160 entity3160 = (Entity3160) value;
				if(TextUtils.isEmpty(entity3160.group_id)||TextUtils.isEmpty(entity3160.share_id))return;
				if(!entity3160.group_id.equals(chatBean.chat_id)) return;
				if(messages==null||messages.size()==0) return;
				
				for (int i = 0; i < messages.size(); i++) {
					ChatMsgBean item = messages.get(i);
					if(item.mProgressBean!=null&&entity3160.share_id.equals(item.mProgressBean.shareId)){
						Logger.debug("ChatMsgFragment", "更新listview的item：");
						Message msg = Message.obtain(uiHandler, 1319, i, 0, item.mProgressBean);
						msg.sendToTarget();
						return;
					}
				}
			}
		}
		
	}
}
