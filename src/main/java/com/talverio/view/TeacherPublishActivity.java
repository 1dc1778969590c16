/*
 * A teacher fills in an assignment's name, start and end times, task type, correction and answer
 * types, target classes and an optional comment with attached files, then publishes it. On start,
 * loadClassInfo fetches the type and class options, and applyClassInfo shows them; each choice is
 * kept as selected flags on those server objects or as view tags on typeText. submitPublish
 * validates the form, then either posts message 1001 with a params JSON right away or first
 * uploads local files on a background thread. handleUploadedParams routes that message to
 * loadExpendPaper, loadPaperById or straight to publishAssignment, and each route ends in
 * publishAssignment. setExternMode copies files between the saved list and the working lists
 * edited in the attachment pane.
 */
package com.talverio.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.google.gson.Gson;
import com.talverio.R;
import com.talverio.adapter.PublishClassAdapter;
import com.talverio.bean.BaseRet;
import com.talverio.bean.BeanPaper;
import com.talverio.bean.JsonSubmitExpendTeacher;
import com.talverio.bean.JsonPublishClassStudent;
import com.talverio.bean.JsonSubmitExpend;
import com.talverio.bean.ResTransferItem;
import com.talverio.bean.ResponseBean;
import com.talverio.bean.TaskExpendPaper;
import com.talverio.bean.TaskPaper;
import com.talverio.download.ExpandFileItem;
import com.talverio.listener.ItemClickListener;
import com.talverio.net.ApiRequests;
import com.talverio.net.RequestParams;
import com.talverio.net.ResponseCallback;
import com.talverio.util.AppUtils;
import com.talverio.util.AssignmentJsonUtil;
import com.talverio.util.AudioDownloadUtils;
import com.talverio.util.CommonUtils;
import com.talverio.util.LogUtil;
import com.talverio.util.MimeUtils;
import com.talverio.util.SelectionHelper;
import com.talverio.util.TextFormatUtils;
import com.talverio.util.ViewUtils;
import com.talverio.widget.ListViewForScrollView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 教师发布作业界面
 */
public class TeacherPublishActivity extends BaseAdditionalActivity {

    /**
     * Used only as the log tag for the request timing that publishAssignment writes.
     */
    private final static String logTag = TeacherPublishActivity.class.getSimpleName();

    /**
     * Holds the chosen task type in view tags as well as text. tag_type_id holds a server type id,
     * and tag_type_exam holds a boolean when no server types exist; getTaskTypeId and
     * openFilePicker read these tags back.
     */
    private TextView typeText;  // 作业类型

    private EditText nameInput;  // 作业名称
    /**
     * Both labels hold formatted date-time strings that isTimeRangeValid parses back and that
     * publishAssignment sends exactly as shown.
     */
    private TextView startText;
    private TextView endText;

    /**
     * Show the names of the selected correction type and answer type; refreshCorrectSelection and
     * the two dialogs keep them in step with the selected flags.
     */
    private TextView markingText;
    private TextView answerText;

    /**
     * Class rows with check boxes, fed by classAdapter over classList.
     */
    private ListViewForScrollView classListView; // 班级显示数据
    private PublishClassAdapter classAdapter;

    /**
     * Its visibility is the state onBackPressed tests to decide whether back closes the pane or
     * the whole screen.
     */
    private View externLayout;  // 拓展布局

    /**
     * Read from the intent (-1 when the extra is missing). loadPaperById or loadExpendPaper
     * replace it before publishAssignment sends it.
     */
    private int paperId;
    /**
     * Read from the intent with -1 as the default; startWithComment and startWithTitle both pass
     * 5. It is sent unchanged by publishAssignment.
     */
    private int ptIndex;  // 发布作业的下标
    /**
     * When non-empty outside extern mode, submission goes through loadPaperById, which posts this
     * JSON. In extern mode it is overwritten with the upload params before loadExpendPaper posts
     * it.
     */
    private String paramsJson2; // 老师作业任务的编辑参数

    /**
     * Captured once in onInitData. buildUploadDir reuses it, so every upload and retry from this
     * screen lands in the same directory.
     */
    private long startTimeMillis; // 开始时间

    // 类型
    private List<JsonPublishClassStudent.Task_types> taskTypes;
    // 老师选择的类型下标(默认为0=作业;1=考试)
    private int typeIndex = 0;

    /**
     * The value 4 switches the screen to extern mode (see isExternMode). Values 1, 5 and 4 show
     * the attachment row, and 3 and 6 add the candidate update step in loadPaperById.
     */
    private int paperType;  // 类型
    /**
     * Starts as the intent's comment text. onActionClick and submitPublish refresh it from the
     * input box, and publishAssignment sends it as the description.
     */
    private String paperComment; // Paper的说明

    /**
     * Unit id from the intent. When that extra is -1, the unit of the parsed taskParam is used
     * instead; buildParamsJson writes it back into taskParam.
     */
    private int unitId2; // 自定义任务的单元id
    /**
     * Parsed once in onInitData and changed in place by each buildParamsJson call.
     */
    private JsonSubmitExpendTeacher taskParam; // 自定义任务的参数
    /**
     * Empty until handleUploadedParams sets it. In extern mode it is reset to "", because there
     * the params travel as paramsJson2 instead.
     */
    private String submitParam = ""; // 提交的参数字符串

    /**
     * This same list object is handed to classAdapter, so it is only ever changed in place and
     * never reassigned.
     */
    private List<JsonPublishClassStudent.Classes> classList;

    // 批改类型和批改答案类型
    private List<JsonPublishClassStudent.Correct_types> correctTypes;

    @Override
    protected boolean isFullScreen() {
        // Sets the status bar colour as a side effect before reporting full-screen mode.
        AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
        return true;
    }

    @Override
    protected void onRequestSuccess(int requestCode, ResponseBean bean) {

    }

    @Override
    protected void onRequestFailure(int requestCode, ResponseBean bean) {

    }

    @Override
    protected boolean hasCustomLayout() {
        // Inflates the layout as a side effect; returning true tells the base class the layout is
        // already set.
        setContentView(R.layout.activity_teacher_publish);
        return true;
    }

