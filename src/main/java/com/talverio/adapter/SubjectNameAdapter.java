/*
 * Shows each BeanSubject.Subject by its name in the subject_name_text view of the layout passed to
 * the constructor, with no other state.
 */
package com.talverio.adapter;

import android.content.Context;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.bean.BeanSubject;

import java.util.List;

public class SubjectNameAdapter extends BaseListAdapter<BeanSubject.Subject>
{
	public SubjectNameAdapter(Context context, List<BeanSubject.Subject> list, int layoutId)
	{
		super(context, list, layoutId);
		init();
	}

	private void init()
	{
	}

	@Override
	public void convert(ViewHolder holder, BeanSubject.Subject item, int position)
	{
		TextView nameText = (TextView) holder.findView(R.id.subject_name_text);
		nameText.setText(item.getName());
	}
}
