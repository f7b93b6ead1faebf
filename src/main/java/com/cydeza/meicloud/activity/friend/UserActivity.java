/*
 * Shows one user's profile, taken from the "user" Parcelable extra, and lets the viewer add or
 * delete them as a friend, edit a remark or open a chat. Profile data reaches the screen through
 * one path: background lookups in ChatDao or server responses post message 1281 to the handler,
 * which replaces userDetail and redraws through showUserInfo. Each network action builds a Cloud
 * entity, fills its fields inside getParams when Volley asks for the body, and posts it to
 * ServerUrl.defaultUrl. Database writes run on ExecutorPools.getPool2(), off the main thread.
 */
package com.cydeza.meicloud.activity.friend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.group.ChatActivity;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.ChatBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.constant.ChatTargetType;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.dialog.InputDialog;
import com.cydeza.meicloud.dialog.MoreFriendDialog;
import com.cydeza.meicloud.imgload.ImageLoader2;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.DateUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.protocol.model.Cloud610Entity;
import com.cydeza.meicloud.protocol.model.Cloud611Entity;
import com.cydeza.meicloud.protocol.model.Cloud622Entity;
import com.cydeza.meicloud.protocol.model.Cloud626Entity;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 用户详情
 * 
 */
public class UserActivity extends BaseTitleAct implements View.OnClickListener {

