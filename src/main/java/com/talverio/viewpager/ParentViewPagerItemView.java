/*
 * Renders one page of a question pager in one of two modes. setQuestion builds a single-question
 * page: it adjusts the type, then setupViews fills in the stem, media, options, blanks, image grid
 * or microphone row, and optionally a child ViewPager. setPaperFlags followed by setPaperData
 * builds a paper overview grid instead, with one numbered cell per question or child. Every
 * outward event goes to the host Handler under one of eight consecutive message codes starting at
 * startWhat, while scrollHandler takes scroll and next-child requests from inside. Answers are
 * written straight into the shared question beans, so flags such as setStatistics and
 * setAnswerMode must be set before the page is built.
 */
package com.talverio.viewpager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.talverio.R;
import com.talverio.adapter.ImageGridAdapter;
import com.talverio.adapter.VoiceCommentAdapter;
import com.talverio.bean.BeanPaper;
import com.talverio.bean.ImageCard;
import com.talverio.bean.JsonAudioRecord;
import com.talverio.bean.JsonQuesAudio;
import com.talverio.listener.ItemClickListener;
import com.talverio.util.AppUtils;
import com.talverio.util.AssignmentJsonUtil;
import com.talverio.util.AudioDownloadUtils;
import com.talverio.util.AudioPlayer;
import com.talverio.util.BitmapUtil;
import com.talverio.util.ImageHelper2;
import com.talverio.util.LogUtil;
import com.talverio.util.PaperUtils;
import com.talverio.util.TextFormatUtils;
import com.talverio.util.UploadManager;
import com.talverio.util.ViewUtils;
import com.talverio.util.WebViewHelper;
import com.talverio.view.BaseActivity;
import com.talverio.view.PreviewActivity;
import com.talverio.view.QuestionActivity;
import com.talverio.widget.GridView4ScrollView;
import com.talverio.widget.ListViewForScrollView;
import com.talverio.widget.ViewPagerFixed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

public class ParentViewPagerItemView extends RelativeLayout {
	/**
	 * Log tag passed to LogUtil for the upload and delete traces below.
	 */
	private static final String logTag = ParentViewPagerItemView.class.getSimpleName();

	private BaseActivity activity;
	/**
	 * When true, options and blanks are read-only and addAnswerLayout appends the standard answer,
	 * score and comments; it is read while views are built, so set it before setQuestion.
	 */
	private boolean answerMode;
	private boolean editable;
	/**
	 * Only consulted by shouldShowScore, where the value 4 hides a zero score on a read-only page.
	 */
	private int pageType;

	private Handler messageHandler;
	/**
	 * The eight codes are offsets 0..7 from startWhat, so the host must reserve that whole range;
	 * with startWhat 100, nextQuestionWhat is 100 and micLongClickWhat is 107.
	 */
	private int nextQuestionWhat;
	private int firstWhat;
	private int childPageWhat;
	private int imageAddWhat;
	private int audioClickWhat;
	private int submitWhat;
	private int micClickWhat;
	private int micLongClickWhat;

	/**
	 * Request codes handed to startActivityForResult by openImagePicker, so the host can tell
	 * gallery results from camera results.
	 */
	private int selectRequestCode;
	private int cameraRequestCode;
	private ImageLoader imageLoader;

	private BeanPaper.Question question;
	private List<BeanPaper.Items1> paperItems;

	private LayoutInflater inflater;
	private int marginNormal;
	private int marginXsmall;
	/**
	 * Cap on answer images, shared by setupImageAnswers, addImagePath and the picker's
	 * max_select_count extra.
	 */
	private int maxImageCount = 6;

	/**
	 * Bounds for resizing the stem scroll view by dragging; adjustHeight clamps every change into
	 * this range.
	 */
	private int maxContentHeight;
	private int minContentHeight;
	/**
	 * Raw screen Y of the previous touch event, so each move applies only the distance travelled
	 * since the last event.
	 */
	private float lastTouchY;

	private ScrollView scrollView;
	private WebView stemWebView;
	private ImageView mediaImage;
	private TextView clozeMineText;
	private TextView openMineText;
	private RelativeLayout answerLayout;
	private TextView actionButton;
	private LinearLayout optionLayout;
	private ListViewForScrollView imageListView;
	private ImageGridAdapter imageAdapter;
	/**
	 * Cards shown in the answer image grid; the last entry is an empty placeholder that acts as
	 * the add-image cell, and real images are inserted before it.
	 */
	private ArrayList<ImageCard> imageCards;

	private ImageView micButton;
	private LinearLayout micLayout;
	private RelativeLayout micAudioLayout;
	private ImageView micAudioImage;
	private TextView micAudioText;

	private ImageView childDragImage;
	private View childLayout;
	private ViewPagerFixed childViewPager;
	private ChildPagerAdapter childPagerAdapter;

	/**
	 * Backing list shared by reference with voiceAdapter, so every change to it is followed by
	 * notifyDataSetChanged.
	 */
	private List<VoiceCommentAdapter.VoiceItem> voiceItems;
	private VoiceCommentAdapter voiceAdapter;

	private GridView4ScrollView voiceGridView;

	private AnimationDrawable mediaAnimation;
	private AnimationDrawable micAnimation;

	private LinearLayout paperContent;
	private List<BeanPaper.Question> paperQuestions;

	private String scoreFormat;
	/**
	 * Text shown in the answer layout and handed to child pages while statisticsMode is on; set
	 * through setStatistics.
	 */
	private SpannableStringBuilder statisticsText = null;
	private boolean statisticsMode;

	/**
	 * Only stores configuration and reads dimensions; no views exist until setQuestion or
	 * setPaperData is called.
	 */
	public ParentViewPagerItemView(Context context, BaseActivity activity, boolean answerMode, boolean editable,
			int pageType, Handler handler, int startWhat, int requestCode1, int requestCode2, ImageLoader loader) {
		super(context);
		this.activity = activity;
		this.answerMode = answerMode;
		this.editable = editable;
		this.pageType = pageType;

		this.messageHandler = handler;
		this.nextQuestionWhat = startWhat;
		this.firstWhat = startWhat + 1;
		this.childPageWhat = startWhat + 2;
		this.imageAddWhat = startWhat + 3;
		this.audioClickWhat = startWhat + 4;
		this.submitWhat = startWhat + 5;
		this.micClickWhat = startWhat + 6;
		this.micLongClickWhat = startWhat + 7;

		this.selectRequestCode = requestCode1;
		this.cameraRequestCode = requestCode2;
		this.imageLoader = loader;

		inflater = LayoutInflater.from(context);
		marginNormal = getResources().getDimensionPixelSize(R.dimen.margin_normal);
		marginXsmall = getResources().getDimensionPixelSize(R.dimen.margin_xsmall);

		maxContentHeight = getResources().getDimensionPixelSize(R.dimen.question_main_content_max_h);
		minContentHeight = getResources().getDimensionPixelSize(R.dimen.question_main_content_min_h);

		scoreFormat = getResources().getString(R.string.question_score_format);

		statisticsMode = false;
		statisticsText = null;
	}

