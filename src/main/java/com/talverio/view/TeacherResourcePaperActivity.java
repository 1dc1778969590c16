/*
 * Shows a paged, pull-to-refresh list of teacher resource papers for one unit, narrowed by a
 * two-level scope of groups and their items. On start it reads the title, unit id, filter JSON and
 * two pass-through strings from the launching Intent. It then builds a query and posts it to fetch
 * the scope groups. The scope reply picks the selected group and item and loads the first page of
 * papers. Picking an item rebuilds queryParam and reloads page 1, and queryParam and paging are
 * shared by refresh, load-more and the child screens. An OK result from any child screen closes
 * this one with RESULT_OK.
 */
package com.talverio.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.pullableview.PullableListView;
import com.talverio.R;
import com.talverio.adapter.LessonTypeAdapter;
import com.talverio.adapter.SeniorTypeAdapter;
import com.talverio.adapter.TeacherResourcePaperAdapter;
import com.talverio.bean.BeanPaging;
import com.talverio.bean.BeanResourcePaperItem;
import com.talverio.bean.JsonResurcePaperParam;
import com.talverio.bean.JsonTeacherFilter;
import com.talverio.bean.JsonTeacherResourcePaperList;
import com.talverio.bean.JsonTeacherScope;
import com.talverio.bean.JsonTeacherScope.Group;
import com.talverio.bean.JsonTeacherScope.Items;
import com.talverio.bean.ResponseBean;
import com.talverio.listener.ItemClickListener;
import com.talverio.net.ApiRequests;
import com.talverio.net.RequestParams;
import com.talverio.net.ResponseCallback;
import com.talverio.util.AppUtils;
import com.talverio.util.AssignmentJsonUtil;
import com.talverio.util.FilterLayoutHelper;
import com.talverio.util.TextFormatUtils;
import com.talverio.util.ViewUtils;
import com.talverio.widget.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

public class TeacherResourcePaperActivity extends BaseActivity {

	/**
	 * Stays -1 when the Intent lacks the extra; -1 stops the scope request in initOthers and stops
	 * buildQueryParam from adding a units list.
	 */
	private int unitId;
	private String titleText;
	/**
	 * Current JSON query, rewritten by scope tag clicks, item selection and the scope reply;
	 * refresh and load-more reuse it, and it is handed on to the detail and publish screens.
	 */
	private String queryParam;
	/**
	 * Raw string passed unchanged to child screens; applyScope's parameter of the same name
	 * shadows it.
	 */
	private String scopeData;
	/**
	 * Base JSON that buildQueryParam parses afresh on every call, so earlier scope choices never
	 * accumulate in it.
	 */
	private String filterData;
	private JsonTeacherFilter teacherFilter;

	/**
	 * Paging info from the last successful reply, or null, in which case load-more ends at once.
	 */
	private BeanPaging paging;
	private PullToRefreshLayout refreshLayout;
	private PullableListView paperListView;
	/**
	 * Backs paperAdapter and is mutated in place (clear/addAll) so the adapter keeps seeing the
	 * same list.
	 */
	private List<BeanResourcePaperItem> paperList;
	private TeacherResourcePaperAdapter paperAdapter;

	private SeniorTypeAdapter scopeItemAdapter;
	private LinearLayout scopeContainer;
	private View emptyView;
	private HorizontalListView groupListView;
	/**
	 * Backs groupAdapter; item selection flags live on the Group and Items objects inside it.
	 */
	private List<Group> scopeGroups;
	private LessonTypeAdapter groupAdapter;
	/**
	 * Holds the items of the last tapped group; addAll copies references, so these are the same
	 * objects that selectScopeItem compares by identity.
	 */
	private List<Items> scopeItems;
	private HorizontalListView scopeListView;

