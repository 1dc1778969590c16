/*
 * Shows a paper one question per ViewPager page, followed outside paper preview by an answer-card
 * page. The launch mode chosen by the static start methods decides whether the paper comes from
 * CurrentPaperState or the server and whether answers are editable, shown or scored. Pages report
 * taps through handler messages based at MSG_PAGE_BASE, which handleCustomMessage turns into
 * navigation, photo display, recording and submission. Pages copy their inputs into the question
 * beans through refreshCurrentAnswers before they are left, and submitAnswers gathers those beans
 * into JSON for the server or, in training, for the caller.
 */
package com.talverio.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.talverio.R;
import com.talverio.bean.BaseRet;
import com.talverio.bean.BeanAnswerSubmit;
import com.talverio.bean.BeanExpandTask;
import com.talverio.bean.BeanImageSubmit;
import com.talverio.bean.BeanPaper;
import com.talverio.bean.JsonQuesAudio;
import com.talverio.bean.ResponseBean;
import com.talverio.bean.TaskPaperFrame;
import com.talverio.net.ApiRequests;
import com.talverio.net.RequestParams;
import com.talverio.net.ResponseCallback;
import com.talverio.util.AppUtils;
import com.talverio.util.AssignmentJsonUtil;
import com.talverio.util.AudioDownloadUtils;
import com.talverio.util.CurrentPaperState;
import com.talverio.util.PaperUtils;
import com.talverio.util.TextFormatUtils;
import com.talverio.util.ViewUtils;
import com.talverio.util.imagecache.BitmapLruCache;
import com.talverio.viewpager.ParentViewPagerItemView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 试卷作答与查看：每道题一页，学生作答时最后一页为答题卡（提交/保存）
 */
public class QuestionActivity extends BaseActivity {
	private static final int MODE_STUDENT = 1;			// 学生作答（或查看已交作业）
	private static final int MODE_TEACHER = 2;			// 老师查看学生作答
	private static final int MODE_DTK_PREVIEW = 3;		// 答题卡照片识别结果预览
	private static final int MODE_PAPER = 4;			// 组卷预览（CurrentPaperState）
	private static final int MODE_TRAINING = 5;			// 同步练习作答（CurrentPaperState），答案交给调用方提交

	private static final int REQ_IMAGE_SELECT = 1;
	private static final int REQ_IMAGE_CAMERA = 2;
	private static final int REQ_VOICE = 3;

	// 题目页消息 100~107：下一题、首题、子题切换、图片、答题卡跳转、提交、录音、删除录音
	private static final int MSG_PAGE_BASE = 100;
	private static final int MSG_VOICE_UPLOAD = 1011;

	private ViewPager viewPager;
	private ImageView photoImage;

	private RequestQueue requestQueue;
	private ImageLoader imageLoader;

	private int mode;
	private int taskId;
	private int studentId;
	/**
	 * Index of the page shown last; it also carries the start page read from KEY_POSITION, clamped
	 * in showPaper.
	 */
	private int lastPosition;
	/**
	 * answerMode shows correct answers on the pages and editable lets the student change them;
	 * both are fixed per mode in initOthers or showPaper.
	 */
	private boolean answerMode;
	private boolean editable;
	/**
	 * Set when a recording starts and read when its upload result arrives, to choose between the
	 * sub-question and the question.
	 */
	private boolean childVoice;
	/**
	 * Time the activity opened; submitAnswers adds the seconds since then to the paper's sec_used.
	 */
	private long startTime;
	private String title;
	/**
	 * Empty until a paper is shown, then a query built from the load time.
	 */
	private String urlSuffix = "";

	private BeanPaper paper;
	private List<BeanPaper.Question> questions = new ArrayList<BeanPaper.Question>();
	/**
	 * Live pages by adapter position, filled in instantiateItem and cleared in destroyItem; the
	 * answer card sits at index questions.size().
	 */
	private SparseArray<ParentViewPagerItemView> pages = new SparseArray<ParentViewPagerItemView>();
	/**
	 * Task attachments parsed from the requirement JSON in student mode; null when the caller
	 * passed none.
	 */
	private List<BeanExpandTask.ExpandFiles> files;

