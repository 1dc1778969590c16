/*
 * Shows one requirement read-only: the launch intent's KEY_STR_DATA JSON is parsed into a
 * BeanExpandTask.Requirement. Its text is rendered as HTML in a non-focusable, multi-line edit
 * box, and its files are added to the inherited file list. The action and add controls are hidden,
 * and the action, result and message hooks do nothing. start launches it with the task id, edit
 * mode false and the JSON.
 */
package com.talverio.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.talverio.R;
import com.talverio.bean.BeanExpandTask;
import com.talverio.util.AppUtils;
import com.talverio.util.ViewUtils;

public class TeacherAdditionalReviewActivity extends BaseAdditionalActivity {

    private BeanExpandTask.Requirement requirement;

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

        // Only file item clicks are wired up; no text watcher is added because the input is not
        // editable.
        fileListView.setOnItemClickListener(itemClickListener);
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

        initTitleViews();

        titleMainText.setText(R.string.student_additional_review_title);

        Intent intent = getIntent();
        if(intent != null) {
            String data = intent.getStringExtra("KEY_STR_DATA");
            // Gson returns null for a null string, so a missing extra leaves requirement null and
            // applyRequirement shows nothing.
            requirement = new Gson().fromJson(data, BeanExpandTask.Requirement.class);
        }

        inputEditText.setFocusable(false);
        inputEditText.setSingleLine(false);
        inputEditText.setMaxLines(8);

        ViewUtils.setVisible(this, R.id.base_extern_action_text, false);
        ViewUtils.setVisible(this, R.id.base_extern_add_layout, false);

        applyRequirement();
    }

    @Override
    protected void onTitleRightClick() {

    }

    @Override
    protected void onActionClick() {

    }

    @Override
    protected void onOtherActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected boolean handleCustomMessage2(Message msg) {
        return false;
    }

    /**
     * Fills the view from requirement. Empty text clears both the hint and the text, so no
     * placeholder prompt shows. A non-empty file list is converted, appended to fileItems, and the
     * adapter is refreshed.
     */
    private void applyRequirement() {

        if(requirement != null) {

            if (!TextUtils.isEmpty(requirement.getText())) {
                setHtmlText(inputEditText, requirement.getText());
            }else {
                inputEditText.setHint("");
                inputEditText.setText("");
            }

            if((requirement.getFiles() != null) && !requirement.getFiles().isEmpty()) {
                fileItems.addAll(convertExpandFiles(requirement.getFiles()));
                fileAdapter.notifyDataSetChanged();
            }
        }
    }

    public static void start(BaseActivity activity, int requestCode, int taskId, String data) {

        Intent intent = new Intent(activity, TeacherAdditionalReviewActivity.class);
        intent.putExtra("KEY_TASK_ID", taskId);
        intent.putExtra("KEY_EDIT_MODE", false);
        intent.putExtra("KEY_STR_DATA", data);
        activity.startActivityForResult(intent, requestCode);
    }
}
