/*
 * Shows the devices bound to the current account and lets the user switch the session to another
 * one. The list is first read from the local database on a single-thread pool. Each onResume also
 * posts a bound-list request to the server, and a successful reply updates the stored statuses and
 * triggers another database read. Background work reports back through the handler field, which
 * runs on the thread that built the activity, so list and view changes happen there. Confirming a
 * switch saves the chosen device, sets isSwitching to block clicks and Back, and runs a timed
 * message chain that ends by navigating home.
 */
package com.cydeza.meicloud.activity.personalcenter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.setting.QrBindActivity;
import com.cydeza.meicloud.adapter.YunbangManagerAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.PreferenceUtils;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.protocol.model.Cloud103Entity;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;
import com.cydeza.meicloud.widget.popup.MoreMenuDialog;
import com.cydeza.meicloud.widget.listview.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 描述: 绑定云棒管理界面
 */

public class YunbandManagerActivity extends BaseTitleAct implements View.OnClickListener, YunbangManagerAdapter.OnItemClickListener, MoreMenuDialog.OnMenuItemClickListener, XListView.XListViewListener {


	private XListView listView;
	private YunbangManagerAdapter adapter;
	/**
	 * The adapter is built with this initial list, but message 1283 replaces the field with a new
	 * list and hands that to the adapter, so later reads such as onItemClick use whichever list
	 * arrived last.
	 */
	private List<YunbangEntity> yunbangList = new ArrayList<>();
	private ImageView sweepBackView;
	private ImageButton moreButton;
	private RelativeLayout connectLayout;
	private TextView connectingPrompt;
	/**
	 * Set once a switch is confirmed; while true, onClick and onBackPressed return at once, so the
	 * user cannot leave or open the menu mid-switch.
	 */
	private boolean isSwitching;

