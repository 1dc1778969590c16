/*
 * Lets the user pick or photograph images for one task, shows them in a list that ends with an
 * add-button row, and uploads them. The task arrives as JSON in the launch intent, and its
 * answer_paper_total caps how many images the picker and the list accept. The save, preview and
 * submit buttons run submitCards, which may first ask for confirmation. uploadImages then
 * compresses and uploads each file on a worker thread and posts message 1003 with the uploaded
 * URLs as JSON. handleCustomMessage either opens QuestionActivity for a preview or calls
 * submitToServer, whose success finishes the activity with a task status result.
 */
package com.talverio.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.talverio.R;
import com.talverio.adapter.ImageGridAdapter;
import com.talverio.bean.BaseRet;
import com.talverio.bean.BeanTask;
import com.talverio.bean.ImageCard;
import com.talverio.bean.JsonSubmitDTKImage;
import com.talverio.bean.ResponseBean;
import com.talverio.listener.ItemClickListener;
import com.talverio.net.ApiRequests;
import com.talverio.net.RequestParams;
import com.talverio.net.ResponseCallback;
import com.talverio.photoview.PhotoViewAttacher;
import com.talverio.util.AppUtils;
import com.talverio.util.AssignmentJsonUtil;
import com.talverio.util.AudioDownloadUtils;
import com.talverio.util.BitmapUtil;
import com.talverio.util.LogUtil;
import com.talverio.util.StorageUtils;
import com.talverio.util.TextFormatUtils;
import com.talverio.util.ViewUtils;
import com.talverio.util.imagecache.BitmapLruCache;

import java.io.File;
import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

public class SubmitActivity extends BaseActivity {

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    /**
     * Parsed from the KEY_STR_DATA extra in initOthers; its id and paper id are used by the
     * upload, preview and result paths.
     */
    private BeanTask.Tasks task;
    /**
     * Upper bound on selected images, taken from the task's answer_paper_total; it stays 1 when no
     * task JSON is supplied.
     */
    private int maxCount = 1;

    private RelativeLayout previewLayout;
    private PhotoViewAttacher photoViewAttacher;

    private ListView listView;
    /**
     * Image rows followed by one placeholder card with an empty path, which always sits last and
     * renders the add button; the code treats index size()-1 as that placeholder and size()-1 as
     * the image count.
     */
    private ArrayList<ImageCard> imageCards;
    private ImageGridAdapter adapter;
    /**
     * Paths last handed to or returned from the picker; after cropping, onActivityResult reads
     * index 0 of this list again, so it must still hold the picker result when request 3 returns.
     */
    private ArrayList<String> selectedPaths;
    /**
     * Set by startCrop to the URI that the crop activity works on; request 3 only proceeds when it
     * is non-null.
     */
    private Uri cropUri;
    private ImageView previewImage;

    /**
     * Runs handler messages posted by this class: 1001 scrolls to the last row, 1002 merges parse
     * info into a card, and 1003 carries the uploaded-image JSON with arg1 as the save flag and
     * arg2 as the preview flag. It returns false for any other code, so that message is left
     * unhandled here.
     */
    @Override
    protected boolean handleCustomMessage(Message msg) {

        boolean rtn = true;
        switch (msg.what) {

            case 1001:
                // Scrolls to the placeholder row so the add button is in view after the list is
                // rebuilt.
                listView.setSelection(imageCards.size() - 1);
                break;

            case 1002:
                ImageCard card = (ImageCard) msg.obj;
                updateCardInfo(card);
                break;

            case 1003:
                // Preview path: the locally stored item for this task is removed and the JSON is
                // handed to QuestionActivity instead of being posted to the server.
                if (1 == msg.arg2) {
                    removeItem(task.getId());
                    QuestionActivity.startTaskPaper(this, 2, task.getId(), task.getPaper_id(), (String) msg.obj);
                    setProgressVisible(false);
                } else {
                    boolean save = 1 == msg.arg1;
                    submitToServer(save, (String) msg.obj);
                }
                break;

            default:
                rtn = false;
        }

        return rtn;
    }

