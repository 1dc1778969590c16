/*
 * Binds downloadable file entries to list rows. Each row shows an icon chosen from the file
 * extension, the name and a size line. Outside edit mode it also shows a download status; in edit
 * mode it shows a percentage and a clickable check image instead. Icon, size and status are each
 * worked out in a private helper that convert calls for every row. Clicks on the check image reach
 * the supplied ItemClickListener with the row position read back from the view's tag.
 */
package com.talverio.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.listener.ItemClickListener;
import com.talverio.download.ExpandFileItem;
import com.talverio.util.FileSizeFormatter;
import com.talverio.util.MimeUtils;
import com.talverio.util.StorageUtils;
import com.talverio.util.TextFormatUtils;

import java.io.File;
import java.util.List;

public class FileAdapter extends BaseListAdapter<ExpandFileItem>
{
	/**
	 * Status labels are read from resources once at construction, so convert does not look them up
	 * for each row.
	 */
	private String undownloadText;
	private String downloadingText;
	private String downloadedText;

	/**
	 * Read by convert on each bind; setEditMode only changes the flag, so rows already on screen
	 * keep their old look until the list is redrawn.
	 */
	private boolean editMode = false;

    private ItemClickListener listener;

	public FileAdapter(Context context, List<ExpandFileItem> list, int layoutId, ItemClickListener listener)
	{
		super(context, list, layoutId);

		Resources res = context.getResources();
		undownloadText = res.getString(R.string.str_file_item_undownload);
		downloadingText = res.getString(R.string.str_file_item_downloading);
		downloadedText = res.getString(R.string.str_file_item_downloaded);

        this.listener = listener;

		init();
	}

	public void setEditMode(boolean editMode)
	{
		this.editMode = editMode;
	}

	private void init()
	{
	}

	private int getIconResource(ExpandFileItem item)
	{
		String extend;
		
		// A stored value containing a dot is handled like a file name through MimeUtils, a stored
		// value without one is used as the extension directly, and an empty one makes the item's
		// name the source.
		if(TextUtils.isEmpty(item.getExtend()))
		{
			extend = MimeUtils.getExtension(item.getName());
		}
		else if(item.getExtend().contains("."))
		{
			extend = MimeUtils.getExtension(item.getExtend());
		}
		else
		{
			extend = item.getExtend();
		}
		
		return TextFormatUtils.getFileIconRes(extend);
	}

	private int getFileIcon(ExpandFileItem item)
	{
		return getIconResource(item);
	}

	private String getSizeText(ExpandFileItem item)
	{
		String sizeText;

		// A size string carried by the item wins; only when it is empty is the downloaded byte
		// count formatted instead.
		if(TextUtils.isEmpty(item.getSize()))
		{
			sizeText = FileSizeFormatter.formatFileSize(item.getDownloadedBytes());
		}
		else
		{
			sizeText = item.getSize();
		}

		return sizeText;
	}

	private String getStatusText(ExpandFileItem item)
	{
		File pathName = new File(item.getLocalPath());
		// A file counts as downloaded only if StorageUtils accepts it at the local path together
		// with the item's MD5; otherwise a saved resume offset marks it as partly downloaded.
		boolean isExisting = StorageUtils.isExistingFile(pathName, item.getMd5());
		String statusText = "";
		
		if(isExisting)
		{
			statusText = downloadedText;
		}
		else
		{
			statusText += item.hasResumeOffset() ? downloadingText : undownloadText;
		}
		
		return statusText;
	}

    private String formatPercent(int percent)
    {
        return (percent + "%");
    }

	@Override
	public void convert(ViewHolder holder, ExpandFileItem item, int position)
	{
		ImageView iconImage = (ImageView) holder.findView(R.id.file_icon);
		iconImage.setImageResource(getFileIcon(item));

        ImageView checkImage = (ImageView) holder.findView(R.id.file_icon_edit);
        TextView statusText = (TextView) holder.findView(R.id.file_status);
		
		if(editMode)
		{
			checkImage.setVisibility(View.VISIBLE);
			// The position is stored on the view because the single clickListener serves every row
			// and recycled views change position.
			checkImage.setTag(R.id.tag_index, position);
			checkImage.setOnClickListener(clickListener);

            // the state is shown as a percentage only when it lies within 0..100
            int state = item.getState();
            if(state >= 0 && state <= 100)
            {
                statusText.setText(formatPercent(state));
                statusText.setVisibility(View.VISIBLE);
            }
            else
            {
                statusText.setVisibility(View.GONE);
            }
		}
		else
		{
			checkImage.setVisibility(View.GONE);
			statusText.setText(getStatusText(item));
			statusText.setVisibility(View.VISIBLE);
		}

		TextView nameText = (TextView) holder.findView(R.id.file_name);
		nameText.setText(item.getName());

		TextView descText = (TextView) holder.findView(R.id.file_desc);
		descText.setText(getSizeText(item));
	}

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(listener != null)
            {
                listener.onItemClick(v, (Integer)v.getTag(R.id.tag_index));
            }
        }
    };
}
