/*
 * Shows the wrong-question list with pull-to-refresh paging. initOthers wraps the shared questions
 * list in a one-group BeanPaper for the question viewer, and sends the caller's period and subject
 * to loadFilter. A successful filter response is stored, shown as text and as the panel, and
 * restarts loading at page 1. RefreshListener reloads page 1 on pull-down and asks for the next
 * page on load-more until paging says there are no more. finishRefresh closes whichever gesture
 * started the load.
 */
package com.talverio.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.talverio.R;
import com.talverio.adapter.WrongQuestionAdapter;
import com.talverio.bean.BeanPaging;
import com.talverio.bean.BeanPaper;
import com.talverio.bean.JsonPaperItems22;
import com.talverio.bean.JsonStudentWrFilter;
import com.talverio.bean.JsonTeacherFilter;
import com.talverio.bean.ResponseBean;
import com.talverio.listener.ItemClickListener;
import com.talverio.net.ApiRequests;
import com.talverio.net.RequestParams;
import com.talverio.net.ResponseCallback;
import com.talverio.util.AppUtils;
import com.talverio.util.AssignmentJsonUtil;
import com.talverio.util.CommonUtils;
import com.talverio.util.CurrentPaperState;
import com.talverio.util.FilterLayoutHelper;
import com.talverio.util.PaperUtils;
import com.talverio.util.TextFormatUtils;
import com.talverio.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A student's wrong-question book: the questions answered wrongly, with how often, filtered by
 * period and subject (preselected by the caller, changeable in the filter panel), 10 a page. A
 * question opens in the question viewer.
 */
public class StudentWrongPaperActivity extends BaseActivity {

    private PullToRefreshLayout refreshLayout;
    private PullableListView listView;
    private LinearLayout filterLayout;

    /**
     * Null until the first loadFilter succeeds. Until then, pull-down fails without a request.
     */
    private JsonStudentWrFilter filter;
    /**
     * The adapter and the paper wrapper both hold this one list object. It is only cleared and
     * appended to, never replaced, so both always see the same questions.
     */
    private ArrayList<BeanPaper.Question> questions;
    private WrongQuestionAdapter adapter;
    /**
     * Paging info from the last response that had itemsInfo. While it is null, load-more ends
     * without a request.
     */
    private BeanPaging paging;
    // One group holding the live questions list, for the viewer.
    private BeanPaper paper;

