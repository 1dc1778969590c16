/*
 * Lets a teacher browse wrong questions by class, build a candidate list from them and publish
 * that list as a paper. Startup is a chain of requests: loadCandidates fills selectedQuestions
 * from the server, then loadFilter and bindFilter set the class filter, then loadTaskPaper and
 * bindPaper attach the lists to a paper frame, and finally loadQuestions fetches pages for the
 * chosen class. Each tick in the review list or the selection panel goes through updateSelection,
 * which keeps selectedQuestions, the count label and the server copy in step. selectedQuestions is
 * shared as the panel's adapter data and as the first section of selectedPaper, which publishPaper
 * sends to the publish screen.
 */
package com.talverio.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.talverio.R;
import com.talverio.adapter.QuestionReviewAdapter;
import com.talverio.adapter.SeniorFilterAdapter;
import com.talverio.adapter.WrongQuestionAdapter2;
import com.talverio.bean.BeanPaging;
import com.talverio.bean.BeanPaper;
import com.talverio.bean.JsonPaperQuestions22;
import com.talverio.bean.JsonPaperItems22;
import com.talverio.bean.JsonTeacherFilter;
import com.talverio.bean.ResponseBean;
import com.talverio.bean.TaskPaperFrame;
import com.talverio.listener.ItemClickListener;
import com.talverio.net.ApiRequests;
import com.talverio.net.RequestParams;
import com.talverio.net.ResponseCallback;
import com.talverio.util.AppUtils;
import com.talverio.util.AssignmentJsonUtil;
import com.talverio.util.CommonUtils;
import com.talverio.util.CurrentPaperState;
import com.talverio.util.PaperUtils;
import com.talverio.util.TextFormatUtils;
import com.talverio.util.ViewUtils;
import com.talverio.widget.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

public class TeacherWrongPaperActivity extends BaseActivity {

    /**
     * Class passed in by the caller, where -1 means none was given; together with a non-empty
     * className it makes bindFilter reduce the class filter to that single class.
     */
    private int classId = -1;
    private String className = "";

    private HorizontalListView classListView;
    private PullToRefreshLayout refreshLayout;
    private PullableListView paperListView;
    private ListView selectListView;

    private String countPrefix;
    private String pageTitle;
    /**
     * Title-bar label built in initData that shows countPrefix plus the selection count and opens
     * the selection panel on tap.
     */
    private TextView countView;

    private SeniorFilterAdapter classAdapter;
    private JsonTeacherFilter filter;
    /**
     * Same list object as the items of the filter's class group, so selection flags set through
     * classItems change the filter itself before currentClassId is rebuilt from it.
     */
    private List<JsonTeacherFilter.Items> classItems;
    /**
     * Filter key passed to loadQuestions; when it is empty after the frame loads, the empty view
     * is shown instead of loading.
     */
    private String currentClassId;

    /**
     * Live item list of the first section of paper and data of questionAdapter; loadQuestions
     * clears and refills it.
     */
    private ArrayList<BeanPaper.Question> questions;
    /**
     * Paging info of the last page that had items, used by onLoadMore to decide whether another
     * page exists.
     */
    private BeanPaging paging;
    private QuestionReviewAdapter questionAdapter;
    private BeanPaper paper;

    /**
     * Candidate questions: filled from the server at start, changed by updateSelection, and shared
     * as both the selection panel's adapter data and the first section of selectedPaper.
     */
    private List<BeanPaper.Question> selectedQuestions;
    private WrongQuestionAdapter2 selectedAdapter;
    /**
     * Gson copy of paper whose first section points at selectedQuestions; it is opened from the
     * panel and sent on publish.
     */
    private BeanPaper selectedPaper;

