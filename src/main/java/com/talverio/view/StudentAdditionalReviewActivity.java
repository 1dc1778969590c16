/*
 * Builds the read-only requirement screen on the inherited extension-task views. onInitData locks
 * the text field, hides the editing controls and shows the requirement from the intent JSON when
 * there is any. It asks loadExpandTask for the whole task when there is no JSON, and also when
 * editMode is set, because onActionClick hands that task to the edit screen. requirementShown
 * keeps the server's requirement from being drawn over one already shown. A successful answer from
 * request 6 closes this screen with RESULT_OK.
 */
package com.talverio.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.talverio.R;
import com.talverio.bean.BeanExpandTask;
import com.talverio.bean.JsonExpandTask;
import com.talverio.net.ApiRequests;
import com.talverio.net.RequestParams;
import com.talverio.net.ResponseCallback;
import com.talverio.util.AppUtils;
import com.talverio.util.AssignmentJsonUtil;
import com.talverio.util.ViewUtils;

/**
 * A student's read-only view of an extension task's requirement: its text and files. The
 * requirement comes as JSON in KEY_STR_DATA, or, when that is empty, is loaded by task id. When
 * opened with mode true (the task is still to be done), an action opens the answer screen in edit
 * mode, and its OK result is passed on.
 */
public class StudentAdditionalReviewActivity extends BaseAdditionalActivity {

    /**
     * The whole task from the server. It stays null until loadExpandTask succeeds, so the action
     * does nothing before then.
     */
    private BeanExpandTask expandTask;

    /**
     * Set once the requirement has come from the intent. The server response then skips
     * showRequirement, which would otherwise append the same files to fileItems a second time.
     */
    private boolean requirementShown;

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
        fileListView.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    protected void onOtherClick(View view) {

    }

    @Override
    protected boolean hasCustomLayout() {
        return false;
    }

    @Override
    protected void onInitData() {
        titleMainText.setText(TextUtils.isEmpty(paperName) ? getString(R.string.student_additional_review_title) : paperName);
        // KEY_EDIT_MODE here only says whether the task can still be answered; the files of the
        // requirement are never removable.
        fileAdapter.setEditMode(false);
        inputEditText.setHint("");
        // Not focusable, so the requirement text can't be edited. Turning single-line off with
        // eight lines lets long text wrap up to eight lines.
        inputEditText.setFocusable(false);
        inputEditText.setSingleLine(false);
        inputEditText.setMaxLines(8);
        ViewUtils.setVisible(this, R.id.base_extern_editnum_text, false);
        ViewUtils.setVisible(this, R.id.base_extern_add_layout, false);
        // The action row is shown only when editMode is true.
        ViewUtils.setVisible(this, R.id.base_extern_action_layout, editMode);
        ViewUtils.setTextRes(this, R.id.base_extern_action_textview, R.string.student_additional_review_action);

        String data = getIntent() != null ? getIntent().getStringExtra("KEY_STR_DATA") : null;
        if (!TextUtils.isEmpty(data)) {
            // showRequirement accepts a null result, such as JSON that holds only null.
            showRequirement(new Gson().fromJson(data, BeanExpandTask.Requirement.class));
            requirementShown = true;
            // The requirement is already on screen, but onActionClick needs the full task, so the
            // task is fetched as well.
            if (editMode) {
                loadExpandTask();
            }
        } else {
            loadExpandTask();
        }
    }

    @Override
    protected void onTitleRightClick() {

    }

    @Override
    protected void onActionClick() {
        // Request 6, since BaseAdditionalActivity handles 1 to 5 itself.
        if (expandTask != null) {
            // The task goes to the edit screen as JSON, with mode true.
            StudentAdditionalEditActivity.launch(this, 6, taskId, paperName, true, new Gson().toJson(expandTask));
        }
    }

    @Override
    protected void onOtherActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 6 && resultCode == RESULT_OK) {
            // Passes on the edit screen's data, or this screen's own intent when that is null, so
            // the caller always gets an Intent.
            setResult(RESULT_OK, data != null ? data : getIntent());
            finish();
        }
    }

    @Override
    protected boolean handleCustomMessage2(Message msg) {
        return false;
    }

    /**
     * Text is set only when non-empty, so otherwise the field keeps its current content. Files are
     * appended to fileItems rather than replacing them, which is why a second call has to be
     * prevented.
     */
    private void showRequirement(BeanExpandTask.Requirement requirement) {
        if (requirement != null) {
            if (!TextUtils.isEmpty(requirement.getText())) {
                setHtmlText(inputEditText, requirement.getText());
            }
            if (requirement.getFiles() != null && !requirement.getFiles().isEmpty()) {
                fileItems.addAll(convertExpandFiles(requirement.getFiles()));
                fileAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 加载拓展作业内容
     */
    private void loadExpandTask() {
        // The progress indicator is hidden in both callbacks. expandTask is replaced only when
        // checkResponse accepts the response.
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
                if (AssignmentJsonUtil.checkResponse(StudentAdditionalReviewActivity.this, response)) {
                    expandTask = response.getTask();
                    if (expandTask != null && !requirementShown) {
                        showRequirement(expandTask.getRequirement());
                    }
                }
            }
        });
    }

    /**
     * mode true lets the student go on to answer; strData is the Requirement JSON, or "" to load
     * the task by taskId.
     */
    public static void start(BaseActivity context, int requestCode, int taskId, String name,
                             boolean mode, String strData) {
        Intent intent = new Intent(context, StudentAdditionalReviewActivity.class);
        intent.putExtra("KEY_TASK_ID", taskId);
        intent.putExtra("KEY_PAPER_NAME", name);
        intent.putExtra("KEY_EDIT_MODE", mode);
        intent.putExtra("KEY_STR_DATA", strData);
        context.startActivityForResult(intent, requestCode);
    }
}