	/**
	 * 换题接口的返回：ret_map 为新题目
	 */
	private static class QuestionRet extends BaseRet {
		private BeanPaper.Question ret_map;
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_question);
	}

	@Override
	protected boolean isFullScreen() {
		// Besides reporting full screen, this colours the status bar as a side effect.
		AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
		return true;
	}

	@Override
	protected void initData() {
		viewPager = (ViewPager) findViewById(R.id.question_viewpager);
		photoImage = (ImageView) findViewById(R.id.question_photo_image);

		titleLeftText.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initListeners() {
		viewPager.addOnPageChangeListener(pageChangeListener);
	}

	@Override
	protected void initOthers() {
		requestQueue = Volley.newRequestQueue(this);
		// One Volley image loader with an in-memory bitmap cache is shared by every question page
		// for remote images.
		imageLoader = new ImageLoader(requestQueue, new BitmapLruCache(1048576));
		startTime = System.currentTimeMillis();

		Intent intent = getIntent();
		mode = intent.getIntExtra("KEY_MODE", MODE_STUDENT);
		taskId = intent.getIntExtra("KEY_TASK_ID", 0);
		// -1 when absent, the same value start uses for a student opening their own work.
		studentId = intent.getIntExtra("KEY_STUDENT_ID", -1);
		lastPosition = intent.getIntExtra("KEY_POSITION", 0);
		title = intent.getStringExtra("KEY_TITLE_STR");

		switch (mode) {
		// answerMode defaults to true when the caller leaves KEY_ANSWER_MODE out.
		case MODE_PAPER:
			// 预览时显示标准答案，不可作答
			answerMode = intent.getBooleanExtra("KEY_ANSWER_MODE", true);
			if (intent.getBooleanExtra("KEY_SELECTED_PAPER", false)) {
				// E.g. title "Unit 3" becomes the selected-paper label, a space and "Unit 3"; a
				// null title leaves just the label and space.
				title = getString(R.string.question_selected) + " " + (title == null ? "" : title);
			}
			titleRightText.setText(R.string.teacher_publish_title);
			titleRightText.setVisibility(isNotStudent() ? View.VISIBLE : View.GONE);
			ViewUtils.setVisible(this, R.id.question_replace_btn, intent.getBooleanExtra("KEY_CAN_REPLACE", false));
			showPaper(CurrentPaperState.getCurrentPaper());
			break;

		case MODE_TRAINING:
			// Training answers stay editable while answerMode keeps its default false, so correct
			// answers are not shown.
			editable = true;
			showPaper(CurrentPaperState.getCurrentPaper());
			break;

		case MODE_TEACHER:
			loadPaper(ApiRequests.URL_GET_TEACHER_STUDENT_TASK_PAPER,
					ApiRequests.buildTaskStudentParams(getSession(), taskId, studentId));
			break;

		case MODE_DTK_PREVIEW:
			loadPaper(ApiRequests.URL_SUBMIT_TASK_PAPER_ANSWER_DTK_WITH_PREVIEW_PARSE_INFO,
					ApiRequests.buildTaskPreviewImgParams(getSession(), taskId, true, intent.getStringExtra("KEY_IMG_JSON")));
			break;

		// Student mode, and any unknown mode value, loads the task paper after reading the
		// optional attachment list.
		default:
			String requirementJson = intent.getStringExtra("KEY_STR_DATA");
			if (!TextUtils.isEmpty(requirementJson)) {
				BeanExpandTask.Requirement requirement = new Gson().fromJson(requirementJson, BeanExpandTask.Requirement.class);
				files = requirement == null ? null : requirement.getFiles();
			}
			if (files != null && !files.isEmpty()) {
				titleRightText.setText(R.string.question_screen_attach);
				titleRightText.setVisibility(View.VISIBLE);
			}
			loadPaper(ApiRequests.URL_GET_TASK_PAPER, ApiRequests.buildTaskIdParams(getSession(), taskId));
			break;
		}
	}

	/**
	 * Called by the question pages: appended to remote answer image URLs so that images the
	 * teacher has re-uploaded under the same name are not taken from the image cache.
	 */
	public String getUrlSuffix() {
		return urlSuffix;
	}

	/**
	 * Called by the question pages: while the student answers, fill-in questions keep their input
	 * boxes (type 3); read-only pages show them as text-and-image answers.
	 */
	public boolean isClozeInputMode() {
		return editable;
	}

	/**
	 * A network failure, a response rejected by checkResponse or a response without a paper closes
	 * the activity through finishWithNetError.
	 */
	private void loadPaper(String url, RequestParams params) {
		setProgressVisible(true);
		httpClient.post(url, params, new ResponseCallback() {
			@Override
			public void onFailure(Throwable e, String response) {
				setProgressVisible(false);
				super.onFailure(e, response);
				finishWithNetError();
			}

			@Override
			public void onSuccess(String response) {
				setProgressVisible(false);
				super.onSuccess(response);

				TaskPaperFrame res = TaskPaperFrame.parseTaskPaper(response);
				if (AssignmentJsonUtil.checkResponse(QuestionActivity.this, res) && res.getBeanPaper() != null) {
					showPaper(res.getBeanPaper());
				} else {
					finishWithNetError();
				}
			}
		});
	}

	private void showPaper(BeanPaper newPaper) {
		// A null paper, e.g. when CurrentPaperState holds none, leaves the pager without an
		// adapter.
		if (newPaper == null) {
			return;
		}
		paper = newPaper;
		questions = PaperUtils.flattenQuestions(paper);
		if (questions == null) {
			questions = new ArrayList<BeanPaper.Question>();
		}
		// A new suffix per load, so images fetched again after a reload bypass cached copies.
		urlSuffix = "?t=" + System.currentTimeMillis();

		if (mode == MODE_STUDENT) {
			editable = PaperUtils.isTaskEditable(paper);
			// Correct answers appear only once the task can no longer be edited and the paper
			// allows showing them.
			answerMode = !editable && paper.getShow_answer();
		} else if (mode == MODE_TEACHER) {
			answerMode = true;
			PaperUtils.showScores(paper);
		}
		if (mode != MODE_PAPER && TextUtils.isEmpty(title)) {
			title = paper.getName();
		}

		viewPager.setAdapter(new QuestionPagerAdapter());
		// An index past the last question, including the answer card itself, falls back to the
		// first question, e.g. 7 with five questions gives 0.
		if (lastPosition < 0 || lastPosition >= questions.size()) {
			lastPosition = 0;
		}
		viewPager.setCurrentItem(lastPosition, false);
		updateTitle(lastPosition);
	}

	private void updateTitle(int position) {
		SpannableStringBuilder text = new SpannableStringBuilder(title == null ? "" : title);
		// The answer card gets no counter, since its index equals questions.size().
		if (position < questions.size()) {
			text.append("  ").append(TextFormatUtils.buildPageCounter(this, position, questions.size()));
		}
		titleMainText.setText(text);
	}

	/**
	 * 题目页之后是答题卡页（组卷预览没有）
	 */
	private class QuestionPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Ten questions give eleven pages in every mode except paper preview, with the card at
			// index 10.
			return questions.size() + (mode == MODE_PAPER ? 0 : 1);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// 换题后重建所有页面
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Every page gets the same flags and handler; paper preview passes 4 as the page type
			// and the other modes pass 1.
			ParentViewPagerItemView page = new ParentViewPagerItemView(QuestionActivity.this, QuestionActivity.this,
					answerMode, editable, mode == MODE_PAPER ? 4 : 1, handler, MSG_PAGE_BASE, REQ_IMAGE_SELECT,
					REQ_IMAGE_CAMERA, imageLoader);
			if (position < questions.size()) {
				page.setQuestion(questions.get(position), paper.getItems());
			} else {
				boolean preview = mode == MODE_DTK_PREVIEW;
				// Card flags: the first is set for identification preview and training, the second
				// only for preview, and the last when answers cannot be edited.
				page.setPaperFlags(preview || mode == MODE_TRAINING, preview, false, !editable);
				page.setPaperData(paper.getItems(), questions);
			}
			container.addView(page);
			pages.put(position, page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ParentViewPagerItemView page = (ParentViewPagerItemView) object;
			// Copies unsaved input back into the question beans before the view goes, so answers
			// survive the page leaving the pager.
			page.refreshCurrentAnswers();
			if (position < questions.size()) {
				page.stopAllAudio();
			}
			page.release();
			container.removeView(page);
			// The entry is removed only while it still maps to this page, so a newer page
			// registered at the same position stays.
			if (pages.get(position) == page) {
				pages.remove(position);
			}
		}
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// lastPosition still holds the page being left; it is updated only after that page has
			// saved its answers and stopped its audio.
			ParentViewPagerItemView last = pages.get(lastPosition);
			if (last != null) {
				// 离开页面前保存填空内容
				last.refreshCurrentAnswers();
				if (lastPosition < questions.size()) {
					last.stopAllAudio();
				}
			}
			lastPosition = position;
			ViewUtils.hideKeyboard(QuestionActivity.this);

			ParentViewPagerItemView page = pages.get(position);
			if (page != null && position >= questions.size()) {
				// The answer card refreshes each time it is shown, so answers changed on question
				// pages appear there.
				page.refreshPaperStatus();
			}
			updateTitle(position);
		}
	};

	@Override
	protected boolean handleCustomMessage(Message msg) {
		// The current page is looked up once here and used by the recording, deletion and upload
		// cases.
		ParentViewPagerItemView page = pages.get(viewPager.getCurrentItem());
		switch (msg.what) {
		case MSG_PAGE_BASE:
			// 单选题选中后进入下一题
			viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
			break;

		case MSG_PAGE_BASE + 3:
			// Shows the page's bitmap in the full-screen overlay; tapping it or pressing back
			// hides it again.
			if (msg.obj instanceof Bitmap) {
				photoImage.setImageBitmap((Bitmap) msg.obj);
				photoImage.setVisibility(View.VISIBLE);
			}
			break;

		case MSG_PAGE_BASE + 4:
			// 答题卡上点击题号：arg1 为题目序号，arg2 为子题序号（无子题时为 -1）
			BeanPaper.Question question = AppUtils.getItem(questions, msg.arg1);
			if (question != null) {
				if (msg.arg2 >= 0) {
					// The child index is stored on the question first, so a page created by the
					// jump below opens on that sub-question; an existing page is moved explicitly
					// afterwards.
					question.setChildren_idx(msg.arg2);
				}
				viewPager.setCurrentItem(msg.arg1, false);
				page = pages.get(msg.arg1);
				if (page != null && msg.arg2 >= 0) {
					page.setChildCurrentItem(msg.arg2);
				}
			}
			break;

		case MSG_PAGE_BASE + 5:
			if (mode == MODE_DTK_PREVIEW) {
				submitDtkAnswers();
			} else {
				// msg.obj equal to TRUE submits as done; null or any other value only saves.
				submitAnswers(Boolean.TRUE.equals(msg.obj));
			}
			break;

		case MSG_PAGE_BASE + 6:
			// arg1 为 1 表示子题的录音
			childVoice = msg.arg1 == 1;
			if (page != null) {
				page.stopAllAudio();
			}
			AudioRecoderActivity.start(this, REQ_VOICE, logDir.getAbsolutePath());
			break;

		case MSG_PAGE_BASE + 7:
			final boolean child = msg.arg1 == 1;
			// Captured now, because the dialog answer comes later, when another page may be
			// current.
			final ParentViewPagerItemView voicePage = page;
			AppUtils.showConfirmDialog(this, R.string.hint, R.string.audio_recoder_delete_msg, true,
					new AppUtils.OnConfirmListener() {
						@Override
						public void onConfirm(boolean confirmed) {
							if (confirmed && voicePage != null) {
								if (child) {
									voicePage.clearChildAudio();
								} else {
									voicePage.clearUserAudio();
								}
							}
						}
					});
			break;

		case MSG_VOICE_UPLOAD:
			setProgressVisible(false);
			// A null obj is a failed upload; otherwise childVoice picks setChildAudio for the
			// sub-question or addUserAudio for the question.
			if (msg.obj != null && page != null) {
				if (childVoice) {
					page.setChildAudio((JsonQuesAudio.Audio_list) msg.obj);
				} else {
					page.addUserAudio((JsonQuesAudio.Audio_list) msg.obj);
				}
			} else {
				showToast(R.string.err_ali_upload_image_fail);
			}
			break;

		default:
			// Returning false marks the message as not handled here.
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_IMAGE_SELECT:
		case REQ_IMAGE_CAMERA:
			if (resultCode == RESULT_OK && data != null) {
				// Both pickers return their paths under "select_result"; the images go to the page
				// current when the result arrives.
				ArrayList<String> paths = data.getStringArrayListExtra("select_result");
				ParentViewPagerItemView page = pages.get(viewPager.getCurrentItem());
				if (paths != null && page != null) {
					// 已经作答过的图片会被页面跳过
					for (String path : paths) {
						page.addImage(path);
					}
				}
			}
			break;

		case REQ_VOICE:
			if (resultCode == RESULT_OK && data != null) {
				String path = data.getStringExtra("KEY_STR_DATA");
				// A recording is uploaded only when the returned path still names an existing
				// file; its length comes from KEY_STR_TIME, 0 when absent.
				if (!TextUtils.isEmpty(path) && new File(path).exists()) {
					uploadVoice(new File(path), data.getIntExtra("KEY_STR_TIME", 0));
				}
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void uploadVoice(final File file, final int duration) {
		setProgressVisible(true);
		// The upload runs off the UI thread; its result, or null when no http URL came back,
		// returns through the handler as MSG_VOICE_UPLOAD.
		new Thread() {
			@Override
			public void run() {
				String url = AudioDownloadUtils.uploadDefault(QuestionActivity.this, file.getAbsolutePath(),
						getLoginUserId(), AudioDownloadUtils.buildTimestampedName(file.getName()));
				JsonQuesAudio.Audio_list audio = null;
				if (AppUtils.isHttpUrl(url)) {
					audio = new JsonQuesAudio.Audio_list();
					audio.setDuration(duration);
					audio.setUrl(url);
				}
				handler.sendMessage(handler.obtainMessage(MSG_VOICE_UPLOAD, audio));
			}
		}.start();
	}

	/**
	 * 学生提交（done）或保存作答：选择/填空、图片、语音分别组成 JSON；练习卷的作答交回调用方提交
	 */
	private void submitAnswers(final boolean done) {
		ParentViewPagerItemView current = pages.get(viewPager.getCurrentItem());
		if (current != null) {
			// Saves input on the page shown now, since otherwise only leaving a page saves it.
			current.refreshCurrentAnswers();
		}

		List<Map<String, Object>> answers = new ArrayList<Map<String, Object>>();
		List<BeanImageSubmit.ImageItem> images = new ArrayList<BeanImageSubmit.ImageItem>();
		List<JsonQuesAudio> audios = new ArrayList<JsonQuesAudio>();
		double score = 0;
		for (BeanPaper.Question question : questions) {
			// A question with sub-questions contributes each of them; any other question is walked
			// as its own single sub-question.
			List<? extends BeanPaper.Children> children = question.getHas_children() && question.getChildren() != null
					? question.getChildren() : Collections.singletonList(question);
			for (BeanPaper.Children child : children) {
				// The score totals getGotScore over every sub-question walked.
				score += PaperUtils.getGotScore(child);
				PaperUtils.loadAnswerBgUrls(child);

				List<BeanAnswerSubmit.AnswerItem> items = new ArrayList<BeanAnswerSubmit.AnswerItem>();
				BeanImageSubmit.ImageItem image = null;
				// Types 1 and 2 give at most one answer item, 3 and 8 a list, 7 a list plus
				// images, 9 audio kept only when its list is not empty, and all others images
				// alone.
				switch (child.getType()) {
				case 1:
				case 2:
					BeanAnswerSubmit.AnswerItem item = PaperUtils.buildSingleAnswer(child);
					if (item != null) {
						items.add(item);
					}
					break;
				case 3:
				case 8:
					items = PaperUtils.buildAdvAnswers(child);
					break;
				case 7:
					items = PaperUtils.buildAdvAnswers(child);
					image = PaperUtils.buildImageAnswer(child);
					break;
				case 9:
					JsonQuesAudio audio = PaperUtils.buildAudioAnswer(child);
					if (!audio.getAudio_list().isEmpty()) {
						audios.add(audio);
					}
					break;
				default:
					image = PaperUtils.buildImageAnswer(child);
					break;
				}

				// Sub-questions without answer items are left out of the answers JSON.
				if (!items.isEmpty()) {
					Map<String, Object> answer = new HashMap<String, Object>();
					answer.put("question_id", child.getId());
					answer.put("answers", items);
					answers.add(answer);
				}
				if (image != null) {
					for (String url : image.getImg_list()) {
						// An image path that is not yet an http URL stops the whole submission
						// before anything is sent, so the student can retry once uploads finish.
						if (!TextUtils.isEmpty(url) && !AppUtils.isHttpUrl(url)) {
							// 图片还没有上传完
							showToast(R.string.question_screen_image_uploading);
							return;
						}
					}
					images.add(image);
				}
			}
		}

		Gson gson = new Gson();
		// Whole seconds: sec_used 120 plus 95.4 seconds since opening gives 215.
		int duration = paper.getSec_used() + (int) ((System.currentTimeMillis() - startTime) / 1000);
		// Training hands the answers JSON, score and duration back on the launch intent instead of
		// posting them.
		if (mode == MODE_TRAINING) {
			Intent intent = getIntent();
			intent.putExtra("KEY_DURATION", duration);
			intent.putExtra("KEY_SCORE", score);
			intent.putExtra("KEY_STR_DATA", gson.toJson(answers));
			setResult(RESULT_OK, intent);
			finish();
			return;
		}
		RequestParams params = ApiRequests.buildTaskAnswerMediaParams(getSession(), taskId, duration, done, score,
				gson.toJson(answers), gson.toJson(images), gson.toJson(audios));
		setProgressVisible(true);
		httpClient.post(ApiRequests.URL_SUBMIT_TASK_PAPER_ANSWERS_ONLINE_2, params, new ResponseCallback() {
			@Override
			public void onFailure(Throwable e, String response) {
				setProgressVisible(false);
				super.onFailure(e, response);
			}

			@Override
			public void onSuccess(String response) {
				setProgressVisible(false);
				super.onSuccess(response);
				// Only an accepted response closes the activity; otherwise the student stays on
				// the card and can submit again.
				if (AssignmentJsonUtil.checkResponse(QuestionActivity.this, BaseRet.parseBaseRet(response))) {
					showToast(done ? R.string.submit_image_card_submit_ok : R.string.question_screen_save_ok);
					setResult(RESULT_OK, getIntent());
					finish();
				}
			}
		});
	}

	/**
	 * 确认识别结果后正式提交答题卡照片
	 */
	private void submitDtkAnswers() {
		// Same endpoint and image JSON as the preview load, with the flag false instead of true.
		RequestParams params = ApiRequests.buildTaskPreviewImgParams(getSession(), taskId, false,
				getIntent().getStringExtra("KEY_IMG_JSON"));
		setProgressVisible(true);
		httpClient.post(ApiRequests.URL_SUBMIT_TASK_PAPER_ANSWER_DTK_WITH_PREVIEW_PARSE_INFO, params, new ResponseCallback() {
			@Override
			public void onFailure(Throwable e, String response) {
				setProgressVisible(false);
				super.onFailure(e, response);
			}

			@Override
			public void onSuccess(String response) {
				setProgressVisible(false);
				super.onSuccess(response);
				if (AssignmentJsonUtil.checkResponse(QuestionActivity.this, BaseRet.parseBaseRet(response))) {
					setResult(RESULT_OK, getIntent());
					finish();
				}
			}
		});
	}

	/**
	 * 快速组卷预览中换一道题；换题后的试卷放回 CurrentPaperState
	 */
	private void replaceQuestion() {
		// When no question is found at the current page, or no paper is loaded, nothing is sent.
		final BeanPaper.Question old = AppUtils.getItem(questions, viewPager.getCurrentItem());
		if (old == null || paper == null) {
			return;
		}
		setProgressVisible(true);
		RequestParams params = ApiRequests.buildPaperQuestionParams(getSession(), paper.getId(), old.getId());
		httpClient.post(ApiRequests.URL_GET_TEACHER_CHANGE_QUESTION, params, new ResponseCallback() {
			@Override
			public void onFailure(Throwable e, String response) {
				setProgressVisible(false);
				super.onFailure(e, response);
			}

			@Override
			public void onSuccess(String response) {
				setProgressVisible(false);
				super.onSuccess(response);
				QuestionRet res = null;
				try {
					res = new Gson().fromJson(response, QuestionRet.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (AssignmentJsonUtil.checkResponse(QuestionActivity.this, res) && res.ret_map != null) {
					// The swap edits paper in place and re-flattens the list, and because
					// getItemPosition returns POSITION_NONE every page is rebuilt from it.
					PaperUtils.replaceQuestion(paper, old.getId(), res.ret_map);
					questions = PaperUtils.flattenQuestions(paper);
					viewPager.getAdapter().notifyDataSetChanged();
					// The updated paper goes back to CurrentPaperState and KEY_REPLACE_OK is set,
					// but the activity stays open for further swaps.
					CurrentPaperState.setCurrentPaper(paper);

					Intent intent = getIntent();
					intent.putExtra("KEY_REPLACE_OK", true);
					setResult(RESULT_OK, intent);
				}
			}
		});
	}

	private void showFiles() {
		// Lists attachments by name; choosing one opens its URL in PreviewActivity.
		String[] names = new String[files.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = files.get(i).getName();
		}
		AppUtils.newAlertDialogBuilder(this).setTitle(R.string.question_screen_attach)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PreviewActivity.start(QuestionActivity.this, files.get(which).getUrl());
					}
				}).show();
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_left_text:
			onBackPressed();
			break;

		case R.id.title_right_text:
			// The right title action publishes in paper preview and opens attachments otherwise;
			// with neither it does nothing.
			if (mode == MODE_PAPER) {
				// 调用方据此发布试卷
				Intent intent = getIntent();
				intent.putExtra("KEY_PUBLISH_ACTION", true);
				setResult(RESULT_OK, intent);
				finish();
			} else if (files != null && !files.isEmpty()) {
				showFiles();
			}
			break;

		case R.id.question_replace_btn:
			replaceQuestion();
			break;

		case R.id.question_photo_image:
			photoImage.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open photo overlay and only then leaves the activity.
		if (photoImage.getVisibility() == View.VISIBLE) {
			photoImage.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		requestQueue.stop();
		// Question pages still alive stop and pause their audio here; pages already destroyed
		// stopped theirs in destroyItem.
		for (int i = 0; i < pages.size(); i++) {
			// 答题卡页没有题目视图，也没有音频
			if (pages.keyAt(i) < questions.size()) {
				pages.valueAt(i).stopAllAudio();
				pages.valueAt(i).pausePlayback();
			}
		}
	}

	/**
	 * Empty: this activity's requests go through httpClient callbacks instead.
	 */
	@Override
	protected void onRequestSuccess(int mode, ResponseBean response) {
	}

	@Override
	protected void onRequestFailure(int mode, ResponseBean response) {
	}

	/**
	 * 学生打开作业（studentId 为 -1），或老师查看某个学生的作答
	 */
	public static void start(BaseActivity activity, int requestCode, int taskId, int paperId, int studentId,
			String requirementJson) {
		Intent intent = new Intent(activity, QuestionActivity.class);
		// A negative studentId opens the student's own work, any other id the teacher's view of
		// that student.
		intent.putExtra("KEY_MODE", studentId < 0 ? MODE_STUDENT : MODE_TEACHER);
		intent.putExtra("KEY_TASK_ID", taskId);
		intent.putExtra("KEY_PAPER_ID", paperId);
		intent.putExtra("KEY_STUDENT_ID", studentId);
		intent.putExtra("KEY_STR_DATA", requirementJson);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 答题卡照片的识别结果预览；RESULT_OK 表示已提交
	 */
	public static void startTaskPaper(BaseActivity activity, int requestCode, int taskId, int paperId, String imgJson) {
		Intent intent = new Intent(activity, QuestionActivity.class);
		intent.putExtra("KEY_MODE", MODE_DTK_PREVIEW);
		intent.putExtra("KEY_TASK_ID", taskId);
		intent.putExtra("KEY_PAPER_ID", paperId);
		// The image JSON stays on the intent so the later submission can send it again.
		intent.putExtra("KEY_IMG_JSON", imgJson);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 作答 CurrentPaperState 中的练习卷；RESULT_OK 带回 KEY_DURATION、KEY_SCORE 和作答 JSON（KEY_STR_DATA）
	 */
	public static void startTraining(BaseActivity activity, int requestCode, String title) {
		Intent intent = new Intent(activity, QuestionActivity.class);
		intent.putExtra("KEY_MODE", MODE_TRAINING);
		intent.putExtra("KEY_TITLE_STR", title);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 预览 CurrentPaperState 中的试卷，从第 position 题开始。RESULT_OK 表示发布（KEY_PUBLISH_ACTION），
	 * 或已换题（KEY_REPLACE_OK，新试卷在 CurrentPaperState）
	 */
	public static void start(BaseActivity activity, int requestCode, boolean answerMode, int position,
			boolean selectedPaper, boolean canReplace, String title) {
		Intent intent = new Intent(activity, QuestionActivity.class);
		intent.putExtra("KEY_MODE", MODE_PAPER);
		intent.putExtra("KEY_ANSWER_MODE", answerMode);
		intent.putExtra("KEY_POSITION", position);
		intent.putExtra("KEY_SELECTED_PAPER", selectedPaper);
		intent.putExtra("KEY_CAN_REPLACE", canReplace);
		intent.putExtra("KEY_TITLE_STR", title);
		activity.startActivityForResult(intent, requestCode);
	}
}
