/*
 * Lists score choices as text cells, highlighting the selected position and using a smaller text
 * size for long scores.
 */
package com.talverio.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import com.talverio.R;

import java.util.List;

public class ScoreAdapter extends BaseListAdapter<String>
{
	/**
	 * -1 means no selection, since no position matches it.
	 */
	private int selectedIndex = -1;
	private int largeTextSize;
	private int normalTextSize;
	
	public ScoreAdapter(Context context, List<String> list, int layoutId)
	{
		super(context, list, layoutId);
		init(context);
	}
	
	private void init(Context context)
	{
		selectedIndex = -1;
		largeTextSize = context.getResources().getDimensionPixelSize(R.dimen.autofit_text_size_large);
		normalTextSize = context.getResources().getDimensionPixelSize(R.dimen.autofit_text_size_normal);
	}
	
	public void setSelectedIndex(int index)
	{
		selectedIndex = index;
		// The refresh redraws every row so the old highlight is removed.
		notifyDataSetChanged();
	}

	@Override
	public void convert(ViewHolder holder, String score, int position)
	{
		TextView scoreText = (TextView) holder.findView(R.id.score_textview);
		
		scoreText.setSelected(position == selectedIndex);
		// Strings longer than three characters use the smaller size: "100" stays large, while
		// "99.5" switches to normal.
		scoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, score.length() > 3 ? normalTextSize : largeTextSize);
		scoreText.setText(score);
	}
}
