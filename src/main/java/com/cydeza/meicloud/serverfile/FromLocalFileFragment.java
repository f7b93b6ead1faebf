/*
 * Offers five local source categories and opens a matching picker activity for the chosen one,
 * passing 1 to ActivityUtils. When a result with code 1285 arrives, the parcelable list stored
 * under "list" is handed to the host's selectedLocalFile and the host activity finishes. initItems
 * builds the rows after initViews finds the list view. The adapter sends row clicks back to
 * onClick, which reads the category id from the view's R.id.id tag.
 */
package com.cydeza.meicloud.serverfile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.group.ShareAlbumActivity;
import com.cydeza.meicloud.activity.group.ShareFileActivity;
import com.cydeza.meicloud.activity.group.ShareMediaFileActivity;
import com.cydeza.meicloud.adapter.FromLocalFileAdapter;
import com.cydeza.meicloud.bean.ItemBean;
import com.cydeza.meicloud.callback.FileSelectionListener;
import com.cydeza.meicloud.base2.BaseFragment;
import com.cydeza.meicloud.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FromLocalFileFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FromLocalFileFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Copied from the arguments in onCreate; it stays null when the fragment was created without
     * them.
     */
    private String deviceSn;
    private ListView listView;
    private FromLocalFileAdapter adapter;
    private List<ItemBean> items;
    /**
     * Set only when the attaching context implements FileSelectionListener.
     */
    private FileSelectionListener hostCallback;

    /**
     * No message codes are handled; every message just goes to the base Handler.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

            }
        }
    };

    /**
     * Android recreates fragments through a public no-argument constructor, so values come in
     * through arguments instead.
     */
    public FromLocalFileFragment() {

    }

    /**
     * The serial is stored in the arguments bundle, which the framework keeps when it recreates
     * the fragment.
     */
    public static FromLocalFileFragment newInstance(String deviceSn) {
        FromLocalFileFragment fragment = new FromLocalFileFragment();
        Bundle args = new Bundle();
        args.putString("device_sn", deviceSn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deviceSn = getArguments().getString("device_sn");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FileSelectionListener) {
            hostCallback = (FileSelectionListener) context;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run first, because initItems attaches the adapter to listView.
        initViews();
        initItems();
        bindListeners();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_from_local_file;
    }

    private void initViews() {
        listView = (ListView) rootView.findViewById(R.id.fragment_from_local_file_listview);
    }

    private void bindListeners() {

    }

    private void initItems() {
        items = new ArrayList<>();
        // Each row's id is one of the R.id category values that openCategory switches on, and the
        // order of these calls sets the row order.
        items.add(createItem(R.id.photo, getString(R.string.all_photos), null, R.drawable.styl1_photo));
        items.add(createItem(R.id.video, getString(R.string.video), null, R.drawable.style1_video));
        items.add(createItem(R.id.album, getString(R.string.album), null, R.drawable.style1_album));
        items.add(createItem(R.id.music, getString(R.string.music), null, R.drawable.style1_music));
        items.add(createItem(R.id.file, getString(R.string.all), null, R.drawable.styl1_file));
        adapter = new FromLocalFileAdapter(activity, items, this);
        listView.setAdapter(adapter);
    }

    public ItemBean createItem(int id, String name, String info, int resId) {
        ItemBean bean = new ItemBean();
        bean.id = id;
        bean.name = name;
        bean.info = info;
        bean.drawableId = resId;
        return bean;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_icon_btn_rl_root:
                openCategory(v);
                break;
        }
    }

    private void openCategory(View v) {
        Bundle bundle = null;
        // The adapter supplies the category id in the R.id.id tag; casting a missing tag to int
        // would throw.
        int id = (int) v.getTag(R.id.id);
        switch (id) {
            case R.id.photo: {
                //跳转到本地相册
                bundle = new Bundle();
                // Photos and videos open the same activity and differ only in media_type, 1 versus
                // 3.
                bundle.putInt("media_type", 1);
                ActivityUtils.startActivity(activity, ShareMediaFileActivity.class, bundle,
                        1, false);
                break;
            }
            case R.id.video: {
                //跳转到本地相册
                bundle = new Bundle();
                bundle.putInt("media_type", 3);
                ActivityUtils.startActivity(activity, ShareMediaFileActivity.class, bundle,
                        1, false);
                break;
            }
            case R.id.album:
                //跳转到本地相册
                ActivityUtils.startActivityForResult(activity, ShareAlbumActivity.class,
                        1, false);
                break;
            case R.id.music: {
                bundle = new Bundle();
                // Music and all files share ShareFileActivity, differing only in queryMediaType, 2
                // versus 0.
                bundle.putInt("queryMediaType", 2);
                ActivityUtils.startActivity(activity, ShareFileActivity.class, bundle,
                        1, false);
            }
            break;
            case R.id.file: {
                bundle = new Bundle();
                bundle.putInt("queryMediaType", 0);
                ActivityUtils.startActivity(activity, ShareFileActivity.class, bundle,
                        1, false);
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked, so any request that comes back with 1285 is treated as a
        // finished selection.
        switch (resultCode) {
            case 1285:
                // The selected list goes to the host, and then the host activity is closed.
                hostCallback.selectedLocalFile(data.getParcelableArrayListExtra("list"));
                activity.finish();
                break;
        }
    }

}
