/*
 * Collects a text comment and a list of file items, uploads any local files on a worker thread and
 * turns the result into submit JSON for TeacherPublishActivity. onActionClick chooses the path:
 * text alone goes straight to message 1001, while files go through uploadAndSubmit, which posts
 * 1001 on full success or 1002 to offer a retry. handleCustomMessage2 opens the publish screen
 * under request code 41, and when that screen returns OK this activity finishes with RESULT_OK.
 * The filter and unit id from the launch intent, and startTime from onInitData, are kept for
 * building the JSON and the upload path.
 */
package com.talverio.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.talverio.R;
import com.talverio.bean.JsonSubmitExpend;
import com.talverio.bean.JsonTeacherFilter;
import com.talverio.download.ExpandFileItem;
import com.talverio.util.AppUtils;
import com.talverio.util.AudioDownloadUtils;
import com.talverio.util.MimeUtils;
import com.talverio.util.TextFormatUtils;
import com.talverio.util.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TeacherAdditionalActivity extends BaseAdditionalActivity {

    /**
     * Set once in onInitData; buildRecordPath uses it, so every upload in this session shares one
     * remote folder.
     */
    private long startTime;

    /**
     * Read from KEY_UNIT_ID, defaulting to -1 when the extra is absent.
     */
    private int unitId;
    private JsonTeacherFilter filter;

    @Override
    protected boolean isFullScreen() {
        AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
        return true;
    }

    @Override
    protected void bindSubclassViews() {
        // unused here
    }

    @Override
    protected void loadSubclassData() {

        fileListView.setOnItemClickListener(itemClickListener);
        inputEditText.addTextChangedListener(inputTextWatcher);

        // The comment box height comes from an integer resource rather than a fixed line count.
        int maxLines = getResources().getInteger(R.integer.teacher_extern_info_lines);
        inputEditText.setLines(maxLines);
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    protected void onOtherClick(View view) {
        // unused here
    }

    @Override
    protected boolean hasCustomLayout() {
        return false;
    }

    @Override
    protected void onInitData() {

        startTime = System.currentTimeMillis();

        initTitleViews();

        inputEditText.setEnabled(true);

        ViewUtils.setVisible(this, R.id.base_extern_editnum_text, true);
        ViewUtils.setVisible(this, R.id.base_extern_action_layout, true);

        Intent intent = getIntent();
        if(intent != null) {
            unitId = intent.getIntExtra("KEY_UNIT_ID", -1);
            String data = intent.getStringExtra("KEY_STR_DATA");
            filter = JsonTeacherFilter.parse(data);
        }

        showTextLength(0);
    }

    @Override
    protected void onTitleRightClick() {

    }

    /**
     * Three cases: with nothing entered a toast is shown; text without files skips uploading and
     * posts the JSON with a null file list; otherwise the files are checked and then uploaded.
     */
    @Override
    protected void onActionClick() {

        final String comment = inputEditText.getText().toString();
        if (TextUtils.isEmpty(comment) && fileItems.isEmpty()) {
            showToast(R.string.student_additional_submit_empty);

        } else if (fileItems.isEmpty()) {

            String json = TextFormatUtils.toSubmitJson(
                    filter, unitId, getExtraTitle(), comment, null);
            Message msg = handler.obtainMessage(1001, json);
            handler.sendMessage(msg);

        } else {

            // When areAllFilesMissing reports a deleted file, only a toast is shown and nothing is
            // uploaded.
            boolean fileDeleted = areAllFilesMissing();
            if(fileDeleted) {
                showToast(R.string.extern_file_deleted);
            } else {
                uploadAndSubmit();
            }
        }
    }

    @Override
    protected void onOtherActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 41 is the publish screen opened by openPublish. Only an OK result finishes this
        // activity, so cancelling there comes back here with the input still in place.
        switch (requestCode) {

            case 41:
                if (resultCode == RESULT_OK) {
                    finishWithResult();
                }
                break;

        }
    }

    /**
     * Handles the two codes posted by this class and returns false for anything else, leaving it
     * unhandled here.
     */
    @Override
    protected boolean handleCustomMessage2(Message msg) {

        boolean rtn = true;
        switch (msg.what) {

            case 1001:
                String submit = (String) msg.obj;
                if (submit != null) {
                    openPublish(submit);
                }
                break;

            case 1002:
                showUploadFailDialog();
                break;

            default:
                rtn = false;
        }

        return rtn;
    }

    /**
     * OK reruns uploadAndSubmit from the start. The loop never stores returned URLs on the items,
     * so files already uploaded in the failed attempt are uploaded again.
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
                uploadAndSubmit();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds the remote folder as the user id, a separator and the start time, in the form
     * uid/startTime, shared by every file in this session.
     */
    private String buildRecordPath() {

        StringBuilder sbPath = new StringBuilder();
        sbPath.append(getLoginUserId()).append(File.separator);
        sbPath.append(startTime);

        return sbPath.toString();
    }

    /**
     * Builds the attachment list on a worker thread. Items that already have a URL are reused with
     * size 0 and an empty md5, and existing local files are uploaded with their position sent as
     * the index parameter. Local paths that no longer exist are skipped without being counted.
     */
    private void uploadAndSubmit() {

        Thread thread = new Thread() {

            @Override
            public void run() {

                Message msg = handler.obtainMessage(900, true);
                handler.sendMessage(msg);

                JsonSubmitExpend submitExpend = new JsonSubmitExpend();
                submitExpend.setJsonExpend(new ArrayList<JsonSubmitExpend.JsonExpend>());

                int fileCounter = 0;
                int saveCounter = 0;
                int index = 0;
                for (ExpandFileItem item : fileItems) {

                    if (!TextUtils.isEmpty(item.getUrl())) {

                        JsonSubmitExpend.JsonExpend expend = new JsonSubmitExpend.JsonExpend();
                        expend.setUrl(item.getUrl());
                        expend.setName(item.getName());
                        expend.setExtend(MimeUtils.getExtension(item.getName()));
                        expend.setSize(0);
                        expend.setMd5("");
                        submitExpend.getJsonExpend().add(expend);

                    } else if (!TextUtils.isEmpty(item.getLocalPath())) {

                        File file = new File(item.getLocalPath());
                        if((null != file) && file.exists()) {

                            // fileCounter counts attempted uploads and saveCounter counts
                            // successful ones; any shortfall means at least one upload failed.
                            fileCounter++;

                            Map<String, String> params = new HashMap<>();
                            params.put("index", String.valueOf(index));

                            String url = requestApi(file.getAbsolutePath(), buildRecordPath(),
                                    AudioDownloadUtils.buildTimestampedName(file.getName()), params);
                            if (AppUtils.isHttpUrl(url)) {

                                saveCounter++;

                                JsonSubmitExpend.JsonExpend expend = new JsonSubmitExpend.JsonExpend();
                                expend.setUrl(url);
                                expend.setName(file.getName());
                                expend.setExtend(MimeUtils.getExtension(file.getName()));
                                expend.setSize(file.length());

                                // An md5 failure is only logged; the entry is still added with its
                                // md5 left unset.
                                try {
                                    expend.setMd5(BinaryUtil.calculateMd5Str(file.getAbsolutePath()));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                submitExpend.getJsonExpend().add(expend);
                            }
                        }
                    }

                    // index advances for every item, including reused and skipped ones, so it
                    // matches the item's position in fileItems.
                    index++;
                }

                // Any failed upload posts 1002 and nothing is submitted. When every item was
                // skipped the list is empty, and neither 1001 nor 1002 is sent.
                if(saveCounter < fileCounter) {

                    handler.sendEmptyMessage(1002);

                } else {

                    if (!submitExpend.getJsonExpend().isEmpty()) {

                        String json = TextFormatUtils.toSubmitJson(
                                filter, unitId, getExtraTitle(), inputEditText.getText().toString(),
                                submitExpend.getJsonExpend());

                        msg = handler.obtainMessage(1001, json);
                        handler.sendMessage(msg);
                    }
                }

                // Sent on every path, so the opening 900 message with true is always followed by
                // one with false.
                msg = handler.obtainMessage(900, false);
                handler.sendMessage(msg);
            }
        };

        thread.start();
    }

    private void finishWithResult() {

        Intent dataIntent = getIntent();
        setResult(RESULT_OK, dataIntent);
        finish();
    }

    /**
     * The submission title is the teacher_extern_title string passed through AppUtils.appendDate.
     */
    private String getExtraTitle() {
        return AppUtils.appendDate(getString(R.string.teacher_extern_title));
    }

    /**
     * Request code 41 ties the publish result back to onOtherActivityResult.
     */
    private void openPublish(String json) {
        TeacherPublishActivity.startWithComment(this, 41, json, getExtraTitle(), inputEditText.getText().toString());
    }
}
