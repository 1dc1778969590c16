/*
 * Builds a quick paper from request data passed in the intent, lists its flattened questions, and
 * lets the teacher open, remove or publish them. loadPaper raises the client timeout to 30 seconds
 * for one request, sets it back to 10 seconds in both callbacks, and shows the first paper
 * returned. The paper is handed to the question screen through CurrentPaperState. A replacement
 * that comes back under code 1 rebuilds the list and may publish at once, and a successful publish
 * under code 2 ends this screen with RESULT_OK.
 */
package com.talverio.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talverio.R;
import com.talverio.adapter.QuestionReviewAdapter2;
import com.talverio.bean.BeanPaper;
import com.talverio.bean.ResponseBean;
import com.talverio.bean.TaskPaper;
import com.talverio.listener.ItemClickListener;
import com.talverio.net.ApiRequests;
import com.talverio.net.RequestParams;
import com.talverio.net.ResponseCallback;
import com.talverio.util.AppUtils;
import com.talverio.util.AssignmentJsonUtil;
import com.talverio.util.CurrentPaperState;
import com.talverio.util.ErrorMessages;
import com.talverio.util.PaperUtils;
import com.talverio.util.TextFormatUtils;

import java.util.List;

public class TeacherPaperReviewActivity extends BaseActivity {

	private BeanPaper paper;
	/**
	 * A flat view of paper's nested questions; removals must touch both this list and the paper,
	 * or the list and the published JSON would disagree.
	 */
	private List<BeanPaper.Question> questions;
	/**
	 * Passed unchanged to the publish screen.
	 */
	private String filterData;
	private QuestionReviewAdapter2 reviewAdapter;
	private ListView listView;
	/**
	 * Set once the paper has been replaced or a question removed.
	 */
	private boolean paperChanged = false;

