/*
 * Lists the answer options of a question, each row showing a label from a string array followed by
 * the option text obtained from AssignmentJsonUtil.
 */
package com.talverio.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.bean.BeanPaper;
import com.talverio.util.AssignmentJsonUtil;

import java.util.List;

public class OptionTextAdapter extends BaseListAdapter<BeanPaper.Options_adv>
{
	String[] options;

	public OptionTextAdapter(Context context, List<BeanPaper.Options_adv> list)
	{
		super(context, list, R.layout.teacher_question_text_item);
		loadOptions(context);
	}
	
	private void loadOptions(Context context)
	{
		Resources res = context.getResources();
		options = res.getStringArray(R.array.option_adv_array);
	}
	
	private String getOptionLabel(int index)
	{
		String options;
		// Falls back to a numbered label when the index has no entry in the array; with a
		// two-entry array, index 2 yields "3. ".
		int nIndex = index + 1;
		options = nIndex + ". ";
		
		if(this.options != null && index >= 0 && index < this.options.length)
		{
			options = this.options[index];
		}
		
		return options;
	}

	@Override
	public void convert(ViewHolder holder, BeanPaper.Options_adv item, int position)
	{
		TextView optionText = (TextView) holder.findView(R.id.teacher_question_textview);
		String option = AssignmentJsonUtil.getUserAnsweredText(item);
		
		optionText.setText(getOptionLabel(position));
		
		// Appended after the label, so an empty option text leaves just the label.
		if(!TextUtils.isEmpty(option))
		{
			optionText.append(option);
		}
	}
}
