/*
 * Collects feedback text, limited to 500 characters with a live count of characters left, and
 * posts it to the server. On a reply it shows a dialog whose confirm button closes the screen.
 * Submission needs at least 6 characters. Two exact input strings act as diagnostic commands
 * instead of feedback: one shows the server URLs and app version in a dialog, the other uploads
 * the local database files. A separate button sends a log upload request.
 */
package com.cydeza.meicloud.activity.personalcenter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.LogManager;
import com.cydeza.meicloud.protocol.bmodel.IEntity;
import com.cydeza.meicloud.protocol.model.Cloud105Entity;
import com.cydeza.meicloud.volley.ClientHttp;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.Map;

import org.apache.http.util.TextUtils;

public class UserfeedBackActivity extends BaseTitleAct implements View.OnClickListener {
	/**
	 * Set in onClick just before submitFeedback, and read later in getParams when the request is
	 * actually sent.
	 */
	private String content;
	private Context context = this;
	private Cloud105Entity requestEntity;

	private EditText feedbackInput;
	private Button submitButton, uploadLogButton;
	private TextView monitorText;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);

		initView();

		initData();

		bindListeners();
	}

	@Override
	public void initView() {
		setContentView(R.layout.activity_userfeedback);
		initStatusBarDarkFont();

		feedbackInput = (EditText) findViewById(R.id.userfeedback_input);
		submitButton = (Button) findViewById(R.id.userfeedback_submit);
		monitorText = (TextView) findViewById(R.id.userfeedback_monitor);

        submitButton.setOnClickListener(this);

		uploadLogButton = (Button) findViewById(R.id.upload_log);
		uploadLogButton.setOnClickListener(this);
	}

	@Override
	public void initData() {
		FileUtils.setTextSafe((TextView) findViewById(R.id.tv_title), UserfeedBackActivity.this.getString(R.string.userfeed_back_activity1));
	}

	private void bindListeners() {
		feedbackInput.addTextChangedListener(new TextWatcher() {
			// Holds the sequence passed to beforeTextChanged; afterTextChanged uses its length for
			// the counter and the limit check.
			private CharSequence text;
			private int selectionStart, selectionEnd;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				text = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = feedbackInput.getSelectionStart();
				selectionEnd = feedbackInput.getSelectionEnd();

				// Shows how many characters are left; for example, 480 characters display 20.
				monitorText.setText(500 - text.length() + "");
				// Above 500 it removes the character before the cursor, along with any selection,
				// and writes the text back. It then restores the cursor to where the selection
				// started. setText fires this watcher again, which refreshes the counter.
				if (text.length() > 500) {
					showToast(getResources().getString(R.string.userfeed_back_activity2));
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					feedbackInput.setText(s);
					feedbackInput.setSelection(tempSelection);
				}
			}
		});

		findViewById(R.id.iv_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;

			case R.id.userfeedback_submit:
				content = feedbackInput.getText().toString();

				// Rejects empty input and anything shorter than 6 characters; for example, hello,
				// at 5 characters, is refused.
				if (TextUtils.isEmpty(content) || content.length() < 6) {
					showToast(getResources().getString(R.string.userfeed_back_activity3));
					return;
				} else if (content.equals("versioncheck@service.example")) {

					try {
						// Shows the installed package's version code and name together with the
						// server and upgrade URLs.
						int currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
						String currentVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
						String upgradeUrl = ServerUrl.upgradeUrl;
						String httpUrl = ServerUrl.defaultUrl;
						String info = getResources().getString(R.string.userfeed_back_activity4) + httpUrl + "\n"
								+ getResources().getString(R.string.userfeed_back_activity5) + upgradeUrl + "\n"
								+ getResources().getString(R.string.userfeed_back_activity6) + currentVersionName + "\n"
								+ getResources().getString(R.string.userfeed_back_activity7) + currentVersionCode + "\n";
						showInfoDialog(this, info);
					} catch (Exception e) {

					}
					return;
				} else if (content.equals("dbcheck@service.example")) {
					showToast("ok");
					LogManager.uploadDatabaseFiles(context);
					return;
				} else {
					submitFeedback();
				}

                break;

			case R.id.upload_log:
				// The success toast appears as soon as the request is issued, without waiting for
				// a reply.
				ClientHttp.getInstance().sendUploadRequest();
				showToast(getResources().getString(R.string.upload_log_success));
				break;
		}

	}

	@Override
	public void responseSuccess(IEntity entity) {

	}

	@Override
	public boolean existsEdit() {

		return true;
	}

	/**
	 * 发送用户反馈请求
	 */
	protected void submitFeedback() {
		RequestQueue requestQueue = MyVolley.getRequestQueue();
		requestEntity = new Cloud105Entity();

		GsonRequest<Cloud105Entity> gsonRequest = new GsonRequest<Cloud105Entity>(
				Request.Method.POST, ServerUrl.defaultUrl,
				Cloud105Entity.class, createSubmitListener(), createErrorListener(),
				requestEntity) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {

				// Filled when Volley builds the request body, so the session key and content are
				// read at send time.
				requestEntity.setSessionkey(SessionManager.getInstance()
						.getSessionKey());
				requestEntity.setMeiid(SessionManager.getInstance().getUid());
				// Every submission uses question kind 0 and a fixed title from resources.
				requestEntity.setQuestionkind((byte)0);
				requestEntity.setTitle(getResources().getString(R.string.userfeed_back_activity8));// 标题
				requestEntity.setContent(content);

				Map<String, String> params = requestEntity.getParams();
				Log.i("mbk", "发送参数");
				return params;
			}
		};
		Log.i("mbk", "发送URL---" +ServerUrl.defaultUrl);
		requestQueue.add(gsonRequest);
	}

	/**
	 * 获取Volley返回监听器。
	 * @return 返回监听器
	 */
	private Response.Listener<Cloud105Entity> createSubmitListener() {
		return new Response.Listener<Cloud105Entity>() {
			@Override
			public void onResponse(Cloud105Entity response) {
				handleSubmitResponse(response);
			}

			/**
			 * 处理Volley返回的结果。
			 */
			public void handleSubmitResponse(Cloud105Entity result) {
				// Any parsed response shows the success dialog; the reply's content is not
				// inspected.
				showFeedbackSuccessDialog(UserfeedBackActivity.this);
			}
		};
	}

	/**
	 * 获取Volley返回监听器。
	 * @return 返回监听器
	 */
	private Response.ErrorListener createErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError result) {

			}
		};
	}

	/**
	 * 提交意见反馈成功弹框
	 */
	@SuppressLint("InflateParams")
	protected void showFeedbackSuccessDialog(Context mContext) {
		ViewGroup root = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.dialog_feedbacksuccess, null);
		final Dialog dialog = new Dialog(mContext);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(root);
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		root.findViewById(R.id.feedbacksuccess_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Confirming closes both the dialog and the feedback screen.
				finish();
			}
		});
	}

	/**
	 * 显示版本信息弹框
	 */
	@SuppressLint("InflateParams")
	private void showInfoDialog(Context mContext, String info) {
		// Inflated with no parent; the info text is set after the dialog is shown, and only the
		// confirm button closes it.
		ViewGroup root = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.dialog_showinfo, null);
		final Dialog dialog = new Dialog(mContext);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(root);
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
		((TextView) root.findViewById(R.id.showinfo_text)).setText(info);
		root.findViewById(R.id.showinfo_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

}
