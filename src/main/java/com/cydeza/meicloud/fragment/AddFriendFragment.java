/*
 * Lets the user look up another user by typed text and opens UserActivity for the first match.
 * Typing keeps the clear button, the search row and the not-found label in step with the text. A
 * tap on the search row or the keyboard's search action both go through doSearch, which hides the
 * keyboard, queues one POST request and shows a wait dialog. The success and error listeners built
 * below both dismiss that dialog before they do anything else.
 */
package com.cydeza.meicloud.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.friend.UserActivity;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.dialog.WaitDialog;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.protocol.model.Cloud621Entity;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.Map;

public class AddFriendFragment extends BaseFragment implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {

	
	private EditText searchEditText;
	/**
	 * Shown only when a response carries no users; any text change hides it again.
	 */
	private TextView nonEntityView;
	private ImageView clearView;
	private RelativeLayout searchLayout;
	/**
	 * Echoes the typed text inside the search row, so the row reads as the query about to be sent.
	 */
	private TextView searchValueView;
	/**
	 * Created lazily on the first search and then reused for every later search.
	 */
	private WaitDialog loadingDialog;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
		initData();
		bindListeners();
	}

	public void initViews() {
		searchEditText = (EditText) rootView.findViewById(R.id.tadd_friend_et);
		nonEntityView = (TextView) rootView.findViewById(R.id.tadd_friend_tv_user_nonentity);
		clearView = (ImageView) rootView.findViewById(R.id.tadd_friend_iv_clear);
		searchLayout = (RelativeLayout) rootView.findViewById(R.id.tadd_friend_rl_search);
		searchValueView = (TextView) rootView.findViewById(R.id.tadd_friend_tv_search_value);

		// Focus and the soft keyboard are given at once, so the user can type without tapping the
		// field first.
		searchEditText.requestFocus();
		FileUtils.showSoftKeyboard(searchEditText);
	}
	
	private void bindListeners() {
		rootView.findViewById(R.id.tadd_friend_iv_clear).setOnClickListener(this);
		searchEditText.addTextChangedListener(this);
		searchEditText.setOnEditorActionListener(this);
		searchLayout.setOnClickListener(this);
		clearView.setOnClickListener(this);
		// The back button is wired only when the host activity implements OnClickListener;
		// otherwise it gets no listener at all.
		if(activity instanceof View.OnClickListener){
			rootView.findViewById(R.id.fragment_tadd_friend_iv_back).setOnClickListener((View.OnClickListener)activity);
		}
	}

	private void doSearch(){
		FileUtils.hideSoftKeyboard(searchEditText);
		requestUser();
		showLoading();
	}
	
	/**
	 * Volley calls getParams when it builds the request body, so the uid and the query text are
	 * read at send time, not when the request is created.
	 */
	protected void requestUser() {
		RequestQueue rQueue = MyVolley.getRequestQueue();
		final Cloud621Entity queryEntity = new Cloud621Entity();
		GsonRequest<Cloud621Entity> request = new GsonRequest<Cloud621Entity>(Request.Method.POST,
				ServerUrl.defaultUrl, Cloud621Entity.class,buildSuccessListener(),buildErrorListener(),queryEntity) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				queryEntity.meiid = SessionManager.getInstance().getUid();
				queryEntity.addQueryUser(searchEditText.getText().toString());
				return queryEntity.getParams();
			}
		};
		rQueue.add(request);
	}
	
	private Response.Listener<Cloud621Entity> buildSuccessListener() {
		return new Response.Listener<Cloud621Entity>() {
			@Override
			public void onResponse(Cloud621Entity entity) {
				handleUserResult(entity);
			}
			public void handleUserResult(Cloud621Entity result) {
				hideLoading();
				// A null or empty user list counts as not found. The label is shown and no screen
				// is opened.
				if (result.userlist == null || result.userlist.size() == 0) {
					nonEntityView.setVisibility(View.VISIBLE);
					return;
				}
				nonEntityView.setVisibility(View.GONE);
				// Only the first user in the list is used; it is passed to UserActivity as a
				// Parcelable under the key "user".
				UserDetailBean vo = result.userlist.get(0);
				Bundle args = new Bundle();
				args.putParcelable("user",vo);
				ActivityUtils.startActivity(activity, UserActivity.class, args, false);
			}
		};
	}
	
	public Response.ErrorListener buildErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideLoading();
				FileUtils.showVolleyError(activity, error);
			}
		};
	}
	
	private void showLoading(){
		if (loadingDialog == null) {
			loadingDialog = new WaitDialog(activity, getString(R.string.to_find_the));
		}
		loadingDialog.show();
	}
	
	private void hideLoading(){
		// Does nothing when no search has created the dialog yet.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Only the clear button and the search row are handled here; any other id is ignored.
		switch (v.getId()) {
			case R.id.tadd_friend_iv_clear:
				searchEditText.setText("");
				break;
			case R.id.tadd_friend_rl_search:
				doSearch();
				break;
		}
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// With text of length 3 the clear button and the search row are visible; once the field is
		// emptied, both are gone.
		int length = s.toString().length();
		clearView.setVisibility(length>0 ? View.VISIBLE : View.GONE);

		nonEntityView.setVisibility(View.GONE);
		searchLayout.setVisibility(length>0 ? View.VISIBLE : View.GONE);
		searchValueView.setText(s);
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the search action starts a lookup and is consumed. Other actions return false, so
		// the default editor handling still runs.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			doSearch();
			return true;
		}
		return false;
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.fragment_tadd_friend;
	}
	
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	@Override
	public void afterTextChanged(Editable s) {}

	public void initData() {
	}
}
