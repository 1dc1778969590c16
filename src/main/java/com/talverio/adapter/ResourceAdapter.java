/*
 * Binds downloadable resource entries to rows showing a type icon, a selection toggle, a download
 * indicator and counts for views, size and stars. The indicator follows the item's progress: -1
 * shows a download prompt, 100 a completed mark, and any other value a progress ring. The select
 * icon and the download area both carry the row position in their tag. One shared listener reports
 * clicks on either to the ItemClickListener given to the constructor.
 */
package com.talverio.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.bean.JsonResourceList;
import com.talverio.listener.ItemClickListener;
import com.talverio.util.MimeUtils;
import com.talverio.util.TextFormatUtils;
import com.talverio.widget.RoundProgressBar;

import java.util.List;

public class ResourceAdapter extends BaseListAdapter<JsonResourceList.ResourceItem> {

    /**
     * Circle colour for the not-yet-downloaded state, read once from resources.
     */
    private int progressColor;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(listener != null)
            {
                listener.onItemClick(v, (Integer)v.getTag(R.id.tag_index));
            }
        }
    };

    private Context context;
    private ItemClickListener listener;

    public ResourceAdapter(Context context, List<JsonResourceList.ResourceItem> list, ItemClickListener listener) {
        super(context, list, R.layout.comm_resource_item);
        this.context = context;
        this.listener = listener;
        initColor();
    }

    private void initColor()
    {
        progressColor = context.getResources().getColor(R.color.resource_item_progress_round_progress);
    }

    /**
     * A stored extension is used first. Without one it is taken from the name, and only when the
     * name is empty from the URI, if that contains a dot. If neither gives a value, the empty or
     * null extension is passed to getFileIconRes as is.
     */
    private int getFileIconResource(JsonResourceList.ResourceItem item)
    {
        String extend = item.getExtend();
        if(TextUtils.isEmpty(extend))
        {
            if(!TextUtils.isEmpty(item.getName()))
            {
                extend = MimeUtils.getExtension(item.getName());
            }
            else if(item.getUri().contains("."))
            {
                extend = MimeUtils.getExtension(item.getUri());
            }
        }

        return TextFormatUtils.getFileIconRes(extend);
    }

    @Override
    public void convert(ViewHolder holder, JsonResourceList.ResourceItem item, int position) {
        ImageView iconImage = (ImageView) holder.findView(R.id.file_icon);
        iconImage.setImageResource(getFileIconResource(item));

        ImageView iconSelect = (ImageView)holder.findView(R.id.file_icon_select);
        // Position tags are refreshed on each bind because recycled rows change position.
        iconSelect.setTag(R.id.tag_index, position);
        iconSelect.setOnClickListener(clickListener);
        iconSelect.setSelected(item.getSelected());

        View downloadLayout = holder.findView(R.id.file_download_layout);
        downloadLayout.setTag(R.id.tag_index, position);
        downloadLayout.setOnClickListener(clickListener);

        RoundProgressBar progressBar = (RoundProgressBar)holder.findView(R.id.file_download_progress);
        progressBar.setPercentStrExt("");
        ImageView downloadImage = (ImageView)holder.findView(R.id.file_download_image);
        int progress = item.getProgress();
        if(progress == -1)
        {
            // -1 means not started: the ring is shown in the resource colour with the download
            // icon alongside.
            progressBar.setMode(1);
            progressBar.setCircleColor(progressColor);
            progressBar.setProgress(progress);
            progressBar.setText(" ");
            progressBar.setVisibility(View.VISIBLE);

            downloadImage.setImageResource(R.drawable.download);
            downloadImage.setVisibility(View.VISIBLE);
        }
        else if(progress == 100)
        {
            // INVISIBLE keeps the ring's space in the layout, unlike GONE.
            progressBar.setVisibility(View.INVISIBLE);
            downloadImage.setImageResource(R.drawable.download_completion);
            downloadImage.setVisibility(View.VISIBLE);
        }
        else
        {
            // Any other value, including one outside 0..100, is treated as in progress and passed
            // straight to setProgress with a transparent circle.
            progressBar.setMode(0);
            progressBar.setCircleColor(Color.TRANSPARENT);
            progressBar.setProgress(progress);
            progressBar.setText("");
            progressBar.setVisibility(View.VISIBLE);

            downloadImage.setVisibility(View.GONE);
        }

        TextView nameText = (TextView) holder.findView(R.id.file_name);
        nameText.setText(item.getName());

        TextView browseText = (TextView) holder.findView(R.id.file_browse_num);
        // Concatenating with an empty string turns the number into text; an int passed straight to
        // setText would be read as a string resource id.
        browseText.setText("" + item.getHot());

        TextView sizeText = (TextView) holder.findView(R.id.file_size);
        sizeText.setText(item.getSize());

        TextView starText = (TextView) holder.findView(R.id.file_star);
        starText.setText("" + item.getStar());
    }
}
