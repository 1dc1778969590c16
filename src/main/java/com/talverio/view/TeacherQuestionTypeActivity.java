/*
 * Lets the user choose how many questions of each type go into a quickly assembled paper. The
 * incoming paper JSON is posted to the server, and the question types it returns are flattened
 * into the adapter's list. The add and reduce buttons change each type's select_count and a
 * running total capped at MAX_QUESTION_COUNT, which is shown in the title bar. The action button
 * turns the chosen counts into a JsonPaperReview and opens TeacherPaperReviewActivity. When that
 * screen returns RESULT_OK, this one also finishes with RESULT_OK.
 */
package com.talverio.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talverio.R;
import com.talverio.adapter.QuestionTypeAdapter;
import com.talverio.bean.JsonResurcePaperParam;
import com.talverio.bean.JsonPaperReview;
import com.talverio.bean.JsonQuestionType;
import com.talverio.bean.ResponseBean;
import com.talverio.listener.ItemClickListener;
import com.talverio.net.ApiRequests;
import com.talverio.net.RequestParams;
import com.talverio.net.ResponseCallback;
import com.talverio.util.AppUtils;
import com.talverio.util.AssignmentJsonUtil;
import com.talverio.util.SelectionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 快速布置 - 题型选择
 */
public class TeacherQuestionTypeActivity extends BaseActivity
{
	private static final int REQ_PREVIEW_PAPER = 1;
	/**
	 * Cap on the total across all types; it is checked only when adding.
	 */
	private static final int MAX_QUESTION_COUNT = 100;

	private TextView countView;
	private ListView listView;
	private View emptyView;
	private QuestionTypeAdapter adapter;

	/**
	 * Backing list of the adapter; applyQuestionTypes replaces its contents in place, so the
	 * adapter keeps the same reference.
	 */
	private ArrayList<JsonQuestionType.Children> children;

	/**
	 * Unit ids from the incoming JSON, copied into every review item; they stay null when the JSON
	 * has none.
	 */
	private List<Integer> units;

	/**
	 * Raw caller JSON, used both for the type request and for the review screen.
	 */
	private String paperJson;
	private String paperName;

	/**
	 * Sum of all select_count values, displayed as "(n/100)".
	 */
	private int selectedCount = 0;

	@Override
	protected boolean handleCustomMessage(Message msg)
	{
		return false;
	}

	@Override
	protected void initView()
	{
		setContentView(R.layout.activity_question_type);
	}

	@Override
	protected boolean isFullScreen()
	{
		AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
		return true;
	}

