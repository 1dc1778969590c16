/*
 * Screen for a student's additional (expand) task, either for editing and submitting an answer or
 * for viewing a submitted answer read-only. In edit mode onInitData applies size and count limits
 * from the JSON passed in KEY_STR_DATA; in view mode loadExpandTask fetches the task and the
 * earlier answer from the server. Submitting goes from onActionClick to either a text-only
 * submitAnswer or uploadFiles, which uploads local files on a background thread and posts the
 * result to the handler: 1001 carries the collected file entries, 1002 reports a partial failure,
 * and 900 wraps the run with true and false. handleCustomMessage2 turns 1001 into submitAnswer
 * with a JSON file list and 1002 into a retry dialog, and a confirmed submit finishes with
 * RESULT_OK.
 */
package com.talverio.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.google.gson.Gson;
import com.talverio.R;
import com.talverio.download.ExpandFileItem;
import com.talverio.bean.BaseRet;
import com.talverio.bean.BeanExpandTask;
import com.talverio.bean.JsonExpandTask;
import com.talverio.bean.JsonSubmitExpend;
import com.talverio.net.ApiRequests;
import com.talverio.net.RequestParams;
import com.talverio.net.ResponseCallback;
import com.talverio.util.MimeUtils;
import com.talverio.util.ViewUtils;
import com.talverio.util.AppUtils;
import com.talverio.util.JsonUtils;
import com.talverio.util.AudioDownloadUtils;
import com.talverio.util.AssignmentJsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StudentAdditionalEditActivity extends BaseAdditionalActivity {

    /**
     * Set from the intent JSON in edit mode or from the server response in view mode; it may stay
     * null if parsing or the request fails, and each reader checks for that.
     */
    private BeanExpandTask expandTask;

    @Override
    protected boolean isFullScreen() {
        AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
        return true;
    }

    @Override
    protected void bindSubclassViews() {

    }

    @Override
    protected void loadSubclassData() {

    }

    @Override
    protected void releaseResources() {
        // Clears the handler bound to AudioDownloadUtils by passing null and 0.
        AudioDownloadUtils.bindHandler(null, 0);
    }

    @Override
    protected void onOtherClick(View view) {

    }

    @Override
    protected void onTitleRightClick() {
        // Only in view mode; the task requirement is serialized with Gson, or an empty string is
        // passed when the task or its requirement is missing.
        if (!editMode) {
            StudentAdditionalReviewActivity.start(
                    this,
                    0,
                    -1,
                    paperName,
                    false,
                    expandTask != null && expandTask.getRequirement() != null ?
                            new Gson().toJson(expandTask.getRequirement()) : "");
        }
    }

    @Override
    protected boolean hasCustomLayout() {
        return false;
    }

    @Override
    protected void onInitData() {
        if (editMode) {
            Intent intent = getIntent();
            if (intent != null) {
                String strData = intent.getStringExtra("KEY_STR_DATA");
                String name = intent.getStringExtra("KEY_PAPER_NAME");
                if (!TextUtils.isEmpty(strData)) {
                    expandTask = JsonUtils.parseObject(strData, BeanExpandTask.class);
                    if (expandTask != null && expandTask.getLimit() != null) {
                        // Limits from the task replace the base values only when they differ; the
                        // oversize message changes only if a readable size string is present, so a
                        // new byte limit with an empty string keeps the old message text.
                        if (expandTask.getLimit().getUpload_files_max_size_Bytes() != maxFileSize) {
                            maxFileSize = expandTask.getLimit().getUpload_files_max_size_Bytes();
                            if (!TextUtils.isEmpty(expandTask.getLimit().getUpload_files_max_size_String())) {
                                oversizeMessage = getString(R.string.str_file_upload_size_overflow_head) +
                                        expandTask.getLimit().getUpload_files_max_size_String();
                            }
                        }
                        // For example, a task limit of 5 sets maxAttachCount to 5 and formats
                        // limitMessage with 5.
                        if (expandTask.getLimit().getUpload_files_max_count() != maxAttachCount) {
                            maxAttachCount = expandTask.getLimit().getUpload_files_max_count();
                            limitMessage = String.format(getString(R.string.file_extern_overflow_fmt), maxAttachCount);
                        }
                    }
                }
                if (!TextUtils.isEmpty(name)) titleMainText.setText(name);
            }
            titleRightText.setVisibility(View.INVISIBLE);
            inputEditText.setEnabled(true);
            inputEditText.setHint(R.string.student_extern_file_edit_hint);
            // Starts the character counter at zero; inputTextWatcher updates it as the user types.
            showTextLength(0);
            ViewUtils.setVisible(this, R.id.base_extern_editnum_text, true);
            ViewUtils.setVisible(this, R.id.base_extern_action_layout, true);
            ViewUtils.setVisible(this, R.id.base_extern_action_text, true);
            ViewUtils.setTextRes(this, R.id.base_extern_action_textview, R.string.submit);
            fileListView.setOnItemClickListener(itemClickListener);
            inputEditText.addTextChangedListener(inputTextWatcher);
            inputEditText.setLines(getResources().getInteger(R.integer.teacher_extern_info_lines));
        } else {
            titleMainText.setText(R.string.student_additional_corrected_title);
            titleRightText.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.margin_normal), 0);
            titleRightText.setText(R.string.student_additional_review_title);
            titleRightText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            titleRightText.setVisibility(View.VISIBLE);
            // View mode makes the input read-only and multi-line with at most 8 lines, and hides
            // the counter, add and submit controls.
            inputEditText.setHint("");
            inputEditText.setFocusable(false);
            inputEditText.setSingleLine(false);
            inputEditText.setMaxLines(8);
            ViewUtils.setVisible(this, R.id.base_extern_editnum_text, false);
            ViewUtils.setVisible(this, R.id.base_extern_add_layout, false);
            ViewUtils.setVisible(this, R.id.base_extern_action_layout, false);
            ViewUtils.setVisible(this, R.id.base_extern_action_text, false);
            fileListView.setOnItemClickListener(itemClickListener);
            loadExpandTask();
        }
    }

    @Override
    protected void onActionClick() {
        // Empty text and no files only shows a toast; text alone is submitted with an empty file
        // list; when getMaxCount reports that no item is usable, a toast is shown instead of
        // uploading.
        String input = inputEditText.getText().toString();
        ArrayList<ExpandFileItem> files = fileItems;
        if (TextUtils.isEmpty(input) && files.isEmpty()) {
            showToast(R.string.student_additional_submit_empty);
        } else if (files.isEmpty()) {
            submitAnswer("");
        } else if (getMaxCount()) {
            showToast(R.string.extern_file_deleted);
        } else {
            uploadFiles();
        }
    }

    /**
     * Returns false as soon as one item has a non-zero id or a local path to an existing file, and
     * true otherwise; for example, two items with id 0 whose local files were deleted give true.
     */
    private boolean getMaxCount() {
        if (!fileItems.isEmpty()) {
            for (ExpandFileItem item : fileItems) {
                if (item.getId() != 0)
                    return false;
                if (!TextUtils.isEmpty(item.getLocalPath())) {
                    File temp = new File(item.getLocalPath());
                    if (temp != null && temp.exists())
                        return false;
                }
            }
        }
        return true;
    }

    private String buildUploadPath() {
        // Builds "<userId>/<taskId>" with the platform separator as the upload folder.
        StringBuilder sb = new StringBuilder();
        sb.append(getLoginUserId()).append(File.separator);
        sb.append(taskId);
        return sb.toString();
    }

    /**
     * 上传文件
     */
    private void uploadFiles() {
        // Runs off the UI thread, so every UI effect goes through handler messages.
        new Thread() {
            @Override
            public void run() {
                // 900 with true is posted before any upload, and the matching 900 with false is
                // posted at the end whatever the outcome.
                Message message = handler.obtainMessage(900, Boolean.valueOf(true));
                handler.sendMessage(message);
                JsonSubmitExpend submitExpend = new JsonSubmitExpend();
                submitExpend.setJsonExpend(new ArrayList<JsonSubmitExpend.JsonExpend>());
                // index advances for every item, including skipped ones, so the "index" parameter
                // equals the item's position in fileItems; for example, with items [server file,
                // local file] the local file is sent with index 1.
                int index = 0;
                int upload = 0, count = 0;
                // Only items with an existing local file are uploaded; items without a local path
                // are not added to submitExpend.
                for (ExpandFileItem item : fileItems) {
                    if (!TextUtils.isEmpty(item.getLocalPath())) {
                        File temp = new File(item.getLocalPath());
                        if (temp != null && temp.exists()) {
                            count += 1;
                            Map<String, String> mapParams = new HashMap<>();
                            mapParams.put("index", String.valueOf(index));
                            String result = requestApi(temp.getAbsolutePath(),
                                    buildUploadPath(),
                                    AudioDownloadUtils.buildTimestampedName(temp.getName()), mapParams);
                            // A non-empty result is taken as the uploaded file's URL, and an empty
                            // one counts as a failed upload.
                            if (AppUtils.hasText(result)) {
                                upload += 1;
                                JsonSubmitExpend.JsonExpend expend = new JsonSubmitExpend.JsonExpend();
                                expend.setUrl(result);
                                expend.setName(temp.getName());
                                expend.setExtend(MimeUtils.getExtension(temp.getName()));
                                expend.setSize(temp.length());
                                // If the MD5 cannot be computed, the stack trace is printed and
                                // the entry is still added without an MD5.
                                try {
                                    expend.setMd5(BinaryUtil.calculateMd5Str(temp.getAbsolutePath()));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                submitExpend.getJsonExpend().add(expend);
                            }
                        }
                    }
                    index += 1;
                }
                // Any failed upload posts 1002 and submits nothing; for example, 3 files with 2
                // uploaded gives upload 2 < count 3. When no local file existed, count is 0 and
                // the list is empty, so neither 1001 nor 1002 is sent.
                if (upload < count) {
                    handler.sendEmptyMessage(1002);
                } else {
                    if (!submitExpend.getJsonExpend().isEmpty()) {
                        Message message2 = handler.obtainMessage(1001, submitExpend);
                        handler.sendMessage(message2);
                    }
                }
                Message message2 = handler.obtainMessage(900, Boolean.valueOf(false));
                handler.sendMessage(message2);
            }
        }.start();
    }

    /**
     * 加载拓展内容和上次提交信息
     */
    private void loadExpandTask() {
        // Shows progress; both callbacks hide it before delegating to the base callback.
        setProgressVisible(true);
        RequestParams rp = ApiRequests.buildTaskIdParamsW(getSession(), taskId);
        httpClient.post(ApiRequests.URL_GET_EXPAND_TASK_CONTENT, rp, new ResponseCallback() {
            @Override
            public void onFailure(Throwable error, String content) {
                setProgressVisible(false);
                super.onFailure(error, content);
            }

            @Override
            public void onSuccess(String content) {
                setProgressVisible(false);
                super.onSuccess(content);
                JsonExpandTask response = JsonExpandTask.parse(content);
                // Nothing is filled in unless checkResponse accepts the response; the earlier text
                // is rendered as HTML, and earlier files are appended to fileItems rather than
                // replacing them.
                if (AssignmentJsonUtil.checkResponse(StudentAdditionalEditActivity.this, response)) {
                    expandTask = response.getTask();
                    if (expandTask != null && expandTask.getUser_answer() != null) {
                        if (!TextUtils.isEmpty(expandTask.getUser_answer().getText())) {
                            setHtmlText(inputEditText, expandTask.getUser_answer().getText());
                        }
                        if (expandTask.getUser_answer().getFiles() != null &&
                                !expandTask.getUser_answer().getFiles().isEmpty()) {
                            fileItems.addAll(convertExpandFiles(expandTask.getUser_answer().getFiles()));
                            fileAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    /**
     * 提交作业
     *
     * @param files 文档数组json
     */
    private void submitAnswer(String files) {
        // files is an empty string for a text-only submit and a JSON array of uploaded entries
        // otherwise; the text is read again here at submit time.
        setProgressVisible(true);
        String text = inputEditText.getText().toString();
        RequestParams params = ApiRequests.buildTaskTextFileParams(getSession(), taskId, text, files);
        httpClient.post(ApiRequests.URL_SET_EXPAND_TASK_CONTENT, params, new ResponseCallback() {
            @Override
            public void onFailure(Throwable error, String content) {
                setProgressVisible(false);
                super.onFailure(error, content);
            }

            @Override
            public void onSuccess(String content) {
                setProgressVisible(false);
                super.onSuccess(content);
                BaseRet response = BaseRet.parseBaseRet(content);
                if (AssignmentJsonUtil.checkResponse(StudentAdditionalEditActivity.this, response)) {
                    showToast(R.string.student_additional_submit_ok);
                    finishWithResult();
                }
            }
        });
    }

    private void finishWithResult() {
        // Returns the launching Intent as the result data, so the caller gets its own extras back.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    protected void onOtherActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected boolean handleCustomMessage2(Message msg) {
        boolean result = true;
        switch (msg.what) {
            case 1001:
                // msg.obj is the JsonSubmitExpend built by uploadFiles; only its entry list is
                // serialized and sent.
                JsonSubmitExpend submitExpend = (JsonSubmitExpend) msg.obj;
                if (submitExpend != null) {
                    submitAnswer(new Gson().toJson(submitExpend.getJsonExpend()));
                }
                break;
            case 1002:
                showUploadFailDialog();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * OK reruns uploadFiles over every file, including those that uploaded successfully before,
     * while Cancel only closes the dialog and leaves the answer unsubmitted.
     */
    private void showUploadFailDialog() {
        AlertDialog.Builder builder = AppUtils.newAlertDialogBuilder(this);
        builder.setTitle(R.string.hint);
        builder.setMessage(R.string.extern_file_upload_fail_msg);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                uploadFiles();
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

    /**
     * The extra keys written here are the ones onInitData reads; strData may be empty, in which
     * case no limits are applied.
     */
    public static void launch(BaseActivity context,
                              int requestCode,
                              int taskId,
                              String name,
                              boolean mode, String strData) {
        Intent intent = new Intent(context, StudentAdditionalEditActivity.class);
        intent.putExtra("KEY_TASK_ID", taskId);
        intent.putExtra("KEY_PAPER_NAME", name);
        intent.putExtra("KEY_EDIT_MODE", mode);
        intent.putExtra("KEY_STR_DATA", strData);
        context.startActivityForResult(intent, requestCode);
    }
}
