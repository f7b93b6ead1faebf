/*
 * Base for screens with a title bar, hidden at first, above a content area, plus status-bar setup
 * and a card check on every resume. onCreate builds the root layout and then looks up the bar's
 * controls. That order is required because the lookups read the inflated bar. Subclasses supply
 * their screen through setBaseContentView. On resume it reads card_id from the launching Uri, or
 * else from JSON on the clipboard. It decrypts the value into SessionManager.tag and opens
 * HomeActivity when a tag is set. The FileSelectionListener methods are empty defaults.
 */
package com.cydeza.meicloud.base;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.home.HomeActivity;
import com.cydeza.meicloud.bean.FileInfo;
import com.cydeza.meicloud.callback.FileSelectionListener;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.EncryptUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 有标题的基本界面
 * 
 */
public abstract class BaseTitleAct extends BaseAct implements FileSelectionListener {

	//状态栏处理
	public ImmersionBar mImmersionBar;

	/**
	 * 是否有输入框，如果有，使用改键盘修改
	 *
	 * @return
	 */
	public boolean existsEdit() {
		// Subclasses return true to turn on the keyboard handling in the status-bar setup methods.
		return false;
	}

	/**
	 * 顶部状态栏的颜色
	 *
	 * @return
	 */
	public int getStatusBarResource() {
		// Passed to statusBarColor; returning -1 skips status-bar setup entirely.
		return R.color.white;
	}

