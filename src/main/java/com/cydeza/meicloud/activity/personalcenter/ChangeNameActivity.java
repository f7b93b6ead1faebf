/*
 * Edits the user's nickname. The current name from the session's user detail is loaded into the
 * field, checked with ValidateUtil on save, and sent as a POST whose parameters are filled in
 * getParams. A zero response code updates the stored user row and the in-memory user detail, hides
 * the keyboard and closes the screen. Other codes show a failure toast, and network errors produce
 * no feedback. The layout is set in onCreate, and initData must run before initView because
 * initView reads the nickname field it fills.
 */
package com.cydeza.meicloud.activity.personalcenter;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.UserDetailDao;
import com.cydeza.meicloud.protocol.model.Cloud115Entity;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.ValidateUtil;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.Map;

public class ChangeNameActivity extends BaseTitleAct implements View.OnClickListener {
    private ImageView backButton;
    private TextView saveButton;
    private EditText nicknameEdit;
    private ImageView clearButton;
    /**
     * Holds the loaded name, then the edited text from the moment save is tapped. getParams and
     * the success listener both read it, so it must still hold the submitted value when the reply
     * arrives.
     */
    private String nickname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changename);
        initStatusBarDarkFont();

        initData();
        initView();
    }

    @Override
    public void initData() {
        nickname = SessionManager.getInstance().getUserDetail().username;
        // Assumes username is non-null. A stored value that is the word null wrapped in double
        // quotes is shown as the bare word, without the quotes.
        if (nickname.equals("\"null\"")) {
            nickname = "null";
        }
    }

    @Override
    public void initView() {
        backButton = (ImageView) findViewById(R.id.changename_back);
        saveButton = (TextView) findViewById(R.id.changename_save);
        nicknameEdit = (EditText) findViewById(R.id.changename_nickname);
        clearButton = (ImageView) findViewById(R.id.changename_clear);

        nicknameEdit.setText(nickname);
        nicknameEdit.requestFocus();
        // Puts the cursor after the last character so typing appends to the current name.
        nicknameEdit.setSelection(nickname.length());

        clearButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.changename_back:
                finish();
                break;
            case R.id.changename_clear:
                nicknameEdit.setText("");
                break;
            case R.id.changename_save:
                // The field is copied into nickname before validation, so even rejected text
                // replaces the loaded name in this field.
                nickname = nicknameEdit.getText().toString();
                if (!ValidateUtil.isValidNickname(nickname)) {
                    showToast(getResources().getString(R.string.change_name_activity3));
                } else {
                    submitName();
                }
                break;
            default:
                break;
        }
    }

    /**
     * No progress dialog is shown, and repeated taps each queue another request.
     */
    protected void submitName() {
        RequestQueue rq = MyVolley.getRequestQueue();
        final Cloud115Entity entity = new Cloud115Entity();
        GsonRequest<Cloud115Entity> gr = new GsonRequest<Cloud115Entity>(Request.Method.POST,
                ServerUrl.defaultUrl,
                Cloud115Entity.class,
                createSuccessListener(),
                createErrorListener(),
                entity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The fields are set inside getParams, so they take the session values and
                // nickname as they are when Volley builds the body, not when the request is
                // created.
                entity.setSubversion(0);
                entity.setMeiid(SessionManager.getInstance().getUid());
                entity.setSessionkey(SessionManager.getInstance().getSessionKey());
                entity.setUsername(nickname);
                return entity.getParams();
            }
        };
        rq.add(gr);
    }

    private Response.Listener<Cloud115Entity> createSuccessListener() {
        Response.Listener<Cloud115Entity> listener = new Response.Listener<Cloud115Entity>() {
            @Override
            public void onResponse(Cloud115Entity entity) {
                if (entity.getCode() == 0) {
                    showToast(getResources().getString(R.string.change_name_activity4));
                    // The database row and the session copy are both keyed by the current uid and
                    // take the submitted nickname, not a value from the reply. The session copy is
                    // skipped if no user detail is held.
                    UserDetailDao.getInstance().updateUsername(SessionManager.getInstance().getUid(), nickname);
                    UserDetailBean user = SessionManager.getInstance().getUserDetail();
                    if (user != null) {
                        user.username = nickname;
                    }
                    // The keyboard is hidden before this screen closes.
                    FileUtils.hideSoftKeyboardInActivity(ChangeNameActivity.this);
                    finish();
                } else {
                    showToast(getResources().getString(R.string.modify_failed));
                }
            }
        };
        return listener;
    }

    private Response.ErrorListener createErrorListener() {
        Response.ErrorListener listener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
        return listener;
    }

    /**
     * Gives the white color resource for the status bar.
     */
    @Override
    public int getStatusBarResource() {
        return R.color.white;
    }
}