    @Override
    protected boolean handleCustomMessage(Message msg) {
        return false;
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_wrong_paper_review);
    }

    @Override
    protected boolean isFullScreen() {
        // Sets the status bar colour as a side effect before reporting full-screen mode.
        AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
        return true;
    }

    @Override
    protected void initData() {
        classListView = (HorizontalListView) findViewById(R.id.senior_class_list);
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.teacher_senior_refresh_view);
        paperListView = (PullableListView) findViewById(R.id.teacher_senior_paper_listview);
        selectListView = (ListView) findViewById(R.id.teacher_senior_paper_select_listview);

        // The count label is added beside titleRightText in the same RelativeLayout, copying its
        // pixel text size and pinned to the right edge with a normal right margin.
        RelativeLayout parentLayout = (RelativeLayout) titleRightText.getParent();
        if (parentLayout != null) {
            countView = new TextView(this);
            int marginRight = getResources().getDimensionPixelSize(R.dimen.margin_normal);
            countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleRightText.getTextSize());
            countView.setTextColor(getResources().getColor(R.color.title_bg_color));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.setMargins(0, 0, marginRight, 0);
            parentLayout.addView(countView, lp);
        }
    }

    @Override
    protected void initListeners() {
        // Both lists share one listener, which tells them apart by the parent view id.
        paperListView.setOnItemClickListener(itemClickListener);
        selectListView.setOnItemClickListener(itemClickListener);

        refreshLayout.setOnRefreshListener(new RefreshListener());
        // Tapping the count opens the selection panel only when at least one question is selected;
        // otherwise a toast is shown.
        countView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedQuestions == null || selectedQuestions.isEmpty()) {
                    showToast(R.string.senior_select_list_empty);
                } else {
                    setSelectPanelVisible(true);
                }
            }
        });
    }

    @Override
    protected void initOthers() {
        countPrefix = getString(R.string.senior_paper_title_right);
        pageTitle = getString(R.string.teacher_wrong_question_title);
        titleMainText.setText(R.string.teacher_wrong_question_title);
        titleLeftText.setVisibility(View.VISIBLE);
        // Runs before selectedQuestions exists, so it shows a count of 0.
        updateCountText();

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1, and the name may be null when the extras are missing; bindFilter
            // then leaves the class list as the server sent it.
            classId = intent.getIntExtra("KEY_CLASS_ID", -1);
            className = intent.getStringExtra("KEY_STR_CLASS_NAME");
        }

        selectedQuestions = new ArrayList<>();
        // Starts the request chain; each later load runs only from the success callback of the one
        // before it.
        loadCandidates();
    }

    @Override
    protected void onRequestSuccess(int requestCode, ResponseBean responseBean) {

    }

    @Override
    protected void onRequestFailure(int requestCode, ResponseBean responseBean) {

    }

    @Override
    public void onBackPressed() {
        // Back closes the selection panel first and leaves the screen only when the panel is
        // already hidden.
        if (ViewUtils.isVisible(this, R.id.teacher_senior_paper_select_list_layout)) {
            setSelectPanelVisible(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 comes from the publish screen started in publishPaper, 2 from a question opened
        // from the review list, and 3 from one opened from the selection panel.
        switch (requestCode) {
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    // A successful publish passes the original intent back as the result and
                    // closes this screen.
                    finishWithResult();
                }
                break;
            }
            case 2: {
                if (resultCode == Activity.RESULT_OK) {
                    // After returning from the review list the selection may be empty, so it is
                    // checked before publishing; code 3 publishes without this check.
                    if (selectedQuestions == null || selectedQuestions.isEmpty()) {
                        showToast(R.string.senior_select_list_empty);
                    } else {
                        publishPaper();
                    }
                }
                break;
            }
            case 3: {
                if (resultCode == Activity.RESULT_OK) {
                    publishPaper();
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    private void finishWithResult() {
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    /**
     * 取消题目的勾选
     */
    private void deselectQuestion(BeanPaper.Question question) {
        // Matches by id, so a review row that is a different object from the removed candidate is
        // still unticked; the loop stops at the first match.
        if (questions == null || questions.isEmpty()) return;
        for (BeanPaper.Question q : questions) {
            if (q.getId() == question.getId()) {
                q.setIs_selected(false);
                questionAdapter.notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Showing the panel hides the count label, and hiding the panel shows the label again.
     */
    private void setSelectPanelVisible(boolean visible) {
        if (visible) {
            countView.setVisibility(View.GONE);
            ViewUtils.setVisible(this, R.id.teacher_senior_paper_select_list_layout, true);
        } else {
            countView.setVisibility(View.VISIBLE);
            ViewUtils.setVisible(this, R.id.teacher_senior_paper_select_list_layout, false);
        }
    }

    /**
     * Only a change of state does anything: adding an unselected question posts flag 1, and
     * removing a selected one posts flag 0. If the state does not change, json stays empty and
     * nothing is sent. The panel adapter and the count are refreshed in every case.
     */
    private void updateSelection(BeanPaper.Question question, boolean isSelected) {
        String json = "";
        if (isQuestionSelected(question)) {
            if (!isSelected) {
                selectedQuestions.remove(question);
                json = TextFormatUtils.buildUpdateCandidatesJson(question.getId(), 0);
            }
        } else {
            if (isSelected) {
                selectedQuestions.add(question);
                json = TextFormatUtils.buildUpdateCandidatesJson(question.getId(), 1);
            }
        }
        selectedAdapter.notifyDataSetChanged();
        updateCountText();
        if (!TextUtils.isEmpty(json)) {
            postWrongPaper(json);
        }
    }

    private boolean isQuestionSelected(BeanPaper.Question question) {
        // Membership uses List.contains, so it depends on how Question defines equals.
        return selectedQuestions != null && !selectedQuestions.isEmpty() && selectedQuestions.contains(question);
    }

    /**
     * Ticks each freshly loaded question that is already among the candidates, so pages loaded
     * after startup show earlier choices.
     */
    private void refreshSelectedState(List<BeanPaper.Question> qs) {
        if (qs != null && !qs.isEmpty()) {
            for (BeanPaper.Question q : qs) {
                q.setIs_selected(isQuestionSelected(q));
            }
        }
    }

    private void updateCountText() {
        // A null or empty list counts as 0, and the number passes through
        // CommonUtils.formatScoreFraction before it is appended to countPrefix.
        int count = selectedQuestions == null || selectedQuestions.isEmpty() ? 0 : selectedQuestions.size();
        String text = countPrefix + CommonUtils.formatScoreFraction(count);
        countView.setText(text);
    }

    /**
     * Handles clicks on the title's left text and on the two texts of the publish panel. The add
     * text only closes the panel through onBackPressed, and the action text publishes when
     * candidates exist.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_text: {
                onBackPressed();
                break;
            }
            case R.id.teacher_senior_paper_publish_add_text: {
                onBackPressed();
                break;
            }
            case R.id.teacher_senior_paper_publish_action_text: {
                if (selectedQuestions == null || selectedQuestions.isEmpty()) {
                    showToast(R.string.senior_select_list_empty);
                } else {
                    publishPaper();
                }
                break;
            }
        }
    }

    /**
     * Callbacks from rows of the selection panel. The select control removes the candidate, and a
     * tap on the row or its web view opens selectedPaper at that position with request code 3.
     */
    private ItemClickListener selectListener = new ItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            switch (v.getId()) {
                case R.id.question_review_select: {
                    BeanPaper.Question question = AppUtils.getItem(selectedQuestions, position);
                    if (question != null) {
                        // Removes the question from the candidates and posts flag 0 first, then
                        // clears the tick on the matching review row.
                        updateSelection(question, false);
                        deselectQuestion(question);
                    }
                    break;
                }
                case R.id.question_review_parent_layout:
                case R.id.question_review_webview: {
                    if (selectedPaper != null) {
                        CurrentPaperState.setCurrentPaper(selectedPaper);
                        QuestionActivity.start(TeacherWrongPaperActivity.this, 3, true, position, true, false, pageTitle);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Callbacks from rows of the review list; taps on a row or its web view open paper at that
     * position with request code 2.
     */
    private ItemClickListener reviewListener = new ItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            switch (v.getId()) {
                case R.id.question_review_select: {
                    BeanPaper.Question question = AppUtils.getItem(questions, position);
                    if (question != null) {
                        boolean select = !question.getIs_selected();
                        // Selecting is refused once 100 candidates exist: with 100 chosen, a new
                        // tick shows the overflow toast and nothing changes. Unticking is always
                        // allowed.
                        if (select && selectedQuestions.size() >= 100) {
                            String str = String.format(getString(R.string.candidate_overflow), 100);
                            showToast(str);
                            return;
                        }
                        // The row's tick is set before updateSelection, so the list redraws with
                        // the new state.
                        question.setIs_selected(select);
                        questionAdapter.notifyDataSetChanged();
                        updateSelection(question, select);
                    }
                    break;
                }
                case R.id.question_review_parent_layout:
                case R.id.question_review_webview: {
                    if (paper != null) {
                        CurrentPaperState.setCurrentPaper(paper);
                        QuestionActivity.start(TeacherWrongPaperActivity.this, 2, true, position, false, false, pageTitle);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Tapping a class marks only the item with the same id as selected, rebuilds currentClassId
     * from the filter and reloads page 1.
     */
    private ItemClickListener classItemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            JsonTeacherFilter.Items item = AppUtils.getItem(classItems, position);
            if (item != null) {
                for (JsonTeacherFilter.Items i : classItems) {
                    i.setSelected(i.getId().equals(item.getId()));
                }
                classAdapter.notifyDataSetChanged();
                currentClassId = TextFormatUtils.toFilterJsonWithId(filter, "class", "class_id");
                loadQuestions(currentClassId, 1);
            }
        }
    };

    /**
     * Plain row clicks on both lists do the same as the row taps in the adapter callbacks: request
     * code 2 for the review list and 3 for the selection list.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (parent.getId()) {
                case R.id.teacher_senior_paper_listview: {
                    if (paper != null) {
                        CurrentPaperState.setCurrentPaper(paper);
                        QuestionActivity.start(TeacherWrongPaperActivity.this, 2, true, position, false, false, pageTitle);
                    }
                    break;
                }
                case R.id.teacher_senior_paper_select_listview: {
                    if (selectedPaper != null) {
                        CurrentPaperState.setCurrentPaper(selectedPaper);
                        QuestionActivity.start(TeacherWrongPaperActivity.this, 3, true, position, true, false, pageTitle);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Deep copy through a Gson round trip, so changing the copy's lists leaves the original paper
     * untouched.
     */
    private BeanPaper copyPaper(BeanPaper paper) {
        Gson gson = new Gson();
        String json = gson.toJson(paper);
        gson = new Gson();
        return gson.fromJson(json, BeanPaper.class);
    }

    /**
     * Walks the three levels of nesting and returns the first third-level section, or null when
     * any level is missing or empty.
     */
    private BeanPaper.Items3 findFirstItems(BeanPaper paper) {
        if (paper.getItems() == null || paper.getItems().isEmpty()) return null;
        BeanPaper.Items1 item1 = paper.getItems().get(0);
        if (item1 == null || item1.getItems() == null || item1.getItems().isEmpty()) return null;
        BeanPaper.Items2 item2 = item1.getItems().get(0);
        if (item2 == null || item2.getItems() == null || item2.getItems().isEmpty()) return null;
        return item2.getItems().get(0);
    }

    /**
     * Order matters here. paper's first section gets the new empty questions list before the copy
     * is made, so the copy starts empty and its list is then swapped for selectedQuestions.
     * Returns false when paper has no first section, which leaves both adapters unset.
     */
    private boolean bindPaper(BeanPaper paper) {
        this.paper = paper;
        BeanPaper.Items3 items = findFirstItems(this.paper);
        if (items != null) {
            questions = new ArrayList<>();
            items.setItems(questions);
            questionAdapter = new QuestionReviewAdapter(this, reviewListener, questions);
            paperListView.setAdapter(questionAdapter);

            selectedPaper = copyPaper(paper);
            items = findFirstItems(selectedPaper);
            if (items != null) {
                // selectedPaper's section now points at the shared candidate list, so every change
                // made by updateSelection becomes part of what publishPaper sends.
                items.setItems(selectedQuestions);
                selectedAdapter = new WrongQuestionAdapter2(this, selectListener, selectedQuestions);
                selectListView.setAdapter(selectedAdapter);
            }
            return true;
        }
        return false;
    }

    private void bindFilter(JsonTeacherFilter filter) {
        if (filter != null) {
            this.filter = filter;
            // Computed first, so currentClassId is set even when the filter has no groups.
            currentClassId = TextFormatUtils.toFilterJsonWithId(this.filter, "class", "class_id");
            if (filter.getGroup() == null || filter.getGroup().isEmpty()) return;
            new JsonObject();
            for (JsonTeacherFilter.Group group : filter.getGroup()) {
                if ("class".equals(group.getKey_str())) {
                    if (group.getItems() == null || group.getItems().isEmpty()) continue;
                    // With a class given by the caller, the group is cut down to its first item,
                    // which is then overwritten with that class and selected. For example, 4 items
                    // lose indices 3, 2 and 1 in that order, leaving one.
                    if (classId != -1 && !TextUtils.isEmpty(className)) {
                        int n = group.getItems().size();
                        for (int i = n; i > 1; --i) {
                            group.getItems().remove(i - 1);
                        }
                        JsonTeacherFilter.Items item = group.getItems().get(0);
                        if (item != null) {
                            item.setSelected(true);
                            item.setId(String.valueOf(classId));
                            item.setName(className);
                        }
                    }
                    classItems = group.getItems();
                    classAdapter = new SeniorFilterAdapter(this, classItemClickListener, classItems);
                    classListView.setAdapter(classAdapter);
                    // Rebuilt after the items changed, so the key reflects the selected class.
                    currentClassId = TextFormatUtils.toFilterJsonWithId(this.filter, "class", "class_id");
                    break;
                }
            }
        }
    }

    private void postWrongPaper(String json) {
        // Shows progress while the change is sent; the response body is not read here.
        setProgressVisible(true);
        RequestParams params = ApiRequests.buildJsonParamsTM(getSession(), json);
        httpClient.post(ApiRequests.URL_UPDATE_TEACHER_CANDIDATE_QUESTIONS, params, new ResponseCallback() {
            @Override
            public void onSuccess(String s) {
                setProgressVisible(false);
                super.onSuccess(s);
            }

            @Override
            public void onFailure(Throwable throwable, String errMsg) {
                setProgressVisible(false);
                super.onFailure(throwable, errMsg);
            }
        });
    }

    /**
     * Loads the saved candidates and then calls loadFilter even when the response check fails; a
     * network failure stops the chain.
     */
    private void loadCandidates() {
        setProgressVisible(true);
        RequestParams params = ApiRequests.buildSessionRequestParams(getSession());
        httpClient.post(ApiRequests.URL_GET_TEACHER_CANDIDATE_QUESTIONS, params, new ResponseCallback() {
            @Override
            public void onSuccess(String s) {
                setProgressVisible(false);
                super.onSuccess(s);
                JsonPaperQuestions22 candidateItems = JsonPaperQuestions22.parse(s);
                if (AssignmentJsonUtil.checkResponse(TeacherWrongPaperActivity.this, candidateItems)) {
                    for (BeanPaper.Items3 items : candidateItems.getItems()) {
                        if (items.getItems() != null && !items.getItems().isEmpty()) {
                            String title = PaperUtils.formatItemName(items);
                            // Each section's title is passed to its questions through
                            // fillDefaultTitle3rd before they join the candidate list.
                            CommonUtils.fillDefaultTitle3rd(items.getItems(), title);
                            selectedQuestions.addAll(items.getItems());
                            updateCountText();
                        }
                    }
                }
                loadFilter();
            }

            @Override
            public void onFailure(Throwable throwable, String errMsg) {
                setProgressVisible(false);
                super.onFailure(throwable, errMsg);
            }
        });
    }

    /**
     * Only a passing response moves on to bindFilter and loadTaskPaper; a network failure also
     * shows a toast.
     */
    private void loadFilter() {
        setProgressVisible(true);
        RequestParams params = ApiRequests.buildJsonParamsTL(getSession(), "");
        httpClient.post(ApiRequests.URL_GET_TEACHER_WRONG_QUESTION_LIST_FILTER, params, new ResponseCallback() {
            @Override
            public void onSuccess(String s) {
                setProgressVisible(false);
                super.onSuccess(s);
                JsonTeacherFilter filter = JsonTeacherFilter.parse(s);
                if (AssignmentJsonUtil.checkResponse(TeacherWrongPaperActivity.this, filter)) {
                    bindFilter(filter);
                    loadTaskPaper();
                }
            }

            @Override
            public void onFailure(Throwable throwable, String errMsg) {
                setProgressVisible(false);
                super.onFailure(throwable, errMsg);
                showToast(R.string.err_network_data_fail);
            }
        });
    }

    /**
     * Loads the paper frame. Only when bindPaper finds a section does it continue: it shows the
     * function layout and loads page 1, or shows the empty view when there is no class key.
     */
    private void loadTaskPaper() {
        setProgressVisible(true);
        RequestParams params = ApiRequests.buildSessionOnlyParams(getSession());
        httpClient.post(ApiRequests.URL_GET_TEACHER_SENIOR_PAPER_FRAME_22, params, new ResponseCallback() {
            @Override
            public void onSuccess(String s) {
                setProgressVisible(false);
                super.onSuccess(s);
                TaskPaperFrame frame = TaskPaperFrame.parseTaskPaper(s);
                if (AssignmentJsonUtil.checkResponse(TeacherWrongPaperActivity.this, frame)) {
                    if (frame.getBeanPaper() != null && bindPaper(frame.getBeanPaper())) {
                        if (!TextUtils.isEmpty(currentClassId)) {
                            ViewUtils.setVisible(TeacherWrongPaperActivity.this, R.id.teacher_senior_papger_func_layout, true);
                            loadQuestions(currentClassId, 1);
                        } else {
                            ViewUtils.setVisible(TeacherWrongPaperActivity.this, R.id.teacher_wrong_task_empty_view, true);
                        }
                    }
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
     * Requests the given page of wrong questions for key, 10 per page. Page 1 replaces the list
     * and shows the empty view when nothing comes back; later pages append. Every outcome ends the
     * matching refresh or load-more gesture with success or failure.
     */
    private void loadQuestions(String key, final int page) {
        ViewUtils.setVisible(this, R.id.teacher_wrong_task_empty_view, false);
        setProgressVisible(true);
        final RequestParams params = ApiRequests.buildPagedParamsD(getSession(), key, page, 10);
        httpClient.post(ApiRequests.URL_GET_TEACHER_WRONG_QUESTION_LIST_22, params, new ResponseCallback() {
            @Override
            public void onSuccess(String s) {
                setProgressVisible(false);
                super.onSuccess(s);
                JsonPaperItems22 items22 = JsonPaperItems22.parse(s);
                // Without the paper frame there is no list to fill, so the load ends as failed.
                if (questions != null
                        && AssignmentJsonUtil.checkResponse(TeacherWrongPaperActivity.this, items22)) {
                    if (items22.getItemsInfo() != null && items22.getItemsInfo().getItems() != null &&
                            !items22.getItemsInfo().getItems().isEmpty()) {
                        List<BeanPaper.Question> qs = new ArrayList<>();
                        for (BeanPaper.Items3 items : items22.getItemsInfo().getItems()) {
                            if (items.getItems() != null && !items.getItems().isEmpty()) {
                                String title = PaperUtils.formatItemName(items);
                                CommonUtils.fillDefaultTitle3rd(items.getItems(), title);
                                qs.addAll(items.getItems());
                            }
                        }
                        // Page 1 clears the list here only once new items have arrived, so a
                        // failed class change keeps the old rows; a pull refresh has already
                        // cleared them.
                        if (page == 1 && !questions.isEmpty()) {
                            questions.clear();
                        }
                        // Ticks are set from the candidate list before merging, so questions
                        // already chosen appear ticked.
                        refreshSelectedState(qs);
                        mergeQuestions(qs);
                        questionAdapter.notifyDataSetChanged();
                        // Updated only when a page had items, so an empty later page keeps the
                        // previous paging.
                        paging = items22.getItemsInfo().getPaging();
                    } else {
                        if (page == 1) {
                            if (!questions.isEmpty()) {
                                questions.clear();
                            }
                            ViewUtils.setVisible(TeacherWrongPaperActivity.this, R.id.teacher_wrong_task_empty_view, true);
                        }
                        questionAdapter.notifyDataSetChanged();
                    }
                    if (page == 1) {
                        refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                    } else {
                        refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                    }
                } else {
                    if (page == 1) {
                        refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                    } else {
                        refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable, String errMsg) {
                setProgressVisible(false);
                super.onFailure(throwable, errMsg);
                if (page == 1) {
                    refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                } else {
                    refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                }
            }
        });
    }

    /**
     * Appends only questions not already present, checked with List.contains, so overlapping pages
     * add no duplicates.
     */
    private void mergeQuestions(List<BeanPaper.Question> qs) {
        for (BeanPaper.Question question : qs) {
            if (!questions.contains(question)) {
                questions.add(question);
            }
        }
    }

    /**
     * Title of the new paper, built from the page title through AppUtils.appendDate.
     */
    private String getTitleKey() {
        return AppUtils.appendDate(pageTitle);
    }

    /**
     * Sends selectedPaper, whose first section holds the candidates, to the publish screen with
     * that title under request code 1; onActivityResult answers a successful publish by finishing.
     */
    private void publishPaper() {
        String title = getTitleKey();
        String json = TextFormatUtils.buildPaperCreateJson(selectedPaper, title);
        TeacherPublishActivity.startWithParams(this, 1, json, title, 2, 6, "", "");
    }

    private class RefreshListener implements PullToRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            // The pull is ended at once, and loadQuestions reports its own result for page 1 as
            // well.
            pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
            if (questionAdapter != null && questions != null && !questions.isEmpty()) {
                questions.clear();
                questionAdapter.notifyDataSetChanged();
            }
            ViewUtils.setVisible(TeacherWrongPaperActivity.this, R.id.teacher_wrong_task_empty_view, false);
            loadQuestions(currentClassId, 1);
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            // Loads the next page while the current index is below the total; for example, index 2
            // of 3 loads page 3, while at 3 of 3 the gesture ends without a request.
            if (paging != null && paging.getPage_index() < paging.getTotal_pages()) {
                loadQuestions(currentClassId, paging.getPage_index() + 1);
            } else {
                pullToRefreshLayout.loadmoreFinish(2);
            }
        }
    }

    /**
     * Opens this screen for a result, passing the class id and name under the keys read in
     * initOthers.
     */
    public static void start(BaseActivity activity, int requestCode, int classId, String className) {
        Intent intent = new Intent(activity, TeacherWrongPaperActivity.class);
        intent.putExtra("KEY_CLASS_ID", classId);
        intent.putExtra("KEY_STR_CLASS_NAME", className);
        activity.startActivityForResult(intent, requestCode);
    }
}
