/*
 * Binds each objective row to a round progress bar and a label. When the status, after
 * AppUtils.stripPercent, is non-empty, it is drawn as progress out of 100. Otherwise the raw
 * status is shown as text in a circle that is blue or gray depending on the highlighted flag.
 * Colors and text sizes are read from resources once, at construction, and reused for every row.
 */
package com.talverio.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.bean.JsonTeacherCorrectingInfo.Objective;
import com.talverio.util.AppUtils;
import com.talverio.widget.RoundProgressBar;

import java.util.List;

public class ObjectiveAdapter extends BaseListAdapter<Objective>
{

	private int blueColor;
	private int lightBlueColor;
	private int grayColor;
	private int textColor;
	private float titleTextSize;
	private float smallTextSize;
	private boolean highlighted = false;

	public ObjectiveAdapter(Context context, List<Objective> items, int layoutId)
	{
		super(context, items, layoutId);
		initColors(context);
	}
	
	/**
	 * Only read inside convert, so rows already on screen keep their old colors until they are
	 * bound again, for example after notifyDataSetChanged.
	 */
	public void setHighlighted(boolean highlighted)
	{
		this.highlighted = highlighted;
	}

	private void initColors(Context context)
	{
		blueColor = context.getResources().getColor(R.color.teacher_correct_blue);
		lightBlueColor = context.getResources().getColor(R.color.teacher_correct_blue_light);
		grayColor = context.getResources().getColor(R.color.teacher_correct_gray);
		textColor = context.getResources().getColor(R.color.teacher_correct_text);
		titleTextSize = context.getResources().getDimension(R.dimen.text_size_normal);
		smallTextSize = context.getResources().getDimension(R.dimen.text_size_small);
	}

	@Override
	public void convert(ViewHolder holder, Objective item, int position)
	{

		RoundProgressBar bar = (RoundProgressBar) holder.findView(R.id.teacher_correct_submit_progressbar);

		String text = AppUtils.stripPercent(item.getQuestion_status());
		if (!TextUtils.isEmpty(text))
		{
			bar.setText("");
			bar.setMax(100.0F);
			// Stays 0 when the stripped text is not a float, so the row shows an empty bar out of
			// 100 instead of failing to bind.
			float value = 0;
			try
			{
				value = Float.parseFloat(text);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			bar.setMode(0);
			bar.setProgress(value);
			bar.setCircleColor(lightBlueColor);
			bar.setCircleProgressColor(blueColor);
			bar.setTextColor(blueColor);
			bar.setTextSize(smallTextSize);
		}
		else
		{
			// Text mode shows the unstripped status; highlighted rows get the blue circle pair,
			// the rest are gray on both circle and progress.
			bar.setMode(1);
			bar.setText(item.getQuestion_status());
			if (highlighted)
			{
				bar.setCircleColor(lightBlueColor);
				bar.setCircleProgressColor(blueColor);
			}
			else
			{
				bar.setCircleColor(grayColor);
				bar.setCircleProgressColor(grayColor);
			}
			bar.setTextColor(textColor);
			bar.setTextSize(smallTextSize);
		}

		TextView labelText = (TextView) holder.findView(R.id.teacher_correct_submit_text);
		labelText.setText(item.getQuestion_index());
	}
}
