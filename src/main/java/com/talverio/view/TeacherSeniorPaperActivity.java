/*
 * Runs a teacher screen for building a paper from filtered candidate questions, or for editing the
 * questions of an existing paper. Loading is a chain of requests: candidates (new paper) or the
 * paper's own questions (edit), then question types, then a paper frame, then page 1 of the
 * filtered questions. Two question lists are kept and shared by reference: questionList, shown in
 * the candidate list and placed inside paper, and selectedQuestions, shown in the selection panel
 * and placed inside a deep copy, selectPaper. Toggling a question keeps both lists and their flags
 * in step, and openPublish sends selectPaper on to the publish screen.
 */
package com.talverio.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.talverio.R;
import com.talverio.adapter.SeniorFilterAdapter;
import com.talverio.adapter.DifficultyReviewAdapter;
import com.talverio.adapter.InvertedReviewAdapter;
import com.talverio.bean.BeanPaging;
import com.talverio.bean.BeanPaper;
import com.talverio.bean.JsonPaperItems22;
import com.talverio.bean.JsonPaperQuestions22;
import com.talverio.bean.JsonQuestionType;
import com.talverio.bean.JsonSeniorParam;
import com.talverio.bean.JsonTeacherFilter;
import com.talverio.bean.ResponseBean;
import com.talverio.bean.TaskPaperFrame;
import com.talverio.listener.ItemClickListener;
import com.talverio.net.ApiRequests;
import com.talverio.net.RequestParams;
import com.talverio.net.ResponseCallback;
import com.talverio.util.SelectionHelper;
import com.talverio.util.PaperUtils;
import com.talverio.util.TextFormatUtils;
import com.talverio.util.ViewUtils;
import com.talverio.util.AppUtils;
import com.talverio.util.CommonUtils;
import com.talverio.util.CurrentPaperState;
import com.talverio.util.AssignmentJsonUtil;
import com.talverio.widget.HorizontalListView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 高级组卷
 */
public class TeacherSeniorPaperActivity extends BaseActivity {

    /**
     * Horizontal tab list of question types, filled by loadTypeItems; clicks go through
     * itemClickListener to selectType.
     */
    private HorizontalListView typeTabList;
    /**
     * Candidate questions on screen. applyPaper also sets this list as the questions of paper's
     * first group, so paper always reflects what the candidate list shows.
     */
    private ArrayList<BeanPaper.Question> questionList;
    private DifficultyReviewAdapter questionAdapter;
    private PullableListView paperListView;
    private PullToRefreshLayout refreshLayout;
    private View emptyView;

    /**
     * Questions the teacher has picked, capped at 100 by questionClickListener. applyPaper puts
     * this same list object inside selectPaper, so adds and removes show up there with no extra
     * copying.
     */
    private List<BeanPaper.Question> selectedQuestions;
    private InvertedReviewAdapter selectedAdapter;
    private ListView selectListView;
    private String defaultTitle;
    private String rightTitle;

    /**
     * Filter sent with each question page request; scope and types are edited in place by the tab
     * handlers, then serialized again with Gson.
     */
    private JsonSeniorParam seniorParam;
    /**
     * Raw filter JSON from the intent, kept so the type request and the publish screen get the
     * same filter text.
     */
    private String paramJson;
    private String scopeJson;

    /**
     * Paper frame whose first group holds questionList; handed to QuestionActivity when a
     * candidate is opened.
     */
    private BeanPaper paper;
    /**
     * Gson deep copy of the frame whose first group holds selectedQuestions; opened in
     * QuestionActivity and sent to publish.
     */
    private BeanPaper selectPaper;
    /**
     * Paging data from the latest question page, read by onLoadMore to work out the next page.
     */
    private BeanPaging paging;
    /**
     * Questions already in the edited paper; loadQuestions puts them at the head of questionList
     * on every page 1 load.
     */
    private List<BeanPaper.Question> paperQuestions;
    private TextView confirmText;

    /**
     * Scope choices parsed from the intent; set only when there are at least two, otherwise the
     * scope tab is disabled.
     */
    private ArrayList<JsonTeacherFilter.Items> scopeItems;
    private SeniorFilterAdapter scopeAdapter;
    private HorizontalListView scopeTabList;
    /**
     * Type tab entries; index 0 is always the default entry that loadTypeItems adds.
     */
    private ArrayList<JsonTeacherFilter.Items> typeItems;
    private SeniorFilterAdapter typeAdapter;
    /**
     * True once the intent carries both a paper id and a paper index; it changes back navigation,
     * the title button and whether selection changes are sent to the server.
     */
    private boolean isPaperEdit;
    private String paperName;

