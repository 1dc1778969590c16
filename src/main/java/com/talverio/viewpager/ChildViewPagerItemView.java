/*
 * Shows one child question inside a pager page and keeps the question model in step with what the
 * user does. setData stores the model and inflates the layout through setupViews. refreshChild
 * then fills in the stem HTML and the media icon, builds the parts for the child's type (choice
 * rows, fill-in fields with an image list, an image list alone, or the microphone area), and adds
 * the answer block in answer mode. User actions change the shared `children` model in place:
 * option selections, image paths and the recorded audio list. Actions the host must handle go out
 * as messages on eventHandler, with what values offset from baseMsg. Images come back when the
 * host calls addImages with the picker result, and setReviewMode and setAnswerMode only take
 * effect if they are called before setData.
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
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.talverio.adapter.VoiceCommentAdapter.VoiceItem;
import com.talverio.bean.BeanPaper;
import com.talverio.bean.ImageCard;
import com.talverio.bean.JsonAudioRecord;
import com.talverio.bean.JsonQuesAudio;
import com.talverio.listener.ItemClickListener;
import com.talverio.util.AssignmentJsonUtil;
import com.talverio.util.AppUtils;
import com.talverio.util.AudioDownloadUtils;
import com.talverio.util.AudioPlayer;
import com.talverio.util.AudioPlayer.PlayStateListener;
import com.talverio.util.BitmapUtil;
import com.talverio.util.ImageHelper2;
import com.talverio.util.LogUtil;
import com.talverio.util.PaperUtils;
import com.talverio.util.UploadManager;
import com.talverio.util.ViewUtils;
import com.talverio.util.WebViewHelper;
import com.talverio.view.BaseActivity;
import com.talverio.view.PreviewActivity;
import com.talverio.view.QuestionActivity;
import com.talverio.widget.GridView4ScrollView;
import com.talverio.widget.ListViewForScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * The constructor leaves this layout empty. Content appears only when setData inflates the
 * question layout and adds it as a child.
 */
public class ChildViewPagerItemView extends RelativeLayout {

	private static final String TAG = ChildViewPagerItemView.class
			.getSimpleName();
	private ScrollView scrollView;

	private WebView stemWebView;
	private ImageView mediaImageView;
	private RelativeLayout answerLayout;
	private TextView clozeMineView;
	private TextView openMineView;

	private LinearLayout optionLayout;

	private AnimationDrawable animation;
	private ListViewForScrollView imageListView;
	/**
	 * Caps the picker's selection count and sets the image count at which the add button is
	 * hidden.
	 */
	private int maxImages = 6;
	private ImageGridAdapter imageAdapter;
	/**
	 * Mirrors the child's image paths and always ends with an empty-path card, which the adapter
	 * shows as the add entry. Cards before it line up by index with the model's image_paths_adv
	 * entries.
	 */
	private ArrayList<ImageCard> imageCards;

	private ImageView micButton;
	private LinearLayout micLayout;
	private RelativeLayout micAudioLayout;
	private ImageView micAudioImage;
	private TextView micAudioText;

	private VoiceCommentAdapter voiceAdapter;
	/**
	 * Shared with voiceAdapter. It is changed in place and then the adapter is notified, so it
	 * must never be replaced by another list.
	 */
	private List<VoiceItem> voiceItems;
	private GridView4ScrollView voiceGridView;
	private AnimationDrawable voiceAnimation;
	
	private BaseActivity baseActivity;
	/**
	 * When true, options are disabled and buildAnswerArea adds the standard answer, score and
	 * comments under the question.
	 */
	private boolean answerMode;
	private boolean editable;
	/**
	 * Page-level type from the constructor, compared with 4 in shouldShowScore. The layout itself
	 * is chosen by the child's own getType().
	 */
	private int type;
	/**
	 * Host handler for mic press, mic long press and image-submit messages. Their what values are
	 * derived from baseMsg in the constructor.
	 */
	private Handler eventHandler;
	private int baseMsg;
	private int pageIndex;
	/**
	 * Passed to startActivityForResult so the host can route the picker's result back into
	 * addImages.
	 */
	private int requestCode;

	private ImageLoader imageLoader;
	private LayoutInflater inflater;

	/**
	 * Top margin for each option row and for the answer block.
	 */
	private int marginNormal;
	private int marginXsmall;
	private int contentMaxHeight;
	private int contentMinHeight;

	private BeanPaper.Children children;
	private List<BeanPaper.Items1> items1;

	/**
	 * Format string handed to PaperUtils.buildStemHtml when the score is shown in the stem.
	 */
	private String scoreFormat;

	private boolean reviewMode;
	/**
	 * Text shown in the answer block only in review mode. It is replaced by setReviewMode.
	 */
	private SpannableStringBuilder statistics = null;

	private int msgNext;

	private int msgAlt;

	private int msgSubmitImage;
	/**
	 * Receives focusMsg 200 ms after an option is picked in a type 1 child, so the host can act
	 * once the selection has settled.
	 */
	private Handler focusHandler;
	private int focusMsg;

	/**
	 * Derives message ids as fixed offsets from baseMsg. For example, baseMsg 100 gives submit
	 * image 103, mic press 106 and mic long press 107. Dimensions and the score format are read
	 * from resources once. No views exist until setData.
	 */
	public ChildViewPagerItemView(Context context, BaseActivity baseActivity,
			boolean answerMode, boolean editable, int type, Handler eventHandler,
			int baseMsg, int pageIndex, int requestCode,
			ImageLoader imageLoader, SpannableStringBuilder statistics, Handler focusHandler, int focusMsg) {
		super(context);
		this.baseActivity = baseActivity;
		this.answerMode = answerMode;
		this.editable = editable;
		this.type = type;
		this.eventHandler = eventHandler;
		this.baseMsg = baseMsg;
		this.msgNext = baseMsg + 1;
		this.msgAlt = baseMsg + 2;
		this.msgSubmitImage = baseMsg + 3;
		this.msgMicPress = baseMsg + 6;
		this.msgMicLongPress = baseMsg + 7;
		this.pageIndex = pageIndex;
		this.requestCode = requestCode;
		this.imageLoader = imageLoader;
		this.inflater = LayoutInflater.from(context);

		marginNormal = getResources().getDimensionPixelSize(
				R.dimen.margin_normal);
		marginXsmall = getResources().getDimensionPixelSize(
				R.dimen.margin_xsmall);

		contentMaxHeight = getResources().getDimensionPixelSize(
				R.dimen.question_main_content_max_h);
		contentMinHeight = getResources().getDimensionPixelSize(
				R.dimen.question_main_content_min_h);

		scoreFormat = getResources().getString(R.string.question_score_format);

		reviewMode = false;
		this.statistics = statistics;
		this.focusHandler = focusHandler;
		this.focusMsg = focusMsg;
	}