    @Override
    protected void onInitData() {
        // Taken before anything else so that the upload directory name is fixed for the whole life
        // of the screen.
        startTimeMillis = System.currentTimeMillis();

        String paperName = "";
        Intent intent = getIntent();
        if (intent != null) {
            paramsJson2 = intent.getStringExtra("KEY_PARAMS_JSON");
            // Without an intent these keep their field defaults (0), not the -1 used for missing
            // extras.
            paperId = intent.getIntExtra("KEY_PAPER_ID", -1);
            ptIndex = intent.getIntExtra("KEY_PT_IDX", -1);
            paperComment = intent.getStringExtra("KEY_PAPER_COMMENT");
            // Normalises a null comment to "", so that setText and the emptiness checks later
            // treat null and empty alike.
            if (TextUtils.isEmpty(paperComment)) {
                paperComment = "";
            }
            paperType = intent.getIntExtra("KEY_PAPER_TYPE", 0);
            paperName = intent.getStringExtra("KEY_PAPER_NAME");
        }

        titleMainText.setText(R.string.teacher_publish_title);
        titleLeftText.setVisibility(View.VISIBLE);

        ViewUtils.setText2(this, R.id.teacher_publish_text_name, paperName);
        // Start defaults to now and end to DateUtils.DAY_IN_MILLIS (86,400,000 ms) later, so a
        // fresh form passes isTimeRangeValid.
        long currentMillis = System.currentTimeMillis();
        startText.setText(findFileItemById(currentMillis));
        endText.setText(findFileItemById(currentMillis + DateUtils.DAY_IN_MILLIS));

        // The adapter is built over classList, which applyClassInfo and replaceClass fill later.
        classList = new ArrayList<>();
        classAdapter = new PublishClassAdapter(this, classList, classCheckListener);
        classListView.setAdapter(classAdapter);

        // The pane reuses the base class's file list and input box for this screen's attachments
        // and comment.
        externLayout.setBackgroundResource(R.color.normal_white);
        // 初始化文件列表和输入框
        fileListView.setOnItemClickListener(itemClickListener);
        inputEditText.addTextChangedListener(inputTextWatcher);
        inputEditText.setLines(getResources().getInteger(R.integer.teacher_extern_info_lines));
        // The comment box starts with the intent's comment, or "" after the normalising above.
        inputEditText.setEnabled(true);
        inputEditText.setText(paperComment);
        ViewUtils.setVisible(this, R.id.base_extern_editnum_text, true);
        ViewUtils.setVisible(this, R.id.base_extern_action_layout, true);

        if (intent != null) {
            unitId2 = intent.getIntExtra("KEY_UNIT_ID", -1);
            // taskParam may be null if parsing fails, in which case buildParamsJson produces "".
            // Opened with a comment, the caller's params carry the filter, unit and files.
            taskParam = JsonSubmitExpendTeacher.parse(TextUtils.isEmpty(filterData) ? paramsJson2 : filterData);
            // unitId2 falls back to the parsed params only when no unit id came with the intent;
            // with taskParam null it stays -1.
            if (taskParam != null && unitId2 == -1) {
                unitId2 = taskParam.getUnit_id();
            }
        }
        showTextLength(0);
        // Shows the saved file count before the pane is ever opened.
        getRemainingCount();

        // In extern mode the name becomes the generated extern title, the type and correction row
        // is hidden, and the pane opens at once. Otherwise the pane acts only as a file picker: a
        // label and a confirm button are shown, and the text box and its counter are hidden.
        if (isExternMode()) {
            ViewUtils.setText2(this, R.id.teacher_publish_text_name, getExternTitle());
            ViewUtils.setVisible(this, R.id.teacher_publish_select_ext_layout, false);
            setExternMode(true, false);
        } else {
            ViewUtils.setTextRes(this, R.id.base_extern_task_name, R.string.publish_extern_title_label);
            ViewUtils.setTextRes(this, R.id.base_extern_action_textview, R.string.confirm);
            ViewUtils.setVisible(this, R.id.base_extern_task_name, true);
            ViewUtils.setVisible(this, R.id.base_extern_edittext, false);
            ViewUtils.setVisible(this, R.id.base_extern_editnum_text, false);
        }
        // Only these paper types show the attachment row that opens the pane.
        if (1 == paperType || 5 == paperType || 4 == paperType) {
            ViewUtils.setVisible(this, R.id.teacher_publish_attach_layout, true);
        }
        // Runs last, after classAdapter exists, because applyClassInfo notifies it.
        loadClassInfo();
    }

    // 显示或隐藏拓展布局
    private void setExternMode(boolean isExtern, boolean isModify) {
        // Opening loads the saved list into the working lists. Items with a non-zero id go to
        // resourceItems, and the rest go to selectedPaths by local path. When the saved list is
        // empty, the working lists are left as they are.
        if (isExtern) {
            externLayout.setVisibility(View.VISIBLE);
            titleMainText.setText(isExternMode() ? R.string.teacher_extern_title : R.string.publish_attach_file_title);
            List<ExpandFileItem> savedList = getExpandFileItems();
            if (savedList != null && !savedList.isEmpty()) {
                // All three working lists are cleared first, so reopening the pane does not
                // duplicate entries.
                fileItems.clear();
                selectedPaths.clear();
                resourceItems.clear();
                for (ExpandFileItem item : savedList) {
                    fileItems.add(item);
                    if (item.getId() != 0) {
                        resourceItems.add(new ResTransferItem(item.getUrl(), item.getName(), item.getSize(), item.getLocalPath(),
                                item.getId(), item.getExtend()));
                    } else {
                        selectedPaths.add(item.getLocalPath());
                    }
                }
                fileAdapter.notifyDataSetChanged();
            }
        } else {
            // Closing hides the keyboard and the pane, and restores the publish title.
            ViewUtils.hideKeyboard(this);
            externLayout.setVisibility(View.GONE);
            titleMainText.setText(R.string.teacher_publish_title);
            List<ExpandFileItem> tempList = getExpandFileItems();
            // With isModify true, as onBackPressed passes, the saved list is left untouched, so
            // edits made in the pane are dropped. With false, as onActionClick passes, fileItems
            // replaces the saved list.
            if (!isModify) {
                // The saved list is refilled in place, so later getExpandFileItems calls see the
                // edited items.
                tempList.clear();
                if (fileItems != null && !fileItems.isEmpty()) {
                    for (ExpandFileItem item : fileItems) {
                        tempList.add(item);
                    }
                }
            }
            // Recounted after closing, so the attachment row matches the saved list.
            getRemainingCount();
        }
    }

