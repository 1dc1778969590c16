/*
 * Base screen for composing a text entry with attachments: local images, videos, sound recordings
 * and picked files, plus server resources, shown together in one list. initOthers reads the intent
 * extras, builds the adapter over fileItems and then hands off to the subclass through onInitData.
 * Local picks live in selectedPaths and server picks in resourceItems; each change clears
 * fileItems and rebuilds it from those two lists, local files first. Tapping a row opens the file
 * if it is on disk; otherwise a DownloadManager download is queued. Its progress is polled through
 * messageHandler every 200 ms, and its completion arrives through downloadReceiver. Subclasses
 * supply the layout, extra clicks, extra activity results and extra messages through the abstract
 * hooks.
 */
package com.talverio.view;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import android.util.Log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talverio.R;
import com.talverio.adapter.FileAdapter;
import com.talverio.download.ExpandFileItem;
import com.talverio.bean.BeanExpandTask;
import com.talverio.bean.ResTransferItem;
import com.talverio.bean.ResponseBean;
import com.talverio.listener.ItemClickListener;
import com.talverio.html.HtmlImageGetter;
import com.talverio.util.AppUtils;
import com.talverio.util.AudioDownloadUtils;
import com.talverio.util.CommonUtils;
import com.talverio.util.DownloadHelper;
import com.talverio.util.ItemFileUtils;
import com.talverio.util.LogUtil;
import com.talverio.util.StorageUtils;
import com.talverio.util.ViewUtils;
import com.talverio.util.imagecache.BitmapLruCache;
import com.talverio.widget.ListViewForScrollView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

public abstract class BaseAdditionalActivity extends BaseActivity {
    /**
     * Created in initOthers on top of requestQueue and a bitmap LRU cache; setHtmlText uses it to
     * load images embedded in HTML.
     */
    private ImageLoader imageLoader;
    private RequestQueue requestQueue;

    // 默认资源类型
    protected String taskPaperType;
    //课程分类
    protected String lessonType;

    // 附件类型
    protected String attachType;

    /**
     * Read from KEY_EDIT_MODE and passed to the adapter once, when the adapter is built.
     */
    protected boolean editMode = false;///编辑模式

    /**
     * Defaults to -1 when the extra is absent; getTaskDir uses it as the name of the per-task
     * download folder.
     */
    protected int taskId;

    /**
     * Forwarded unchanged to ResourceListActivity when the resource picker is opened.
     */
    protected String paramsJson;

    protected String paperName;

    protected ListViewForScrollView fileListView;

    protected EditText inputEditText;

    /**
     * Absolute paths of local picks. Only these count against maxAttachCount in getRemainingCount;
     * server resources do not.
     */
    protected ArrayList<String> selectedPaths;

    /**
     * Server resources the user has chosen. removeFileItem removes an entry by building an equal
     * ResTransferItem, so removal depends on that class's equality.
     */
    protected ArrayList<ResTransferItem> resourceItems;

    /**
     * Rows shown by fileAdapter. The list is cleared and refilled in place from selectedPaths and
     * resourceItems, and each refill is followed by notifyDataSetChanged. Rows also carry the
     * download id (resume offset) and the percentage state used while downloading.
     */
    protected ArrayList<ExpandFileItem> fileItems;
    protected FileAdapter fileAdapter;

    /**
     * -1 means no unit; openResourcePicker then passes a null unit list.
     */
    protected int unitId;

    protected String filterData;

    protected String scopeData;

    /**
     * Created empty in initOthers and only handed out by getExpandFileItems; this class never
     * fills it.
     */
    private ArrayList<ExpandFileItem> expandFileItems;

    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes. Any file longer than this is rejected with
     * oversizeMessage. The field is static, so a change affects every instance.
     */
    protected static long maxFileSize = 50 * 1024 * 1024;
    /**
     * Cap on local attachments, checked through getRemainingCount and also formatted into
     * limitMessage.
     */
    protected static int maxAttachCount = 6;

    // 尺寸超限提示
    protected String oversizeMessage = "";
    // 数量超限提示
    protected String limitMessage = "";

    @Override
    protected boolean handleCustomMessage(Message msg) {
        // Custom messages go entirely to the subclass hook.
        return this.handleCustomMessage2(msg);
    }

    @Override
    protected void initView() {
        // A subclass that returns true must call setContentView itself, and its layout must still
        // hold the ids that initData looks up.
        if (!hasCustomLayout()) {
            setContentView(R.layout.activity_base_extern);
        }
    }

    @Override
    protected void initData() {
        // These ids must exist in the active layout. If fileListView is null, setAdapter in
        // initOthers throws.
        fileListView = (ListViewForScrollView) findViewById(R.id.base_extern_listview);///附件列表
        inputEditText = (EditText) findViewById(R.id.base_extern_edittext);///输入框

        // Subclass views are bound after the shared views have been found.
        bindSubclassViews();
    }