	/**
	 * Bumps the browse count locally so the row updates without refetching, then opens the paper
	 * detail with request code 2.
	 */
	private AdapterView.OnItemClickListener paperItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BeanResourcePaperItem item = AppUtils.getItem(paperList, position);
			if (item != null) {
				item.setNum_browse(item.getNum_browse() + 1);
				paperAdapter.notifyDataSetChanged();
				TeacherSeniorPaperActivity.startWithPaper(TeacherResourcePaperActivity.this, 2, queryParam, scopeData,
						item.getId(), item.getSource_id(), item.getName());
			}
		}
	};

	private ItemClickListener paperPublishListener = new ItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {
			editPaper(position);
		}
	};

	/**
	 * Groups with no items are ignored; tapping a group only fills and shows the item popup, and
	 * the group's selected flag changes only once an item is picked.
	 */
	private ItemClickListener groupClickListener = new ItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {
			Group group = AppUtils.getItem(scopeGroups, position);
			if (group != null && group.getItems() != null && !group.getItems().isEmpty()) {
				scopeItems.clear();
				scopeItems.addAll(group.getItems());
				scopeItemAdapter.notifyDataSetChanged();
				ViewUtils.setVisible(TeacherResourcePaperActivity.this, R.id.teacher_resource_scope_layout, true);
			}
		}
	};

	/**
	 * Applies the chosen item and then hides the popup.
	 */
	private ItemClickListener scopeItemClickListener = new ItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {
			Items item = AppUtils.getItem(scopeItems, position);
			if (item != null) {
				selectScopeItem(item);
				ViewUtils.setVisible(TeacherResourcePaperActivity.this, R.id.teacher_resource_scope_layout, false);
			}
		}
	};

	/**
	 * The view's tag holds the scope id; this path rebuilds the query from teacherFilter and
	 * unitId, not from filterData as selectScopeItem does.
	 */
	private View.OnClickListener scopeTagClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String scope = (String) view.getTag(R.id.tag_scope_id);
			FilterLayoutHelper.updateScopeSelection(scopeContainer, teacherFilter, scope);
		  queryParam = TextFormatUtils.toFilterJsonWithUnit(teacherFilter, unitId);
		  if (!TextUtils.isEmpty(queryParam)) {
		    loadPapers(queryParam, 1);
		  }
		}
	};

	@Override
	protected boolean handleCustomMessage(Message msg) {
		return false;
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_teacher_resource_paper);
	}

	/**
	 * Sets the status bar colour as a side effect before reporting full-screen mode.
	 */
	@Override
	protected boolean isFullScreen() {
		AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
		return true;
	}

	/**
	 * Looks up the views that the listeners, adapters and callbacks later use through these
	 * fields.
	 */
	@Override
	protected void initData() {
		groupListView = (HorizontalListView) findViewById(R.id.teacher_resource_lesson_list);
		scopeListView = (HorizontalListView) findViewById(R.id.teacher_resource_scope_list);
		scopeContainer = (LinearLayout) findViewById(R.id.teacher_resource_scorp_layout);
		paperListView = (PullableListView) findViewById(R.id.teacher_resource_listview);
		refreshLayout = (PullToRefreshLayout) findViewById(R.id.teacher_resource_refresh_view);
		emptyView = findViewById(R.id.teacher_resource_paper_empty_view);
	}

	@Override
	protected void initListeners() {
		refreshLayout.setOnRefreshListener(new RefreshListener());
		paperListView.setOnItemClickListener(paperItemClickListener);
	}

	/**
	 * If the Intent has no filter or the unit id is -1, no request is made and every list stays
	 * empty; titleText becomes null when the title extra is missing.
	 */
	@Override
	protected void initOthers() {
		titleText = "";
		Intent intent = getIntent();
		if (intent != null) {
			titleText = intent.getStringExtra("KEY_TITLE_STR");
			unitId = intent.getIntExtra("KEY_UNIT_ID", -1);
			teacherFilter = JsonTeacherFilter.parse(intent.getStringExtra("KEY_STR_DATA"));
			filterData = intent.getStringExtra("KEY_FILTER_DATA");
			scopeData = intent.getStringExtra("KEY_SCOPE_DATA");
			if (teacherFilter != null && unitId != -1) {
				queryParam = TextFormatUtils.toFilterJsonWithUnit(teacherFilter, unitId);
				if (!TextUtils.isEmpty(queryParam)) {
					loadScope(queryParam);
				}
			}
		}

		titleMainText.setText(titleText);
		titleLeftText.setVisibility(View.VISIBLE);

		scopeGroups = new ArrayList<>();
		groupAdapter = new LessonTypeAdapter(this, groupClickListener, scopeGroups);
		groupListView.setAdapter(groupAdapter);
		scopeItems = new ArrayList<>();
		scopeItemAdapter = new SeniorTypeAdapter(this, scopeItemClickListener, scopeItems);
		scopeListView.setAdapter(scopeItemAdapter);

		paperList = new ArrayList<>();
		paperAdapter = new TeacherResourcePaperAdapter(this, paperList, paperPublishListener);
		paperListView.setAdapter(paperAdapter);
	}

	@Override
	protected void onRequestSuccess(int method, ResponseBean bean) {

	}

	@Override
	protected void onRequestFailure(int method, ResponseBean bean) {

	}

	/**
	 * Request codes 1 (edit paper), 2 (paper detail) and 3 (publish unit) all close this screen
	 * with RESULT_OK; other codes go to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				finishWithResult();
			}
			break;
		case 2:
			if (resultCode == Activity.RESULT_OK) {
				finishWithResult();
			}
			break;
		case 3:
			if (resultCode == Activity.RESULT_OK) {
				finishWithResult();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * 返回当前选中分组的名称，无选中时返回默认课型
	 */
	private String getSelectedScopeName() {
		// If several groups are flagged selected, the first in list order wins.
		if (scopeGroups != null && !scopeGroups.isEmpty()) {
			for (Group group : scopeGroups) {
				if (group.getSelected()) {
					return group.getName();
				}
			}
		}
		return getString(R.string.resource_default_lesson_type);
	}

	/**
	 * Opens the editor with request code 1 and the current query, so its OK result is handled in
	 * onActivityResult.
	 */
	private void editPaper(int position) {
		BeanResourcePaperItem item = AppUtils.getItem(paperList, position);
		if (item != null) {
			TeacherPublishActivity.startEditPaper(this, 1, item.getId(), item.getName(), item.getSource_id(), 1,
					unitId, queryParam, scopeData, getSelectedScopeName());
		}
	}

	private void finishWithResult() {
		// Returns the launching Intent itself as the result data.
		setResult(Activity.RESULT_OK, getIntent());
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back first closes the scope popup if it is showing, and only leaves the screen when it
		// is already hidden.
		if (ViewUtils.isVisible(this, R.id.teacher_resource_scope_layout)) {
			ViewUtils.setVisible(this, R.id.teacher_resource_scope_layout, false);
		} else {
			super.onBackPressed();
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_left_text:
			onBackPressed();
			break;
		case R.id.title_right_text:
			publishUnit();
			break;
		// Tapping the popup's own layout dismisses it.
		case R.id.teacher_resource_scope_layout:
			ViewUtils.setVisible(this, R.id.teacher_resource_scope_layout, false);
			break;
		default:
			break;

		}
	}

	/**
	 * Uses request code 3, which onActivityResult treats like the other child screens.
	 */
	private void publishUnit() {
		TeacherPublishActivity.startWithTitle(TeacherResourcePaperActivity.this, 3, titleText, unitId, queryParam,
				scopeData);
	}

	/**
	 * Parses strData, replaces its units with a single unitId when one is known, turns null or
	 * empty scope and lesson type into "", and serialises the result with Gson. Example: unitId 7,
	 * scope "A", lesson_type "B" gives units [7], scope "A", lesson_type "B". If parsing yields
	 * null, strData is returned unchanged and no scope is applied.
	 */
	private String buildQueryParam(String strData, String scope, String lesson_type) {
		JsonResurcePaperParam paramNew = JsonResurcePaperParam.parse(strData);
		if (paramNew != null) {
			if (unitId != -1) {
				ArrayList<Integer> units = new ArrayList<>();
				units.add(unitId);
				paramNew.setUnits(units);
			}
			paramNew.setScope(TextUtils.isEmpty(scope) ? "" : scope);
			paramNew.setLesson_type(TextUtils.isEmpty(lesson_type) ? "" : lesson_type);
			return new Gson().toJson(paramNew);
		}
		return strData;
	}

	/**
	 * Matching uses ==, so selected must be an object held in scopeGroups. The group that contains
	 * it becomes selected and all other groups that have items are deselected. If no group holds
	 * it, every item is cleared and an unscoped query is built.
	 */
	private void selectScopeItem(Items selected) {
		String scope = "";
		String lesson_type = "";
		for (Group group : scopeGroups) {
			if (group != null && group.getItems() != null && !group.getItems().isEmpty()) {
				boolean find = false;
				for (Items scopeItem : group.getItems()) {
					if (scopeItem == selected) {
						scopeItem.setSelected(true);
						scope = scopeItem.getName();
						find = true;
					} else {
						scopeItem.setSelected(false);
					}
				}
				group.setSelected(find);
				if (find) {
					lesson_type = group.getName();
				}
			}
		}
		scopeItemAdapter.notifyDataSetChanged();
		groupAdapter.notifyDataSetChanged();
		// lesson_type is the owning group's name and scope is the item's name, both fed into a
		// fresh copy of filterData.
		queryParam = buildQueryParam(filterData, scope, lesson_type);
		if (!TextUtils.isEmpty(queryParam)) {
			loadPapers(queryParam, 1);
		}
	}

	/**
	 * Appends the reply's groups to scopeGroups without clearing it first. lesson_type ends as the
	 * name of the last selected group, and scope as the first selected item within each selected
	 * group, the last such group winning. Items in unselected groups are all deselected, so only
	 * the chosen group keeps a highlighted item. When the reply has no groups, nothing further
	 * loads.
	 */
	private void applyScope(JsonTeacherScope scopeData) {
		if (scopeData != null && scopeData.getGroup() != null && !scopeData.getGroup().isEmpty()) {
			scopeGroups.addAll(scopeData.getGroup());
			String scope = "";
			String lesson_type = "";
			List<JsonTeacherFilter.Items> lessonItems = new ArrayList<>();
			for (Group group : scopeGroups) {
				if (group.getSelected()) {
					lesson_type = group.getName();
					if (group.getItems() != null && !group.getItems().isEmpty()) {
						for (Items items : group.getItems()) {
							if (items.getSelected()) {
								scope = items.getName();
								JsonTeacherFilter.Items filterItem = new JsonTeacherFilter.Items();
								filterItem.setName(items.getName());
								filterItem.setSelected(items.getSelected());
								lessonItems.add(filterItem);
								break;
							}
						}
					}
				} else {
					if (group.getItems() != null && !group.getItems().isEmpty()) {
						for (Items items : group.getItems()) {
							items.setSelected(false);
						}
					}
				}
			}
			groupAdapter.notifyDataSetChanged();
			groupListView.setVisibility(View.VISIBLE);
			queryParam = buildQueryParam(filterData, scope, lesson_type);
			if (!TextUtils.isEmpty(queryParam)) {
				loadPapers(queryParam, 1);
			}
		}
	}

	/**
	 * The progress indicator is hidden on both paths; groups are applied only when checkResponse
	 * accepts the parsed reply.
	 */
	private void loadScope(String param) {
		setProgressVisible(true);
		RequestParams params = ApiRequests.buildJsonParamsTO(getSession(), param);
		String url = ApiRequests.URL_GET_TEACHER_RESOURCE_PAPER_FILTER_SCOPE_WITH_LESSON_TYPE;
		httpClient.post(url, params, new ResponseCallback() {
			@Override
			public void onFailure(Throwable t, String strMsg) {
				setProgressVisible(false);
				super.onFailure(t, strMsg);
			}

			@Override
			public void onSuccess(String content) {
				setProgressVisible(false);
				super.onSuccess(content);

				JsonTeacherScope scopeData = JsonTeacherScope.parse(content);
				if (AssignmentJsonUtil.checkResponse(TeacherResourcePaperActivity.this, scopeData)) {
					applyScope(scopeData);
				}
			}
		});
	}

	private void loadPapers(String param, final int pageIndex) {
		// The empty view is hidden up front and shown again only by a page-1 reply that is empty
		// or rejected.
		emptyView.setVisibility(View.GONE);
		setProgressVisible(true);
		// Pages hold 10 items.
		RequestParams params = ApiRequests.buildPagedParamsC(getSession(), param, pageIndex, 10);
		String url = ApiRequests.URL_GET_TEACHER_RESOURCE_PAPER_WITH_LESSON_TYPE;
		httpClient.post(url, params, new ResponseCallback() {
			@Override
			public void onFailure(Throwable t, String strMsg) {
				setProgressVisible(false);
				super.onFailure(t, strMsg);
				if (pageIndex == 1) {
					refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
				} else {
					refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
				}
			}

			@Override
			public void onSuccess(String content) {
				setProgressVisible(false);
				super.onSuccess(content);

				JsonTeacherResourcePaperList paperData = JsonTeacherResourcePaperList.parse(content);
				if (AssignmentJsonUtil.checkResponse(TeacherResourcePaperActivity.this, paperData)) {
					if (paperData.getResourcePaper() != null && paperData.getResourcePaper().getItems() != null
							&& !paperData.getResourcePaper().getItems().isEmpty()) {
						// Page 1 replaces the list and later pages append to it.
						if (pageIndex == 1 && !paperList.isEmpty()) {
							paperList.clear();
						}
						paperList.addAll(paperData.getResourcePaper().getItems());
					} else {
						// An empty later page leaves the list as it is but still counts as a
						// successful load-more below.
						if (pageIndex == 1) {
							if (!paperList.isEmpty()) {
								paperList.clear();
							}
							emptyView.setVisibility(View.VISIBLE);
						}
					}
				} else {
					// A rejected reply ends the gesture with FAIL and returns before paging is
					// updated, so load-more retries the same next page.
					if (pageIndex == 1) {
						refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
						emptyView.setVisibility(View.VISIBLE);
					} else {
						refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
					}
					return;
				}

				paperAdapter.notifyDataSetChanged();

				// paging is overwritten even by an empty reply, which can set it to null and stop
				// further load-more.
				paging = paperData.getResourcePaper() != null ? paperData.getResourcePaper().getPaging() : null;
				if (pageIndex == 1) {
					refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
				} else {
					refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
				}
			}
		});
	}

	private class RefreshListener implements PullToRefreshLayout.OnRefreshListener {
		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			// The pull animation is finished at once, and the list is cleared before page 1 is
			// fetched again with the current queryParam.
			pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
			if (paperAdapter != null && paperList != null && !paperList.isEmpty()) {
				paperList.clear();
				paperAdapter.notifyDataSetChanged();
			}
			loadPapers(queryParam, 1);
		}

		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			// Example: page_index 2 of total_pages 3 loads page 3, while page_index 3 of 3 takes
			// the else branch.
			if (paging != null && paging.getPage_index() < paging.getTotal_pages()) {
				loadPapers(queryParam, paging.getPage_index() + 1);
			} else {
				// no further pages
				pullToRefreshLayout.loadmoreFinish(2);
			}
		}
	}

	/**
	 * 启动TeacherResourcePaperActivity
	 *
	 * @param activity
	 *            活动
	 * @param reqCode
	 *            请求代码
	 * @param title
	 *            标题栏上文本
	 * @param unitId
	 *            单元ID
	 * @param strData
	 *            数据
	 */
	public static void start(BaseActivity activity, int reqCode, String title, int unitId, String strData,
			String filterData, String scopeData) {
		// These extras are read back in initOthers: strData becomes teacherFilter, filterData
		// becomes the base for buildQueryParam, and scopeData is only passed on to child screens.
		Intent intent = new Intent(activity, TeacherResourcePaperActivity.class);
		intent.putExtra("KEY_TITLE_STR", title);
		intent.putExtra("KEY_STR_DATA", strData);
		intent.putExtra("KEY_UNIT_ID", unitId);
		intent.putExtra("KEY_FILTER_DATA", filterData);
		intent.putExtra("KEY_SCOPE_DATA", scopeData);
		activity.startActivityForResult(intent, reqCode);
	}
}
