/*
 * Adds a wallet (mode 0) or edits or deletes an existing one (mode 1). The mode and, for editing,
 * the WalletBean are taken from the launching intent. Saving and deleting run as SaveWalletTask
 * and DeleteFileTask on a single-thread executor, each given the handler, and the handler turns
 * code 1302 and 1303 messages into toasts and closes the screen where the message says so. The
 * address can be typed or filled from a QR scan returned through onActivityResult. The same
 * onClick serves this screen's buttons and the confirm button of the delete dialog.
 */
package com.cydeza.meicloud.activity.integral;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.CommonQrActivity;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.WalletBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.WalletDao;
import com.cydeza.meicloud.dialog.ConfirmDialog;
import com.cydeza.meicloud.task.DeleteFileTask;
import com.cydeza.meicloud.task.SaveWalletTask;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.EthAddressParser;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ToastUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 新增/编辑钱包页
 */
public class EditWalletActivity extends BaseTitleAct implements View.OnClickListener {
	private Context context = this;
	private EditText nameEdit, addressEdit;
	private TextView deleteButton;
	private ExecutorService executor;
	private int mode;// 0 代表新增钱包，1代表编辑钱包
	/**
	 * In mode 1 its address, name and id are read, so it must be present there; in mode 0 it can
	 * be null.
	 */
	private WalletBean wallet;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Shows the text of the message object; any exception from toString or the toast
				// is only printed.
				case 1302:
					try {
						ToastUtil.showText(context, msg.obj.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 1303:
					// arg1 1 shows the delete-success text and closes; arg1 2 shows another text,
					// copies pendingAddress to the clipboard and closes; other values do nothing.
					switch (msg.arg1) {
						case 1:
							ToastUtil.showResId(context, R.string.delete_success);
							finish();
							break;
						case 2:
							ToastUtil.showResId(context, R.string.extract_integral_info_9);
							FileUtils.copyToClipboard(context, pendingAddress);
							finish();
							break;
					}
					break;
			}
		}
	};
	/**
	 * Address of the last save submitted, kept so the handler can copy it after the task finishes.
	 */
	private String pendingAddress;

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
		mode = intent.getIntExtra("mode", 0);
		wallet = (WalletBean) intent.getParcelableExtra("walletbean");
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_edit_wallet);
		initStatusBar();
		nameEdit = (EditText) findViewById(R.id.editwallet_et_name);
		addressEdit = (EditText) findViewById(R.id.editwallet_et_wallet);
		deleteButton = (TextView) findViewById(R.id.editwallet_tv_delete);
		// One worker thread, so a save and a delete started from this screen run one after
		// another, never at once.
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public void initData() {
		if (mode == 0) {
			deleteButton.setVisibility(View.GONE);
			// A new wallet is prefilled with a name from WalletDao.createUniqueName for the
			// current session uid.
			String name = WalletDao.getInstance().createUniqueName(context, SessionManager.getInstance().getUid());
			nameEdit.setText(name);
		} else if (mode == 1) {
			deleteButton.setVisibility(View.VISIBLE);
			addressEdit.setText(wallet.address);
			nameEdit.setText(wallet.name);
		}
	}

	private void bindListeners() {
		findViewById(R.id.editwallet_iv_back).setOnClickListener(this);
		findViewById(R.id.editwallet_iv_qr).setOnClickListener(this);
		findViewById(R.id.editwallet_tv_delete).setOnClickListener(this);
		findViewById(R.id.editwallet_iv_clear).setOnClickListener(this);
		findViewById(R.id.editwallet_btn_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.editwallet_iv_back:
				finish();
				break;
			case R.id.editwallet_iv_qr: // 直接跳转到二维码界面
				// Uses request code 0x106; onActivityResult matches the result on resultCode, not
				// on this code.
				ActivityUtils.startActivityForResult(this, CommonQrActivity.class, 0x106, false);
				break;
			case R.id.editwallet_iv_clear:
				nameEdit.setText("");
				break;
			case R.id.editwallet_btn_confirm:
				String name, address;
				name = nameEdit.getText().toString();
				address = addressEdit.getText().toString();
				// The checks run in order and stop at the first failure: empty name, empty
				// address, then an address rejected by FileUtils.isHexColor, each with its own
				// toast.
				if (TextUtils.isEmpty(name)) {
					ToastUtil.showResId(context, R.string.please_input_wallet_name);
					return;
				} else if (TextUtils.isEmpty(address)) {
					ToastUtil.showResId(context, R.string.please_input_wallet_address);
					return;
				} else if (!FileUtils.isHexColor(address)) {
					ToastUtil.showResId(context, R.string.extract_integral_info_20);
					return;
				}
				// Set before the task is queued, so it is in place when the handler copies it.
				pendingAddress = address;
				// In add mode wallet is null, and id 0 is passed.
				SaveWalletTask saveTask = new SaveWalletTask(context, handler, name, address, mode, wallet == null ? 0L : wallet.id);
				executor.execute(saveTask);
				break;
			case R.id.editwallet_tv_delete:
				// The dialog gets this activity as its click listener, so its confirm button comes
				// back to onClick below.
				ConfirmDialog dialog = new ConfirmDialog(context, 11, this);
				dialog.show();
				break;
			case R.id.dialog_confirm_tv_confirm:
				// Passes the edited wallet's address; the delete button is hidden in mode 0, where
				// wallet can be null.
				DeleteFileTask deleteFileTask = new DeleteFileTask(context, handler, wallet.address);
				executor.execute(deleteFileTask);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode 0x503 is used, whatever the request code; a null intent or an empty qr
		// leaves the field unchanged.
		if (resultCode == 0x503) {
			if (data == null) {
				return;
			}
			String qr = data.getStringExtra("qr");
			if (!TextUtils.isEmpty(qr)) {
				EthAddressParser parser = EthAddressParser.getInstance();
				// The scanned text goes through EthAddressParser.extractAddress before it fills
				// the address field.
				qr = parser.extractAddress(qr);
				addressEdit.setText(qr);
			}
		}
	}

	@Override
	public int getStatusBarResource() {
		return R.color.title_bkg;
	}
}