	@Override
	protected boolean handleCustomMessage(Message msg) {
		return false;
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_question_review);
	}

	@Override
	protected boolean isFullScreen() {
		AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
		return true;
	}

	@Override
	protected void initData() {
		listView = (ListView) findViewById(R.id.teacher_paper_review_listview);
	}

	@Override
	protected void initListeners() {
		listView.setOnItemClickListener(itemClickListener);
	}

	@Override
	protected void initOthers() {
		titleMainText.setText(R.string.publish_paper_review_title);
		titleLeftText.setVisibility(View.VISIBLE);

		Intent intent = getIntent();
		if (intent != null) {
			String dataForRequest = intent.getStringExtra("KEY_STR_DATA");
			filterData = intent.getStringExtra("KEY_FILTER_DATA");
			if (!TextUtils.isEmpty(dataForRequest)) {
				loadPaper(dataForRequest);
			}
		}
	}

	@Override
	protected void onRequestSuccess(int requestId, ResponseBean response) {
	}

	@Override
	protected void onRequestFailure(int requestId, ResponseBean response) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK && data != null) {
				if (data.getBooleanExtra("KEY_REPLACE_OK", false)) {
					// The shared paper is read and then cleared, so the handoff is used once and
					// no stale paper stays behind.
					BeanPaper paper = CurrentPaperState.getCurrentPaper();
					CurrentPaperState.setCurrentPaper(null);
					if (questions != null && !questions.isEmpty()) {
						questions.clear();
						reviewAdapter.notifyDataSetChanged();
					}
					// If no paper came back, showPaper does nothing and the list stays cleared.
					showPaper(paper);
					paperChanged = true;
				}

				// Handled after the replacement, so publishing uses the new paper.
				if (data.getBooleanExtra("KEY_PUBLISH_ACTION", false)) {
					publishPaper();
				}
			}
			break;

		case 2:
			if (resultCode == RESULT_OK) {
				finishWithResult();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void finishWithResult() {
		Intent intent = getIntent();
		// Returns the incoming intent itself as the result data.
		setResult(RESULT_OK, intent);
		finish();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			onBackPressed();
			break;
		case R.id.teacher_papger_review_action_text:
			publishPaper();
			break;
		}
	}

	private String getPaperTitle() {
		return AppUtils.appendDate(getString(R.string.teacher_quick_paper_title));
	}

	private void publishPaper() {
		String name = getPaperTitle();
		// Publishing needs at least one question left; the create JSON is built from paper, which
		// has already had removed questions taken out.
		if (questions != null && !questions.isEmpty()) {
			String createJson = TextFormatUtils.buildPaperCreateJson(paper, name);
			TeacherPublishActivity.startWithParams(this, 2, createJson, name, 2, 2, filterData, "");
		} else {
			showToast(R.string.quick_select_list_empty);			
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			CurrentPaperState.setCurrentPaper(paper);
			QuestionActivity.start(TeacherPaperReviewActivity.this, 1, true, position, true, true, getPaperTitle());
		}
	};

	/**
	 * 从后台获取试卷
	 */
	private void loadPaper(String filterData) {
		setProgressVisible(true);
		RequestParams params = ApiRequests.buildParamsTS(getSession(), filterData);
		httpClient.setTimeout(30000);
		httpClient.post(ApiRequests.URL_CREATE_AND_PREVIEW_TEACHER_QUICK_PAPER, params, new ResponseCallback() {

			@Override
			public void onError(Throwable error, String content) {
				setProgressVisible(false);
				super.onError(error, content);
				// Every error, not just a timeout, shows the timeout message.
				showToast(ErrorMessages.getTimeoutMessageId());
				httpClient.setTimeout(10000);
			}

			@Override
			public void onSuccess(String content) {
				setProgressVisible(false);
				super.onSuccess(content);

				TaskPaper taskPaper = TaskPaper.parseTaskPaper(content);
				if (AssignmentJsonUtil.checkResponse(TeacherPaperReviewActivity.this, taskPaper)) {
					if (taskPaper.getBeanPapers() != null && !taskPaper.getBeanPapers().isEmpty()) {
						showPaper(taskPaper.getBeanPapers().get(0));
					}
				}
				httpClient.setTimeout(10000);
			}
		});
	}

	private void showPaper(BeanPaper newPaper) {
		if (newPaper != null) {
			paper = newPaper;
			// Rebuilds the flat list and a new adapter from the given paper; a null paper leaves
			// the current paper, list and adapter in place.
			questions = PaperUtils.flattenQuestions(paper); 
			reviewAdapter = new QuestionReviewAdapter2(this, reviewActionListener, questions);
			listView.setAdapter(reviewAdapter);			
		}
	}

	private ItemClickListener reviewActionListener = new ItemClickListener() {

		@Override
		public void onItemClick(View v, int position) {
			switch (v.getId()) {
			case R.id.question_review_parent_layout:
			case R.id.question_review_webview:
				CurrentPaperState.setCurrentPaper(paper);
				QuestionActivity.start(TeacherPaperReviewActivity.this, 1, true, position, true, true, getPaperTitle());
				break;

			case R.id.question_review_select:
				// A null item is skipped, so a stale position changes nothing.
				BeanPaper.Question oldQuestion = AppUtils.getItem(questions, position);
				if (oldQuestion != null) {
					questions.remove(position);
					reviewAdapter.notifyDataSetChanged();
					removeQuestion(oldQuestion);
					paperChanged = true;
				}
				break;
			}
		}
	};

	private void removeQuestion(BeanPaper.Question question) {
		if(paper != null){
			List<BeanPaper.Items3> items3s = PaperUtils.collectItems3(paper);
			if(items3s != null){
				for (BeanPaper.Items3 one : items3s) {
					if (one != null && one.getItems() != null && !one.getItems().isEmpty()) {
						for (BeanPaper.Question oldQuestion : one.getItems()) {
							// Questions are matched by id, and only the first match is removed.
							if (oldQuestion.getId() == question.getId()) {
								one.getItems().remove(oldQuestion);
								// Returning right after the removal ends the loop, so iteration
								// never continues over the list it just changed.
								return;
							}
						}
					}
				}				
			}		
		}
	}

	public static void start(BaseActivity activity, int requestCode, String dataForRequest, String filterData) {
		Intent intent = new Intent(activity, TeacherPaperReviewActivity.class);
		intent.putExtra("KEY_STR_DATA", dataForRequest);
		intent.putExtra("KEY_FILTER_DATA", filterData);
		activity.startActivityForResult(intent, requestCode);
	}
}