	/**
	 * Kept so the anonymous listeners and dialogs below can reach the activity without qualifying
	 * this.
	 */
	private Context context = this;
	/**
	 * Shared by every method here and replaced whenever the handler receives a non-null
	 * UserDetailBean. onCreate guarantees it is non-null before any view work starts.
	 */
	private UserDetailBean userDetail;
	/**
	 * Receives results posted from background threads and applies them on the thread that created
	 * it. Messages that arrive once isRunning is false are dropped, so late responses do not touch
	 * the views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!UserActivity.this.isRunning) {
				return;
			}
			switch (msg.what) {
			case 1281:
				// A null bean, for example from a friend lookup that found no row, leaves the
				// current userDetail and display unchanged.
				UserDetailBean user = (UserDetailBean) msg.obj;
				if (user != null) {
					userDetail = user;
					showUserInfo();
				}
				break;
			}
		}
	};

	private ImageView faceImage;
	private TextView usernameText, useridText, remarkText;
	private LinearLayout friendLayout;
	private Button addButton;
	private View moreView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initView and initData, since both depend on userDetail. A missing extra
		// closes the screen at once.
		readUserFromIntent();
		if (userDetail == null) {
			Logger.debug("UserActivity", "获取到的用户信息对象为空");
			finish();
			return;
		}
		initView();
		initData();
		bindClickListeners();
	}

	/**
	 * 从intent读取用户信息
	 */
	private void readUserFromIntent() {
		userDetail = (UserDetailBean) getIntent().getParcelableExtra("user");
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_user);
		initStatusBarDarkFont();
		faceImage = (ImageView) findViewById(R.id.user_iv_face);
		usernameText = (TextView) findViewById(R.id.user_tv_username_value);
		useridText = (TextView) findViewById(R.id.user_tv_userid_value);
		addButton = (Button) findViewById(R.id.user_btn_add);
		friendLayout = (LinearLayout) findViewById(R.id.user_ll_friend);
		moreView = findViewById(R.id.user_iv_more);
		remarkText = (TextView) findViewById(R.id.user_tv_remark);
	}

	@Override
	public void initData() {
		// For friends the first draw waits until the table lookup posts back through the handler.
		// Non-friends are drawn immediately from the intent data.
		if (userDetail.is_friend == 1) {// 是好友，直接从表读取好友详情
			loadFriendDetail();
		} else {
			showUserInfo();
		}
	}

	/**
	 * Picks one of three layouts. The signed-in user's own profile hides both the friend section
	 * and the more button. A friend gets the add date, the remark and the more button. Anyone else
	 * gets only the add button.
	 */
	private void showUserInfo() {
		ImageLoader2.getInstance().loadHeadIcon(this, userDetail.faceurl,
				faceImage);
		FileUtils.setTextSafe(usernameText, userDetail.username);
		FileUtils.setTextSafe(useridText, userDetail.account_number);

		long uid = SessionManager.getInstance().getUid();
		if (userDetail.meiid == uid) {// 是自己
			friendLayout.setVisibility(View.GONE);
			moreView.setVisibility(View.GONE);
		} else if (userDetail.is_friend == 1) {
			friendLayout.setVisibility(View.VISIBLE);
			addButton.setVisibility(View.GONE);

			String addTime = DateUtils.parseTime(userDetail.friend_time,
					getString(R.string.date_format_ymd));
			FileUtils.setTextSafe((TextView) findViewById(R.id.user_tv_addtime),
					addTime);

			moreView.setVisibility(View.VISIBLE);
			showRemark();
		} else {
			friendLayout.setVisibility(View.GONE);
			addButton.setVisibility(View.VISIBLE);
			moreView.setVisibility(View.GONE);
		}
	}

	public void showRemark() {
		// A null remark still shows the label followed by the colon and an empty value.
		String remark = String.format("%s：%s", getString(R.string.remark),
				userDetail.remark == null ? "" : userDetail.remark);
		remarkText.setText(remark);
	}

	private void bindClickListeners() {
		findViewById(R.id.activity_iv_back).setOnClickListener(this);
		findViewById(R.id.user_btn_add).setOnClickListener(this);
		findViewById(R.id.user_btn_send).setOnClickListener(this);
		findViewById(R.id.user_rl_remark).setOnClickListener(this);
		moreView.setOnClickListener(this);
	}

	/**
	 * Runs on every return to the screen, not just the first, so the profile is refreshed from the
	 * server each time. The response is saved locally and redrawn through the handler.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		List<Long> queryids = new ArrayList<Long>();
		queryids.add(userDetail.meiid);
		queryUsers(queryids);
	}

	/**
	 * Also handles clicks from MoreFriendDialog and InputDialog, because both are built with this
	 * activity as their listener. That is why their button ids appear in this switch.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_iv_back://返回
			finish();
			break;
		case R.id.user_btn_add://添加好友
			addFriend();
			break;
		case R.id.user_btn_send://发送消息
			ChatBean chat = new ChatBean();
			// The chat is keyed by the user's meiid as a string. Its title is the remark when it
			// is non-empty, otherwise the username.
			chat.chat_id = "" + userDetail.meiid;
			chat.target_type = ChatTargetType.FRIEND;
			if (TextUtils.isEmpty(userDetail.remark)) {
				chat.name = userDetail.username;
			} else {
				chat.name = userDetail.remark;
			}
			chat.faceurl = userDetail.faceurl;
			Bundle bundle = new Bundle();
			bundle.putParcelable("ChatBean", chat);
			ActivityUtils.startActivity(this, ChatActivity.class, bundle,false);
			break;
		case R.id.user_iv_more://更多设置
			// Passes mode 2 to the dialog when meiid equals 10086 and mode 1 for everyone else.
			new MoreFriendDialog(context, userDetail.meiid == 10086l ? 2 : 1,
					this).show();
			break;
		case R.id.dialog_more_friend_btn_delete://删除好友
			deleteFriend();
			break;
		case R.id.user_rl_remark:
		case R.id.dialog_more_friend_btn_remark://备注
			showRemarkDialog();
			break;
		case R.id.dialog_input_confirm://确认备注修改
			// InputDialog hands back the typed text as a tag under R.id.obj on the confirm view.
			String remark = (String) v.getTag(R.id.obj);
			updateRemark(remark);
			break;
		}
	}
	private void showRemarkDialog(){
		String title = getString(R.string.add_remark);
		String content = userDetail.remark;
		new InputDialog(context, this).showInput(title, content);
	}
	/** 添加好友 */
	protected void addFriend() {
		showNetReqDialog();
		RequestQueue queue = MyVolley.getRequestQueue();
		final Cloud610Entity entity = new Cloud610Entity();
		GsonRequest<Cloud610Entity> request = new GsonRequest<Cloud610Entity>(
				Method.POST, ServerUrl.defaultUrl, Cloud610Entity.class,
				addFriendListener(), addFriendErrorListener(), entity) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Filled here, when Volley builds the request body, so the current session uid is
				// read at send time.
				entity.meiid = SessionManager.getInstance().getUid();
				entity.friend_meiid = userDetail.meiid;
				return entity.getParams();
			}
		};
		queue.add(request);
	}

	private Response.Listener<Cloud610Entity> addFriendListener() {
		return new Response.Listener<Cloud610Entity>() {
			@SuppressLint("StringFormatMatches")
			@Override
			public void onResponse(final Cloud610Entity response) {
				hideNetReqDialog();
				if (response.getCode() == 0) {// 添加好友成功
					ToastUtil.showText(context, getString(R.string.add_success));
					// On success the friend row and a chat entry are written first.
					// loadFriendDetail then re-reads the stored friend and redraws the screen as a
					// friend.
					ExecutorPools.getPool2().execute(new Runnable() {
						@Override
						public void run() {
							ChatDao.saveFriend(response.meiid,
									response.friend_meiid);
							ChatDao.saveChat(ChatTargetType.FRIEND,
									response.meiid,
									"" + response.friend_meiid,
									userDetail.faceurl, "",
									System.currentTimeMillis());
							loadFriendDetail();
						}
					});
				} else {
					ToastUtil.showText(context,
							getString(R.string.error_code_msg,
							response.getCode(), response.getMessage()));
				}
			}
		};
	}

	public Response.ErrorListener addFriendErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network failures only clear the dialog and report the error, leaving local data
				// unchanged.
				hideNetReqDialog();
				FileUtils.showVolleyError(context, error);
			}
		};
	}

	/** 删除好友 */
	protected void deleteFriend() {
		showNetReqDialog();
		RequestQueue queue = MyVolley.getRequestQueue();
		final Cloud611Entity entity = new Cloud611Entity();
		GsonRequest<Cloud611Entity> request = new GsonRequest<Cloud611Entity>(
				Method.POST, ServerUrl.defaultUrl, Cloud611Entity.class,
				deleteFriendListener(), deleteFriendErrorListener(), entity) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				entity.meiid = SessionManager.getInstance().getUid();
				entity.friend_meiid = userDetail.meiid;
				return entity.getParams();
			}
		};
		queue.add(request);
	}

	private Response.Listener<Cloud611Entity> deleteFriendListener() {
		return new Response.Listener<Cloud611Entity>() {
			@SuppressLint("StringFormatMatches")
			@Override
			public void onResponse(Cloud611Entity response) {
				hideNetReqDialog();
				if (response.getCode() == 0) {// 删除好友成功
					// The success toast appears at once, while the local delete and the closing of
					// the screen happen afterwards on the background pool.
					ExecutorPools.getPool2().execute(new Runnable() {
						@Override
						public void run() {
							ChatDao.deleteFriend(SessionManager.getInstance().getUid(),
									userDetail.meiid);
							finish();
						}
					});
					ToastUtil.showText(context,
							getString(R.string.delete_success));
				} else {
					ToastUtil.showText(context,
							getString(R.string.error_code_msg,
							response.getCode(), response.getMessage()));
				}
			}
		};
	}

	public Response.ErrorListener deleteFriendErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideNetReqDialog();
				FileUtils.showVolleyError(context, error);
			}
		};
	}

	/** 修改备注 */
	protected void updateRemark(final String remark) {
		showNetReqDialog();
		RequestQueue queue = MyVolley.getRequestQueue();
		final Cloud622Entity entity = new Cloud622Entity();
		GsonRequest<Cloud622Entity> request = new GsonRequest<Cloud622Entity>(
				Method.POST, ServerUrl.defaultUrl, Cloud622Entity.class,
				updateRemarkListener(), updateRemarkErrorListener(), entity) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				entity.meiid = SessionManager.getInstance().getUid();
				entity.friend_meiid = userDetail.meiid;
				// The remark is captured from the dialog text and sent as-is, so an empty string
				// is sent unchanged.
				entity.remark = remark;
				return entity.getParams();
			}
		};
		queue.add(request);
	}

	private Response.Listener<Cloud622Entity> updateRemarkListener() {
		return new Response.Listener<Cloud622Entity>() {
			@SuppressLint("StringFormatMatches")
			@Override
			public void onResponse(final Cloud622Entity response) {
				hideNetReqDialog();
				if (response.getCode() == 0) {
					// The local table and the screen both take the remark echoed by the server,
					// not the text that was typed. The database write runs in parallel with the
					// redraw.
					ExecutorPools.getPool2().execute(new Runnable() {
						@Override
						public void run() {
							ChatDao.updateFriendRemark(SessionManager.getInstance().getUid(),
									userDetail.meiid, response.remark);
						}
					});
					userDetail.remark = response.remark;
					showRemark();
				} else {
					ToastUtil.showText(context,
							getString(R.string.error_code_msg,
							response.getCode(), response.getMessage()));
				}
			}
		};
	}

	public Response.ErrorListener updateRemarkErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideNetReqDialog();
				FileUtils.showVolleyError(context, error);
			}
		};
	}

	/**
	 * Reads the stored friend record in the background and posts it to the handler, which ignores
	 * a null result.
	 */
	private void loadFriendDetail() {
		ExecutorPools.getPool2().execute(new Runnable() {
			@Override
			public void run() {
				UserDetailBean friend = ChatDao
						.getFriend(SessionManager.getInstance().getUid(), userDetail.meiid);
				Message.obtain(handler, 1281, friend)
						.sendToTarget();
			}
		});
	}

	protected void queryUsers(List<Long> queryids) {
		RequestQueue queue = MyVolley.getRequestQueue();
		final Cloud626Entity entity = new Cloud626Entity();
		// Each id becomes one query entry; onResume always passes a single id.
		for (int i = 0; i < queryids.size(); i++) {
			entity.addQueryUser(queryids.get(i));
		}
		// Errors go to the shared FileUtils listener with false; no request dialog is shown for
		// this refresh.
		GsonRequest<Cloud626Entity> request = new GsonRequest<Cloud626Entity>(
				Method.POST, ServerUrl.defaultUrl, Cloud626Entity.class,
				queryUserListener(), FileUtils.getErrorListener(context, false),
				entity) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				entity.meiid = SessionManager.getInstance().getUid();
				return entity.getParams();
			}
		};
		queue.add(request);
	}

	private Response.Listener<Cloud626Entity> queryUserListener() {
		return new Response.Listener<Cloud626Entity>() {
			@Override
			public void onResponse(final Cloud626Entity response) {
				// An empty or missing list ends the refresh without changing the screen or the
				// local tables.
				if (response.userlist == null || response.userlist.size() == 0) {
					return;
				}
				ExecutorPools.getPool2().execute(new Runnable() {
					@Override
					public void run() {
						// Every returned user is stored first, but only the first entry is
						// displayed. This matches the single id that onResume sends.
						ChatDao.saveUsers(response.userlist);
						UserDetailBean friend = response.userlist.get(0);
						Message.obtain(handler, 1281,
								friend).sendToTarget();
					}
				});
			}
		};
	}

}