    /**
     * Counts the saved files, 0 when the list is null or empty, and shows the count between two
     * format strings through a span built with Color.RED. For example, two saved files give the
     * head text, 2, then the tail text.
     */
    private void getRemainingCount() {
        int count = 0;
        List<ExpandFileItem> savedList = getExpandFileItems();
        if (savedList != null && !savedList.isEmpty()) {
            count = savedList.size();
        }
        ViewUtils.setSpannableText(this, R.id.teacher_publish_text_attach,
                TextFormatUtils.buildFileSizeSpan(this, getString(R.string.teacher_publish_attach_fmt_head),
                        getString(R.string.teacher_publish_attach_fmt_tail), count, Color.RED));
    }

    @Override
    protected void bindSubclassViews() {
        // These fields are used in onInitData, so this binding must already have run by then.
        typeText = (TextView) findViewById(R.id.teacher_publish_text_type);
        nameInput = (EditText) findViewById(R.id.teacher_publish_text_name);
        startText = (TextView) findViewById(R.id.teacher_publish_text_start);
        endText = (TextView) findViewById(R.id.teacher_publish_text_end);

        markingText = (TextView) findViewById(R.id.teacher_publish_text_marking);
        answerText = (TextView) findViewById(R.id.teacher_publish_text_answer);

        classListView = (ListViewForScrollView) findViewById(R.id.teacher_publish_class_listview);
        externLayout = findViewById(R.id.teacher_publish_extern_layout);
    }

    @Override
    protected void loadSubclassData() {
        // A row tap opens the class detail screen, while the check box uses classCheckListener
        // from the adapter.
        classListView.setOnItemClickListener(classItemClickListener);
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    protected void onTitleRightClick() {

    }

    @Override
    protected void onOtherClick(View view) {
        switch (view.getId()) {
            case R.id.title_left_text:
                onBackPressed();
                break;

            case R.id.teacher_publish_action_text:
                // The progress check stops a second tap from starting a parallel submission;
                // submitPublish shows progress at its very start.
                if (!isProgressShowing() && !isFinishing()) {
                    submitPublish();
                }
                break;

            case R.id.teacher_publish_text_attach_ext:
                setExternMode(true, false);
                break;

            case R.id.teacher_publish_text_type:
            case R.id.teacher_publish_text_type_ext:
                // This opens the task type choice dialog.
                openFilePicker();
                break;

            case R.id.teacher_publish_image_start:
            case R.id.teacher_publish_text_start:
                // Request codes 51 and 52 tell the start and end results apart in
                // onOtherActivityResult. The current text is passed so the picker opens on the
                // shown value.
                DateTimeSelectActivity.start(this, 51, startText.getText().toString());
                break;

            case R.id.teacher_publish_image_end:
            case R.id.teacher_publish_text_end:
                DateTimeSelectActivity.start(this, 52, endText.getText().toString());
                break;

            case R.id.teacher_publish_text_marking:
            case R.id.teacher_publish_text_marking_ext:
                // Does nothing when there is only one correction type or none (see
                // showCorrectTypeDialog).
                showCorrectTypeDialog();
                break;

            case R.id.teacher_publish_text_answer:
            case R.id.teacher_publish_text_answer_ext:
                showAnswerTypeDialog();
                break;

            default:
                break;
        }
    }

    private AdapterView.OnItemClickListener classItemClickListener = new AdapterView.OnItemClickListener() {
        // Sends the tapped class to PublishClassActivity as Gson JSON under request code 53. The
        // edited copy comes back in onOtherActivityResult and replaces it by id.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            JsonPublishClassStudent.Classes item = AppUtils.getItem(classList, position);
            if (item != null) {
                PublishClassActivity.start(TeacherPublishActivity.this, 53, new Gson().toJson(item));
            }
        }
    };

    private ItemClickListener classCheckListener = new ItemClickListener() {
		// Flips the class's selected flag, passes the new state to
		// SelectionHelper.setAllClassSelected for that class, and redraws. The changed flags feed
		// buildAssignmentStudentsJson at publish time.
		@Override
		public void onItemClick(View view, int position) {
			JsonPublishClassStudent.Classes item = AppUtils.getItem(classList, position);
			if (item != null) {
				boolean selected = !item.getIs_selected();
				item.setIs_selected(selected);
				SelectionHelper.setAllClassSelected(item, selected);
				classAdapter.notifyDataSetChanged();
			}
		}
	};

    @Override
    protected void onActionClick() {
        // In extern mode the pane closes and saves only when there is a comment or at least one
        // file; otherwise a toast is shown and the pane stays open. In the other mode, confirming
        // always saves the files and closes the pane.
        if (isExternMode()) {
            paperComment = inputEditText.getText().toString();
            if (!TextUtils.isEmpty(paperComment) || !fileItems.isEmpty()) {
                setExternMode(false, false);
            } else {
                showToast(R.string.student_additional_submit_empty);
            }
        } else {
            setExternMode(false, false);
        }
    }

    @Override
    protected void onOtherActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // An empty or missing result string keeps the current time text.
            case 51:
                if (resultCode == RESULT_OK && data != null) {
                    String value = data.getStringExtra("KEY_STR_DATA");
                    if (!TextUtils.isEmpty(value)) {
                        startText.setText(value);
                    }
                }
                break;

            case 52:
                if (resultCode == RESULT_OK && data != null) {
                    String value = data.getStringExtra("KEY_STR_DATA");
                    if (!TextUtils.isEmpty(value)) {
                        endText.setText(value);
                    }
                }
                break;

