/*
 * Draws each score step as a round progress bar in mode 1. The step's show text is displayed as
 * given, while a number parsed from it after AppUtils.stripPercent sets the progress out of 100.
 * The step's background color paints the circle and its foreground color the text and arc; rows
 * are reused through a ViewHolder holding only the bar.
 */
package com.talverio.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talverio.R;
import com.talverio.bean.JsonTeacherSubjective.Score_steps;
import com.talverio.util.AppUtils;
import com.talverio.widget.RoundProgressBar;

import java.util.List;

public class TeacherScoreStepAdapter extends BaseAdapter{
	
	private Context context = null;
	private LayoutInflater inflater;
	/**
	 * Must not be null; getCount and getItem use it unchecked.
	 */
	private List<Score_steps> steps;
	
	public TeacherScoreStepAdapter(Context context,List<Score_steps> steps)
	{
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.steps = steps;
		init(context);
	}

	private void init(Context context)
	{

	}

	@Override
	public int getCount()
	{
		return steps.size();
	}

	@Override
	public Object getItem(int position)
	{
		return steps.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder  = null;
		
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.teacher_student_score_item, null);
			holder = new ViewHolder();
			holder.progressBar = (RoundProgressBar) convertView.findViewById(R.id.teacher_score_progressbar);
			// Set once at creation; a recycled bar keeps its mode.
			holder.progressBar.setMode(1);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		Score_steps step = (Score_steps)getItem(position);
		if( step!= null)
		{
			// Only the stripped text is parsed; the bar displays the original show text below.
			String showText = AppUtils.stripPercent(step.getShow_text());
			int progress = 0;
			if(!TextUtils.isEmpty(showText))
			{
				// The max is set only when there is text to parse; with empty text the bar keeps
				// whatever max it had and progress stays 0.
				holder.progressBar.setMax(100.0F);
				try{
					// A stripped value of 75 gives 75 of 100; text that is not an integer leaves
					// progress at 0 and only logs the stack trace.
					progress = Integer.parseInt(showText);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			holder.progressBar.setProgress(progress);
			holder.progressBar.setText(step.getShow_text());
			int circleColor = AppUtils.parseColor(step.getBg_color());
			holder.progressBar.setCircleColor(circleColor);
			// The foreground color serves both the text and the progress arc, so the two always
			// match.
			int textColor = AppUtils.parseColor(step.getFg_color());
			holder.progressBar.setTextColor(textColor);
			holder.progressBar.setCircleProgressColor(textColor);
		}
		return convertView;
	}
	
	class ViewHolder{
		RoundProgressBar progressBar;
	}
}
