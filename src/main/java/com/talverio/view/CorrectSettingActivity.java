/*
 * Fullscreen page for editing correction settings held in a JsonCorrectSettings object obtained
 * from getCorrectSettings. loadSettings copies the object's flags into the selected state of the
 * option views, clicks change those states, and confirm copies the states back and stores the
 * object with saveCorrectSettings before returning RESULT_OK. Paired options (score increase or
 * decrease, question or student mode) are kept exclusive by selecting one and clearing the other,
 * so each pair stands for a single boolean. In student mode the question/student row is hidden.
 */
package com.talverio.view;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.talverio.R;
import com.talverio.bean.JsonCorrectSettings;
import com.talverio.bean.ResponseBean;
import com.talverio.util.ViewUtils;

public class CorrectSettingActivity extends BaseActivity {

    /**
     * Read from the KEY_STUDENT_MODE extra and false when that extra is absent.
     */
    private boolean studentMode;

    @Override
    protected boolean handleCustomMessage(Message msg) {
        return false;
    }

    @Override
    protected void initView() {
        // The no-title feature and fullscreen flags are applied before setContentView, because
        // window features must be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_correct_setting_layout);

    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (null != intent) {
            studentMode = intent.getBooleanExtra("KEY_STUDENT_MODE", false);
        }
        // The row is hidden in student mode, but its two options still get their state from
        // loadSettings and are still written back by saveSettings.
        ViewUtils.setVisible(this, R.id.correct_h_setting_content_4_layout, !studentMode);

        // Fills the option views from the stored settings; the views are left as laid out if
        // getCorrectSettings returns null.
        loadSettings();
    }

    @Override
    protected void onRequestSuccess(int handlerCode, ResponseBean response) {

    }

    @Override
    protected void onRequestFailure(int handlerCode, ResponseBean response) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // The close icon and the cancel button both leave without saving, so edits made on
            // this page are dropped.
            case R.id.correct_h_setting_close_imageview:
            case R.id.correct_h_setting_btn_cancel:
                onBackPressed();
                break;
            case R.id.correct_h_setting_btn_confirm:
                confirmSettings();
                break;
            // A single toggle: each tap inverts its selected state.
            case R.id.correct_h_setting_autoswitch:
                ViewUtils.setSelected3(this, R.id.correct_h_setting_autoswitch, !ViewUtils.isSelected2(this, R.id.correct_h_setting_autoswitch));
                break;

            // Selecting increase clears decrease, and the next case mirrors it. Example: with
            // decrease selected, a tap here leaves inc selected and dec cleared, and saveSettings
            // then stores scoreInc as true.
            case R.id.correct_h_setting_content_2_inc:
                ViewUtils.setSelected3(this, R.id.correct_h_setting_content_2_inc, true);
                ViewUtils.setSelected3(this, R.id.correct_h_setting_content_2_dec, false);
                break;
            case R.id.correct_h_setting_content_2_dec:
                ViewUtils.setSelected3(this, R.id.correct_h_setting_content_2_dec, true);
                ViewUtils.setSelected3(this, R.id.correct_h_setting_content_2_inc, false);
                break;

            case R.id.correct_h_setting_top:
                ViewUtils.setSelected3(this, R.id.correct_h_setting_top, !ViewUtils.isSelected2(this, R.id.correct_h_setting_top));
                break;

            // The same exclusive pairing for question versus student mode; saveSettings reads back
            // only the question view.
            case R.id.correct_h_setting_content_4_question:
                ViewUtils.setSelected3(this, R.id.correct_h_setting_content_4_question, true);
                ViewUtils.setSelected3(this, R.id.correct_h_setting_content_4_student, false);
                break;
            case R.id.correct_h_setting_content_4_student:
                ViewUtils.setSelected3(this, R.id.correct_h_setting_content_4_student, true);
                ViewUtils.setSelected3(this, R.id.correct_h_setting_content_4_question, false);
                break;
        }
    }

    /**
     * Each pair is set from one boolean and its negation, so exactly one view of each pair starts
     * selected. Example: getScoreInc() false selects dec and clears inc.
     */
    private void loadSettings() {
        JsonCorrectSettings correctSettings = getCorrectSettings();
        if (null != correctSettings) {
            ViewUtils.setSelected3(this, R.id.correct_h_setting_autoswitch, correctSettings.getAutoSwitch());
            ViewUtils.setSelected3(this, R.id.correct_h_setting_content_2_inc, correctSettings.getScoreInc());
            ViewUtils.setSelected3(this, R.id.correct_h_setting_content_2_dec, !correctSettings.getScoreInc());
            ViewUtils.setSelected3(this, R.id.correct_h_setting_top, correctSettings.getScoreTop());

            ViewUtils.setSelected3(this, R.id.correct_h_setting_content_4_question, correctSettings.getQuestionMode());
            ViewUtils.setSelected3(this, R.id.correct_h_setting_content_4_student, !correctSettings.getQuestionMode());
        }
    }

    /**
     * Only the first view of each pair is read, relying on the click handlers to keep the pair
     * exclusive; nothing is stored when getCorrectSettings returns null.
     */
    private void saveSettings() {
        JsonCorrectSettings correctSettings = getCorrectSettings();
        if (null != correctSettings) {
            correctSettings.setAutoSwitch(ViewUtils.isSelected2(this, R.id.correct_h_setting_autoswitch));
            correctSettings.setScoreInc(ViewUtils.isSelected2(this, R.id.correct_h_setting_content_2_inc));
            correctSettings.setScoreTop(ViewUtils.isSelected2(this, R.id.correct_h_setting_top));

            correctSettings.setQuestionMode(ViewUtils.isSelected2(this, R.id.correct_h_setting_content_4_question));

            saveCorrectSettings(correctSettings);
        }
    }

    /**
     * Saves first, then returns RESULT_OK with the launching intent unchanged, so the caller
     * receives no settings extras and has to read the stored settings itself.
     */
    private void confirmSettings() {
        saveSettings();
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Opens the page for a result under requestCode; a true studentMode hides the question/student
     * options.
     */
    public static void start(BaseActivity activity, int requestCode, boolean studentMode) {
        Intent intent = new Intent(activity, CorrectSettingActivity.class);
        intent.putExtra("KEY_STUDENT_MODE", studentMode);
        activity.startActivityForResult(intent, requestCode);
    }
}
