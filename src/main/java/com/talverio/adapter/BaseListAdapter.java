/*
 * Generic list adapter base that answers count, item and id from a backing List and builds each
 * row in getView: it gets a ViewHolder for the fixed layout id, passes that holder, the item and
 * the position to the subclass's convert, then returns the holder's root view.
 */
package com.talverio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter
{
	protected Context context;
	protected List<T> items;
	protected LayoutInflater inflater;
	protected final int layoutId;

	public BaseListAdapter(Context context, List<T> items, int layoutId)
	{
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.items = items;
		this.layoutId = layoutId;
	}

	public abstract void convert(ViewHolder vh, T item, int position);

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public T getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is only the position, so an item's id shifts whenever items are inserted or
		// removed before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder vh = createHolder(position, convertView, parent);
		T item = getItem(position);
		convert(vh, item, position);
		return vh.getRootView();
	}

	private ViewHolder createHolder(int position, View convertView, ViewGroup parent)
	{
		return ViewHolder.obtain(context, convertView, parent, layoutId, position);
	}
}
