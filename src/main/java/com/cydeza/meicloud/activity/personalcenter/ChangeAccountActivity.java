/*
 * Lets the signed-in user replace their account number. The edit field is filled from the
 * session's user detail. On save the text is checked locally against a pattern, and a POST
 * carrying the uid, the stored password and the new value is queued on the shared Volley queue. On
 * a zero response code the returned value goes into the in-memory user detail. A pool task then
 * updates the user and chat tables, sets the can-alter flag to false and closes the screen.
 * initView must run before initData, because initData writes into the edit field that initView
 * looks up.
 */
package com.cydeza.meicloud.activity.personalcenter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.db.UserDetailDao;
import com.cydeza.meicloud.dialog.InfoDialog2;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.protocol.model.Cloud628Entity;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.PreferenceUtils;
import com.cydeza.meicloud.util.ToastUtil;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangeAccountActivity extends BaseTitleAct implements View.OnClickListener {

    /**
     * Kept so the anonymous Volley listeners and the Runnable can reach the activity, since `this`
     * inside them refers to the listener object.
     */
    private Context context = this;
    private EditText accountEdit;
    private ImageView backIcon;
    private ImageView clearIcon;
    private TextView saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        noOp();
    }

    @Override
    public void initData() {
        UserDetailBean account = SessionManager.getInstance().getUserDetail();
        accountEdit.setText(account.account_number);
        // Assumes the session holds a user detail with a non-null account number, because length()
        // is called on it directly. The cursor is placed after the last character.
        accountEdit.setSelection(account.account_number.length());
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_change_account);
        initStatusBarDarkFont();

        backIcon = (ImageView) findViewById(R.id.changename_back);
        saveButton = (TextView) findViewById(R.id.changename_save);
        accountEdit = (EditText) findViewById(R.id.changename_nickname);
        clearIcon = (ImageView) findViewById(R.id.changename_clear);

        accountEdit.requestFocus();

        clearIcon.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        saveButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.changename_back:
                finish();
                break;
            case R.id.changename_clear:
                accountEdit.setText("");
                break;
            case R.id.changename_save:
                String account = accountEdit.getText().toString();
                // Empty input gets its own prompt before the pattern check, even though
                // validateAccountNumber would also reject it, so the user sees "please input"
                // rather than the format error dialog.
                if (TextUtils.isEmpty(account)) {
                    ToastUtil.showResId(this, R.string.please_input_account);
                } else {
                    if (!validateAccountNumber(account)) {
                        new InfoDialog2(this, false)
                                .showMessage(getString(R.string.change_account_error));
                    } else submitAccountChange(account);
                }
                break;
        }
    }


    /**
     * Returns false for null or empty input. Otherwise the whole string must be 5 to 19 ASCII
     * letters, digits, underscores or hyphens. For example "abc_1" (5 chars) passes, "abcd" (4)
     * fails, and "user.name" fails on the dot. The pattern is compiled again on every call.
     */
    public static boolean validateAccountNumber(String value) {
        if (value == null || "".equals(value)) {
            return false;
        }
        String regExp = "^[a-zA-Z0-9_-]{5,19}$";
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(value);
        return m.matches();
    }

    private void submitAccountChange(final String new_account_number) {
        // The progress dialog opened here is closed by both the success listener and the error
        // listener.
        showNetReqDialog();
        RequestQueue rq = MyVolley.getRequestQueue();
        final Cloud628Entity entity = new Cloud628Entity();
        // The request body is built from these three fields, because the getParams override below
        // returns entity.getParams().
        entity.meiid = SessionManager.getInstance().getUid();
        entity.password = SessionManager.getInstance().getPassword();
        entity.new_account_number = new_account_number;
        GsonRequest<Cloud628Entity> gr =
                new GsonRequest<Cloud628Entity>(
                        Request.Method.POST,
                        ServerUrl.defaultUrl,
                        Cloud628Entity.class,
                        createSuccessListener(),
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError err) {
                                // A transport or HTTP failure shows the Volley error and closes
                                // the dialog; the screen stays open so the user can retry.
                                FileUtils.showVolleyError(context, err);
                                hideNetReqDialog();
                            }
                        },
                        entity) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        return entity.getParams();
                    }
                };
        rq.add(gr);
    }

    private Response.Listener<Cloud628Entity> createSuccessListener() {
        Response.Listener<Cloud628Entity> listener = new Response.Listener<Cloud628Entity>() {
            @Override
            public void onResponse(Cloud628Entity entity) {
                hideNetReqDialog();
                // The entity here is the parsed reply, so new_account_number and meiid come from
                // the server, not from what was typed. A zero code with an empty account number is
                // still treated as an unknown error.
                if (entity.getCode() == 0) {
                    if (TextUtils.isEmpty(entity.new_account_number)) {
                        ToastUtil.showResId(context, R.string.unkonwn_error);
                    } else {
                        // The in-memory session copy is updated at once on the callback thread,
                        // before the database writes on the pool finish.
                        SessionManager.getInstance().getUserDetail().account_number =
                                entity.new_account_number;
                        // Both tables are updated and the flag is set to false before finish()
                        // runs, all on a pool thread, so the screen closes only after the writes.
                        ExecutorPools.getPool2().execute(new Runnable() {
                            @Override
                            public void run() {
                                UserDetailDao.getInstance()
                                        .updateAccountNumber(entity.meiid,
                                                entity.new_account_number);
                                ChatDao.updateUserAccountNumber(entity.meiid,
                                        entity.new_account_number);
                                PreferenceUtils.setCanAlterAccountNumber(false);
                                finish();
                            }
                        });
                        // The success toast appears right away, while the background writes may
                        // still be running.
                        ToastUtil.showResId(context, R.string.mei_cast_pic_act17);
                    }
                } else {
                    // Any nonzero code is turned into a message by FileUtils.getErrorMessage, and
                    // the screen stays open.
                    String error = FileUtils.getErrorMessage(context, entity.getCode());
                    ToastUtil.showText(context, error);
                }
            }
        };

        return listener;
    }

    private void noOp() {

    }
}
