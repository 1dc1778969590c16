/*
 * Drives synchronised training through a chain of requests. initOthers sends the discovery filter
 * to loadFilter. When the filter comes back, it is kept, the filter panel is rebuilt from it, and
 * loadUnits fetches the units for bindUnits to lay out. Tapping a unit calls createPaper, which
 * stores the paper and starts QuestionActivity with request 1. The result of that request reaches
 * submitPaper, which reloads the units. filterChanged and submitted gather what onBackPressed
 * reports to the caller.
 */
package com.talverio.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talverio.R;
import com.talverio.adapter.TrainingAdapter;
import com.talverio.bean.BeanPaper;
import com.talverio.bean.JsonStudentFilter;
import com.talverio.bean.JsonStudentFilterUnit;
import com.talverio.bean.JsonSubmitTrainingPaper;
import com.talverio.bean.JsonTeacherFilter;
import com.talverio.bean.ResponseBean;
import com.talverio.bean.TaskPaper;
import com.talverio.net.ApiRequests;
import com.talverio.net.RequestParams;
import com.talverio.net.ResponseCallback;
import com.talverio.util.AppUtils;
import com.talverio.util.AssignmentJsonUtil;
import com.talverio.util.CurrentPaperState;
import com.talverio.util.FilterLayoutHelper;
import com.talverio.util.TextFormatUtils;
import com.talverio.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Synchronised training for the filter chosen on the discovery tab (changeable in the filter
 * panel): the units with the stars reached, and a training paper per unit. A paper is created on
 * the server, answered in QuestionActivity and submitted here. Going back returns
 * KEY_TRAINING_FILTER (the filter, when changed here) and KEY_TRAINING_SUBMIT (a paper was
 * submitted).
 */
public class StudentTrainningActivity extends BaseActivity {

    private ListView listView;
    private LinearLayout filterLayout;

    /**
     * Null until the first loadFilter succeeds. The filter buttons are built only from a stored
     * filter, so filterClickListener sees it set.
     */
    private JsonStudentFilter filter;
    /**
     * Set by any tap in the filter panel, even one that picks the name already selected.
     */
    private boolean filterChanged = false;
    /**
     * Once a submission succeeds, this stays true for the rest of the screen's life.
     */
    private boolean submitted = false;

    /**
     * Holds the grid cells, including padding cells with id -1 that bindUnits adds.
     */
    private List<TrainingAdapter.TrainingItem> units;
    private TrainingAdapter adapter;
    // The paper being answered
    private BeanPaper paper;