	/**
	 * Inflates the question layout, binds its views, loads the stem HTML into the WebView and the
	 * stem media icon, then either wires a child ViewPager (for questions with children) or
	 * stretches the scroll view to full height. It then builds content by type: 1/2 choice rows,
	 * 3/7/8 text blanks plus image grid, 9 the microphone row, and any other type the image grid
	 * alone. The answer layout follows when answerMode is set. The finished view is attached last.
	 */
	private void setupViews(int type) {
		View mainView = LayoutInflater.from(getContext()).inflate(R.layout.question_parent_item, null);

		scrollView = (ScrollView) mainView.findViewById(R.id.question_scrollview);
		stemWebView = (WebView) mainView.findViewById(R.id.question_stem_webview);
		mediaImage = (ImageView) mainView.findViewById(R.id.question_media_imageview);
		clozeMineText = (TextView) mainView.findViewById(R.id.question_answer_cloze_mine);
		openMineText = (TextView) mainView.findViewById(R.id.question_answer_open_mine);
		answerLayout = (RelativeLayout) mainView.findViewById(R.id.question_answer_layout);

		actionButton = (TextView) mainView.findViewById(R.id.question_btm_action_btn);

		optionLayout = (LinearLayout) mainView.findViewById(R.id.question_option_layout);
		imageListView = (ListViewForScrollView) mainView.findViewById(R.id.question_image_listview);

		micButton = (ImageView) mainView.findViewById(R.id.question_answer_mic_btn);
		micLayout = (LinearLayout) mainView.findViewById(R.id.question_answer_mic_layout);
		micAudioLayout = (RelativeLayout) mainView.findViewById(R.id.question_answer_mic_audio_layout);
		micAudioImage = (ImageView) mainView.findViewById(R.id.question_answer_mic_audio_image);
		micAudioText = (TextView) mainView.findViewById(R.id.question_answer_mic_audio_text);

		childDragImage = (ImageView) mainView.findViewById(R.id.question_child_drag_image);
		childLayout = mainView.findViewById(R.id.question_child_layout);
		childViewPager = (ViewPagerFixed) mainView.findViewById(R.id.question_child_viewpager);

		WebViewHelper.configureWebView(stemWebView, activity);

		// voiceAdapter is recreated on each build and must exist before addAnswerLayout, which
		// clears and refills voiceItems.
		voiceItems = new ArrayList<VoiceCommentAdapter.VoiceItem>();
		voiceAdapter = new VoiceCommentAdapter(activity, voiceItems, stopAudioListener, deleteVoiceListener);

		// The stem is loaded only when PaperUtils produces non-empty HTML, so an empty stem leaves
		// the WebView blank.
		String stemHtml = PaperUtils.buildStemHtml(paperItems, question, false, shouldShowScore(question), scoreFormat);
		if (!TextUtils.isEmpty(stemHtml)) {
			loadStemHtml(stemWebView, stemHtml);
		}

		bindStemMedia(mediaImage, question.getStem_resource_adv());

		if (question.getHas_children()) {
			childDragImage.setVisibility(View.VISIBLE);
			childLayout.setVisibility(View.VISIBLE);

			if (question.getChildren() != null && !question.getChildren().isEmpty()) {
				// A stale saved index is reset to 0 before the pager is built; with 3 children, a
				// saved index of 5 becomes 0.
				if (question.getChildren_idx() < 0 || question.getChildren_idx() >= question.getChildren().size()) {
					question.setChildren_idx(0);
				}

				// The adapter receives scrollHandler and code 1003, so a child page can ask this
				// view to move on through advanceToNextChild.
				childPagerAdapter = new ChildPagerAdapter(getContext(), paperItems, question.getChildren(), activity,
						answerMode, editable, pageType, statisticsMode, messageHandler, nextQuestionWhat,
						selectRequestCode, cameraRequestCode, imageLoader, statisticsText, scrollHandler, 1003);
				// The restored position is applied before setAdapter so the pager opens on the
				// saved child rather than on page 0.
				if (question.getChildren_idx() > 0) {
					childViewPager.setRestoredCurItem(question.getChildren_idx());
				}
				childViewPager.setAdapter(childPagerAdapter);
				childViewPager.setOnPageChangeListener(pageChangeListener);
			}

			// The drag handle above the child pager resizes the stem area through touchListener
			// and adjustHeight.
			childDragImage.setLongClickable(true);
			childDragImage.setOnTouchListener(touchListener);

		} else {
			// Without children nothing sits below the scroll view, so it takes the whole height.
			LayoutParams p = (LayoutParams) scrollView.getLayoutParams();
			p.height = LayoutParams.MATCH_PARENT;
			scrollView.setLayoutParams(p);
		}

		actionButton.setVisibility(View.GONE);

		switch (type) {
		case 1:
		case 2:
			if (question.getHas_children()) {
				onChildrenShown();
			} else {
				// Choice rows get view ids 1000, 1001, … in option order; selectOption compares
				// against these ids.
				addOptionViews(question.getOptions(), question.getShow_right_wrong(), optionLayout, 1000);

				if (answerMode) {
					addAnswerLayout(question, clozeMineText, openMineText, answerLayout);
				}
			}
			break;

		case 3:
		case 8:
			if (question.getHas_children()) {
				onChildrenShown();
			} else {
				setupImageAnswers();
				// resetImages is false here so the image grid that setupImageAnswers just built is
				// not cleared.
				addAdvOptionViews(question.getOptions_adv(), optionLayout, 3000, false);

				if (answerMode) {
					addAnswerLayout(question, clozeMineText, openMineText, answerLayout);
				}
			}
			break;

		case 7:
			if (question.getHas_children()) {
				onChildrenShown();
			} else {
				setupImageAnswers();
				addAdvOptionViews(question.getOptions_adv(), optionLayout, 3000, false);

				if (answerMode) {
					addAnswerLayout(question, clozeMineText, openMineText, answerLayout);
				}
			}
			break;

		case 9:
			if (question.getHas_children()) {
				onChildrenShown();
			} else {
				setupMicMode();

				if (answerMode) {
					addAnswerLayout(question, clozeMineText, openMineText, answerLayout);
				}
			}
			break;

		default:
			if (question != null) {
				if (question.getHas_children()) {
					onChildrenShown();
				} else {
					setupImageAnswers();

					if (answerMode) {
						addAnswerLayout(question, clozeMineText, openMineText, answerLayout);
					}
				}
			}
			break;
		}

		addView(mainView);
	}

	/**
	 * Changes the height only while moving toward a bound not yet reached, then clamps. With min
	 * 200, max 600 and height 580, a drag of +50 gives 630, which is clamped to 600; further
	 * positive drags are ignored at 600.
	 */
	private void adjustHeight(int dy) {
		LayoutParams p = (LayoutParams) scrollView.getLayoutParams();
		if ((dy > 0 && p.height < maxContentHeight) || (dy < 0 && p.height > minContentHeight)) {
			p.height += dy;
			p.height = (p.height < minContentHeight) ? minContentHeight : p.height;
			p.height = (p.height > maxContentHeight) ? maxContentHeight : p.height;

			scrollView.setLayoutParams(p);
		}
	}

	/**
	 * Returns true for every event, so the drag handle consumes the whole gesture and its own
	 * onTouchEvent handling is skipped.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The down event only records the start point; resizing happens on move and up.
				lastTouchY = event.getRawY();
				break;

			case MotionEvent.ACTION_UP:
				// The up event applies any remaining distance since the last move, then re-bases
				// lastTouchY.
				int dY1 = (int) (event.getRawY() - lastTouchY);

				adjustHeight(dY1);
				lastTouchY = event.getRawY();
				break;

			case MotionEvent.ACTION_MOVE:
				int dY2 = (int) (event.getRawY() - lastTouchY);

				adjustHeight(dY2);
				lastTouchY = event.getRawY();
				break;

			}

			return true;
		}
	};

	private void onChildrenShown() {
	}

	/**
	 * For type 1 (single choice), every row in the layout is deselected except the tapped one, the
	 * choice is mirrored into each row's Options tag, and the host gets nextQuestionWhat unless
	 * ignoreNext is set. Any other type toggles only the tapped row, as in a multiple choice.
	 */
	private void selectOption(BeanPaper.Children question, LinearLayout optionLayout, View target, boolean ignoreNext) {
		if (question.getType() == 1) {

			int count = optionLayout.getChildCount();
			for (int index = 0; index < count; index++) {
				View optionView = optionLayout.getChildAt(index);

				// Rows are matched by view id, which addOptionViews makes unique within the layout
				// by numbering from the base id.
				boolean value = (target.getId() == optionView.getId()) ? true : false;
				optionView.setSelected(value);

				BeanPaper.Options option = (BeanPaper.Options) optionView.getTag();
				if (option != null) {
					option.setIs_selected(value);
				}
			}

			if (!ignoreNext) {
				messageHandler.sendEmptyMessage(nextQuestionWhat);
			}

		} else {
			boolean value = !target.isSelected();
			target.setSelected(value);

			BeanPaper.Options option = (BeanPaper.Options) target.getTag();
			if (option != null) {
				option.setIs_selected(value);
			}
		}
	}

	/**
	 * Rebuilds choice rows from scratch. For the parent's own option layout it also empties the
	 * image grid, because a choice question shows no image answers. An empty or null list leaves
	 * the layout cleared and its visibility unchanged.
	 */
	private void addOptionViews(List<BeanPaper.Options> optionList, boolean showRightWrong, LinearLayout parent,
			int viewBaseId) {
		if (parent.getChildCount() > 0) {
			parent.removeAllViews();
		}
		// Child pages use question_child_option_layout, and their image grid is not owned by this
		// view, so only the parent layout triggers the reset.
		if (parent.getId() != R.id.question_child_option_layout) {
			imageListView.setAdapter(null);// reset
			if (imageCards != null && !imageCards.isEmpty()) {
				imageCards.clear();
			}
		}
		if (optionList == null || optionList.isEmpty()) {
			return;
		}
		int viewId = viewBaseId;
		for (BeanPaper.Options option : optionList) {
			RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.question_option_layout, null);

			if (view != null) {
				view.setId(viewId++);
				view.setTag(option);

				TextView labelText = (TextView) view.findViewById(R.id.question_option_label);
				TextView contentText = (TextView) view.findViewById(R.id.question_option_content);
				ImageView resultImage = (ImageView) view.findViewById(R.id.question_option_result);

				labelText.setText(option.getName());

				PaperUtils.setHtmlText(contentText, option.getOption_text(), imageLoader);
				resultImage.setVisibility(View.INVISIBLE);

				// In answer mode rows are disabled; any selected option is highlighted, and a
				// selected but incorrect one also shows the result mark when showRightWrong is
				// set.
				if (answerMode) {
					view.setEnabled(false);

					if (option.getIs_selected()) {
						if (option.getIs_correct()) {
							view.setSelected(option.getIs_selected());
						} else {
							view.setSelected(true);
							if (showRightWrong) {
								resultImage.setVisibility(View.VISIBLE);
							}
						}

					} else {
						view.setSelected(option.getIs_selected());
					}

				} else {
					// Only editable rows get clickListener, whose default branch routes the tap to
					// selectOption.
					if (editable) {
						view.setEnabled(true);
						view.setSelected(option.getIs_selected());
						view.setClickable(true);
						view.setOnClickListener(clickListener);

					} else {
						view.setSelected(option.getIs_selected());
					}
				}

				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				p.topMargin = marginNormal;

				parent.addView(view, p);
			}
		}
		parent.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds one text-input row per Options_adv with ids viewBaseId, viewBaseId+1, …;
	 * saveAdvAnswers and focusAdvInput later find rows by the same ids (3000 for this view). In
	 * answer mode with statistics on, the layout is only cleared.
	 */
	private void addAdvOptionViews(List<BeanPaper.Options_adv> optionList, LinearLayout parent, int viewBaseId,
			boolean resetImages) {
		if (parent.getChildCount() > 0) {
			parent.removeAllViews();
		}
		if (resetImages) {
			if (parent.getId() != R.id.question_child_option_layout) {
				imageListView.setAdapter(null);// reset
				if (imageCards != null && !imageCards.isEmpty()) {
					imageCards.clear();
				}
			}
		}

		if (answerMode && statisticsMode) {
			return;
		}

		if (optionList == null || optionList.isEmpty()) {
			return;
		}

		int index = 0;
		int viewId = viewBaseId;
		for (BeanPaper.Options_adv option : optionList) {
			RelativeLayout optionView = (RelativeLayout) inflater.inflate(R.layout.question_option_adv_layout, null);

			if (optionView != null) {
				optionView.setId(viewId++);
				optionView.setTag(option);

				EditText textInput = (EditText) optionView.findViewById(R.id.question_option_adv_content);
				TextView labelText = (TextView) optionView.findViewById(R.id.question_option_adv_number);

				// With children_type 2 each blank also shows the stem of the child at the same
				// position; index advances for every option, even when inflation returns null, so
				// it stays aligned with optionList.
				if (question.getChildren_type() == 2) {
					BeanPaper.Children child = PaperUtils.getChildAt2(question, index);
					if (child != null) {
						TextView stemText = (TextView) optionView.findViewById(R.id.question_option_adv_stem);

						String stemHtml = PaperUtils.buildStemHtml(null, child, true, shouldShowScore(child),
								scoreFormat);
						if (!TextUtils.isEmpty(stemHtml)) {
							PaperUtils.setHtmlText(stemText, stemHtml, imageLoader);
							stemText.setVisibility(View.VISIBLE);
						}
					}
				}

				// viewId has already been incremented, so this is the zero-based row position: the
				// third row with base 3000 gives 3003 - 1 - 3000 = 2.
				labelText.setText(PaperUtils.getOptionLabel(activity, viewId - 1 - viewBaseId));

				textInput.setCursorVisible(true);
				// Input length is capped at three times the standard answer's length, so a
				// standard answer "cat" allows 9 characters.
				if (!TextUtils.isEmpty(option.getAnswer_standard())) {
					int length = option.getAnswer_standard().length();
					if (length > 0) {
						InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(length * 3) };
						textInput.setFilters(filters);
					}
				}

				// The stored answer is shown again on rebuild, so text typed earlier survives once
				// saveAdvAnswers has copied it into the bean.
				String answered = AssignmentJsonUtil.getUserAnsweredText(option);
				if (!TextUtils.isEmpty(answered)) {
					textInput.setText(answered);
				} else {
					textInput.setText("");
				}

				// Read-only rows keep the answered text but cannot take focus, and may wrap.
				if (answerMode || !editable) {
					optionView.setEnabled(false);
					textInput.setFocusable(false);
					textInput.setText(answered);
					textInput.setSingleLine(false);

				} else {
					optionView.setEnabled(true);

					textInput.setFocusable(true);
					textInput.setSingleLine(true);
					textInput.setSingleLine(false);
					// Editable rows place the cursor after any restored text.
					ViewUtils.moveSpannableCursorToEnd(textInput);
				}

				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				p.topMargin = marginNormal;

				parent.addView(optionView, p);
			}

			index++;
		}