	/**
	 * Inflates the child layout and caches its views. It configures the WebView before any HTML is
	 * loaded and creates the voice adapter, then lets refreshChild fill everything. The inflated
	 * view is added to this layout only at the end.
	 */
	private void setupViews(int type) {
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.question_child_item, null);
		this.scrollView = (ScrollView) view.findViewById(R.id.question_child_scrollview);

		stemWebView = (WebView) view.findViewById(R.id.question_child_stem_webview);
		mediaImageView = (ImageView) view.findViewById(R.id.question_child_media_imageview);
		clozeMineView = (TextView) view.findViewById(R.id.question_child_cloze_mine);
		openMineView = (TextView) view.findViewById(R.id.question_child_open_mine);
		answerLayout = (RelativeLayout) view.findViewById(R.id.question_child_answer_layout);

		optionLayout = (LinearLayout) view.findViewById(R.id.question_child_option_layout);

		imageListView = (ListViewForScrollView) view.findViewById(R.id.question_child_image_listview);

		micButton = (ImageView) view.findViewById(R.id.question_child_mic_btn);
		micLayout = (LinearLayout) view.findViewById(R.id.question_child_mic_layout);
		micAudioLayout = (RelativeLayout) view.findViewById(R.id.question_child_mic_audio_layout);
		micAudioImage = (ImageView) view.findViewById(R.id.question_child_mic_audio_image);
		micAudioText = (TextView) view.findViewById(R.id.question_child_mic_audio_text);

		WebViewHelper.configureWebView(stemWebView, baseActivity);

		voiceItems = new ArrayList<VoiceItem>();
		// Must be created before refreshChild, because buildAnswerArea clears and fills voiceItems
		// and binds this adapter.
		voiceAdapter = new VoiceCommentAdapter(baseActivity, voiceItems, playingClickListener, optionClickListener);

