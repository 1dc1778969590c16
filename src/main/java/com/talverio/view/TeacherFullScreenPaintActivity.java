/*
 * A full-screen page with a fixed title that only handles the back tap; it loads no data and sends
 * no requests.
 */
package com.talverio.view;

import android.os.Message;
import android.view.View;

import com.talverio.R;
import com.talverio.bean.ResponseBean;
import com.talverio.util.AppUtils;

public class TeacherFullScreenPaintActivity extends BaseActivity {

	@Override
	protected boolean handleCustomMessage(Message msg) {
		return false;
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_teacher_full_screen_paint);
	}

	@Override
	protected boolean isFullScreen() {
		// Colours the status bar with the title background as a side effect, before reporting
		// full-screen mode.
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
		titleMainText.setText(R.string.question_select_title);
	}

	@Override
	protected void onRequestSuccess(int requestId, ResponseBean response) {
	}

	@Override
	protected void onRequestFailure(int requestId, ResponseBean response) {
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			onBackPressed();
			break;
		}
	}
}