		parent.setVisibility(View.VISIBLE);
	}

	/**
	 * Only the first entry counts; addUserAudio clears the list before adding, so it normally
	 * holds one recording.
	 */
	private JsonQuesAudio.Audio_list getMicVoice() {
		if (question.getUser_audio_list() != null && !question.getUser_audio_list().isEmpty()) {
			return question.getUser_audio_list().get(0);
		}

		return null;
	}

	/**
	 * The playback row with its duration appears only when the recording has an http URL; the
	 * microphone area itself is always shown.
	 */
	private void updateMicView() {
		JsonQuesAudio.Audio_list audio = getMicVoice();
		if (audio != null && AppUtils.isHttpUrl(audio.getUrl())) {
			micAudioText.setText(AppUtils.formatQuoteSuffix(audio.getDuration()));
			micAudioLayout.setVisibility(View.VISIBLE);

		} else {
			micAudioLayout.setVisibility(View.GONE);
		}

		micLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides choice, blank and image areas so only the microphone controls remain; playback stays
	 * clickable even when recording is hidden.
	 */
	private void setupMicMode() {
		clozeMineText.setVisibility(View.GONE);
		openMineText.setVisibility(View.GONE);

		optionLayout.setVisibility(View.GONE);
		imageListView.setVisibility(View.GONE);

		micButton.setOnClickListener(clickListener);
		micAudioLayout.setOnClickListener(clickListener);
		micAudioLayout.setOnLongClickListener(longClickListener);

		// Recording is offered only on an editable page outside answer mode.
		if (answerMode || !editable) {
			micButton.setVisibility(View.GONE);

		} else {
			micButton.setVisibility(View.VISIBLE);
		}

		updateMicView();
	}

	/**
	 * Inflates the answer-review block into parent. The type chooses the flags: 1/2 show correct
	 * and selected option names, 3/8 the cloze text, 7 both open and cloze, 9 the microphone text,
	 * anything else the open text. Every non-choice type shows standard and reference answers as
	 * HTML. Score, explanation, video, teacher comment and teacher audio follow; statistics mode
	 * hides the learner's own parts.
	 */
	private void addAnswerLayout(BeanPaper.Children question, TextView clozeMineText, TextView openMineText,
			RelativeLayout parent) {
		if (parent.getChildCount() > 0) {
			parent.removeAllViews();
		}

		boolean micMode = false;
		boolean clozeMode = false;
		boolean openMode = false;
		boolean optionMode = false;

		switch (question.getType()) {
		case 1:
		case 2:
			optionMode = true;
			break;

		case 3:
		case 8:
			clozeMode = true;
			break;

		case 7:
			openMode = true;
			clozeMode = true;
			break;

		case 9:
			micMode = true;
			break;

		default:
			openMode = true;
			break;
		}

		openMineText.setVisibility(openMode ? View.VISIBLE : View.GONE);
		clozeMineText.setVisibility((clozeMode || micMode) ? View.VISIBLE : View.GONE);
		// For type 7 both flags are set, but only the cloze text stays visible.
		if (openMode && clozeMode) {
			openMineText.setVisibility(View.GONE);
		}

		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.question_answer_layout, null);
		if (layout != null) {
			if (optionMode) {
				TextView textView = (TextView) layout.findViewById(R.id.question_answer_layout_standard_text);
				textView.setText(R.string.question_answer_standard);
				textView.append(PaperUtils.getCorrectOptionNames(question));

				layout.findViewById(R.id.question_answer_layout_option_answer_standard_layout)
						.setVisibility(View.VISIBLE);
				layout.findViewById(R.id.question_answer_layout_open_answer_standard_layout).setVisibility(View.GONE);

				textView = (TextView) layout.findViewById(R.id.question_answer_option_mine_content);
				textView.setText(PaperUtils.getSelectedOptionNames(question));

			} else {
				// The standard-answer label and content are shown only when the built HTML is
				// non-empty.
				String answerStandard = PaperUtils.buildAnswerHtml(activity, question.getAnswer_standard());
				if (!TextUtils.isEmpty(answerStandard)) {
					TextView contentText = (TextView) layout.findViewById(R.id.question_answer_standard_content);

					PaperUtils.setHtmlText(contentText, answerStandard, imageLoader);
					contentText.setVisibility(View.VISIBLE);
					layout.findViewById(R.id.question_answer_standard_label).setVisibility(View.VISIBLE);

				} else {
					layout.findViewById(R.id.question_answer_standard_label).setVisibility(View.GONE);
					layout.findViewById(R.id.question_answer_standard_content).setVisibility(View.GONE);
				}

				String answerReference = PaperUtils.buildAnswerHtml(activity, question.getAnswer_reference());
				PaperUtils.showHtmlBlock(activity, answerReference, layout, R.id.question_answer_reference_label,
						R.id.question_answer_reference_content, R.id.question_answer_reference_content_webview);

				layout.findViewById(R.id.question_answer_layout_option_answer_standard_layout).setVisibility(View.GONE);
				layout.findViewById(R.id.question_answer_option_mine_layout).setVisibility(View.GONE);
			}

			TextView scoreText = (TextView) layout.findViewById(R.id.question_answer_score_content);
			// The score is filled first and blanked when show_score_got is false, so the field
			// stays in the layout either way.
			scoreText.setText("" + PaperUtils.getGotScore(question));

			if (!question.getShow_score_got()) {
				scoreText.setText("");
			}

			TextView textContent = (TextView) layout.findViewById(R.id.question_answer_text_content);
			textContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			textContent.setEnabled(false);

			if (!TextUtils.isEmpty(question.getReslove_text())) {
				TextView resolveText = (TextView) layout.findViewById(R.id.question_answer_text_content);

				PaperUtils.setHtmlText(resolveText, question.getReslove_text(), imageLoader);
				resolveText.setVisibility(View.VISIBLE);

				layout.findViewById(R.id.question_answer_text_layout).setVisibility(View.VISIBLE);

				TextView textLabel = (TextView) layout.findViewById(R.id.question_answer_text_label);
				// The "audio text" label is used only in the parent's own layout while the stem
				// media icon is visible; child layouts and pages without media use the plain
				// label.
				boolean isChildMode = R.id.question_child_answer_layout == parent.getId();
				boolean isImageMode = mediaImage.getVisibility() == View.VISIBLE;
				if (!isChildMode && isImageMode) {
					textLabel.setText(R.string.question_answer_audio_text);
				} else {
					textLabel.setText(R.string.question_answer_text);
				}
				textLabel.setVisibility(View.VISIBLE);

			} else {
				layout.findViewById(R.id.question_answer_text_content).setVisibility(View.GONE);
				layout.findViewById(R.id.question_answer_text_label).setVisibility(View.GONE);
			}

			String video = question.getReslove_video();
			// The video row is shown only for a non-empty resolve video that PreviewActivity
			// recognises as a video file; its tag carries the URL that clickListener opens.
			if (!TextUtils.isEmpty(video) && PreviewActivity.isVideoFile(video)) {
				TextView videoContent = (TextView) layout.findViewById(R.id.question_answer_video_content);
				videoContent.setTag(R.id.tag_media_video, video);
				videoContent.setOnClickListener(clickListener);
				videoContent.setEnabled(true);

				layout.findViewById(R.id.question_answer_video_layout).setVisibility(View.VISIBLE);

			} else {
				layout.findViewById(R.id.question_answer_video_layout).setVisibility(View.GONE);

			}

			String comment = question.getTeacher_comment();
			if (!TextUtils.isEmpty(comment)) {
				TextView teacherText = (TextView) layout.findViewById(R.id.question_answer_teacher_content);

				PaperUtils.setHtmlText(teacherText, question.getTeacher_comment(), imageLoader);
			}

			// Statistics view hides the learner's answer, score and teacher parts and shows
			// statisticsText when one was supplied.
			if (statisticsMode) {
				openMineText.setVisibility(View.GONE);
				clozeMineText.setVisibility(View.GONE);
				layout.findViewById(R.id.question_answer_option_mine_layout).setVisibility(View.GONE);
				layout.findViewById(R.id.question_answer_score_layout).setVisibility(View.GONE);
				layout.findViewById(R.id.question_answer_teacher_layout).setVisibility(View.GONE);

				if (statisticsText != null) {
					TextView statisticsTextView = (TextView) layout
							.findViewById(R.id.question_answer_statictisc_content);
					if (statisticsTextView != null) {
						statisticsTextView.setText(statisticsText);
						statisticsTextView.setVisibility(View.VISIBLE);
					}
				}
			}

			// The list is shared across rebuilds, so old voice items are dropped before teacher
			// audio is added.
			if (!voiceItems.isEmpty()) {
				voiceItems.clear();
				voiceAdapter.notifyDataSetChanged();
			}

			if (hasTeacherAudio(question)) {
				for (JsonAudioRecord audio : question.getTeacher_correct_audio_list()) {
					VoiceCommentAdapter.VoiceItem item = new VoiceCommentAdapter.VoiceItem();
					item.setDuration(audio.getDuration());
					item.setUrl(audio.getUrl());
					voiceItems.add(item);
				}

				voiceGridView = (GridView4ScrollView) layout.findViewById(R.id.question_answer_voice_view_gridview);
				voiceAdapter.setLongClickListener(null);
				voiceGridView.setAdapter(voiceAdapter);
				voiceAdapter.notifyDataSetChanged();

				layout.findViewById(R.id.question_answer_voice_browse_layout).setVisibility(View.VISIBLE);
			}

			// The voice grid is bound and shown whether or not teacher audio exists, so voices
			// added later through addVoice have a place to appear.
			voiceGridView = (GridView4ScrollView) layout.findViewById(R.id.question_answer_voice_view_gridview);
			voiceAdapter.setLongClickListener(null);
			voiceGridView.setAdapter(voiceAdapter);
			voiceAdapter.notifyDataSetChanged();

			layout.findViewById(R.id.question_answer_voice_browse_layout).setVisibility(View.VISIBLE);

			LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			p.topMargin = marginNormal;
			parent.addView(layout, p);
		}
	}

	/**
	 * Rebuilds imageCards from the question's stored image paths, appends the placeholder card,
	 * and binds a new ImageGridAdapter. Delete buttons follow editable; the add cell is offered
	 * only when editable, under maxImageCount, and for any type other than 3.
	 */
	private void setupImageAnswers() {
		if (optionLayout.getChildCount() > 0) {
			optionLayout.removeAllViews();
		}

		imageCards = new ArrayList<ImageCard>();
		if (question.getImage_paths_adv() != null && !question.getImage_paths_adv().isEmpty()) {
			for (BeanPaper.Image_paths_adv image : question.getImage_paths_adv()) {
				String path = PaperUtils.getImagePath(image);
				imageCards.add(new ImageCard(path, image.getCorrect_fg(), image.getDegree()));
			}
		}

		boolean showAddButton = editable;
		// With 6 stored images and a cap of 6, the add cell is hidden.
		if (showAddButton && imageCards.size() >= maxImageCount) {
			showAddButton = false;
		}
		if (question.getType() == 3) {
			showAddButton = false;
		}

		// The trailing empty card is the add-image cell; imageGridListener treats the last
		// position as a request to open the picker.
		imageCards.add(new ImageCard(""));

		imageAdapter = new ImageGridAdapter(getContext(), imageCards, imageLoader, R.layout.image_answer_item,
				R.string.question_action_add_image);
		// The URL suffix comes from QuestionActivity and is empty under any other activity.
		String fromDataId = "";
		if (activity instanceof QuestionActivity) {
			fromDataId = ((QuestionActivity) activity).getUrlSuffix();
		}
		imageAdapter.setUrlSuffix(fromDataId);
		imageAdapter.setShowAddButton(showAddButton);
		imageAdapter.setShowDelete(editable);
		imageAdapter.setListener(imageGridListener);

		imageListView.setAdapter(imageAdapter);
		imageListView.setVisibility(View.VISIBLE);
	}

	/**
	 * A score is shown when it is non-zero, or on a read-only page outside statistics mode unless
	 * pageType is 4. For example, score 0, not editable and pageType 2 gives true, while pageType
	 * 4 gives false.
	 */
	private boolean shouldShowScore(BeanPaper.Children question) {
		if (question.getScore() != 0.0 || (!editable && pageType != 4 && !statisticsMode)) {
			return true;
		}

		return false;
	}

	private void loadStemHtml(WebView webView, String html) {
		// The HTML is wrapped with a viewport before loading so the stem scales to the WebView
		// width.
		webView.loadData(WebViewHelper.wrapWithViewport(html), "text/html; charset=UTF-8", null);
	}

	/**
	 * Looks only at the first stem resource and prefers its audio URL over its video URL; the icon
	 * is visible only when one of them is an http URL. Both tags are always rewritten, so a
	 * rebuild clears URLs left from a previous question.
	 */
	private void bindStemMedia(ImageView imageView, List<BeanPaper.Stem_resource_adv> mediaList) {
		String audioUrl = null;
		String videoUrl = null;

		int visibility = View.GONE;
		if (mediaList != null && !mediaList.isEmpty()) {
			BeanPaper.Stem_resource_adv media = mediaList.get(0);
			if (media != null) {
				if (AppUtils.isHttpUrl(media.getUri_audio())) {
					audioUrl = media.getUri_audio();
					visibility = View.VISIBLE;

				} else if (AppUtils.isHttpUrl(media.getUri_video())) {
					videoUrl = media.getUri_video();
					visibility = View.VISIBLE;
				}

				imageView.setOnClickListener(clickListener);
			}
		}

		imageView.setTag(R.id.tag_media_audio, audioUrl);
		imageView.setTag(R.id.tag_media_video, videoUrl);

		imageView.setVisibility(visibility);
	}

	private boolean isAudioBusy() {
		return AudioPlayer.getInstance().isPlaying();
	}

	/**
	 * Works as a toggle: if the shared player is busy, a tap stops everything and starts nothing;
	 * otherwise voice comments are stopped and the tagged audio plays.
	 */
	private void playAudioFromTag(View v, int viewId) {
		String tag = (String) v.getTag(R.id.tag_media_audio);
		if (!AppUtils.isHttpUrl(tag)) {
			return;
		}
		if (isAudioBusy()) {
			stopAllAudio();
		} else {
			if (voiceAdapter != null) {
				voiceAdapter.stopVoice();
			}
			playMediaUrl(tag, viewId);
		}
	}

	/**
	 * The same toggle as playAudioFromTag, applied to the learner's own recording from
	 * getMicVoice.
	 */
	private void playMicAudio(View v, int viewId) {
		JsonQuesAudio.Audio_list audio = getMicVoice();
		if (audio == null || !AppUtils.isHttpUrl(audio.getUrl())) {
			return;
		}
		if (isAudioBusy()) {
			stopAllAudio();
		} else {
			if (voiceAdapter != null) {
				voiceAdapter.stopVoice();
			}
			playMicUrl(audio.getUrl(), viewId);
		}
	}

	/**
	 * True only for a non-null, non-empty teacher audio list.
	 */
	private boolean hasTeacherAudio(BeanPaper.Children question) {
		return question.getTeacher_correct_audio_list() != null
				&& !question.getTeacher_correct_audio_list().isEmpty();
	}

	/**
	 * Routes every click by view id. Media icons play stem audio, the mic button asks the host to
	 * record via micClickWhat, the playback row plays the recording, and video or text rows open
	 * PreviewActivity with the tagged video. Any other id is an option row.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// children_idx is read before the switch; only the default branch uses it.
			int index = question.getChildren_idx();

			switch (v.getId()) {
			case R.id.question_media_imageview:
			case R.id.question_child_media_imageview:
				playAudioFromTag(v, v.getId());
				break;

			case R.id.question_child_left:
			case R.id.question_child_right:
				break;

			case R.id.question_answer_mic_btn:
				messageHandler.sendEmptyMessage(micClickWhat);
				break;

			case R.id.question_answer_mic_audio_layout:
				playMicAudio(v, v.getId());
				break;

			case R.id.question_answer_video_content:
			case R.id.question_answer_text_content:
				String video = (String) v.getTag(R.id.tag_media_video);
				if (!TextUtils.isEmpty(video)) {
					PreviewActivity.start(activity, video);
				}
				break;

			default:
				if (question.getHas_children() && question.getChildren() != null && !question.getChildren().isEmpty()) {
					if (index >= 0 && index < question.getChildren().size()) {
						BeanPaper.Children child = question.getChildren().get(index);
						if (child != null) {
						}
					}

				} else {
					selectOption(question, optionLayout, v, false);
				}
				break;
			}
		}
	};

	/**
	 * A long press on the playback row stops playback first, then notifies the host through
	 * micLongClickWhat.
	 */
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			switch (v.getId()) {
			case R.id.question_answer_mic_audio_layout:
				stopAllAudio();
				messageHandler.sendEmptyMessage(micLongClickWhat);
				break;

			default:
				break;
			}

			return true;
		}
	};

	/**
	 * Removes the voice item only after the user confirms, and only when AppUtils.getItem yields
	 * an item for that position; cancel just closes the dialog.
	 */
	private void confirmDeleteVoice(final int position) {
		AlertDialog.Builder builder = AppUtils.newAlertDialogBuilder(activity);
		builder.setTitle(R.string.hint);
		builder.setMessage(R.string.audio_recoder_delete_msg);
		builder.setCancelable(true);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				VoiceCommentAdapter.VoiceItem item = (VoiceCommentAdapter.VoiceItem) AppUtils.getItem(voiceItems,
						position);
				if (item != null) {
					voiceItems.remove(position);
					voiceAdapter.notifyDataSetChanged();
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	private ItemClickListener stopAudioListener = new ItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {
			if (isAudioBusy()) {
				stopAllAudio();
			}
		}
	};

	/**
	 * Playback is stopped before the delete dialog so the item being deleted is not left playing.
	 */
	private ItemClickListener deleteVoiceListener = new ItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {
			if (isAudioBusy()) {
				stopAllAudio();
			}

			confirmDeleteVoice(position);
		}
	};

	/**
	 * Internal codes: 1001 scrolls to the bottom after images are added so the new thumbnail is in
	 * view; 1003 comes from child pages and moves to the next child.
	 */
	private Handler scrollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1001:
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				break;

			case 1003:
				advanceToNextChild();
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * The last position is the placeholder, so it opens the picker whatever part was tapped. The
	 * delete button removes the same position from the question's image paths and from imageCards,
	 * which relies on both lists holding images in the same order (setupImageAnswers and
	 * addImagePath build them together). Tapping a thumbnail sends its bitmap to the host.
	 */
	private ItemClickListener imageGridListener = new ItemClickListener() {
		@Override
		public void onItemClick(View viewAction, int position) {
			if (imageCards == null || imageCards.isEmpty()) {
				return;
			}
			int count = imageCards.size();
			if (position < 0 || position >= count) {
				return;
			}

			if (position == count - 1) {// add image
				openImagePicker(false, imageCards);
				return;
			}

			if (question == null) {
				return;
			}

			switch (viewAction.getId()) {
			case R.id.submit_image_del_btn:
				if (question.getImage_paths_adv() != null && !question.getImage_paths_adv().isEmpty()) {
					BeanPaper.Image_paths_adv image1 = question.getImage_paths_adv().remove(position);
					if (image1 != null && !TextUtils.isEmpty(image1.getAnswer_bg())) {
						// The stored file is removed where it lives: an http answer_bg or
						// answer_bg_url is deleted as a remote object, and anything else through
						// UploadManager.delete.
						if (AppUtils.isHttpUrl(image1.getAnswer_bg())) {
							UploadManager.getInstance().deleteObject(activity, image1.getAnswer_bg());

						} else if (AppUtils.isHttpUrl(image1.answer_bg_url)) {
							LogUtil.logError(logTag, "parent delete answer_bg_url");
							UploadManager.getInstance().deleteObject(activity, image1.answer_bg_url);
						} else {
							UploadManager.getInstance().delete(activity, image1.getAnswer_bg());
						}
					}
				}
				imageCards.remove(position);
				// After a deletion the count is below the cap again, so the add cell is
				// re-enabled.
				imageAdapter.setShowAddButton(true);
				imageAdapter.notifyDataSetChanged();
				break;

			case R.id.submit_item_image_layout:
				ImageView imageView = (ImageView) viewAction.findViewById(R.id.submit_imageview);
				if (imageView != null) {
					ImageView imageView2 = (ImageView) viewAction.findViewById(R.id.submit_imageview_fore);
					Drawable drawable1 = imageView.getDrawable();
					Drawable drawable2 = null;
					// The foreground overlay is merged into the bitmap only while it is visible,
					// so the preview matches what the grid shows.
					if (imageView2 != null && imageView2.getVisibility() == View.VISIBLE) {
						drawable2 = imageView2.getDrawable();
					}

					if (drawable1 != null) {
						Bitmap bitmap;
						if (drawable2 != null) {
							bitmap = BitmapUtil.combineDrawables(drawable1, drawable2);
						} else {
							bitmap = ((BitmapDrawable) drawable1).getBitmap();
						}

						if (bitmap != null) {
							// Any earlier preview still queued is dropped, so the host receives
							// only the latest one.
							messageHandler.removeMessages(imageAddWhat);
							Message msg = messageHandler.obtainMessage(imageAddWhat, bitmap);
							messageHandler.sendMessage(msg);
						}
					}
				}
				break;

			default:
				break;
			}
		}
	};

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float v, int i) {

		}

		// The old child's media is stopped and its typed answers are saved before children_idx is
		// updated, because both steps find the outgoing child through the old index. The host then
		// gets childPageWhat with the new child's tag index as arg1.
		@Override
		public void onPageSelected(int position) {
			stopChildAt(question.getChildren_idx());
			refreshChildAnswers(question.getChildren_idx());
			question.setChildren_idx(position);

			BeanPaper.Children child = question.getChildren().get(position);
			if (child != null) {
				Message msg = messageHandler.obtainMessage(childPageWhat, child.getTagIdx(), 0);
				messageHandler.sendMessage(msg);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	/**
	 * Entry point for a question page. In statistics mode the question is reset first, so
	 * setStatistics must come before this call. A null question builds no views.
	 */
	public void setQuestion(BeanPaper.Question question, List<BeanPaper.Items1> paperItems) {
		this.question = question;
		this.paperItems = paperItems;

		if (statisticsMode) {
			PaperUtils.resetQuestion(this.question);
		}

		if (this.question != null) {
			adjustQuestionType();
			setupViews(this.question.getType());
		}
	}

	// Type 3 questions are shown as type 7 when they carry images or when the activity asks for it.
	private void adjustQuestionType() {
		// Only type 3 is touched. The new type is written into the shared beans, so it persists
		// through later rebuilds and is seen by child pages.
		if (3 != question.getType()) {
			return;
		}

		if (answerMode) {
			if (question.getHas_children()) {
				if (question.getChildren() != null && !question.getChildren().isEmpty()) {
					boolean hasImages = false;
					for (BeanPaper.Children child : question.getChildren()) {
						if (child.getImage_paths() != null && !child.getImage_paths().isEmpty()) {
							hasImages = true;
							break;
						}
					}

					// In answer mode, one child with images is enough to turn every child and the
					// parent into type 7.
					if (hasImages) {
						for (BeanPaper.Children child : question.getChildren()) {
							child.setType(7);
						}
						question.setType(7);
					}
				}

			} else if (question.getImage_paths() != null && !question.getImage_paths().isEmpty()) {
				question.setType(7);
			}

		} else if (shouldConvertClozeType()) {
			// Outside answer mode the parent always becomes 7, and so do only those children that
			// are still type 3.
			if (question.getHas_children() && question.getChildren() != null && !question.getChildren().isEmpty()) {
				for (BeanPaper.Children child : question.getChildren()) {
					if (3 == child.getType()) {
						child.setType(7);
					}
				}
			}
			question.setType(7);
		}
	}

	/**
	 * Only a QuestionActivity in cloze-input mode keeps type 3; every other activity converts.
	 */
	private boolean shouldConvertClozeType() {
		if (activity instanceof QuestionActivity) {
			return !((QuestionActivity) activity).isClozeInputMode();
		}

		return true;
	}

	public void onPageShown() {
	}

	/**
	 * Detaches all child views and drops the question, so later calls that check question for null
	 * return early.
	 */
	public void release() {
		removeAllViews();
		if (question != null) {
		}
		question = null;
	}

	/**
	 * Drops the animation reference so the next start reloads the animation list, and puts back
	 * the static icon.
	 */
	private void stopMicAnimation() {
		if (micAnimation != null) {
			if (micAnimation.isRunning()) {
				micAnimation.stop();
			}
			micAnimation = null;
		}

		micAudioImage.setImageResource(R.drawable.icon_student_yuyin_03);
	}

	/**
	 * The animation list is loaded once per play and set to loop; the cast depends on
	 * question_answer_play_list being an animation-list drawable.
	 */
	private void startMicAnimation(ImageView imageView) {
		if (micAnimation == null) {
			imageView.setImageResource(R.drawable.question_answer_play_list);
			micAnimation = (AnimationDrawable) imageView.getDrawable();
			micAnimation.setOneShot(false);
		}

		if (!micAnimation.isRunning()) {
			micAnimation.start();
		}
	}

	/**
	 * While AudioPlayer reports a successful start, the playback row is disabled until the first
	 * state callback re-enables it, so repeated taps cannot restart playback mid-start.
	 */
	public void playMicUrl(String url, int viewId) {
		boolean ok = AudioPlayer.getInstance().play(url, new AudioPlayer.PlayStateListener() {
			@Override
			public void onStateChanged(boolean playing) {
				if (playing) {
					startMicAnimation(micAudioImage);
					micAudioLayout.setEnabled(true);

				} else {
					stopMicAnimation();
					micAudioLayout.setEnabled(true);
				}
			}
		});
		if (ok) {
			micAudioLayout.setEnabled(false);
		}
	}

	/**
	 * The same pattern as playMicUrl for the stem media icon and its animation.
	 */
	public void playMediaUrl(String url, int viewId) {
		boolean ok = AudioPlayer.getInstance().play(url, new AudioPlayer.PlayStateListener() {
			@Override
			public void onStateChanged(boolean playing) {
				if (playing) {
					startMediaAnimation(mediaImage);
					mediaImage.setEnabled(true);

				} else {
					stopMediaAnimation();
					mediaImage.setEnabled(true);
				}
			}
		});
		if (ok) {
			mediaImage.setEnabled(false);
		}
	}

	/**
	 * Stops both media and voice playback on the child page the pager is currently showing.
	 */
	private void stopCurrentChild() {
		ChildViewPagerItemView pageView = getCurrentChildPagerView();
		if (pageView != null) {
			pageView.stopPlaying();
			pageView.stopVoice();
		}
	}

	private void stopChildAt(int index) {
		ChildViewPagerItemView pageView = getChildViewAt(index);
		if (pageView != null) {
			pageView.stopPlaying();
			pageView.stopVoice();
		}
	}

	/**
	 * Releases the process-wide AudioPlayer, so it stops whatever this or any other view started,
	 * then resets the stem media icon.
	 */
	public void stopAllAudio() {
		AudioPlayer.getInstance().release();

		stopMediaAnimation();
		mediaImage.setEnabled(true);
	}

	/**
	 * Stops this page's voice comments and the current child page's playback.
	 */
	public void pausePlayback() {
		if (voiceAdapter != null) {
			voiceAdapter.stopVoice();
		}

		stopCurrentChild();
	}

	/**
	 * Child pages are tagged "child_position_N", so index 2 looks up "child_position_2". The
	 * result is null when the index is out of range or when no page with that tag is currently
	 * attached to the pager.
	 */
	private ChildViewPagerItemView getChildViewAt(int index) {
		ChildViewPagerItemView pageView = null;
		if (question != null && question.getHas_children() && question.getChildren() != null
				&& !question.getChildren().isEmpty()) {

			if (index >= 0 && index < question.getChildren().size()) {
				String tag = "child_position_" + index;
				pageView = (ChildViewPagerItemView) childViewPager.findViewWithTag(tag);
			}
		}
		return pageView;
	}

	private ChildViewPagerItemView getCurrentChildPagerView() {
		int index = childViewPager.getCurrentItem();

		return getChildViewAt(index);
	}

	private View findChildView(int index, int viewId) {
		ChildViewPagerItemView pageView = getChildViewAt(index);
		return (pageView != null) ? pageView.findViewById(viewId) : null;
	}

	private LinearLayout getChildOptionLayout(int index) {
		LinearLayout optionAdvLayout = (LinearLayout) findChildView(index, R.id.question_child_option_layout);
		return optionAdvLayout;
	}

	/**
	 * Uses the pager's current item, which can differ from children_idx while a page change is
	 * still being delivered.
	 */
	private LinearLayout getCurrentChildViewPagerOptionLayout() {
		int index = childViewPager.getCurrentItem();

		return getChildOptionLayout(index);
	}

	/**
	 * With children the answer comes from the current child page; otherwise it is true only while
	 * the image adapter shows its add cell.
	 */
	public boolean hasAnswer() {
		if (question != null) {
			if (question.getHas_children()) {
				return currentChildAnswered();

			} else {
				if (imageAdapter != null && imageAdapter.isShowAddButton()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Adds one image only for types outside 1, 2, 3, 8 and 9, with the type taken from
	 * PaperUtils.getCurrentType; questions with children pass it to the current child page.
	 */
	public void addImage(String image) {
		if (question == null) {
			return;
		}

		int type = PaperUtils.getCurrentType(question);
		switch (type) {
		case 1:
		case 2:
		case 3:
		case 8:
		case 9:
			break;

		default:
			ArrayList<String> paths = new ArrayList<String>();
			paths.add(image);
			if (question.getHas_children()) {
				addChildImages(paths, false);

			} else {
				addImages(paths, false);
			}
			break;
		}
	}

	private boolean currentChildAnswered() {
		ChildViewPagerItemView pageView = getCurrentChildPagerView();
		return (pageView != null) ? pageView.isShowAddButton() : false;
	}

	public void setChildAudio(JsonQuesAudio.Audio_list audio1) {
		ChildViewPagerItemView pageView = getCurrentChildPagerView();
		if (pageView != null) {
			pageView.addMicVoice(audio1);
		}
	}

	/**
	 * Keeps a single recording: existing remote files are deleted and the list is cleared before
	 * the new audio is added and the mic view is refreshed.
	 */
	public void addUserAudio(JsonQuesAudio.Audio_list audio1) {
		if (question != null) {
			if (question.getUser_audio_list() == null) {
				question.setUser_audio_list(new ArrayList<JsonQuesAudio.Audio_list>());

			} else if (!question.getUser_audio_list().isEmpty()) {
				AudioDownloadUtils.deleteRemoteFiles(activity, question.getUser_audio_list());
				question.getUser_audio_list().clear();
			}

			question.getUser_audio_list().add(audio1);
			updateMicView();
		}
	}

	public void clearChildAudio() {
		ChildViewPagerItemView pageView = getCurrentChildPagerView();
		if (pageView != null) {
			pageView.clearMicVoice();
		}
	}

	/**
	 * Does nothing when no recording is stored; otherwise deletes the remote files, clears the
	 * list and refreshes the mic view.
	 */
	public void clearUserAudio() {
		if (question != null && question.getUser_audio_list() != null && !question.getUser_audio_list().isEmpty()) {
			AudioDownloadUtils.deleteRemoteFiles(activity, question.getUser_audio_list());
			question.getUser_audio_list().clear();
			updateMicView();
		}
	}

	public void addChildImages(ArrayList<String> paths, boolean reset) {
		ChildViewPagerItemView pageView = getCurrentChildPagerView();
		if (pageView != null) {
			pageView.addImages(paths, reset);
		}
	}

	/**
	 * The grid is refreshed and scrolled down only when at least one path was accepted; duplicates
	 * add nothing.
	 */
	public void addImages(ArrayList<String> paths, boolean reset) {
		if (question == null) {
			return;
		}

		if (addImageList(paths, reset)) {
			imageAdapter.notifyDataSetChanged();
			scrollHandler.sendEmptyMessage(1001);
		}
	}

	/**
	 * Current image paths are passed as the picker's preselection, and the request code tells the
	 * host whether the camera or the gallery was asked for.
	 */
	private void openImagePicker(boolean openCamera, ArrayList<ImageCard> cards) {
		Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
		intent.putExtra("show_camera", true);
		intent.putExtra("max_select_count", maxImageCount);
		intent.putExtra("select_count_mode", 1);

		ArrayList<String> defList = AppUtils.getImagePaths(cards);
		if (defList != null && defList.size() > 0) {
			intent.putExtra("default_list", defList);
		}

		activity.startActivityForResult(intent, (openCamera ? cameraRequestCode : selectRequestCode));
	}

	private BeanPaper.Children getCurrentChild() {
		int index = question.getChildren_idx();

		if (question.getChildren() != null && index >= 0 && index < question.getChildren().size()) {
			return question.getChildren().get(index);
		}

		return null;
	}

	/**
	 * If a later child exists, it hides the keyboard, saves the current child's typed answers,
	 * moves the pager one page forward, stops audio and notifies the host with the next child's
	 * tag index. On the last child the host gets nextQuestionWhat instead; with 3 children and
	 * index 2, that is the path taken.
	 */
	private void advanceToNextChild() {
		int index = question.getChildren_idx();

		if (index < question.getChildren().size() - 1) {
			ViewUtils.hideKeyboard(activity);

			refreshChildAnswers(question.getChildren_idx());
			childViewPager.setCurrentItem(childViewPager.getCurrentItem() + 1);
			stopAllAudio();

			BeanPaper.Children child = question.getChildren().get(index + 1);
			if (child != null) {
				Message msg = messageHandler.obtainMessage(childPageWhat, child.getTagIdx(), 0);
				messageHandler.sendMessage(msg);
			}

		} else {
			messageHandler.sendEmptyMessage(nextQuestionWhat);
		}
	}

	/**
	 * With resetImages, stored paths and cards are emptied and the placeholder card is restored
	 * before the new paths are added.
	 */
	private boolean addImageList(ArrayList<String> paths, boolean resetImages) {
		boolean imageAdded = false;

		if (resetImages) {
			if (question.getImage_paths_adv() != null && !question.getImage_paths_adv().isEmpty()) {
				question.getImage_paths_adv().clear();
			}

			imageCards.clear();
			imageCards.add(new ImageCard(""));
		}

		for (String path : paths) {
			if (addImagePath(path)) {
				imageAdded = true;
			}
		}

		return imageAdded;
	}

	/**
	 * Rejects a path already stored as an answer_bg. Otherwise it records the path on the
	 * question, starts an upload when UploadManager has no http URL for it, and inserts the card
	 * before the placeholder. PNG files are uploaded as they are; other files go to ImageHelper2
	 * on a background thread with a cache file named from the question id and slot.
	 */
	private boolean addImagePath(String image) {
		boolean imageAdded = false;
		if (question.getImage_paths_adv() != null && !question.getImage_paths_adv().isEmpty()) {
			for (BeanPaper.Image_paths_adv image1 : question.getImage_paths_adv()) {
				if (image.equals(image1.getAnswer_bg())) {
					return imageAdded;
				}
			}
		}

		int size = imageCards.size();
		recordImageAnswer(image);

		// The placeholder sits at size - 1, so with 3 cards the new image goes to position 2 and
		// the placeholder moves to 3.
		int index = size - 1;// insert before the trailing add-image placeholder

		long t1 = System.currentTimeMillis();

		String url = UploadManager.getInstance().getUrl(image);
		if (!AppUtils.isHttpUrl(url)) {
			final String path = image;

			boolean isSkipCompress = false;

			final File cacheFile = UploadManager.getInstance().getCacheFile(question.getId(), index, path);

			// Only the exact suffixes ".png" and ".PNG" skip compression; mixed case such as
			// ".Png" still goes through ImageHelper2.
			if (path.endsWith(".png") || path.endsWith(".PNG")) {
				isSkipCompress = true;
			}

			LogUtil.logError(logTag, "path:" + path + " skipCompress:" + isSkipCompress);

			if (isSkipCompress) {
				UploadManager.getInstance().upload(activity, path, path, activity.getLoginUserId(), cacheFile.getName());
			} else {
				new Thread() {
					@Override
					public void run() {
						ImageHelper2.uploadImage(activity, cacheFile, path);
					}
				}.start();
			}
		}

		// The timing covers only starting the upload, since compression and upload of non-PNG
		// files continue on the background thread.
		long t2 = System.currentTimeMillis() - t1;
		LogUtil.logError(logTag, "OSS_SUBMIT_ASYNC parent: " + t2 + "ms");

		imageCards.add(index, new ImageCard(image));

		// size still counts the placeholder from before the insert: 5 images plus the placeholder
		// give size 6, so after the sixth image is added the add cell is hidden.
		if (size >= maxImageCount) {
			imageAdapter.setShowAddButton(false);
		}

		return true;
	}

	private void recordImageAnswer(String image) {
		if (question.getImage_paths_adv() == null) {
			question.setImage_paths_adv(new ArrayList<BeanPaper.Image_paths_adv>());
		}

		BeanPaper.Image_paths_adv image1 = new BeanPaper.Image_paths_adv();
		image1.setAnswer_bg(image);
		question.getImage_paths_adv().add(image1);
	}

	/**
	 * Only stores the index when it changes; it does not move childViewPager.
	 */
	public void setChildIndex(int index) {
		if (question == null) {
			return;
		}

		if (question.getChildren_idx() != index) {
			question.setChildren_idx(index);
			onChildrenShown();
		}
	}

	/**
	 * Returns the number given by addPaperItems: the current child's tag index for questions with
	 * children, 0 when the index is out of range, or the question's own tag index.
	 */
	public int getCurrentTagIndex() {
		if (question.getHas_children() && question.getChildren() != null && !question.getChildren().isEmpty()) {
			int index = question.getChildren_idx();

			if (index >= 0 && index < question.getChildren().size()) {
				BeanPaper.Children child = question.getChildren().get(index);
				if (child != null) {
					return child.getTagIdx();
				}
			}

			return 0;// fail safe
		}

		return question.getTagIdx();
	}

	/**
	 * Follows the same rules as getCurrentTagIndex but returns bean ids, with 0 when the child
	 * index is out of range.
	 */
	public int getCurrentQuestionId() {
		if (question.getHas_children() && question.getChildren() != null && !question.getChildren().isEmpty()) {
			int index = question.getChildren_idx();

			if (index >= 0 && index < question.getChildren().size()) {
				BeanPaper.Children child = question.getChildren().get(index);
				if (child != null) {
					return child.getId();
				}
			}

			return 0;// fail safe
		}

		return question.getId();
	}

	/**
	 * Copies each blank's text into its option bean, finding rows by ids counted from viewId in
	 * option order, the same ids addAdvOptionViews assigned. A missing row is skipped, yet the id
	 * still advances, so later options keep their alignment. Empty input is stored as "".
	 */
	private void saveAdvAnswers(BeanPaper.Children question, LinearLayout childOptionAdvLayout, int viewId) {
		if (question == null || question.getOptions_adv() == null || question.getOptions_adv().isEmpty()) {
			return;
		}

		for (BeanPaper.Options_adv option : question.getOptions_adv()) {
			RelativeLayout optionView = (RelativeLayout) childOptionAdvLayout.findViewById(viewId++);
			if (optionView != null) {
				EditText textInput = (EditText) optionView.findViewById(R.id.question_option_adv_content);
				if (textInput != null) {
					String answer = textInput.getText().toString();

					if (option.getUser_answered() == null) {
						option.setUser_answered(new BeanPaper.User_answered());
					}

					if (!TextUtils.isEmpty(answer)) {
						option.getUser_answered().setAnswered_text(answer);
					} else {
						option.getUser_answered().setAnswered_text("");
					}
				}
			}
		}
	}

	/**
	 * Saves typed blank answers for types 3, 7 and 8. Child pages use ids from 4000 in their own
	 * option layout; the parent uses 3000 in optionLayout. Callers run it before children_idx
	 * changes so the outgoing child is saved.
	 */
	public void refreshChildAnswers(int childIndex) {
		if (question == null) {
			return;
		}
		int type;

		if (question.getHas_children()) {
			if (question.getChildren() == null || question.getChildren().isEmpty()) {
				return;
			}
			if (childIndex >= 0 && childIndex < question.getChildren().size()) {
				BeanPaper.Children child = question.getChildren().get(childIndex);
				type = child.getType();
				if (child != null) {
					if (3 == type || 8 == type || 7 == type) {
						LinearLayout optionAdvLayout = getChildOptionLayout(childIndex);

						if (optionAdvLayout != null) {
							int viewId = 4000;
							saveAdvAnswers(child, optionAdvLayout, viewId);
						}
					}
				}
			}

		} else {
			type = question.getType();
			if (3 == type || 8 == type || 7 == type) {
				saveAdvAnswers(question, optionLayout, 3000);
			}
		}
	}

	/**
	 * Same as refreshChildAnswers for the current child, except the option layout is found through
	 * the pager's current item.
	 */
	public void refreshCurrentAnswers() {
		if (question == null) {
			return;
		}

		int type;
		if (question.getHas_children()) {
			if (question.getChildren() == null || question.getChildren().isEmpty()) {
				return;
			}
			int index = question.getChildren_idx();
			if (index >= 0 && index < question.getChildren().size()) {
				BeanPaper.Children child = question.getChildren().get(index);
				type = child.getType();
				if (child != null) {
					if (3 == type || 8 == type || 7 == type) {
						LinearLayout optionAdvLayout = getCurrentChildViewPagerOptionLayout();

						if (optionAdvLayout != null) {
							int viewId = 4000;
							saveAdvAnswers(child, optionAdvLayout, viewId);
						}
					}
				}
			}
		} else {
			type = question.getType();
			if (3 == type || 8 == type || 7 == type) {
				saveAdvAnswers(question, optionLayout, 3000);
			}
		}
	}

	/**
	 * Focuses the first blank: id 4000 on the current child page, or 3000 in the parent layout.
	 * This happens only when the parent's own type is 3, 7 or 8.
	 */
	public void focusAdvInput() {
		if (question != null
				&& (question.getType() == 3 || question.getType() == 8 || question.getType() == 7)) {
			if (question.getHas_children()) {
				if (question.getChildren() == null || question.getChildren().isEmpty()) {
					return;
				}

				int index = question.getChildren_idx();
				if (index >= 0 && index < question.getChildren().size()) {
					LinearLayout optionAdvLayout = getCurrentChildViewPagerOptionLayout();
					if (optionAdvLayout != null) {
						int viewId = 4000;
						RelativeLayout optionView = (RelativeLayout) optionAdvLayout.findViewById(viewId);
						if (optionView != null) {
							EditText textInput = (EditText) optionView
									.findViewById(R.id.question_option_adv_content);
							if (textInput != null) {
								textInput.requestFocus();
							}
						}
					}
				}

			} else {
				int viewId = 3000;
				RelativeLayout optionView = (RelativeLayout) optionLayout.findViewById(viewId);
				if (optionView != null) {
					EditText textInput = (EditText) optionView.findViewById(R.id.question_option_adv_content);
					if (textInput != null) {
						textInput.requestFocus();
					}
				}
			}
		}
	}

	/**
	 * Clears the animation reference so startMediaAnimation reloads it, and restores the play
	 * selector icon.
	 */
	private void stopMediaAnimation() {
		if (mediaAnimation != null) {
			if (mediaAnimation.isRunning()) {
				mediaAnimation.stop();
			}
			mediaAnimation = null;
		}

		mediaImage.setImageResource(R.drawable.question_play_selector);
	}

	/**
	 * Loads the looping play_list animation once per playback; the cast depends on that resource
	 * being an animation list.
	 */
	private void startMediaAnimation(ImageView imageView) {
		if (mediaAnimation == null) {
			imageView.setImageResource(R.drawable.play_list);
			mediaAnimation = (AnimationDrawable) imageView.getDrawable();
			mediaAnimation.setOneShot(false);
		}

		if (!mediaAnimation.isRunning()) {
			mediaAnimation.start();
		}
	}

	/**
	 * Must be called before setQuestion, since setQuestion, setupViews and addAnswerLayout read
	 * both values.
	 */
	public void setStatistics(boolean statistics, SpannableStringBuilder text) {
		statisticsMode = statistics;
		statisticsText = text;
	}

	public void setAnswerMode(boolean answerMode) {
		this.answerMode = answerMode;
	}

	/**
	 * The activity's voice button stays enabled only while fewer than 5 voices are listed, so
	 * adding the fifth disables it.
	 */
	public void addVoice(VoiceCommentAdapter.VoiceItem voice) {
		if (voiceAdapter != null) {
			if (voiceItems != null) {
				voiceItems.add(voice);
			}
			voiceAdapter.notifyDataSetChanged();
		}

		activity.findViewById(R.id.question_answer_voice_btn).setEnabled(voiceItems.size() < 5);
	}

	public void setChildCurrentItem(int item) {
		if (childViewPager != null) {
			childViewPager.setCurrentItem(item, false);
		}
	}

	// -------------- Paper --------------
	private boolean hasSubmitAction = false;
	/**
	 * Paper-mode flags set through setPaperFlags; they decide the submit and save buttons and how
	 * answered state is judged and drawn.
	 */
	private boolean isReviewMode = false;
	private boolean hasSaveAction = false;
	private boolean showAnswered = false;

	/**
	 * Posts submitWhat with a Boolean object that is true for the submit button and false for the
	 * save button.
	 */
	private View.OnClickListener submitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Message msg = messageHandler.obtainMessage(submitWhat,
					Boolean.valueOf(view.getId() == R.id.question_answer_submit));
			messageHandler.sendMessage(msg);
		}
	};

	/**
	 * Must be called before setPaperData, because buildPaperView reads these flags immediately.
	 */
	public void setPaperFlags(boolean hasSubmitAction, boolean isReviewMode, boolean hasSaveAction, boolean showAnswered) {
		this.hasSubmitAction = hasSubmitAction;
		this.isReviewMode = isReviewMode;
		this.hasSaveAction = hasSaveAction;
		this.showAnswered = showAnswered;
	}

	/**
	 * Clears question so the question-page methods that check for null return early, then builds
	 * the overview.
	 */
	public void setPaperData(List<BeanPaper.Items1> items1, List<BeanPaper.Question> paperQuestions) {
		this.question = null;
		this.paperItems = items1;
		this.paperQuestions = paperQuestions;

		buildPaperView();
	}

	private void buildPaperView() {
		View mainView = LayoutInflater.from(getContext()).inflate(R.layout.question_paper_layout, null);

		mainView.findViewById(R.id.question_answer_func_layout).setVisibility(View.GONE);
		mainView.findViewById(R.id.question_answer_title_layout).setVisibility(View.GONE);

		// The submit row is hidden only when the page is neither editable nor has a submit action.
		int submitVisibility = (!editable && !hasSubmitAction) ? View.GONE : View.VISIBLE;
		mainView.findViewById(R.id.question_answer_submit_layout).setVisibility(submitVisibility);
		mainView.findViewById(R.id.question_answer_submit).setOnClickListener(submitClickListener);
		mainView.findViewById(R.id.question_answer_save).setOnClickListener(submitClickListener);

		// The save button and its separator disappear once any of the submit, review or save flags
		// is set.
		if (hasSubmitAction || isReviewMode || hasSaveAction) {
			mainView.findViewById(R.id.question_answer_save).setVisibility(View.GONE);
			mainView.findViewById(R.id.question_answer_sep_line).setVisibility(View.GONE);
		}

		mainView.setVisibility(View.VISIBLE);

		paperContent = (LinearLayout) mainView.findViewById(R.id.question_answer_content);
		addPaperItems(paperItems);

		addView(mainView);
	}

	/**
	 * Outside review and save modes the bean's has_answered flag decides; in those modes
	 * PaperUtils checks whether the child holds a submittable answer.
	 */
	private boolean isChildAnswered(BeanPaper.Children child) {
		if (!isReviewMode && !hasSaveAction) {
			return child.getHas_answered();
		}

		return PaperUtils.hasSubmittableAnswer(child);
	}

	/**
	 * In answer mode the cell is first cleared, then given a status icon from PaperUtils (skipped
	 * in statistics mode), and highlighted when answered if showAnswered is set. Otherwise the
	 * cell is selected when PaperUtils reports the child as answered. Null views are ignored.
	 */
	private void setOptionState(TextView optionView, TextView imageView, BeanPaper.Children child) {
		if (optionView == null || imageView == null) {
			return;
		}

		if (answerMode) {
			optionView.setSelected(false);
			if (!statisticsMode) {
				int id = PaperUtils.getAnswerIcon(child, showAnswered, answerMode, isReviewMode, hasSaveAction);
				imageView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.question_answer_stub, 0, id, 0);
			}

			if (showAnswered) {
				optionView.setSelected(isChildAnswered(child));
			}

		} else {
			optionView.setSelected(PaperUtils.isChildAnswered(child));
		}
	}

	/**
	 * Empty titles add nothing, so sections without a title take no space.
	 */
	private void addSectionTitle(int padding, String title) {
		if (!TextUtils.isEmpty(title)) {
			TextView titleView = new TextView(activity);

			titleView.setTextAppearance(activity, R.style.QuestionPaperTextMain);
			titleView.setText(title);
			titleView.setPadding(padding, padding, 0, padding);

			paperContent.addView(titleView);
		}
	}

	/**
	 * Walks Items1 → Items2 → Items3 → questions and lays out one numbered cell per question, or
	 * per child for questions with children, filling paper_item_line_layout rows. tagIndex numbers
	 * every cell in walk order and is written back with setTagIdx; index counts questions and
	 * becomes the tag_index click tag. Returns the number of cells placed.
	 */
	private int addPaperItems(List<BeanPaper.Items1> items1) {
		// When the content already holds cells, their states are refreshed first.
		if (paperContent.getChildCount() > 0) {
			refreshPaperStatus();
		}

		if (items1 == null || items1.isEmpty()) {
			return 0;
		}

		LayoutInflater inflater = LayoutInflater.from(activity);
		int tagIndex = 0;
		int index = 0;

		int titlePadding = getResources().getDimensionPixelSize(R.dimen.margin_xsmall);
		int scorePadding = getResources().getDimensionPixelSize(R.dimen.margin_xmini);

		for (BeanPaper.Items1 item1 : items1) {
			if (item1 == null) {
				continue;
			}
			for (BeanPaper.Items2 item2 : item1.getItems()) {
				if (item2.getItems() == null || item2.getItems().isEmpty()) {
					continue;
				}

				addSectionTitle(titlePadding, TextFormatUtils.buildItemTitle(item2));

				for (BeanPaper.Items3 item3 : item2.getItems()) {
					if (item3 == null || item3.getItems() == null || item3.getItems().isEmpty()) {
						continue;
					}

					addSectionTitle(titlePadding, TextFormatUtils.buildItemPrefix(item3));

					LinearLayout layout = null;
					int itemCount = 0;
					for (BeanPaper.Question question : item3.getItems()) {
						// itemCount starts at the row's child count and counts down, and
						// PaperUtils picks the cell from it; with 4 cells per row, questions fill
						// cells 4, 3, 2, 1 and then a new row is inflated.
						if (itemCount <= 0) {
							layout = (LinearLayout) inflater.inflate(R.layout.paper_item_line_layout, null);
							itemCount = layout.getChildCount();
							paperContent.addView(layout);
						}

						if (question.getHas_children() && question.getChildren() != null
								&& !question.getChildren().isEmpty()) {
							int childIndex = 0;
							for (BeanPaper.Children child : question.getChildren()) {
								if (itemCount <= 0) {
									layout = (LinearLayout) inflater.inflate(R.layout.paper_item_line_layout, null);
									itemCount = layout.getChildCount();
									paperContent.addView(layout);
								}

								TextView scoreBox = PaperUtils.getScoreView(layout, itemCount);
								scoreBox.setBackgroundResource(R.drawable.question_item_bg_selector);
								// The cell takes the child's bean id so refreshPaperStatus can
								// find it again with findViewById.
								scoreBox.setId(child.getId());
								scoreBox.setTag(R.id.tag_index, index);
								scoreBox.setTag(R.id.tag_index_child, childIndex);
								scoreBox.setText(TextFormatUtils.joinNumbering(question.getStem_prefix(),
										child.getStem_prefix()));
								scoreBox.setOnClickListener(stemClickListener);
								scoreBox.setVisibility(View.VISIBLE);

								TextView statusBox = PaperUtils.getStatusView(layout, itemCount);
								setOptionState(scoreBox, statusBox, child);

								child.setTagIdx(tagIndex++);
								itemCount--;
								childIndex++;
							}

						} else {
							TextView scoreBox = PaperUtils.getScoreView(layout, itemCount);
							scoreBox.setBackgroundResource(R.drawable.question_item_bg_selector);
							scoreBox.setId(question.getId());
							scoreBox.setTag(R.id.tag_index, index);
							// -1 marks a question without children in the child-index tag that
							// stemClickListener forwards.
							scoreBox.setTag(R.id.tag_index_child, -1);
							scoreBox.setText(question.getStem_prefix());
							scoreBox.setOnClickListener(stemClickListener);
							scoreBox.setVisibility(View.VISIBLE);

							TextView statusBox = PaperUtils.getStatusView(layout, itemCount);
							setOptionState(scoreBox, statusBox, question);

							question.setTagIdx(tagIndex++);
							itemCount--;
						}

						index++;
					}
				}
			}
		}

		return tagIndex;
	}

	/**
	 * Sends audioClickWhat with arg1 set to the question index and arg2 to the child index (-1
	 * when there are no children). The index is checked only against the size of paperQuestions.
	 */
	private View.OnClickListener stemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (paperQuestions == null || paperQuestions.isEmpty()) {
				return;
			}

			Integer index = (Integer) view.getTag(R.id.tag_index);
			if (index < 0 || index >= paperQuestions.size()) {
				return;
			}

			Integer index2 = (Integer) view.getTag(R.id.tag_index_child);

			Message msg = messageHandler.obtainMessage(audioClickWhat, index, index2);
			messageHandler.sendMessage(msg);
		}
	};

	/**
	 * Recomputes every cell's state by finding it through the question or child id that
	 * addPaperItems gave it; PaperUtils supplies the sibling status view.
	 */
	public void refreshPaperStatus() {
		if (paperQuestions == null || paperQuestions.isEmpty()) {
			return;
		}

		for (BeanPaper.Question question : paperQuestions) {
			if (question == null) {
				continue;
			}

			if (question.getHas_children()) {
				if (question.getChildren() == null || question.getChildren().isEmpty()) {
					continue;
				}

				for (BeanPaper.Children child : question.getChildren()) {
					TextView statusBox = (TextView) paperContent.findViewById(child.getId());
					setOptionState(statusBox, PaperUtils.getSiblingTextView(statusBox), child);
				}

			} else {
				TextView statusBox = (TextView) paperContent.findViewById(question.getId());
				setOptionState(statusBox, PaperUtils.getSiblingTextView(statusBox), question);

			}
		}
	}
}
