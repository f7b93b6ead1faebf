/*
 * Displays the bundled userprotocol.html from the app's assets in a zoomable WebView, with a back
 * button that closes the screen. onCreate sets the layout and status bar before initView, which
 * looks up the views; initData does nothing.
 */
package com.cydeza.meicloud.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.cydeza.meicloud.R;
import com.cydeza.meicloud.base.BaseTitleAct;

/**
 * 用户协议 activity
 */
public class UserprotocolActivity extends BaseTitleAct implements View.OnClickListener {
    private WebView protocolWebView;
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userprotocol);
        initStatusBar();
        initData();
        initView();
    }

    @Override
    public int getStatusBarResource() {
        return R.color.title_bkg;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {
        backButton = (ImageView) findViewById(R.id.sweep_back);
        backButton.setOnClickListener(this);
        protocolWebView = (WebView) findViewById(R.id.userprotocol_wv);
        // With fading disabled, the scrollbars stay visible and are drawn over the content at the
        // view's edge.
        protocolWebView.setScrollContainer(false);
        protocolWebView.setScrollbarFadingEnabled(false);
        protocolWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        //  设置WebView属性
        protocolWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        // NARROW_COLUMNS fits text columns to the screen width where possible, and built-in zoom
        // still lets the reader enlarge the page.
        protocolWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        protocolWebView.getSettings().setBuiltInZoomControls(true);
        protocolWebView.getSettings().setSupportZoom(true);
        //  加载需要显示的网页
        protocolWebView.loadUrl("file:///android_asset/userprotocol.html");
        // 设置Web视图
        protocolWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the url in this same view and returning true keeps followed links inside
                // the screen instead of handing them to another app.
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sweep_back:
                finish();
                break;
            default:
                break;
        }
    }

}