	/**
	 * 此处进行初始化状态栏的相关配置
	 */
	public void initStatusBar() {
		int color = getStatusBarResource();
		if (color == -1) {
			return;
		}
		mImmersionBar = ImmersionBar.with(this);
		if(existsEdit()){
			// With input fields this variant uses SOFT_INPUT_ADJUST_NOTHING, while
			// initStatusBarDarkFont uses SOFT_INPUT_ADJUST_PAN.
			mImmersionBar.statusBarColor(color)
					.keyboardEnable(true)
					.keyboardMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING).init();
		} else{
			mImmersionBar.statusBarColor(color)
					.init();
		}
	}

	/**
	 * 此处进行初始化状态栏的相关配置，深色字体
	 */
	public void initStatusBarDarkFont() {
		int color = getStatusBarResource();
		if (color == -1) {
			return;
		}
		mImmersionBar = ImmersionBar.with(this);
		if(existsEdit()){
			mImmersionBar.statusBarColor(color)
					.statusBarDarkFont(true,0.2f)
					.keyboardEnable(true)
					.keyboardMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN).init();
		} else{
			mImmersionBar.statusBarColor(color)
					.statusBarDarkFont(true,0.2f)
					.init();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// 初始化头部
	protected LinearLayout title_head;

	// 底部分割线
	protected LinearLayout dividing_line;

	// 标题栏按钮
	protected ImageButton mBntLeft, mBntOne, mBntTwo, mBntThree, mBntRight;
	// 按钮Text：提交等
	protected Button mbtnRight;
	// 标题
	protected TextView mTvLeft;
	protected String title = "";
	protected List<Integer> titles = null;


	@TargetApi(19)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	protected RelativeLayout mHead;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initTitleFind calls findViewById on mAbTitleBar, which only exists after initTitleLayout
		// has inflated it.
		this.initTitleLayout();
		this.initTitleFind();
		// The list starts empty and is created only after the layout is built.
		titles = new ArrayList<Integer>();
	}

	/**
	 * 初始化数据
	 */
	public abstract void initData();

	/**
	 * 初始化View
	 */
	public abstract void initView();

	// 初始化自定义布局
	public RelativeLayout ab_base = null;
	private LinearLayout mAbTitleBar = null;
	protected RelativeLayout contentLayout = null;
	public LayoutInflater mInflater;

	/**
	 * 初始化头部和内容布局
	 */
	private void initTitleLayout() {

		mInflater = LayoutInflater.from(this);
		// Inflated with a null parent; its layout params come from the addView call below.
		mAbTitleBar = (LinearLayout) mInflater.inflate(R.layout.base_title_bar, null);
		dividing_line = (LinearLayout) this.mAbTitleBar.findViewById(R.id.dividing_line);

		ab_base = new RelativeLayout(this);
		ab_base.setBackgroundColor(Color.rgb(255, 255, 255));

		contentLayout = new RelativeLayout(this);
		contentLayout.setPadding(0, 0, 0, 0);

		ab_base.addView(mAbTitleBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The bar stays GONE until a subclass makes it visible, so by default the content fills
		// the screen.
		mAbTitleBar.setVisibility(View.GONE);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Places the content below the bar by using the bar's view id as the RelativeLayout
		// anchor.
		lp1.addRule(RelativeLayout.BELOW, mAbTitleBar.getId());
		ab_base.addView(contentLayout, lp1);

		this.setContentView(ab_base, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 设置view的内容布局
	 * @param view
	 */
	public void setBaseContentView(View view) {
		// Clears the old content first, so each call leaves only the newest view.
		contentLayout.removeAllViews();
		contentLayout.addView(view, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}


	public void setBaseContentView(int resId) {
		// Inflated with a null root; setBaseContentView then gives it MATCH_PARENT in both
		// directions.
		setBaseContentView(mInflater.inflate(resId, null));
	}

	// 初始化头部控件
	private void initTitleFind() {
		// 初始化头部
		title_head = (LinearLayout) this.mAbTitleBar
				.findViewById(R.id.title_head);

		mBntLeft = (ImageButton) this.mAbTitleBar
				.findViewById(R.id.title_left);
		mTvLeft = (TextView) this.mAbTitleBar
				.findViewById(R.id.title_tv_left);
		mBntOne = (ImageButton) this.mAbTitleBar
				.findViewById(R.id.title_one);
		mBntTwo = (ImageButton) this.mAbTitleBar
				.findViewById(R.id.title_two);
		mBntThree = (ImageButton) this.mAbTitleBar
				.findViewById(R.id.title_three);
		mBntRight = (ImageButton) this.mAbTitleBar
				.findViewById(R.id.title_right);
		mbtnRight = (Button) this.mAbTitleBar
				.findViewById(R.id.title_btn_right);
		// Every control, and the bar itself, starts hidden; subclasses show only the ones they
		// use.
		initTitlehide();
	}

	// 全部隐藏
	private void initTitlehide() {
		this.mAbTitleBar.setVisibility(View.GONE);
		mBntLeft.setVisibility(View.GONE);
		mTvLeft.setVisibility(View.GONE);
		mBntOne.setVisibility(View.GONE);
		mBntTwo.setVisibility(View.GONE);
		mBntThree.setVisibility(View.GONE);

		mBntRight.setVisibility(View.GONE);
		mbtnRight.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug("BaseTitleAct","onResume");
		// Runs on every resume, so a card link or a copied card is picked up when the user returns
		// to the app.
		processEnterShareSpace();
	}

	/**
	 * 处理进入共享空间
	 */
	public void processEnterShareSpace(){
		// Any exception from parsing or decrypting is printed and swallowed, so onResume still
		// finishes.
		try {
			getCheckGroup();
			// For example, when tag is non-empty, the current class is not HomeActivity and
			// HomeActivity.isForeground is true, HomeActivity is started. HomeActivity itself
			// never redirects to itself.
			if(!TextUtils.isEmpty(SessionManager.getInstance().tag)
					&& !this.getClass().equals(HomeActivity.class) && HomeActivity.isForeground){
				Logger.debug("BaseTitleAct","打开HomeActivity：" + this.getClass().getName());
				ActivityUtils.startActivity(this, HomeActivity.class, true);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}


	private void getCheckGroup() {
		// The launching Uri wins; the clipboard is read only when the Uri gives no usable card.
		if(getOpenParameter()){
			return;
		}

		getCopyParameter();
	}

	/**
	 * 根据复制返回cardId
	 */
	private boolean getCopyParameter(){
		String clipParam = FileUtils.getClipboardText(this);
		Logger.debug("BaseTitleAct","getCopyParameter为：" + clipParam);
		try {
			// Text that is not JSON, or JSON without card_id, throws JSONException, which is
			// caught below, so the method returns false.
			JSONObject jsonObject = new JSONObject(clipParam);
			String clipCardId = jsonObject.getString("card_id");
			if(TextUtils.isEmpty(clipCardId)){
				return false;
			}

			String tag = EncryptUtils.decryptWithConfigKey(this,clipCardId);
			if(TextUtils.isEmpty(tag)){
				return false;
			}

			SessionManager.getInstance().tag = tag;
			Logger.debug("BaseTitleAct","从拷贝参数中获取的cardId为：" + tag);
			//把读取后的参数制空
			FileUtils.copyToClipboard(this,"");
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 根据打开的Uri返回cardId
	 */
	private boolean getOpenParameter(){
		Uri uri = getIntent().getData();
		if(uri == null){
			return false;
		}

		// A missing or empty card_id query parameter, or a decryption that yields an empty string,
		// leaves tag unchanged.
		String cardId = uri.getQueryParameter("card_id");
		if(TextUtils.isEmpty(cardId)){
			return false;
		}

		String tag = EncryptUtils.decryptWithConfigKey(this,cardId);
		if(TextUtils.isEmpty(tag)){
			return false;
		}

		Logger.debug("BaseTitleAct","从打开参数中获取的cardId为：" + tag);

		// The Uri stays on the intent, so this path sets the same tag again on every resume.
		SessionManager.getInstance().tag = tag;
		return true;
	}


	/**
	 * Empty defaults, so subclasses override only the selection callbacks they need.
	 */
	@Override
	public void selected(List<FileInfo> checkedFiles) {

	}

	@Override
	public void setCurrentFragment(BaseFragment baseFragment) {

	}

	@Override
	public void setCheckAllVisibile(int visibile) {

	}

	@Override
	public void setCheckMode(boolean checkMode) {

	}

	@Override
	public void setCheckAll(boolean isCheckAll) {

	}

	@Override
	public void setCheckCount(int checkCount) {

	}

	@Override
	public void setCanEnterCheckMode(boolean canEnter) {

	}

	@Override
	public void selectedServerFile(String filePath, List<FileInfo> selectedServerFile) {

	}

	@Override
	public void selectedLocalFile(List<FileInfo> selectedLocalFile) {

	}
}
