/*
 * Fills a filter panel LinearLayout from filter groups. Each shown group gets a title TextView,
 * then rows inflated from filter_item_line_layout whose cells are filled left to right. Every item
 * view carries the quick-filter value and the group key as tags, shares one click listener, and is
 * disabled when already selected. Scope groups are left out of the panel. updateScopeSelection and
 * getScopeItems deal with them separately, setting selection state in a layout whose children are
 * TextViews.
 */
package com.talverio.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.bean.JsonTeacherFilter;
import com.talverio.bean.JsonTeacherFilter.Group;
import com.talverio.bean.JsonTeacherFilter.Items;

import java.util.List;

public class FilterLayoutHelper {
	/**
	 * Clears the layout first, so repeated calls rebuild it instead of stacking views. Returns
	 * whether any title or row was added.
	 */
	public static boolean fillFilterLayout(Context context, LinearLayout layout, List<Group> filterGroup, View.OnClickListener listener, int quickFilter) {
		LayoutInflater inflater = LayoutInflater.from(context);

		if (layout.getChildCount() > 0) {
			layout.removeAllViews();
		}

		int marginTop = context.getResources().getDimensionPixelSize(R.dimen.margin_xxxlarge);
		int marginLeft = context.getResources().getDimensionPixelSize(R.dimen.margin_large);
		if (filterGroup != null && !filterGroup.isEmpty()) {
			for (Group group : filterGroup) {
				// 范围类型过滤
				if ("scope".equals(group.getKey_str())) {
					continue;
				}
				if (group.getItems() == null || group.getItems().isEmpty()) {
					continue;
				}

				// 添加标题
				TextView tvTitle = new TextView(context);
				tvTitle.setTextAppearance(context, R.style.QuestionPaperTextMain);
				tvTitle.setText(group.getShow_text());
				tvTitle.setPadding(marginLeft, marginTop, 0, 0);
				layout.addView(tvTitle);

				// 填写数据
				int index = 0;
				LinearLayout lineLayout = null;
				for (Items item : group.getItems()) {
					if (index <= 0) {
						lineLayout = (LinearLayout) inflater.inflate(R.layout.filter_item_line_layout, null);
						index = lineLayout.getChildCount();
						layout.addView(lineLayout);
					}
					// Cells that no item reaches keep whatever visibility the inflated row layout
					// gives them.
					TextView itemV = getFilterItemView(lineLayout, index);

					itemV.setTag(R.id.tag_quick_filter, quickFilter);
					itemV.setTag(R.id.tag_unit_key_str, group.getKey_str());

					// An already-selected item is disabled, so tapping it again does nothing.
					itemV.setEnabled(!item.getSelected());
					itemV.setText(item.getName());
					itemV.setOnClickListener(listener);
					itemV.setVisibility(View.VISIBLE);

					--index;
				}
			}
		}

		return layout.getChildCount() > 0;
	}

	// index 为当前行剩余的空位数
	private static TextView getFilterItemView(LinearLayout filterItemLineLayout, int index) {
		// With three children per row, index 3, 2 and 1 map to children 0, 1 and 2. The row layout
		// must therefore have exactly three RelativeLayout cells, each with a TextView as its
		// first child.
		RelativeLayout relayout = (RelativeLayout) filterItemLineLayout.getChildAt(3 - index);
		return (TextView) relayout.getChildAt(0);
	}

	/**
	 * Uses the same row-filling scheme as fillFilterLayout, restricted to certain group keys.
	 */
	public static boolean fillSubjectFilterLayout(Context context, LinearLayout layout, List<Group> filterGroup, View.OnClickListener listener, int quickFilter) {
		LayoutInflater inflater = LayoutInflater.from(context);

		if (layout.getChildCount() > 0) {
			layout.removeAllViews();
		}

		int marginTop = context.getResources().getDimensionPixelSize(R.dimen.margin_xxxlarge);
		int marginLeft = context.getResources().getDimensionPixelSize(R.dimen.margin_large);
		if (filterGroup != null && !filterGroup.isEmpty()) {
			for (Group group : filterGroup) {
				// 范围类型过滤
				if ("scope".equals(group.getKey_str())) {
					continue;
				}
				// Only the period and subject groups are shown here, and every other key is
				// skipped.
				if (!"period".equals(group.getKey_str()) &&
						!"subject".equals(group.getKey_str())) {
					continue;
				}
				if (group.getItems() == null || group.getItems().isEmpty()) {
					continue;
				}

				// 添加标题
				TextView tvTitle = new TextView(context);
				tvTitle.setTextAppearance(context, R.style.QuestionPaperTextMain);
				tvTitle.setText(group.getShow_text());
				tvTitle.setPadding(marginLeft, marginTop, 0, 0);
				layout.addView(tvTitle);

				// 填写数据
				int index = 0;
				LinearLayout lineLayout = null;
				for (Items item : group.getItems()) {
					if (index <= 0) {
						lineLayout = (LinearLayout) inflater.inflate(R.layout.filter_item_line_layout, null);
						index = lineLayout.getChildCount();
						layout.addView(lineLayout);
					}
					TextView itemV = getFilterItemView(lineLayout, index);

					itemV.setTag(R.id.tag_quick_filter, quickFilter);
					itemV.setTag(R.id.tag_unit_key_str, group.getKey_str());

					itemV.setEnabled(!item.getSelected());
					itemV.setText(item.getName());
					itemV.setOnClickListener(listener);
					itemV.setVisibility(View.VISIBLE);

					--index;
				}
			}
		}

		return layout.getChildCount() > 0;
	}

	/**
	 * Works only on the first scope group and returns after it. The i-th scope item is paired with
	 * the i-th child of layout, which must be a TextView. When there are more items than children,
	 * the extra items are left as they were; for example, with 5 items and 3 children only the
	 * first 3 are updated. If that first scope group is empty, the method stops without looking
	 * further.
	 */
	public static void updateScopeSelection(LinearLayout layout, JsonTeacherFilter filter, String scopeSelectedItem) {
		int index = 0;
		int childCount = layout.getChildCount();
		if (filter.getGroup() == null || filter.getGroup().isEmpty()) {
			return;
		}
		for (Group group : filter.getGroup()) {
			// 只处理第一个范围类型
			if (!"scope".equals(group.getKey_str())) {
				continue;
			}
			if (group.getItems() == null || group.getItems().isEmpty()) {
				return;
			}

			int maxCount = group.getItems().size();
			if (maxCount > childCount) {
				maxCount = childCount;
			}
			for (int i = 0; i < maxCount; i++) {
				TextView itemV = (TextView) layout.getChildAt(index++);
				Items item = group.getItems().get(i);
				// Updates the model item as well as the view: only an item whose id equals
				// scopeSelectedItem becomes selected, and every other item is cleared.
				item.setSelected(item.getId().equals(scopeSelectedItem));

				itemV.setEnabled(!item.getSelected());
			}
			return;
		}
	}

	/**
	 * Returns the items of the first scope group that has any, or null when there are no groups or
	 * no non-empty scope group. Unlike updateScopeSelection, an empty scope group does not end the
	 * search.
	 */
	public static List<Items> getScopeItems(JsonTeacherFilter filter) {
		List<Items> items = null;
		if (filter.getGroup() == null || filter.getGroup().isEmpty()) {
			return items;
		}
		for (Group group : filter.getGroup()) {
			// 只过滤范围类型
			if (!"scope".equals(group.getKey_str())) {
				continue;
			}
			if (group.getItems() == null || group.getItems().isEmpty()) {
				continue;
			}
			return group.getItems();
		}
		return items;
	}
}
