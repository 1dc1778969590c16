/*
 * Shows subjects by name in rows of the given layout; the code carried by each SubjectItem is not
 * displayed, but callers can still read it from the item.
 */
package com.talverio.adapter;

import android.content.Context;
import android.widget.TextView;

import com.talverio.R;

import java.util.List;

public class SubjectAdapter extends BaseListAdapter<SubjectAdapter.SubjectItem>
{
	/**
	 * A pair of display name and code, both set only through the constructor.
	 */
	public static class SubjectItem
	{
		private String name;
		private String code;

		public SubjectItem(String name, String code)
		{
			this.name = name;
			this.code = code;
		}

		public String getName()
		{
			return name;
		}

		public String getCode()
		{
			return code;
		}
	}

	public SubjectAdapter(Context context, List<SubjectItem> list, int layoutId)
	{
		super(context, list, layoutId);
		init();
	}

	private void init()
	{
	}

	@Override
	public void convert(ViewHolder holder, SubjectItem item, int position)
	{
		TextView nameText = (TextView) holder.findView(R.id.subject_name_text);
		nameText.setText(item.getName());
	}
}
