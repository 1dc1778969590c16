/*
 * Shows resource papers one per row with name, creation date, a used count and a browse count, the
 * counts written through format strings read once from resources in the constructor. getView
 * reuses rows through a ViewHolder, and only the action view is clickable: its click goes through
 * a shared listener that forwards the position tagged on it to the ItemClickListener given at
 * construction.
 */
package com.talverio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.bean.BeanResourcePaperItem;
import com.talverio.listener.ItemClickListener;

import java.util.List;

public class TeacherResourcePaperAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	private ItemClickListener listener;
	private String usedFormat;
	private String browseFormat;
	/**
	 * Must not be null: getCount and getItem use it unchecked, and getItem throws for an
	 * out-of-range position.
	 */
	private List<BeanResourcePaperItem> papers;
	/**
	 * Shared by the action view of every row; with a null listener clicks do nothing.
	 */
	private OnClickListener clickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (listener != null)
			{
				listener.onItemClick(v, (Integer) v.getTag(R.id.tag_index));
			}
		}
	};
	public TeacherResourcePaperAdapter(Context context, List<BeanResourcePaperItem> papers, ItemClickListener listener)
	{
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.papers = papers;
		this.listener = listener;
		initFormats(context);
	}

	/**
	 * Read once so each bind only formats, with no resource lookup per row.
	 */
	private void initFormats(Context context)
	{
		usedFormat = context.getString(R.string.teacher_resource_paper_used_format);
		browseFormat = context.getString(R.string.teacher_resource_paper_browse_format);
	}
	@Override
	public int getCount()
	{
		return papers.size();
	}

	@Override
	public Object getItem(int position)
	{
		return papers.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.teacher_resource_paper_item, null);
			holder = new ViewHolder();
			holder.name = (TextView)convertView.findViewById(R.id.resource_paper_name);
			holder.date = (TextView)convertView.findViewById(R.id.resource_paper_date);
			holder.used = (TextView)convertView.findViewById(R.id.resource_paper_used);
			holder.browse = (TextView)convertView.findViewById(R.id.resource_paper_browse);
			holder.action = (TextView)convertView.findViewById(R.id.resource_paper_action);
			// Attached once when the row is created; the position it reports is the tag refreshed
			// on each bind.
			holder.action.setOnClickListener(clickListener);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}

		BeanResourcePaperItem paper = (BeanResourcePaperItem) getItem(position);

		if (paper!=null)
		{
			// Refreshed on each bind because a recycled row may now show another paper; if paper
			// is null the tag and texts keep their old values.
			holder.action.setTag(R.id.tag_index, position);
			holder.name.setText(paper.getName());
			holder.date.setText(paper.getCreate_date());
			holder.used.setText(String.format(usedFormat, paper.getNum_used()));
			holder.browse.setText(String.format(browseFormat, paper.getNum_browse()));
		}
		return convertView;
	}
	class ViewHolder{
		TextView name;
		TextView date;
		TextView used;
		TextView browse;
		TextView action;
	}

}
