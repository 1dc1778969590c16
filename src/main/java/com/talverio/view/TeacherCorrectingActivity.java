/*
 * Shows one task's correcting summary for one class. initOthers reads the task and class ids from
 * the intent and, when both are present, posts a request. The parsed reply is kept in taskInfo and
 * drawn by bindTaskInfo as a submission progress ring, an average score, a rose chart and two
 * question grids. In expand mode the grids are hidden and one of two title layouts leads to the
 * per-question correcting screen instead. Tapping a subjective item fetches its detail once,
 * caches it on the item and then opens it. Results returned under codes 2 or 4 reload the summary.
 */
package com.talverio.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.talverio.R;
import com.talverio.adapter.ObjectiveAdapter;
import com.talverio.bean.BeanQstatus;
import com.talverio.bean.BeanQuestionInfo;
import com.talverio.bean.JsonCorrectHS;
import com.talverio.bean.JsonTeacherCorrectingInfo;
import com.talverio.bean.JsonTeacherSubjective;
import com.talverio.bean.ResponseBean;
import com.talverio.net.ApiRequests;
import com.talverio.net.RequestParams;
import com.talverio.net.ResponseCallback;
import com.talverio.util.AppUtils;
import com.talverio.util.AssignmentJsonUtil;
import com.talverio.util.PaperUtils;
import com.talverio.util.TextFormatUtils;
import com.talverio.util.ViewUtils;
import com.talverio.widget.GridView4ScrollView;
import com.talverio.widget.PanelRoseChart;
import com.talverio.widget.RoundProgressBar;

import java.util.ArrayList;
import java.util.List;

public class TeacherCorrectingActivity extends BaseActivity {

	/**
	 * The last reply that passed checkResponse; the student-list tap reads its students from here,
	 * so that tap does nothing until a load succeeds.
	 */
	private JsonTeacherCorrectingInfo taskInfo;
	/**
	 * Replaced only when a reply carries a non-empty list, so after a reload that returns an empty
	 * list this still holds the earlier items.
	 */
	private List<JsonTeacherCorrectingInfo.Objective> subjectiveQuestions;
	private List<JsonTeacherCorrectingInfo.Objective> objectiveQuestions;
	private int taskId;
	private int classId;
	private boolean expandMode;
	/**
	 * Starts from the intent extra, but bindTaskInfo overwrites it from the task status whenever
	 * expand mode is on.
	 */
	private boolean expandCorrected;

	private String className;
	private String taskName;

	private GridView4ScrollView objectiveGrid, subjectiveGrid;
	private ObjectiveAdapter objectiveAdapter, subjectiveAdapter;
	private RoundProgressBar	progressBar;
	private PanelRoseChart scoreChart;