            case 53:
                if (resultCode == RESULT_OK && data != null) {
                    String value = data.getStringExtra("KEY_STR_DATA");
                    if (!TextUtils.isEmpty(value)) {
                        // The returned JSON is parsed back into a class and swapped in by id, so
                        // the row keeps its position.
                        JsonPublishClassStudent.Classes classes = new Gson().fromJson(value, JsonPublishClassStudent.Classes.class);
                        if (classes != null) {
                            replaceClass(classList, classes);
                            classAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Request codes other than 51 to 53 go to the framework's onActivityResult.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected boolean handleCustomMessage2(Message msg) {
        // True means the message was handled here. Codes other than 1001 and 1002 return false.
        boolean result = true;
        switch (msg.what) {
            // 1001 carries the params JSON from submitPublish or from the upload thread. A null
            // payload only hides the progress.
            case 1001:
                String params = (String) msg.obj;
                if (params != null) {
                    handleUploadedParams(params);
                } else {
                    setProgressVisible(false);
                }
                break;

            // 1002 comes from the upload thread when fewer files uploaded than were found. The
            // dialog it shows offers a retry.
            case 1002:
                setProgressVisible(false);
                showUploadFailDialog();
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // In extern mode the pane is the main view, so back leaves the screen while the pane is
        // showing and reopens it otherwise. In the other mode back first closes the pane without
        // saving (isModify true), and only then leaves.
        if (isExternMode()) {
            if (ViewUtils.isVisible(this, R.id.teacher_publish_extern_layout)) {
                super.onBackPressed();
            } else {
                setExternMode(true, false);
            }
        } else {
            if (ViewUtils.isVisible(this, R.id.teacher_publish_extern_layout)) {
                setExternMode(false, true);
            } else {
                super.onBackPressed();
            }
        }
    }

    /*----------------业务逻辑----------------*/
    private void updateTypeText() {
        // 更新后台返回的类型数据
        if (taskTypes != null && !taskTypes.isEmpty()) {
            // With server types, the first type marked selected gives both the text and its id
            // tag. When none is marked, the label and tag are left unchanged.
            for (JsonPublishClassStudent.Task_types type : taskTypes) {
                if (type.getSelected()) {
                    typeText.setText(type.getName());
                    typeText.setTag(R.id.tag_type_id, type.getId());
                    break;
                }
            }
        } else {
            // Without server types, the label comes from typeIndex and only the exam tag is set,
            // so getTaskTypeId falls back to its default.
            if (typeIndex == 0) {
                typeText.setText(getString(R.string.publish_type_homework));
                typeText.setTag(R.id.tag_type_exam, false);
            } else {
                typeText.setText(getString(R.string.publish_type_exam));
                typeText.setTag(R.id.tag_type_exam, true);
            }
        }
    }

    /**
     * Shows the task types as a single-choice dialog, using server names when available and
     * otherwise the two local labels.
     */
    private void openFilePicker() {
        AlertDialog.Builder builder = AppUtils.newAlertDialogBuilder(this);
        builder.setTitle(R.string.publish_type_select_dlg_title);
        builder.setCancelable(true);

        String[] types;
        // typeIndex is recomputed on each opening. With server types [A, B selected, C] it becomes
        // 1, so B is pre-checked. Without them, an exam tag of true also gives 1.
        typeIndex = 0;
        if (taskTypes != null && !taskTypes.isEmpty()) {
            types = new String[taskTypes.size()];
            int index = 0;
            for (JsonPublishClassStudent.Task_types type : taskTypes) {
                if (type.getSelected()) {
                    typeIndex = index;
                }
                types[index++] = type.getName();
            }
        } else {
            types = new String[]{getString(R.string.publish_type_homework), getString(R.string.publish_type_exam)};
            if (typeText.getTag(R.id.tag_type_exam) != null) {
                boolean isExam = (boolean) typeText.getTag(R.id.tag_type_exam);
                typeIndex = isExam ? 1 : 0;
            }
        }
        builder.setSingleChoiceItems(types, typeIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each server type's flag is set by comparing its position with the chosen one.
                // For example, picking 2 of three types marks only the third.
                typeIndex = which;
                int index = 0;
                // 没有后台类型数据时只记录下标
                if (taskTypes != null) {
                    for (JsonPublishClassStudent.Task_types type : taskTypes) {
                        type.setSelected(typeIndex == index++);
                    }
                }
                updateTypeText();
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows the first selected correction type and its first selected answer type. When nothing is
     * selected, both labels keep their old text.
     */
    private void refreshCorrectSelection() {
        if (correctTypes == null || correctTypes.isEmpty()) {
            return;
        }
        for (JsonPublishClassStudent.Correct_types type : correctTypes) {
            if (type.getSelected()) {
                markingText.setText(type.getName());
                if (type.getAnswer_types() != null && !type.getAnswer_types().isEmpty()) {
                    for (JsonPublishClassStudent.Answer_types answer_type : type.getAnswer_types()) {
                        if (answer_type.getSelected()) {
                            answerText.setText(answer_type.getName());
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    private void showCorrectTypeDialog() {
        // With fewer than two correction types there is nothing to choose, so no dialog opens.
        if (correctTypes == null || correctTypes.size() <= 1) {
            return;
        }
        String[] temp = new String[correctTypes.size()];
        int index = 0;
        int position = 0;
        // position ends on the last selected entry, or 0 when none is selected, and is used as the
        // pre-checked item.
        for (JsonPublishClassStudent.Correct_types type : correctTypes) {
            temp[index] = type.getName();
            if (type.getSelected()) {
                position = index;
            }
            index++;
        }
        if (temp == null) {
            return;
        }
        AlertDialog.Builder builder = AppUtils.newAlertDialogBuilder(this);
        builder.setTitle(R.string.publish_correct_type_select_dlg_title);
        builder.setCancelable(true);
        builder.setSingleChoiceItems(temp, position, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int index = 0;
                for (JsonPublishClassStudent.Correct_types type : correctTypes) {
                    // Marks exactly the chosen correction type as selected and clears the rest,
                    // then shows its name and any selected answer type.
                    type.setSelected(index++ == which);
                    if (type.getSelected()) {
                        markingText.setText(type.getName());
                        if (type.getAnswer_types() != null) {
                            for (JsonPublishClassStudent.Answer_types answer_type : type.getAnswer_types()) {
                                if (answer_type.getSelected()) {
                                    answerText.setText(answer_type.getName());
                                    break;
                                }
                            }
                        }
                    }
                }
                // Re-derives both labels from the flags after they are updated.
                refreshCorrectSelection();
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Lists the answer types of the currently selected correction type.
     */
    private void showAnswerTypeDialog() {
        if (correctTypes == null || correctTypes.isEmpty()) {
            return;
        }

        String[] temp = null;
        int position = 0;
        for (JsonPublishClassStudent.Correct_types correct_types : correctTypes) {
            if (correct_types.getSelected()) {
                // Returns when the selected correction type has fewer than two answer types. When
                // no correction type is selected, temp stays null and the method also returns.
                if (correct_types.getAnswer_types() == null || correct_types.getAnswer_types().size() <= 1) {
                    return;
                }
                temp = new String[correct_types.getAnswer_types().size()];
                int index = 0;
                for (JsonPublishClassStudent.Answer_types type : correct_types.getAnswer_types()) {
                    temp[index] = type.getName();
                    if (type.getSelected()) {
                        position = index;
                    }
                    index++;
                }
                break;
            }
        }
        if (temp == null) {
            return;
        }

        AlertDialog.Builder builder = AppUtils.newAlertDialogBuilder(this);
        builder.setTitle(R.string.publish_answer_type_select_dlg_title);
        builder.setCancelable(true);
        builder.setSingleChoiceItems(temp, position, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the selected correction type's answer types are changed; the chosen index
                // becomes the single selected answer.
                for (JsonPublishClassStudent.Correct_types correct_types : correctTypes) {
                    if (correct_types.getSelected()) {
                        int index = 0;
                        for (JsonPublishClassStudent.Answer_types type : correct_types.getAnswer_types()) {
                            type.setSelected(index++ == which);
                            if (type.getSelected()) {
                                answerText.setText(type.getName());
                            }
                        }
                        break;
                    }
                }
                refreshCorrectSelection();
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Finds the entry whose id matches and swaps the edited copy in at the same position, keeping
     * list order and the adapter's reference to the list.
     */
    private void replaceClass(List<JsonPublishClassStudent.Classes> classList, JsonPublishClassStudent.Classes classes) {
        if (classList == null || classList.isEmpty()) {
            return;
        }
        int position = 0;
        for (JsonPublishClassStudent.Classes item : classList) {
            if (item.getId() == classes.getId()) {
                break;
            }
            position++;
        }
        // Remove then insert at the same index keeps the neighbouring rows in place.
        classList.remove(position);
        classList.add(position, classes);
    }

    /**
     * Splits the time into calendar fields and formats them with seconds forced to 0. For example,
     * 9:05:47 becomes 9:05:00. Calendar.MONTH is zero-based and is passed through unchanged.
     */
    private String findFileItemById(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        return CommonUtils.formatDateTime(year, month, day, hour, minute, 0);
    }

    /**
     * Stores the server's task types and correction types and refreshes their labels, then reloads
     * the classes in place.
     */
    private void applyClassInfo(JsonPublishClassStudent.ClassInfo response) {
        typeIndex = 0;
        if (response.getTask_types() != null && !response.getTask_types().isEmpty()) {
            taskTypes = response.getTask_types();
            int index = 0;
            for (JsonPublishClassStudent.Task_types types : taskTypes) {
                if (types.getSelected()) {
                    typeIndex = index;
                    break;
                }
                index++;
            }
        } else {
            // An empty or missing list clears taskTypes, so the dialogs and labels fall back to
            // the local homework and exam choices.
            taskTypes = null;
        }

        updateTypeText();
        if (response.getCorrect_types() != null && !response.getCorrect_types().isEmpty()) {
            correctTypes = response.getCorrect_types();
            for (JsonPublishClassStudent.Correct_types types : correctTypes) {
                if (types.getSelected()) {
                    break;
                }
            }
        } else {
            // Without correction types the correction and answer pickers are hidden, and
            // collectSelectedIds leaves their slots null.
            correctTypes = null;
            // 没有批改类型时隐藏选择布局
            ViewUtils.setVisible(this, R.id.teacher_publish_select_ext_layout, false);
        }
        refreshCorrectSelection();

        // A response without classes keeps the current rows. Otherwise the list is cleared and
        // refilled in place, because classAdapter holds this same object.
        if (response.getClasses() != null && !response.getClasses().isEmpty()) {
            if (!classList.isEmpty()) {
                classList.clear();
            }
            classList.addAll(response.getClasses());
            classAdapter.notifyDataSetChanged();
        }
    }

    private void loadClassInfo() {
        // Posts the session, taskPaperType and lessonType to the lesson-type endpoint. Progress is
        // hidden on both success and failure before the super handlers run.
        setProgressVisible(true);
        RequestParams params = ApiRequests.buildTaskPaperLessonTypeParams(getSession(), taskPaperType, lessonType);
        String lessonUrl = ApiRequests.URL_GET_TEACHER_CLASS_STUDENT_WITH_TASK_TYPE_LESSON_TYPE;
        String url = ApiRequests.URL_GET_TEACHER_CLASS_STUDENT;
        httpClient.post(lessonUrl, params, new ResponseCallback() {
            @Override
            public void onSuccess(String responseString) {
                setProgressVisible(false);
                super.onSuccess(responseString);
                JsonPublishClassStudent json = JsonPublishClassStudent.parse(responseString);
                // Only a response that passes checkResponse and has class info reaches
                // applyClassInfo.
                if (AssignmentJsonUtil.checkResponse(TeacherPublishActivity.this, json)) {
                    if (json.getClassInfo() != null) {
                        applyClassInfo(json.getClassInfo());
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                setProgressVisible(false);
                super.onFailure(error, content);
            }
        });
    }

    /**
     * Returns the server type id stored by updateTypeText, or 3 when no integer tag has been set,
     * such as with the local homework and exam fallback.
     */
    private int getTaskTypeId() {
        if (typeText.getTag(R.id.tag_type_id) != null && typeText.getTag(R.id.tag_type_id) instanceof Integer) {
            return (int) typeText.getTag(R.id.tag_type_id);
        }
        return 3;
    }

    /**
     * Parses both strings into six fields each (year through second) and is true only when start
     * is strictly before end. Equal times give compareTo 0, so they are rejected.
     */
    private boolean isTimeRangeValid(String startTimeStr, String endTimeStr) {
        int[] startTimes = CommonUtils.parseDateTime(startTimeStr);
        Calendar startTime = Calendar.getInstance();
        startTime.set(startTimes[0], startTimes[1], startTimes[2],
                startTimes[3], startTimes[4], startTimes[5]);
        // Calendar.getInstance carries the current milliseconds, which set(...) does not
        // overwrite. Zeroing them keeps two equal strings from comparing as different.
        startTime.set(Calendar.MILLISECOND, 0);

        int[] endTimes = CommonUtils.parseDateTime(endTimeStr);
        Calendar endTime = Calendar.getInstance();
        endTime.set(endTimes[0], endTimes[1], endTimes[2],
                endTimes[3], endTimes[4], endTimes[5]);
        endTime.set(Calendar.MILLISECOND, 0);

        int compare = startTime.compareTo(endTime);
        return compare == -1;    // 开始时间必须小于结束时间
    }

    private void loadPaperById() {
        // Posts paramsJson2 to create the paper, and takes the id of the first returned BeanPaper
        // as paperId.
        setProgressVisible(true);
        RequestParams params = ApiRequests.buildParamsTN(getSession(), paramsJson2);
        httpClient.post(ApiRequests.URL_CREATE_AND_VIEW_TEACHER_SENIOR_PAPER, params, new ResponseCallback() {
            @Override
            public void onSuccess(String responseString) {
                setProgressVisible(false);
                super.onSuccess(responseString);
                TaskPaper taskPaper = TaskPaper.parseTaskPaper(responseString);
                if (AssignmentJsonUtil.checkResponse(TeacherPublishActivity.this, taskPaper)
                        && taskPaper.getBeanPapers() != null
                        && !taskPaper.getBeanPapers().isEmpty()) {
                    BeanPaper paper = (BeanPaper) taskPaper.getBeanPapers().get(0);
                    if (paper != null) {
                        paperId = paper.getId();
                        // Types 3 and 6 first send a candidate update built from (0, 0) through
                        // submitPaperAttach, which publishes only if that call succeeds. Other
                        // types publish at once.
                        if (3 == paperType || 6 == paperType) {
                            String params = TextFormatUtils.buildUpdateCandidatesJson(0, 0);
                            submitPaperAttach(params);
                        } else {
                            publishAssignment();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                setProgressVisible(false);
                super.onFailure(error, content);
            }
        });
    }

    /**
     * Sends the candidate JSON and calls publishAssignment only after checkResponse passes. On
     * failure the chain stops with progress hidden.
     */
    private void submitPaperAttach(String params) {
        setProgressVisible(true);
        RequestParams requestParams = ApiRequests.buildJsonParamsTM(getSession(), params);
        httpClient.post(ApiRequests.URL_UPDATE_TEACHER_CANDIDATE_QUESTIONS, requestParams, new ResponseCallback() {
            @Override
            public void onSuccess(String responseString) {
                setProgressVisible(false);
                super.onSuccess(responseString);
                BaseRet data = BaseRet.parseBaseRet(responseString);
                if (AssignmentJsonUtil.checkResponse(TeacherPublishActivity.this, data)) {
                    publishAssignment();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                setProgressVisible(false);
                super.onFailure(error, content);
            }
        });
    }

    private void loadExpendPaper() {
        // Posts paramsJson2, which in extern mode holds the upload params, to create the expand
        // task.
        setProgressVisible(true);
        RequestParams params = ApiRequests.buildParamsTP(getSession(), paramsJson2);
        httpClient.post(ApiRequests.URL_CREATE_TEACHER_EXPAND_TASK_2, params, new ResponseCallback() {
            @Override
            public void onSuccess(String responseString) {
                setProgressVisible(false);
                super.onSuccess(responseString);
                TaskExpendPaper expendPaper = TaskExpendPaper.parseTaskPaper(responseString);
                if (AssignmentJsonUtil.checkResponse(TeacherPublishActivity.this, expendPaper)) {
                    // A paper id of -1 means no task id came back, so nothing is published.
                    if (expendPaper.getPaperId() != -1) {
                        paperId = expendPaper.getPaperId();
                        publishAssignment();
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                setProgressVisible(false);
                super.onFailure(error, content);
            }
        });
    }

    /**
     * Writes unitId2, the generated extern title and the comment box text into the shared
     * taskParam, then serialises it with Gson. A null file list keeps whatever files taskParam
     * already had. With no taskParam the result is "".
     */
    private String buildParamsJson(List<JsonSubmitExpend.JsonExpend> fileItems) {
        String paramsJson = "";
        if (taskParam != null) {
            taskParam.setUnit_id(unitId2);
            taskParam.setName(getExternTitle());
            taskParam.setText(inputEditText.getText().toString());
            if (fileItems != null) {
                taskParam.setFiles(fileItems);
            }
            paramsJson = new Gson().toJson(taskParam);
        }
        return paramsJson;
    }

    private void submitPublish() {
        // Progress is shown first so the guard in onOtherClick blocks repeated taps. Every early
        // return below hides it again.
        setProgressVisible(true);
        // The checks run in order (name, time range, selected students, then the extern content),
        // and the first failure stops submission with its own toast.
        if (TextUtils.isEmpty(nameInput.getText().toString())) {
            setProgressVisible(false);
            showToast(R.string.teacher_publish_name_empty);
            return;
        }
        if (!isTimeRangeValid(startText.getText().toString(),
                endText.getText().toString())) {
            setProgressVisible(false);
            showToast(R.string.teacher_publish_error_date);
            return;
        }
        // An empty students JSON means no class or student is selected.
        if (TextUtils.isEmpty(AssignmentJsonUtil.buildAssignmentStudentsJson(classList))) {
            setProgressVisible(false);
            showToast(R.string.teacher_publish_student_empty);
            return;
        }
        paperComment = inputEditText.getText().toString();
        List<ExpandFileItem> savedList = getExpandFileItems();
        // Extern mode, like onActionClick, needs either comment text or at least one saved file.
        if (isExternMode()) {
            if (TextUtils.isEmpty(paperComment) && savedList.isEmpty()) {
                setProgressVisible(false);
                showToast(R.string.student_additional_submit_empty);
                return;
            }
        }
        // With no saved files there is nothing to upload, so params are built without files and
        // message 1001 is posted straight to the handler.
        if (savedList.isEmpty()) {
            String paramsJson = buildParamsJson(null);
            Message msg = handler.obtainMessage(1001, paramsJson);
            handler.sendMessage(msg);
        } else {
            // When areAllFilesMissing reports true, submitting stops with the deleted-file toast
            // instead of uploading.
            if (areAllFilesMissing()){
                setProgressVisible(false);
                showToast(R.string.extern_file_deleted);
            } else {
                uploadAttachments();
            }
        }
    }

    /**
     * Slot 0 holds the selected task type id, slot 1 the selected correction type id, and slot 2
     * that type's selected answer type id. Any slot with no match stays null.
     */
    private Integer[] collectSelectedIds() {
        Integer[] ids = new Integer[3];
        if (taskTypes != null && !taskTypes.isEmpty()) {
            for (JsonPublishClassStudent.Task_types type : taskTypes) {
                if (type.getSelected()) {
                    ids[0] = type.getId();
                    break;
                }
            }
        }
        // Without correction types, slots 1 and 2 stay null.
        if (correctTypes == null || correctTypes.isEmpty()) {
            return ids;
        }
        for (JsonPublishClassStudent.Correct_types type : correctTypes) {
            if (type.getSelected()) {
                ids[1] = type.getId();
                if (type.getAnswer_types() != null && !type.getAnswer_types().isEmpty()) {
                    for (JsonPublishClassStudent.Answer_types answer_type : type.getAnswer_types()) {
                        if (answer_type.getSelected()) {
                            ids[2] = answer_type.getId();
                            break;
                        }
                    }
                }
                break;
            }
        }
        return ids;
    }

    private void publishAssignment() {
        // All values are read from the form at send time, so changes made while earlier chain
        // steps ran are included.
        String title = nameInput.getText().toString();
        String startTime = startText.getText().toString();
        String endTime = endText.getText().toString();
        String classes_students = AssignmentJsonUtil.buildAssignmentStudentsJson(classList);

        String paperDescription = paperComment;

        int taskType = getTaskTypeId();
        Integer[] ids = collectSelectedIds();
        setProgressVisible(true);
        // Without correct types the two slots stay null and are sent as 0.
        RequestParams params = ApiRequests.buildReleaseAssignmentParams(getSession(), title, paperId, ptIndex, startTime,
                endTime, paperDescription, classes_students, taskType, ids[1] == null ? 0 : ids[1], ids[2] == null ? 0 : ids[2], submitParam);
        // SetZZNTeacherReleaseAssignment2:老师发布作业
        final long start_time_millis = System.currentTimeMillis();
        // The timing covers only the time until success. On success the screen finishes with
        // RESULT_OK, and progress is hidden after the check either way.
        httpClient.post(ApiRequests.URL_SET_TEACHER_RELEASE_ASSIGNMENT_2, params, new ResponseCallback() {
            @Override
            public void onSuccess(String responseString) {
                LogUtil.logDebug(logTag, "SetZZNTeacherReleaseAssignment2 : " + (System.currentTimeMillis() - start_time_millis) + "ms");
                super.onSuccess(responseString);
                BaseRet data = BaseRet.parseBaseRet(responseString);
                if (AssignmentJsonUtil.checkResponse(TeacherPublishActivity.this, data)) {
                    showToast(R.string.teacher_publish_action_ok);
                    finishWithResult();
                }
                setProgressVisible(false);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                setProgressVisible(false);
                super.onFailure(error, content);
            }
        });
    }

    /**
     * Returns the launching intent as result data, so the caller gets back the extras it sent.
     */
    private void finishWithResult() {
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Extern mode turns the params into the body of a new expand task. A caller that passed params
     * JSON first creates the paper through loadPaperById and sends these params with it. Otherwise
     * the existing paperId is published directly with these params.
     */
    private void handleUploadedParams(String params) {
        if (isExternMode()) {
            paramsJson2 = params;
            submitParam = "";
            loadExpendPaper();
        } else if (!TextUtils.isEmpty(paramsJson2)) {
            submitParam = params;
            loadPaperById();
        } else {
            submitParam = params;
            publishAssignment();
        }
    }

    /**
     * Paper type 4, set by startWithComment and startWithTitle, is the only extern type.
     */
    private boolean isExternMode() {
        return paperType == 4;
    }

    /**
     * Shown after an upload shortfall. OK reruns the full upload loop over the saved list, and
     * cancel just closes the dialog, leaving the form as it is.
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
                uploadAttachments();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Appends a date through AppUtils.appendDate to the extern title string, so each call can give
     * a fresh dated name.
     */
    private String getExternTitle() {
        String title;
        title = getString(R.string.teacher_extern_title);
        title = AppUtils.appendDate(title);
        return title;
    }

    /**
     * Joins the login user id and startTimeMillis with File.separator. For example, user 42 with a
     * start time of 1234 gives "42/1234" where the separator is "/".
     */
    private String buildUploadDir() {
        return new StringBuilder().append(getLoginUserId()).append(File.separator).append(startTimeMillis).toString();
    }

    /**
     * Runs on a new thread, because requestApi and the MD5 calculation run in line. Results return
     * to the UI only through handler messages 1002 and 1001.
     */
    private void uploadAttachments() {
        new Thread() {
            @Override
            public void run() {
                // 显示上传提示框
                Message msg = handler.obtainMessage(900, true);
                // Message 900 is posted with true before the loop starts; handleCustomMessage2
                // returns false for it.
                handler.sendMessage(msg);
                // 需要提交的文件列表
                int totalCount = 0;
                int uploadCount = 0;

                JsonSubmitExpend submitInfo;
                submitInfo = new JsonSubmitExpend();
                submitInfo.setJsonExpend(new ArrayList<JsonSubmitExpend.JsonExpend>());

                int index = 0;
                String targetUrl;
                List<ExpandFileItem> savedList = getExpandFileItems();
                // Items with a valid id and a URL are listed as existing resources without
                // uploading. Other items with an existing local file are uploaded, and the rest
                // are skipped without counting toward totalCount.
                for (ExpandFileItem fileItem : savedList) {
                    if (JsonSubmitExpend.isValidateId(fileItem.getId()) && !TextUtils.isEmpty(fileItem.getUrl())) {
                        JsonSubmitExpend.JsonExpend jsonExpend = new JsonSubmitExpend.JsonExpend();
                        jsonExpend.setUrl(fileItem.getUrl());
                        jsonExpend.setName(fileItem.getName());
                        jsonExpend.setExtend(MimeUtils.getExtension(fileItem.getName()));
                        // Resource entries send size 0 and an empty MD5, and are typed
                        // TYPE_RESOURCE.
                        jsonExpend.setSize(0);
                        jsonExpend.setMd5("");
                        jsonExpend.setId(fileItem.getId());
                        jsonExpend.setType(JsonSubmitExpend.TYPE_RESOURCE);
                        submitInfo.getJsonExpend().add(jsonExpend);
                    } else if (!TextUtils.isEmpty(fileItem.getLocalPath())) {
                        File file = new File(fileItem.getLocalPath());
                        if (file != null && file.exists()) {
                            // Only files that exist count toward totalCount, so a local path with
                            // a missing file does not cause the failure dialog.
                            totalCount++;
                            // 构建提交参数
                            Map<String, String> params = new HashMap<>();
                            // The index is the item's position in the saved list, counting
                            // resources and skipped items. For [resource, a, b], a is sent with 1
                            // and b with 2.
                            params.put("index", String.valueOf(index));
                            // Each upload goes to the screen's fixed directory, under a
                            // timestamped name built from the file name.
                            targetUrl = requestApi(file.getAbsolutePath(), buildUploadDir(),
                                    AudioDownloadUtils.buildTimestampedName(file.getName()), params);
                            // Only a result that is an http URL counts as uploaded. Anything else
                            // leaves uploadCount behind totalCount.
                            if (AppUtils.isHttpUrl(targetUrl)) {
                                uploadCount++;
                                JsonSubmitExpend.JsonExpend jsonExpend = new JsonSubmitExpend.JsonExpend();
                                jsonExpend.setUrl(targetUrl);
                                jsonExpend.setName(file.getName());
                                jsonExpend.setExtend(MimeUtils.getExtension(file.getName()));
                                jsonExpend.setSize(file.length());
                                // An MD5 failure is printed, and the entry is still added without
                                // an MD5.
                                try {
                                    jsonExpend.setMd5(BinaryUtil.calculateMd5Str(file.getAbsolutePath()));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                submitInfo.getJsonExpend().add(jsonExpend);
                            }
                        }
                    }
                    // Advances for every item, so the index sent with each upload keeps its
                    // saved-list position.
                    index++;
                }

                // For example, three files found and two uploaded gives 2 < 3, so 1002 opens the
                // retry dialog and nothing is published.
                if (uploadCount < totalCount) {
                    // 文件上传没有完成,则直接弹出对话框
                    TeacherPublishActivity.this.handler.sendEmptyMessage(1002);
                } else {
                    // 全部文件上传完毕之后，在发布作业
                    if (!submitInfo.getJsonExpend().isEmpty()) {
                        // Runs on the upload thread and includes the resource entries together
                        // with the new URLs.
                        String paramsJson = buildParamsJson(submitInfo.getJsonExpend());
                        Message msg1 = TeacherPublishActivity.this.handler.obtainMessage(1001, paramsJson);
                        TeacherPublishActivity.this.handler.sendMessage(msg1);
                    }
                }
            }
        }.start();
    }

    // 编辑进来
    public static void startEditPaper(BaseActivity from, int reqCode, int paperId, String paperName,
                                      int ptIndex, int paperType, int unitId, String filterData, String scopeData, String lessonType) {
        // Sends an existing paper id and no params JSON. Outside extern mode, handleUploadedParams
        // therefore publishes this paperId directly.
        Intent intent = new Intent(from, TeacherPublishActivity.class);
        intent.putExtra("KEY_PAPER_ID", paperId);
        intent.putExtra("KEY_PAPER_NAME", paperName);
        intent.putExtra("KEY_PT_IDX", ptIndex);
        intent.putExtra("KEY_PAPER_TYPE", paperType);
        intent.putExtra("KEY_UNIT_ID", unitId);
        // KEY_FILTER_DATA, KEY_SCOPE_DATA, KEY_TASK_PAPER_TYPE, KEY_LESSON_TYPE and KEY_EDIT_MODE
        // are not read by onInitData here.
        intent.putExtra("KEY_FILTER_DATA", filterData);
        intent.putExtra("KEY_SCOPE_DATA", scopeData);
        intent.putExtra("KEY_TASK_PAPER_TYPE", from.getString(R.string.main_arrangement_tbcj));
        intent.putExtra("KEY_LESSON_TYPE", lessonType);

        intent.putExtra("KEY_EDIT_MODE", true);
        from.startActivityForResult(intent, reqCode);
    }

    public static void startWithParams(BaseActivity from, int reqCode, String paramsJson, String paperName,
                                       int ptIndex, int paperType, String filterData, String scopeData) {
        Intent intent = new Intent(from, TeacherPublishActivity.class);
        // Sending params JSON makes submission create the paper through loadPaperById, unless
        // paperType is 4.
        intent.putExtra("KEY_PARAMS_JSON", paramsJson);
        intent.putExtra("KEY_PAPER_NAME", paperName);
        intent.putExtra("KEY_PT_IDX", ptIndex);
        intent.putExtra("KEY_PAPER_TYPE", paperType);
        intent.putExtra("KEY_FILTER_DATA", filterData);
        intent.putExtra("KEY_SCOPE_DATA", scopeData);
        // Only paper types 2, 3, 5 and 6 get a task paper type label; any other type sends none.
        switch (paperType) {
            case 2:
                intent.putExtra("KEY_TASK_PAPER_TYPE", from.getString(R.string.main_arrangement_kszj));
                break;
            case 3:
                intent.putExtra("KEY_TASK_PAPER_TYPE", from.getString(R.string.main_arrangement_gjzj));
                break;
            case 6:
                intent.putExtra("KEY_TASK_PAPER_TYPE", from.getString(R.string.teacher_wrong_question_title));
                break;
            case 5:
                intent.putExtra("KEY_TASK_PAPER_TYPE", from.getString(R.string.main_arrangement_tbcj));
                break;
            default:
                break;
        }

        intent.putExtra("KEY_EDIT_MODE", true);
        from.startActivityForResult(intent, reqCode);
    }

    public static void startWithComment(BaseActivity from, int reqCode, String paramsJson, String paperName, String paperComment) {
        // Opens in extern mode (type 4) with the comment already in the input box, and sends no
        // edit flag, filter or unit id. taskParam is therefore parsed from this params JSON.
        Intent intent = new Intent(from, TeacherPublishActivity.class);
        intent.putExtra("KEY_PARAMS_JSON", paramsJson);
        intent.putExtra("KEY_PAPER_NAME", paperName);
        // Index 5 is passed the same way by startWithTitle.
        intent.putExtra("KEY_PT_IDX", 5);
        intent.putExtra("KEY_PAPER_TYPE", 4);
        intent.putExtra("KEY_PAPER_COMMENT", paperComment);
        from.startActivityForResult(intent, reqCode);
    }

    public static void startWithTitle(BaseActivity from, int reqCode, String title, int unitId, String filterData, String scopeData) {
        // Also extern mode, but with no params JSON and no paper id. taskParam comes from
        // filterData, and loadExpendPaper creates the task from the built params.
        Intent intent = new Intent(from, TeacherPublishActivity.class);
        intent.putExtra("KEY_EDIT_MODE", true);
        // KEY_TITLE_STR is not read by onInitData here; in extern mode the shown name comes from
        // getExternTitle.
        intent.putExtra("KEY_TITLE_STR", title);
        intent.putExtra("KEY_PT_IDX", 5);
        intent.putExtra("KEY_PAPER_TYPE", 4);
        intent.putExtra("KEY_UNIT_ID", unitId);
        intent.putExtra("KEY_FILTER_DATA", filterData);
        intent.putExtra("KEY_SCOPE_DATA", scopeData);
        intent.putExtra("KEY_TASK_PAPER_TYPE", from.getString(R.string.main_arrangement_tzzy));
        from.startActivityForResult(intent, reqCode);
    }
}
