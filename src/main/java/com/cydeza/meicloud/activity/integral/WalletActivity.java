/*
 * Shows the user's wallets, which LoadWalletTask loads on a single-thread executor each time the
 * screen resumes. The task hands its list to the handler, which stores it, passes it to the
 * adapter and toggles the empty view. The add button opens EditWalletActivity with mode 0. Tapping
 * a row opens it with mode 1 and the chosen WalletBean. The copy button in each row, wired through
 * this activity as the adapter's click listener, copies that wallet's address to the clipboard.
 */
package com.cydeza.meicloud.activity.integral;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.WalletAdapter;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.WalletBean;
import com.cydeza.meicloud.task.LoadWalletTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;
import com.cydeza.meicloud.util.ToastUtil;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WalletActivity extends BaseTitleAct implements View.OnClickListener,AdapterView.OnItemClickListener{

	private ListView listView;
	private View emptyView;
	private WalletAdapter adapter;
	private List<WalletBean> walletList;
	/**
	 * Receives the list from LoadWalletTask with what 1281; an empty or null result shows the
	 * empty view and clears the adapter's data.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 1281){
				walletList = (List<WalletBean>) msg.obj;
				if(walletList == null || walletList.size() == 0){
					emptyView.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged(walletList);
				}else{
					Logger.debug("WalletActivity", "返回的数据大小为："+walletList.size());
					emptyView.setVisibility(View.GONE);
					adapter.notifyDataSetChanged(walletList);
				}
			}
		};
	};
	/**
	 * A single worker thread makes the loads from repeated resumes run one after another.
	 */
	private ExecutorService executor;
	
	private Context context = this;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();
		bindListeners();
	}
	
	@Override
	public void initView() {
		setContentView(R.layout.activity_wallet);
		initStatusBar();
		emptyView = findViewById(R.id.wallet_empty);
		listView = (ListView) findViewById(R.id.wallet_listview);
		
		initEmptyView();
		addListSpacers();
	}

	/**
	 * Adds 8dp blank rows above and below the list; it runs in initView, before initData sets the
	 * adapter, which older ListView versions require for header views.
	 */
	private void addListSpacers() {
		TextView header = new TextView(context);
		header.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		header.setHeight(DensityUtils.dpToPx(8.0F));
		
		TextView footer = new TextView(context);
		footer.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		footer.setHeight(DensityUtils.dpToPx(8.0F));
		
		listView.addHeaderView(header);
		listView.addFooterView(footer);
	}

	private void initEmptyView() {
		TextView emptyTv = (TextView) findViewById(R.id.include_folderempty_tv);
		ImageView emptyIv = (ImageView) findViewById(R.id.include_folderempty_iv);
		int size = DensityUtils.dpToPx(125.0F);
		ViewGroup.LayoutParams params = emptyIv.getLayoutParams();
		params.width = size;
		params.height = size;
		emptyIv.setLayoutParams(params);
		emptyIv.setImageResource(R.drawable.wallet_empty_icon);
		emptyTv.setText(R.string.wallet_empty);
	
	}
	
	@Override
	public void initData() {
		executor = Executors.newSingleThreadExecutor();
		// Passing this as a listener routes each row's copy button to onClick under
		// item_wallet_tv_copy.
		adapter = new WalletAdapter(context,walletList,this);
		listView.setAdapter(adapter);
	}
	
	private void loadWallets(){
		// The task receives the handler and delivers its result as a message with code 1281.
		executor.execute(new LoadWalletTask(context,handler));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadWallets();
	}
	
	private void bindListeners() {
		findViewById(R.id.wallet_iv_back).setOnClickListener(this);
		findViewById(R.id.wallet_iv_add).setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.wallet_iv_back: finish(); break;
		case R.id.wallet_iv_add: 
			Bundle args = new Bundle();
			// Mode 0 opens the editor for a new wallet; onItemClick uses mode 1 with an existing
			// bean.
			args.putInt("mode",0);
			ActivityUtils.startActivity(this, EditWalletActivity.class,args,false);
			break;
		case R.id.item_wallet_tv_copy:
			// The button's tag is read as the row index into walletList.
			int position = (Integer)v.getTag();
			WalletBean bean = walletList.get(position);
			FileUtils.copyToClipboard(context, bean.address);
			ToastUtil.showResId(context, R.string.copy_success);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Removes the header offset. With one header, a tap on position 1 maps to index 0, and a
		// tap on the footer maps to walletList.size(), which the bound check rejects.
		position = position - listView.getHeaderViewsCount();
		if(position < 0 || walletList == null || position >= walletList.size())return ;
		WalletBean bean = walletList.get(position);
		Bundle args = new Bundle();
		args.putInt("mode",1);
		args.putParcelable("walletbean", bean);
		ActivityUtils.startActivity(this, EditWalletActivity.class,args,false);
	}

	@Override
	public int getStatusBarResource() {
		return R.color.title_bkg;
	}
}
