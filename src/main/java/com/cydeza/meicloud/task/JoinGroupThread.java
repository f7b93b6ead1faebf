/*
 * Resolves a shared-space group for the logged-in user and opens ShareSpaceActivity with it. run
 * first looks the group up in the local ChatDao store. Only when that lookup returns null does
 * fetchGroupInfo post a request. On a successful, available response, a pooled task writes the
 * member and group rows, reads the group back into the group field and opens the activity. When
 * the response's master differs from the session uid, requestAddMembers asks the server to add the
 * current user. The listener from createMemberAddListener then saves the returned members using
 * the group field, so that field must be set before the add response is handled.
 */
package com.cydeza.meicloud.task;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.Listener;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.group.ShareSpaceActivity;
import com.cydeza.meicloud.bean.GroupBean;
import com.cydeza.meicloud.bean.GroupMemberBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.dialog.InfoDialog2;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.protocol.model.Cloud616Entity;
import com.cydeza.meicloud.protocol.model.Cloud625Entity;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 加入组线程,向服务器请求组信息并按需显示"分享空间消息",如果已加入此共享空间,直接进入共享空间
 */
public class JoinGroupThread extends Thread {

	/**
	 * Set only by the pooled task in fetchGroupInfo; the member-add listener reads its
	 * master_meiid.
	 */
	private GroupBean group;
	private Activity activity;
	private String groupId;
	private Handler handler;

	public JoinGroupThread(Activity activity,String groupId,Handler handler) {
		this.groupId = groupId;
		this.activity = activity;
		this.handler = handler;
	}

	@Override
	public void run() {
		// Thread.run does nothing here because this thread was built with no Runnable target.
		super.run();
		// The lookup is keyed by the session uid and groupId; a local hit skips the network
		// entirely.
		GroupBean bean = ChatDao.getGroup(activity,SessionManager.getInstance().getUid(),groupId);
		if (bean == null) {
			fetchGroupInfo();
		} else {
			//进入共享空间
			Bundle bundle = new Bundle();
            // Uses the same "GroupBean" key as the network path, so ShareSpaceActivity receives
            // the group the same way on both paths.
            bundle.putParcelable("GroupBean", bean);
            ActivityUtils.startActivity(activity, ShareSpaceActivity.class, bundle, false);
		}
	}

	/**
	 * 通过网络请求信息群组信息,如果加入群组,直接进入共享空间;否则显示提示信息;
	 */
	private void fetchGroupInfo() {
		// The request body carries groupId and the session uid, and the getParams override below
		// hands that same body to Volley.
		RequestQueue queue = MyVolley.getRequestQueue();
		final Cloud625Entity body = new Cloud625Entity();
		body.group_id = groupId;
		body.meiid = SessionManager.getInstance().getUid();
		queue.add(new GsonRequest<Cloud625Entity>(Request.Method.POST,
				ServerUrl.defaultUrl, Cloud625Entity.class,new Listener<Cloud625Entity>() {
							@Override
							public void onResponse(final Cloud625Entity entity) {
								// A non-zero code is dropped here without any message; network
								// failures go to the error listener from FileUtils instead.
								if (entity.code == 0) {
									// is_available 0 stops the join, and nothing is stored.
									// Example: group name "Trip" gives the delete-info text, a
									// newline, then "Trip" in double quotes; an empty name leaves
									// only the text.
									if (entity.is_available == 0) {
										StringBuffer buffer = new StringBuffer();
										buffer.append(activity.getString(R.string.share_space_delete_info));
										String group_name = entity.group_name;
										if(!TextUtils.isEmpty(group_name)){
											buffer.append("\n");
											buffer.append("\"");
											buffer.append(group_name);
											buffer.append("\"");
										}
										InfoDialog2 infoDialog = new InfoDialog2(
												activity,false);
										infoDialog.showMessage(buffer.toString());
										return;
									}
									// Volley delivers responses on the main thread, so the
									// database writes and the read-back are moved to pool 2.
									ExecutorPools.getPool2().execute(new Runnable() {
										@Override
										public void run() {
											// The member row is written first, then the group row,
											// both built from response fields.
											ChatDao.insertGroupMember(
													entity.meiid,
													entity.group_id,
													entity.master_meiid,
													1,
													entity.create_time);
											ChatDao.insertGroup(
													entity.meiid,
													entity.group_id,
													entity.master_meiid,
													entity.group_name,
													entity.faceurl,
													entity.device_sn,
													entity.role_number,
													entity.create_time,
													entity.update_time,
													entity.group_type);
											// Reads the stored group back so the activity gets the
											// bean from the database; if this returns null,
											// nothing opens and no add request is sent.
											group = ChatDao.getGroup(activity,
													entity.meiid,groupId);
											if (group != null) {
												// 进入共享空间
												Bundle bundle = new Bundle();
									            bundle.putParcelable("GroupBean", group);
									            ActivityUtils.startActivity(activity, ShareSpaceActivity.class, bundle, false);
												// 如果当前登录用户不是群主,则请求把自己添加到群成员中;
												if (entity.master_meiid != body.meiid) {
													// Only the current user is sent, wrapped in a
													// one-element list.
													List<UserDetailBean> list = new ArrayList<UserDetailBean>();
													UserDetailBean user = SessionManager.getInstance().getUserDetail();
													list.add(user);
													requestAddMembers(list);
												}
											}
										}
									});
								}
							}
						},FileUtils.getErrorListener(activity,false), body) {
					@Override
					protected Map<String, String> getParams()throws AuthFailureError {
						// Volley sends these parameters with the POST request.
						return body.getParams();
					}
				});
	}

	/**
	 * 请求成员加入组
	 * @param req_member_list 要加入的成员
	 */
	private void requestAddMembers(List<? extends UserDetailBean> req_member_list) {
		RequestQueue queue = MyVolley.getRequestQueue();
		// Uses the session uid, groupId and the given users; createMemberAddListener handles the
		// reply.
		final Cloud616Entity body = new Cloud616Entity();
		body.meiid = SessionManager.getInstance().getUid();
		body.group_id = groupId;
		body.req_member_list = req_member_list;
		queue.add(new GsonRequest<Cloud616Entity>(Request.Method.POST,
				ServerUrl.defaultUrl, 
				Cloud616Entity.class,
				createMemberAddListener(),
				FileUtils.getErrorListener(activity,false),
				body) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return body.getParams();
			}
		});
	}

	private Listener<Cloud616Entity> createMemberAddListener() {
		return new Listener<Cloud616Entity>() {
			@Override
			public void onResponse(final Cloud616Entity response) {
				// On code 0, the server's echoed req_member_list is stored, not the list that was
				// sent, and each member gets the current time as date_added; any other code shows
				// a toast built from the code and message.
				if (response.code == 0) {
					ExecutorPools.getPool2().execute(new Runnable() {
						@Override
						public void run() {
							ArrayList<GroupMemberBean> list = new ArrayList<GroupMemberBean>();
							for (int i = 0; i < response.req_member_list.size(); i++) {
								UserDetailBean user = response.req_member_list.get(i);
								GroupMemberBean member = new GroupMemberBean();
								member.meiid = user.meiid;
								member.date_added = System.currentTimeMillis();
								list.add(member);
							}
							// group.master_meiid comes from the field filled in fetchGroupInfo's
							// pooled task.
							ChatDao.saveGroupMembers(response.meiid,
									response.group_id, list, group.master_meiid);
						}
					});
				} else {
					ToastUtil.showText(activity, FileUtils.getErrorMessageWithDetail(activity, response.code, response.message));
				}
			}
		};
	}
}
