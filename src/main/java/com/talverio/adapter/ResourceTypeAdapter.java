/*
 * Shows resource categories as a row of labelled tabs, each with a separator to its left and a
 * selected state copied from the item. The category text and the selection flag live in the nested
 * ResourceType holder.
 */
package com.talverio.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.listener.ItemClickListener;

import java.util.List;

public class ResourceTypeAdapter extends BaseListAdapter<ResourceTypeAdapter.ResourceType> {

    /**
     * A plain holder; convert only reads the selection, so callers change it and then refresh the
     * list.
     */
    public static class ResourceType
    {
        private String text;
        private boolean selected;

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }
    }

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

    public ResourceTypeAdapter(Context context, List<ResourceType> list, ItemClickListener listener) {
        super(context, list, R.layout.list_item_resource_type);
        this.context = context;
        this.listener = listener;
        initColor();
    }

    private void initColor()
    {
        progressColor = context.getResources().getColor(R.color.resource_item_progress_round_progress);
    }

    @Override
    public void convert(ViewHolder holder, ResourceType item, int position) {
        TextView sepline = (TextView) holder.findView(R.id.res_type_left_sepline);
        // The first tab has nothing to its left, so its separator is hidden; INVISIBLE keeps the
        // space it takes.
        sepline.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);

        TextView typeText = (TextView) holder.findView(R.id.res_type_text);
        typeText.setText(item.getText());
        // Selection is applied on every bind so a recycled row does not keep an old highlight.
        typeText.setSelected(item.isSelected());
    }
}
