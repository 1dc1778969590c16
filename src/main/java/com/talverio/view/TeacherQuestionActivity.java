/*
 * Shows a single assignment question with either per-class answer statistics or, in student mode,
 * in answer mode. The screen can be opened in two ways. startQuestionWithData passes the question,
 * paper and statistics as JSON, and they are rendered at once. startQuestionWithIds passes ids and
 * hands a question list over through CurrentPaperState, so the question is fetched from the server
 * and the prev/next buttons walk that list. Each question is drawn by a fresh
 * ParentViewPagerItemView placed in questionContainer. A voice answer is recorded in
 * AudioRecoderActivity and uploaded on a background thread, and the result comes back through the
 * handler to be added to the pager.
 */
package com.talverio.view;

import android.content.Intent;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.talverio.R;
import com.talverio.adapter.VoiceCommentAdapter;
import com.talverio.bean.BeanPaper;
import com.talverio.bean.BeanQuestionInfo;
import com.talverio.bean.JsonTeacherObjective;
import com.talverio.bean.ResponseBean;
import com.talverio.net.ApiRequests;
import com.talverio.net.RequestParams;
import com.talverio.net.ResponseCallback;
import com.talverio.util.AssignmentJsonUtil;
import com.talverio.util.AppUtils;
import com.talverio.util.AudioDownloadUtils;
import com.talverio.util.CurrentPaperState;
import com.talverio.util.PaperUtils;
import com.talverio.util.TextFormatUtils;
import com.talverio.util.ViewUtils;
import com.talverio.util.imagecache.BitmapLruCache;
import com.talverio.viewpager.ParentViewPagerItemView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 老师作业完成情况题目查看
 */
public class TeacherQuestionActivity extends BaseActivity
{
	/**
	 * Request code for AudioRecoderActivity; onActivityResult matches on it.
	 */
	private static final int REQ_VOICE_ANSWER = 1;
	/**
	 * Posted by the upload thread: obj is the new VoiceItem on success and null on failure.
	 */
	private static final int MSG_VOICE_UPLOAD = 1011;
	/**
	 * Given to the pager together with the handler as its click message code; handleCustomMessage
	 * lets it reach the default branch, so it is reported as unhandled.
	 */
	private static final int MSG_CLICK_VIEW = 1003;

	private RelativeLayout questionContainer;
	private ParentViewPagerItemView questionPager;

	private RequestQueue requestQueue;
	private ImageLoader imageLoader;

	/**
	 * Sibling questions taken from CurrentPaperState; used to work out prev/next ids and the title
	 * of each loaded question.
	 */
	private ArrayList<BeanQuestionInfo> questionList;

	/**
	 * Set only when loadQuestion succeeds; the prev/next clicks do nothing while it is null.
	 */
	private JsonTeacherObjective.TeacherQuesionInfo teacherQuestionInfo;
	/**
	 * -1 means the extra was absent; initOthers fetches from the server only when both taskId and
	 * questionId are set.
	 */
	private int taskId = -1;
	private int classId = -1;
	private int questionId = -1;
	private String className = "";

	/**
	 * Parsed from KEY_STR_DATA; when present it is shown directly and no request is made.
	 */
	private BeanPaper.Question question = null;
	/**
	 * Its items go to the pager with each question; it is only filled on the data launch path.
	 */
	private BeanPaper paper = null;
	/**
	 * Selects the student endpoint and parameters, and answer mode instead of the statistics text.
	 */
	private boolean studentMode = false;