	@Override
	protected void initData()
	{
		listView = (ListView) findViewById(R.id.teacher_question_type_listview);
		emptyView = findViewById(R.id.teacher_question_type_empty_view);

		// countView is added to the right of the title bar layout, vertically centred and with the
		// right title's text size; updateCountText writes into it.
		RelativeLayout textLayout = (RelativeLayout) titleRightText.getParent();
		if(textLayout != null)
		{
			countView = new TextView(this);
			int margin = getResources().getDimensionPixelSize(R.dimen.margin_normal);
			countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleRightText.getTextSize());
			countView.setTextColor(getResources().getColor(R.color.title_bg_color));

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutParams.setMargins(0, 0, margin, 0);
			textLayout.addView(countView, layoutParams);
		}
	}

	@Override
	protected void initListeners()
	{
	}

	@Override
	protected void initOthers()
	{
		titleMainText.setText(R.string.question_select_title);
		titleLeftText.setVisibility(View.VISIBLE);
		// Shows 0 of 100 before any types arrive.
		updateCountText(selectedCount);

		Intent intent = getIntent();
		if (intent != null)
		{
			paperJson = intent.getStringExtra("KEY_STR_DATA");
			paperName = intent.getStringExtra("KEY_PAPER_NAME");

			if(!TextUtils.isEmpty(paperJson))
			{
				JsonResurcePaperParam paperReviewInfo = new Gson().fromJson(paperJson, JsonResurcePaperParam.class);
				if(paperReviewInfo != null && paperReviewInfo.getUnits() != null) units = paperReviewInfo.getUnits();

				loadQuestionTypes(paperJson);
			}
		}

		children = new ArrayList<JsonQuestionType.Children>();
		adapter = new QuestionTypeAdapter(this, itemClickListener, children);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onRequestSuccess(int requestId, ResponseBean responseBean)
	{
	}

	@Override
	protected void onRequestFailure(int requestId, ResponseBean responseBean)
	{
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQ_PREVIEW_PAPER:
				// An accepted review closes this screen as well, passing RESULT_OK up to the
				// caller.
				if(resultCode == RESULT_OK)
				{
					finishWithSelection();
				}

				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	private void updateCountText(int count)
	{
		// For example, 3 selected gives the question_selected text followed by "(3/100)".
		String format = getString(R.string.question_selected) + "(%d/%d)";
		String format3Text = String.format(format, count, MAX_QUESTION_COUNT);
		countView.setText(format3Text);
	}

	private void finishWithSelection()
	{
		// Returns the launching intent itself, so the caller gets back the KEY_STR_DATA and
		// KEY_PAPER_NAME it sent.
		Intent data = getIntent();
		setResult(RESULT_OK, data);
		finish();
	}

	public void onClick(View view)
	{
		int id = view.getId();
		switch (id)
		{
			case R.id.title_left_text:
				onBackPressed();
				break;

			case R.id.teacher_question_type_action_text:
				publishPaperReview();
				break;
		}
	}

	/**
	 * Returns null when there are no types or when nothing is selected. Each type with a positive
	 * count becomes an item with that count, score 1, the type id and the shared units. For
	 * example, counts A=3, B=0, C=2 give two items and a total of 5. The paper name is paperName
	 * passed through AppUtils.appendDate.
	 */
	private JsonPaperReview buildPaperReview()
	{
		JsonPaperReview paperReview = null;
		int select_count = 0;
		if(children != null && !children.isEmpty())
		{
			paperReview = new JsonPaperReview();
			paperReview.setName(AppUtils.appendDate(paperName));
			paperReview.setDesc(new ArrayList<>());
			paperReview.setItems(new ArrayList<>());
			for (JsonQuestionType.Children subChild : children)
			{
				if (subChild.getSelect_count() > 0)
				{

					JsonPaperReview.Items items = new JsonPaperReview.Items();
					items.setCount(subChild.getSelect_count());
					items.setScore(1);
					items.setType_id(subChild.getId());
					items.setUnits(units);

					paperReview.getItems().add(items);
					select_count += subChild.getSelect_count();
				}
			}
		}

		// Also covers a list where every count is 0: the review built above is thrown away.
		if(select_count <= 0) paperReview = null;

		return paperReview;
	}

	private void publishPaperReview()
	{
		// A null review only shows a toast; otherwise the review JSON and the original paper JSON
		// are both passed to the review screen.
		JsonPaperReview paperReviewInfo = buildPaperReview();
		if(paperReviewInfo == null)
		{
			showToast(R.string.publish_type_review_list_empty);
			return;
		}

		String paperReviewJson = new Gson().toJson(paperReviewInfo);
		TeacherPaperReviewActivity.start(this, REQ_PREVIEW_PAPER, paperReviewJson, paperJson);
	}

	private void applyQuestionTypes(JsonQuestionType.QuestionTypeInfo questionTypeInfo)
	{
		// A null or empty flattened result leaves the current entries as they are; a non-empty one
		// replaces them all.
		ArrayList<JsonQuestionType.Children> cours = SelectionHelper.flattenQuestionTypes(questionTypeInfo);

		if(cours != null && !cours.isEmpty())
		{
			if(!children.isEmpty()) children.clear();
			children.addAll(cours);
			adapter.notifyDataSetChanged();
		}
	}

	private void loadQuestionTypes(String json)
	{
		setProgressVisible(true);

		RequestParams params = ApiRequests.buildParamsTR(getSession(), json);
		httpClient.post(ApiRequests.URL_GET_TEACHER_QUICK_PAPER_FILTER_QUESTION_TYPE, params, new ResponseCallback()
		{
			@Override
			public void onFailure(Throwable e, String response)
			{
				setProgressVisible(false);
				super.onFailure(e, response);
			}

			@Override
			public void onSuccess(String response)
			{
				setProgressVisible(false);
				super.onSuccess(response);

				JsonQuestionType res = JsonQuestionType.parse(response);
				if (AssignmentJsonUtil.checkResponse(TeacherQuestionTypeActivity.this, res))
				{
					if (res.getQuestionInfo() != null)
					{
						applyQuestionTypes(res.getQuestionInfo());
					}
				}
				// The empty view is attached only after the response, so it is not shown while
				// loading.
				listView.setEmptyView(emptyView);

			}
		});
	}

	public static void startTypeSelection(BaseActivity activity, int requestCode, String json, String paperName)
	{
		Intent intent = new Intent(activity, TeacherQuestionTypeActivity.class);
		intent.putExtra("KEY_STR_DATA", json);
		intent.putExtra("KEY_PAPER_NAME", paperName);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Maps a click position to its type. Reduce lowers both the type's count and the total. Add
	 * raises both only while the total is below the cap; at the cap it shows the limit in a toast
	 * and returns without changing anything. Other view ids keep the count but still refresh the
	 * list and the counter.
	 */
	private ItemClickListener itemClickListener = new ItemClickListener()
	{
		@Override
		public void onItemClick(View view, int position)
		{
			JsonQuestionType.Children item = AppUtils.getItem(children, position);
			if(item != null)
			{
				int count = item.getSelect_count();
				switch(view.getId())
				{
					case R.id.question_type_btn_reduce:
						count--;
						selectedCount--;
						break;

					case R.id.question_type_btn_add:
						if(selectedCount < MAX_QUESTION_COUNT)
						{
							count++;
							selectedCount ++;
						}
						else
						{
							String fmt = getString(R.string.candidate_overflow);
							String str = String.format(fmt, MAX_QUESTION_COUNT);
							showToast(str);
							return;
						}
						break;
				}
				item.setSelect_count(count);
				adapter.notifyDataSetChanged();
				updateCountText(selectedCount);
			}
		}
	};
}
