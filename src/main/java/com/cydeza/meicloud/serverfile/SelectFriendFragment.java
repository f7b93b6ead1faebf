/*
 * Shows the user's friends as a checkable list, lets the user search them and pick several, and
 * passes the picked users to the host activity through UserListCallback when confirm is pressed.
 * Friend lists are read from ChatDao on a pool thread and posted to the handler, which replaces
 * friends and reapplies checks from selectedUsers, so picks carry over between the full list and
 * search results. At start a 612 request fetches friend changes since the last stored time, writes
 * them to ChatDao and reloads. Users whose meiid is in the host's getUserIds list are shown
 * disabled and cannot be toggled. The host must implement UserListCallback, because initData and
 * confirm call listener directly.
 */
package com.cydeza.meicloud.serverfile;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.UserAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.FriendBean;
import com.cydeza.meicloud.bean.SearchUserBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.callback.UserListCallback;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.protocol.model.Cloud612Entity;
import com.cydeza.meicloud.util.AppPreferences;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.SoftKeyboardWatcher;
import com.cydeza.meicloud.util.ViewAnimUtils;
import com.cydeza.meicloud.views.HeadHScrollView;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectFriendFragment extends BaseFragment implements View.OnClickListener {

	private ListView listView;
	/**
	 * List currently shown, either all friends or search results; null until the first load is
	 * posted, so the adapter starts with null.
	 */
	private List<UserDetailBean> friends;
	private HeadHScrollView headScrollView;
	private View operateContainer;
	private Button confirmButton;
	private ImageView searchIcon;
	private EditText searchEdit;
	private UserAdapter adapter;
	/**
	 * Picked users in pick order, created on the first toggle; backspace removes its last element.
	 */
	private List<UserDetailBean> selectedUsers;
	private UserListCallback listener;
	/**
	 * Time of the last handled backspace, used to ignore a repeat within 100 ms.
	 */
	private long lastDeleteTime;
	/**
	 * Ids supplied by the host; matching friends are disabled in the list and skipped by
	 * toggleSelect.
	 */
	private List<Long> friendMeiIds;

	@Override
	public int getLayoutId() {
		return R.layout.fragment_select_friend;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// listener stays null when the host does not implement the callback.
		if (context instanceof UserListCallback) {
			listener = (UserListCallback) context;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
		initData();
		bindListeners();
	}

	private void initViews() {
		listView = (ListView) rootView.findViewById(R.id.select_friend_list_view);
		headScrollView = (HeadHScrollView) rootView.findViewById(R.id.select_friend_head_scroll_view);
		operateContainer = rootView.findViewById(R.id.select_friend_fl_operate_container);
		confirmButton = (Button) rootView.findViewById(R.id.select_friend_btn_confirm);
		searchIcon = (ImageView) rootView.findViewById(R.id.select_friend_iv_search);
		searchEdit = (EditText) rootView.findViewById(R.id.select_friend_et);
	}

	private void initData() {
		adapter = new UserAdapter(activity, friends, this);
		adapter.setCheckModel(true);
		listView.setAdapter(adapter);
		// Must be set before loadFriends, whose worker reads it to disable entries.
		friendMeiIds = listener.getUserIds();
		// The request is asynchronous, so loadFriends shows the cached local friends at once and
		// the response handler reloads after syncing.
		requestFriendList();
		loadFriends();
	}

	private void loadFriends() {
		ExecutorPools.getPool2().execute(new Runnable() {
			@Override
			public void run() {
				// Runs on a pool thread so the database read stays off the UI thread.
				List<UserDetailBean> fs = ChatDao.getFriends(SessionManager.getInstance().getUid());
				if (friendMeiIds != null && friendMeiIds.size() > 0 && fs != null && fs.size() > 0) {
					UserDetailBean ud;
					for (int i = 0; i < fs.size(); i++) {
						ud = fs.get(i);
						if (friendMeiIds.contains(ud.meiid)) {
							ud.checkEnable = false;
						}
					}
				}
				// What 1281 marks the full list, not search results; the list is handed to the
				// handler for the view updates.
				Message.obtain(handler, 1281, fs).sendToTarget();
			}
		});
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1281:
					// The beans come from a fresh DAO read, so refreshChecked restores the check
					// marks from selectedUsers by equals; the full list clears the search label
					// and keyword.
					friends = (List<UserDetailBean>) msg.obj;
					adapter.mSimpleGroupName = null;
					adapter.mKeyword = null;
					refreshChecked();
					adapter.notifyDataSetChanged(friends);
					listView.setSelection(0);
					break;
				case 1282:
					SearchUserBean sub = (SearchUserBean) msg.obj;
					friends = (List<UserDetailBean>) sub.list;
					// Search mode sets a group label and the typed keyword on the adapter, which
					// the full-list case resets to null.
					adapter.mSimpleGroupName = getString(R.string.cloud_friend);
					adapter.mKeyword = sub.keyword;
					refreshChecked();
					adapter.notifyDataSetChanged(friends);
					listView.setSelection(0);
					break;
			}
		}
	};

	private void bindListeners() {
		rootView.findViewById(R.id.select_friend_btn_confirm).setOnClickListener(this);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(final CharSequence text, int start, int before, int count) {
				// Clearing the field returns to the full list instead of searching for an empty
				// keyword.
				if (TextUtils.isEmpty(text.toString())) {
					loadFriends();
					return;
				}
				// Each non-empty change queues its own search, posted as 1282.
				ExecutorPools.getPool2().execute(new Runnable() {
					@Override
					public void run() {
						SearchUserBean sub = new SearchUserBean();
						sub.keyword = text.toString();
						sub.list = ChatDao.searchFriends(SessionManager.getInstance().getUid(), sub.keyword);
						Message.obtain(handler, 1282, sub).sendToTarget();
					}
				});
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		searchEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Backspace on an empty search field first marks, then removes the last selected user
				if (keyCode == KeyEvent.KEYCODE_DEL && TextUtils.isEmpty(searchEdit.getText().toString()) && selectedUsers != null && selectedUsers.size() > 0 && System.currentTimeMillis() - lastDeleteTime > 100) {
					// onKey sees both key down and key up, so one press reports KEYCODE_DEL twice;
					// the 100 ms guard counts it once.
					lastDeleteTime = System.currentTimeMillis();
					if (headScrollView.isPreDelModel()) {
						toggleSelect(selectedUsers.get(selectedUsers.size() - 1));
					} else {
						headScrollView.setPreDelModel(true);
					}
				}
				// Returning false lets the EditText still handle the key itself.
				return false;
			}
		});
		searchEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The cursor appears on touch and is hidden again when the soft keyboard
					// closes.
					searchEdit.setCursorVisible(true);
				}
				return false;
			}
		});
		SoftKeyboardWatcher.attach(activity, new SoftKeyboardWatcher.OnKeyboardChangeListener() {
			@Override
			public void onKeyboardShown(int keyboardHeightInPx) {
			}

			@Override
			public void onKeyboardHidden(int height) {
				searchEdit.setCursorVisible(false);
			}
		});
	}

	@Override
	public void onClick(View v) {
		UserDetailBean ud;
		switch (v.getId()) {
			// Rows carry their bean under tag R.id.obj; the adapter was given this fragment as its
			// click listener.
			case R.id.item_user_rl_root:
				ud = (UserDetailBean) v.getTag(R.id.obj);
				toggleSelect(ud);
				break;
			case R.id.select_friend_btn_confirm:
				// Confirm with nothing picked does nothing.
				if (selectedUsers != null && selectedUsers.size() > 0) {
					listener.onUsersLoaded(selectedUsers);
				}
				break;
		}
	}

	private void toggleSelect(UserDetailBean ud) {
		// Users the host already has are ignored, so they never enter selectedUsers.
		if (friendMeiIds != null && friendMeiIds.contains(ud.meiid)) {
			return;
		}
		if (selectedUsers == null) {
			selectedUsers = new ArrayList<>();
		}
		ud.isChecked = !ud.isChecked;
		if (ud.isChecked) {
			headScrollView.addUser(ud);
			selectedUsers.add(ud);
		} else {
			headScrollView.removeUser(ud);
			selectedUsers.remove(ud);
			// The bean unchecked may not be the shown instance, as when backspace removes a user
			// picked from an earlier list, so equal beans in friends are unchecked too.
			if (friends != null) {
				for (UserDetailBean shown : friends) {
					if (shown.equals(ud))
						shown.isChecked = false;
				}
			}
		}
		updateConfirmButton();
		adapter.notifyDataSetChanged();
		// Any toggle clears the search text, which through onTextChanged reloads the full list.
		if (!TextUtils.isEmpty(searchEdit.getText().toString())) {
			searchEdit.setText(null);
		}
	}

	/**
	 * Only sets checks, never clears them; unchecking is done by toggleSelect.
	 */
	private void refreshChecked() {
		if (friends != null && selectedUsers != null) {
			UserDetailBean friend;
			for (int i = 0; i < friends.size(); i++) {
				friend = friends.get(i);
				if (selectedUsers.contains(friend)) {
					friend.isChecked = true;
				}
			}
		}
	}

	/**
	 * Counts the checked users in selectedUsers, so the count does not depend on which list is
	 * currently shown.
	 */
	private void updateConfirmButton() {
		int count = 0;
		if (selectedUsers != null) {
			for (int i = 0; i < selectedUsers.size(); i++) {
				if (selectedUsers.get(i).isChecked)
					count++;
			}
		}
		// For example three picked users give the affirm text followed by "(3)".
		String btnStr = String.format("%s(%s)", getString(R.string.affirm), count);
		confirmButton.setText(btnStr);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listView.getLayoutParams();
		// With no picks the container translation is reset, the list loses its bottom margin and
		// the search icon shows; otherwise the container slides and the list keeps 49 dp free at
		// the bottom.
		if (count == 0) {
			ViewAnimUtils.resetTranslation(operateContainer);
			lp.bottomMargin = 0;
			searchIcon.setVisibility(View.VISIBLE);
		} else {
			ViewAnimUtils.slideUpOut(operateContainer);
			lp.bottomMargin = DensityUtils.dpToPx(49f);
			searchIcon.setVisibility(View.GONE);
		}
		listView.setLayoutParams(lp);
	}

	/**
	 * 612获取好友关系
	 */
	private void requestFriendList() {
		RequestQueue requestQueue = MyVolley.getRequestQueue();
		final Cloud612Entity entity = new Cloud612Entity();
		requestQueue.add(new GsonRequest<Cloud612Entity>(Request.Method.POST, ServerUrl.defaultUrl, Cloud612Entity.class,
				createFriendListener(), FileUtils.getErrorListener(activity, false), entity) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley calls getParams when it sends the request, so uid and time are read then.
				entity.meiid = SessionManager.getInstance().getUid();
				// Time is the largest update_time stored for this user, 0 on the first query, so
				// the server returns only changes since then.
				entity.time = AppPreferences.getInstance(activity).getLong(activity.getString(R.string.KEY_QUERY_FRIEND_TIME_PREFIX_) + entity.meiid, 0L);
				return entity.getParams();
			}
		});
	}

	private Response.Listener<Cloud612Entity> createFriendListener() {
		return new Response.Listener<Cloud612Entity>() {
			@Override
			public void onResponse(final Cloud612Entity response) {
				// A nonzero code leaves the local friends unchanged.
				if (response.getCode() != 0)
					return;
				ExecutorPools.getPool2().execute(new Runnable() {
					@Override
					public void run() {
						long uid = SessionManager.getInstance().getUid();
						List<FriendBean> newFriends = null;
						List<Long> delFriends = null;
						long maxTime = 0L;
						//更新最近一次查询好友 列表 的时间，好友
						if (response.friend_list != null) {
							for (int i = 0; i < response.friend_list.size(); i++) {
								FriendBean fb = response.friend_list.get(i);
								//去最大时间
								if (fb.update_time > maxTime) {
									maxTime = fb.update_time;
								}
								// is_available 0 marks a removed friend, 1 an added or kept one;
								// other values are skipped.
								if (fb.is_available == 0) {
									if (delFriends == null) {
										delFriends = new ArrayList<>();
									}
									delFriends.add(fb.friend_meiid);
								} else if (fb.is_available == 1) {
									if (newFriends == null) {
										newFriends = new ArrayList<>();
									}
									newFriends.add(fb);
								}
							}
						}
						ChatDao.deleteFriends(uid, delFriends);
						ChatDao.saveFriends(uid, newFriends);
						// Reloads on this same thread after both writes, so the list shows them.
						loadFriends();
						// For rows with update_time 100 and 250, 250 is stored and sent as time
						// next query; if no row has a positive time, the stored time stays.
						if (maxTime != 0L) {
							AppPreferences.getInstance(activity).putLong(activity.getString(R.string.KEY_QUERY_FRIEND_TIME_PREFIX_) + uid, maxTime);
						}
					}
				});
			}
		};
	}
}
