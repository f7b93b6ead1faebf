/*
 * Shows the details of one ExtractMoneyBean, passed as an intent extra, as a list of label/value
 * rows. The labels come from the extract_detail_key_array resource, and buildDetailItems pairs
 * each index with one field of the bean before ExtractDetailAdapter renders the rows. A missing
 * extra closes the screen before any view is built.
 */
package com.cydeza.meicloud.activity.integral;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.ExtractDetailAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.ExtractMoneyBean;
import com.cydeza.meicloud.bean.MapBean;
import com.cydeza.meicloud.util.DateUtils;
import com.cydeza.meicloud.util.FileUtils;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * 提币详情
 */
public class ExtractDetailActivity extends BaseTitleAct implements View.OnClickListener {
	private Context context = this;
	private ListView listView;
	private ExtractMoneyBean extractMoney;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readIntentExtras();
		if (extractMoney == null) { // 数据异常直接关闭当前界面
			finish();
			return;
		}
		initView();
		initData();
		bindListeners();
	}
	private void readIntentExtras() {
		Intent intent = getIntent();
		extractMoney = (ExtractMoneyBean) intent.getParcelableExtra("ExtractMoneyBean");
	}
	@Override
	public void initView() {
		setContentView(R.layout.activity_extract_detail);
		initStatusBar();
		listView = (ListView) findViewById(R.id.extract_detail_listview);
	}
	@Override
	public void initData() {
		List<MapBean> beans = buildDetailItems();
		ExtractDetailAdapter adapter = new ExtractDetailAdapter(context, beans);
		listView.setAdapter(adapter);
	}

	/**
	 * Index i of the key array picks the value: 0 amount, 1 fee, 2 status, 3 creation time, 4
	 * update time, 5 address; a key past index 5 gets a row with only its label.
	 */
	private List<MapBean> buildDetailItems() {
		String[] keys = getResources().getStringArray(R.array.extract_detail_key_array);
		List<MapBean> list = new ArrayList<>();
		MapBean bean;
		for (int i = 0; i < keys.length; i++) {
			bean = new MapBean();
			switch (i) {
				case 0:
					bean.value = FileUtils.formatDecimal(extractMoney.amount) + " SHC";
					break;
				case 1:
					// A zero fee drops the row; with six keys and fee 0 the list has five rows,
					// and the later labels still come from keys[i], so they stay matched.
					if (extractMoney.fee == 0) {
						bean = null;
					} else {
						// The fee is rounded half-up, while the amount uses plain formatDecimal.
						bean.value = FileUtils.formatDecimalRounded(extractMoney.fee, RoundingMode.HALF_UP) + " SHC";
					}
					break;
				case 2:
					// Status text defaults to the c_09d818 colour, which status 1 and 2 keep;
					// status 3 and any unknown value switch it to red.
					bean.tvValueResid = R.color.c_09d818;
					switch (extractMoney.status) {// 状态
						case 1:
							bean.value = getString(R.string.transfer_accounts_ing);
							break;
						case 2:
							bean.value = getString(R.string.transfer_accounts_success);
							break;
						case 3:
							bean.value = getString(R.string.transfer_accounts_error);
							bean.tvValueResid = R.color.red;
							break;
						default:
							bean.value = getString(R.string.unkonwn);
							bean.tvValueResid = R.color.red;
							break;
					}
					break;
				case 3:
					bean.value = DateUtils.formatTime(extractMoney.ctime, "yyyy/MM/dd HH:mm:ss");
					break;
				case 4:
					bean.value = DateUtils.formatTime(extractMoney.utime, "yyyy/MM/dd HH:mm:ss");
					break;
				case 5:
					bean.value = extractMoney.address;
					break;
			}
			if (bean != null) {
				bean.key = keys[i];
				list.add(bean);
			}
		}

		return list;
	}

	private void bindListeners() {
		findViewById(R.id.extract_detail_iv_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.extract_detail_iv_back:
				finish();
				break;
		}
	}

	@Override
	public int getStatusBarResource() {
		return R.color.title_bkg;
	}
}
