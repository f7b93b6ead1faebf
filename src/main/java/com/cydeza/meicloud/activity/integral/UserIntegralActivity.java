/*
 * Loads the user's device list through an IntegralProtocol102 request each time the screen
 * resumes, counts the entries by status into four counters, and shows them in a list that opens
 * DeviceDetailActivity on tap. The refresh button first posts a Cloud103Entity account sync. On
 * success it stores the new session key, updates the saved bind statuses on a background thread
 * and then reloads the list. The isRefreshing flag is shared by all these callbacks. It blocks a
 * second refresh while one runs and decides whether a success toast is shown, and every success or
 * failure path clears it again.
 */
package com.cydeza.meicloud.activity.integral;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.UserIntegralAdapter;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.MillIntegralBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.callback.JsonProtocolCallback;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.BindYunbangManager;
import com.cydeza.meicloud.protocol.model.BaseIntegralProtocol;
import com.cydeza.meicloud.protocol.model.BaseJsonProtocol;
import com.cydeza.meicloud.protocol.model.Cloud103Entity;
import com.cydeza.meicloud.protocol.model.IntegralProtocol102;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UserIntegralActivity extends BaseTitleAct implements View.OnClickListener, AdapterView.OnItemClickListener, 
		Response.ErrorListener,JsonProtocolCallback {

	private TextView allCountTv,normalCountTv,errorCountTv,offLineCountTv;
	private ListView listView;
	private List<MillIntegralBean> millList;
	private UserIntegralAdapter adapter;
	
	private ExecutorService executor;
	private Context context = this;
	/**
	 * Set by startRefresh and cleared by whichever callback ends the refresh chain, whether the
	 * sync fails or the list load succeeds or fails.
	 */
	private boolean isRefreshing;
	/**
	 * Receives the list that handleIntegralList posts with code 1281, stores it in millList and
	 * redraws the counters on the thread that created the activity.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1281) {
				millList = (List<MillIntegralBean>) msg.obj;
				refreshCounts();
			} 
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();
		bindListeners();
	}
	
	@Override
	public void initView() {
		setContentView(R.layout.activity_user_integral);
		initStatusBar();
		allCountTv = (TextView) findViewById(R.id.user_integral_tv_all);
		normalCountTv = (TextView) findViewById(R.id.user_integral_tv_normal);
		offLineCountTv = (TextView) findViewById(R.id.user_integral_tv_off_line);
		errorCountTv = (TextView) findViewById(R.id.user_integral_tv_error);
		listView = (ListView) findViewById(R.id.user_integral_listview);
	}

	@Override
	public void initData() {
		executor = Executors.newSingleThreadExecutor();
		// millList is still null here; the adapter gets real data later through
		// notifyDataSetChanged(millList) in refreshCounts.
		adapter = new UserIntegralAdapter(context,millList);
		listView.setAdapter(adapter);
	} 
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume keeps the counts current after returning from
		// DeviceDetailActivity.
		loadIntegralList();
	}
	
	private void bindListeners() {
		findViewById(R.id.user_integral_iv_back).setOnClickListener(this);
		findViewById(R.id.user_integral_tv_refresh).setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	/**
	 * Status 0 counts as offline, 1 as normal, and 2 or 3 as error; any other status counts only
	 * toward all. Example: statuses [1,0,2,5] give all 4, normal 1, offline 1, error 1. A null or
	 * empty list shows zeros everywhere.
	 */
	private void refreshCounts(){
		int all = 0,normal = 0,off_line = 0,error = 0;
		if(millList != null && millList.size() > 0){
			all = millList.size();
			for(MillIntegralBean millBean : millList){
				switch(millBean.status){
				case 0: off_line++; break;
				case 1: normal++;   break;
				case 2:
				case 3: error++;    break;
				}
			}
		}
		allCountTv.setText(all+"");
		normalCountTv.setText(normal+"");
		offLineCountTv.setText(off_line+"");
		errorCountTv.setText(error + "");
		adapter.notifyDataSetChanged(millList);
	}
	
	/**
	 * The flag is set before the sync request is queued, so repeated taps while the dialog is up
	 * are ignored.
	 */
	private void startRefresh() {
		if (isRefreshing)
			return;
		showNetReqDialog();
		isRefreshing = true;
		syncCloudAccount();
	}
	
	private void loadIntegralList() {
		showNetReqDialog();
		RequestQueue queue = MyVolley.getRequestQueue();
		// The activity is handed in twice; it implements both JsonProtocolCallback and
		// Response.ErrorListener.
		Request<?> request = new IntegralProtocol102(UserIntegralActivity.this, UserIntegralActivity.this).getRequest();
		queue.add(request);
	}

	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.user_integral_iv_back: finish(); break;
		case R.id.user_integral_tv_refresh: startRefresh();
			break;
		}
	}

	@Override
	public void onJsonResponse(BaseJsonProtocol json) {
		// Only a successful IntegralProtocol102 is handled; a successful response of any other
		// protocol type changes nothing.
		if (json.isSucces) {
			if (json instanceof IntegralProtocol102) {
				handleIntegralList((IntegralProtocol102) json);
			} 
		} else {
			// A failed load or refresh hides the dialog and clears the refresh flag.
			hideNetReqDialog();
			if (isRefreshing) {
				isRefreshing = false;
			} 

			if (json instanceof BaseIntegralProtocol) {
				BaseIntegralProtocol p = (BaseIntegralProtocol)json;
				if (!TextUtils.isEmpty(p.msg)) {
					// Example: code 3 with msg "busy" shows "3--busy"; an empty msg falls through
					// to the generic error text.
					showToast(p.code + "--" + p.msg);
					return;
				}
			}
			showToast(getString(R.string.unkonwn_error));
		}
	}


	private void handleIntegralList(IntegralProtocol102 json) {
		// Counting is deferred to the handler, so the dialog is hidden before the counters change.
		Message.obtain(handler, 1281, json.millList).sendToTarget();
		hideNetReqDialog();
		
		// The success toast appears only on the refresh path, not on plain loads from onResume.
		if (isRefreshing) {
			isRefreshing = false;
			ToastUtil.showResId(context, R.string.refresh_success);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		hideNetReqDialog();
		if (isRefreshing) {
			isRefreshing = false;
		} 
		// A missing connection gets its own message; every other Volley error shares the second
		// one.
		if (error instanceof NoConnectionError) {
			showToast(MeiApp.appContext.getResources().getString(R.string.login_tip1));
		} else {
			showToast(MeiApp.appContext.getResources().getString(R.string.login_tip2));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MillIntegralBean millIntegralBean = millList.get(position);
		if(millIntegralBean == null){
			return ;
		}
		Bundle args = new Bundle();
		args.putParcelable("millIntegralBean", millIntegralBean);
		ActivityUtils.startActivity(this, DeviceDetailActivity.class, args, false);
	}
	
	protected void syncCloudAccount() {
		// 同步云邦账户
		RequestQueue reqQueue = MyVolley.getRequestQueue();
		// getParams fills this entity from the current session user when Volley builds the request
		// body, and returns its parameters.
		final Cloud103Entity cloudEntity = new Cloud103Entity();
		Request<Cloud103Entity> request = new GsonRequest<Cloud103Entity>(Request.Method.POST,
				ServerUrl.defaultUrl, Cloud103Entity.class, createSyncListener(),
				createSyncErrorListener(), cloudEntity) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				UserDetailBean detailBean = SessionManager.getInstance()
						.getUserDetail();
				cloudEntity.setUserid(detailBean.userid);
				cloudEntity.setUsername(detailBean.username);
				cloudEntity.setPassword(detailBean.password);
				cloudEntity.setCurrpassword(detailBean.display_password);
				cloudEntity.setMeiid(detailBean.meiid);
				cloudEntity.setMobile(detailBean.mobile);
				cloudEntity.setEmail(detailBean.email);
				cloudEntity.setAccounttype(detailBean.accounttype);
				return cloudEntity.getParams();
			}

		};
		reqQueue.add(request);
	}

	private Response.Listener<Cloud103Entity> createSyncListener() {
		return new Response.Listener<Cloud103Entity>() {
			@Override
			public void onResponse(final Cloud103Entity response) {
				// Code 0 is success; any other code clears isRefreshing and hides the dialog.
				if (response.getCode() == 0) {
					// The session key is saved before the bind statuses are updated and the list
					// is reloaded.
					SessionManager.getInstance().setSessionKey(
							response.getSessionkey());
					// 更新绑定状态
					new Thread() {
						public void run() {
							List<YunbangEntity> list = response
									.getBindlist();
							// With an empty bind list there are no states to update; the list still
							// reloads.
							if (list == null || list.size() == 0) {
								loadIntegralList();
								return;
							}
							long uid = SessionManager.getInstance().getUid();
							for (YunbangEntity bean : list) {
								BindYunbangManager.getInstance().updateStatus(
										uid, bean.mainsn, bean.yunbangstatus);
							}
							loadIntegralList();
						};
					}.start();

				} else {
					isRefreshing = false;
					hideNetReqDialog();
					// Codes 997 and 998 end the refresh without the generic error toast.
					if (response.getCode() != 997 && response.getCode() != 998) {
						showToast(getString(R.string.unkonwn_error));
					}
				}
			}
		};
	}

	private Response.ErrorListener createSyncErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Only startRefresh sends the sync, so the check just ensures the flag and dialog
				// are reset once.
				if (isRefreshing) {
					isRefreshing = false;
					hideNetReqDialog();
				}
			}
		};
	}

	@Override
	public int getStatusBarResource() {
		return R.color.title_bkg;
	}
}
