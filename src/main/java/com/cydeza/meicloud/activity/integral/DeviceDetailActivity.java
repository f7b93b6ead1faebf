/*
 * Shows the integral records of one device, passed in as a MillIntegralBean extra, in a paged
 * pull-to-refresh list. requestPage queues an IntegralProtocol103 request on the shared Volley
 * queue with the device sn, an offset and pageSize. Successful replies reach onJsonResponse, which
 * posts them to the handler, and the handler merges each page into records, the list the adapter
 * displays. The field pos holds the offset of the last accepted page, so refresh asks for 0 and
 * load-more asks for pos + pageSize. Failures from either callback stop the list's refresh and
 * load-more states and show a toast.
 */
package com.cydeza.meicloud.activity.integral;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.DeviceDetailAdapter;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.IntegralRecordBean;
import com.cydeza.meicloud.bean.MillIntegralBean;
import com.cydeza.meicloud.callback.JsonProtocolCallback;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.protocol.model.BaseIntegralProtocol;
import com.cydeza.meicloud.protocol.model.BaseJsonProtocol;
import com.cydeza.meicloud.protocol.model.IntegralProtocol103;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.widget.listview.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceDetailActivity extends BaseTitleAct implements View.OnClickListener, Response.ErrorListener, JsonProtocolCallback, XListView.XListViewListener {
	private Context context = this;
	private MillIntegralBean integralBean;
	private TextView accumulateText, titleText;
	private XListView listView;
	private DeviceDetailAdapter adapter;
	private List<IntegralRecordBean> records = new ArrayList<>();
	private ExecutorService executor;
	/**
	 * Page size sent with each request, and also the step between accepted offsets, so changing it
	 * moves both.
	 */
	public int pageSize = 20;
	/**
	 * Offset of the last page merged into records; it starts at 0, so the first request in
	 * initData fetches the first page.
	 */
	public int pos;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 处理网络请求的数据
			switch (msg.what) {
				case 1281:
					IntegralProtocol103 protocol = (IntegralProtocol103) msg.obj;
					if (protocol == null) return;
					Logger.debug("DeviceDetailActivity", "protocol.pos:" + protocol.pos + "---" + "mPos:" + pos);
					// Accepts only a refresh (offset 0) or the page right after the current one;
					// e.g. with pos 20 and pageSize 20 a reply for 40 is merged, while a late
					// duplicate reply for 20 is dropped.
					if (protocol.pos == 0 || protocol.pos == pos + pageSize) {
						if (protocol.pos == 0) {
							// A refresh replaces the whole list rather than appending to it.
							records.clear();
						}
						if (protocol.list != null) {
							records.addAll(protocol.list);
							// pos moves whenever the list is non-null, including an empty page, so
							// the next load-more asks past it.
							pos = protocol.pos;// 更新pos
						}
						adapter.notifyDataSetChanged();
						// Passes false to stopLoadMore when the page came back null or empty, and
						// true otherwise.
						if (protocol.list == null || protocol.list.size() == 0) {
							listView.stopLoadMore(false);
						} else {
							listView.stopLoadMore(true);
						}
						listView.stopRefresh();
						// Pull-up loading stays on only once more than 10 records are held; e.g. a
						// first page of 8 leaves it off.
						listView.setPullLoadEnable(records.size() > 10 ? true : false);
					}
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readIntentExtras();
		initView();
		initData();
		bindListeners();
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		// initData reads name, sn and total_score from this bean, so it must be set before
		// initData runs.
		integralBean = (MillIntegralBean) intent.getParcelableExtra("millIntegralBean");
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_device_detail);
		initStatusBar();
		accumulateText = (TextView) findViewById(R.id.device_detail_tv_accumulate);
		titleText = (TextView) findViewById(R.id.device_detail_tv_title);
		listView = (XListView) findViewById(R.id.device_detail_listview);
	}

	@Override
	public void initData() {
		executor = Executors.newSingleThreadExecutor();
		titleText.setText(integralBean.name);
		adapter = new DeviceDetailAdapter(context, records);
		listView.setAdapter(adapter);
		requestPage(pos);
		// total_score is formatted by FileUtils.formatDecimal and shown after the localized label.
		accumulateText.setText(String.format("%s:%s", getString(R.string.accumulation_total_integral), FileUtils.formatDecimal(integralBean.total_score)));
		// Load-more starts disabled; the handler turns it on once enough records arrive.
		listView.setPullLoadEnable(false);
	}

	private void bindListeners() {
		findViewById(R.id.device_detail_iv_back).setOnClickListener(this);
		listView.setXListViewListener(this);
	}

	// 从指定位置请求一页数据
	private void requestPage(int mPos) {
		RequestQueue rQueue = MyVolley.getRequestQueue();
		IntegralProtocol103 prtocol = new IntegralProtocol103(this, this);
		prtocol.pos = mPos;
		prtocol.sn = integralBean.sn;
		prtocol.size = pageSize;
		rQueue.add(prtocol.getRequest());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.device_detail_iv_back:
				finish();
				break;
		}
	}

	@Override
	public void onJsonResponse(BaseJsonProtocol baseJsonProtocol) {
		// Only successful IntegralProtocol103 replies are handled; other successful protocol types
		// are ignored.
		if (baseJsonProtocol.isSucces) {
			if (baseJsonProtocol instanceof IntegralProtocol103) {
				handleRecords((IntegralProtocol103) baseJsonProtocol);
			}
		} else {
			listView.stopRefresh();
			listView.stopLoadMore(true);
			// The server's code and msg are shown when the failed protocol is a
			// BaseIntegralProtocol with a non-empty msg; otherwise the generic error text is
			// shown.
			if (baseJsonProtocol instanceof BaseIntegralProtocol) {
				BaseIntegralProtocol baseIntegralProtocol = (BaseIntegralProtocol) baseJsonProtocol;
				if (!TextUtils.isEmpty(baseIntegralProtocol.msg)) {
					showToast(baseIntegralProtocol.code + "--" + baseIntegralProtocol.msg);
					return;
				}
			}
			showToast(getString(R.string.unkonwn_error));
		}
	}

	private void handleRecords(final IntegralProtocol103 item) {
		Logger.debug("DeviceDetailActivity", "返回数据：页码：" + item.back_pos);
		// Hands the page to the handler with message code 1281; the offset check and list update
		// happen there.
		Message.obtain(handler, 1281, item).sendToTarget();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// NoConnectionError gets its own tip; every other Volley error shares the second one.
		if (error instanceof NoConnectionError) {
			showToast(MeiApp.appContext.getResources().getString(R.string.login_tip1));
		} else {
			showToast(MeiApp.appContext.getResources().getString(R.string.login_tip2));
		}
		listView.stopLoadMore(true);
		listView.stopRefresh();
	}

	@Override
	public void onRefresh() {
		requestPage(0);
	}

	@Override
	public void onLoadMore() {
		// Asks for the page after the last accepted one, the only non-zero offset the handler's
		// check accepts.
		requestPage(pos + pageSize);
	}

	@Override
	public int getStatusBarResource() {
		return R.color.title_bkg;
	}
}
