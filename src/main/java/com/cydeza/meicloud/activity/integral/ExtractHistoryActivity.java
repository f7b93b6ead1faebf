/*
 * Lists coin extraction records page by page and shows an extracted total above them. Two requests
 * go through the shared Volley queue: IntegralProtocol106 for a page of records at an offset, and
 * IntegralProtocol101 for the total, sent on every onResume so the total updates when the screen
 * returns. onJsonResponse tells the replies apart by type. Record pages go through the handler,
 * which merges them into records under the offset rule that the refresh and load-more callbacks
 * rely on, while the total is written straight to the header text. Tapping a row opens
 * ExtractDetailActivity with that record.
 */
package com.cydeza.meicloud.activity.integral;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.ExtractHistoryAdapter;
import com.cydeza.meicloud.app.MeiApp;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.ExtractMoneyBean;
import com.cydeza.meicloud.callback.JsonProtocolCallback;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.protocol.model.BaseIntegralProtocol;
import com.cydeza.meicloud.protocol.model.BaseJsonProtocol;
import com.cydeza.meicloud.protocol.model.IntegralProtocol101;
import com.cydeza.meicloud.protocol.model.IntegralProtocol106;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.widget.listview.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 提币记录
 */
public class ExtractHistoryActivity extends BaseTitleAct implements View.OnClickListener, AdapterView.OnItemClickListener, Response.ErrorListener, JsonProtocolCallback, XListView.XListViewListener {
	private Context context = this;
	private TextView accumulateText;
	private XListView listView;
	private ExtractHistoryAdapter adapter;
	private List<ExtractMoneyBean> records = new ArrayList<>();
	private ExecutorService executor;
	/**
	 * Page size for each IntegralProtocol106 request, and the step between accepted offsets.
	 */
	public int pageSize = 20;
	/**
	 * Offset of the last accepted page; it is 0 at start.
	 */
	public int pos;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 处理网络请求的数据
			switch (msg.what) {
				case 1281:
					IntegralProtocol106 protocol = (IntegralProtocol106) msg.obj;
					if (protocol == null) {
						return;
					}
					// Merges only a refresh reply (offset 0) or the next page; e.g. with pos 0 and
					// pageSize 20 a reply for 20 is accepted, and a second reply for 20, arriving
					// after pos became 20, is dropped because 40 is then expected.
					if (protocol.pos == 0 || protocol.pos == pos + pageSize) {

						if (protocol.pos == 0) {
							// A refresh clears the old rows first.
							records.clear();
						}
						if (protocol.list != null) {
							records.addAll(protocol.list);
							// Updated for any non-null list, empty or not.
							pos = protocol.pos;// 更新pos
						}
						adapter.notifyDataSetChanged();
						// stopLoadMore gets false for a null or empty page and true otherwise.
						if (protocol.list == null || protocol.list.size() == 0) {
							listView.stopLoadMore(false);
						} else {
							listView.stopLoadMore(true);
						}
						listView.stopRefresh();
						// Load-more is enabled only when more than 10 rows are held; e.g. 11 rows
						// turn it on.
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
		emptyInit();
		initView();
		initData();
		bindListeners();
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_extract_history);
		initStatusBar();
		accumulateText = (TextView) findViewById(R.id.extract_history_tv_accumulate);
		listView = (XListView) findViewById(R.id.extract_history_listview);
	}

	@Override
	public void initData() {
		executor = Executors.newSingleThreadExecutor();
		adapter = new ExtractHistoryAdapter(context, records);
		listView.setAdapter(adapter);
		// Load-more starts off, and the first page is requested at offset 0.
		listView.setPullLoadEnable(false);
		requestPage(pos);
	}

	private void bindListeners() {
		findViewById(R.id.extract_history_iv_back).setOnClickListener(this);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(this);
	}

	// 从指定位置请求一页数据
	private void requestPage(int mPos) {
		RequestQueue rQueue = MyVolley.getRequestQueue();
		IntegralProtocol106 prtocol = new IntegralProtocol106(this, this);
		prtocol.pos = mPos;
		prtocol.size = pageSize;
		rQueue.add(prtocol.getRequest());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.extract_history_iv_back:
				finish();
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate on first show and again each time the screen comes back to the
		// front, so the total is requested each time.
		requestAccumulate();
	}

	private void emptyInit() {

	}

	private void requestAccumulate() {
		RequestQueue rQueue = MyVolley.getRequestQueue();
		// No offset or size is set; the reply only feeds showAccumulate.
		IntegralProtocol101 prtocol = new IntegralProtocol101(this, this);
		rQueue.add(prtocol.getRequest());
	}

	@Override
	public void onJsonResponse(BaseJsonProtocol baseJsonProtocol) {
		// Successful replies are routed by protocol type; any other type is ignored.
		if (baseJsonProtocol.isSucces) {
			if (baseJsonProtocol instanceof IntegralProtocol106) {
				handleRecords((IntegralProtocol106) baseJsonProtocol);
			} else if (baseJsonProtocol instanceof IntegralProtocol101) {
				showAccumulate((IntegralProtocol101) baseJsonProtocol);
			}
		} else {
			// A failure of either request resets the list's loading states.
			listView.stopRefresh();
			listView.stopLoadMore(true);
			// Shows the server's code and msg when msg is present, otherwise the generic
			// unknown-error text.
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

	private void showAccumulate(IntegralProtocol101 protocol) {
		// accumulate_score goes through FileUtils.formatDecimal and is shown after the localized
		// label.
		String text = String.format("%s:%s", getString(R.string.accumulate_extract), FileUtils.formatDecimal(protocol.accumulate_score));
		accumulateText.setText(text);
	}

	private void handleRecords(final IntegralProtocol106 item) {
		Logger.debug("ExtractHistoryActivity", "返回数据：页码：" + item.back_pos);
		// Page handling is done in the handler under message code 1281.
		Message.obtain(handler, 1281, item).sendToTarget();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// A NoConnectionError has its own tip; all other errors share one.
		if (error instanceof NoConnectionError) {
			showToast(MeiApp.appContext.getResources().getString(R.string.login_tip1));
		} else {
			showToast(MeiApp.appContext.getResources().getString(R.string.login_tip2));
		}
		// Resets the footer and the refresh header so loading can be retried.
		listView.stopLoadMore(true);
		listView.stopRefresh();
	}

	@Override
	public void onRefresh() {
		requestPage(0);
	}

	@Override
	public void onLoadMore() {
		// Must equal pos + pageSize, the only non-zero offset the handler accepts.
		requestPage(pos + pageSize);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// ListView positions count header views, so they are subtracted to index records; e.g.
		// with one header, position 1 maps to records[0].
		position = position - listView.getHeaderViewsCount();
		ExtractMoneyBean extractMoney = records.get(position);
		Bundle bundle = new Bundle();
		// The detail screen reads this extra under the same key and closes if it is missing.
		bundle.putParcelable("ExtractMoneyBean", extractMoney);
		ActivityUtils.startActivity(this, ExtractDetailActivity.class, bundle, false);
	}

	@Override
	public int getStatusBarResource() {
		return R.color.title_bkg;
	}
}
