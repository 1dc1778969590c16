/*
 * Feeds a grid of image cards. Every entry except the last shows a picture with an optional
 * overlay and a delete button, and the last entry is a slot for an add button. Remote paths are
 * loaded through Picasso with a configurable suffix appended, while local files are loaded at a
 * size scaled from the slot dimensions. Views are reused through a ViewHolder kept in the row's
 * tag. Each clickable child carries its position under R.id.tag_index, so the one shared click
 * listener can report which row and which child was tapped.
 */
package com.talverio.adapter;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.squareup.picasso.Picasso;
import com.talverio.R;
import com.talverio.bean.ImageCard;
import com.talverio.listener.ItemClickListener;
import com.talverio.util.AppUtils;
import com.talverio.util.ImageHelper;
import com.talverio.util.ImageHelper2;
import com.talverio.widget.RecyclerImageView;

import java.io.File;
import java.util.ArrayList;

public class ImageGridAdapter extends BaseAdapter
{
	private ArrayList<ImageCard> items;
	/**
	 * Requested thumbnail size in pixels, read from dimension resources in init.
	 */
	private Point imageSize;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private Context context;
	private boolean showAddButton;
	private int addButtonText;
	private boolean showDelete;
	private int itemLayoutRes;
	private int maxCount = 6;
	/**
	 * Top margin given to the add button when it is the only entry, at position 0.
	 */
	private int marginLarge;
	private ImageHelper imageHelper;
	
	/**
	 * Appended to every remote URL before loading; it is empty by default, so URLs load unchanged.
	 */
	private String urlSuffix = "";
	
    private ItemClickListener listener;
	
	public ImageGridAdapter(Context context, ArrayList<ImageCard> list, ImageLoader imageLoader, int layoutId, int nAddButtonText)
	{
		inflater = LayoutInflater.from(context);
		this.items = list;
		this.imageLoader = imageLoader;
		showAddButton = true;
		showDelete = true;
		itemLayoutRes = layoutId;
		this.addButtonText = nAddButtonText;
		init(context);
	}
	
	public void setUrlSuffix(String urlSuffix) {
        this.urlSuffix = urlSuffix;
    }
	
	public void setListener(ItemClickListener listener)
	{
		this.listener = listener;
	}
	
	public void setShowAddButton(boolean showAddButton)
	{
		this.showAddButton = showAddButton;
	}
	
	public boolean isShowAddButton()
	{
		return showAddButton;
	}
	
	public void setShowDelete(boolean showDelete)
	{
		this.showDelete = showDelete;
	}
	
	private void init(Context context)
	{
		this.context = context;
		imageHelper = ImageHelper.getInstance();
		marginLarge = context.getResources().getDimensionPixelSize(R.dimen.margin_large);
		imageSize = new Point(context.getResources().getDimensionPixelSize(R.dimen.submit_img_item_w), context.getResources().getDimensionPixelSize(R.dimen.submit_img_item_h));
	}

