/*
 * Lets a teacher grade students' answers to one subjective question, or a class's answers to an
 * extra task, by inking over answer pages, leaving voice comments and choosing a score step.
 * initOthers reads the launch extras and calls loadTeacherSubjective or
 * loadTeacherSubjectiveByTask. Their success path, showTeacherInfo, fills the student and score
 * lists and loads one student's answer, which showQuestion or showAdditionalAnswer then renders.
 * Picking a score saves the current page's ink, uploads every page's paint file on a worker thread
 * and hands the result back through handler message 1001 to the HTTP submit. questionInfo,
 * pageHolder and the per-question answer cache are shared by all of these steps.
 */
package com.talverio.view;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talverio.R;
import com.talverio.adapter.FileAdapter;
import com.talverio.adapter.OptionTextAdapter;
import com.talverio.adapter.TeacherAvatarAdapter;
import com.talverio.adapter.TeacherScoreStepAdapter;
import com.talverio.adapter.VoiceCommentAdapter;
import com.talverio.adapter.VoiceCommentAdapter.VoiceItem;
import com.talverio.bean.BaseRet;
import com.talverio.bean.BeanExpandTask.ExpandFiles;
import com.talverio.bean.BeanExpandTask.User_answer;
import com.talverio.bean.BeanPaper;
import com.talverio.bean.BeanPaper.Options_adv;
import com.talverio.bean.BeanQuestionInfo;
import com.talverio.bean.JsonExpandAnswer;
import com.talverio.bean.JsonSubJectiveAnswer;
import com.talverio.bean.JsonSubJectiveAnswer.Image_paths;
import com.talverio.bean.JsonSubJectiveAnswer.QuestionInfo;
import com.talverio.bean.JsonSubJectiveAnswerAll4AZ;
import com.talverio.bean.JsonSubmitCorrectContent.Correct_content;
import com.talverio.bean.JsonTeacherSubjective;
import com.talverio.bean.JsonTeacherSubjective.Score_steps;
import com.talverio.bean.JsonTeacherSubjective.TeacherSubjectiveInfo;
import com.talverio.bean.ResponseBean;
import com.talverio.bean.Students;
import com.talverio.html.HtmlImageGetter;
import com.talverio.listener.ItemClickListener;
import com.talverio.download.ExpandFileItem;
import com.talverio.bluetooth.BluetoothLeManager;
import com.midera.tqlpencomm.Dot;
import com.talverio.net.ApiRequests;
import com.talverio.net.RequestParams;
import com.talverio.net.ResponseCallback;
import com.talverio.util.AppUtils;
import com.talverio.util.AssignmentJsonUtil;
import com.talverio.util.AudioDownloadUtils;
import com.talverio.util.BitmapUtil;
import com.talverio.util.CurrentPaperState;
import com.talverio.util.ItemFileUtils;
import com.talverio.util.LogUtil;
import com.talverio.util.PaperUtils;
import com.talverio.util.SmartPenUtil;
import com.talverio.util.ScalableRegion;
import com.talverio.util.StorageUtils;
import com.talverio.util.ViewUtils;
import com.talverio.util.imagecache.BitmapLruCache;
import com.talverio.widget.HorizontalListView;
import com.talverio.widget.PaintView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds on BaseActivity, which supplies handler, httpClient, the title views, progress display,
 * session and the user, cache and log directories used throughout. The int ids below use -1 for a
 * value the launch intent did not supply.
 */
public class TeacherCorrectingQuestionActivity extends BaseActivity {
	/**
	 * Left at -1 when the intent carries no task id, and then nothing is loaded at all.
	 */
	private int taskId = -1;
	/**
	 * A value of -1 sets isNoClass, which changes every endpoint and hides the student list.
	 */
	private int classId = -1;
	/**
	 * A value of -1 switches the screen into extra-task review (isAdditionalReview). Otherwise it
	 * tracks the shown question and is replaced from each teacher-info response.
	 */
	private int questionId = -1;
	/**
	 * Id of the selected student. It is set by selectStudent and showTeacherInfo, and it names the
	 * student in the answer and score requests.
	 */
	private int studentId = -1;

	/**
	 * Shows the current page's answer_bg image, loaded through coverImageListener.
	 */
	private NetworkImageView questionImageView;
	/**
	 * Ink layer over the answer image. Its background is the page's correct_fg image, and the
	 * teacher's strokes are saved as that page's paint file.
	 */
	private PaintView questionPaintView;

	private HorizontalListView studentListView;
	/**
	 * Filled in place from the teacher-info response and shared with studentAdapter, so each
	 * change is followed by notifyDataSetChanged.
	 */
	private List<Students> students;
	private TeacherAvatarAdapter studentAdapter;

	private HorizontalListView scoreListView;
	/**
	 * Score choices from the score setting. A tap on position 0 is submitted with is_right set to
	 * true.
	 */
	private List<Score_steps> scoreSteps;
	private TeacherScoreStepAdapter scoreAdapter;

	private ListView textListView;
	/**
	 * Holds the typed answers only when at least one option has answered text.
	 */
	private List<Options_adv> options;
	private OptionTextAdapter optionAdapter;
	private GridView voiceGridView;
	private List<VoiceItem> voiceItems;
	private VoiceCommentAdapter voiceAdapter;
	protected ListView additionalListView;
	/**
	 * Attachments of the current extra-task answer. Each item's resume offset holds the
	 * DownloadManager id of its running download.
	 */
	protected ArrayList<ExpandFileItem> additionalFiles;
	protected FileAdapter fileAdapter;

	/**
	 * Page tabs, per-page stroke cache and current page index for image answers.
	 */
	private PageHolder pageHolder;
	/**
	 * Set by a successful score submission, so that leaving returns RESULT_OK to the caller.
	 */
	private boolean hasChanged = false;
	/**
	 * Display name of the current question from PaperUtils. It is used for the title and passed on
	 * when the original question is opened.
	 */
	private String questionNumber = "";
	private String className = "";
	// 是否为补充题批改
	boolean isAdditionalReview = false;
	/**
	 * Latest teacher-info response. The original-question button and the prev/next buttons do
	 * nothing until it is set.
	 */
	TeacherSubjectiveInfo teacherInfo;
	/**
	 * Answer currently on screen. Page paths, paint file names and score display all read it, so
	 * it must be set before switchPage runs.
	 */
	QuestionInfo questionInfo;
	private User_answer userAnswer;
	/**
	 * Question list handed over through CurrentPaperState. It is used to find adjacent question
	 * ids and question names.
	 */
	private ArrayList<BeanQuestionInfo> questions;
	/**
	 * Answers of every student, keyed by question id and filled by loadAnswerPage. Choosing
	 * another student for the same question is then served from here without a network call.
	 */
	private Map<Integer, ArrayList<QuestionInfo>> questionInfosByStudent = new ConcurrentHashMap<Integer, ArrayList<QuestionInfo>>();
	private ImageLoader imageLoader;
	private RequestQueue requestQueue;
	/**
	 * imageWidth and imageHeight bound the box that answer images are fitted into.
	 */
	private int imageWidth;
	private int imageHeight;
	/**
	 * Last answer_bg bitmap that matched the requested URL. Fullscreen mode copies it, and
	 * onDestroy recycles it.
	 */
	private Bitmap questionBitmap;
	/**
	 * Last correct_fg bitmap set as the paint view's background.
	 */
	private Bitmap answerBgBitmap;

	private ImageView fullscreenImage;

	private PaintView fullscreenPaintView;
	private boolean isNoClass;