    {
        // Start in new-paper mode with no name, so getPaperTitle falls back to the dated default
        // title until initOthers reads a paper name.
        isPaperEdit = false;
        paperName = "";
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_senior_paper_review);
    }

    @Override
    protected boolean isFullScreen() {
        // Sets the status bar colour to match the title bar as a side effect of reporting full
        // screen mode.
        AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void initData() {
        // Binds the filter tabs, the pull-to-refresh candidate list, the selection list and the
        // empty view used when page 1 has nothing to show.
        scopeTabList = (HorizontalListView) findViewById(R.id.senior_scope_list);
        typeTabList = (HorizontalListView) findViewById(R.id.senior_type_list);
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.teacher_senior_refresh_view);
        paperListView = (PullableListView) findViewById(R.id.teacher_senior_paper_listview);
        selectListView = (ListView) findViewById(R.id.teacher_senior_paper_select_listview);
        emptyView = findViewById(R.id.teacher_senior_empty_view);
        emptyView.setBackgroundResource(R.color.normal_white);

        // Adds a counter view at the right edge of the title bar and moves the existing right
        // title text to its left, so both fit. The whole block runs only when the title text has a
        // RelativeLayout parent.
        RelativeLayout titleRoot = (RelativeLayout) titleRightText.getParent();
        if (titleRoot != null) {
            confirmText = new TextView(this);
            // A generated id is needed because the LEFT_OF rule added below refers to this new
            // view by id.
            confirmText.setId(View.generateViewId());
            // Assignment questions count
            int padding = getResources().getDimensionPixelSize(R.dimen.margin_normal);
            confirmText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleRightText.getTextSize());
            confirmText.setTextColor(getResources().getColor(R.color.title_bg_color));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.setMargins(0, 0, padding, 0);
            titleRoot.addView(confirmText, params);

            // The right title text must lose ALIGN_PARENT_RIGHT before LEFT_OF is added, or the
            // two views would overlap at the right edge.
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) titleRightText.getLayoutParams();
            lp2.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_normal);
            lp2.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp2.addRule(RelativeLayout.LEFT_OF, confirmText.getId());
            
            titleRightText.setLayoutParams(lp2);
            // The former right title becomes a plain blue confirm button with no icons.
            titleRightText.setText(R.string.confirm);
            titleRightText.setCompoundDrawables(null, null, null, null);
            titleRightText.setBackgroundResource(R.drawable.blue_button_bg);

            titleLeftText.setText(R.string.title_left_space_2);
        }
    }

    @Override
    protected void initListeners() {
        paperListView.setOnItemClickListener(itemClickListener);
        selectListView.setOnItemClickListener(itemClickListener);
        refreshLayout.setOnRefreshListener(new RefreshListener());
        // Opens the selection panel only when something is selected; with an empty selection it
        // shows a toast instead.
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	boolean show = ((selectedQuestions == null) || selectedQuestions.isEmpty()) ? false : true;
                if(show) {
                	switchToSelectPanel(true);
                }else {
                	showToast(R.string.senior_select_list_empty);
                }
            }
        });
        typeTabList.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void initOthers() {
        // rightTitle is the prefix that updateConfirmText puts before the selected count;
        // defaultTitle is the base for the generated paper title.
        rightTitle = getString(R.string.senior_paper_title_right);
        defaultTitle = getString(R.string.senior_paper_title);
        titleMainText.setText(R.string.senior_paper_title);
        titleLeftText.setVisibility(View.VISIBLE);
        // Called here while isPaperEdit is still false, so the counter first shows the prefix with
        // a count of 0; edit mode calls it again once the flag is set.
        updateConfirmText();
        typeItems = new ArrayList<JsonTeacherFilter.Items>();
        typeAdapter = new SeniorFilterAdapter(this, null, typeItems);
        typeTabList.setAdapter(typeAdapter);

        // Created before any request so loadCandidates and loadPaper can add to it and applyPaper
        // can share it.
        selectedQuestions = new ArrayList<BeanPaper.Question>();

        Intent intent = getIntent();
        if(intent != null) {
            // Both ids default to -1; only when both are present does the screen enter edit mode
            // below.
            int paperId   = intent.getIntExtra("KEY_PAPER_ID", -1);
            int ptidx     = intent.getIntExtra("KEY_PT_IDX", -1);
            paramJson     = intent.getStringExtra("KEY_STR_DATA");
            scopeJson     = intent.getStringExtra("KEY_SCOPE_DATA");
            // Gson returns null for a null or empty string, in which case none of the setup below
            // runs.
            seniorParam = new Gson().fromJson(paramJson, JsonSeniorParam.class);

            if(seniorParam != null) {
                // Hard levels and types start as empty lists so no type filter is applied at first
                // and selectType can add to the list in place.
                seniorParam.setHard_levels(new ArrayList<>());
                seniorParam.setTypes(new ArrayList<Integer>());
                if(!TextUtils.isEmpty(scopeJson)) {
                    Type type = new TypeToken<ArrayList<JsonTeacherFilter.Items>>(){}.getType();
                    ArrayList<JsonTeacherFilter.Items> list = new Gson().fromJson(scopeJson, type);

                    // A scope tab is only worth opening with two or more choices; with one choice
                    // it shows that name but stays disabled and loses its drawables.
                    if(list != null && list.size() > 1) {
                        scopeItems = list;
                        scopeAdapter = new SeniorFilterAdapter(this, scopeClickListener, scopeItems);
                        scopeTabList.setAdapter(scopeAdapter);
                        
                        ViewUtils.setClickable2(this, R.id.teacher_senior_tab_scope, true);
                    } else {
                        ViewUtils.setClickable2(this, R.id.teacher_senior_tab_scope, false);
                        ViewUtils.setDrawables(this, R.id.teacher_senior_tab_scope, 0, 0, 0, 0);
                    }

                    if(!list.isEmpty()) {
                        // The tab shows the first item flagged as selected, falling back to the
                        // first item; for example with scopes A, B(selected), C it shows B.
                        JsonTeacherFilter.Items sItem = list.get(0);
                        for(JsonTeacherFilter.Items items : list) {
                            if(items.getSelected()) {
                                sItem = items;
                                break;
                            }
                        }
                        ViewUtils.setText2(this, R.id.teacher_senior_tab_scope, sItem.getName());
                    }
                } else {
                    ViewUtils.setClickable2(this, R.id.teacher_senior_tab_scope, false);
                    ViewUtils.setDrawables(this, R.id.teacher_senior_tab_scope, 0, 0, 0, 0);
                }

                // New paper: load saved candidates first. Edit: show the selection panel at once
                // and load the paper's questions, which become the selection.
                if( (paperId == -1) || (ptidx == -1) ) {
                    loadCandidates();
                } else {
                    isPaperEdit = true;
                    paperName = intent.getStringExtra("KEY_PAPER_NAME");
                    if(!TextUtils.isEmpty(paperName)) {
                        titleMainText.setText(paperName);
                    }
                    updateConfirmText();
                    switchToSelectPanel(true);
                    loadPaper(paperId, ptidx);
                }
            }
        }
    }

    @Override
    protected boolean handleCustomMessage(Message msg) {
        return false;
    }

    @Override
    protected void onRequestSuccess(int tag, ResponseBean response) {}

    @Override
    protected void onRequestFailure(int tag, ResponseBean response) {}

    @Override
    public void onBackPressed() {
        // In edit mode the selection panel is the main view, so back leaves from there and from
        // the candidate list returns to the panel. In new mode it is the other way round.
        if(isPaperEdit) {
            if(ViewUtils.isVisible(this, R.id.teacher_senior_paper_select_list_layout)) {
                super.onBackPressed();
            } else {
                switchToSelectPanel(true);
            }
        } else {
            if(ViewUtils.isVisible(this, R.id.teacher_senior_paper_select_list_layout)) {
                switchToSelectPanel(false);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 comes from the publish screen started in openPublish, 2 from opening a
        // candidate in QuestionActivity, 3 from opening a selected question.
        switch (requestCode) {
            case 1:
                if(resultCode == RESULT_OK) {
                    // A finished publish closes this screen too and passes the original intent
                    // back to the caller as the result.
                    finishWithResult();
                }
                break;
            case 2:
                if(resultCode == RESULT_OK) {
                	// Returning OK from a candidate only goes on to publish if the selection is
                	// not empty.
                	boolean show = ((selectedQuestions == null) || selectedQuestions.isEmpty()) ? false : true;
                    if(show) {
                        openPublish();
                    }else {
                    	showToast(R.string.senior_select_list_empty);
                    }
                }
                break;
            case 3:
                if(resultCode == RESULT_OK) {
                    openPublish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Close current UI with an OK result
     */
    private void finishWithResult() {
        // Returns the intent this screen was started with as the result data.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    private void selectType(int position) {
        // Turns a type tab click into a filter change and reloads the candidate list from page 1.
        JsonTeacherFilter.Items item = AppUtils.getItem(typeItems, position);
        if(item != null) {
            if(seniorParam.getTypes() != null && !seniorParam.getTypes().isEmpty()) {
                seniorParam.getTypes().clear();
            }
            // Position 0 is the default entry that loadTypeItems puts first and that has no
            // numeric id, so it leaves types empty; any other position adds its id, for example
            // position 3 with id "12" sends types [12].
            if(position > 0) {
                seniorParam.getTypes().add(Integer.parseInt(item.getId()));
            }
            ViewUtils.setText2(this, R.id.teacher_senior_tab_type, item.getName());
            for(JsonTeacherFilter.Items i : typeItems) {
                i.setSelected(i.getId() == item.getId());
            }
            typeAdapter.notifyDataSetChanged();
            // Closing the tab hides the filter overlay before the new page arrives.
            toggleTypeTab();
            loadQuestions(new Gson().toJson(seniorParam), 1);
        }
    }

    /**
     * unselect overlap question
     * @param question
     */
    private void unselectQuestion(BeanPaper.Question question) {
		// Clears the flag on the candidate with the same id so the candidate list no longer shows
		// it as chosen after it is removed from the selection panel.
		if (questionList != null && !questionList.isEmpty()) {
			for (BeanPaper.Question q : questionList) {
				if (q.getId() == question.getId()) {
					q.setIs_selected(false);
					// Stops after the first match, so only one candidate with that id is updated.
					questionAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}
    
    /**
     * Switch to select panel or paging question
     *
     * @param showSelect
     */
    private void switchToSelectPanel(boolean showSelect) {
        // Showing the panel also hides the filter overlay and the counter, which only belong to
        // the candidate view. Hiding it brings the counter back but leaves the overlay as it is.
        if(showSelect) {
            ViewUtils.setVisible(this, R.id.teacher_senior_paper_select_layout, false);
            confirmText.setVisibility(View.GONE);
            ViewUtils.setVisible(this, R.id.teacher_senior_paper_select_list_layout, true);
        } else {
            confirmText.setVisibility(View.VISIBLE);
            ViewUtils.setVisible(this, R.id.teacher_senior_paper_select_list_layout, false);
        }
    }

    /**
     * Item Click event
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Dispatch is by the id of the list that was clicked, so one listener serves the
            // candidate list, the selection list and the type tabs.
            switch (parent.getId()) {
                case R.id.teacher_senior_paper_listview:
                    if(paper != null) {
                        // QuestionActivity reads the paper from CurrentPaperState, so it must be
                        // set before the start call; request code 2 brings the result back to
                        // onActivityResult.
                        CurrentPaperState.setCurrentPaper(paper);
                        QuestionActivity.start(TeacherSeniorPaperActivity.this,
                                2, true, position, false, false, getPaperTitle());
                    }
                    break;
                case R.id.teacher_senior_paper_select_listview:
                    if(selectPaper != null) {
                        // The selection list opens selectPaper with request code 3, so the viewed
                        // position matches selectedQuestions.
                        CurrentPaperState.setCurrentPaper(selectPaper);
                        QuestionActivity.start(TeacherSeniorPaperActivity.this,
                                3, true, position, true, false, getPaperTitle());
                    }
                    break;
                case R.id.senior_type_list:
                    selectType(position);
                    break;
            }
        }
    };

    private ItemClickListener scopeClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            // Applies a scope choice: stores its name in the filter, shows it on the tab, marks
            // the chosen item, closes the overlay and reloads page 1.
            JsonTeacherFilter.Items item = AppUtils.getItem(scopeItems, position);
            if(item != null) {
                if(seniorParam != null) {
                    seniorParam.setScope(item.getName());
                    ViewUtils.setText2(TeacherSeniorPaperActivity.this, R.id.teacher_senior_tab_scope, item.getName());
                }
                for(JsonTeacherFilter.Items i : scopeItems) {
                    i.setSelected(i.getId() == item.getId());
                }
                scopeAdapter.notifyDataSetChanged();
                toggleScopeTab();
                loadQuestions(new Gson().toJson(seniorParam), 1);
            }
        }
    };

    private ItemClickListener typeClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            selectType(position);
        }
    };

    /**
     * Click event for questions item
     */
    private ItemClickListener questionClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            // Taps on the body or web view open the question; a tap on the select control toggles
            // it in or out of the selection.
            switch (v.getId()) {
                case R.id.question_review_parent_layout:
                case R.id.question_review_webview:
                    if(paper != null) {
                        CurrentPaperState.setCurrentPaper(paper);
                        QuestionActivity.start(TeacherSeniorPaperActivity.this,
                                2, true, position, false, false, getPaperTitle());
                    }
                    break;
                case R.id.question_review_select:
                	BeanPaper.Question question = AppUtils.getItem(questionList, position);
                    if(question != null) {
                    	// The flag on the question is the current state; the negated value is what
                    	// the tap asks for.
                    	boolean isSelected = question.getIs_selected();
                        isSelected = !isSelected;
                        if(isSelected) {
                        	// Adding is refused once 100 questions are selected, for example a
                        	// 101st tap shows the overflow toast and leaves the flag unchanged;
                        	// removing is always allowed.
                        	boolean canSelect = (selectedQuestions.size() >= 100) ? false : true;
                        	if (canSelect) {
                        		question.setIs_selected(isSelected);
                                questionAdapter.notifyDataSetChanged();
                                // updateSelection adds the question to selectedQuestions and,
                                // outside edit mode, reports the change to the server.
                                updateSelection(question, true);
                            }else {
                            	String msg = String.format(getString(R.string.candidate_overflow), 100);
                            	showToast(msg);
                            }                        	
                        } else {
                        	question.setIs_selected(isSelected);
                            questionAdapter.notifyDataSetChanged();
                            updateSelection(question, false);
                        }
                    }
                    break;
            }
        }
    };

    private ItemClickListener selectedClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            switch (v.getId()) {
                case R.id.question_review_parent_layout:
                case R.id.question_review_webview:
                    if(selectPaper != null) {
                        CurrentPaperState.setCurrentPaper(selectPaper);
                        QuestionActivity.start(TeacherSeniorPaperActivity.this,
                                3, true, position, true, false, getPaperTitle());
                    }
                    break;
                case R.id.question_review_select:
                    // A tap on the select control in the selection panel removes that question
                    // from the selection and clears its flag in the candidate list.
                    BeanPaper.Question question = AppUtils.getItem(selectedQuestions, position);
                    if(question != null) {
                        updateSelection(question, false);
                        unselectQuestion(question);
                    }
                    break;
            }
        }
    };

    /**
     * Check if selected
     *
     * @param question
     * @return
     */
    private boolean isSelected(BeanPaper.Question question) {
        // Membership is decided by List.contains, that is by BeanPaper.Question equality; an empty
        // or missing selection means not selected.
        return (selectedQuestions == null || selectedQuestions.isEmpty()) ? false : selectedQuestions.contains(question);
    }

    /**
     * Changes the selection only when the request differs from the current state, then refreshes
     * the panel and the counter. Asking to add a question already selected, or to remove one that
     * is not, builds no request.
     */
    private void updateSelection(BeanPaper.Question question, boolean toSelect) {
    	String param = "";
    	boolean hadInCurrentSelect = isSelected(question);
    	if (hadInCurrentSelect) {
            if (!toSelect) {
                selectedQuestions.remove(question);
                // The server request carries the question id with 0 for removal and 1 for
                // addition.
                param = TextFormatUtils.buildUpdateCandidatesJson(question.getId(), 0);
            }
        } else {
            if (toSelect) {
                selectedQuestions.add(question);
                param = TextFormatUtils.buildUpdateCandidatesJson(question.getId(), 1);
            }
        }
        selectedAdapter.notifyDataSetChanged();
        updateConfirmText();
        
        // In edit mode the selection stays local until publish; in new mode each change is sent to
        // the server candidate list at once.
        if(!isPaperEdit && !TextUtils.isEmpty(param)) {
            submitSelection(param);
        }
    }

    /**
     * Adjust selected
     *
     * @param source
     */
    private void refreshSelectedState(List<BeanPaper.Question> source) {
        // Sets each question's flag from the current selection, so questions arriving on a new
        // page show as chosen if they were picked earlier.
        if(source != null && !source.isEmpty()) {
            for(BeanPaper.Question q : source) {
                q.setIs_selected(isSelected(q));
            }
        }
    }

    /**
     * change when selection updated
     */
    private void updateConfirmText() {
        // Edit mode shows a plain confirm button; new mode shows rightTitle followed by the
        // selected count formatted by CommonUtils.formatScoreFraction, starting from 0 when
        // nothing is selected.
        if(isPaperEdit) {
            confirmText.setText(R.string.confirm);
            confirmText.setBackgroundResource(R.drawable.blue_button_bg);
            confirmText.setTextAppearance(this, R.style.TitleSubText);
            confirmText.setGravity(Gravity.CENTER);
        } else {
        	int length = ((selectedQuestions == null) || selectedQuestions.isEmpty()) ? 0 : selectedQuestions.size();
            String scoreFraction = rightTitle + CommonUtils.formatScoreFraction(length);
            confirmText.setText(scoreFraction);
        }
    }

    /**
     * Click handler for the title back text, the two filter tabs, the overlay background, and the
     * add and publish actions of the selection panel.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_text:
                onBackPressed();
                break;

            case R.id.teacher_senior_tab_scope:
                toggleScopeTab();
                break;

            case R.id.teacher_senior_tab_type:
                toggleTypeTab();
                break;
            case R.id.teacher_senior_paper_select_layout:
                // Tapping the dimmed overlay closes whichever filter list is open by toggling its
                // tab.
                if (ViewUtils.isVisible(this, R.id.senior_scope_list)) {
                    toggleScopeTab();
                } else if (ViewUtils.isVisible(this, R.id.senior_type_list)) {
                    toggleTypeTab();
                }
                break;
            case R.id.teacher_senior_paper_publish_add_text:
                // The add action goes back to the candidate list so more questions can be picked.
                switchToSelectPanel(false);
                break;

            case R.id.teacher_senior_paper_publish_action_text:
            	// Publishing needs at least one selected question.
            	boolean isEmpty = ((selectedQuestions == null) || selectedQuestions.isEmpty());
                if(!isEmpty) {
                    openPublish();
                }else {
                	showToast(R.string.senior_select_list_empty);
                }
                break;
        }
    }

    /**
     * Deselects the type tab first so only one tab is active, then flips the scope tab: open shows
     * the overlay with the scope list only, closed hides the overlay.
     */
    private void toggleScopeTab() {
        ViewUtils.setSelected3(this, R.id.teacher_senior_tab_type, false);
        boolean isSelected = !ViewUtils.isSelected2(this, R.id.teacher_senior_tab_scope);
        ViewUtils.setSelected3(this, R.id.teacher_senior_tab_scope, isSelected);
        if(isSelected) {
            ViewUtils.setVisible(this, R.id.teacher_senior_paper_select_layout, true);
            ViewUtils.setVisible(this, R.id.senior_scope_list, true);
            ViewUtils.setVisible(this, R.id.senior_type_list, false);
        } else {
            ViewUtils.setVisible(this, R.id.teacher_senior_paper_select_layout, false);
        }
    }

    /**
     * Same as toggleScopeTab with the roles of the two tabs swapped.
     */
    private void toggleTypeTab() {
        ViewUtils.setSelected3(this, R.id.teacher_senior_tab_scope, false);
        boolean isSelected = !ViewUtils.isSelected2(this, R.id.teacher_senior_tab_type);
        ViewUtils.setSelected3(this, R.id.teacher_senior_tab_type, isSelected);
        if(isSelected) {
            ViewUtils.setVisible(this, R.id.teacher_senior_paper_select_layout, true);
            ViewUtils.setVisible(this, R.id.senior_type_list, true);
            ViewUtils.setVisible(this, R.id.senior_scope_list, false);
        } else {
            ViewUtils.setVisible(this, R.id.teacher_senior_paper_select_layout, false);
        }
    }

    private void loadTypeItems(JsonQuestionType.QuestionTypeInfo info) {
        // Rebuilds the type tabs from the flattened type tree. When it comes back empty the old
        // entries stay and the tab stays disabled, since loadQuestionTypes disabled it before the
        // request.
        ArrayList<JsonQuestionType.Children> types = SelectionHelper.flattenQuestionTypes(info);
        if(types != null && !types.isEmpty()) {
            if(!typeItems.isEmpty()) {
                typeItems.clear();
            }

            // The default entry comes first and starts selected; selectType treats position 0 as
            // no type filter.
            JsonTeacherFilter.Items allItems = new JsonTeacherFilter.Items();
            allItems.setId(String.valueOf(""));
            allItems.setName(getString(R.string.senior_tab_type_default));
            allItems.setSelected(true);
            typeItems.add(allItems);

            for(JsonQuestionType.Children types1 : types ) {
                JsonTeacherFilter.Items items = new JsonTeacherFilter.Items();
                // Type ids are stored as strings and parsed back to integers in selectType.
                items.setId(String.valueOf(types1.getId()));
                items.setName(types1.getName());
                items.setSelected(false);
                typeItems.add(items);
            }
            typeAdapter.notifyDataSetChanged();
            ViewUtils.setClickable2(this, R.id.teacher_senior_tab_type, true);
        }
    }

    /**
     * Round-trips through Gson so the result shares no objects with source; changes to the copy's
     * groups leave paper untouched.
     */
    private BeanPaper copyPaper(BeanPaper source) {
        String json = new Gson().toJson(source);
        return new Gson().fromJson(json, BeanPaper.class);
    }

    /**
     * Walks paper, first section, first part, first group; returns null if any level is missing or
     * empty.
     */
    private BeanPaper.Items3 findFirstItems(BeanPaper bp) {
        BeanPaper.Items3 first1 = null;

        if( bp.getItems() != null && !bp.getItems().isEmpty() ) {
            BeanPaper.Items1 second1 = bp.getItems().get(0);
            if( second1 != null && second1.getItems() != null && !second1.getItems().isEmpty() ) {
                BeanPaper.Items2 third = second1.getItems().get(0);
                if(third != null && third.getItems() != null && !third.getItems().isEmpty()) {
                    first1 = third.getItems().get(0);
                }
            }
        }
        return first1;
    }

    /**
     * Installs a paper frame. Its first group gets a fresh questionList and the candidate adapter;
     * a deep copy gets selectedQuestions and the selection adapter. Returns false, leaving lists
     * and adapters unchanged, when the frame has no first group.
     */
    private boolean applyPaper(BeanPaper bp) {
        boolean result = false;
        // paper is replaced even when the frame has no first group.
        paper = bp;
        BeanPaper.Items3 target= findFirstItems(paper);
        if(target != null) {
            result = true;
            questionList = new ArrayList<BeanPaper.Question>();
            target.setItems(questionList);

            questionAdapter = new DifficultyReviewAdapter(this, questionClickListener, questionList);
            paperListView.setAdapter(questionAdapter);
            // The copy is made before selectedQuestions is attached, so the two papers share only
            // what is set afterwards.
            selectPaper = copyPaper(bp);
            BeanPaper.Items3 target1= findFirstItems(selectPaper);
            if(target1 != null) {
                target1.setItems(selectedQuestions);
                selectedAdapter = new InvertedReviewAdapter(this, selectedClickListener, selectedQuestions);
                selectListView.setAdapter(selectedAdapter);
            }
        }
        return result;
    }

    /**
     * load assignment paper according to ptidx
     *
     * @param paperId -- paper id
     * @param ptidx   -- ptidx
     */
    private void loadPaper(int paperId, int ptidx) {
        setProgressVisible(true);
        // The type tab stays disabled until loadTypeItems has entries to show.
        ViewUtils.setClickable2(this, R.id.teacher_senior_tab_type, false);
        RequestParams params = ApiRequests.buildPaperPtidxParams(getSession(), paperId, ptidx);
        httpClient.post(ApiRequests.URL_GET_TEACHER_CONVERT_PAPER_TO_QUESTION_LIST_22, params, new ResponseCallback() {
            @Override
            public void onFailure(Throwable error, String content) {
                setProgressVisible(false);
                super.onFailure(error, content);
                showToast(R.string.err_network_data_fail);
            }

            @Override
            public void onSuccess(String content) {
                setProgressVisible(false);
                super.onSuccess(content);
                JsonPaperQuestions22 response = JsonPaperQuestions22.parse(content);
                if(AssignmentJsonUtil.checkResponse(TeacherSeniorPaperActivity.this, response)) {
                    if(response.getItems() != null && !response.getItems().isEmpty()) {
                        // Flattens the paper's groups into one list, giving each group's questions
                        // a default title built from the group by PaperUtils.formatItemName.
                        List<BeanPaper.Question> list = new ArrayList<BeanPaper.Question>();
                        for(BeanPaper.Items3 items : response.getItems()) {
                            if(items.getItems() != null && !items.getItems().isEmpty()) {
                                CommonUtils.fillDefaultTitle3rd(items.getItems(), PaperUtils.formatItemName(items));
                                list.addAll(items.getItems());
                            }
                        }
                        // These questions become the selection and are also kept for page 1 of the
                        // candidate list; the chain only continues to the type request when the
                        // paper has groups.
                        paperQuestions  = list;
                        for(BeanPaper.Question q: paperQuestions) {
                        	q.setIs_selected(true);
                        }
                        selectedQuestions.addAll(paperQuestions);
                        updateConfirmText();
                        loadQuestionTypes(paramJson);
                    }
                }
            }
        });
    }

    /**
     * update candidate questions
     *
     * @param param
     */
    private void submitSelection(String param) {
        // Fire-and-forget update of the server candidate list; neither outcome changes local
        // state.
        setProgressVisible(true);
        RequestParams params = ApiRequests.buildJsonParamsTQ(getSession(), param);
        httpClient.post(ApiRequests.URL_UPDATE_TEACHER_CANDIDATE_QUESTIONS, params, new ResponseCallback() {
            @Override
            public void onFailure(Throwable error, String content) {
                setProgressVisible(false);
                super.onFailure(error, content);
            }

            @Override
            public void onSuccess(String content) {
                setProgressVisible(false);
                super.onSuccess(content);
            }
        });
    }

    /**
     * load candidates
     */
    private void loadCandidates() {
        // Fetches candidates saved for this teacher and adds them to the selection; their selected
        // flags are set later by refreshSelectedState when they appear on a page.
        setProgressVisible(true);

        RequestParams params = ApiRequests.getSessionParams(getSession());
        httpClient.post(ApiRequests.URL_GET_TEACHER_CANDIDATE_QUESTIONS, params, new ResponseCallback() {
            @Override
            public void onFailure(Throwable error, String content) {
                setProgressVisible(false);
                super.onFailure(error, content);
            }

            @Override
            public void onSuccess(String content) {
                setProgressVisible(false);
                super.onSuccess(content);
                JsonPaperQuestions22 response = JsonPaperQuestions22.parse(content);
                if(AssignmentJsonUtil.checkResponse(TeacherSeniorPaperActivity.this, response)) {
                    for(BeanPaper.Items3 items : response.getItems()) {
                    	if(items.getItems() != null && !items.getItems().isEmpty()) {
	                        CommonUtils.fillDefaultTitle3rd(items.getItems(), PaperUtils.formatItemName(items));
	                        selectedQuestions.addAll(items.getItems());
                    	}
                    }
                    updateConfirmText();
                }
                // Runs whether or not the candidate response passed its check, so the filters and
                // question pages still load.
                loadQuestionTypes(paramJson);
            }
        });
    }

    /**
     * load filter (question type)
     *
     * @param param
     */
    private void loadQuestionTypes(String param) {
        // Fetches the question types allowed by the filter JSON, then builds the type tabs and
        // continues to loadPaperFrame.
        setProgressVisible(true);
        ViewUtils.setClickable2(this, R.id.teacher_senior_tab_type, false);

        RequestParams params = ApiRequests.buildParamsTF(getSession(), param);
        httpClient.post(ApiRequests.URL_GET_TEACHER_SENIOR_PAPER_FILTER_QUESTION_TYPE, params, new ResponseCallback() {
            @Override
            public void onFailure(Throwable error, String content) {
                setProgressVisible(false);
                super.onFailure(error, content);
                showToast(R.string.err_network_data_fail);
            }

            @Override
            public void onSuccess(String content) {
                setProgressVisible(false);
                super.onSuccess(content);
                JsonQuestionType response = JsonQuestionType.parse(content);
                if(AssignmentJsonUtil.checkResponse(TeacherSeniorPaperActivity.this, response)) {
                    if(response.getQuestionInfo() != null) {
                        loadTypeItems(response.getQuestionInfo());
                        loadPaperFrame();
                    }
                }
            }
        });
    }

    /**
     * load paper
     */
    private void loadPaperFrame() {
        // Fetches the empty paper frame; once applyPaper has a first group to fill, page 1 of the
        // questions is loaded with the current filter.
        setProgressVisible(true);
        RequestParams params = ApiRequests.buildSessionRequestParams(getSession());
        httpClient.post(ApiRequests.URL_GET_TEACHER_SENIOR_PAPER_FRAME_22, params, new ResponseCallback() {
            @Override
            public void onFailure(Throwable error, String content) {
                setProgressVisible(false);
                super.onFailure(error, content);
            }

            @Override
            public void onSuccess(String content) {
                setProgressVisible(false);
                super.onSuccess(content);
                TaskPaperFrame response = TaskPaperFrame.parseTaskPaper(content);
                if(AssignmentJsonUtil.checkResponse(TeacherSeniorPaperActivity.this, response)) {
                    if( (response.getBeanPaper() != null) && applyPaper(response.getBeanPaper())) {
                        String param = new Gson().toJson(seniorParam);
                        if(!TextUtils.isEmpty(param)) {
                            loadQuestions(param, 1);
                        }
                    }
                }
            }
        });
    }

    /**
     * paging loading question
     *
     * @param param
     * @param index
     */
    private void loadQuestions(String param, final int index) {
        // Loads one page of 10 questions with the given filter. Page 1 resets questionList to the
        // paper's own questions before adding the page; later pages append.
        emptyView.setVisibility(View.GONE);
        setProgressVisible(true);

        RequestParams params = ApiRequests.buildPagedParamsC2(getSession(), param, index, 10);
        httpClient.post(ApiRequests.URL_GET_TEACHER_SENIOR_PAPER_QUESTIONS_22, params, new ResponseCallback() {
            @Override
            public void onFailure(Throwable error, String content) {
                setProgressVisible(false);
                super.onFailure(error, content);
            }

            @Override
            public void onSuccess(String content) {
                setProgressVisible(false);
                super.onSuccess(content);
                JsonPaperItems22 response = JsonPaperItems22.parse(content);
                if(AssignmentJsonUtil.checkResponse(TeacherSeniorPaperActivity.this, response)) {
                    if( (response.getItemsInfo() != null)
                            && (response.getItemsInfo().getItems() != null)
                            && !response.getItemsInfo().getItems().isEmpty() ) {
                        List<BeanPaper.Question> newQuestions = new ArrayList<BeanPaper.Question>();
                        for(BeanPaper.Items3 items : response.getItemsInfo().getItems()) {
                        	if(items.getItems() != null && !items.getItems().isEmpty()) {
	                            CommonUtils.fillDefaultTitle3rd(items.getItems(), PaperUtils.formatItemName(items));
	                            newQuestions.addAll(items.getItems());
                        	}
                        }

                        // questionList is cleared and refilled rather than replaced, so the
                        // adapter and paper keep pointing at the same list object.
                        if (index == 1) {
                            if (questionList == null) {
                            	questionList  = new ArrayList<BeanPaper.Question>();
                            }
                            if (!questionList.isEmpty()) {
                            	questionList.clear();
                            }
                            if (paperQuestions != null && !paperQuestions.isEmpty()) {
                            	questionList.addAll(paperQuestions);
                            }
                        }
                        // New questions get their flags from the selection before being merged, so
                        // earlier picks stay ticked across pages and filter changes.
                        refreshSelectedState(newQuestions);
                        mergeQuestions(newQuestions);
                        if (questionAdapter != null) {
                            questionAdapter.notifyDataSetChanged();
                        }
                        // Stored for onLoadMore; only updated when the page had questions.
                        paging = response.getItemsInfo().getPaging();
                    } else {
                        if (index == 1) {
                            if (questionList == null) {
                            	questionList = new ArrayList<BeanPaper.Question>();
                            }
                            if (!questionList.isEmpty()) {
                            	questionList.clear();
                            }
                            if (paperQuestions != null && !paperQuestions.isEmpty()) {
                            	questionList.addAll(paperQuestions);
                            }
                        }

                        // The empty-page toast is skipped while the selection panel is on top,
                        // where the candidate list is not visible.
                        if(!ViewUtils.isVisible(TeacherSeniorPaperActivity.this, R.id.teacher_senior_paper_select_list_layout)) {
                            showToast(R.string.senior_question_data_empty);
                        }
                        if (questionAdapter != null) {
                            questionAdapter.notifyDataSetChanged();
                        }

                        // In edit mode the paper's own questions keep the list non-empty, so the
                        // empty view only shows when there is truly nothing.
                        if(questionList.isEmpty()) {
                        	emptyView.setVisibility(View.VISIBLE);
                        }
                    }

                    // 0: finished successfully
                    if(index == 1) {
                        // Which pull action to finish depends on the page: page 1 came from a
                        // refresh or filter change, later pages from load-more.
                        refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                    } else {
                        refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                    }
                } else {
                    // 1: finished with failure
                    if(index == 1) {
                        refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                    } else {
                        refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                    }
                }
            }
        });
    }

    /**
     * Appends only questions not already present by equality, so a page repeating one of the
     * paper's own questions does not add a duplicate row.
     */
    private void mergeQuestions(List<BeanPaper.Question> newQuestions) {
        for(BeanPaper.Question q : newQuestions) {
            if(!questionList.contains(q)) {
            	questionList.add(q);
            }
        }
    }

    private String getPaperTitle() {
        // Edit mode keeps the paper's name; otherwise the title is defaultTitle passed through
        // AppUtils.appendDate.
        return !TextUtils.isEmpty(paperName) ? paperName : AppUtils.appendDate(defaultTitle);
    }

    /**
     * go PublishActivity
     */
    private void openPublish() {
        // The title is computed once so the create JSON and the shown name agree; request code 1
        // lets onActivityResult close this screen after publishing, and the mode argument is 5
        // when editing and 3 otherwise.
        String newName = getPaperTitle();
        TeacherPublishActivity.startWithParams(this, 1, TextFormatUtils.buildPaperCreateJson(selectPaper, newName),
                newName, 2, isPaperEdit ? 5 : 3, paramJson, scopeJson);
    }

    /**
     * Pull to refresh the question list, pull up to load the next page
     */
    private class RefreshListener implements PullToRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
            // The refresh indicator is closed at once; the list is cleared and the whole chain of
            // types, frame and page 1 runs again.
            pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
            if(questionAdapter != null && questionList != null && !questionList.isEmpty()) {
            	questionList.clear();
                questionAdapter.notifyDataSetChanged();
            }
            if(!TextUtils.isEmpty(paramJson)) {
                loadQuestionTypes(paramJson);
            }
        }

        @Override
        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            // Loads the next page only while pages remain; for example page_index 2 of total_pages
            // 5 requests page 3, while 5 of 5 ends the load.
            if(paging != null && paging.getPage_index() < paging.getTotal_pages()) {
                int nextPage = paging.getPage_index() + 1;
                loadQuestions(new Gson().toJson(seniorParam), nextPage);
            } else {
                // 2: no more pages
                pullToRefreshLayout.loadmoreFinish(2);
            }
        }
    }

    /**
     * Starts the screen for a new paper; without paper ids initOthers takes the candidate path.
     */
    public static void startWithData(BaseActivity activity, int requestCode, String params, String scope) {
        Intent intent = new Intent(activity, TeacherSeniorPaperActivity.class);
        intent.putExtra("KEY_STR_DATA", params);
        intent.putExtra("KEY_SCOPE_DATA", scope);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts the screen in edit mode; the paper id and index must both differ from -1 for
     * initOthers to load the paper, and the name replaces the title when it is not empty.
     */
    public static void startWithPaper(BaseActivity activity, int requestCode, String params, String scope, int paperId, int ptIdx, String paperName) {
        Intent intent = new Intent(activity, TeacherSeniorPaperActivity.class);
        intent.putExtra("KEY_STR_DATA", params);
        intent.putExtra("KEY_SCOPE_DATA", scope);
        intent.putExtra("KEY_PAPER_ID", paperId);
        intent.putExtra("KEY_PT_IDX", ptIdx);
        intent.putExtra("KEY_PAPER_NAME", paperName);
        activity.startActivityForResult(intent, requestCode);
    }
}
