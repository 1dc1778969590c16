/*
 * A bare screen that shows the activity_senior_paper_selected layout, tints the status bar and
 * handles only the title's back button; all other lifecycle hooks and request callbacks are empty.
 */
package com.talverio.view;

import android.os.Message;
import android.view.View;

import com.talverio.R;
import com.talverio.bean.ResponseBean;
import com.talverio.util.AppUtils;

public class SampleActivity extends BaseActivity {

    @Override
    protected boolean handleCustomMessage(Message msg) {
        return false;
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_senior_paper_selected);
    }


    @Override
    protected boolean isFullScreen() {
        AppUtils.setStatusBarColor2(this, R.color.title_bg_color);

        return true;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initOthers() {

    }

    @Override
    protected void onRequestSuccess(int requestCode, ResponseBean result) {

    }

    @Override
    protected void onRequestFailure(int requestCode, ResponseBean result) {

    }

    /**
     * Only the left title text is handled, by going back; other ids fall through with no effect.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_text:
                onBackPressed();
                break;
        }
    }
}