	/**
	 * Handles this screen's message codes on the UI thread. 1001 carries a Correct_content built
	 * by the upload thread, 1002 scrolls the student strip by arg1 pixels, and 1011 carries an
	 * uploaded voice item, or null when the upload failed. Any other code, including the 900
	 * posted by the upload thread, returns false and is left unhandled here.
	 */
	@Override
	protected boolean handleCustomMessage(Message msg) {
		switch (msg.what) {
			case 1001:
				if (msg.obj != null && msg.obj instanceof Correct_content) {
					submitScore(taskId, classId, questionId, studentId, (Correct_content) msg.obj);
				}
				break;
			case 1002:
				studentListView.scrollTo(msg.arg1);
				break;
			case 1011:
				if (msg.obj != null) {
					VoiceItem voiceItem = (VoiceItem) msg.obj;
					voiceItems.add(voiceItem);
					voiceAdapter.notifyDataSetChanged();
					ViewUtils.setEnabled2(TeacherCorrectingQuestionActivity.this, R.id.teacher_question_tool_mic, false);
				}
				// Runs for both the success and failure forms of 1011, because uploadRecording
				// turned progress on before starting its thread.
				setProgressVisible(false);
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	protected void onRequestFailure(int requestCode, ResponseBean resp)
	{

	}

	@Override
	protected void onRequestSuccess(int requestCode, ResponseBean resp)
	{

	}


	@Override
	protected void initView() {
		setContentView(R.layout.activity_teacher_correcting_question);
	}

	/**
	 * Sets the status bar color as a side effect before requesting full screen.
	 */
	@Override
	protected boolean isFullScreen() {
		AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
		return true;
	}

	/**
	 * Looks up the views and builds pageHolder, whose six tab slots switchPage and setPageCount
	 * index directly.
	 */
	@Override
	protected void initData() {
		questionImageView = (NetworkImageView) findViewById(R.id.teacher_correct_ques_image_view);
		questionPaintView = (PaintView) findViewById(R.id.teacher_correct_ques_paint_view);
		studentListView = (HorizontalListView) findViewById(R.id.teacher_correct_ques_student_listview);
		scoreListView = (HorizontalListView) findViewById(R.id.teacher_correct_ques_score_listview);
		textListView = (ListView) findViewById(R.id.teacher_correct_ques_text_listview);
		voiceGridView = (GridView) findViewById(R.id.teacher_correct_ques_voice_gridview);
		additionalListView = (ListView) findViewById(R.id.teacher_correct_additional_listview);
		initPageHolder();

		fullscreenImage = (ImageView) findViewById(R.id.teacher_correct_fullscreen_ques_image_view);
		fullscreenPaintView = (PaintView) findViewById(R.id.teacher_correct_fullscreen_ques_paint_view);
	}

	@Override
	protected void initListeners() {
		studentListView.setOnItemClickListener(itemClickListener);
		scoreListView.setOnItemClickListener(itemClickListener);
		additionalListView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Creates the list adapters before the intent is read and any request starts, so the network
	 * callbacks that fill the lists always find an adapter attached.
	 */
	@Override
	protected void initOthers() {
		imageWidth = getResources().getDimensionPixelSize(R.dimen.submit_img_item_w);
		imageHeight = getResources().getDimensionPixelSize(R.dimen.submit_img_item_h);
		// Ensures the directory held in the inherited userDir field exists.
		StorageUtils.ensureDir(userDir);

		requestQueue = Volley.newRequestQueue(this);
		imageLoader = new ImageLoader(requestQueue, new BitmapLruCache());
		titleLeftText.setVisibility(View.VISIBLE);

		questionPaintView.setPaintColor(getResources().getColor(R.color.teacher_correct_ques_score_color));
		questionPaintView.setPaintWidth(getResources().getDimensionPixelSize(R.dimen.unit_pixel));

		fullscreenPaintView.setPaintColor(getResources().getColor(R.color.teacher_correct_ques_score_color));
		// Pen dots are received from here on; onDestroy unregisters this receiver.
		registerReceiver(penDotReceiver, SmartPenUtil.buildSmartPenIntentFilter(true));

		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) titleRightText.getLayoutParams();
		params2.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_normal);
		titleRightText.setLayoutParams(params2);

		students = new ArrayList<Students>();
		studentAdapter = new TeacherAvatarAdapter(this, imageLoader, students);
		studentListView.setAdapter(studentAdapter);

		scoreSteps = new ArrayList<Score_steps>();
		scoreAdapter = new TeacherScoreStepAdapter(this, scoreSteps);
		scoreListView.setAdapter(scoreAdapter);

		options = new ArrayList<Options_adv>();
		optionAdapter = new OptionTextAdapter(this, options);
		textListView.setAdapter(optionAdapter);

		voiceItems = new ArrayList<VoiceItem>();
		voiceAdapter = new VoiceCommentAdapter(this, voiceItems, null, deleteListener);
		voiceGridView.setAdapter(voiceAdapter);

		additionalFiles = new ArrayList<>();
		fileAdapter = new FileAdapter(this, additionalFiles, R.layout.comm_file_item, null);
		fileAdapter.setEditMode(false);
		additionalListView.setAdapter(fileAdapter);

		String name = "";
		Intent intent = getIntent();
		if (intent != null) {
			taskId = intent.getIntExtra("KEY_TASK_ID", -1);
			classId = intent.getIntExtra("KEY_CLASS_ID", -1);
			questionId = intent.getIntExtra("KEY_QUESTION_ID", -1);
			className = intent.getStringExtra("KEY_STR_CLASS_NAME");
			name = intent.getStringExtra("KEY_STR_TITLE");
			boolean questionSwitch = intent.getBooleanExtra("KEY_QUESTION_SWITCH", false);
			// The list is taken from static state and cleared there at once, so the holder does
			// not keep it. startWithTitle stores nothing, so the list read then is whatever
			// CurrentPaperState holds.
			questions = CurrentPaperState.getQuestionInfos();
			CurrentPaperState.setQuestionInfos((ArrayList<BeanQuestionInfo>) null);
			// Without the switch flag the prev/next buttons stay hidden for the whole session.
			if (!questionSwitch) {
				ViewUtils.setVisible(this, R.id.teacher_correct_ques_prev_btn, false);
				ViewUtils.setVisible(this, R.id.teacher_correct_ques_next_btn, false);
			}
		}

		// The two modes are derived from the extras. For example, classId 7 with questionId -1
		// gives extra-task review, while classId -1 gives isNoClass.
		isNoClass = classId == -1;

		if (questionId == -1) {
			isAdditionalReview = true;
			questionId = -1;
		}
		initTitleViews();
		// isNoClass is tested first. So with both classId and questionId at -1,
		// loadTeacherSubjective is called with question id -1 instead of the extra-task request.
		// The title extra is used only in the extra-task branch.
		if(taskId != -1)
		{
			if (isNoClass) {
				loadTeacherSubjective(taskId, classId, questionId);
			} else if (isAdditionalReview) {
				if (!TextUtils.isEmpty(name)) {
					titleMainText.setText(name);
				}
				loadTeacherSubjectiveByTask(taskId, classId);
			} else {
				loadTeacherSubjective(taskId, classId, questionId);
			}
		}

	}

	/**
	 * The right title button opens either the task requirement or the original question, so its
	 * label follows the mode. Its drawables are removed and replaced by a button background.
	 */
	private void initTitleViews() {
        if(isAdditionalReview){
            titleRightText.setText(R.string.student_additional_review_title);
            titleLeftText.setText(R.string.title_left_space_4);
        }else{
            titleRightText.setText(R.string.teacher_correct_ques_orgion);
            titleLeftText.setText(R.string.title_left_space_2);
        }

		titleRightText.setCompoundDrawables(null, null, null, null);
		titleRightText.setBackgroundResource(R.drawable.blue_button_bg);

		titleRightText.setVisibility(View.VISIBLE);
	}

	/**
	 * The page count 6 here must match the fixed 6 used by switchPage and setPageCount.
	 */
	private void initPageHolder() {
		pageHolder = new PageHolder(6);

		pageHolder.dotLabel = (TextView) findViewById(R.id.teacher_question_page_dot_text);
		pageHolder.switchLabel = (TextView) findViewById(R.id.teacher_question_page_switch_text);

		pageHolder.dotViews[0] = (TextView) findViewById(R.id.teacher_question_page_dot0);
		pageHolder.switchViews[0] = (TextView) findViewById(R.id.teacher_question_page_switch0);
		pageHolder.dotViews[1] = (TextView) findViewById(R.id.teacher_question_page_dot1);
		pageHolder.switchViews[1] = (TextView) findViewById(R.id.teacher_question_page_switch1);
		pageHolder.dotViews[2] = (TextView) findViewById(R.id.teacher_question_page_dot2);
		pageHolder.switchViews[2] = (TextView) findViewById(R.id.teacher_question_page_switch2);
		pageHolder.dotViews[3] = (TextView) findViewById(R.id.teacher_question_page_dot3);
		pageHolder.switchViews[3] = (TextView) findViewById(R.id.teacher_question_page_switch3);
		pageHolder.dotViews[4] = (TextView) findViewById(R.id.teacher_question_page_dot4);
		pageHolder.switchViews[4] = (TextView) findViewById(R.id.teacher_question_page_switch4);
		pageHolder.dotViews[5] = (TextView) findViewById(R.id.teacher_question_page_dot5);
		pageHolder.switchViews[5] = (TextView) findViewById(R.id.teacher_question_page_switch5);
	}


	/**
	 * Deletes every paint file under the user directory and recycles both bitmaps before the base
	 * teardown.
	 */
	@Override
	protected void onDestroy() {
		handler3.removeMessages(1012);
		requestQueue.stop();
		clearPaintDir();
		if (questionBitmap != null && !questionBitmap.isRecycled()) {
			questionBitmap.recycle();
			questionBitmap = null;
		}
		if (answerBgBitmap != null && !answerBgBitmap.isRecycled()) {
			answerBgBitmap.recycle();
			answerBgBitmap = null;
		}
		stopVoicePlayback();
		unregisterReceiver(penDotReceiver);
		super.onDestroy();
		// downloadReceiver is registered only once a download has been enqueued. Android throws
		// IllegalArgumentException when an unregistered receiver is removed, so the call is
		// wrapped.
		try {
			unregisterReceiver(downloadReceiver);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Back first closes the fullscreen overlay. Otherwise, once any score was saved, the launching
	 * intent is returned with RESULT_OK so the caller can refresh.
	 */
	@Override
	public void onBackPressed() {
		if (ViewUtils.isVisible(this, R.id.teacher_correct_fullscreen_layout)) {
			toggleFullscreen(false);
		} else {
			if (hasChanged) {
				setResult(RESULT_OK, getIntent());
				finish();
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Request code 2 is the recorder opened by the mic button. Its result carries the recorded
	 * file path and duration, and only an existing file is uploaded.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 2:
				if (resultCode == RESULT_OK) {
					if (data != null) {
						String file = data.getStringExtra("KEY_STR_DATA");
						int duration = data.getIntExtra("KEY_STR_TIME", 0);
						if (!TextUtils.isEmpty(file)) {
							File f = new File(file);
							if (f.exists()) {
								uploadRecording(f, duration);
							}
						}
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	private void stopVoicePlayback() {
		if (voiceAdapter != null) {
			voiceAdapter.stopVoice();
		}
	}

	/**
	 * Uploads on a worker thread and reports back through message 1011. A non-http result sends
	 * 1011 with no item, which only hides progress.
	 */
	private void uploadRecording(final File file, final int duration) {
		setProgressVisible(true);
		new Thread() {
			@Override
			public void run() {
				String name = uniqueFileName(file.getName());
				String url = AudioDownloadUtils.uploadDefault(TeacherCorrectingQuestionActivity.this, file.getAbsolutePath(), getLoginUserId(), name);
				if (AppUtils.isHttpUrl(url)) {
					VoiceItem item = new VoiceItem();
					item.setDuration(duration);
					item.setUrl(url);
					item.setLocalPath(file.getAbsolutePath());

					Message msg = handler.obtainMessage(1011, item);
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(1011);
				}

			}
		}.start();
	}


	/**
	 * Dispatches clicks by view id for the title bar, page tabs, paint tools, mic, prev/next and
	 * the fullscreen tool bar.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_left_text:
				onBackPressed();
				break;
			case R.id.title_right_text:
				// In extra-task mode the requirement is passed as JSON. Otherwise the question and
				// its text are serialized. In no-class mode the paper images are stripped from the
				// text and the question is deep-copied before serialization.
				if (isAdditionalReview) {
					if(teacherInfo !=null && teacherInfo.getRequirement() !=null) {
						String str = new Gson().toJson(teacherInfo.getRequirement());
						// 查看原题
						TeacherAdditionalReviewActivity.start(this, 0, taskId, str);
					}
				} else {
					if (teacherInfo != null && teacherInfo.getQuestion() != null) {
						String str = "";
						BeanPaper q = teacherInfo.getQuestion_text();
						BeanPaper.Question q2 = teacherInfo.getQuestion();
						if (q != null) {
							str = new Gson().toJson(q);
							if (isNoClass) {
								str = PaperUtils.clearPaperImages(str);
							}
						}
						if (isNoClass) {
							q2 = PaperUtils.deepCopyQuestion(q2);
						}

						String statistics = "";
						if (teacherInfo.getStatistics() != null) {
							statistics = new Gson().toJson(teacherInfo.getStatistics());
						}
						stopVoicePlayback();
						// 查看原题
						TeacherQuestionActivity.startQuestionWithData(this, 1, questionNumber, new Gson().toJson(q2), str, statistics, className, isNoClass);
					}
				}
				break;
			case R.id.teacher_question_page_switch_text:
				// Page -1 selects the text tab of a mixed answer.
				switchPage(-1, false);
				break;
			case R.id.teacher_question_page_switch0:
				switchPage(0, true);
				break;
			case R.id.teacher_question_page_switch1:
				switchPage(1, true);
				break;
			case R.id.teacher_question_page_switch2:
				switchPage(2, true);
				break;
			case R.id.teacher_question_page_switch3:
				switchPage(3, true);
				break;
			case R.id.teacher_question_page_switch4:
				switchPage(4, true);
				break;
			case R.id.teacher_question_page_switch5:
				switchPage(5, true);
				break;
			case R.id.teacher_question_paint_fullscreen:
				toggleFullscreen(true);
				break;
			case R.id.teacher_question_paint_undo:
				if (questionPaintView.undo()) {
				}
				break;
			case R.id.teacher_question_paint_redo:
				if (questionPaintView.redo()) {
				}
				break;
			// Besides wiping the ink, this blanks the page's correct_fg and deletes its paint
			// file. A later upload that finds no file then falls back to an empty path for this
			// page.
			case R.id.teacher_question_paint_clear:
				questionPaintView.clear();
				clearCorrectImage();
				break;
			case R.id.teacher_question_tool_mic:
				stopVoicePlayback();
				AudioRecoderActivity.start(this, 2, logDir.getAbsolutePath());
				break;
			// The current question's paint files are deleted before the switch because their names
			// hold the old question id. The adjacent id is looked up from questionId, and
			// showTeacherInfo sets questionId again from the response.
			case R.id.teacher_correct_ques_prev_btn:
				stopVoicePlayback();
				if (teacherInfo != null) {
					deleteAllPaintFiles();
					int index = PaperUtils.findAdjacentId(questions, questionId, false);
					loadTeacherSubjective(taskId, classId, index);
				}
				break;
			case R.id.teacher_correct_ques_next_btn:
				stopVoicePlayback();
				if (teacherInfo != null) {
					deleteAllPaintFiles();
					int index = PaperUtils.findAdjacentId(questions, questionId, true);
					loadTeacherSubjective(taskId, classId, index);
				}
				break;
			case R.id.teacher_fullscreen_title_left_text:
				onBackPressed();
				break;
			case R.id.teacher_fullscreen_question_paint_undo:
				fullscreenPaintView.undo();
				break;
			case R.id.teacher_fullscreen_question_paint_redo:
				fullscreenPaintView.redo();
				break;
			case R.id.teacher_fullscreen_question_paint_clear:
				fullscreenPaintView.clear();
				clearCorrectImage();
				break;

			default:
				break;
		}
	}

	/**
	 * Called by voiceAdapter for a delete tap on a voice comment.
	 */
	private ItemClickListener deleteListener = new ItemClickListener()
	{
		@Override
		public void onItemClick(View item, int position)
		{
			confirmDeleteVoice(position);
		}
	};

	/**
	 * Removes the voice item locally first and then asks AudioDownloadUtils to delete the uploaded
	 * file. The item is looked up again at confirmation time and skipped when it is null.
	 */
	private void confirmDeleteVoice(final int position) {
		AlertDialog.Builder builder = AppUtils.newAlertDialogBuilder(this);
		builder.setTitle(R.string.hint);
		builder.setMessage(R.string.audio_recoder_delete_msg);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				VoiceItem item = AppUtils.getItem(voiceItems, position);
				if (item != null) {
					voiceItems.remove(position);
					voiceAdapter.notifyDataSetChanged();
					ViewUtils.setEnabled2(TeacherCorrectingQuestionActivity.this, R.id.teacher_question_tool_mic, false);

					AudioDownloadUtils.deleteRemoteFile(TeacherCorrectingQuestionActivity.this, item.getUrl());
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}


	/**
	 * One listener serves three lists, and each tap is routed by the parent view's id.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (parent.getId()) {
				case R.id.teacher_correct_ques_student_listview:
					stopVoicePlayback();
					// Deletes the current answer's paint files before another student's answer
					// replaces questionInfo and so changes the paint file names.
					deleteAllPaintFiles();
					selectStudent(students, position);
					break;
				case R.id.teacher_correct_ques_score_listview:
					stopVoicePlayback();
					submitScore(scoreSteps, position);
					break;
				case R.id.teacher_correct_additional_listview:
					openAdditionalFile(additionalFiles, position);
					break;
				default:
					break;
			}
		}
	};



	//update the student list
	private void selectStudent(List<Students> list, int position) {
		// Marks only the tapped student as selected and loads that answer with retained true, so
		// showQuestion does not jump to the next ungraded student. The scroll offset is item width
		// times position: width 120 at position 3 sends 1002 with 360. Position 0 gives 0, and no
		// scroll message is sent.
		int x = 0;
		if (list != null) {
			if (!list.isEmpty()){
				if (position >= 0 && position < list.size()) {
					int index = 0;
					for (Students s : list) {
						if (index == position) {
							s.setIs_selected(true);
						} else {
							s.setIs_selected(false);
						}
						index++;
					}
					Students s = AppUtils.getItem(list, position);
					if (s != null) {
						studentId = s.getStudent_id();
						int w = studentListView.getItemW();
						x = w * position;

						if (isAdditionalReview) {
							loadExpandAnswer(taskId, classId, studentId);
						} else {
							loadStudentAnswer(taskId, classId, questionId, studentId, true);
						}

					}
				}
			}
		}
		studentAdapter.notifyDataSetChanged();
		if (x != 0) {
			Message msg = handler.obtainMessage(1002, x, 0);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Fallback for a page whose new ink could not be uploaded. It returns the correct_fg already
	 * on record, or "" for an index outside image_paths.
	 */
	private String getCorrectFgOrEmpty(int index) {
		String ret = "";
		if (questionInfo != null
				&& questionInfo.getImage_paths() != null
				&& !questionInfo.getImage_paths().isEmpty()
				&& index >= 0
				&& index < questionInfo.getImage_paths().size()
				) {
			ret = questionInfo.getImage_paths().get(index).getCorrect_fg();
		}
		return ret;
	}

	/**
	 * Inserts a random UUID before the last dot: "rec.amr" becomes "rec_<uuid>.amr". A name
	 * without a dot is returned unchanged, and ".amr" becomes "_<uuid>.amr".
	 */
	private String uniqueFileName(String name) {
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			String left = name.substring(0, dot);
			String tag = UUID.randomUUID().toString();
			String right = name.substring(dot);
			name = left + "_" + tag + right;
		}
		return name;
	}

	private void submitScore(List<Score_steps> list, int position) {
		// Extra-task answers are scored by a direct request. For image answers the page on screen
		// is first saved to its paint file so the upload includes the latest strokes. The other
		// pages were saved when they were left.
		Score_steps score_steps = AppUtils.getItem(list, position);
		if (score_steps != null) {
			if (isAdditionalReview) {
				submitAdditionalScore(taskId, classId, studentId, score_steps.getScore_got(), "", "");
			} else if (questionInfo != null) {
				String type = questionInfo.getAnswer_type();
				if ("images".equals(type) || "text_and_images".equals(type)) {
					savePaintPage(pageHolder.currentPage, false);
				}

				Correct_content correct_content = new Correct_content();
				correct_content.setComment("");
				correct_content.setCorrect_type(questionInfo.getAnswer_type());
				correct_content.setIs_right(position == 0);
				correct_content.setQuestion_id(questionId);
				correct_content.setScore(score_steps.getScore_got());
				// Starts empty. The upload thread appends one entry per page.
				correct_content.setImage_paths(new ArrayList<String>());
				uploadCorrectContent(correct_content);
			}
		}
	}

	private void uploadCorrectContent(final Correct_content correct_content) {
		// Runs on a worker thread because AudioDownloadUtils.uploadDefault returns the URL only
		// after the upload ends. The result comes back through handler message 1001.
		new Thread() {
			@Override
			public void run() {
				// Message 900 is not handled by handleCustomMessage in this class.
				Message msg1 = handler.obtainMessage(900, true);
				handler.sendMessage(msg1);

				// Null when the answer has no image_paths. Text answers therefore submit an empty
				// image list.
				ArrayList<String> files = collectPaintFiles();
				if (files != null && !files.isEmpty()) {

					String userId = getLoginUserId();
					// index advances for every page whatever happens to it, so image_paths stays
					// in page order. For example, with three pages where page 1 fails to upload,
					// the list is url0, page 1's old correct_fg, url2.
					int index = 0;
					for (String file : files) {
						File f = new File(file);
						if (f != null && f.exists() && f.isFile()) {
							// PNG files are uploaded as they are. Other files are compressed in
							// place, with one retry, and a file that still fails to compress keeps
							// the page's existing correct_fg.
							boolean png = file.endsWith(".png") || file.endsWith(".PNG");
							boolean ok = png;
							if (!ok) {
								ok = BitmapUtil.compressImage(f.getAbsolutePath(), file);
								if (!ok) {
									ok = BitmapUtil.compressImage(f.getAbsolutePath(), file);
								}
							}

							if (ok) {
								String name = uniqueFileName(f.getName());
								String url = AudioDownloadUtils.uploadDefault(TeacherCorrectingQuestionActivity.this, png ? file : f.getAbsolutePath(), userId, name);
								LogUtil.logError("oss_upload_image", "url=" + url);
								// A failed upload keeps the page's existing correct_fg, so
								// image_paths keeps one entry per page.
								if (AppUtils.isHttpUrl(url)) {
									correct_content.getImage_paths().add(url);
								} else {
									correct_content.getImage_paths().add(getCorrectFgOrEmpty(index));
								}
							} else {
								correct_content.getImage_paths().add(getCorrectFgOrEmpty(index));
							}
						} else {
							correct_content.getImage_paths().add(getCorrectFgOrEmpty(index));
						}
                        index ++;
					}
				}

				Message msg = handler.obtainMessage(1001, correct_content);
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Status 3 is the value this class treats as graded. It shows the score view and is skipped by
	 * moveToNextUngraded.
	 */
	private void markStudentCorrected(int studentId) {
		if (students != null && !students.isEmpty()) {
			for (Students student : students) {
				if (studentId == student.getStudent_id()) {
					student.setCorrect_status(3);
					break;
				}
			}
			studentAdapter.notifyDataSetChanged();
		}
	}


	private void showTeacherInfo(TeacherSubjectiveInfo data) {
		if (data.getQuestion() != null) {
			// Takes the question id from the response, which matters after prev/next because the
			// request used the adjacent id.
			questionId = data.getQuestion_id();
			questionNumber = PaperUtils.getQuestionName(questions, questionId);
			setTitleText(questionNumber);
		}

		// In no-class mode there is no student to choose, so the answer is fetched for the whole
		// task with class and student set to -1.
		if (isNoClass) {
			studentListView.setVisibility(View.GONE);
			loadStudentAnswer(taskId, -1, questionId, -1, false);
		} else {
			if (data.getStudents() != null && !data.getStudents().isEmpty()) {
				if (!students.isEmpty()) {
					students.clear();
				}

				// The first student is selected and loaded with retained false. showQuestion may
				// then call moveToNextUngraded and move to the first ungraded student. setAdapter
				// is called again so the strip redraws from the start.
				students.addAll(data.getStudents());
				students.get(0).setIs_selected(true);
				studentListView.setAdapter(studentAdapter);
				studentAdapter.notifyDataSetChanged();

				Students s = AppUtils.getItem(students, 0);
				if (s != null) {
					studentId = s.getStudent_id();
					if (isAdditionalReview) {
						loadExpandAnswer(taskId, classId, studentId);
					} else {
						loadStudentAnswer(taskId, classId, questionId, studentId, false);
					}
				}
				ViewUtils.setVisible(this, R.id.teacher_correct_ques_empty_layout, false);
			} else {
				ViewUtils.setVisible(this, R.id.teacher_correct_ques_empty_layout, true);
			}
		}


		// Each button is enabled only when PaperUtils finds a valid adjacent id in that direction.
		int indexPrev = PaperUtils.findAdjacentId(questions, questionId, false);
		ViewUtils.setEnabled2(this, R.id.teacher_correct_ques_prev_btn, PaperUtils.isValidId(indexPrev));
		int indexNext = PaperUtils.findAdjacentId(questions, questionId, true);
		ViewUtils.setEnabled2(this, R.id.teacher_correct_ques_next_btn, PaperUtils.isValidId(indexNext));

		if (data.getScore_setting() != null
				&& data.getScore_setting().getScore_steps() != null
				&& !data.getScore_setting().getScore_steps().isEmpty()) {
			if (!scoreSteps.isEmpty()) {
				scoreSteps.clear();
			}

			scoreSteps.addAll(data.getScore_setting().getScore_steps());
			scoreAdapter.notifyDataSetChanged();

			// With fewer than five steps the strip is sized to fit them. For example, 3 steps with
			// an item width of 80 give 240. Five or more use the fixed list width.
			int defW = getResources().getDimensionPixelSize(R.dimen.teacher_correct_ques_student_score_list_w);
			int modeW = getResources().getDimensionPixelSize(R.dimen.teacher_correct_ques_student_score_item_w);
			int width;
			if (scoreSteps.size() < 5) {
				width = scoreSteps.size() * modeW;
			} else {
				width = defW;
			}
			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) scoreListView.getLayoutParams();
			if (params1 != null) {
				params1.width = width;
			}
			scoreListView.setLayoutParams(params1);
		}
	}

	/**
	 * A non-empty question name is put into the title format. An empty one leaves the title blank.
	 */
	private void setTitleText(String questionNumber) {
		String text = questionNumber;
		if (!TextUtils.isEmpty(questionNumber)) {
			text = String.format(getString(R.string.teacher_correct_ques_title_format), questionNumber);
		}
		titleMainText.setText(text);
	}

	/**
	 * Giving the NetworkImageView a different URL makes it drop its earlier request. The view
	 * stays hidden until coverImageListener shows a matching bitmap.
	 */
	private void clearNetworkImageView() {
		LogUtil.logError("clearNetworkImageView", "clearNetworkImageView recycle!!!");
		questionImageView.setImageUrl("http://", imageLoader);
		questionImageView.setVisibility(View.GONE);

	}

	/**
	 * Wipes the strokes and redo history too, so nothing from the previous page or answer can be
	 * redone onto the next one.
	 */
	private void clearPaintView() {
		LogUtil.logError("clearPaintView", "clearPaintView recycle!!!");
		questionPaintView.clear();
		questionPaintView.clearRedo();
		questionPaintView.setVisibility(View.GONE);
	}

	private void clearVoices() {
		if (!voiceItems.isEmpty()) {
			voiceItems.clear();
		}
		voiceAdapter.notifyDataSetChanged();
	}

	/**
	 * Blanks every answer area before another answer loads, so the previous student's content is
	 * not shown while the request is pending.
	 */
	private void resetViews() {
		clearNetworkImageView();
		clearPaintView();
		clearVoices();

		ViewUtils.setVisibility2(this, R.id.teacher_correct_ques_image_layout, View.INVISIBLE);
		ViewUtils.setVisible(this, R.id.teacher_correct_ques_score_view, false);
		ViewUtils.setVisible(this, R.id.teacher_question_page_layout, false);
		ViewUtils.setVisible(this, R.id.teacher_question_paint_tools_layout, false);
		ViewUtils.setVisible(this, R.id.teacher_question_tool_mic, false);
		ViewUtils.setVisible(this, R.id.teacher_question_paint_fullscreen, false);
		ViewUtils.setVisible(this, R.id.teacher_correct_ques_text_listview, false);
		ViewUtils.setVisible(this, R.id.teacher_correct_ques_empty_answer, false);
		ViewUtils.setVisible(this, R.id.teacher_question_page_switch_text, false);
		ViewUtils.setVisible(this, R.id.teacher_question_page_dot_text, false);
	}

	/**
	 * Both this and setTextListVisible hide the mic button whatever the argument.
	 */
	private void setTabsVisible(boolean visible) {
		ViewUtils.setVisibility2(this, R.id.teacher_correct_ques_image_layout, visible ? View.VISIBLE : View.INVISIBLE);
		ViewUtils.setVisible(this, R.id.teacher_question_page_layout, visible);
		ViewUtils.setVisible(this, R.id.teacher_question_paint_tools_layout, visible);
		ViewUtils.setVisible(this, R.id.teacher_question_paint_fullscreen, visible);
		ViewUtils.setVisible(this, R.id.teacher_question_tool_mic, false);
	}

	private void setTextListVisible(boolean visible) {
		ViewUtils.setVisible(this, R.id.teacher_correct_ques_text_listview, visible);
		ViewUtils.setVisible(this, R.id.teacher_question_tool_mic, false);
	}

	/**
	 * setPageCount ends by switching to page 0, which loads that page's images. Without image
	 * paths the tabs are shown with nothing loaded.
	 */
	private void showImages(QuestionInfo data) {
		if (data.getImage_paths() != null && !data.getImage_paths().isEmpty()) {
			setPageCount(data.getImage_paths().size());
		}
		setTextListVisible(false);
		setTabsVisible(true);
	}

	/**
	 * Options are listed only when at least one has answered text; otherwise the empty-answer
	 * marker shows. When options_adv itself is null or empty, the list and marker are left as they
	 * were.
	 */
	private void showOptions(QuestionInfo data) {
		if (data.getOptions_adv() != null && !data.getOptions_adv().isEmpty()) {
			boolean hasAnswers = false;
			for (Options_adv options_adv : data.getOptions_adv()) {
				if (options_adv.getUser_answered() != null
						&& !TextUtils.isEmpty(options_adv.getUser_answered().getAnswered_text())) {
					hasAnswers = true;
					break;
				}
			}

			if (!options.isEmpty()) {
				options.clear();
			}
			if (hasAnswers) {
				options.addAll(data.getOptions_adv());
			}
			optionAdapter.notifyDataSetChanged();
			ViewUtils.setVisible(this, R.id.teacher_correct_ques_empty_answer, !hasAnswers);
		}
		setTabsVisible(false);
		setTextListVisible(true);
	}

	/**
	 * When both text and images exist, setPageCount first loads page 0 and switchPage(-1) then
	 * brings the text tab forward. An answer with images only stays on page 0 with the text tab
	 * labels hidden.
	 */
	private void showMixedAnswer(QuestionInfo data) {
		boolean hasText = false, hasImage = false;
		if (data.getOptions_adv() != null && !data.getOptions_adv().isEmpty()) {
			for (Options_adv options_adv : data.getOptions_adv()) {
				if (options_adv.getUser_answered() != null
						&& !TextUtils.isEmpty(options_adv.getUser_answered().getAnswered_text())) {
					hasText = true;
					break;
				}
			}

			if (!options.isEmpty()) {
				options.clear();
			}
			if (hasText) {
				options.addAll(data.getOptions_adv());
			}
			optionAdapter.notifyDataSetChanged();
		}

		if (data.getImage_paths() != null && !data.getImage_paths().isEmpty()) {
			setPageCount(data.getImage_paths().size());
			hasImage = true;
		}
		if (!hasText && !hasImage) {
			ViewUtils.setVisible(this, R.id.teacher_correct_ques_empty_answer, true);
		} else {
			if (hasText) {
				setTabsVisible(false);
				setTextListVisible(true);
				ViewUtils.setVisible(this, R.id.teacher_question_page_switch_text, true);
				ViewUtils.setVisible(this, R.id.teacher_question_page_dot_text, true);
				switchPage(-1, false);
			} else {
				setTextListVisible(false);
				setTabsVisible(true);
				ViewUtils.setVisible(this, R.id.teacher_question_page_switch_text, false);
				ViewUtils.setVisible(this, R.id.teacher_question_page_dot_text, false);
			}
			ViewUtils.setVisible(this, R.id.teacher_question_page_layout, true);
		}
	}

    private Handler handler3 = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
		}
	};

	/**
	 * The score is shown only when the selected student's status is 3. A student missing from the
	 * list counts as status 2, so the score stays hidden.
	 */
	private void showAdditionalAnswer(User_answer info) {
		ViewUtils.setText2(this, R.id.teacher_correct_additional_score_view, info.getScore_got());

		int correctStatus = 2;
		if (students != null && !students.isEmpty()) {
			for (Students student : students) {
				if (student.getStudent_id() == studentId) {
					correctStatus = student.getCorrect_status();
					break;
				}
			}
		}
		ViewUtils.setVisible(this, R.id.teacher_correct_additional_score_view, correctStatus == 3);
		if (!TextUtils.isEmpty(info.getText())) {
			setHtmlText((TextView) findViewById(R.id.teacher_correct_additional_text), info.getText());
		} else {
			ViewUtils.setText2(this, R.id.teacher_correct_additional_text, "");
		}
		if (!additionalFiles.isEmpty()) {
			additionalFiles.clear();
		}
		// Each attachment is mapped to its local path, and a local copy whose MD5 matches is
		// counted as downloaded.
		if (info.getFiles() != null && !info.getFiles().isEmpty()) {
			ArrayList<ExpandFileItem> fileItems = toFileItems(info.getFiles());
			additionalFiles.addAll(fileItems);
		}
		fileAdapter.notifyDataSetChanged();

		// Extra-task review has no adjacent question, so prev/next are hidden.
		ViewUtils.setVisible(this, R.id.teacher_correct_ques_prev_btn, false);
		ViewUtils.setVisible(this, R.id.teacher_correct_ques_next_btn, false);
		ViewUtils.setVisible(this, R.id.teacher_correct_additional_layout, true);
	}

	private void switchPage(int page, boolean save) {
		// Pages 0 to 5 select an image page, and the chosen tab is disabled to mark it. The old
		// page is saved before currentPage changes, because savePaintPage writes to the slot and
		// file of the page index it is given. Any other value shows the text tab. Both branches
		// read questionInfo, which must not be null.
		if (page >= 0 && page < 6) {
			for (int i = 0; i < 6; ++i) {
				pageHolder.dotViews[i].setEnabled(page != i);
				pageHolder.switchViews[i].setEnabled(page != i);
			}
			pageHolder.dotLabel.setEnabled(true);
			pageHolder.switchLabel.setEnabled(true);
			setTextListVisible(false);
			setTabsVisible(true);

			loadAnswerBg(page);
			if (save) {
				savePaintPage(pageHolder.currentPage, true);
			}
			pageHolder.currentPage = page;
			loadPaintPage(page);

			ViewUtils.setVisible(this, R.id.teacher_correct_ques_score_view, questionInfo.getCorrect_status() == 3);
		} else {
			for (int i = 0; i < 6; ++i) {
				pageHolder.dotViews[i].setEnabled(true);
				pageHolder.switchViews[i].setEnabled(true);
			}
			pageHolder.dotLabel.setEnabled(false);
			pageHolder.switchLabel.setEnabled(false);
			setTabsVisible(false);
			setTextListVisible(true);

			ViewUtils.setVisible(this, R.id.teacher_question_page_layout, true);
			ViewUtils.setVisible(this, R.id.teacher_correct_ques_score_view, questionInfo.getCorrect_status() == 3);
		}

	}

	//hide some views according the question's state
	private void showQuestion(QuestionInfo data, boolean retained) {
		// An answer type outside the three known values is shown as text options. When retained is
		// false, the first ungraded student is selected after rendering, and voice comments from
		// the previous answer are cleared.
		ViewUtils.setText2(this, R.id.teacher_correct_ques_score_view, data.getScore_got());
        ViewUtils.setVisible(this, R.id.teacher_correct_ques_score_view, data.getCorrect_status() == 3);

		if ("text_and_images".equals(data.getAnswer_type())) {
			showMixedAnswer(data);
		} else if ("images".equals(data.getAnswer_type())) {
			showImages(data);
		} else if ("text".equals(data.getAnswer_type())) {
			showOptions(data);
		} else {
			showOptions(data);
		}

		if (!retained) {
			moveToNextUngraded();
		}

		if (!voiceItems.isEmpty()) {
			voiceItems.clear();
			voiceAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Images inside the HTML are fetched through the shared Volley ImageLoader.
	 */
	protected void setHtmlText(TextView tv, String html) {
		tv.setText(Html.fromHtml(html, new HtmlImageGetter(tv, imageLoader), null));
	}

	protected ArrayList<ExpandFileItem> toFileItems(List<ExpandFiles> files) {
		ArrayList<ExpandFileItem> ret = new ArrayList<ExpandFileItem>();
		for (ExpandFiles file : files) {
			ExpandFileItem item = toDownloadFile(file);
			ret.add(item);
		}
		return ret;
	}

	/**
	 * Attachments with a non-zero id live in a per-item cache directory, and others live in the
	 * class/task/student answer directory. A local copy is checked only for a plain name. A copy
	 * whose MD5 does not match is deleted by verifyFileMd5 and counts as not downloaded.
	 */
	private ExpandFileItem toDownloadFile(ExpandFiles expandFiles) {
		ExpandFileItem item = new ExpandFileItem(expandFiles);
		String dir = null;
		if (ItemFileUtils.isNonZero(item.getId())) {
			dir = ItemFileUtils.getItemDir(cacheDir, item.getId());
		} else {
			dir = getAnswerDir();
		}

		if (isPlainFileName(item.getName())) {
			File file = new File(dir, item.getName());
			item.setProgress(StorageUtils.getFileType(file));
			item.setLocalPath(file.getAbsolutePath());
			if (verifyFileMd5(file, item.getMd5())) {
				item.setDownloadedBytes(file.length());
			}
		}
		return item;
	}

	/**
	 * Accepts only a single path segment. "b.pdf" passes. "a/b.pdf" fails because File.getName()
	 * gives "b.pdf", and "." and ".." are refused, so a name cannot point outside the directory it
	 * is joined to.
	 */
	private boolean isPlainFileName(String name) {
		return !TextUtils.isEmpty(name)
				&& name.equals(new File(name).getName())
				&& !".".equals(name)
				&& !"..".equals(name);
	}

	/**
	 * Deletes the file on a mismatch, so a false result also means no local copy is left.
	 */
	protected boolean verifyFileMd5(File file, String md5) {
		if (StorageUtils.isExistingFile(file, md5)) {
			return true;
		} else {
			StorageUtils.deleteFileSafely(file);
			return false;
		}
	}

	/**
	 * Clamps the tab count to 1 to 6: 8 pages show six tabs and 0 pages show one. The stroke
	 * caches of all six slots are cleared. The switch to page 0 passes save false, because
	 * questionInfo already names the new answer and saving would write the old ink into its paint
	 * file.
	 */
	private void setPageCount(int count) {
		if (count <= 0) {
			count = 1;
		}
		if (count > 6) {
			count = 6;
		}
		for (int i = 0; i < 6; ++i) {
			int v = i < count ? View.VISIBLE : View.GONE;
			pageHolder.dotViews[i].setVisibility(v);
			pageHolder.switchViews[i].setVisibility(v);
			pageHolder.cachedStrokes[i] = null;
		}
		switchPage(0, false);
	}

	/**
	 * Returns "" for a page outside image_paths, which loadAnswerBg then treats as not an http
	 * URL.
	 */
	private String getAnswerBgPath(int page) {
		String path = "";
		if (questionInfo != null
				&& questionInfo.getImage_paths() != null
				&& !questionInfo.getImage_paths().isEmpty()
				&& page >= 0
				&& page < questionInfo.getImage_paths().size()
				) {
			path = questionInfo.getImage_paths().get(page).getAnswer_bg();
		}
		return path;
	}

	/**
	 * The requested URL is stored as a tag, so a late response for a page left earlier does not
	 * replace the current image.
	 */
	private void loadAnswerBg(int page) {
		String url = getAnswerBgPath(page);
		clearNetworkImageView();
		if (AppUtils.isHttpUrl(url)) {
			questionImageView.setTag(R.id.tag_url, url);
			imageLoader.get(url, coverImageListener);
		}
	}

	private ImageLoader.ImageListener coverImageListener = new ImageLoader.ImageListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			setProgressVisible(false);
		}

		@Override
		public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
			if (response != null && response.getBitmap() != null) {
				String url = response.getRequestUrl();
				String tagUrl = (String) questionImageView.getTag(R.id.tag_url);

				// Responses for any other URL are dropped. A matching bitmap resizes the paint
				// view to the image fitted inside the imageWidth by imageHeight box.
				if (tagUrl.equals(url)) {
					Bitmap old = questionBitmap;
					questionBitmap = response.getBitmap();
					Point size = BitmapUtil.fitSize(imageWidth, imageHeight, questionBitmap.getWidth(), questionBitmap.getHeight());
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) questionPaintView.getLayoutParams();
					if (params != null) {
						params.width = size.x;
						params.height = size.y;
						questionPaintView.setLayoutParams(params);
					}
					questionImageView.setImageBitmap(questionBitmap);
					questionImageView.setVisibility(View.VISIBLE);
				}
				setProgressVisible(false);
			}
		}
	};

	/**
	 * Listener for a page's correct_fg image. It becomes the paint view's background and is
	 * written to the current page's paint file at once, so an unchanged page still has a file to
	 * upload. On error the paint view is shown without it.
	 */
	private ImageLoader.ImageListener answerBgListener = new ImageLoader.ImageListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			setProgressVisible(false);
			questionPaintView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
			if (response != null && response.getBitmap() != null) {
				Bitmap old = answerBgBitmap;
				answerBgBitmap = response.getBitmap();
				questionPaintView.setBgImage(answerBgBitmap);

				String paintFile = getPaintFilePath(pageHolder.currentPage);
				if (!TextUtils.isEmpty(paintFile)) {
					questionPaintView.saveBitmap(paintFile);
				}
				setProgressVisible(false);
				questionPaintView.setVisibility(View.VISIBLE);
			}
		}
	};


	/**
	 * One PNG per answer page in the user directory, named from the task, class, question and
	 * student ids and the page index. Task 12, class 3, question 45, student 678 and page 1 give
	 * "12_3_45_678_1.png". Returns "" when no answer is loaded.
	 */
	private String getPaintFilePath(int page) {
		File userDir = getUserDir();
		String f = "";
		if (userDir != null && questionInfo != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(questionInfo.getTask_id()).append('_');
			sb.append(questionInfo.getClass_id()).append('_');
			sb.append(questionInfo.getQuestion_id()).append('_');
			sb.append(questionInfo.getStudent_id()).append('_');
			sb.append(page).append('.');
			sb.append("png");

			f = new File(userDir, sb.toString()).getAbsolutePath();
		}
		return f;
	}

	/**
	 * Unlike getCorrectFgOrEmpty, this returns null for a page outside image_paths.
	 */
	private String getCorrectFgPath(int page) {
		String path = null;
		if (questionInfo != null
				&& questionInfo.getImage_paths() != null
				&& !questionInfo.getImage_paths().isEmpty()
				&& page >= 0
				&& page < questionInfo.getImage_paths().size()
				) {
			path = questionInfo.getImage_paths().get(page).getCorrect_fg();
		}
		return path;
	}

	/**
	 * Caches the page's strokes as JSON, or null when there are none, and renders the view to the
	 * page's paint file. Pass clear true when another page will be drawn next.
	 */
	private void savePaintPage(int page, boolean clear) {
		ArrayList<ScalableRegion> strokes = questionPaintView.getStrokeData();
		if (strokes != null && !strokes.isEmpty()) {
			pageHolder.cachedStrokes[page] = new Gson().toJson(strokes);
		} else {
			pageHolder.cachedStrokes[page] = null;
		}

		String correctImagePath = getPaintFilePath(page);
		if (!TextUtils.isEmpty(correctImagePath)) {
			questionPaintView.saveBitmap(correctImagePath);
		}

		if (clear) {
			questionPaintView.clear();
			questionPaintView.clearRedo();
		}
	}

	/**
	 * The view is hidden by clearPaintView and shown again only once the correct_fg load ends
	 * (either listener) or at once when the page has no http URL.
	 */
	private void loadPaintPage(int page) {
		// Cached strokes are restored before the correct_fg image arrives, so they sit on top of
		// whatever background loads later.
		clearPaintView();
		if (pageHolder.cachedStrokes[page] != null) {
			Type type = new TypeToken<ArrayList<ScalableRegion>>() { }.getType();
			ArrayList<ScalableRegion> strokes = new Gson().fromJson(pageHolder.cachedStrokes[page], type);
			questionPaintView.setStrokeData(strokes);
		}

		String url = getCorrectFgPath(page);
		if (AppUtils.isHttpUrl(url)) {
			imageLoader.get(url, answerBgListener);
			setProgressVisible(true);
		} else {
			questionPaintView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Acts on the current page only.
	 */
	private void clearCorrectImage() {
		final int page = pageHolder.currentPage;
		if (questionInfo != null
				&& questionInfo.getImage_paths() != null
				&& !questionInfo.getImage_paths().isEmpty()
				&& page >= 0
				&& page < questionInfo.getImage_paths().size()
				) {
			questionInfo.getImage_paths().get(page).setCorrect_fg("");

			String correctImagePath = getPaintFilePath(page);
			if (!TextUtils.isEmpty(correctImagePath)) {
				File f = new File(correctImagePath);
				if (f != null && f.exists() && f.isFile()) {
					StorageUtils.deleteFileSafely(f);
				}
			}
		}
	}

	/**
	 * One path per image_paths entry, whether or not the file exists. Three pages give paths
	 * ending in _0.png, _1.png and _2.png. Returns null when the answer has no pages.
	 */
	private ArrayList<String> collectPaintFiles() {
		ArrayList<String> files = null;
		if (questionInfo != null
				&& questionInfo.getImage_paths() != null
				&& !questionInfo.getImage_paths().isEmpty()
				) {
			files = new ArrayList<String>();
			int N = questionInfo.getImage_paths().size();
			for (int i = 0; i < N; ++i) {
				files.add(getPaintFilePath(i));
			}
		}
		return files;
	}

    /**
     * Names are built from the current questionInfo, so this must run before questionInfo changes.
     */
    private void deleteAllPaintFiles() {
        ArrayList<String> files = collectPaintFiles();
        if(files != null && !files.isEmpty())
        {
            for(String paintFile : files)
            {
                if(!TextUtils.isEmpty(paintFile))
                {
                    File file = new File(paintFile);
                    StorageUtils.deleteFileSafely(file);
                }
            }
        }
    }

    /**
     * Removes every file in the user directory, not only this answer's paint files.
     */
    private void clearPaintDir() {
        File userDir = getUserDir();
        if (userDir != null) {
            StorageUtils.deleteDirContents(userDir);
        }
    }

	/**
	 * Updates both the shown answer and its entry in the cache map. A later cache hit then shows
	 * the score and the uploaded correct_fg paths without refetching.
	 */
	private void onScoreSaved(String score, int questionId, int studentId, List<String> answerBgs) {
		hasChanged = true;
		questionInfo.setCorrect_status(3);
		questionInfo.setScore_got(score);
		ViewUtils.setText2(this, R.id.teacher_correct_ques_score_view, score);
		ViewUtils.setVisible(this, R.id.teacher_correct_ques_score_view, true);
		setScoreInMap(questionInfosByStudent, questionId, studentId, answerBgs, score);
	}

	/**
	 * Extra-task mode. The response goes through the same showTeacherInfo path as question mode.
	 */
	private void loadTeacherSubjectiveByTask(int taskId, int classId) {
		setProgressVisible(true);
		RequestParams params = ApiRequests.buildTaskClassParamsTT(getSession(), taskId, classId);
		String url = ApiRequests.URL_GET_TEACHER_CORRECT_EXPAND_TASK;
		httpClient.post(url, params, new ResponseCallback() {
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				setProgressVisible(false);
				super.onFailure(arg0, arg1);
			}

			@Override
			public void onSuccess(String response) {
				setProgressVisible(false);
				super.onSuccess(response);
				JsonTeacherSubjective info = null;
				try {
					info = JsonTeacherSubjective.parseJsonTeacherSubjective(response);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (AssignmentJsonUtil.checkResponse(TeacherCorrectingQuestionActivity.this, info)) {
					if (info.getTeacherSubjectiveInfo() != null) {
						teacherInfo = info.getTeacherSubjectiveInfo();
						showTeacherInfo(teacherInfo);
					}
				}
			}
		});
	}

	/**
	 * Returns a bean converted by AppUtils.convertBean whose status and status name come from the
	 * students list, which markStudentCorrected keeps current. Returns null when the student is
	 * missing from that list, even if the answer exists.
	 */
	private QuestionInfo findQuestionInfoByStudent(ArrayList<QuestionInfo> questionInfos, int studentId) {
		if (questionInfos != null && !questionInfos.isEmpty()) {
			for (QuestionInfo info : questionInfos) {
				if (info.getStudent_id() == studentId) {
					QuestionInfo ret = AppUtils.convertBean(info, QuestionInfo.class);
					if (students != null && !students.isEmpty()) {
						for (Students student : students) {
							if (student.getStudent_id() == studentId) {
								ret.setCorrect_status(student.getCorrect_status());
								ret.setCorrect_status_name(student.getCorrect_status_name());
								return ret;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Null when no answers have been cached for the question.
	 */
	private QuestionInfo findQuestionInfo(Map<Integer, ArrayList<QuestionInfo>> map, int questionId, int studentId) {
		if (map != null && !map.isEmpty() && map.containsKey(questionId)) {
			ArrayList<QuestionInfo> questionInfos = map.get(questionId);
			return findQuestionInfoByStudent(questionInfos, studentId);
		}
		return null;
	}

	/**
	 * The new paths are written into correct_fg only when the counts match. For example, three
	 * pages and three uploaded paths set each page's correct_fg in order, while two paths for
	 * three pages update only the score.
	 */
	private void setStudentScore(ArrayList<QuestionInfo> questions, int studentId, List<String> answerBgs, String score) {
		if (questions != null && !questions.isEmpty()) {
			for (QuestionInfo questionInfo : questions) {
				if (questionInfo.getStudent_id() == studentId) {
					questionInfo.setScore_got(score);
					if (questionInfo.getImage_paths() != null
							&& answerBgs != null
							&& questionInfo.getImage_paths().size() == answerBgs.size()
							) {
						int idx = 0;
						for (Image_paths image_paths : questionInfo.getImage_paths()) {
							String bg = answerBgs.get(idx++);
							image_paths.setCorrect_fg(bg);
						}
					}
				}
			}
		}
	}

	private void setScoreInMap(Map<Integer, ArrayList<QuestionInfo>> map, int questionId, int studentId, List<String> answerBgs, String score) {
		if (map != null && !map.isEmpty() && map.containsKey(questionId)) {
			ArrayList<QuestionInfo> questionInfos = map.get(questionId);
			setStudentScore(questionInfos, studentId, answerBgs, score);
		}
	}
//submit score in expand task
private void submitAdditionalScore(int taskId, int classId, int studentId, final String score, String comment, String corrent_fg) {
	// Extra-task scores are sent as a plain score value without ink or images.
	setProgressVisible(true);
	RequestParams params = ApiRequests.buildCorrectAudioParamsTU(getSession(), taskId, classId, studentId, score);
	String url = ApiRequests.URL_SET_TEACHER_CORRECT_EXPAND_TASK_STUDENT_ANSWERS;
	httpClient.post(url, params, new ResponseCallback() {
		@Override
		public void onFailure(Throwable arg0, String arg1) {
			setProgressVisible(false);
			super.onFailure(arg0, arg1);
		}

		@Override
		public void onSuccess(String response) {
			setProgressVisible(false);
			super.onSuccess(response);
			BaseRet result = BaseRet.parseBaseRet(response);
			if (AssignmentJsonUtil.checkResponse(TeacherCorrectingQuestionActivity.this, result)) {
				showToast(R.string.teacher_correct_score_submit_ok);
				markAdditionalGraded(score);
			}
		}
	});
}

    /**
     * Updates the student's status and the visible score after a successful extra-task submission.
     */
    private void markAdditionalGraded(String score) {
        hasChanged = true;
        if (students != null && !students.isEmpty()) {
            for (Students student : students) {
                if (student.getStudent_id() == studentId) {
                    student.setCorrect_status(3);
                    break;
                }
            }
        }
        ViewUtils.setText2(this, R.id.teacher_correct_additional_score_view, score);
        ViewUtils.setVisible(this, R.id.teacher_correct_additional_score_view, true);
    }

	/**
	 * Per-answer folder named class_task_student, such as "3_12_678", created on demand.
	 */
	private String getAnswerDir() {
		String userDir = getUserDataDir().getAbsolutePath();
		String tag = classId + "_" + taskId + "_" + studentId;
		File userDir2 = new File(userDir + File.separator + tag);
		StorageUtils.ensureDir(userDir2);
		return userDir2.getAbsolutePath();
	}

	/**
	 * Matches the id from a download-complete broadcast to the attachment whose resume offset
	 * holds that DownloadManager id.
	 */
	private ExpandFileItem findFileById(long resumeOffset) {
		if (additionalFiles != null && !additionalFiles.isEmpty()) {
			for (ExpandFileItem item : additionalFiles) {
				if (item.getResumeOffset() == resumeOffset) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * The MD5 is recomputed from the file on disk, so a later verifyFileMd5 accepts this copy. A
	 * name ending in ".download" is renamed without that suffix, as "report.pdf.download" to
	 * "report.pdf", and the local path follows the new name.
	 */
	private void onDownloadComplete2(long resumeOffset, File file) {
		ExpandFileItem item = findFileById(resumeOffset);
		if (item != null) {
			item.setDownloadedBytes(file.length());
			try
			{
				item.setMd5(BinaryUtil.calculateMd5Str(file.getAbsolutePath()));
			} catch (IOException e)
			{
				e.printStackTrace();
			}
            item.setLocalPath(file.getAbsolutePath());
            if (file.getName().endsWith(".download")) {
                String path = file.getAbsolutePath();
                int dot = path.lastIndexOf(".download");
                if (dot != -1) {
                    String dest = path.substring(0, dot);
                    File newFile = new File(dest);
                    file.renameTo(newFile);
                    item.setLocalPath(newFile.getAbsolutePath());
                }
            }
			fileAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Downloads into dir under the name plus ".download", and onDownloadComplete2 removes that
	 * suffix. The returned id is stored as the item's resume offset. The completion receiver is
	 * registered on each call.
	 */
	private long enqueueDownload(String url, String dir, String name) {
		String name2 = name + ".download";
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setAllowedOverRoaming(false);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
		request.setTitle(getString(R.string.str_file_download_title));
		request.setDescription(name2);
		request.setVisibleInDownloadsUi(true);
		request.setDestinationUri(Uri.fromFile(new File(dir, name2)));


		DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		long resumeOffset = dm.enqueue(request);

		registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		return resumeOffset;
	}

	// Pen dots from BluetoothLeManager ink whichever paint view is shown
	private BroadcastReceiver penDotReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (SmartPenUtil.isReceiveDotAction(intent.getAction())) {
				(fullscreenPaintView.isShown() ? fullscreenPaintView : questionPaintView).onPenDot((Dot) intent.getSerializableExtra(BluetoothLeManager.EXTRA_DOT));
			}
		}
	};

	/**
	 * Handles completion broadcasts and ignores any without a download id.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				if (downloadId != -1) {
					handleDownloadStatus(downloadId);
				}
			}
		}
	};

	/**
	 * A successful download is mapped from its content URI to a file path and matched to its
	 * attachment. A failure shows a toast, and other statuses are ignored.
	 */
	private void handleDownloadStatus(long downloadId) {
		DownloadManager dm = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor cursor = dm.query(query);
		boolean moveToFirst = cursor.moveToFirst();

		if (moveToFirst) {
			int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			switch (status) {
				case DownloadManager.STATUS_SUCCESSFUL:
					LogUtil.logError("DOWNLOAD: STATUS_SUCCESSFUL");
					Uri uri = dm.getUriForDownloadedFile(downloadId);
					if (uri != null) {
						String localFile = StorageUtils.getPathFromUri(this, uri);
						File file = new File(localFile);
						if (file != null && file.exists()) {
							onDownloadComplete2(downloadId, file);
							LogUtil.logError("DOWNLOAD: onDownloadFinished");
						}
					}
					break;
				case DownloadManager.STATUS_FAILED:
                    showToast(R.string.str_file_download_fail);
					break;
				default:
					break;
			}
		}
		cursor.close();
	}


	/**
	 * An existing local copy opens at once. An item that already has a download id only shows a
	 * toast: state 100 or more gives the deleted message, otherwise the in-progress one. Otherwise
	 * a matching copy in the answer directory opens. Failing that, a download is enqueued into the
	 * id's cache directory or the answer directory.
	 */
	private void openAdditionalFile(ArrayList<ExpandFileItem> filterFiles, int position) {
		ExpandFileItem file = AppUtils.getItem(filterFiles, position);
		if (file != null) {
			if (!TextUtils.isEmpty(file.getLocalPath())) {
				File localFile = new File(file.getLocalPath());
				if (localFile != null && localFile.exists()) {
					AppUtils.openFile(this, localFile, file.getExtend());
					return;
				}
				if (AppUtils.isHttpUrl(file.getUrl())) {

				}
			}

			if (file.hasResumeOffset()) {
				if (file.getState() >= 100) {
					showToast(R.string.str_file_download_file_deleted);
				} else {
					showToast(R.string.str_file_download_file_in_downloading);
				}
			} else {
				// Refuses names that are not a single path segment before they are joined to a
				// directory.
				if (!isPlainFileName(file.getName())) {
					showToast(R.string.str_file_download_fail);
					return;
				}
				File localFile = new File(getAnswerDir(), file.getName());
				if (verifyFileMd5(localFile, file.getMd5())) {
					file.setLocalPath(localFile.getAbsolutePath());
					file.setDownloadedBytes(localFile.length());
					AppUtils.openFile(this, localFile, file.getExtend());
				} else {
					String dir = null;
					if (ItemFileUtils.isNonZero(file.getId())) {
						dir = ItemFileUtils.getItemDir(cacheDir, file.getId());
					} else {
						dir = getAnswerDir();
					}
					file.setResumeOffset(enqueueDownload(file.getUrl(), dir, file.getName()));
					file.setState(0);
					fileAdapter.notifyDataSetChanged();
					handler3.removeMessages(1012);
					handler3.sendEmptyMessageDelayed(1012, 200);
				}
			}
		}
	}

	/**
	 * Requests the question's teacher info, with or without a class, and shows it through
	 * showTeacherInfo.
	 */
	private void loadTeacherSubjective(int taskId, int classId, int questionId) {
		setProgressVisible(true);
		RequestParams params = isNoClass ? ApiRequests.buildTaskQuestionParamsTI(getSession(), taskId, questionId) : ApiRequests.buildTaskClassQuestionParams(getSession(), taskId, classId, questionId);
		String url = isNoClass ? ApiRequests.URL_GET_STUDENT_CORRECT_SUBJECTIVE_QUESTION : ApiRequests.URL_GET_TEACHER_CORRECT_SUBJECTIVE_QUESTION;
		httpClient.post(url, params, new ResponseCallback() {
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				setProgressVisible(false);
				super.onFailure(arg0, arg1);
			}

			@Override
			public void onSuccess(String response) {
				setProgressVisible(false);
				super.onSuccess(response);
				JsonTeacherSubjective info = null;
				try {
					info = JsonTeacherSubjective.parseJsonTeacherSubjective(response);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (AssignmentJsonUtil.checkResponse(TeacherCorrectingQuestionActivity.this, info)) {
					if (info.getTeacherSubjectiveInfo() != null) {
						teacherInfo = info.getTeacherSubjectiveInfo();
						showTeacherInfo(teacherInfo);
					}
				}
			}
		});
	}

	/**
	 * Class mode goes through loadAnswerPage and its per-question cache. No-class mode fetches the
	 * single answer for the task and question on every call.
	 */
	private void loadStudentAnswer(final int taskId, final int classId, final int questionId, final int studentId, final boolean retained) {
		if (!isNoClass) {
			loadAnswerPage(taskId, classId, questionId, studentId, retained);
		} else {
			resetViews();
			setProgressVisible(true);
			RequestParams params = isNoClass ? ApiRequests.buildTaskQuestionParamsTJ(getSession(), taskId, questionId) :
					ApiRequests.buildTaskClassStudentParams(getSession(), taskId, classId, questionId, studentId);
			String url = isNoClass ? ApiRequests.URL_GET_STUDENT_CORRECT_SUBJECTIVE_QUESTION_ANSWERS : ApiRequests.URL_GET_TEACHER_CORRECT_SUBJECTIVE_QUESTION_STUDENT_ANSWERS;
			httpClient.post(url, params, new ResponseCallback() {
				@Override
				public void onFailure(Throwable arg0, String arg1) {
					setProgressVisible(false);
					super.onFailure(arg0, arg1);
				}

				@Override
				public void onSuccess(String response) {
					setProgressVisible(false);
					super.onSuccess(response);
					JsonSubJectiveAnswer info = JsonSubJectiveAnswer.parseJsonSubJectiveAnswer(response);
					if (AssignmentJsonUtil.checkResponse(TeacherCorrectingQuestionActivity.this, info)) {
						if (info.getQuestionInfo() != null) {
							questionInfo = info.getQuestionInfo();
							showQuestion(questionInfo, retained);
						}
					}
				}
			});
		}
	}

	/**
	 * Selects the first student in list order whose status is not 3, unless that student is
	 * already selected. For example, statuses 3, 3, 1 with the first student shown select position
	 * 2. selectStudent loads with retained true, so this does not repeat. Returns true when some
	 * student is ungraded and false when all are graded.
	 */
	private boolean moveToNextUngraded() {
		boolean move2NextUngraded = false;
		if (students != null && !students.isEmpty()) {
			int i = 0;
			for (Students student : students) {
				if (3 != student.getCorrect_status()) {
					if (studentId != student.getStudent_id()) {
						selectStudent(students, i);
					}
					return true;
				}
				++i;
			}
		}
		return move2NextUngraded;
	}

	/**
	 * A cache hit renders at once. A miss fetches every student's answers to the question, shows
	 * this student's, and stores the whole list under questionId, replacing any earlier list.
	 */
	private void loadAnswerPage(final int taskId, final int classId, final int questionId, final int studentId, final boolean retained) {
		resetViews();
		questionInfo = findQuestionInfo(questionInfosByStudent, questionId, studentId);
		if (questionInfo != null) {
			showQuestion(questionInfo, retained);
		} else {
			setProgressVisible(true);
			RequestParams params = ApiRequests.buildTaskClassStudentParams(getSession(), taskId, classId, questionId, studentId);
			String url = ApiRequests.URL_GET_TEACHER_CORRECT_SUBJECTIVE_QUESTION_STUDENT_ANSWERS_ALL;
			httpClient.post(url, params, new ResponseCallback() {
				@Override
				public void onFailure(Throwable arg0, String arg1) {
					setProgressVisible(false);
					super.onFailure(arg0, arg1);
				}

				@Override
				public void onSuccess(String response) {
					setProgressVisible(false);
					super.onSuccess(response);
					JsonSubJectiveAnswerAll4AZ info = JsonSubJectiveAnswerAll4AZ.parseJsonSubJectiveAnswerAll4AZ(response);
					if (AssignmentJsonUtil.checkResponse(TeacherCorrectingQuestionActivity.this, info)) {
						if (info.getQuestionInfos() != null && !info.getQuestionInfos().isEmpty()) {
							questionInfo = findQuestionInfoByStudent(info.getQuestionInfos(), studentId);
							if (questionInfo != null) {
								showQuestion(questionInfo, retained);
							}
							if (questionInfosByStudent == null) {
								questionInfosByStudent = new ConcurrentHashMap<Integer, ArrayList<QuestionInfo>>();
							} else {
								if (questionInfosByStudent.containsKey(questionId)) {
									questionInfosByStudent.remove(questionId);
								}
							}
							questionInfosByStudent.put(questionId, info.getQuestionInfos());
						}
					}
				}
			});
		}
	}

	/**
	 * Class mode names the student in the request, while no-class mode sends only task, class and
	 * content. On success the score is recorded locally, the student is marked graded and the next
	 * ungraded student is selected.
	 */
	private void submitScore(int taskId, int classId, final int questionId, final int studentId, final Correct_content correct_content) {
		setProgressVisible(true);
		String json = AssignmentJsonUtil.toCorrectContentJson(correct_content);
		RequestParams params = isNoClass ?
				ApiRequests.buildTaskCorrectContentParams(getSession(), taskId, classId, json) : ApiRequests.buildCorrectContentParams(getSession(), taskId, classId, studentId, json);
		String url = isNoClass ? ApiRequests.URL_SET_STUDENT_CORRECT_SUBJECTIVE_QUESTION_ANSWERS : ApiRequests.URL_SET_TEACHER_CORRECT_SUBJECTIVE_QUESTION_STUDENT_ANSWERS;
		httpClient.post(url, params, new ResponseCallback() {
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				setProgressVisible(false);
				super.onFailure(arg0, arg1);
			}

			@Override
			public void onSuccess(String response) {
				setProgressVisible(false);
				super.onSuccess(response);
				BaseRet result = BaseRet.parseBaseRet(response);
				if (AssignmentJsonUtil.checkResponse(TeacherCorrectingQuestionActivity.this, result)) {
					showToast(R.string.teacher_correct_score_submit_ok);
					onScoreSaved(correct_content.getScore(), questionId, studentId, correct_content.getImage_paths());
					markStudentCorrected(studentId);
					moveToNextUngraded();
				}
			}
		});
	}

	/**
	 * Clears the views, then fetches one student's extra-task answer for showAdditionalAnswer.
	 */
	private void loadExpandAnswer(int taskId, int classId, final int studentId) {
		resetViews();
		setProgressVisible(true);
		RequestParams params = ApiRequests.buildTaskClassStudentParamsTT(getSession(), taskId, classId, studentId);
		String url = ApiRequests.URL_GET_TEACHER_CORRECT_EXPAND_TASK_STUDENT_ANSWERS;
		httpClient.post(url, params, new ResponseCallback() {
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				setProgressVisible(false);
				super.onFailure(arg0, arg1);
			}

			@Override
			public void onSuccess(String response) {
				setProgressVisible(false);
				super.onSuccess(response);
				JsonExpandAnswer info = null;
				try {
					info = JsonExpandAnswer.parse(response);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (AssignmentJsonUtil.checkResponse(TeacherCorrectingQuestionActivity.this, info)) {
					if (info.getUser_answer() != null) {
						userAnswer = info.getUser_answer();
						showAdditionalAnswer(userAnswer);
					}
				}
			}
		});
	}

	/**
	 * Copies strokes and redo strokes through a Gson round trip, so scaling the copies leaves the
	 * source view unchanged, and calls scale(x, y) on each region. An empty source list empties
	 * the matching list in the destination.
	 */
	private void copyStrokes(float x, float y, PaintView destPaintView, PaintView srcPaintView) {
		ArrayList<ScalableRegion> strokes = srcPaintView.getStrokeData();
		ArrayList<ScalableRegion> redoStrokes = srcPaintView.getRedoStrokeData();
		boolean emptyStrokes = (strokes == null || strokes.isEmpty());
		boolean emptyRedoStrokes = (redoStrokes == null || redoStrokes.isEmpty());
		if (emptyStrokes && emptyRedoStrokes) {
			destPaintView.setStrokeData(new ArrayList<ScalableRegion>());
			destPaintView.setRedoStrokeData(new ArrayList<ScalableRegion>());
		} else {
			if (emptyStrokes) {
				destPaintView.setStrokeData(new ArrayList<ScalableRegion>());
			} else {
				Gson gson  = new Gson();
				String json = gson.toJson(strokes);
				Type type = new TypeToken<ArrayList<ScalableRegion>>() { }.getType();
				ArrayList<ScalableRegion> strokes2 = gson.fromJson(json, type);
				if (strokes2 != null && !strokes2.isEmpty()) {
					for (ScalableRegion region : strokes2) {
						region.scale(x, y);
					}
					destPaintView.setStrokeData(strokes2);
				}
			}
			if (emptyRedoStrokes) {
				destPaintView.setRedoStrokeData(new ArrayList<ScalableRegion>());
			} else {
				Gson gson  = new Gson();
				String json = gson.toJson(redoStrokes);
				Type type = new TypeToken<ArrayList<ScalableRegion>>() { }.getType();
				ArrayList<ScalableRegion> strokes2 = gson.fromJson(json, type);
				if (strokes2 != null && !strokes2.isEmpty()) {
					for (ScalableRegion region : strokes2) {
						region.scale(x, y);
					}
					destPaintView.setRedoStrokeData(strokes2);
				}
			}
		}
	}

	/**
	 * Gives 0 by 0 until the layout has been measured.
	 */
	private Point getMainLayoutSize() {
		View mainLayout = findViewById(R.id.teacher_correct_ques_main_layout);
		int width = mainLayout.getWidth();
		int height = mainLayout.getHeight();
		return new Point(width, height);
	}

	/**
	 * Entering scales by the fullscreen width over the small paint view width: 400 to 1000 pixels
	 * gives 2.5, and a unit pixel of 2 gives a stroke width of 5. Nothing is copied before an
	 * answer image has loaded, but the overlay is still shown. Leaving copies the strokes back
	 * with the inverse width ratio.
	 */
	private void toggleFullscreen(boolean full) {
		if (full) {
			if (questionBitmap != null) {
				Point size = getMainLayoutSize();
				fullscreenImage.setImageBitmap(questionBitmap);
				Point size2 = BitmapUtil.fitSize(size.x, size.y, questionBitmap.getWidth(), questionBitmap.getHeight());
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fullscreenPaintView.getLayoutParams();
				if (params != null) {
					params.width = size2.x;
					params.height = size2.y;
					fullscreenPaintView.setLayoutParams(params);
				}

				float x = (float) size2.x / questionPaintView.getWidth();
				float y = getResources().getDimensionPixelSize(R.dimen.unit_pixel) * x;
				fullscreenPaintView.setPaintWidth((int) y);

				Bitmap bgImage = questionPaintView.getBgImage();
				fullscreenPaintView.setBgImage(bgImage);
				copyStrokes(x, y, fullscreenPaintView, questionPaintView);
			}
		} else {
			float y = getResources().getDimensionPixelSize(R.dimen.unit_pixel);
			float x = (float) questionPaintView.getWidth() / fullscreenPaintView.getWidth();
			copyStrokes(x, y, questionPaintView, fullscreenPaintView);
			if (fullscreenPaintView.getBgImage() == null) {
				questionPaintView.setBgImage(null);
			} else {
				fullscreenPaintView.setBgImage(null);
			}
		}

		ViewUtils.setVisible(this, R.id.teacher_correct_fullscreen_layout, full);
	}

    /**
     * The question list goes through CurrentPaperState instead of the intent, and initOthers takes
     * it back and clears it. b shows the prev/next buttons.
     */
    public static void start5(BaseActivity activity, int reqCode, boolean b, int taskId, int classId, int questionId, String className, ArrayList<BeanQuestionInfo> questionInfos) {
        Intent intent = new Intent(activity, TeacherCorrectingQuestionActivity.class);
        intent.putExtra("KEY_TASK_ID", taskId);
        intent.putExtra("KEY_QUESTION_SWITCH", b);
        intent.putExtra("KEY_CLASS_ID", classId);
        intent.putExtra("KEY_QUESTION_ID", questionId);
        intent.putExtra("KEY_STR_CLASS_NAME", className);
        CurrentPaperState.setQuestionInfos(questionInfos);
        activity.startActivityForResult(intent, reqCode);
    }

	/**
	 * The title is used only when questionId is -1, for extra-task review.
	 */
	public static void startWithTitle(BaseActivity activity, int reqCode, boolean b, int taskId, int classId, int questionId, String className,String title)
	{
		Intent intent = new Intent(activity, TeacherCorrectingQuestionActivity.class);
		intent.putExtra("KEY_TASK_ID", taskId);
		intent.putExtra("KEY_QUESTION_SWITCH", b);
		intent.putExtra("KEY_CLASS_ID", classId);
		intent.putExtra("KEY_QUESTION_ID", questionId);
		intent.putExtra("KEY_STR_CLASS_NAME", className);
		intent.putExtra("KEY_STR_TITLE", title);
		activity.startActivityForResult(intent, reqCode);
	}

	/**
	 * Parallel per-page arrays of length n. currentPage indexes them and starts at 0.
	 */
	private class PageHolder {
		public TextView dotLabel;
		public TextView switchLabel;

		public TextView[] dotViews;
		public TextView[] switchViews;
		public String[] cachedStrokes;//记录每一页的笔画数据
		public int currentPage;

		public PageHolder(int n) {
			dotViews = new TextView[n];
			switchViews = new TextView[n];
			cachedStrokes = new String[n];
			currentPage = 0;
		}
	}

}