	@Override
	public int getCount()
	{
		// A null list reports zero entries instead of throwing.
		return items != null && !items.isEmpty() ? items.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		// Returns null for out-of-range positions or a missing list; getView then leaves the
		// reused row as it was.
		return items != null && !items.isEmpty() && position >= 0 && position < getCount() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	private void loadImage(String filepath, ImageView imageView)
	{
		// Only remote paths get urlSuffix appended; local thumbnails are loaded from the plain
		// file path.
		Picasso.with(context)
		.load(filepath + urlSuffix)
		.into(imageView);
	}
	
	/**
	 * The slot size from dimensions is only the request. The actual resize dimensions come from
	 * getScaledSize for this file.
	 */
	private void loadThumbnail(String filepath, ImageView imageView, Point targetSzie)
	{
		File file = new File(filepath);
		Point targetSize = ImageHelper2.getScaledSize(targetSzie, filepath);
		Picasso.with(context)
		.load(file)
		.resize(targetSize.x, targetSize.y)
		.into(imageView);
	}
	
	private String getImagePath(ImageCard item)
	{
		return item.path;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		if(convertView == null)
		{
			// With a null parent, the layout_ attributes on the item layout's root are not
			// applied.
			convertView = inflater.inflate(itemLayoutRes, null);

			holder = new ViewHolder();
			holder.itemLayout = convertView.findViewById(R.id.submit_item_image_layout);
			holder.image = (RecyclerImageView) convertView.findViewById(R.id.submit_imageview);
			holder.imageForeground = (RecyclerImageView) convertView.findViewById(R.id.submit_imageview_fore);
			holder.deleteButton = (ImageView) convertView.findViewById(R.id.submit_image_del_btn);
			holder.addButton = (TextView) convertView.findViewById(R.id.submit_item_add_btn);
			
			// CENTER_INSIDE keeps the whole picture visible without enlarging small ones, and both
			// layers share it so the overlay is placed the same way as the picture.
			ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;
			holder.image.setScaleType(scaleType);
			holder.imageForeground.setScaleType(scaleType);
			
			// Listeners are attached once per inflated view; only the position tags below are
			// refreshed on reuse.
			holder.itemLayout.setOnClickListener(clickListener);
			holder.deleteButton.setOnClickListener(clickListener);
			holder.addButton.setOnClickListener(clickListener);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Set on every bind because a recycled view may have shown a different position before.
		holder.itemLayout.setTag(R.id.tag_index, position);
		holder.deleteButton.setTag(R.id.tag_index, position);
		holder.addButton.setTag(R.id.tag_index, position);
		
		RelativeLayout.LayoutParams params;
		ImageCard item = (ImageCard) getItem(position);

		if(item != null)
		{
			// the last item is the slot for the add button
			if(position == getCount() - 1)
			{
				// The last entry is never drawn as a picture, even when the add button is hidden.
				// With three entries, positions 0 and 1 show images and position 2 is the slot.
				if(showAddButton)
				{
					holder.itemLayout.setVisibility(View.GONE);
					holder.addButton.setText(addButtonText);
					holder.addButton.setVisibility(View.VISIBLE);
					params = (RelativeLayout.LayoutParams) holder.addButton.getLayoutParams();
					// A top margin is applied only when the slot is at position 0, that is, when
					// no pictures come before it.
					params.topMargin = position == 0 ? marginLarge : 0;
					holder.addButton.setLayoutParams(params);
				}
				else
				{
					holder.itemLayout.setVisibility(View.GONE);
					holder.addButton.setVisibility(View.GONE);
				}
			}
			else
			{
				if(!TextUtils.isEmpty(item.path))
				{
					// For remote cards, a pathTeacher that is an http URL is drawn on the
					// foreground layer; otherwise the foreground is cleared so a reused view does
					// not show an old overlay.
					if(AppUtils.isHttpUrl(item.path))
					{
						loadImage(getImagePath(item), holder.image);
						
						if(AppUtils.isHttpUrl(item.pathTeacher))
						{
							loadImage(item.pathTeacher, holder.imageForeground);
							holder.imageForeground.setVisibility(View.VISIBLE);
						}
						else
						{
							holder.imageForeground.setImageDrawable(null);
							holder.imageForeground.setVisibility(View.GONE);
						}
					}
					else
					{
						// Local paths get a scaled thumbnail and never an overlay.
						loadThumbnail(item.path, holder.image, imageSize);
						holder.imageForeground.setVisibility(View.GONE);
					}
					
					holder.image.setVisibility(View.VISIBLE);
				}
				else
				{
					// An empty path clears the picture so a recycled row does not keep the
					// previous card's image.
					holder.image.setTag("");
					holder.image.setImageDrawable(null);
				}
				
				holder.deleteButton.setVisibility(showDelete ? View.VISIBLE : View.GONE);
				holder.addButton.setVisibility(View.GONE);
				holder.itemLayout.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	public class ViewHolder
	{
		View itemLayout;
		RecyclerImageView image;
		RecyclerImageView imageForeground;
		ImageView deleteButton;
		TextView addButton;
	}
	
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
			if(listener != null)
			{
				// Unboxing relies on the tag set in getView; itemLayout, deleteButton and
				// addButton, the only views given this listener, all get one on every bind.
				int index = (Integer) v.getTag(R.id.tag_index);
				listener.onItemClick(v, index);
			}
        }
    };
}
