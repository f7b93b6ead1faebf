/*
 * Lets the user check contacts and hands the checked list to the host activity through
 * UserListCallback when confirm is tapped. Each time the fragment becomes visible it checks the
 * contacts permissions. Once they are granted, it loads saved contacts from ChatDao and also syncs
 * phone contacts with the server, saves the matches and reloads. Background work runs on
 * ExecutorPools.getPool2() and reaches the UI thread through the Handler as message 1281 (full
 * list) or 1282 (search results). Checked beans are kept in selectedContacts and mirrored in the
 * head scroll view, and restoreChecked re-marks them on every newly delivered list.
 */
package com.cydeza.meicloud.serverfile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.adapter.ContactsAdapter;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.bean.ContactsBean;
import com.cydeza.meicloud.bean.SearchUserBean;
import com.cydeza.meicloud.bean.UserDetailBean;
import com.cydeza.meicloud.callback.UserListCallback;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.ChatDao;
import com.cydeza.meicloud.dialog.InfoDialog3;
import com.cydeza.meicloud.executor.ExecutorPools;
import com.cydeza.meicloud.protocol.model.Cloud621Entity;
import com.cydeza.meicloud.util.DensityUtils;
import com.cydeza.meicloud.util.FileUtils;
import com.cydeza.meicloud.util.SoftKeyboardWatcher;
import com.cydeza.meicloud.util.ViewAnimUtils;
import com.cydeza.meicloud.views.HeadHScrollView;
import com.cydeza.meicloud.volley.GsonRequest;
import com.cydeza.meicloud.volley.MyVolley;
import com.cydeza.meicloud.volley.ServerUrl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SelectContactsFragment extends BaseFragment implements View.OnClickListener {

    private ListView listView;

    private HeadHScrollView headScrollView;

    private ContactsAdapter adapter;

    private UserListCallback callback;

    private View operateContainer;

    private Button confirmButton;

    private ImageView searchIcon;

    private EditText searchEdit;

    /**
     * The list currently shown, either the full list or search results; each handler message
     * replaces it with new bean instances.
     */
    private List<ContactsBean> contacts;

    /**
     * Created on the first toggle; holds checked beans in the order they were checked, so the last
     * element is the one the delete key removes.
     */
    private List<ContactsBean> selectedContacts;

    private String[] permissions;

    /**
     * Built on the first denial only; later denials find it non-null and show nothing new.
     */
    private InfoDialog3 permissionDialog;

    /**
     * Flips on every dialog button click: the first click asks for the permissions again, the
     * second opens the app settings, the third asks again, and so on.
     */
    private boolean settingsPending;

    /**
     * Delete key events that arrive within 100 ms of the previously handled one are ignored, so
     * one press acts only once.
     */
    private long lastDeleteTime;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_select_contacts;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback is set only when the host activity implements UserListCallback; otherwise
        // it stays null.
        if (context instanceof UserListCallback) {
            callback = (UserListCallback) context;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters: initAdapter needs listView and bindListeners needs searchEdit, both
        // found in initViews.
        initViews();
        initAdapter();
        bindListeners();
    }

    private void initViews() {
        listView = (ListView) rootView.findViewById(R.id.select_friend_list_view);
        headScrollView = (HeadHScrollView) rootView.findViewById(R.id.select_friend_head_scroll_view);
        operateContainer = rootView.findViewById(R.id.select_friend_fl_operate_container);
        confirmButton = (Button) rootView.findViewById(R.id.select_friend_btn_confirm);
        searchIcon = (ImageView) rootView.findViewById(R.id.select_friend_iv_search);
        searchEdit = (EditText) rootView.findViewById(R.id.select_friend_et);

        // Permissions come from a resource array, and request code 66 is used for them here and in
        // the dialog.
        permissions = getResources().getStringArray(R.array.contacts_permissions_list);

    }

    private void initAdapter() {
        // contacts is still null here; the adapter only gets data when the handler calls
        // notifyDataSetChanged with a list.
        adapter = new ContactsAdapter(activity, contacts, this);
        adapter.setCheckModel(true);
        listView.setAdapter(adapter);
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // Runs on every visibility change, so a permission revoked in settings is noticed when the
        // user comes back.
        checkAndRequestPermissions(permissions, 66);
    }


    private void loadContacts() {
        ExecutorPools.getPool2().execute(new Runnable() {

            @Override
            public void run() {
                List<ContactsBean> contacts = ChatDao.getContacts(SessionManager.getInstance().getUid());
                // The query runs on the pool thread and only the result is passed to the UI
                // thread, as message 1281.
                Message.obtain(handler, 1281, contacts).sendToTarget();
            }
        });
    }


    public void loadLocalContacts() {
        ExecutorPools.getPool2().execute(new Runnable() {
            @Override
            public void run() {
                List<ContactsBean> localContacts = FileUtils.getPhoneContacts(activity);
                // A null or empty phone book sends nothing to the server.
                if (localContacts == null || localContacts.size() == 0) return;
                uploadContacts(localContacts);
            }
        });
    }


    // 1281: contacts loaded, 1282: search result
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1281:
                    contacts = (List<ContactsBean>) msg.obj;
                    // For the full list the group name and keyword are cleared. The search branch
                    // instead sets them to the phone-contacts label and the typed text.
                    adapter.mSimpleGroupName = null;
                    adapter.mKeyword = null;
                    // The beans come fresh from the database with isChecked false, so existing
                    // selections must be re-marked before the adapter redraws.
                    restoreChecked();
                    adapter.notifyDataSetChanged(contacts);
                    // Every new list scrolls back to the top.
                    listView.setSelection(0);
                    break;
                case 1282:
                    SearchUserBean searchUserBean = (SearchUserBean) msg.obj;
                    contacts = (List<ContactsBean>) searchUserBean.list;
                    adapter.mSimpleGroupName = getString(R.string.phone_contacts);
                    adapter.mKeyword = searchUserBean.keyword;
                    restoreChecked();
                    adapter.notifyDataSetChanged(contacts);
                    listView.setSelection(0);
                    break;
            }
        }
    };

    public void checkAndRequestPermissions(String[] permissions, int requestCode) {
        if (hasPermissions(permissions)) {
            // When the permissions are already held, the result path runs directly without a
            // system request.
            handlePermissionResult(requestCode, true);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }


    private boolean hasPermissions(String[] permissions) {
        // Runtime permissions start at API 23, so older devices report them as held.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } /* 高于安卓6.0*/
        for (String permission : permissions) {
            /*判断是否已经授权*/
            boolean hasPermission = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            /*如果第一次也没有授权则提醒用户授予*/
            if (!hasPermission || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                // Returns false for a permission that is not granted, and also when the system
                // says a rationale should be shown.
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any single denied result makes the whole request fail. An empty grantResults array
        // leaves the flag true.
        boolean grantted = true;
        /*如果有任意权限没有被授权都判定为不通过*/
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                grantted = false;
            }
        }
        // handlePermissionResult always returns false, so super is always called as well.
        if (!handlePermissionResult(requestCode, grantted)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    public boolean handlePermissionResult(int requestCode, boolean grantted) {
        if (grantted) {
            // The database load shows saved contacts at once; the phone sync then finishes with a
            // second load after saving.
            loadContacts();
            loadLocalContacts();
        } else {
            if (permissionDialog == null) {
                String info = getString(R.string.contacts_permission_apply_info);
                String button = getString(R.string.a_key_to_open);
                permissionDialog = new InfoDialog3(activity);
                permissionDialog.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Example: at the first click settingsPending is false, so permissions are
                        // requested and the flag becomes true. At the next click the settings
                        // screen opens and the flag becomes false again.
                        if (settingsPending) {
                            FileUtils.openAppSettings(activity);
                        } else {
                            checkAndRequestPermissions(permissions, 66);
                        }
                        settingsPending = !settingsPending;
                    }
                });
                permissionDialog.show(info, button);
            }
        }
        return false;
    }


    private void bindListeners() {
        rootView.findViewById(R.id.select_friend_btn_confirm).setOnClickListener(this);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Clearing the field restores the full list; any other text starts a database
                // search on the pool thread for every change.
                if (TextUtils.isEmpty(s.toString())) {
                    loadContacts();
                } else {
                    ExecutorPools.getPool2().execute(new Runnable() {
                        @Override
                        public void run() {
                            SearchUserBean result = new SearchUserBean();
                            result.keyword = s.toString();
                            result.list = ChatDao.searchContacts(SessionManager.getInstance().getUid(), result.keyword);
                            Message.obtain(handler, 1282, result).sendToTarget();
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Backspace on an empty field with a selection works in two steps. Example: with A
                // and B selected, the first press only turns on pre-delete mode in the head view.
                // A later press, more than 100 ms after it, unchecks B.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (TextUtils.isEmpty(searchEdit.getText().toString())) {
                        if (selectedContacts != null && selectedContacts.size() > 0) {
                            if (System.currentTimeMillis() - lastDeleteTime > 100) {
                                lastDeleteTime = System.currentTimeMillis();
                                if (headScrollView.isPreDelModel()) {
                                    toggleContact(selectedContacts.get(selectedContacts.size() - 1));
                                } else {
                                    headScrollView.setPreDelModel(true);
                                }
                            }
                        }
                    }
                }
                // Returning false lets the EditText still handle the key itself.
                return false;
            }
        });

        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The cursor is shown on touch and hidden again when the soft keyboard closes.
                    searchEdit.setCursorVisible(true);
                }
                return false;
            }
        });
        SoftKeyboardWatcher.attach(activity, new SoftKeyboardWatcher.OnKeyboardChangeListener() {
            @Override
            public void onKeyboardShown(int keyboardHeight) {
            }

            @Override
            public void onKeyboardHidden(int visibleHeight) {
                searchEdit.setCursorVisible(false);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_contacts_rl_root:
                // The row's bean is read from its R.id.obj tag.
                ContactsBean bean = (ContactsBean) v.getTag(R.id.obj);
                toggleContact(bean);
                break;
            case R.id.select_friend_btn_confirm:
                // Confirm with nothing selected does nothing.
                if (selectedContacts != null && selectedContacts.size() > 0) {
                    callback.onUsersLoaded(selectedContacts);
                }
                break;
        }
    }

    /**
     * The single path for checking and unchecking, used by both row taps and the delete key.
     */
    private void toggleContact(ContactsBean bean) {
        if (selectedContacts == null) {
            selectedContacts = new ArrayList<>();
        }
        bean.isChecked = !bean.isChecked;
        if (bean.isChecked) {
            headScrollView.addUser(bean);
            selectedContacts.add(bean);
        } else {
            headScrollView.removeUser(bean);
            // remove and the loop below both match by equals. This is needed because the bean
            // passed in, such as one from selectedContacts, can be a different instance from the
            // one in the current list. Unchecking the list's copy keeps the row from staying
            // marked.
            selectedContacts.remove(bean);
            if (contacts != null) {
                for (ContactsBean shown : contacts) {
                    if (shown.equals(bean)) {
                        shown.isChecked = false;
                    }
                }
            }
        }
        updateConfirmState();
        adapter.notifyDataSetChanged();
        // Any toggle clears the search text, which makes the TextWatcher reload the full list.
        if (!TextUtils.isEmpty(searchEdit.getText().toString())) {
            searchEdit.setText(null);
        }
    }

    /**
     * Only sets isChecked to true, matching by equals; unchecking is left to toggleContact.
     */
    private void restoreChecked() {
        if (contacts != null && selectedContacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                UserDetailBean bean = contacts.get(i);
                if (selectedContacts.contains(bean)) {
                    bean.isChecked = true;
                }
            }
        }
    }


    /**
     * The count comes from selectedContacts, so while a search is active it still covers every
     * checked contact. For example, with 3 checked it shows the confirm text followed by "(3)".
     */
    private void updateConfirmState() {
        int checkedNum = selectedContacts == null ? 0 : selectedContacts.size();
        String text = String.format("%s(%s)", getString(R.string.affirm), checkedNum);
        confirmButton.setText(text);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) listView.getLayoutParams();
        // With nothing selected, the operate container is reset, the list reaches the bottom and
        // the search icon shows. Otherwise the container slides and the list gets a 49 dp bottom
        // margin.
        if (checkedNum == 0) {
            ViewAnimUtils.resetTranslation(operateContainer);
            lp.bottomMargin = 0;
            searchIcon.setVisibility(View.VISIBLE);
        } else {
            ViewAnimUtils.slideUpOut(operateContainer);
            lp.bottomMargin = DensityUtils.dp2px(49.0F);
            searchIcon.setVisibility(View.GONE);
        }
        listView.setLayoutParams(lp);
    }


    /**
     * Posts one request holding the user's uid and every phone contact's mobile number to
     * ServerUrl.defaultUrl. The reply goes to createSyncListener, and errors go to the shared
     * FileUtils error listener.
     */
    protected void uploadContacts(final List<ContactsBean> contacts) {
        RequestQueue queue = MyVolley.getRequestQueue();
        final Cloud621Entity entity = new Cloud621Entity();
        GsonRequest<Cloud621Entity> request = new GsonRequest<Cloud621Entity>(Request.Method.POST,
                ServerUrl.defaultUrl, Cloud621Entity.class, createSyncListener(), FileUtils.getErrorListener(activity, false), entity) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when it builds the POST body, so the entity is filled at
                // send time rather than when the request is made.
                entity.meiid = SessionManager.getInstance().getUid();
                for (int i = 0; i < contacts.size(); i++) {
                    entity.addQueryUser(contacts.get(i).mobile);
                }
                return entity.getParams();
            }
        };
        queue.add(request);
    }

    private Response.Listener<Cloud621Entity> createSyncListener() {
        return new Response.Listener<Cloud621Entity>() {
            @Override
            public void onResponse(final Cloud621Entity response) {
                // A reply without users leaves the saved contacts unchanged.
                if (response.userlist == null || response.userlist.size() == 0) return;
                handleUserList(response);
            }

            public void handleUserList(final Cloud621Entity response) {
                ExecutorPools.getPool2().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Phone contacts are read again on a pool thread to give each server user
                        // its local name.
                        List<ContactsBean> beanList = FileUtils.getPhoneContacts(activity);
                        if (beanList == null || beanList.size() == 0) return;
                        List<ContactsBean> userlist = new ArrayList<>();
                        Iterator<ContactsBean> iterator = response.userlist.iterator();
                        long Uid = SessionManager.getInstance().getUid();
                        while (iterator.hasNext()) {
                            ContactsBean bean = iterator.next();
                            /*自己也是使用此APP的用户，不应作为搜索结果*/
                            if (bean.meiid == Uid) continue;
                            for (int i = 0; i < beanList.size(); i++) {
                                ContactsBean contactsBean = beanList.get(i);
                                // Matching is by exact equality of mobile strings. A server user
                                // with no matching phone entry is not saved.
                                if (contactsBean.mobile.equals(bean.mobile)) {
                                    bean.contactName = contactsBean.contactName;
                                    userlist.add(bean);
                                }
                            }
                        }
                        /*保存联系人数据*/
                        ChatDao.saveContacts(activity, SessionManager.getInstance().getUid(), userlist);
                        /*拉取联系人数据*/
                        loadContacts();
                    }
                });
            }
        };
    }

}