    @Override
    protected boolean handleCustomMessage(Message msg) {
        return false;
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_student_trainning);
    }

    @Override
    protected boolean isFullScreen() {
        AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
        return true;
    }

    @Override
    protected void initData() {
        listView = (ListView) findViewById(R.id.student_trainning_listview);
        filterLayout = (LinearLayout) findViewById(R.id.student_trainning_filter_layout);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initOthers() {
        titleMainText.setText(R.string.student_trainning_title);
        titleLeftText.setVisibility(View.VISIBLE);
        titleRightText.setText(R.string.student_screen_filter);

        units = new ArrayList<>();
        adapter = new TrainingAdapter(this, units, trainingClickListener);
        listView.setAdapter(adapter);

        Intent intent = getIntent();
        // With no intent, "" is sent. loadFilter also turns a null extra into "", so the server
        // then chooses the filter.
        loadFilter(intent != null ? intent.getStringExtra("KEY_FILTER_DATA") : "");
    }

    @Override
    protected void onRequestSuccess(int requestCode, ResponseBean responseBean) {

    }

    @Override
    protected void onRequestFailure(int requestCode, ResponseBean responseBean) {

    }

    @Override
    public void onBackPressed() {
        // While the filter panel is open, back only closes it.
        if (ViewUtils.isVisible(this, R.id.student_trainning_filter_panel)) {
            ViewUtils.setVisible(this, R.id.student_trainning_filter_panel, false);
        } else {
            Intent data = new Intent();
            // The filter is returned only when changed here, while the submit flag is always
            // returned, so the caller can tell "unchanged" from "no submission".
            if (filterChanged && filter != null) {
                data.putExtra("KEY_TRAINING_FILTER", new Gson().toJson(filter));
            }
            data.putExtra("KEY_TRAINING_SUBMIT", submitted);
            setResult(Activity.RESULT_OK, data);
            super.onBackPressed();
        }
    }

    /**
     * QuestionActivity returns RESULT_OK when the student submits, with the answers JSON in
     * KEY_STR_DATA, the score of the answers in KEY_SCORE and the seconds spent in KEY_DURATION.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 comes only from createPaper. Without data or a stored paper, the result goes
        // to the base class. A missing duration or score is sent as 0.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && paper != null) {
            submitPaper(paper.getId(), data.getIntExtra("KEY_DURATION", 0),
                    data.getDoubleExtra("KEY_SCORE", 0), data.getStringExtra("KEY_STR_DATA"));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_text:
                onBackPressed();
                break;
            case R.id.title_right_text:
                ViewUtils.setVisible(this, R.id.student_trainning_filter_panel,
                        !ViewUtils.isVisible(this, R.id.student_trainning_filter_panel));
                break;
        }
    }

    private TrainingAdapter.OnTrainingClickListener trainingClickListener = new TrainingAdapter.OnTrainingClickListener() {
        @Override
        public void onTrainingClick(int id, int position) {
            // getItem can return null for the position, and padding cells carry id -1. Neither
            // starts a paper.
            TrainingAdapter.TrainingItem unit = AppUtils.getItem(units, position);
            if (unit != null && unit.getId() != -1) {
                createPaper(unit);
            }
        }
    };

    /**
     * Selects the tapped name in its group and asks the server for the filter again, since the
     * other groups may depend on it.
     */
    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The group key is read from the tapped view's tag_unit_key_str tag. The view's own
            // text is the item name.
            String groupKey = (String) view.getTag(R.id.tag_unit_key_str);
            String name = ((TextView) view).getText().toString();
            // Only the first group with that key is changed. In it, every item is deselected
            // except those whose name equals the tapped text, so a name that matches nothing
            // clears the group.
            for (JsonTeacherFilter.Group group : filter.getStudentInfo().getFilters()) {
                if (groupKey.equals(group.getKey_str())) {
                    for (JsonTeacherFilter.Items item : group.getItems()) {
                        item.setSelected(name.equals(item.getName()));
                    }
                    break;
                }
            }
            filterChanged = true;
            ViewUtils.setVisible(StudentTrainningActivity.this, R.id.student_trainning_filter_panel, false);
            // The server gets the edited selection, and its answer rebuilds the panel and then the
            // units.
            loadFilter(TextFormatUtils.toStudentFilterJson(filter));
        }
    };

    /**
     * Two units a row; each group's first unit carries the group name as the row heading, and a
     * group with an odd count is padded with a hidden unit (id -1) so the next group starts a row.
     */
    private void bindUnits(JsonStudentFilterUnit.StudentUnit studentUnit) {
        // The heading has two lines: the selected filter names, then the stats. The stats format
        // takes its values in this order: total questions, stars got, total stars, class ranking.
        String names = TextFormatUtils.joinStudentFilterNames(filter);
        String stats = String.format(getString(R.string.student_trainning_stats_format),
                studentUnit.getQuestion_count_all(), studentUnit.getStar_count_got(),
                studentUnit.getStar_count_all(), studentUnit.getClass_ranking());
        ViewUtils.setText2(this, R.id.student_trainning_stats_text, names + "\n" + stats);

        // The cells are rebuilt from scratch, and a missing unit_info leaves the grid empty.
        units.clear();
        if (studentUnit.getUnit_info() != null && studentUnit.getUnit_info().getItems() != null) {
            for (JsonStudentFilterUnit.Items item : studentUnit.getUnit_info().getItems()) {
                List<JsonStudentFilterUnit.Children> children = item.getChildren();
                // A group with no children is skipped, heading included.
                if (children == null || children.isEmpty()) continue;
                for (int i = 0; i < children.size(); i++) {
                    JsonStudentFilterUnit.Children child = children.get(i);
                    units.add(new TrainingAdapter.TrainingItem(i == 0 ? item.getName() : "", child.getName(),
                            child.getDifficulty(), child.getAnum(), child.getId()));
                }
                // Example: a group with 3 units gives A1 (carrying the heading), A2, A3 and a
                // padding cell, so the next group's first unit starts a new row.
                if (children.size() % 2 != 0) {
                    units.add(new TrainingAdapter.TrainingItem("", "", 0, 0, -1));
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void loadFilter(String json) {
        setProgressVisible(true);
        // A null or empty json is sent as "".
        RequestParams params = ApiRequests.buildJsonParamsTT(getSession(), TextUtils.isEmpty(json) ? "" : json);
        httpClient.post(ApiRequests.URL_GET_STUDENT_SYNC_TRAINING_FILTER, params, new ResponseCallback() {
            @Override
            public void onSuccess(String s) {
                setProgressVisible(false);
                super.onSuccess(s);
                JsonStudentFilter response = JsonStudentFilter.parse(s);
                if (AssignmentJsonUtil.checkResponse(StudentTrainningActivity.this, response)
                        && response.getStudentInfo() != null) {
                    filter = response;
                    // The panel is rebuilt on every successful answer, because the server may
                    // return different groups for the new selection.
                    FilterLayoutHelper.fillFilterLayout(StudentTrainningActivity.this, filterLayout,
                            filter.getStudentInfo().getFilters(), filterClickListener, 0);
                    // The units depend on the filter the server just confirmed, so they are asked
                    // for only after it.
                    loadUnits();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String errMsg) {
                setProgressVisible(false);
                super.onFailure(throwable, errMsg);
                // Only a failed filter request shows this toast. The other requests leave failures
                // to the base callback.
                showToast(R.string.err_network_data_fail);
            }
        });
    }

    private void loadUnits() {
        setProgressVisible(true);
        // Serialises the filter's current selection, so units always match what the panel shows.
        RequestParams params = ApiRequests.buildJsonParamsTU(getSession(), TextFormatUtils.toStudentFilterJson(filter));
        httpClient.post(ApiRequests.URL_GET_STUDENT_SYNC_TRAINING_FILTER_UNIT, params, new ResponseCallback() {
            @Override
            public void onSuccess(String s) {
                setProgressVisible(false);
                super.onSuccess(s);
                JsonStudentFilterUnit response = JsonStudentFilterUnit.parse(s);
                if (AssignmentJsonUtil.checkResponse(StudentTrainningActivity.this, response)
                        && response.getStudentUnit() != null) {
                    bindUnits(response.getStudentUnit());
                }
            }

            @Override
            public void onFailure(Throwable throwable, String errMsg) {
                setProgressVisible(false);
                super.onFailure(throwable, errMsg);
            }
        });
    }

    /**
     * The new paper is handed to QuestionActivity through CurrentPaperState, to be answered.
     */
    private void createPaper(final TrainingAdapter.TrainingItem unit) {
        setProgressVisible(true);
        // The paper is requested for the tapped unit's difficulty and id.
        RequestParams params = ApiRequests.buildDifficultyUnitParams(getSession(), unit.getDifficulty(), unit.getId());
        httpClient.post(ApiRequests.URL_CREATE_STUDENT_SYNC_TRAINING_PAPER, params, new ResponseCallback() {
            @Override
            public void onSuccess(String s) {
                setProgressVisible(false);
                super.onSuccess(s);
                TaskPaper taskPaper = TaskPaper.parseTaskPaper(s);
                if (AssignmentJsonUtil.checkResponse(StudentTrainningActivity.this, taskPaper)
                        && taskPaper.getBeanPapers() != null && !taskPaper.getBeanPapers().isEmpty()) {
                    // Only the first paper in the response is used.
                    paper = taskPaper.getBeanPapers().get(0);
                    CurrentPaperState.setCurrentPaper(paper);
                    // Request code 1 is the one onActivityResult waits for.
                    QuestionActivity.startTraining(StudentTrainningActivity.this, 1, unit.getName());
                }
            }

            @Override
            public void onFailure(Throwable throwable, String errMsg) {
                setProgressVisible(false);
                super.onFailure(throwable, errMsg);
            }
        });
    }

    private void submitPaper(int paperId, int duration, double score, String answersJson) {
        setProgressVisible(true);
        RequestParams params = ApiRequests.buildAnswerScoreParams(getSession(), paperId, duration, true, score, answersJson);
        httpClient.post(ApiRequests.URL_SUBMIT_STUDENT_SYNC_TRAINING_PAPER, params, new ResponseCallback() {
            @Override
            public void onSuccess(String s) {
                setProgressVisible(false);
                super.onSuccess(s);
                JsonSubmitTrainingPaper response = JsonSubmitTrainingPaper.parse(s);
                if (AssignmentJsonUtil.checkResponse(StudentTrainningActivity.this, response)) {
                    submitted = true;
                    // A missing training result counts as not passed.
                    boolean pass = response.getTrainingResult() != null && response.getTrainingResult().getHas_pass();
                    showToast(pass ? R.string.student_trainning_pass : R.string.student_trainning_fail);
                    // The stars and counts change with the submission.
                    loadUnits();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String errMsg) {
                setProgressVisible(false);
                super.onFailure(throwable, errMsg);
            }
        });
    }

    /**
     * filterJson is the discovery filter as {key_str: name}.
     */
    public static void start(BaseActivity activity, int requestCode, String filterJson) {
        Intent intent = new Intent(activity, StudentTrainningActivity.class);
        intent.putExtra("KEY_FILTER_DATA", filterJson);
        activity.startActivityForResult(intent, requestCode);
    }
}
