/*
 * Collects a share-space name: a live counter, a clear icon and the enabled state of the confirm
 * button all follow the text length. On confirm, the text goes to the host through
 * ShareSpaceNameCallback.
 */
package com.cydeza.meicloud.serverfile;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base2.BaseFragment;

public class ShareSpaceNameFragment extends BaseFragment implements View.OnClickListener {

    private EditText nameEdit;
    private TextView countText;
    private ImageView clearButton;
    private Button confirmButton;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            }
        }
    };
    /**
     * Set in onAttach only when the host implements ShareSpaceNameCallback; when it is null,
     * confirming does nothing.
     */
    public ShareSpaceNameCallback callback;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_set_share_space_name;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ShareSpaceNameCallback) {
            callback = (ShareSpaceNameCallback) context;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
        setupEmpty();
        setupListeners();
    }

    private void bindViews() {
        nameEdit = (EditText) rootView.findViewById(R.id.set_share_space_name_et);
        countText = (TextView) rootView.findViewById(R.id.set_share_space_name_tv_number);
        clearButton = (ImageView) rootView.findViewById(R.id.set_share_space_iv_clear);
        confirmButton = (Button) rootView.findViewById(R.id.set_share_space_name_btn);
    }

    private void setupEmpty() {

    }

    private void setupListeners() {
        confirmButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter shows the current length against 14, so five characters show "5/14";
                // this watcher does not enforce the limit.
                int length = s.length();
                countText.setText(String.format("%s/%s", length, 14));
                // Empty text hides the clear icon and disables confirm, so after any edit an empty
                // name cannot be confirmed.
                if (length > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                    confirmButton.setEnabled(true);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                    confirmButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.set_share_space_name_btn:
                if (callback != null) {
                    // The text is passed exactly as typed, without trimming.
                    callback.onNameConfirmed(nameEdit.getText().toString());
                }
                break;
            case R.id.set_share_space_iv_clear:
                // Clearing goes through setText, which fires the watcher, so the icon is hidden
                // and confirm is disabled.
                nameEdit.setText("");
                break;
        }
    }

    /**
     * 共享空间重命名后回调
     */
    public interface ShareSpaceNameCallback {
        /**
         * Receives the entered name when the confirm button is clicked.
         */
        void onNameConfirmed(String spaceName);
    }
}
