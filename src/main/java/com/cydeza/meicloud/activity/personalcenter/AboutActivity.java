/*
 * Shows the app version and the About title. Tapping the URL text five or more times in rapid
 * succession opens UserfeedBackActivity, and the back arrow closes the screen.
 */
package com.cydeza.meicloud.activity.personalcenter;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;
import com.cydeza.meicloud.util.ActivityUtils;
import com.cydeza.meicloud.util.FileUtils;

public class AboutActivity extends BaseTitleAct implements View.OnClickListener {
    private TextView versionText;
    private TextView urlText;
    private long lastClickTime;
    private int clickCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
        bindListeners();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_about);
        initStatusBarDarkFont();
        versionText = (TextView) findViewById(R.id.about_version);
        urlText = (TextView) findViewById(R.id.about_tv_url);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Shows the version name prefixed with "V", e.g. "2.1.0" becomes "V2.1.0"; if the
            // lookup fails, the label keeps its layout text.
            versionText.setText("V" + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        urlText.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.tv_title);
        FileUtils.setTextSafe(title, getString(R.string.about));
    }

    @Override
    public void initData() {

    }

    private void bindListeners() {
        findViewById(R.id.iv_back).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
            case R.id.about_tv_url:
                long time = System.currentTimeMillis();
                // A tap counts toward the streak if it comes within 1000 ms of the previous tap;
                // otherwise the count resets to 1. Taps at 0, 400, 900, 1300 and 1700 ms reach 5,
                // and the first tap always starts at 1 because lastClickTime begins at 0.
                clickCount = Math.abs(time - lastClickTime) < 1000 ? ++clickCount : 1;
                lastClickTime = time;
                // Each further quick tap past the fifth starts the feedback screen again.
                if (clickCount >= 5) {
                    ActivityUtils.startActivity(this, UserfeedBackActivity.class, false);
                }
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }


}