    @Override
    protected boolean handleCustomMessage(Message msg) {
        return false;
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_student_wrong_paper);
    }

    @Override
    protected boolean isFullScreen() {
        AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
        return true;
    }

    @Override
    protected void initData() {
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.student_wrong_refresh_view);
        listView = (PullableListView) findViewById(R.id.student_wrong_listview);
        filterLayout = (LinearLayout) findViewById(R.id.student_wrong_filter_layout);
    }

    @Override
    protected void initListeners() {
        refreshLayout.setOnRefreshListener(new RefreshListener());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openQuestion(position);
            }
        });
    }

    @Override
    protected void initOthers() {
        titleMainText.setText(R.string.teacher_wrong_question_title);
        titleLeftText.setVisibility(View.VISIBLE);
        titleRightText.setText(R.string.student_screen_filter);

        questions = new ArrayList<>();
        adapter = new WrongQuestionAdapter(this, itemListener, questions);
        listView.setAdapter(adapter);

        // Nests the live list as the single Items3 inside a single Items2 inside a single Items1.
        // A list position is then the question's index in the only group, and that index is what
        // openQuestion passes.
        BeanPaper.Items3 items3 = new BeanPaper.Items3();
        items3.setItems(questions);
        BeanPaper.Items2 items2 = new BeanPaper.Items2();
        items2.setItems(Collections.singletonList(items3));
        BeanPaper.Items1 items1 = new BeanPaper.Items1();
        items1.setItems(Collections.singletonList(items2));
        paper = new BeanPaper();
        paper.setItems(Collections.singletonList(items1));

        // The caller's period and subject, in the {key_str: name} form of the filter JSON.
        JsonObject selection = new JsonObject();
        Intent intent = getIntent();
        if (intent != null) {
            String period = intent.getStringExtra("KEY_PERIOD");
            String subject = intent.getStringExtra("KEY_SUBJECT");
            // Empty values are left out. With neither one set, "{}" is sent.
            if (!TextUtils.isEmpty(period)) selection.addProperty("period", period);
            if (!TextUtils.isEmpty(subject)) selection.addProperty("subject", subject);
        }
        loadFilter(new Gson().toJson(selection));
    }

    @Override
    protected void onRequestSuccess(int requestCode, ResponseBean responseBean) {

    }

    @Override
    protected void onRequestFailure(int requestCode, ResponseBean responseBean) {

    }

    @Override
    public void onBackPressed() {
        if (ViewUtils.isVisible(this, R.id.student_wrong_filter_panel)) {
            ViewUtils.setVisible(this, R.id.student_wrong_filter_panel, false);
        } else {
            super.onBackPressed();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_text:
                onBackPressed();
                break;
            case R.id.title_right_text:
                ViewUtils.setVisible(this, R.id.student_wrong_filter_panel,
                        !ViewUtils.isVisible(this, R.id.student_wrong_filter_panel));
                break;
        }
    }

    private void openQuestion(int position) {
        // Positions outside the loaded questions are ignored.
        if (position >= 0 && position < questions.size()) {
            CurrentPaperState.setCurrentPaper(paper);
            QuestionActivity.start(this, 1, true, position, false, false, getString(R.string.teacher_wrong_question_title));
        }
    }

    private ItemClickListener itemListener = new ItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            openQuestion(position);
        }
    };

    /**
     * Selects the tapped name in its group, then asks the server for the filter again, since
     * the other groups may depend on it.
     */
    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String groupKey = (String) view.getTag(R.id.tag_unit_key_str);
            String name = ((TextView) view).getText().toString();
            // Works like the training filter, but the groups come from getRet_map. Only the first
            // group whose key matches is changed.
            for (JsonTeacherFilter.Group group : filter.getRet_map()) {
                if (groupKey.equals(group.getKey_str())) {
                    for (JsonTeacherFilter.Items item : group.getItems()) {
                        item.setSelected(name.equals(item.getName()));
                    }
                    break;
                }
            }
            ViewUtils.setVisible(StudentWrongPaperActivity.this, R.id.student_wrong_filter_panel, false);
            // The filter is not changed locally. The server's answer to the edited selection
            // replaces it and restarts from page 1.
            loadFilter(TextFormatUtils.toWrFilterJson(filter));
        }
    };

    private void loadFilter(String json) {
        setProgressVisible(true);
        RequestParams params = ApiRequests.buildJsonParamsTI(getSession(), json);
        httpClient.post(ApiRequests.URL_GET_STUDENT_WRONG_QUESTION_LIST_FILTER, params, new ResponseCallback() {
            @Override
            public void onSuccess(String s) {
                setProgressVisible(false);
                super.onSuccess(s);
                JsonStudentWrFilter response = JsonStudentWrFilter.parse(s);
                if (AssignmentJsonUtil.checkResponse(StudentWrongPaperActivity.this, response)) {
                    filter = response;
                    ViewUtils.setText2(StudentWrongPaperActivity.this, R.id.student_wrong_filter_text,
                            TextFormatUtils.joinWrFilterNames(filter, " "));
                    FilterLayoutHelper.fillFilterLayout(StudentWrongPaperActivity.this, filterLayout,
                            filter.getRet_map(), filterClickListener, 0);
                    // A new filter always starts again from the first page.
                    loadQuestions(1);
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
     * Page 1 replaces the list and later pages append to it.
     */
    private void loadQuestions(final int page) {
        setProgressVisible(true);
        // The current filter selection, the page number and 10 questions per page.
        RequestParams params = ApiRequests.buildPagedParamsE(getSession(), TextFormatUtils.toWrFilterJson(filter), page, 10);
        httpClient.post(ApiRequests.URL_GET_STUDENT_WRONG_QUESTION_LIST_22, params, new ResponseCallback() {
            @Override
            public void onSuccess(String s) {
                setProgressVisible(false);
                super.onSuccess(s);
                JsonPaperItems22 items22 = JsonPaperItems22.parse(s);
                // ok decides both whether the list changes and how the refresh gesture ends.
                boolean ok = AssignmentJsonUtil.checkResponse(StudentWrongPaperActivity.this, items22);
                if (ok) {
                    // Page 1 clears the list only after a good response, so a failed reload keeps
                    // what was shown.
                    if (page == 1) {
                        questions.clear();
                    }
                    if (items22.getItemsInfo() != null && items22.getItemsInfo().getItems() != null) {
                        for (BeanPaper.Items3 items : items22.getItemsInfo().getItems()) {
                            // Empty groups are skipped. The others get their group's formatted
                            // name through fillDefaultTitle3rd and are then appended in order.
                            if (items.getItems() != null && !items.getItems().isEmpty()) {
                                CommonUtils.fillDefaultTitle3rd(items.getItems(), PaperUtils.formatItemName(items));
                                questions.addAll(items.getItems());
                            }
                        }
                        // paging changes only when itemsInfo is present, so onLoadMore keeps using
                        // the last known page.
                        paging = items22.getItemsInfo().getPaging();
                    }
                    adapter.notifyDataSetChanged();
                    // The empty view follows the list after every successful load, page 1 or
                    // later.
                    ViewUtils.setVisible(StudentWrongPaperActivity.this, R.id.student_wrong_empty_view, questions.isEmpty());
                }
                finishRefresh(page, ok);
            }

            @Override
            public void onFailure(Throwable throwable, String errMsg) {
                setProgressVisible(false);
                super.onFailure(throwable, errMsg);
                finishRefresh(page, false);
            }
        });
    }

    /**
     * Ends the pull-down (page 1) or load-more gesture: 0 succeeded, 1 failed.
     */
    private void finishRefresh(int page, boolean ok) {
        if (page == 1) {
            refreshLayout.refreshFinish(ok ? 0 : 1);
        } else {
            refreshLayout.loadmoreFinish(ok ? 0 : 1);
        }
    }

    private class RefreshListener implements PullToRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            if (filter != null) {
                loadQuestions(1);
            } else {
                // Without a filter there is nothing to ask for, so pull-down ends as failed right
                // away.
                pullToRefreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
            }
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            // Example: page_index 2 of total_pages 3 loads page 3. At 3 of 3, the gesture ends
            // with code 2 and no request.
            if (paging != null && paging.getPage_index() < paging.getTotal_pages()) {
                loadQuestions(paging.getPage_index() + 1);
            } else {
                pullToRefreshLayout.loadmoreFinish(2);
            }
        }
    }

    public static void start(BaseActivity activity, int requestCode, String period, String subject) {
        Intent intent = new Intent(activity, StudentWrongPaperActivity.class);
        intent.putExtra("KEY_PERIOD", period);
        intent.putExtra("KEY_SUBJECT", subject);
        activity.startActivityForResult(intent, requestCode);
    }
}
