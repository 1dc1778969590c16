/*
 * Shows one web page full screen: the title text and the address come in as intent extras, which
 * start() writes and initOthers() reads. The base class drives set-up through initView, initData
 * and initOthers, so webView is found before the page is configured and loaded. The left title
 * text acts as a back button. The WebView is destroyed with the activity.
 */
package com.talverio.view;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import com.talverio.R;
import com.talverio.bean.ResponseBean;
import com.talverio.util.AppUtils;
import com.talverio.util.WebViewHelper;

/**
 * Shows a web page under the given title; links open in the page itself.
 */
public class WebActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected boolean handleCustomMessage(Message msg) {
        return false;
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_web);
    }

    @Override
    protected boolean isFullScreen() {
        // Colors the status bar as a side effect each time the base class asks whether the screen
        // is full screen.
        AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
        return true;
    }

    @Override
    protected void initData() {
        webView = (WebView) findViewById(R.id.web_webview);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initOthers() {
        titleLeftText.setVisibility(View.VISIBLE);
        Intent intent = getIntent();
        // With no intent, the title stays empty and no page is configured or loaded.
        if (intent != null) {
            titleMainText.setText(intent.getStringExtra("KEY_TITLE"));
            // Configures the view before loadUrl so the settings apply to the first page load.
            WebViewHelper.configureWebView(webView, this);
            webView.loadUrl(intent.getStringExtra("PARAM_URL"));
        }
    }

    @Override
    protected void onRequestSuccess(int requestCode, ResponseBean response) {

    }

    @Override
    protected void onRequestFailure(int requestCode, ResponseBean response) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroyed after super.onDestroy(), so the base class finishes its own teardown while the
        // view still exists.
        webView.destroy();
    }

    public void onClick(View view) {
        // Only the left title text has an action; any other id falls through and does nothing.
        switch (view.getId()) {
            case R.id.title_left_text:
                onBackPressed();
                break;
        }
    }

    public static void start(BaseActivity activity, String title, String url) {
        Intent intent = new Intent(activity, WebActivity.class);
        // These keys must match the ones initOthers() reads, or the screen opens with no title and
        // no page.
        intent.putExtra("KEY_TITLE", title);
        intent.putExtra("PARAM_URL", url);
        activity.startActivity(intent);
    }
}