    @Override
    protected void initListeners() {
        loadSubclassData();
    }

    @Override
    protected void initOthers() {
        // The queue is stopped in onDestroy; setHtmlText called before this point would get a null
        // imageLoader.
        requestQueue = Volley.newRequestQueue(this);
        imageLoader = new ImageLoader(requestQueue, new BitmapLruCache());

        attachType = getString(R.string.expand_file_attach_type_user);

        // 标题区域
        ViewUtils.setVisible(this, R.id.title_layout, true);

        // The toast text joins two string resources: a header and a size note.
        oversizeMessage = getString(com.talverio.R.string.str_file_upload_size_overflow_head) +
                getString(com.talverio.R.string.str_file_upload_size_overflow_size);

        // The count placeholder gets maxAttachCount; with the default of 6, the message shows 6.
        limitMessage = String.format(getString(R.string.file_extern_overflow_fmt), maxAttachCount);

        Intent intent = getIntent();
        // Without an intent, the fields keep their defaults: editMode false, the ids stay as
        // initialised, and the strings stay null.
        if (intent != null) {
            editMode = intent.getBooleanExtra("KEY_EDIT_MODE", false);

            taskId = intent.getIntExtra("KEY_TASK_ID", -1);

            paperName = intent.getStringExtra("KEY_PAPER_NAME");
            paramsJson = intent.getStringExtra("KEY_PARAMS_JSON");
            unitId = intent.getIntExtra("KEY_UNIT_ID", -1);
            filterData = intent.getStringExtra("KEY_FILTER_DATA");
            scopeData = intent.getStringExtra("KEY_SCOPE_DATA");
            taskPaperType = intent.getStringExtra("KEY_TASK_PAPER_TYPE");

            lessonType = intent.getStringExtra("KEY_LESSON_TYPE");
            // An empty or missing lesson type falls back to the default resource string.
            if (TextUtils.isEmpty(lessonType)) {
                lessonType = getString(R.string.resource_default_lesson_type);
            }
        }
        titleMainText.setText(R.string.teacher_extern_title);
        titleLeftText.setVisibility(View.VISIBLE);

        // The adapter gets the remove-row listener and the edit flag before it is attached, so the
        // first drawing already uses them.
        fileItems = new ArrayList<>();
        fileAdapter = new FileAdapter(this, fileItems, R.layout.comm_file_item, itemActionListener);
        fileAdapter.setEditMode(editMode);
        fileListView.setAdapter(fileAdapter);

        selectedPaths = new ArrayList<>();
        resourceItems = new ArrayList<>();


        expandFileItems = new ArrayList<>();


        ///资源按钮
        if (!TextUtils.isEmpty(taskPaperType)) {
            ViewUtils.setVisible(this, R.id.base_extern_add_resource, true);
        }

        // Runs last, so subclass initialisation sees the intent fields, the adapter and the empty
        // lists.
        onInitData();///子类初始化数据

    }


    /**
     * True when the subclass sets its own content view in place of activity_base_extern.
     */
    protected abstract boolean hasCustomLayout();

    protected abstract void onInitData();

    /**
     * Called from initData after the shared list and input views have been found.
     */
    protected abstract void bindSubclassViews();

    protected abstract void loadSubclassData();

    @Override
    protected void onRequestSuccess(int requestCode, ResponseBean result2) {

    }


    @Override
    protected void onRequestFailure(int requestCode, ResponseBean result) {

    }

    /**
     * 移除一个附件项。
     *
     * @param position 附件项的位置
     */
    private void removeFileItem(int position) {
        // Positions outside the list are ignored. Without the bounds check, fileItems.remove would
        // throw.
        if (position >= 0 && position < fileItems.size()) {
            ExpandFileItem fileItem = AppUtils.getItem(fileItems, position);
            if (fileItem != null) {
                // 移除已选（本地）文件
                if (fileItem.getId() == 0) {
                    selectedPaths.remove(fileItem.getLocalPath());
                } else { // 移除服务器资源
                    // Equality-based removal. If no equal entry exists, resourceItems is unchanged
                    // and only the row goes.
                    resourceItems.remove(new ResTransferItem(fileItem.getUrl(),
                            fileItem.getName(), fileItem.getSize(),
                            fileItem.getLocalPath(), fileItem.getId(), fileItem.getExtend()));
                }
            }

            // The row is removed by position even when getItem returned null.
            fileItems.remove(position); ///移除资源

            fileAdapter.notifyDataSetChanged();///刷新数据
        }
    }

    protected void showTextLength(int len) {
        // For example, a length of 12 with a configured limit of 200 shows "12/200".
        ViewUtils.setText2(this, R.id.base_extern_editnum_text,
                String.format("%d/%d", len, getResources().getInteger(R.integer.teacher_extern_info_limit)));
    }