	@Override
	protected boolean handleCustomMessage(Message msg)
	{
		// An upload result hides the progress shown by uploadVoiceAnswer whether or not it carries
		// an item, then falls through so it counts as handled, just as message 1005 does.
		boolean handled;
		switch(msg.what)
		{
			case MSG_VOICE_UPLOAD:
				if(msg.obj != null) questionPager.addVoice((VoiceCommentAdapter.VoiceItem)msg.obj);
				setProgressVisible(false);
				// fall through
			case 1005:
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		return handled;
	}

	@Override
	protected void initView()
	{
		setContentView(R.layout.activity_teacher_question);
	}

	@Override
	protected boolean isFullScreen()
	{
		// Sets the status bar colour as a side effect before reporting full screen.
		AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
		return true;
	}

	@Override
	protected void initData()
	{
		// showQuestion empties and refills this container for every question shown.
		questionContainer = (RelativeLayout) findViewById(R.id.teacher_question_layout);

		titleLeftText.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initListeners()
	{

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void initOthers()
	{
		requestQueue = Volley.newRequestQueue(this);
		// The cache gets 1048576 (1024 × 1024) as its size.
		imageLoader = new ImageLoader(requestQueue, new BitmapLruCache(1048576));

		// Statistics come from the intent only on the data path; on the id path loadQuestion takes
		// them from the response.
		JsonTeacherObjective.TeacherQuesionStatistics statistics = null;
		Intent intent = getIntent();
		if(intent != null)
		{
			taskId =  intent.getIntExtra("KEY_TASK_ID", -1);
			classId =  intent.getIntExtra("KEY_CLASS_ID", -1);
			questionId =  intent.getIntExtra("KEY_QUESTION_ID", -1);
			String questionJson = intent.getStringExtra("KEY_STR_DATA");
			String paperJson = intent.getStringExtra("KEY_STR_QUESTION");
			String statisticsJson = intent.getStringExtra("KEY_QUESTION_STATISTICS");

			className = intent.getStringExtra("KEY_STR_CLASS_NAME");

			studentMode = intent.getBooleanExtra("KEY_STUDENT_MODE", false);

			if(!TextUtils.isEmpty(questionJson))
			{
				Gson gson = new Gson();
				question = gson.fromJson(questionJson, BeanPaper.Question.class);
			}

			if(!TextUtils.isEmpty(paperJson))
			{
				Gson gson = new Gson();
				paper = gson.fromJson(paperJson, BeanPaper.class);
			}

			if(!TextUtils.isEmpty(statisticsJson))
			{
				Gson gson = new Gson();
				statistics = gson.fromJson(statisticsJson, JsonTeacherObjective.TeacherQuesionStatistics.class);
			}

			String title = intent.getStringExtra("KEY_TITLE_STR");
			setTitleText(title);

			boolean enableSwitch = intent.getBooleanExtra("KEY_QUESTION_SWITCH", false);
			// Takes the list handed over by startQuestionWithIds and then clears the static slot,
			// so a later launch cannot pick up this list.
			questionList = CurrentPaperState.getQuestionInfos();
			CurrentPaperState.setQuestionInfos(null);
			// Prev/next are shown only when KEY_QUESTION_SWITCH is true, and only
			// startQuestionWithIds sets it.
			ViewUtils.setVisible(this, R.id.teacher_correct_ques_prev_btn, enableSwitch);
			ViewUtils.setVisible(this, R.id.teacher_correct_ques_next_btn, enableSwitch);
		}

		// An embedded question takes precedence over the ids, so a data launch never hits the
		// network.
		if(question != null)
		{
			showQuestion(question, statistics);
		}
		else if(taskId != -1 && questionId != -1)
		{
			loadQuestion(taskId, classId, questionId);
		}
	}

	@Override
	protected void onRequestSuccess(int requestId, ResponseBean responseBean)
	{

	}

	@Override
	protected void onRequestFailure(int requestId, ResponseBean responseBean)
	{

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Stops audio before the request queue is stopped.
		releasePager();

		if(requestQueue != null)
		{
			requestQueue.stop();
		}
	}

	/**
	 * Stops all audio and pauses playback. It runs before the pager is replaced, before the
	 * recorder opens and on destroy, so nothing keeps playing underneath.
	 */
	private void releasePager()
	{
		if(questionPager != null)
		{
			questionPager.stopAllAudio();

			questionPager.pausePlayback();
		}
	}

	/**
	 * A non-empty title is wrapped in the title format string; a null or empty title is set
	 * unchanged.
	 */
	private void setTitleText(String title)
	{
		String newTitle;
		if (!TextUtils.isEmpty(title))
		{
			String fmt = getString(R.string.teacher_correct_ques_title_format);
			newTitle = String.format(fmt, title);
		}
		else
		{
			newTitle = title;
		}
		titleMainText.setText(newTitle);
	}

	public void onClick(View view)
	{
		int id = view.getId();
		switch (id)
		{
			case R.id.title_left_text:
				onBackPressed();
				break;

			case R.id.teacher_correct_ques_prev_btn:
				releasePager();
				if (teacherQuestionInfo != null)
				{
					// false asks for the previous id and true for the next, both relative to the
					// question currently loaded.
					int questionId = PaperUtils.findAdjacentId(questionList, teacherQuestionInfo.getQuestion_id(), false);
					loadQuestion(taskId, classId, questionId);
				}
				break;

			case R.id.teacher_correct_ques_next_btn:
				releasePager();
				if (teacherQuestionInfo != null)
				{
					int questionId = PaperUtils.findAdjacentId(questionList, teacherQuestionInfo.getQuestion_id(), true);
					loadQuestion(taskId, classId, questionId);
				}
				break;

			case R.id.question_answer_voice_btn:
				// 让录音、播放暂停
				releasePager();
				// The recorder is told to write its file under logDir.
				AudioRecoderActivity.start(TeacherQuestionActivity.this, REQ_VOICE_ANSWER, logDir.getAbsolutePath());
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK with a non-empty KEY_STR_DATA path to an existing file starts an upload.
		// A cancel or a missing file does nothing, and the duration defaults to 0 when absent.
		switch (requestCode)
		{
			case REQ_VOICE_ANSWER:
				if (resultCode == RESULT_OK)
				{
					if (data != null)
					{
						String savePath = data.getStringExtra("KEY_STR_DATA");
						int time = data.getIntExtra("KEY_STR_TIME", 0);
						if (!TextUtils.isEmpty(savePath))
						{
							File voiceFile = new File(savePath);
							if (voiceFile.exists()) uploadVoiceAnswer(voiceFile, time);
						}
					}
				}
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Shows progress, then uploads on a new thread. It always posts MSG_VOICE_UPLOAD afterwards,
	 * and that message hides the progress again.
	 */
	private void uploadVoiceAnswer(final File file, final int duration)
	{
		setProgressVisible(true);
		// uploadDefault returns the URL synchronously, so it runs off the UI thread. The result
		// goes back to the main thread through the handler.
		new Thread()
		{
			@Override
			public void run()
			{
				String name = buildUniqueFileName(file.getName());

				String url = AudioDownloadUtils.uploadDefault(TeacherQuestionActivity.this, file.getAbsolutePath(), getLoginUserId(), name);
				// Only a return value that AppUtils.isHttpUrl accepts counts as success; anything
				// else sends an empty message, so no voice is added.
				if(AppUtils.isHttpUrl(url))
				{
					VoiceCommentAdapter.VoiceItem item = new VoiceCommentAdapter.VoiceItem();
					item.setDuration(duration);
					item.setUrl(url);
					item.setLocalPath(file.getAbsolutePath());

					Message msg = handler.obtainMessage(MSG_VOICE_UPLOAD, item);
					handler.sendMessage(msg);
				}
				else
				{
					handler.sendEmptyMessage(MSG_VOICE_UPLOAD);
				}
			}
		}.start();
	}

	/**
	 * Inserts a random UUID before the last extension: "voice.amr" becomes "voice_<uuid>.amr", and
	 * "a.b.mp3" becomes "a.b_<uuid>.mp3". A name with no dot comes back unchanged.
	 */
	private String buildUniqueFileName(String fileName)
	{
		int index = fileName.lastIndexOf('.');
		if(index >= 0)
		{
			String prefix = fileName.substring(0, index);
			String suffix = fileName.substring(index);
			fileName = prefix + "_" + UUID.randomUUID().toString() + suffix;
		}

		return fileName;
	}

	private void showQuestion(BeanPaper.Question question, JsonTeacherObjective.TeacherQuesionStatistics statistics)
	{
		// Views from the previous question are removed so that only one pager is in the container.
		if(questionContainer.getChildCount() > 0)
		{
			questionContainer.removeAllViews();
		}
		// The handler and MSG_CLICK_VIEW let the pager post its clicks back to this activity.
		questionPager = new ParentViewPagerItemView(this, this, true, false, 2, handler, MSG_CLICK_VIEW, 0, 0, imageLoader);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		if(questionPager != null)
		{
			questionContainer.addView(questionPager, layoutParams);

			if(studentMode)
			{
				questionPager.setAnswerMode(true);
			}
			else
			{
				// Yields null when statistics is null, and that null is passed on to
				// setStatistics.
				SpannableStringBuilder sbuild = buildStatisticsText(statistics);
				questionPager.setStatistics(true, sbuild);
			}

			questionPager.setQuestion(question, paper == null ? null : paper.getItems());
		}


		//隐藏复读语音 按钮
		if(questionContainer.findViewById(R.id.question_answer_voice_layout) != null)
		{
			questionContainer.findViewById(R.id.question_answer_voice_layout).setVisibility(View.GONE);
		}
		else if(questionContainer.findViewById(R.id.question_answer_layout) != null
				&& questionContainer.findViewById(R.id.question_answer_layout).findViewById(R.id.question_answer_voice_layout) != null)
		{
			questionContainer.findViewById(R.id.question_answer_layout).findViewById(R.id.question_answer_voice_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Returns null when statistics is null. Otherwise the body is a newline and the title line
	 * with the average percent followed by "%". Each item then adds prefix, choose percent, "%",
	 * suffix and the item format with its choose count. For example, prefix "A.", 40 and count 12
	 * give "A.40%" + suffix + itemFmt(12). The class line and the body go to buildColoredSpan with
	 * the label colour and normal text size.
	 */
	private SpannableStringBuilder buildStatisticsText(JsonTeacherObjective.TeacherQuesionStatistics statistics)
	{
		SpannableStringBuilder sbuild = null;
		StringBuilder sb = new StringBuilder();

		String classFmt = getString(R.string.question_statictisc_class_format);
		String classStr = String.format(classFmt, className);

		String titleFmt = getString(R.string.question_statictisc_title_format);
		String itemFmt = getString(R.string.question_statictisc_item_format);

		if(statistics != null)
		{
			List<JsonTeacherObjective.TeacherQuesionItems> items = null;

			sb.append('\n');
			sb.append(String.format(titleFmt, statistics.getScore_avg_percent())).append("%\n");
			if(statistics.getItems() != null && !statistics.getItems().isEmpty())
			{
				items = statistics.getItems();
				String prefix;
				String suffix;
				for(JsonTeacherObjective.TeacherQuesionItems subItem : items)
				{
					prefix = subItem.getItem_prefix();
					suffix = subItem.getItem_suffix();

					sb.append(prefix).append(subItem.getAccount_choose_percent()).append('%');
					sb.append(suffix).append(String.format(itemFmt, subItem.getAccount_choose_num())).append('\n');
				}
			}

			sbuild = TextFormatUtils.buildColoredSpan(classStr, sb.toString(), getResources().getColor(R.color.question_answer_label), getResources().getDimensionPixelSize(R.dimen.text_size_normal));
		}

		return sbuild;
	}

	private void loadQuestion(int taskId, int classId, int questionId)
	{
		// Progress is hidden again in both onFailure and onSuccess.
		setProgressVisible(true);

		RequestParams params = null;
		if(studentMode)
		{
			// The student request carries no classId.
			params = ApiRequests.buildTaskQuestionParams(getSession(), taskId, questionId);
		}
		else
		{
			params = ApiRequests.buildTaskClassQuestionParamsTD(getSession(), taskId, classId, questionId);
		}
		String url = studentMode ? ApiRequests.URL_GET_STUDENT_VIEW_OBJECTIVE_QUESTION : ApiRequests.URL_GET_TEACHER_VIEW_OBJECTIVE_QUESTION;
		httpClient.post(url, params, new ResponseCallback()
		{
			@Override
			public void onFailure(Throwable e, String response)
			{
				setProgressVisible(false);
				super.onFailure(e, response);
			}

			@Override
			public void onSuccess(String response)
			{
				setProgressVisible(false);
				super.onSuccess(response);

				JsonTeacherObjective res = JsonTeacherObjective.parseJsonTeacherObjective(response);
				if (AssignmentJsonUtil.checkResponse(TeacherQuestionActivity.this, res))
				{
					if(res.getTeacherQuesionInfo() != null)
					{
						// Kept so that the prev/next clicks know the current question id.
						teacherQuestionInfo = res.getTeacherQuesionInfo();

						TextFormatUtils.buildQuestionNumber(teacherQuestionInfo.getQuestion());

						String title = PaperUtils.getQuestionName(questionList, teacherQuestionInfo.getQuestion_id());
						setTitleText(title);

						int questionId;

						// Each button's image is chosen by whether an adjacent id exists, so the
						// first and last questions show the other image on prev or next.
						questionId = PaperUtils.findAdjacentId(questionList, teacherQuestionInfo.getQuestion_id(), false);
						ViewUtils.setImageResource2(TeacherQuestionActivity.this, R.id.teacher_correct_ques_prev_btn, PaperUtils.isValidId(questionId));
						questionId = PaperUtils.findAdjacentId(questionList, teacherQuestionInfo.getQuestion_id(), true);
						ViewUtils.setImageResource2(TeacherQuestionActivity.this, R.id.teacher_correct_ques_next_btn, PaperUtils.isValidId(questionId));

						// Without a question body only the title and buttons update, and the
						// previous pager stays on screen.
						if (res.getTeacherQuesionInfo().getQuestion() != null)
						{
							showQuestion(teacherQuestionInfo.getQuestion(), teacherQuestionInfo.getStatistics());
						}
					}
				}

			}
		});
	}

	/**
	 * Sends ids only and enables switching. The question list goes through the static
	 * CurrentPaperState, not the intent, and initOthers reads it and clears it.
	 */
	public static void startQuestionWithIds(BaseActivity activity, int requestCode, int taskId, int classId, int questionId, String className, boolean studentMode, ArrayList<BeanQuestionInfo> questionList)
	{
		Intent intent = new Intent(activity, TeacherQuestionActivity.class);
		intent.putExtra("KEY_TASK_ID", taskId);
		intent.putExtra("KEY_CLASS_ID", classId);
		intent.putExtra("KEY_QUESTION_ID", questionId);
		intent.putExtra("KEY_STR_CLASS_NAME", className);
		intent.putExtra("KEY_QUESTION_SWITCH", true);

		intent.putExtra("KEY_STUDENT_MODE", studentMode);

		CurrentPaperState.setQuestionInfos(questionList);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Sends ready JSON with no ids. KEY_QUESTION_SWITCH is not set, so prev/next stay hidden and
	 * nothing is fetched.
	 */
	public static void startQuestionWithData(BaseActivity activity, int requestCode, String title, String questionJson, String paperJson, String statisticsJson, String className, boolean studentMode)
	{
		Intent intent = new Intent(activity, TeacherQuestionActivity.class);
		intent.putExtra("KEY_TITLE_STR", title);
		intent.putExtra("KEY_STR_DATA", questionJson);
		intent.putExtra("KEY_STR_QUESTION", paperJson);
		intent.putExtra("KEY_QUESTION_STATISTICS", statisticsJson);
		intent.putExtra("KEY_STR_CLASS_NAME", className);

		intent.putExtra("KEY_STUDENT_MODE", studentMode);

		activity.startActivityForResult(intent, requestCode);
	}
}