	/**
	 * Kept for navigateToHome and the error listener, which are called from anonymous classes
	 * where this would refer to the inner object rather than the activity.
	 */
	private Context context = this;
	/**
	 * Filled in onItemClick and read by message 102 to name the device in the connecting prompt.
	 */
	private String connectingName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run first, because initData sets the adapter on listView, which initView
		// looks up.
		initView();
		initData();
	}

	@Override
	public void                                                                           	initData() {
		adapter = new YunbangManagerAdapter(this, yunbangList, this);
		listView.setAdapter(adapter);
		// The database query runs off the main thread, and BindListTask posts its result as
		// message 1283, which fills the list.
		ExecutorPools.getSinglePool().execute(new BindListTask(handler));
	}

	@Override
	public void                                                                           	initView() {
		setContentView(R.layout.activity_yunbangmanager);
		initStatusBar();
		sweepBackView = (ImageView) findViewById(R.id.sweep_back);
		sweepBackView.setOnClickListener(this);
		moreButton = (ImageButton) findViewById(R.id.bandmanager_more);
		moreButton.setOnClickListener(this);
		listView = (XListView) findViewById(R.id.listview);
		connectLayout = (RelativeLayout) findViewById(R.id.connect_layout);
		connectingPrompt = (TextView) findViewById(R.id.connecting_prompt);

		// Pull-to-refresh is turned off and load-more is turned on, with this activity as the
		// listener for both.
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.stopLoadMore();
	}

	@Override
	public void                                                                           	onClick(View v) {
		if (isSwitching) {
			return;
		}
		switch (v.getId()) {
			case R.id.sweep_back:
				finish();
				break;
			case R.id.bandmanager_more:
				new MoreMenuDialog(this, this).show();
				break;

		}
	}

	/**
	 * band_menu only dismisses the session wait dialog; other menu ids are ignored.
	 */
	@Override
	public void                                                                           	onMenuItemClick(int id) {
		switch (id) {
			case R.id.band_menu:
				SessionManager.getInstance().dismissWaitDialog();
				break;

		}
	}

	/**
	 * Tapping the device that is already the session's main device does nothing; any other entry
	 * records its name and asks for confirmation before switching.
	 */
	@Override
	public void                                                                           	onItemClick(int position) {
		YunbangEntity entity = yunbangList.get(position);
		if(!entity.mainsn.equals(SessionManager.getInstance().getMainSn()) && entity!=null) {
			connectingName = entity.yunbangname;
			showSwitchDialog(entity.yunbangname, entity);
		}
	}

	/**
	 * Message 1283 appends two blank entries, so size - 2 is the first of them; for example, three
	 * bound devices give a list of five, and position 3 opens the QR binding screen.
	 */
	@Override
	public void                                                                           	onBandYunbang(int position) {
		if (position == yunbangList.size() - 2) {
			SessionManager.getInstance().dismissWaitDialog();
			ActivityUtils.startActivity(this, QrBindActivity.class,false);
		}
	}

	@Override
	public void                                                                           	onRefresh() {
	}

	@Override
	public void                                                                           	onLoadMore() {
	}

	/**
	 * Both base-class network callbacks here only hide the request dialog.
	 */
	@Override
	public void                                                                           	responseSuccess(IEntity response) {
		hideNetReqDialog();
	}

	/**
	 * Request code 9 reloads the list from the database synchronously into the current list
	 * object, without appending the two blank entries that message 1283 adds.
	 */
	@Override
	public void                                                                           	onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 9) {
			yunbangList.clear();
			yunbangList.addAll(BindYunbangManager.getInstance().queryAllByMeiid(SessionManager.getInstance().getUid()));
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void 					                                                      	responseTimeout(IEntity response) {
		super.responseTimeout(response);
		hideNetReqDialog();
	}

	/**
	 * Reads the account's bound devices from the local database and sends whatever the query
	 * returns to the given handler as message 1283, with the list as obj.
	 */
	private class BindListTask implements Runnable {

		private Handler handler;

		public                                                                            	BindListTask(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void                                                                       	run() {
			List<YunbangEntity> bindList = BindYunbangManager.getInstance().queryAllByMeiid(SessionManager.getInstance().getUid());
			Message.obtain(handler, 1283, bindList).sendToTarget();
		}
	}

	/**
	 * Builds a title-less confirmation dialog from the dialog_delete layout that cannot be closed
	 * by touching outside it. The second prompt, naming the current device, is filled in but set
	 * INVISIBLE, so it keeps its space without showing.
	 */
	@SuppressLint("InflateParams")
	private void                                                                          	showSwitchDialog(String yunbangName, final YunbangEntity entity) {
		ViewGroup dialog_root_view = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.dialog_delete, null);
		final Dialog dialog = new Dialog(this, R.style.alertView);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);

		TextView warnPrompt = (TextView) dialog_root_view.findViewById(R.id.warn_prompt);
		warnPrompt.setText(getResources().getString(R.string.connect_yunbang) + yunbangName + getResources().getString(R.string.what));
		TextView warnOther = (TextView) dialog_root_view.findViewById(R.id.warn_prompt_other);
		warnOther.setText("(" + getResources().getString(R.string.shutdownconnect) + "\"" + SessionManager.getInstance().getYunbangName() + "\"" + getResources().getString(R.string.connect_prompt) + ")");
		warnOther.setVisibility(View.INVISIBLE);
		TextView confirm = (TextView) dialog_root_view.findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void                                                                   	onClick(View v) {
				// Set before the thread starts, so Back and clicks are blocked for the whole
				// switch.
				isSwitching = true;
				new Thread() {
					@Override
					public void 	                                                      	run() {
						Logger.debug("YunbandManagerActivity", "当前选择切换的棒为：" + entity.mainsn);
						// The saved default device and the session device are updated off the main
						// thread; message 101 then starts the prompt chain on the handler's
						// thread.
						PreferenceUtils.setDefaultEnterSpaceDevice(entity.mainsn);
						SessionManager.getInstance().setYunbang(entity);
						SessionManager.getInstance().clearUdpEntities();
						handler.sendEmptyMessage(101);
					}
				}.start();
				// The overlay is shown at once, while the background thread may still be running.
				connectLayout.setVisibility(View.VISIBLE);
				dialog.dismiss();
			}
		});
		TextView cancel = (TextView) dialog_root_view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void 																																																																																					onClick(View v) {
				dialog.dismiss();
			}
		});
		// Converts 250 dp to pixels for the current screen density to give the dialog a minimum
		// width.
		dialog_root_view.setMinimumWidth(DensityUtils.dp2px(this, 250.0F));
		dialog.setContentView(dialog_root_view);
		dialog.show();
	}

	@Override
	public void                                                                           	onBackPressed() {
		if (isSwitching) {
			return;
		}
		super.onBackPressed();
	}


	/**
	 * Supplies the title background colour as this screen's status bar resource.
	 */
	@Override
	public int 																				getStatusBarResource() {
		return R.color.title_bkg;
	}


	/**
	 * A Handler built with no Looper argument binds to the thread that creates the activity, so
	 * messages from the pool and background threads are handled there, where views may be changed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// Messages 101, 102 and 103 form a fixed chain: each step updates the prompt and
				// schedules the next after 500 ms, so the connecting overlay lasts about one
				// second before navigateToHome() runs.
				case 101:
					connectingPrompt.setText(R.string.prepare_connecting);
					handler.sendEmptyMessageDelayed(102, 500L);
					break;
				case 102:
					connectingPrompt.setText(getResources().getString(R.string.connecting) + connectingName);
					handler.sendEmptyMessageDelayed(103, 500L);
					break;
				case 103:
					FileUtils.navigateToHome(context);
					break;
				case 1283: //查询绑定云棒
					// Replaces the field rather than the adapter's list, which is why the list is
					// passed to notifyDataSetChanged. When the query returned at least one device,
					// two blank entries are appended as extra rows, and onBandYunbang treats the
					// first of them as the add-device row.
					yunbangList = (List<YunbangEntity>) msg.obj;
					if (yunbangList != null && yunbangList.size() > 0) {
						yunbangList.add(new YunbangEntity());
						yunbangList.add(new YunbangEntity());
					}
					adapter.notifyDataSetChanged(yunbangList);
					break;

			}
		}
	};
	/**
	 * Sends a Volley method 1 (POST) request to the default server URL. getParams copies the
	 * stored user detail into the request entity and returns that entity's params.
	 */
	protected void                                                                        	requestBindList() {
		RequestQueue requestQueue = MyVolley.getRequestQueue();
		final Cloud103Entity requestEntity = new Cloud103Entity();
		GsonRequest<Cloud103Entity> bindRequest = new GsonRequest<Cloud103Entity>(1, ServerUrl.defaultUrl, Cloud103Entity.class, createBindListener(), FileUtils.getErrorListener(context, false), requestEntity) {
			@Override
			protected Map<String, String> 					                                getParams() throws AuthFailureError {
				UserDetailBean bean = SessionManager.getInstance().getUserDetail();
				requestEntity.setUserid(bean.userid);
				requestEntity.setUsername(bean.username);
				requestEntity.setPassword(bean.password);
				requestEntity.setCurrpassword(bean.display_password);
				requestEntity.setMeiid(bean.meiid);
				requestEntity.setMobile(bean.mobile);
				requestEntity.setEmail(bean.email);
				requestEntity.setAccounttype(bean.accounttype);
				return requestEntity.getParams();
			}
		};
		requestQueue.add(bindRequest);
	}

	/**
	 * On code 0, the new session key is stored; other codes are ignored here, and network errors
	 * go to the listener from FileUtils.getErrorListener.
	 */
	private Response.Listener<Cloud103Entity> 						                        	createBindListener() {
		return new Response.Listener<Cloud103Entity>() {
			@Override
			public void 													                  	onResponse(final Cloud103Entity response) {
				if (response.getCode() == 0) {
					SessionManager.getInstance().setSessionKey(response.getSessionkey());
					new Thread() {
						public void 					                                          	run() {
							// Status updates run on a new thread so the database writes stay off
							// the main thread. An empty or missing bindlist updates nothing and
							// skips the reload. Otherwise BindListTask posts message 1283 again,
							// so the list shows the new statuses.
							final List<YunbangEntity> bindList = response.getBindlist();
							if (bindList != null && bindList.size() != 0) {
								long meiid = SessionManager.getInstance().getUid();
								for (YunbangEntity entity : bindList) {
									BindYunbangManager.getInstance().updateStatus(meiid, entity.mainsn, entity.yunbangstatus);
								}
								ExecutorPools.getSinglePool().execute(new BindListTask(handler));
							}
						}
					}.start();
				}
			}
		};
	}

	@Override
	protected void                                                                        	onResume() {
		super.onResume();
		// This also runs on first start, so a new screen loads from the database in initData and
		// then loads again if the server reply succeeds.
		requestBindList();//每次回到前台都重新请求一次绑定列表
	}

}