		refreshChild();
		this.addView(view);
	}

	private ItemClickListener playingClickListener = new ItemClickListener() {

		@Override
		public void onItemClick(View view, int location) {
			if (isPlaying()) {

			}
		}

	};

	/**
	 * Click on an item of the voice adapter: asks the user to confirm, then deletes that voice
	 * item by position.
	 */
	private ItemClickListener optionClickListener = new ItemClickListener() {

		@Override
		public void onItemClick(View view, int location) {
			if (isPlaying()) {

			}
			confirmDeleteVoice(location);
		}

	};
	
	/**
	 * Handles what 1002 by scrolling to the bottom. addImages posts it instead of scrolling
	 * directly, so the scroll runs only after the current call has returned and the adapter change
	 * has been queued.
	 */
	private Handler scrollHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1002:
				scrollView.fullScroll(View.FOCUS_DOWN);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
		
	};

	/**
	 * The && terms bind before the ||. A nonzero score always shows. Otherwise the score shows
	 * only when the view is not editable, the page type is not 4 and review mode is off. Example:
	 * score 0, editable false, type 2, no review gives true; the same with editable true gives
	 * false.
	 */
	private boolean shouldShowScore(BeanPaper.Children child) {
		return child.getScore() != 0.0 || !editable && type != 4 && !reviewMode;
	}

	/**
	 * Looks only at the first resource entry, and the audio URL wins over the video URL. Example:
	 * both are HTTP URLs, so the audio tag gets the URL, the video tag gets null and the icon
	 * shows. Neither accepted by AppUtils.isHttpUrl means both tags are null and the icon is
	 * hidden. The tags are written on every call, so values from an earlier child never linger.
	 */
	private void setupMedia(ImageView mediaIcon,
			List<BeanPaper.Stem_resource_adv> stemResourceAdv) {
		int visibility = View.GONE;
		String url = null;
		String videoUrl = null;
		if (stemResourceAdv != null && !stemResourceAdv.isEmpty()) {
			BeanPaper.Stem_resource_adv advResource = stemResourceAdv.get(0);
			if (advResource != null) {
				videoUrl = advResource.getUri_video();
				url = advResource.getUri_audio();
				if (AppUtils.isHttpUrl(url)) {
					visibility = View.VISIBLE;
					videoUrl = null;
				} else if (AppUtils.isHttpUrl(videoUrl)) {
					visibility = View.VISIBLE;
					url = null;
				} else {
					url = null;
					videoUrl = null;
				}

				mediaIcon.setOnClickListener(clickListener);
			}
		}
		mediaIcon.setTag(R.id.tag_media_audio, url);
		mediaIcon.setTag(R.id.tag_media_video, videoUrl);
		mediaIcon.setVisibility(visibility);
	}

	private boolean isPlaying() {
		// Checks the shared AudioPlayer singleton, so playback from any source counts, including
		// stem audio, the mic recording or voice comments.
		return AudioPlayer.getInstance().isPlaying();
	}
	
	/**
	 * The index is captured when the dialog is built. On OK the item is looked up again through
	 * AppUtils.getItem and removed only if one is still found there.
	 */
	private void confirmDeleteVoice(final int index) {
		AlertDialog.Builder builder = AppUtils.newAlertDialogBuilder(baseActivity);
		builder.setTitle(R.string.hint);
		builder.setMessage(R.string.audio_recoder_delete_msg);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				VoiceItem voiceItem = (VoiceItem) AppUtils.getItem(voiceItems,
						index);
				if (voiceItem != null) {
					voiceItems.remove(index);
					voiceAdapter.notifyDataSetChanged();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Views are built only for a non-null child; a null child leaves this layout empty. reviewMode
	 * and answerMode are read while building, so they must be set beforehand.
	 */
	public void setData(BeanPaper.Children child, List<BeanPaper.Items1> items1) {
		this.children = child;
		this.items1 = items1;
		if (reviewMode) {
		}
		if (this.children != null) {
			setupViews(this.children.getType());
		}
	}

	public void reset() {
		
	}

	/**
	 * Removes the inflated layout and drops the model. After this, addImages, addMicVoice and
	 * clearMicVoice return early.
	 */
	public void clearChild() {
		removeAllViews();
		if (children != null) {
		}
		children = null;
	}

	public boolean isShowAddButton() {
		// The ternary's condition is the whole && expression, so the result is false until both a
		// child and an image adapter exist.
		return children != null && imageAdapter != null ? imageAdapter.isShowAddButton()
				: false;
	}

	public void addMicVoice(JsonQuesAudio.Audio_list newVoice) {
		if (children == null) {
			return;
		}
		// The user audio list holds at most one entry. Any earlier entry is passed to
		// AudioDownloadUtils.deleteRemoteFiles and then cleared before the new one is added.
		if (children.getUser_audio_list() == null) {
			children.setUser_audio_list(new ArrayList<JsonQuesAudio.Audio_list>());
		} else if (children.getUser_audio_list().isEmpty() == false) {
			AudioDownloadUtils.deleteRemoteFiles(baseActivity,
					children.getUser_audio_list());
			children.getUser_audio_list().clear();
		}
		children.getUser_audio_list().add(newVoice);
		// refreshMicView reads entry 0, which is now newVoice.
		refreshMicView();
	}
	
	/**
	 * Does nothing when no recording exists. Otherwise it deletes the remote files, empties the
	 * list and hides the playback row through refreshMicView.
	 */
	public void clearMicVoice() {
		if(children == null
				|| children.getUser_audio_list() == null
				|| children.getUser_audio_list().isEmpty() == true) {
			return;
		}
		AudioDownloadUtils.deleteRemoteFiles(baseActivity,
				children.getUser_audio_list());
		children.getUser_audio_list().clear();
		refreshMicView();
	}

	/**
	 * Called by the host with the picker's paths. The adapter refresh and the scroll to the bottom
	 * happen only if at least one path was actually added.
	 */
	public void addImages(ArrayList<String> imagePaths, boolean singleImage) {
		if (this.children == null) {
			return;
		}
		boolean dataChanged = applyImages(imagePaths, singleImage);
		if (dataChanged) {
			imageAdapter.notifyDataSetChanged();
			scrollHandler.sendEmptyMessage(1002);
		}
	}

	private BeanPaper.Children getCurrentChild() {
 		return children;
	}

	/**
	 * In single-image mode the model list is emptied and the cards are reset to just the add
	 * placeholder, so the new path replaces all earlier ones. dataChanged becomes true if any
	 * single path was added. Duplicates are filtered in addImagePath.
	 */
	private boolean applyImages(ArrayList<String> imagePaths,
			boolean singleImage) {
		boolean dataChanged = false;
		BeanPaper.Children child = getCurrentChild();
		if (child != null) {
			if (singleImage) {
				if (child.getImage_paths_adv() != null
						&& !child.getImage_paths_adv().isEmpty()) {
					child.getImage_paths_adv().clear();
				}
				imageCards.clear();
				imageCards.add(new ImageCard(""));
			}
			for (String imagePath : imagePaths) {
				boolean result = addImagePath(imagePath, child);
				dataChanged = result ? true : dataChanged;
			}
		}
		return dataChanged;
	}

	/**
	 * A path already stored as an answer_bg is skipped and returns false. position is the index of
	 * the trailing placeholder. Example: cards [x, y, ""] give imageSize 3 and position 2, so the
	 * new card becomes [x, y, new, ""] and the placeholder stays last.
	 */
	private boolean addImagePath(String path,
			BeanPaper.Children child) {
		if (child.getImage_paths_adv() != null
				&& !child.getImage_paths_adv().isEmpty()) {
			for (BeanPaper.Image_paths_adv imagePathsAdv : child
					.getImage_paths_adv()) {
				if (path.equals(imagePathsAdv.getAnswer_bg())) {
					return false;
				}
			}
		}
		int imageSize = imageCards.size();
		addImageAnswerBg(child, path);
		final int position = imageSize - 1;
		long asyncStart = System.currentTimeMillis();
		// Starts an upload only when UploadManager has no HTTP URL recorded for this path yet.
		String url = UploadManager.getInstance().getUrl(path);
		if (!AppUtils.isHttpUrl(url)) {
			// The cache file is named from the child id and the card position. The PNG branch uses
			// only its name, while the other branch hands the file to ImageHelper2.
			final File file = UploadManager.getInstance().getCacheFile(child.getId(), position, path);
			// Only the exact suffixes ".png" and ".PNG" skip the background thread; any other
			// spelling goes through ImageHelper2.uploadImage.
			boolean noCompress = path.endsWith(".png") || path.endsWith(".PNG");
			LogUtil.logError(TAG, "path:" + path + " skipCompress:" + noCompress);
			if (noCompress) {
				UploadManager.getInstance().upload(baseActivity, path, path, baseActivity.getLoginUserId(), file.getName());
			} else {
				new Thread() {
					@Override
					public void run() {
						ImageHelper2.uploadImage(baseActivity, file, path);
					}
				}.start();
			}			
		}
		// Measures only the time taken to start the upload, not the upload itself.
		long asyncSpent = System.currentTimeMillis() - asyncStart;
		LogUtil.logError(TAG, "OSS_SUBMIT_ASYNC child: " + asyncSpent + "ms");
		this.imageCards.add(position, new ImageCard(path));
		// imageSize was counted before the insert and includes the placeholder. With maxImages 6,
		// imageSize 6 means 5 images before this call and 6 now, so the add button is hidden.
		if (imageSize >= maxImages) {
			this.imageAdapter.setShowAddButton(false);
		}
		return true;
	}

	private void addImageAnswerBg(BeanPaper.Children child,
			String imagePath) {
		if (child.getImage_paths_adv() == null) {
			child.setImage_paths_adv(new ArrayList<BeanPaper.Image_paths_adv>());
		}
		BeanPaper.Image_paths_adv imgPathsAdv = new BeanPaper.Image_paths_adv();
		imgPathsAdv.setAnswer_bg(imagePath);
		child.getImage_paths_adv().add(imgPathsAdv);
	}

	/**
	 * Chooses the parts by child type. Types 1 and 2 get choice rows with ids from 2000. Types 3,
	 * 7 and 8 get the image list plus fill-in fields with ids from 4000. Type 9 gets the
	 * microphone area, and any other type gets only the image list. The answer block is built last
	 * and only in answer mode.
	 */
	private void refreshChild() {
		BeanPaper.Children child = getCurrentChild();
		if (child != null) {
			String stemHtml = PaperUtils.buildStemHtml(null, child, false,
					shouldShowScore(child), scoreFormat);
			// An empty stem leaves the WebView in its inflated visibility with nothing loaded.
			if (!TextUtils.isEmpty(stemHtml)) {
				PaperUtils.loadHtml(stemWebView, stemHtml);
				stemWebView.setVisibility(View.VISIBLE);
			}

			setupMedia(mediaImageView, child.getStem_resource_adv());

			switch (child.getType()) {
			case 1:
			case 2:
				buildOptions(child.getOptions(), child.getShow_right_wrong(),
						optionLayout, 2000);
				break;
			case 3:
			case 8:
				setOpenChildInfo(child);
				buildAdvOptions(child.getOptions_adv(), optionLayout,
						4000, false);
				break;
			case 7:
				setOpenChildInfo(child);
				buildAdvOptions(child.getOptions_adv(), optionLayout,
						4000, false);
				break;
			case 9:
				showMicMode();
				break;
			default:
				setOpenChildInfo(child);
				break;
			}
			
			if (answerMode) {
				buildAnswerArea(child, clozeMineView, openMineView,
						answerLayout);
			}
		}
	}
	
	/**
	 * Long press on the recorded audio stops playback and asks the host, through msgMicLongPress
	 * with arg1 1, to act on the recording. Returning true consumes the event, so no click
	 * follows.
	 */
	private OnLongClickListener micLongClickListener = new OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			switch(v.getId()) {
			case R.id.question_child_mic_audio_layout:
					stopPlaying();
					Message msg = eventHandler.obtainMessage(msgMicLongPress, 1, 0);
					eventHandler.sendMessage(msg);
					break;
			}
			return true;
		}
	};

	/**
	 * One listener serves the media icon, the video answer link, the mic button, the mic playback
	 * row and the option rows. Option rows have ids counted from 2000, so they fall to the default
	 * branch.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.question_child_media_imageview:
				toggleMedia(v, v.getId());
				break;
			case R.id.question_answer_text_content:
			case R.id.question_answer_video_content:
				String videoPath = (String) v
						.getTag(R.id.tag_media_video);
				if (!TextUtils.isEmpty(videoPath)) {
					PreviewActivity.start(baseActivity, videoPath);
				}
				break;
			case R.id.question_child_mic_btn:
				// The host handles recording; it later calls addMicVoice with the result.
				Message msg = eventHandler.obtainMessage(msgMicPress, 1, 0);
				eventHandler.sendMessage(msg);
				break;
			case R.id.question_child_mic_audio_layout:
				toggleMic(v, v.getId());
				break;
			default:
				selectOption(children, optionLayout, v, true);
			}
		}

	};

	private ItemClickListener imageClickListener = new ItemClickListener() {

		@Override
		public void onItemClick(View view, int position) {
			// Guards both the empty list and a position outside it.
			if (imageCards == null || imageCards.isEmpty()) {
				return;
			}
			int count = imageCards.size();
			if (position < 0 || position >= count) {
				return;
			}
			// the last card is the "add image" entry
			if (position == count - 1) {
				openImagePicker(true, imageCards);
				return;
			}
			if (children == null) {
				return;
			}
			switch (view.getId()) {
			case R.id.submit_item_image_layout: {
				ImageView iconView = (ImageView) view
						.findViewById(R.id.submit_imageview);
				if (iconView == null) {
					break;
				}
				ImageView iconViewFore = (ImageView) view
						.findViewById(R.id.submit_imageview_fore);
				// The foreground overlay counts only while it is visible. When it is visible, both
				// layers are merged into one bitmap.
				Drawable iconBg = iconView.getDrawable();
				Drawable iconFg = iconViewFore != null
						&& iconViewFore.getVisibility() == View.VISIBLE ? iconViewFore
						.getDrawable() : null;
				if (iconBg != null) {
					Bitmap iconBmp = null;
					if (iconFg != null) {
						iconBmp = BitmapUtil.combineDrawables(iconBg, iconFg);
					} else {
						iconBmp = ((BitmapDrawable) iconBg).getBitmap();
					}
					if (iconBmp != null) {
						// Drops any bitmap not yet handled, so rapid taps deliver only the latest
						// one.
						eventHandler.removeMessages(msgSubmitImage);
						Message msg = eventHandler.obtainMessage(
								msgSubmitImage, iconBmp);
						eventHandler.sendMessage(msg);
					}
				}
			}
				break;
			case R.id.submit_image_del_btn: {
				if (children.getImage_paths_adv() != null
						&& children.getImage_paths_adv().isEmpty() == false) {
					BeanPaper.Image_paths_adv imgPathsAdv 
						= children.getImage_paths_adv().remove(position);
					if (imgPathsAdv != null
							&& TextUtils.isEmpty(imgPathsAdv.getAnswer_bg()) == false) {
						// Deletion target order: answer_bg if it is an HTTP URL, else
						// answer_bg_url if it is an HTTP URL, else answer_bg as a local path.
						if (AppUtils.isHttpUrl(imgPathsAdv
								.getAnswer_bg())) {
							UploadManager.getInstance().deleteObject(baseActivity,
									imgPathsAdv.getAnswer_bg());
						} else if (AppUtils.isHttpUrl(imgPathsAdv.answer_bg_url)) {
							LogUtil.logError(TAG, "childe delete answer_bg_url");
							UploadManager.getInstance().deleteObject(baseActivity,
									imgPathsAdv.answer_bg_url);
						} else {
							UploadManager.getInstance().delete(baseActivity,
									imgPathsAdv.getAnswer_bg());
						}
					}
				}
				imageCards.remove(position);
				// Removing any image brings the add button back, since the count is now below the
				// cap.
				imageAdapter.setShowAddButton(true);
				imageAdapter.notifyDataSetChanged();
			}
				break;
			}
		}

	};

	/**
	 * Type 1 is exclusive: each row is selected only if its id matches the tapped view, and its
	 * option model is updated to match. Example: rows 2000 to 2003, tap 2002, and only 2002 ends
	 * up selected. Every other type toggles just the tapped row.
	 */
	private void selectOption(BeanPaper.Children child,
			LinearLayout optionLayout, View view, boolean needFocus) {
		boolean marked = false;
		if (child.getType() == 1) {
			int count = optionLayout.getChildCount();
			for (int i = 0; i < count; i++) {
				View sound = optionLayout.getChildAt(i);
				marked = view.getId() == sound.getId();
				sound.setSelected(marked);
				BeanPaper.Options option = (BeanPaper.Options) sound
						.getTag();
				if (option != null) {
					option.setIs_selected(marked);
				}
			}
			if (needFocus) {
				// Removing the pending message first means repeated taps produce only one focus
				// message, 200 ms after the last tap.
				focusHandler.removeMessages(focusMsg);
				focusHandler.sendEmptyMessageDelayed(focusMsg, 200);
			}
		} else {
			marked = !view.isSelected();
			view.setSelected(marked);
			BeanPaper.Options option = (BeanPaper.Options) view
					.getTag();
			if (option != null) {
				option.setIs_selected(marked);
			}
		}
	}

	/**
	 * Reads the audio URL that setupMedia stored. When anything is playing the tap only stops it.
	 * Otherwise voice-comment playback is stopped before the stem audio starts.
	 */
	private void toggleMedia(View v, int viewId) {
		String imageUrl = (String) v.getTag(R.id.tag_media_audio);
		if (AppUtils.isHttpUrl(imageUrl)) {
			if (isPlaying()) {
				stopPlaying();
			} else {
				stopVoice();
				playMedia(imageUrl, viewId);
			}
		}
	}
	
	/**
	 * Works like toggleMedia but uses the first recorded user audio, and only when its URL is an
	 * HTTP URL.
	 */
	private void toggleMic(View v, int viewId) {
		JsonQuesAudio.Audio_list audioListItem = getMicVoice();
		if (audioListItem != null && AppUtils.isHttpUrl(audioListItem.getUrl())) {
			if (isPlaying()) {
				stopPlaying();
			} else {
				if(voiceAdapter != null) {
					voiceAdapter.stopVoice();
				}
				playVoice(audioListItem.getUrl(), viewId);
			}
		}		
	}
	
	/**
	 * The animation is dropped rather than just stopped, so the next start reloads a fresh
	 * drawable. The static play icon is put back.
	 */
	private void resetMediaAnim() {
		if (animation != null) {
			if (animation.isRunning()) {
				animation.stop();
			}
			animation = null;
		}
		mediaImageView.setImageResource(R.drawable.question_play_selector);
	}

	/**
	 * Loads the animation-list drawable only on the first start and makes it loop until
	 * resetMediaAnim.
	 */
	private void startMediaAnim(ImageView icon) {
		if (animation == null) {
			icon.setImageResource(R.drawable.play_list);
			animation = (AnimationDrawable) icon
					.getDrawable();
			animation.setOneShot(false);
		}
		if (!animation.isRunning()) {
			animation.start();
		}
	}
	
	private void resetVoiceAnim() {
		if (voiceAnimation != null) {
			if (voiceAnimation.isRunning()) {
				voiceAnimation.stop();
			}
			voiceAnimation = null;
		}
		micAudioImage.setImageResource(R.drawable.icon_student_yuyin_03);
	}

	/**
	 * Same pattern as startMediaAnim, for the mic playback icon.
	 */
	private void startVoiceAnim(ImageView icon) {
		if (voiceAnimation == null) {
			icon.setImageResource(R.drawable.question_answer_play_list);
			voiceAnimation = (AnimationDrawable) icon
					.getDrawable();
			voiceAnimation.setOneShot(false);
		}
		if (!voiceAnimation.isRunning()) {
			voiceAnimation.start();
		}
	}

	/**
	 * When play is accepted the row is disabled, blocking repeat taps until the player reports a
	 * state. The listener re-enables it for both states and switches the animation.
	 */
	public void playVoice(String url, int viewId) {
		boolean result = AudioPlayer.getInstance().play(url, new PlayStateListener() {
			
			@Override
			public void onStateChanged(boolean isPlaying) {
				if (isPlaying) {
					startVoiceAnim(micAudioImage);
					micAudioLayout.setEnabled(true);
				} else {
					resetVoiceAnim();
					micAudioLayout.setEnabled(true);
				}
			}
		});
		if(result) {
			micAudioLayout.setEnabled(false);
		}
	}
	
	/**
	 * Same as playVoice, but drives the stem media icon and its animation.
	 */
	public void playMedia(String url, int viewId) {
		boolean result = AudioPlayer.getInstance().play(url, new PlayStateListener() {
			
			@Override
			public void onStateChanged(boolean isPlaying) {
				if (isPlaying) {
					startMediaAnim(mediaImageView);
					mediaImageView.setEnabled(true);
				} else {
					resetMediaAnim();
					mediaImageView.setEnabled(true);
				}
			}
		});
		if(result) {
			mediaImageView.setEnabled(false);
		}
	}

	/**
	 * Releases the shared player, so any source stops. Only the stem media icon's animation and
	 * enabled state are reset here.
	 */
	public void stopPlaying() {
		AudioPlayer.getInstance().release();
		resetMediaAnim();
		mediaImageView.setEnabled(true);
	}
	
	public void stopVoice() {
		if(voiceAdapter != null) {
			voiceAdapter.stopVoice();
		}
	}

	/**
	 * Rebuilds the choice rows from scratch. For this view's option layout it also detaches and
	 * empties the image list, so choice children show no images. Each row gets the next id from
	 * viewId and keeps its option model as its tag, which selectOption reads back.
	 */
	private void buildOptions(
			List<BeanPaper.Options> listOptions,
			boolean rightWrong, LinearLayout optionLayout, int viewId) {
		if (optionLayout.getChildCount() > 0) {
			optionLayout.removeAllViews();
		}
		if (optionLayout.getId() == R.id.question_child_option_layout) {
			imageListView.setAdapter(null);
			if (imageCards != null && !imageCards.isEmpty()) {
				imageCards.clear();
			}
		}
		if (listOptions != null && !listOptions.isEmpty()) {
			for (BeanPaper.Options options : listOptions) {
				RelativeLayout option = (RelativeLayout) inflater.inflate(
						R.layout.question_option_layout, null);
				if (option != null) {
					option.setId(viewId++);
					option.setTag(options);
					TextView label = (TextView) option
							.findViewById(R.id.question_option_label);
					TextView content = (TextView) option
							.findViewById(R.id.question_option_content);
					ImageView result = (ImageView) option
							.findViewById(R.id.question_option_result);
					label.setText(options.getName());
					PaperUtils.setHtmlText(content, options.getOption_text(),
							imageLoader);
					result.setVisibility(View.INVISIBLE);
					// In answer mode rows are read-only. Both branches select exactly the rows the
					// user chose. A chosen wrong option also shows its result icon, and only when
					// rightWrong is set.
					if (answerMode) {
						option.setEnabled(false);
						if (options.getIs_selected() && !options.getIs_correct()) {
							option.setSelected(true);
							if (rightWrong) {
								result.setVisibility(View.VISIBLE);
							}
						} else {
							option.setSelected(options.getIs_selected());
						}
					} else if (editable) {
						option.setEnabled(true);
						option.setSelected(options.getIs_selected());
						option.setClickable(true);
						option.setOnClickListener(clickListener);
					} else {
						option.setSelected(options.getIs_selected());
					}
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					params.topMargin = marginNormal;
					optionLayout.addView(option, params);
				}
			}
			// The layout is shown only when at least one option exists; otherwise it keeps its
			// inflated visibility.
			optionLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds editable fill-in rows. Called with answerableImage false, it leaves the image list
	 * alone. In review mode with answer mode on it adds no rows at all.
	 */
	private void buildAdvOptions(
			List<BeanPaper.Options_adv> listOptions,
			LinearLayout optionLayout, int viewId, boolean answerableImage) {
		if (optionLayout.getChildCount() > 0) {
			optionLayout.removeAllViews();
		}
		if (answerableImage
				&& optionLayout.getId() == R.id.question_child_option_layout) {
			imageListView.setAdapter(null);
			if (imageCards != null && !imageCards.isEmpty()) {
				imageCards.clear();
			}
		}
		if (answerMode && reviewMode) {
			return;
		}
		if (listOptions != null && !listOptions.isEmpty()) {
			// Counts only rows actually inflated, so the labels stay consecutive.
			int i = 0;
			for (BeanPaper.Options_adv options : listOptions) {
				RelativeLayout option = (RelativeLayout) inflater.inflate(
						R.layout.question_option_adv_layout, null);
				if (option != null) {
					option.setId(viewId++);
					option.setTag(options);
					EditText answerView = (EditText) option
							.findViewById(R.id.question_option_adv_content);
					TextView numberView = (TextView) option
							.findViewById(R.id.question_option_adv_number);
					numberView.setText(PaperUtils.getOptionLabel(baseActivity, i));
					answerView.setCursorVisible(true);
					if (!TextUtils.isEmpty(options.getAnswer_standard())) {
						// The input is capped at three times the standard answer's length.
						// Example: a standard answer of 3 characters allows 9 characters.
						int maxLength = options.getAnswer_standard().length();
						if (maxLength > 0) {
							answerView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
									maxLength * 3) });
						}
					}
					String answerText = AssignmentJsonUtil.getUserAnsweredText(options);
					if (!TextUtils.isEmpty(answerText)) {
						answerView.setText(answerText);
					} else {
						answerView.setText("");
					}
					// Fields are editable only outside answer mode and only when editable is set,
					// with the cursor placed at the end of any earlier answer.
					if (!answerMode && editable) {
						option.setEnabled(true);
						answerView.setFocusable(true);
						answerView.setSingleLine(true);
						answerView.setSingleLine(false);
						ViewUtils.moveSpannableCursorToEnd(answerView);
					} else {
						option.setEnabled(false);
						answerView.setFocusable(false);
						answerView.setText(answerText);
						answerView.setSingleLine(false);
					}
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					params.topMargin = marginNormal;
					optionLayout.addView(option, params);
					i++;
				}
			}
			optionLayout.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * what value baseMsg + 7, sent on a long press of the mic playback row.
	 */
	private int msgMicLongPress;

	/**
	 * Rebuilds the image cards from the model's image paths with their correct overlay and
	 * rotation, then appends the placeholder. The add button shows only when editable and fewer
	 * than maxImages images exist, and never for type 3. Example: 4 images shows it, 6 hides it.
	 * Delete buttons follow editable.
	 */
	private void setOpenChildInfo(BeanPaper.Children child) {
		if (optionLayout.getChildCount() > 0) {
			optionLayout.removeAllViews();
		}
		imageListView.setAdapter(null);
		if (imageCards != null && !imageCards.isEmpty()) {
			imageCards.clear();
		}
		// A fresh list is used, so an adapter from an earlier build no longer shares it with this
		// view.
		imageCards = new ArrayList<ImageCard>();
		if (child.getImage_paths_adv() != null
				&& !child.getImage_paths_adv().isEmpty()) {
			for (BeanPaper.Image_paths_adv imagePath : child
					.getImage_paths_adv()) {
				String path = PaperUtils.getImagePath(imagePath);
				imageCards
						.add(new ImageCard(path, imagePath.getCorrect_fg(),
								imagePath.getDegree()));
			}
		}
		boolean needFootDisplay = editable && imageCards.size() < maxImages;
		if (3 == child.getType()) {
			needFootDisplay = false;
		}
		imageCards.add(new ImageCard(""));
		imageAdapter = new ImageGridAdapter(getContext(), imageCards,
				imageLoader, R.layout.image_answer_item,
				R.string.question_action_add_image);
		
		String urlSuffix = "";
		// Only a QuestionActivity host supplies a URL suffix; any other host uses an empty one.
		if(baseActivity instanceof QuestionActivity) {
			urlSuffix = ((QuestionActivity)baseActivity).getUrlSuffix();
		}
		imageAdapter.setUrlSuffix(urlSuffix);
		imageAdapter.setShowAddButton(needFootDisplay);
		imageAdapter.setShowDelete(editable); // image delete button
		imageAdapter.setListener(imageClickListener);
		imageListView.setAdapter(imageAdapter);
		imageListView.setVisibility(VISIBLE);
	}

	/**
	 * Requires children to be non-null. Returns the first recorded audio, or null when the list is
	 * missing or empty.
	 */
	private JsonQuesAudio.Audio_list getMicVoice() {
		return children.getUser_audio_list() != null && children.getUser_audio_list().isEmpty() == false ? (JsonQuesAudio.Audio_list) children.getUser_audio_list().get(0) : null;
	}

	/**
	 * The playback row shows the duration only for an entry with an HTTP URL. The mic area itself
	 * is made visible either way.
	 */
	private void refreshMicView() {
		JsonQuesAudio.Audio_list audioListItem = getMicVoice();
		if (audioListItem != null && AppUtils.isHttpUrl(audioListItem.getUrl())) {
			micAudioText.setText(AppUtils.formatQuoteSuffix(audioListItem.getDuration()));
			micAudioLayout.setVisibility(View.VISIBLE);
		} else {
			micAudioLayout.setVisibility(View.GONE);
		}
		micLayout.setVisibility(View.VISIBLE);
	}
	private int msgMicPress;

	/**
	 * Hides the text, option and image areas. The record button shows only when editable and
	 * outside answer mode, but a recording can still be played.
	 */
	private void showMicMode() {
		clozeMineView.setVisibility(View.GONE);
		openMineView.setVisibility(View.GONE);
		optionLayout.setVisibility(View.GONE);
		imageListView.setVisibility(View.GONE);
		micButton.setOnClickListener(clickListener);
		micAudioLayout.setOnClickListener(clickListener);
		micAudioLayout.setOnLongClickListener(micLongClickListener);
		if (!answerMode && editable) {
			micButton.setVisibility(View.VISIBLE);
		} else {
			micButton.setVisibility(View.GONE);
		}
		refreshMicView();		
	}

	/**
	 * Sets the answer flags by type. Type 7 sets both text and standard, and the check after the
	 * visibilities then hides openMineView, so type 7 shows the same mine views as 3 and 8. Choice
	 * types show the correct and chosen option names; every other type shows standard and
	 * reference HTML. Review mode then hides the personal parts and adds the statistics.
	 */
	private void buildAnswerArea(BeanPaper.Children child,
			TextView clozeMineView, TextView openMineView,
			RelativeLayout answerLayout) {
		if (answerLayout.getChildCount() > 0) {
			answerLayout.removeAllViews();
		}
		boolean standardAnswer = false, selectAnswer = false, textAnswer = false, audioAnswer = false;
		switch (child.getType()) {
		case 1:
		case 2:
			selectAnswer = true;
			break;
		case 3:
		case 8:
			standardAnswer = true;
			break;
		case 7:
			textAnswer = true;
			standardAnswer = true;
			break;
		case 9:
			audioAnswer = true;
			break;
		default:
			textAnswer = true;
			break;
		}

		openMineView.setVisibility(textAnswer ? View.VISIBLE : View.GONE);
		clozeMineView
				.setVisibility(standardAnswer || audioAnswer ? View.VISIBLE
						: View.GONE);
		if (textAnswer && standardAnswer) {
			openMineView.setVisibility(View.GONE);
		}

		LinearLayout answer = (LinearLayout) inflater.inflate(
				R.layout.question_answer_layout, null);
		if (answer != null) {
			if (selectAnswer) { // is choice answer
				TextView standardText = (TextView) answer
						.findViewById(R.id.question_answer_layout_standard_text);
				standardText.setText(R.string.question_answer_standard);
				standardText.append(PaperUtils.getCorrectOptionNames(child));
				answer.findViewById(
						R.id.question_answer_layout_option_answer_standard_layout)
						.setVisibility(View.VISIBLE);
				answer.findViewById(
						R.id.question_answer_layout_open_answer_standard_layout)
						.setVisibility(View.GONE);
				((TextView) answer.findViewById(R.id.question_answer_option_mine_content)).setText(PaperUtils.getSelectedOptionNames(child));
			} else { // is text answer
				String answerHtml = PaperUtils.buildAnswerHtml(baseActivity,
						child.getAnswer_standard());
				if (!TextUtils.isEmpty(answerHtml)) {
					TextView standardText = (TextView) answer
							.findViewById(R.id.question_answer_standard_content);
					PaperUtils.setHtmlText(standardText, answerHtml, imageLoader);
					standardText.setVisibility(View.VISIBLE);
					answer.findViewById(R.id.question_answer_standard_label)
							.setVisibility(View.VISIBLE);
				} else {
					answer.findViewById(R.id.question_answer_standard_label)
							.setVisibility(View.GONE);
					answer.findViewById(R.id.question_answer_standard_content)
							.setVisibility(View.GONE);
				}
				String answerReferenceHtml = PaperUtils.buildAnswerHtml(
						baseActivity, child.getAnswer_reference());
				PaperUtils.showHtmlBlock(baseActivity, answerReferenceHtml,
						answer, R.id.question_answer_reference_label,
						R.id.question_answer_reference_content,
						R.id.question_answer_reference_content_webview);
				answer.findViewById(
						R.id.question_answer_layout_option_answer_standard_layout)
						.setVisibility(View.GONE);
				answer.findViewById(R.id.question_answer_option_mine_layout)
						.setVisibility(View.GONE);
			}
			
			TextView scoreText = (TextView) answer
					.findViewById(R.id.question_answer_score_content);
			// The score is converted to text, then blanked when the model says the earned score is
			// hidden.
			scoreText.setText("" + PaperUtils.getGotScore(child));
			if (!child.getShow_score_got()) {
				scoreText.setText("");
			}

			{ // text
				TextView replyText = (TextView) answer
						.findViewById(R.id.question_answer_text_content);
				replyText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				replyText.setEnabled(false);
			}
			if (!TextUtils.isEmpty(child.getReslove_text())) {
				TextView replyText = (TextView) answer
						.findViewById(R.id.question_answer_text_content);

				PaperUtils.setHtmlText(replyText, child.getReslove_text(),
						imageLoader);
				replyText.setVisibility(View.VISIBLE);
				answer.findViewById(R.id.question_answer_text_layout)
						.setVisibility(View.VISIBLE);

				TextView textLabel = (TextView) answer
						.findViewById(R.id.question_answer_text_label);
				// The label says audio text only for this view's own answer layout and only when
				// the stem media icon is visible.
				boolean isSoundChoice = R.id.question_child_answer_layout == answerLayout
						.getId() ? mediaImageView.getVisibility() == View.VISIBLE
						: false;
				if (isSoundChoice) {
					textLabel
							.setText(R.string.question_answer_audio_text);
				} else {
					textLabel.setText(R.string.question_answer_text);
				}
				textLabel.setVisibility(View.VISIBLE);
			} else {
				answer.findViewById(R.id.question_answer_text_content)
						.setVisibility(View.GONE);
				answer.findViewById(R.id.question_answer_text_label)
						.setVisibility(View.GONE);
			}

			{ // video
				String videoFile = child.getReslove_video();
				if (!TextUtils.isEmpty(videoFile)
						&& PreviewActivity.isVideoFile(videoFile)) {
					TextView videoText = (TextView) answer
							.findViewById(R.id.question_answer_video_content);
					videoText.setTag(R.id.tag_media_video, videoFile);
					videoText.setOnClickListener(clickListener);
					videoText.setEnabled(true);
					answer.findViewById(
							R.id.question_answer_video_layout).setVisibility(
							View.VISIBLE);
				} else {
					answer.findViewById(
							R.id.question_answer_video_layout).setVisibility(
							View.GONE);
				}
			}

			if (!TextUtils.isEmpty(child.getTeacher_comment())) {
				TextView teacherContent = (TextView) answer
						.findViewById(R.id.question_answer_teacher_content);
				PaperUtils.setHtmlText(teacherContent, child.getTeacher_comment(),
						imageLoader);
			}

			if (reviewMode) {
				clozeMineView.setVisibility(View.GONE);
				openMineView.setVisibility(View.GONE);
				answer.findViewById(R.id.question_answer_option_mine_layout).setVisibility(View.GONE);
				answer.findViewById(R.id.question_answer_score_layout).setVisibility(View.GONE);
				answer.findViewById(R.id.question_answer_teacher_layout).setVisibility(View.GONE);
				if(this.statistics != null) {
					TextView statisticsView = (TextView)(answer.findViewById(R.id.question_answer_statictisc_content));
					if(statisticsView != null) {
						statisticsView.setText(this.statistics);
						statisticsView.setVisibility(View.VISIBLE);
					}
				}
			}

			// Emptied on every rebuild, so teacher audio is never listed twice.
			if (!voiceItems.isEmpty()) {
				voiceItems.clear();
				voiceAdapter.notifyDataSetChanged();
			}
			if (hasTeacherAudio(child)) {
				for (JsonAudioRecord json : child.getTeacher_correct_audio_list()) {
					VoiceItem voiceItem = new VoiceItem();
					voiceItem.setDuration(json.getDuration());
					voiceItem.setUrl(json.getUrl());
					voiceItems.add(voiceItem);
				}

				voiceGridView = (GridView4ScrollView) answer
						.findViewById(R.id.question_answer_voice_view_gridview);
				// No long-click listener is passed to the adapter for teacher audio.
				voiceAdapter.setLongClickListener(null);
				voiceGridView.setAdapter(voiceAdapter);
				voiceAdapter.notifyDataSetChanged();
				answer.findViewById(
						R.id.question_answer_voice_browse_layout)
						.setVisibility(View.VISIBLE);
			}

			// The answer block sits below earlier content with the normal top margin.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.topMargin = marginNormal;
			answerLayout.addView(answer, params);
		}
	}

	private boolean hasTeacherAudio(BeanPaper.Children child) {
		return child.getTeacher_correct_audio_list() != null && !child.getTeacher_correct_audio_list().isEmpty();
	}

	/**
	 * Opens the multi-image picker with the camera enabled, at most maxImages selections, count
	 * mode 1, and the current paths preselected. The result reaches the host activity under
	 * requestCode.
	 */
	private void openImagePicker(boolean editableImage,
			ArrayList<ImageCard> currentImages) {
		ArrayList<String> selectedImages;
		Intent intent = new Intent(baseActivity, MultiImageSelectorActivity.class);
		intent.putExtra("show_camera", true);
		intent.putExtra("max_select_count",
				maxImages);
		intent.putExtra("select_count_mode",
				1);
		// The placeholder card is passed along too; AppUtils.getImagePaths builds the preselection
		// list from the cards.
		selectedImages = AppUtils.getImagePaths(currentImages);
		if (selectedImages != null && selectedImages.size() > 0) {
			intent.putExtra("default_list",
					selectedImages);
		}
		baseActivity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Only stores the values. They take effect when the views are next built by setData.
	 */
	public void setReviewMode(boolean reviewMode, SpannableStringBuilder statistics) {
		this.reviewMode = reviewMode;
		this.statistics = statistics;
	}

	/**
	 * Only stores the flag; buildOptions, buildAdvOptions and refreshChild read it on the next
	 * setData.
	 */
	public void setAnswerMode(boolean answerMode) {
		this.answerMode = answerMode;
	}
	
}