    protected void initTitleViews() {
        // Gives the title bar the teacher height, background, back arrow and title style. The
        // height is only changed when layout params exist.
        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
        if (lp != null) {
            lp.height = getResources().getDimensionPixelSize(R.dimen.teacher_title_bar_h);
            titleLayout.setLayoutParams(lp);
        }

        // 标题栏总背景
        titleLayout.setBackgroundResource(R.color.teacher_normal_bg);
        // 左侧按钮
        titleLeftText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_public_b, 0, 0, 0);

        // 标题
        titleMainText.setTextAppearance(this, R.style.TeacherTitleMainText);
    }

    protected abstract void onTitleRightClick();

    /**
     * 操作按钮的点击事件
     */
    protected abstract void onActionClick();

    /**
     * A missing file counts as over the limit, so callers see false both for absent files and for
     * files larger than maxFileSize.
     */
    protected boolean isPathWithinLimit(String localPath) {
        File file = new File(localPath);
        return null != file && file.exists() && file.length() <= maxFileSize;
    }

    protected boolean isFileWithinLimit(File file) {
        return null != file && file.exists() && file.length() <= maxFileSize;
    }

    /**
     * The list passed in must not be null. Each rejected path shows its own toast, so three
     * oversized picks give three toasts, while accepted paths keep their order.
     */
    protected ArrayList<String> filterPathsWithinLimit(ArrayList<String> paths) {
        ArrayList<String> withinLimitPaths = new ArrayList<String>();
        for (String path : paths) {
            if (isPathWithinLimit(path)) {
                withinLimitPaths.add(path);
            } else {
                showToast(oversizeMessage);
            }
        }
        return withinLimitPaths;
    }

    /**
     * 以HTML形式设置文本（含图片）
     *
     * @param tv   目标控件
     * @param text HTML文本
     */
    protected void setHtmlText(TextView tv, String text) {
        // The image getter resolves img sources through imageLoader. With a null tag handler, tags
        // that Html does not know are dropped.
        HtmlImageGetter imgGetter = new HtmlImageGetter(tv, imageLoader);
        Spanned spanned = Html.fromHtml(text, imgGetter, null);
        tv.setText(spanned);
    }

    public void onClick(View v) {
        // Clicks are routed by view id: picker buttons open the matching chooser, and any id not
        // listed goes to onOtherClick.
        switch (v.getId()) {
            // 标题区域
            case R.id.title_left_text:
                onBackPressed();
                break;
            case R.id.title_right_text:
                onTitleRightClick();
                break;
            case R.id.base_extern_add_image:
                // Images and videos use the same picker; only the video flag and the request code
                // (1 or 3) differ.
                openImagePicker(false);
                break;
            case R.id.base_extern_add_video:
                openImagePicker(true);
                break;
            case R.id.base_extern_add_audio:
                openAudioRecorder();
                break;
            case R.id.base_extern_add_file:
                openFilePicker();
                break;
            case R.id.base_extern_add_resource:
                openResourcePicker();
                break;
            // 操作区域
            case R.id.base_extern_action_text:
                onActionClick();
                break;
            default:
                onOtherClick(v);
                break;
        }
    }

    /**
     * 其他点击事件由子类处理
     *
     * @param v 被点击的控件
     */
    protected abstract void onOtherClick(View v);

    /**
     * Given to the adapter; the row action removes the attachment at that position.
     */
    protected ItemClickListener itemActionListener = new ItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            removeFileItem(position);///移除item
        }
    };

    /**
     * 附件列表项点击
     */
    protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ExpandFileItem item = AppUtils.getItem(fileItems, position);
            if (item != null) {
                onFileItemClick(item, position);
            }
        }
    };

    /**
     * 输入框字数统计
     */
    protected TextWatcher inputTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Updates the counter after every edit; an Editable length is never negative, so each
            // change refreshes it.
            int len = s.length();
            if (len >= 0) {
                showTextLength(len);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    private int getMaxCount() {
        return maxAttachCount;
    }

    /**
     * Remaining = maxAttachCount minus the local picks. For example, 6 - 4 selected paths = 2.
     * Server resources do not reduce it.
     */
    private int getRemainingCount() {
        int usedCount = 0;
        if (null != selectedPaths && !selectedPaths.isEmpty()) {
            usedCount = selectedPaths.size();
        }
        return getMaxCount() - usedCount;
    }


    /**
     * What code 1012 drives the download progress loop; it reposts itself after 200 ms only while
     * updateDownloadProgress reports an unfinished download. What code 1011, used by requestApi,
     * gets no handling here.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 1012: rows being downloaded follow DownloadManager's progress until done
            if (msg.what == 1012 && updateDownloadProgress()) {
                sendEmptyMessageDelayed(1012, 200);
            }
        }
    };

    /**
     * Sets each downloading row's state to its percentage; true while a download is unfinished.
     */
    private boolean updateDownloadProgress() {
        // Only rows with a download id and a state below 100 are queried. For example, 3,000,000
        // of 12,000,000 bytes gives (3,000,000 * 100) / 12,000,000 = 25. The multiplication is
        // done in long before the cast.
        boolean unfinished = false;
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        for (ExpandFileItem item : fileItems) {
            if (item.hasResumeOffset() && item.getState() < 100) {
                Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(item.getResumeOffset()));
                if (c.moveToFirst()) {
                    long total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // An unknown or zero total leaves the previous state, which avoids dividing by
                    // zero.
                    if (total > 0) {
                        item.setState((int) (c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) * 100 / total));
                    }
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // Pending, running and paused all count as unfinished, so the poll continues
                    // until each queried download has either succeeded or failed.
                    unfinished |= status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED;
                }
                c.close();
            }
        }
        // One adapter refresh per poll tick, whether or not any row changed.
        fileAdapter.notifyDataSetChanged();
        return unfinished;
    }


    protected String requestApi(String api, String param, String uri, Map<String, String> headerMap) {
        // Delegates to AudioDownloadUtils with this activity's handler and what code 1011, and
        // returns its string result unchanged.
        return AudioDownloadUtils.uploadContent(this, api,
                param, uri, messageHandler, 1011, headerMap);
    }

    private void openImagePicker(boolean isVideo) {
        int remainingCount = getRemainingCount();
        // No picker opens once the local attachment cap is reached.
        if (remainingCount <= 0) {
            showToast(limitMessage);
        } else {
            Intent imgPickerIntent = new Intent(this, MultiImageSelectorActivity.class);
            // 是否显示调用相机拍照
            imgPickerIntent.putExtra("show_camera", true);
            // 选择模式
            imgPickerIntent.putExtra("select_count_mode", 1);
            imgPickerIntent.putExtra("video_mode", isVideo);///是否为选择视频模式

            AppUtils.getItemPaths(fileItems);

            // 默认选中的文件
            if (null != selectedPaths && selectedPaths.size() > 0) {
                // Current picks are preselected, because the picker returns the whole selection
                // and case 1 or 3 replaces selectedPaths with it.
                imgPickerIntent.putExtra("default_list", selectedPaths);
            }
            // 自定义最大选择张数
            imgPickerIntent.putExtra("max_select_count",
                    remainingCount + selectedPaths.size());
            startActivityForResult(imgPickerIntent, isVideo ? 3 : 1);
        }
    }

    private void openAudioRecorder() {
        int remainingCount = getRemainingCount();
        if (remainingCount <= 0) {
            showToast(limitMessage);
        } else {
            // Result code 2. That case does not check resultCode; a missing data or uri ends in
            // the not-exist toast.
            Intent captureIntent = new Intent(android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            startActivityForResult(captureIntent, 2);
        }
    }

    private void openFilePicker() {
        int remainingCount = getRemainingCount();
        if (remainingCount <= 0) {
            showToast(limitMessage);
        } else {
            // Any MIME type is accepted, limited to openable content; the result comes back under
            // request code 4.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            Intent imchooserIntent = Intent.createChooser(intent, getString(R.string.file_selector_title));
            startActivityForResult(imchooserIntent, 4);///文件选择
        }
    }

    private void openResourcePicker() {
        // A list is built only when a unit was supplied.
        ArrayList<Integer> unitIds = null;
        if (unitId != -1) {
            unitIds = new ArrayList<>();
            unitIds.add(unitId);
        }
        // 服务器资源
        ResourceListActivity.launch(this, 5, paramsJson, resourceItems, filterData,
                scopeData, unitIds, taskPaperType, lessonType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {///接受回调数据
        File file = null;
        ArrayList<String> localPaths;
        // Request codes: 1 images, 2 recording, 3 video, 4 file manager, 5 server resources. Any
        // other code is passed to the subclass.
        switch (requestCode) {
            // 录音
            case 2:
                String photoFileName = "";
                if (null != data) {
                    Uri photoUri = data.getData();
                    if (null != photoUri) {
                        photoFileName = CommonUtils.getPathFromUri(this, photoUri);
                        file = new File(photoFileName);
                    }
                }
                // The recording must exist and fit the size limit before addSingleFile adds it.
                if (null != file && file.exists()) {
                    if (isFileWithinLimit(file)) {
                        if (addSingleFile(photoFileName, 4)) {
                            fileAdapter.notifyDataSetChanged();
                        }
                    } else {
                        showToast(oversizeMessage);
                    }
                } else {
                    showToast(R.string.file_extern_selected_not_exist);
                }
                break;
            // 图片
            case 1:
                // The picker returns the full selection, so it replaces selectedPaths instead of
                // being appended. Oversized paths are dropped first.
                if (resultCode == RESULT_OK && null != data) {
                    localPaths = data.getStringArrayListExtra("select_result");
                    localPaths = filterPathsWithinLimit(localPaths);
                    if (null != localPaths && !localPaths.isEmpty()) {
                        if (replaceSelectedFiles(localPaths, 4)) {
                            fileAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // 视频
            case 3:
                if (resultCode == RESULT_OK && null != data) {
                    localPaths = data.getStringArrayListExtra("select_result");
                    localPaths = filterPathsWithinLimit(localPaths);
                    if (null != localPaths && !localPaths.isEmpty()) {
                        if (replaceSelectedFiles(localPaths, 4)) {
                            fileAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // 打开文件管理器
            case 4:
                if (resultCode == RESULT_OK && null != data) {
                    Uri uri = data.getData();
                    if (null != uri) {
                        // An empty resolved path leaves file null, which ends in the not-exist
                        // toast.
                        String fileName = StorageUtils.getPathFromUri(this, uri);
                        if (!TextUtils.isEmpty(fileName)) {
                            file = new File(fileName);
                        }
                        if (null != file && file.exists()) {
                            if (isFileWithinLimit(file)) {
                                if (addSingleFile(file.getAbsolutePath(), 4)) {
                                    fileAdapter.notifyDataSetChanged();
                                }
                            } else {
                                showToast(oversizeMessage);
                            }
                        } else {
                            showToast(R.string.file_extern_selected_not_exist);
                        }
                    }
                }
                break;
            // 资源列表（接收所有选择项的数据）
            case 5:
                if (resultCode == RESULT_OK && null != data) {
                    String strData = data.getStringExtra("KEY_STR_DATA");
                    if (!TextUtils.isEmpty(strData)) {
                        // The TypeToken keeps the element type, so Gson builds ResTransferItem
                        // objects instead of maps.
                        Type listType = new TypeToken<ArrayList<ResTransferItem>>() {
                        }.getType();
                        ArrayList<ResTransferItem> srcResourceItems;
                        srcResourceItems = new Gson().fromJson(strData, listType);
                        if (null != srcResourceItems) {
                            // The list is refreshed whether or not the rebuild reported a change.
                            replaceResourceItems(srcResourceItems, 5);
                            fileAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                onOtherActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 其他回调由子类处理
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        返回的数据
     */
    protected abstract void onOtherActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * 添加单个本地文件
     *
     * @param localPath    本地文件路径
     * @param fileProgress 文件进度值
     * @return 若文件为新添加则返回true，否则返回false
     */
    private boolean addSingleFile(String localPath, int fileProgress) {
        // Returns false for an empty path or one that is already selected. This method does not
        // check the cap; the launch methods check it before the picker opens.
        boolean filesAdded = false;
        if (!TextUtils.isEmpty(localPath)) {
            File file = new File(localPath);
            if (null != file) {
                ExpandFileItem fileItem = new ExpandFileItem();
                fileItem.setLocalPath(localPath);
                fileItem.setName(file.getName());///获取文件名称
                fileItem.setDownloadedBytes(file.length());
                fileItem.setProgress(fileProgress);
                if (!selectedPaths.contains(localPath)) {
                    selectedPaths.add(localPath);
                    // Rebuilding keeps the row order: local paths first, then resources.
                    fileItems.clear();
                    addFileItems(selectedPaths, fileProgress);///追加文件列表
                    addResourceItems(resourceItems, fileProgress);
                    filesAdded = true;
                }
            }
        }
        return filesAdded;
    }


    /**
     * 添加新文件
     *
     * @param localPaths   新的本地文件路径列表
     * @param fileProgress 文件进度值
     * @return 若添加的文件列表有变化则返回true，否则返回false
     */
    private boolean addFileItems(ArrayList<String> localPaths, int fileProgress) {
        boolean filesAdded = false;
        // Null or empty lists add nothing, and empty paths are skipped. Every row gets the given
        // progress value and no id, so it stays at 0.
        if (null != localPaths && !localPaths.isEmpty()) {
            for (String path : localPaths) {
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    if (null != file) {
                        ExpandFileItem fileItem = new ExpandFileItem();
                        fileItem.setLocalPath(path);
                        fileItem.setName(file.getName());///获取文件名称
                        fileItem.setDownloadedBytes(file.length());
                        fileItem.setProgress(fileProgress);

                        // Duplicates are detected through ExpandFileItem equality, so two equal
                        // items produce one row.
                        if (!fileItems.contains(fileItem)) {///文件列表中不包含此文件,避免文件重复显示
                            fileItems.add(fileItem);
                            filesAdded = true;
                        }
                    }
                }
            }
        }
        return filesAdded;
    }

    /**
     * 用新提供的文件列表替换原有已选文件
     *
     * @param localPaths   新的本地文件路径列表
     * @param fileProgress 文件进度值
     * @return 若新文件与之前文件有差异则返回true，否则返回false
     */
    private boolean replaceSelectedFiles(ArrayList<String> localPaths, int fileProgress) {
        // Replaces rather than merges. The result is true whenever at least one row is added, so
        // re-selecting the same non-empty set still returns true; only two empty lists give false.
        selectedPaths.clear();
        selectedPaths.addAll(localPaths);
        boolean filesChanged = false;
        fileItems.clear();
        filesChanged |= addFileItems(selectedPaths, fileProgress);
        filesChanged |= addResourceItems(resourceItems, fileProgress);
        return filesChanged;
    }

    /**
     * 添加新资源
     *
     * @param resources    新的网络资源列表
     * @param fileProgress 文件进度值
     * @return 若添加的资源列表有变化则返回true，否则返回false
     */
    private boolean addResourceItems(ArrayList<ResTransferItem> resources, int fileProgress) {
        boolean filesAdded = false;
        if (null != resources && !resources.isEmpty()) {
            ExpandFileItem fileItem;
            for (ResTransferItem item : resources) {
                // Resources without a url get no row.
                if (!TextUtils.isEmpty(item.getUrl())) {
                    fileItem = new ExpandFileItem();
                    fileItem.setUrl(item.getUrl());
                    fileItem.setName(item.getName());
                    fileItem.setSize(item.getSize());
                    fileItem.setLocalPath(item.getPath());
                    fileItem.setId(item.getId());
                    fileItem.setExtend(item.getExtend());
                    fileItem.setProgress(fileProgress);

                    if (!TextUtils.isEmpty(fileItem.getLocalPath())) {
                        File file = new File(fileItem.getLocalPath());
                        // State 100 marks a file already on disk. updateDownloadProgress then
                        // skips it, and onFileItemClick opens the file through its local path.
                        if (null != file && file.exists() && file.isFile()) {
                            fileItem.setState(100);///本地文件已存在
                        }
                    }

                    if (!fileItems.contains(fileItem)) {///追加到列表明细
                        fileItems.add(fileItem);
                        filesAdded = true;
                    }
                }
            }
        }
        return filesAdded;
    }

    /**
     * 用新提供的资源列表替换原有已选资源
     *
     * @param resources    新的网络资源列表
     * @param fileProgress 文件进度值
     * @return 若新资源与之前资源有差异则返回true，否则返回false
     */
    private boolean replaceResourceItems(ArrayList<ResTransferItem> resources, int fileProgress) {
        // Same rebuild as replaceSelectedFiles, but the resource list is swapped in and the local
        // picks are kept.
        resourceItems.clear();
        resourceItems.addAll(resources);
        boolean filesChanged = false;
        fileItems.clear();
        filesChanged |= addFileItems(selectedPaths, fileProgress);
        filesChanged |= addResourceItems(resourceItems, fileProgress);
        return filesChanged;
    }

    protected abstract boolean handleCustomMessage2(Message msg);

    /**
     * 附件项点击事件处理。
     *
     * @param item     附件项
     * @param position 附件项的位置
     */
    private void onFileItemClick(ExpandFileItem item, int position) {
        // The order of checks matters: an existing local file opens at once. A missing local file
        // with a non-http url ends with the deleted toast. Any other row falls through to the
        // download logic.
        File resourceFile = null;
        if (!TextUtils.isEmpty(item.getLocalPath())) {
            resourceFile = new File(item.getLocalPath());
            if (null != resourceFile && resourceFile.exists()) {
                AppUtils.openFile(this, resourceFile, item.getExtend());
                return;
            } else if (!AppUtils.isHttpUrl(item.getUrl())) {
                showToast(R.string.str_file_download_file_deleted);///提示文件被删除
                return;
            }
        }

        // A download id means a download was already started. A state of 100 or more with no file
        // on disk is reported as deleted; otherwise the row is still downloading.
        if (item.hasResumeOffset()) {
            if (item.getState() >= 100) {
                showToast(R.string.str_file_download_file_deleted);///提示文件被删除
            } else {
                showToast(R.string.str_file_download_file_in_downloading);///正在下载中
            }
        } else {
            // Before downloading, the task folder is checked for a same-named file whose MD5
            // matches. On a match, the row records the path and size and the file is opened.
            resourceFile = new File(getTaskDir(), item.getName());
            if (checkMd5(resourceFile, item.getMd5())) {
                item.setLocalPath(resourceFile.getAbsolutePath());
                item.setDownloadedBytes(resourceFile.length());
                AppUtils.openFile(this, resourceFile, item.getExtend());
            } else {
                String downloadDir;
                // Items with a non-zero id download into their own cache folder; others go into
                // the task folder.
                if (ItemFileUtils.isNonZero(item.getId())) {
                    downloadDir = ItemFileUtils.getItemDir(cacheDir, item.getId());
                } else {
                    downloadDir = getTaskDir();
                }

                LogUtil.logError("onFileItemCLick", "folder:" + downloadDir);
                // The returned DownloadManager id is stored on the row. updateDownloadProgress and
                // findFileItemById rely on it.
                long downloadId = enqueueDownload(item.getUrl(), downloadDir, item.getName());
                item.setResumeOffset(downloadId);///设置下载标志
                item.setState(0);
                fileAdapter.notifyDataSetChanged();

                // Pending polls are cleared first, so a second tap does not start a second 200 ms
                // loop.
                messageHandler.removeMessages(1012);
                messageHandler.sendEmptyMessageDelayed(1012, 200); ///倒计时检查下载状态，检查下载进度
            }
        }
    }

    protected boolean checkMd5(File file, String fileHash) {
        return StorageUtils.isExistingFile(file, fileHash);
    }

    protected String getTaskDir() {
        // For example, taskId 42 gives <user data dir>/42. A missing extra leaves -1, so the
        // folder is named -1. The folder is created on each call.
        String downloadFolder = getUserDataDir().getAbsolutePath(),
                targetFolder = downloadFolder + File.separator + this.taskId;
        File folder = new File(targetFolder);///目标保存文件夹
        StorageUtils.ensureDir(folder);
        return folder.getAbsolutePath();
    }


    /**
     * 下载完成之后的响应
     *
     * @param resumeOffset   下载ID
     * @param downloadedFile 下载完成的文件
     */
    private void onDownloadFinished(long resumeOffset, File downloadedFile) {


        LogUtil.logError("onDownloadFinished", "file:" + downloadedFile.getAbsolutePath());

        // The row is found through its download id. If the list was rebuilt and no row has that
        // id, nothing is updated.
        ExpandFileItem targetItem = findFileItemById(resumeOffset);
        if (null != targetItem) {
            targetItem.setDownloadedBytes(downloadedFile.length());

            try {
                // The MD5 is stored so that later checkMd5 calls can recognise the file. On an
                // IOException, the row keeps its previous MD5.
                targetItem.setMd5(BinaryUtil.calculateMd5Str(downloadedFile.getAbsolutePath()));
            } catch (IOException e) {
                e.printStackTrace();
            }
            targetItem.setLocalPath(downloadedFile.getAbsolutePath());
            //判断是否有.download结尾
            if (downloadedFile.getName().endsWith(".download")) {
                String path = downloadedFile.getAbsolutePath();
                int index = path.lastIndexOf(".download");
                if (index != -1) {
                    String newPath = path.substring(0, index);
                    File newFile = new File(newPath);
                    downloadedFile.renameTo(newFile);
                    targetItem.setLocalPath(newFile.getAbsolutePath());
                }
            }

            fileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 根据下载ID查找对应的附件项。
     *
     * @param resumeOffset 下载ID
     * @return 下载ID对应的附件项（可能为空）
     */
    private ExpandFileItem findFileItemById(long resumeOffset) {
        // Linear search that returns the first row with a matching id, or null for an empty list.
        if (null != fileItems && !fileItems.isEmpty()) {
            for (ExpandFileItem item : fileItems) {
                if (item.getResumeOffset() == resumeOffset) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * 下载广播
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only completion broadcasts are handled. A missing id extra gives -1, which is
            // ignored.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                if (downloadId != -1) {
                    checkDownloadStatus(downloadId);///核对下载状态
                }
            }
        }
    };


    private long enqueueDownload(String uri, String folder, String fileName) {
        // The helper gets downloadReceiver along with the request. The returned id is what
        // onFileItemClick stores on the row.
        return DownloadHelper.enqueueTempDownload(this, downloadReceiver, uri, folder, fileName);
    }

    private void checkDownloadStatus(long downloadId) {

        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        Cursor c = downloadManager.query(query);
        // An empty cursor (an unknown id) does nothing. Only success and failure lead to action;
        // the other states are only logged.
        if (c.moveToFirst()) {
            int status = c.getInt(c
                    .getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    LogUtil.logError("checkStatus", "STATUS_PAUSED");///暂停下载
                    break;
                case DownloadManager.STATUS_PENDING:
                    LogUtil.logError("checkStatus", "STATUS_PENDING");///等待下载
                    break;
                case DownloadManager.STATUS_RUNNING:
                    LogUtil.logError("checkStatus", "STATUS_RUNNING");
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    LogUtil.logError("checkStatus", "STATUS_SUCCESSFUL");///下载成功
                    Uri uri = downloadManager
                            .getUriForDownloadedFile(downloadId);
                    if (uri != null) {
                        // The content uri is turned into a file path. The row is only updated when
                        // that file exists.
                        String fileName = StorageUtils.getPathFromUri(this, uri);
                        File file = new File(fileName);
                        if (null != file && file.exists()) {
                            onDownloadFinished(downloadId, file);///已经下载完成
                        }
                    }
                    break;
                case DownloadManager.STATUS_FAILED:
                    LogUtil.logError("checkStatus", "STATUS_FAILED");///下载失败

                    showToast(R.string.str_file_download_fail);
                    break;
            }
        }
        c.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The poll is stopped before teardown so the handler no longer posts to a destroyed
        // activity. unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered, which is why it is wrapped.
        messageHandler.removeMessages(1012);
        requestQueue.stop();
        releaseResources(); ///释放资源
        try {
            unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract void releaseResources();

    /**
     * 将服务器的相关数据转换为附件数据
     *
     * @param data 服务器返回的附件列表
     * @return 附件项列表
     */
    protected ArrayList<ExpandFileItem> convertExpandFiles(List<BeanExpandTask.ExpandFiles> data) {
        // The data list must not be null. Each entry goes through toFileItem, which may query
        // DownloadManager and register downloadReceiver.
        ArrayList<ExpandFileItem> items = new ArrayList<>();
        for (BeanExpandTask.ExpandFiles file : data) {
            items.add(toFileItem(file));
        }
        return items;
    }

    protected ArrayList<ExpandFileItem> getExpandFileItems() {
        return expandFileItems;
    }

    protected boolean areAllFilesMissing() {

        // Returns false as soon as a row is a server resource (id other than 0) or a local row
        // whose file exists. An empty list, or one with only deleted local files, gives true.
        if (!fileItems.isEmpty()) {
            for (ExpandFileItem item : fileItems) {

                if (item.getId() != 0) {
                    return false;
                }

                if (!TextUtils.isEmpty(item.getLocalPath())) {
                    File file = new File(item.getLocalPath());
                    if (null != file && file.exists()) {
                        return false;
                    }
                }

            }
        }

        return true;
    }

    private ExpandFileItem toFileItem(BeanExpandTask.ExpandFiles expandFiles) {
        // The target folder follows the same rule as onFileItemClick: a per-item cache folder for
        // a non-zero id, otherwise the task folder.
        ExpandFileItem fileItem = new ExpandFileItem(expandFiles);
        String targetDir;
        if (ItemFileUtils.isNonZero(fileItem.getId())) {
            targetDir = ItemFileUtils.getItemDir(cacheDir, fileItem.getId());
        } else {
            targetDir = getTaskDir();
        }

        File targetFile = new File(targetDir, fileItem.getName());
        // Progress holds the file type that StorageUtils derives from the target file.
        fileItem.setProgress(StorageUtils.getFileType(targetFile)); ///设置文件类型

        // The expected location is recorded even before the file exists.
        fileItem.setLocalPath(targetFile.getAbsolutePath());

        //检查md5
        if (checkMd5(targetFile, fileItem.getMd5())) {
            fileItem.setDownloadedBytes(targetFile.length()); ///已经存在下载
        } else {
            queryDownloadProgress(fileItem);
        }

        return fileItem;
    }

    private int queryDownloadProgress(ExpandFileItem fileItem) {
        int progress = -1;
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        // Only running downloads are listed, so pending or paused downloads for the url are not
        // matched and -1 is returned.
        query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
        Cursor cursor = downloadManager.query(query);

        if (cursor.moveToFirst()) {/// 下载中的任务集合
            do {
                String uri = cursor.getString(
                        cursor.getColumnIndex(DownloadManager.COLUMN_URI));///下载路径
                Log.e("Query", "Query uri=" + uri);
                // Matches by exact url string; the first running download with that uri is used.
                if (fileItem.getUrl().equals(uri)) {    /// 通过Uri 进行匹配
                    long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                    int soFar = cursor.getInt(
                            cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int total = cursor.getInt(
                            cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // 100l makes the multiplication long. For example, 512 of 2048 bytes gives
                    // 51200 / 2048 = 25.
                    progress = (int) (soFar * 100l / total);//可以通过这里获取进度

                    fileItem.setState(progress);///下载进度
                    fileItem.setResumeOffset(id);///设置下载标志

                    Log.e("Query", "Query progress=" + progress + "  id=" + id);
                    // Registering here lets the completion broadcast reach checkDownloadStatus,
                    // and the 200 ms poll resumes the progress display.
                    registerReceiver(downloadReceiver, new IntentFilter(
                            DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                    messageHandler.removeMessages(1012);
                    messageHandler.sendEmptyMessageDelayed(1012, 200); ///倒计时检查下载状态，检查下载进度

                    break;
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        // Returns -1 when no running download matches; toFileItem does not use the value.
        return progress;
    }
}
