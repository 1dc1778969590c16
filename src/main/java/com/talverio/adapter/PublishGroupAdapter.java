/*
 * Shows a flat list of publish targets, where each PublishGroupItem carries an index, a level and
 * two extra flags on top of the student fields. An item whose selected flag is false has its main
 * layout and both lines hidden. Otherwise isGroupSelected decides whether the row gets a static
 * icon, which depends on the checked flag, or a round avatar loaded through the Volley
 * ImageLoader. The level then picks a solid line, a dashed line or no line under the row. Taps on
 * a row's select area report the position through the ItemClickListener.
 */
package com.talverio.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.talverio.R;
import com.talverio.bean.JsonPublishClassStudent;
import com.talverio.listener.ItemClickListener;
import com.talverio.util.AppUtils;
import com.talverio.util.SelectionHelper;
import com.talverio.widget.CircleNetworkImage;

import java.util.List;

public class PublishGroupAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private List<PublishGroupItem> groups;
    private ItemClickListener listener;
    /**
     * Set to true in the constructor and not changed here; when false, every select marker is
     * drawn unselected whatever the data says.
     */
    private boolean selectable;
    private int itemHeight;
    private int marginSize;

    public PublishGroupAdapter(Context context,
                               ImageLoader imageLoader,
                               List<PublishGroupItem> data,
                               ItemClickListener callback) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
        groups = data;
        listener = callback;
        selectable = true;
        initDimens(context);
    }

    private void initDimens(Context context) {
        itemHeight = context.getResources().getDimensionPixelSize(R.dimen.teacher_unit_item_h);
        marginSize = context.getResources().getDimensionPixelSize(R.dimen.margin_xxlarge);
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class GroupViewHolder {
        View mainLayout;
        View selectLayout;
        ImageView imageView;
        CircleNetworkImage avatarView;
        TextView textView;
        ImageView selectView;
        ImageView sepLine;
        ImageView dashLine;
    }

    /**
     * Decides whether a row is drawn as a group row: getView passes it the item's index, not its
     * id, and the result is whatever SelectionHelper.isRootType returns.
     */
    public boolean isGroupSelected(int groupId) {
        return SelectionHelper.isRootType(groupId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.publish_class_group_item, null);

            holder = new GroupViewHolder();

            holder.mainLayout = convertView.findViewById(R.id.unit_main_layout);
            holder.selectLayout = convertView.findViewById(R.id.unit_select_layout);
            holder.imageView = (ImageView) convertView.findViewById(R.id.unit_imageview);
            holder.avatarView = (CircleNetworkImage) convertView.findViewById(R.id.unit_avatar_imageview);
            holder.textView = (TextView) convertView.findViewById(R.id.unit_textview);
            holder.selectView = (ImageView) convertView.findViewById(R.id.unit_selectview);
            holder.sepLine = (ImageView) convertView.findViewById(R.id.unit_sepline);
            holder.dashLine = (ImageView) convertView.findViewById(R.id.unit_dashline);

            // Avatar styling and the default image are set once per inflated row, not on each
            // bind.
            holder.avatarView.setBorderColor(Color.TRANSPARENT);
            holder.avatarView.setDefaultImageResId(R.drawable.headportrait);

            holder.selectLayout.setOnClickListener(itemClickListener);

            convertView.setTag(holder);

        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        PublishGroupItem group = (PublishGroupItem) getItem(position);
        if (group != null) {
            holder.selectLayout.setTag(R.id.tag_index, position);
            // The item's own selected flag, separate from the inherited is_selected, decides
            // whether the row's content is shown at all.
            if(group.isSelected()) {
                holder.textView.setText(group.getName());

                boolean isGroup = isGroupSelected(group.getIndex());
                holder.mainLayout.setVisibility(View.VISIBLE);
                // Both lines are hidden first and then turned on again by the level switch, so a
                // recycled row never keeps a line from its last item.
                holder.dashLine.setVisibility(View.GONE);
                holder.sepLine.setVisibility(View.GONE);
                if(isGroup) {
                    // Group rows show one of two icons depending on the checked flag, and hide the
                    // avatar.
                    holder.imageView.setImageResource(group.isChecked() ? R.drawable.bz_xl_click : R.drawable.bz_xl_normal);
                    holder.imageView.setVisibility(View.VISIBLE);
                    holder.avatarView.setVisibility(View.GONE);
                } else {
                    // INVISIBLE keeps the icon's space, so avatar rows stay lined up with group
                    // rows.
                    holder.imageView.setVisibility(View.INVISIBLE);
                    holder.avatarView.setVisibility(View.VISIBLE);

                    if (AppUtils.isHttpUrl(group.getAvatar())) {
                        holder.avatarView.setImageUrl(group.getAvatar(), imageLoader);
                    } else {
                        // Any avatar that fails AppUtils.isHttpUrl is passed as the bare scheme
                        // string rather than its own value.
                        holder.avatarView.setImageUrl("http://", imageLoader);
                    }
                }
                holder.selectView.setSelected(selectable ? group.getIs_selected() : false);

                // Level 3 and every level not listed, including the default 0, follow the same
                // rule: group rows get the solid sepLine and other rows the dashLine. Levels 1 and
                // 2 get no line. For example, a level-3 student row shows the dashed line.
                switch (group.getLevel()) {
                    case 3:
                        if (isGroup) {
                            holder.sepLine.setVisibility(View.VISIBLE);
                            holder.dashLine.setVisibility(View.GONE);
                        } else {
                            holder.dashLine.setVisibility(View.VISIBLE);
                            holder.sepLine.setVisibility(View.GONE);
                        }
                        break;
                    case 2:
                    case 1:
                        holder.sepLine.setVisibility(View.GONE);
                        holder.dashLine.setVisibility(View.GONE);
                        break;
                    default:
                        if (isGroup) {
                            holder.sepLine.setVisibility(View.VISIBLE);
                            holder.dashLine.setVisibility(View.GONE);
                        } else {
                            holder.dashLine.setVisibility(View.VISIBLE);
                            holder.sepLine.setVisibility(View.GONE);
                        }
                        break;
                }
            } else {
                holder.mainLayout.setVisibility(View.GONE);
                holder.dashLine.setVisibility(View.GONE);
                holder.sepLine.setVisibility(View.GONE);
            }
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

    /**
     * Adds four fields to a student record: index, which is fed to isGroupSelected; checked, which
     * picks the group icon; selected, which controls row visibility; and level, which picks the
     * divider. A new item has all four at zero or false.
     */
    public static class PublishGroupItem extends JsonPublishClassStudent.Students {
        private int index;
        private boolean checked;
        private boolean selected;
        private int level;

        public void setIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        /**
         * Only the inherited id, name, avatar and is_selected are set, so a new item stays hidden
         * until setSelected(true) is called.
         */
        public PublishGroupItem(int id, String name, String pictureUrl, boolean isSelect) {
            super();
            this.setId(id);
            this.setName(name);
            this.setAvatar(pictureUrl);
            this.setIs_selected(isSelect);
        }
    }
}