	@Override
	protected boolean handleCustomMessage(Message msg) {
		return false;
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_teacher_correcting);
	}

	@Override
	protected boolean isFullScreen() {
		return false;
	}

	@Override
	protected void initData() {
		// The grids must be found here before initListeners attaches the shared click listener to
		// them.
		progressBar = (RoundProgressBar) findViewById(R.id.teacher_correct_progressbar);
		objectiveGrid = (GridView4ScrollView) findViewById(R.id.teacher_correct_grid_objective);
		subjectiveGrid = (GridView4ScrollView) findViewById(R.id.teacher_correct_grid_subjective);
		scoreChart = (PanelRoseChart) findViewById(R.id.teacher_correct_rosechart);
	}

	@Override
	protected void initListeners() {
		objectiveGrid.setOnItemClickListener(itemClickListener);
		subjectiveGrid.setOnItemClickListener(itemClickListener);
	}

	@Override
	protected void initOthers() {	
		Intent intent = getIntent();
		if (intent != null) {
			className = intent.getStringExtra("KEY_STR_CLASS_NAME");
			taskId = intent.getIntExtra("KEY_TASK_ID", -1);
			classId = intent.getIntExtra("KEY_CLASS_ID", -1);
			taskName = intent.getStringExtra("KEY_TASK_NAME");
			// The intent keys here must match the ones written by start.
			expandMode = intent.getBooleanExtra("KEY_EXPEND_MODE", false);	
			expandCorrected = intent.getBooleanExtra("KEY_EXPEND_CORRECTED", false);
		}
		
		findViewById(R.id.teacher_title_layout).setBackgroundResource(R.color.normal_transparent);
		titleLeftText.setVisibility(View.VISIBLE);
		titleLeftText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_public, 0, 0, 0);
		titleMainText.setTextColor(Color.WHITE);
		
		// The -1 defaults mark missing extras; without both ids no request is sent and the screen
		// keeps its layout defaults.
		if (taskId != -1 && classId != -1) {
			loadCorrectingInfo(taskId, classId);			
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
		// Codes 2 and 4 both reload the summary, but only on RESULT_OK with non-null data; a
		// cancelled or empty result keeps the current display.
		switch (requestCode) {
		case 2:
			if (resultCode == RESULT_OK && data != null) {
				loadCorrectingInfo(taskId, classId);			
			}
			break;
		case 4:
			if (resultCode == RESULT_OK && data != null) {
				loadCorrectingInfo(taskId, classId);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A view_type of "2" marks a subjective item; the constant is on the left so a null view_type
	 * simply yields false.
	 */
	private boolean isSubjective(JsonTeacherCorrectingInfo.Objective objective){
		if("2".equals(objective.getView_type())){
			return true;
		}
		
		return false;
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Taps that arrive while the activity is not resumed are dropped.
			if (!resumed) {
				return;
			}

			switch (parent.getId()) {
			case R.id.teacher_correct_grid_objective:
				JsonTeacherCorrectingInfo.Objective objective = AppUtils.getItem(objectiveQuestions, position);
				if(objective != null){
					// Builds the info list from the whole objective list, so the question screen
					// receives every objective question and not just the tapped one; items flagged
					// subjective are never opened from this grid.
					ArrayList<BeanQuestionInfo> questionInfos = PaperUtils.toQuestionInfos(objectiveQuestions);					
					if (!isSubjective(objective)) {
						TeacherQuestionActivity.startQuestionWithIds(TeacherCorrectingActivity.this, 1, taskId, classId, objective.getQuestion_id(), className, false, questionInfos);	
					}					
				}
				break;
			case R.id.teacher_correct_grid_subjective:
				objective = AppUtils.getItem(subjectiveQuestions, position);
				if(objective != null){
					ArrayList<BeanQuestionInfo> questionInfos = PaperUtils.toQuestionInfos(subjectiveQuestions);
					// The display name is looked up by question id in the subjective info list,
					// and openQuestion decides whether a request is needed.
					openQuestion(PaperUtils.getQuestionName(questionInfos, objective.getQuestion_id()), objective);
				}
				break;
			}
		}
	};	

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			onBackPressed();
			break;
		case R.id.teacher_correct_title_extend_correct_layout:
		case R.id.teacher_correct_title_extend_view_layout:
			// Both expand-mode title layouts open the same per-question screen under code 4, so
			// returning from it with RESULT_OK reloads this summary.
			TeacherCorrectingQuestionActivity.startWithTitle(this, 4, false, taskId, classId, -1, className, taskName);
			break;
		case R.id.teacher_student_all:
			if (taskInfo != null && taskInfo.getTaskInfo() != null) {
				// Stays an empty string when there are no students, so the student screen still
				// gets a non-null value.
				String listData = "";
				if (taskInfo.getTaskInfo().getStudents() != null && !taskInfo.getTaskInfo().getStudents().isEmpty()) {
					listData = new Gson().toJson(taskInfo.getTaskInfo().getStudents());					
				}
				// In expand mode the task id is replaced by 0.
				ClassStudentActivity.start(this, 3, className, listData, expandMode ? 0 : taskId);
			}
			break;
		case R.id.teacher_correct_rosechart:
            StudentClassRankActivity.start(this, 0, taskId, classId);
			break;			
		}
	}
	
	private void bindTaskInfo(JsonTeacherCorrectingInfo taskInfo) {
		// Without task info there is nothing to show, and the title, ring and grids keep whatever
		// they displayed before.
		if (taskInfo.getTaskInfo() == null) {
			return;
		}		
		
		if (!TextUtils.isEmpty(taskInfo.getTaskInfo().getTask_name())) {
			titleMainText.setText(className + " " + taskInfo.getTaskInfo().getTask_name());
		}		
		// Max is the number of accounts and progress the number of submissions; with 30 accounts
		// and 12 submitted the ring shows 12 of 30.
		progressBar.setMax(taskInfo.getTaskInfo().getAccounts_num());
		int submittedCount = taskInfo.getTaskInfo().getSubmitted_num();
		progressBar.setProgress(submittedCount);
		
		JsonTeacherCorrectingInfo.TeacherTaskStatistics statistics = taskInfo.getTaskInfo().getStatistics();
		if (statistics != null) {
			ViewUtils.setText2(this, R.id.teacher_correct_score_text, TextFormatUtils.formatScore(statistics.getScore_avg()));
			
			if (statistics.getPie_chart() != null && !statistics.getPie_chart().isEmpty()) {
				// The three arrays run in parallel with one slot per slice, filled in list order;
				// a chart of 3 slices gives three colours, three percentages and three labels at
				// the same indexes.
				int len = statistics.getPie_chart().size();
				int[] colors = new int[len];
				float[] percent = new float[len];
				String[] labels = new String[len];
				int i = 0;
				for (JsonTeacherCorrectingInfo.Pie_chart pieChart : statistics.getPie_chart()) {
					colors[i] = TextFormatUtils.parseColorOrDefault(pieChart.getColor());
					percent[i] = pieChart.getNumber_percnet();
					labels[i] = pieChart.getText();
					++i;
				}
				
				scoreChart.setColor(colors);
				scoreChart.setPercent(percent);
				scoreChart.setPercentLabel(labels);
				// postInvalidate asks the chart to redraw with the new arrays.
				scoreChart.postInvalidate();
			}
		}
		
		if (expandMode) {
			ViewUtils.setVisible(this, R.id.teacher_correct_title_score_text, false);
			
			ViewUtils.setVisible(this, R.id.teacher_correct_title_objective, false);
			ViewUtils.setVisible(this, R.id.teacher_correct_grid_objective, false);
			ViewUtils.setVisible(this, R.id.teacher_correct_title_subjective, false);
			ViewUtils.setVisible(this, R.id.teacher_correct_grid_subjective, false);
			
			// Any status other than 2 counts as corrected. Status 2 shows the correct layout, and
			// every other status shows the view layout.
			expandCorrected = taskInfo.getTaskInfo().getStatus() != 2;
			if (expandCorrected) {
				ViewUtils.setVisible(this, R.id.teacher_correct_title_extend_correct_layout, false);
				ViewUtils.setVisible(this, R.id.teacher_correct_title_extend_view_layout, true);
			} else {
				ViewUtils.setVisible(this, R.id.teacher_correct_title_extend_correct_layout, true);
				ViewUtils.setVisible(this, R.id.teacher_correct_title_extend_view_layout, false);
			}
			
			// Returns early so the grids set up below are never touched in expand mode.
			return;
		}
		
		// Without a questions block this returns before the visibility changes below, so the
		// layout's own visibility stays.
		if (taskInfo.getTaskInfo().getQuestions() == null) {
			return;
		}
		
		ViewUtils.setVisible(this, R.id.teacher_correct_title_score_text, true);
		ViewUtils.setVisible(this, R.id.teacher_correct_title_extend_correct_layout, false);
		ViewUtils.setVisible(this, R.id.teacher_correct_title_extend_view_layout, false);
		
		List<JsonTeacherCorrectingInfo.Objective> objectiveQuestions = taskInfo.getTaskInfo().getQuestions().getObjective();
		List<JsonTeacherCorrectingInfo.Objective> subjectiveQuestions = taskInfo.getTaskInfo().getQuestions().getSubjective();
		if (objectiveQuestions != null && !objectiveQuestions.isEmpty()) {
			this.objectiveQuestions = objectiveQuestions;
			objectiveAdapter = new ObjectiveAdapter(this, this.objectiveQuestions, R.layout.grid_submit_item);
			// Items are highlighted only once at least one student has submitted.
			objectiveAdapter.setHighlighted(submittedCount > 0);
			objectiveGrid.setAdapter(objectiveAdapter);
			
			ViewUtils.setVisible(this, R.id.teacher_correct_title_objective, true);
			ViewUtils.setVisible(this, R.id.teacher_correct_grid_objective, true);
		} else {
			ViewUtils.setVisible(this, R.id.teacher_correct_title_objective, false);
			ViewUtils.setVisible(this, R.id.teacher_correct_grid_objective, false);
		}
		
		if (subjectiveQuestions != null && !subjectiveQuestions.isEmpty()) {
			this.subjectiveQuestions = subjectiveQuestions;
			subjectiveAdapter = new ObjectiveAdapter(this, this.subjectiveQuestions, R.layout.grid_submit_item);
			subjectiveAdapter.setHighlighted(submittedCount > 0);
			subjectiveGrid.setAdapter(subjectiveAdapter);
			
			ViewUtils.setVisible(this, R.id.teacher_correct_title_subjective, true);
			ViewUtils.setVisible(this, R.id.teacher_correct_grid_subjective, true);
		} else {
			ViewUtils.setVisible(this, R.id.teacher_correct_title_subjective, false);
			ViewUtils.setVisible(this, R.id.teacher_correct_grid_subjective, false);
		}
	}

	private void loadCorrectingInfo(int taskId, int classId) {
		RequestParams params = ApiRequests.buildTaskClassParams(getSession(), taskId, classId);
		// The spinner stays up until either callback runs; openQuestion reads it to block
		// subjective taps during the load.
		setProgressVisible(true);
		httpClient.post(ApiRequests.URL_GET_TEACHER_TASK_CORRECT_INFO_BRIEF, params, new ResponseCallback() {

			@Override
			public void onError(Throwable error, String content) {
				setProgressVisible(false);
				super.onError(error, content);
			}

			@Override
			public void onSuccess(String content) {
				setProgressVisible(false);
				super.onSuccess(content);
				JsonTeacherCorrectingInfo taskInfo = JsonTeacherCorrectingInfo.parseJsonTeacherCorrectingInfo(content);
				// The field and the views change only when checkResponse accepts the reply, so a
				// failed reload leaves the previous summary on screen.
				if (AssignmentJsonUtil.checkResponse(TeacherCorrectingActivity.this, taskInfo)) {
					TeacherCorrectingActivity.this.taskInfo = taskInfo;
					bindTaskInfo(taskInfo);
				}
			}			
		});
	}	
	
	private void openQuestion(String questionName, JsonTeacherCorrectingInfo.Objective objective){
		// While any load is showing the spinner, taps are ignored, so quick repeated taps cannot
		// start a second detail request.
		if(!isProgressShowing()){
			// Reuse the cached question detail if it was already loaded
			if(objective.qi != null){
				openQuestionDetail(questionName, objective.qi);
			}else{
				loadSubjectiveQuestion(questionName, objective);
			}			
		}
	}
	
	private void openQuestionDetail(String questionName, BeanQstatus.QuestionInfo questionInfo){
		if(questionInfo != null){
			TeacherQuestionActivity.startQuestionWithData(TeacherCorrectingActivity.this, 0, questionName, questionInfo.jsonQuestion, questionInfo.jsonPaper, questionInfo.jsonStatistics, className, false);
		}
	}
	
	private BeanQstatus.QuestionInfo buildQuestionInfo(JsonTeacherCorrectingInfo.Objective objective,
			JsonTeacherSubjective.TeacherSubjectiveInfo subjectiveInfo){
		// Returns null when no item is given; otherwise it serializes the question, the question
		// text and the statistics to JSON strings with Gson.
		JsonCorrectHS.QuestionInfoPair qi = null;
		if(objective != null){
			qi = new JsonCorrectHS.QuestionInfoPair();
			qi.jsonQuestion = new Gson().toJson(subjectiveInfo.getQuestion());
			qi.jsonPaper = new Gson().toJson(subjectiveInfo.getQuestion_text());
			qi.jsonStatistics = new Gson().toJson(subjectiveInfo.getStatistics());
			qi.question_id = objective.getQuestion_id();	
			
			// Storing the pair on the item is what lets openQuestion skip the request the next
			// time this question is tapped.
			objective.qi = qi;
		}
		return qi;
	}
	
	private void loadSubjectiveQuestion(final String questionName,
			final JsonTeacherCorrectingInfo.Objective objective){
		setProgressVisible(true);
		RequestParams params = ApiRequests.buildTaskClassQuestionParamsTA(getSession(), taskId, classId, objective.getQuestion_id());
		String url = ApiRequests.URL_GET_TEACHER_CORRECT_SUBJECTIVE_QUESTION;
		httpClient.post(url, params, new ResponseCallback(){

			@Override
			public void onError(Throwable error, String content) {
				setProgressVisible(false);
				super.onError(error, content);
			}

			@Override
			public void onSuccess(String content) {
				setProgressVisible(false);
				super.onSuccess(content);
				
				// A parse exception is only printed, leaving subjective null for checkResponse to
				// judge.
				JsonTeacherSubjective subjective = null;
				try{
					subjective = JsonTeacherSubjective.parseJsonTeacherSubjective(content);
				}catch(Exception e){
					e.printStackTrace();
				}
				
				// The question is built and opened only when the response is accepted and carries
				// subjective info; otherwise nothing is cached and the next tap requests again.
				if (AssignmentJsonUtil.checkResponse(TeacherCorrectingActivity.this, subjective) 
						&& subjective.getTeacherSubjectiveInfo() != null) {
					BeanQstatus.QuestionInfo qi = buildQuestionInfo(objective, subjective.getTeacherSubjectiveInfo());
					if(qi != null){
						openQuestionDetail(questionName, qi);
					}
				}				
			}			
		});
	}
	
	/**
	 * Writes the extras initOthers reads and starts the screen for a result under the caller's
	 * request code.
	 */
	public static void start(BaseActivity activity, int requestCode, String className, int taskId, int classId, String taskName, boolean expandMode, boolean expandCorrected) {
		Intent intent = new Intent(activity, TeacherCorrectingActivity.class);
		intent.putExtra("KEY_STR_CLASS_NAME", className);
		intent.putExtra("KEY_TASK_ID", taskId);
		intent.putExtra("KEY_CLASS_ID", classId);
		intent.putExtra("KEY_TASK_NAME", taskName);
		intent.putExtra("KEY_EXPEND_MODE", expandMode);
		intent.putExtra("KEY_EXPEND_CORRECTED", expandCorrected);
		activity.startActivityForResult(intent, requestCode);
	}	

}