    @Override
    protected void onDestroy() {
        // Stops the Volley queue created in initOthers so no image requests complete after the
        // activity is gone.
        requestQueue.stop();

        if ((null != imageCards) && !imageCards.isEmpty()) {
            imageCards.clear();
        }

        // The attacher hooks listeners onto previewImage; cleanup releases them before the view
        // goes away.
        if (photoViewAttacher != null) {
            photoViewAttacher.cleanup();
            photoViewAttacher = null;
        }

        super.onDestroy();
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_submit);
    }

    @Override
    protected boolean isFullScreen() {
        // Besides answering true, this sets the status bar colour as a side effect each time it is
        // called.
        AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
        return true;
    }

    @Override
    protected void initData() {

        listView = (ListView) findViewById(R.id.submit_image_listview);

        previewImage = (ImageView) findViewById(R.id.photo_scale_imageview);
        // The preview container is taken as the image view's direct parent, so the layout must
        // nest photo_scale_imageview directly inside a RelativeLayout for this cast to hold.
        previewLayout = (RelativeLayout) previewImage.getParent();

        ViewUtils.setVisible(this, R.id.title_layout, true);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initOthers() {

        // The image loader shares this queue, caches bitmaps in a BitmapLruCache and is passed to
        // the adapter below.
        requestQueue = Volley.newRequestQueue(this);
        imageLoader = new ImageLoader(requestQueue, new BitmapLruCache());

        Intent intent = getIntent();
        if (null != intent) {
            String data = intent.getStringExtra("KEY_STR_DATA");
            if (!TextUtils.isEmpty(data)) {
                task = new Gson().fromJson(data, BeanTask.Tasks.class);
                if (null != task) {
                    maxCount = task.getAnswer_paper_total();
                }
            }
        }

        titleMainText.setText(R.string.submit_title);
        titleLeftText.setVisibility(View.VISIBLE);

        imageCards = new ArrayList<>();
        // Seeds the list with only the placeholder card, so the add button shows before any image
        // is chosen.
        imageCards.add(new ImageCard(""));
        adapter = new ImageGridAdapter(this, imageCards, imageLoader,
                R.layout.image_answer_item, R.string.submit_add_btn);
        adapter.setListener(itemClickListener);
        listView.setAdapter(adapter);

        // The picker opens straight away on entry; its result arrives in onActivityResult under
        // request code 1.
        openImagePicker();
    }

    @Override
    protected void onRequestSuccess(int what, ResponseBean response) {

    }

    @Override
    protected void onRequestFailure(int what, ResponseBean response) {

    }

    @Override
    public void onBackPressed() {

        // Back first closes an open preview; while progressLayout is visible, back is ignored.
        if (previewLayout.getVisibility() == View.VISIBLE) {

            // Clearing the bitmap drops the preview's reference to the bitmap taken from the list
            // row.
            previewImage.setImageBitmap(null);
            previewLayout.setVisibility(View.GONE);

        } else if (progressLayout.getVisibility() != View.VISIBLE) {

            super.onBackPressed();
        }
    }

    private void startCrop(Uri uri, int requestCode) {

        Intent intent = new Intent("com.android.camera.action.CROP");

        if (Build.VERSION.SDK_INT >= 24) {
            File picture = new File(uri.getPath());
            cropUri = FileProvider.getUriForFile(this,
                    "com.talverio.fileprovider",
                    picture);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            cropUri = uri;
        }

        // The crop app reads from cropUri and is also given it as the output extra, so its result
        // is written back to the picked file.
        intent.setDataAndType(cropUri, "image/*");

        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 38);
        intent.putExtra("aspectY", 55);
        intent.putExtra("outputX", 884);
        intent.putExtra("outputY", 1280);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("output", cropUri);
        // With return-data false, no bitmap comes back in the result Intent; only the file behind
        // cropUri holds the crop.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);

        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // Picker result: camera_result marks a freshly taken photo, which is cropped first
            // under request 3; a gallery selection rebuilds the cards at once.
            case 1:
                if ((resultCode == RESULT_OK) && (data != null)) {

                    selectedPaths = data.getStringArrayListExtra("select_result");
                    if ((selectedPaths != null) && !selectedPaths.isEmpty()) {

                        boolean result = data.getBooleanExtra("camera_result", false);
                        if (result) {
                            File picture = new File(selectedPaths.get(0));
                            startCrop(Uri.fromFile(picture), 3);
                        } else {
                            if (addSelectedPaths(selectedPaths)) {
                                adapter.notifyDataSetChanged();
                                // Posting 1001 defers the scroll to a later handler turn, after
                                // this notifyDataSetChanged call has returned.
                                handler.sendEmptyMessage(1001);
                            }
                        }
                    }
                }
                break;

            // Any activity started for request code 2 that returns OK counts as a finished
            // submission and reports the submitted status.
            case 2:
                if (resultCode == RESULT_OK) {
                    showToast(R.string.submit_image_card_submit_ok);
                    finishWithResult(true);
                }
                break;

            // Crop result: the cropped image sits at the path picked earlier, so the cards are
            // rebuilt from selectedPaths as left by case 1.
            case 3:
                if (null != cropUri) {

                    String path = selectedPaths.get(0);
                    if (!TextUtils.isEmpty(path)) {

                        ArrayList<String> list = new ArrayList<>();
                        list.add(path);

                        if (addSelectedPaths(selectedPaths)) {
                            adapter.notifyDataSetChanged();
                            handler.sendEmptyMessage(1001);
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
     * Inserts a card for path just before the placeholder unless a card with the same path already
     * exists, and returns whether it was added. count is the size before insertion, placeholder
     * included, so after the insert it equals the image count. With maxCount 2, the first add sees
     * count 1 and keeps the add button; the second sees count 2 and hides it.
     */
    private boolean addCard(String path) {

        boolean rtn = true;
        for (ImageCard card : imageCards) {
            // Callers must pass a non-null path; duplicates are found by exact string match, and
            // the placeholder's empty path never equals a real file path.
            if (path.equals(card.path)) {
                rtn = false;
                break;
            }
        }

        if (rtn) {

            int count = imageCards.size();
            imageCards.add(count - 1, new ImageCard(path));
            if (count >= maxCount) {
                adapter.setShowAddButton(false);
            }
        }

        return rtn;
    }

    /**
     * Replaces the whole list with the given paths, because the picker returns the full selection
     * including the pre-checked defaults. It returns true when at least one card was added; an
     * empty list leaves only the placeholder and returns false, so the caller skips the refresh.
     */
    private boolean addSelectedPaths(ArrayList<String> paths) {

        imageCards.clear();
        imageCards.add(new ImageCard(""));

        boolean rtn = false;
        for (String path : paths) {
            if (addCard(path)) {
                rtn = true;
            }
        }

        return rtn;
    }

    /**
     * Copies infolist from a message card onto the first list card with the same path; a null
     * card, an empty path or a path no longer in the list is ignored.
     */
    private void updateCardInfo(ImageCard card) {

        if ((null != card) && !TextUtils.isEmpty(card.path)) {

            for (ImageCard item : imageCards) {
                if (card.path.equals(item.path)) {
                    item.infolist = card.infolist;
                    break;
                }
            }
        }
    }

    /**
     * Each bottom button calls submitCards with confirm true. The first flag later becomes arg1 of
     * message 1003 and then finishWithResult's isSubmit, and only the submit button sets it; the
     * preview button sets the second flag.
     */
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.title_left_text:
                onBackPressed();
                break;

            case R.id.submit_btm_save_text:
                submitCards(false, false, true);
                break;

            case R.id.submit_btm_preview_text:
                submitCards(false, true, true);
                break;

            case R.id.submit_btm_submit_text:
                submitCards(true, false, true);
                break;

        }
    }

    /**
     * Returns the launch Intent itself as result data, adding the task id and a status: 2 with the
     * correcting label when submitted, otherwise 5 with the resume label. task must be non-null
     * here.
     */
    private void finishWithResult(boolean isSubmit) {

        Intent dataIntent = getIntent();
        dataIntent.putExtra("KEY_TASK_ID", task.getId());
        dataIntent.putExtra("KEY_TASK_STATUS", isSubmit ? 2 : 5);
        dataIntent.putExtra("KEY_TASK_STATUS_NAME", getString(isSubmit ? R.string.status_correcting : R.string.status_resume));

        setResult(RESULT_OK, dataIntent);
        finish();
    }

    /**
     * Handles clicks from the adapter's rows, where position indexes imageCards and the last
     * position is the placeholder.
     */
    private ItemClickListener itemClickListener
            = new ItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {

            if ((imageCards == null) || imageCards.isEmpty()) {
                return;
            }

            int total = imageCards.size();
            if ((position < 0) || (position >= total)) {
                return;
            }

            switch (view.getId()) {

                case R.id.submit_item_add_btn:
                    // The add button is honoured only on the placeholder row.
                    if (position == (total - 1)) {
                        openImagePicker();
                    }
                    break;

                case R.id.submit_image_del_btn:
                    // The placeholder cannot be deleted; after any image is removed, the add
                    // button is shown again.
                    if (position != (total - 1)) {
                        imageCards.remove(position);
                        adapter.setShowAddButton(true);
                        adapter.notifyDataSetChanged();
                    }
                    break;

                case R.id.submit_item_image_layout:
                    ImageView imgView = (ImageView) view.findViewById(R.id.submit_imageview);
                    if (imgView != null) {
                        Drawable drawable = imgView.getDrawable();
                        if (drawable != null) {
                            // The cast requires the row's ImageView to hold a BitmapDrawable,
                            // whose bitmap is then shown full size in the preview.
                            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                            if (bitmap != null) {
                                showPreview(bitmap);
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * A tap on the zoomable preview goes through onBackPressed, which hides the preview because it
     * is visible.
     */
    private PhotoViewAttacher.OnViewTapListener photoTapListener = new PhotoViewAttacher.OnViewTapListener() {
        @Override
        public void onViewTap(View view, float x, float y) {
            onBackPressed();
        }
    };

    /**
     * Removes the saved entry for taskId from the user's storage directory, and does nothing when
     * getUserDir returns null.
     */
    private void removeItem(int taskId) {

        File dir = getUserDir();
        if (dir != null) {
            StorageUtils.removeItem(dir, taskId);
        }
    }

    private void showPreview(Bitmap bitmap) {

        // Only one attacher is kept: the old one is cleaned up before a new one wraps the same
        // ImageView.
        if (photoViewAttacher != null) {
            photoViewAttacher.cleanup();
            photoViewAttacher = null;
        }

        previewImage.setImageBitmap(bitmap);

        photoViewAttacher = new PhotoViewAttacher(previewImage);
        photoViewAttacher.setOnViewTapListener(photoTapListener);

        previewLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the multi-image picker capped at maxCount and pre-selects the paths of the current
     * cards, so the returned list is the complete new selection.
     */
    private void openImagePicker() {

        int count = maxCount;
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);

        // 是否显示拍摄图片
        intent.putExtra("show_camera", true);
        // 最大可选择图片数量
        intent.putExtra("max_select_count", count);
        // 选择模式
        intent.putExtra("select_count_mode", 1);
        // 是否显示选中数量
        intent.putExtra("show_index_mode", true);
        // 默认选择图片,回填选项(支持String ArrayList)
        selectedPaths = AppUtils.getImagePaths(imageCards);
        // selectedPaths is overwritten here with the current card paths, and the picker result
        // replaces it again in onActivityResult.
        if (selectedPaths != null && selectedPaths.size() > 0) {
            intent.putExtra("default_list", selectedPaths);
        }

        startActivityForResult(intent, 1);
    }

    /**
     * Warns that fewer than maxCount images are attached; the message is the head string, then
     * maxCount, then the tail string. Confirming repeats submitCards with confirm false, which
     * skips this check and uploads.
     */
    private void confirmSubmit(final boolean save, final boolean preview) {

        String msg = getString(R.string.submit_image_card_submit_not_enough_head)
                + this.maxCount
                + getString(R.string.submit_image_card_submit_not_enough_tail);

        AppUtils.showConfirmDialog(this, R.string.hint, msg, true,
                new AppUtils.OnConfirmListener() {
                    @Override
                    public void onConfirm(boolean isOk) {
                        if (isOk) {
                            submitCards(save, preview, false);
                        }
                    }
                });
    }

    /**
     * Validates the cards and either asks for confirmation or starts the upload. cardCount
     * includes the placeholder, so cardCount <= 1 means there are no images, and cardCount <=
     * maxCount means there are fewer images than the cap. With maxCount 3, two images give
     * cardCount 3 and the dialog, while three images give 4 and upload directly.
     */
    private void submitCards(final boolean save, final boolean preview, boolean confirm) {

        if ((imageCards == null) || imageCards.isEmpty()) {
            return;
        }

        int cardCount = imageCards.size();
        if (cardCount <= 1) {
            showToast(R.string.submit_image_card_submit_empty);
            return;
        }

        if (confirm && (cardCount <= this.maxCount)) {

            confirmSubmit(save, preview);

        } else {
            final ArrayList<File> images = new ArrayList<>();
            // The loop stops before the placeholder and keeps only paths that still exist as
            // regular files; missing files are dropped without notice unless none remain.
            for (int i = 0; i < (cardCount - 1); ++i) {

                ImageCard card = imageCards.get(i);
                if ((card != null) && !TextUtils.isEmpty(card.path)) {
                    File file = new File(card.path);
                    if (file.exists() && file.isFile()) {
                        images.add(file);
                    }
                }
            }

            if (!images.isEmpty()) {
                uploadImages(save, preview, images);
            } else {
                showToast(R.string.submit_image_card_file_error);
            }
        }
    }

    /**
     * Compression and upload run on a new thread, and results come back only through handler
     * messages. Message 900 is sent with true at the start, and with false after 901 when nothing
     * was uploaded. On success, setProgressVisible(false) is called instead by the 1003 preview
     * branch or by the submitToServer callbacks.
     */
    private void uploadImages(final boolean save, final boolean preview, final ArrayList<File> files) {

        Thread thread = new Thread() {

            @Override
            public void run() {

                StorageUtils.ensureDir(logDir);

                Message msg = handler.obtainMessage(900, true);
                handler.sendMessage(msg);

                ArrayList<JsonSubmitDTKImage> jsonImages = new ArrayList<>();
                int total = files.size();
                String uid = getLoginUserId();

                for (int i = 0; i < total; ++i) {

                    File file = files.get(i);
                    // The compressed copy goes into logDir, under a name built from the task id,
                    // the paper id, 0 and the loop index.
                    File dest = TextFormatUtils.buildImageFile(logDir, task.getId(), task.getPaper_id(),
                            0, i, file.getAbsolutePath());

                    // compress, retrying once on failure
                    boolean ok = BitmapUtil.compressImage(dest.getAbsolutePath(), file.getAbsolutePath());
                    if (!ok) {
                        ok = BitmapUtil.compressImage(dest.getAbsolutePath(), file.getAbsolutePath());
                    }

                    // A file whose compression fails twice, or whose upload returns anything but
                    // an http URL, is skipped without stopping the others.
                    if (ok) {
                        String url = AudioDownloadUtils.uploadDefault(SubmitActivity.this,
                                dest.getAbsolutePath(), uid, dest.getName());
                        LogUtil.logError("oss_upload_image", "url=" + url);

                        if (AppUtils.isHttpUrl(url)) {
                            JsonSubmitDTKImage jsonImage = new JsonSubmitDTKImage();
                            jsonImage.setUrl(url);
                            // page_index is the position in files, not in the result list, so a
                            // skipped file leaves a gap: with three files and the second failing,
                            // the indexes are 0 and 2.
                            jsonImage.setPage_index(i);
                            jsonImages.add(jsonImage);
                        }
                    }
                }

                if (!jsonImages.isEmpty()) {
                    String result = new Gson().toJson(jsonImages);
                    // arg1 carries save and arg2 carries preview, matching how case 1003 reads
                    // them.
                    Message msg2 = handler.obtainMessage(1003, save ? 1 : 0, preview ? 1 : 0, result);
                    handler.sendMessage(msg2);

                } else {
                    Message msg2 = handler.obtainMessage(901, R.string.submit_image_card_image_submit_eror, 0);
                    handler.sendMessage(msg2);

                    msg2 = handler.obtainMessage(900, false);
                    handler.sendMessage(msg2);
                }

                // logDir is emptied and recreated after every run, which removes the compressed
                // copies whether or not the upload succeeded.
                StorageUtils.deleteFileOrDir(logDir);
                StorageUtils.ensureDir(logDir);
            }
        };

        thread.start();
    }

    /**
     * Posts the uploaded-image JSON for the task to the preview-parse submit endpoint. Both
     * callbacks hide progress, and only a response accepted by AssignmentJsonUtil.checkResponse
     * finishes the activity, with save deciding the reported status.
     */
    private void submitToServer(final boolean save, String result) {

        String session = getSession();
        RequestParams params = ApiRequests.buildTaskPreviewImgParams(session, task.getId(), false, result);
        httpClient.post(ApiRequests.URL_SUBMIT_TASK_PAPER_ANSWER_DTK_WITH_PREVIEW_PARSE_INFO, params, new ResponseCallback() {

            @Override
            public void onFailure(Throwable error, String content) {

                setProgressVisible(false);

                super.onFailure(error, content);
            }

            @Override
            public void onSuccess(String response) {
                setProgressVisible(false);

                super.onSuccess(response);
                BaseRet baseRet = BaseRet.parseBaseRet(response);
                if (AssignmentJsonUtil.checkResponse(SubmitActivity.this, baseRet)) {
                    showToast(R.string.submit_image_card_submit_ok);
                    finishWithResult(save);
                }
            }
        });
    }

    /**
     * Launches this screen for a result; data must be the JSON of a BeanTask.Tasks, which
     * initOthers reads back.
     */
    public static void start4(BaseActivity activity, int requestCode, String data) {

        Intent intent = new Intent(activity, SubmitActivity.class);
        intent.putExtra("KEY_STR_DATA", data);
        activity.startActivityForResult(intent, requestCode);
    }
}
