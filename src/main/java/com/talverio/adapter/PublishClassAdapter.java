/*
 * Lists classes for publishing, each row showing a class name and a select marker. Only the first
 * row shows the label. A tap on a row's marker reports that row's position through the
 * ItemClickListener. The marker's state is read from each class's is_selected flag and never
 * changed by the adapter, so whoever handles the tap updates the data and refreshes the list.
 */
package com.talverio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.bean.JsonPublishClassStudent;
import com.talverio.listener.ItemClickListener;

import java.util.List;

public class PublishClassAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<JsonPublishClassStudent.Classes> classes;
    private ItemClickListener listener;

    public PublishClassAdapter(Context context,
                               List<JsonPublishClassStudent.Classes> data,
                               ItemClickListener callback) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        classes = data;
        listener = callback;
        init(context);
    }

    private void init(Context context) {
    }

    @Override
    public int getCount() {
        // The data list must not be null, since its size is read directly.
        return classes.size();
    }

    @Override
    public Object getItem(int position) {
        return classes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class ClassViewHolder {
        TextView labelView;
        TextView nameView;
        View selectView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ClassViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.teacher_publish_class_item, null);

            holder = new ClassViewHolder();

            holder.labelView = (TextView) convertView.findViewById(R.id.publish_class_item_label);
            holder.nameView = (TextView) convertView.findViewById(R.id.publish_class_item_name);
            holder.selectView = convertView.findViewById(R.id.publish_class_item_select);
            // The listener is attached once per inflated row, and the position it reports is
            // refreshed on every bind below.
            holder.selectView.setOnClickListener(itemClickListener);

            convertView.setTag(holder);

        } else {
            holder = (ClassViewHolder) convertView.getTag();
        }

        JsonPublishClassStudent.Classes mClass = (JsonPublishClassStudent.Classes) getItem(position);
        if (mClass != null) {
            holder.selectView.setTag(R.id.tag_index, position);
            // INVISIBLE rather than GONE keeps the label's space in every row after the first,
            // while only row 0 shows its text.
            holder.labelView.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
            holder.nameView.setText(mClass.getName());
            // This mirrors the data's flag on every bind, so a recycled row never keeps the
            // previous item's selection.
            holder.selectView.setSelected(mClass.getIs_selected());
        }

        return convertView;
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, (Integer) v.getTag(R.id.tag_index));
            }
        }
    };
}
