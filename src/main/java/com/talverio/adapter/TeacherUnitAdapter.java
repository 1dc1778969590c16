/*
 * Lists teaching units as grouped, card-like rows with a select marker, built from UnitItem
 * entries that carry their own display state. Callers set each UnitItem's type, visibility, layout
 * style, checked and image flags, and getView turns them into backgrounds, separators and icons.
 * Taps on a row's select area go through one shared listener that reads the row index from the
 * view tag and forwards it to the ItemClickListener. multiSelect chooses the marker drawable, and
 * whether a row shows its own selected flag or a fixed selected state.
 */
package com.talverio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.bean.JsonTeacherFilterUnit;
import com.talverio.listener.ItemClickListener;
import com.talverio.util.SelectionHelper;

import java.util.List;

public class TeacherUnitAdapter extends BaseAdapter {

    /**
     * Reads the listener field at click time, so a null listener makes taps do nothing; the index
     * tag is written on every bind in getView.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null) {
                int pos = (Integer) v.getTag(R.id.tag_index);
                listener.onItemClick(v, pos);
            }
        }

    };

    private ItemClickListener listener;
    private Context context;
    private LayoutInflater inflater;
    private List<UnitItem> items;
    /**
     * Read at inflation for the marker drawable but on every bind for the selected state, so
     * calling setMultiSelect after rows exist changes their state but not the drawable of rows
     * already inflated.
     */
    private boolean multiSelect;
    private int mainTextColor;
    private int subTextColor;
    private int textSize;
    private int smallTextSize;
    private int marginNormal;
    private int marginXLarge;

    public TeacherUnitAdapter(Context context, List<UnitItem> items, ItemClickListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
        this.multiSelect = false;
        loadResources(context);
    }

    /**
     * Colours, text sizes and margins are looked up once, when the adapter is built.
     */
    private void loadResources(Context context) {
        mainTextColor = context.getResources().getColor(R.color.teacher_unit_main_text);
        subTextColor = context.getResources().getColor(R.color.teacher_unit_sub_text);
        textSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_normal);
        smallTextSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_xsmall);
        marginNormal = context.getResources().getDimensionPixelSize(R.dimen.margin_normal);
        marginXLarge = context.getResources().getDimensionPixelSize(R.dimen.margin_xxlarge);
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Root types, as SelectionHelper decides, get the checkable image and solid separators; other
     * types get a blank image slot and dashed separators.
     */
    public boolean isValidType(int type) {
        return SelectionHelper.isRootType(type);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UnitViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.teacher_unit_item, null);

            viewHolder = new UnitViewHolder();
            viewHolder.topSpace = convertView.findViewById(R.id.unit_top_space_layout);
            viewHolder.background = convertView.findViewById(R.id.unit_background);
            viewHolder.selectLayout = convertView.findViewById(R.id.unit_select_layout);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.unit_imageview);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.unit_textview);
            viewHolder.selectView = (ImageView) convertView.findViewById(R.id.unit_selectview);
            viewHolder.sepLine = (ImageView) convertView.findViewById(R.id.unit_sepline);
            viewHolder.dashLine = (ImageView) convertView.findViewById(R.id.unit_dashline);
            viewHolder.selectLayout.setOnClickListener(onClickListener);

            viewHolder.selectView.setImageResource(multiSelect ? R.drawable.blue_dot_8db_selector
                    : R.drawable.bz_right_click);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (UnitViewHolder) convertView.getTag();
        }
        UnitViewHolder holder = viewHolder;

        UnitItem item = (UnitItem) getItem(position);
        if (item != null) {
            // Reset first because a recycled row may still have its top gap shown.
            holder.topSpace.setVisibility(View.GONE);
            holder.selectLayout.setTag(R.id.tag_index, position);
            if (item.isVisible()) {
                holder.textView.setText(item.getName());

                final boolean validType = isValidType(item.getType());
                if (validType) {
                    // isChecked picks the clicked or the normal image; without an image the slot
                    // is removed from the layout.
                    if (item.hasImage()) {
                        holder.imageView.setImageResource(item.isChecked() ? R.drawable.bz_xl_click
                                : R.drawable.bz_xl_normal);
                        holder.imageView.setVisibility(View.VISIBLE);
                    } else {
                        holder.imageView.setVisibility(View.GONE);
                    }
                } else {
                    // Clearing the drawable keeps a recycled row from showing an earlier image
                    // while the slot stays visible.
                    holder.imageView.setImageDrawable(null);
                    holder.imageView.setVisibility(View.VISIBLE);
                }

                // in single-choice mode every row shows as selected
                holder.selectView.setSelected(multiSelect ? item.getSelected() : true);

                // Styles other than 1, 2 and 3, including 0 on a new UnitItem, fall to the
                // middle-row branch; a group of three rows would be styled 2, 0, 3.
                switch (item.getLayoutStyle()) {
                    // standalone unit
                    case 1:
                        // The first list row gets no gap above it, so the first group starts at
                        // the top.
                        if (position != 0) {
                            holder.topSpace.setVisibility(View.VISIBLE);
                        }
                        holder.background.setBackgroundResource(R.drawable.teacher_unit_single_bg);
                        holder.sepLine.setVisibility(View.GONE);
                        holder.dashLine.setVisibility(View.GONE);
                        break;

                    // first row of a group
                    case 2:
                        if (position != 0) {
                            holder.topSpace.setVisibility(View.VISIBLE);
                        }
                        holder.background.setBackgroundResource(R.drawable.teacher_unit_top_bg);
                        holder.sepLine.setVisibility(View.GONE);
                        holder.dashLine.setVisibility(View.GONE);
                        break;

                    // last row of a group
                    case 3:
                        holder.background.setBackgroundResource(
                                R.drawable.teacher_unit_btm_bg);
                        // The last row of a group still draws a line: solid for root types, dashed
                        // for the others.
                        if (validType) {
                            holder.sepLine.setVisibility(View.VISIBLE);
                            holder.dashLine.setVisibility(View.GONE);
                        } else {
                            holder.dashLine.setVisibility(View.VISIBLE);
                            holder.sepLine.setVisibility(View.GONE);
                        }
                        break;

                    default:
                        holder.background.setBackgroundResource(R.color.normal_white);
                        if (validType) {
                            holder.sepLine.setVisibility(View.VISIBLE);
                            holder.dashLine.setVisibility(View.GONE);
                        } else {
                            holder.dashLine.setVisibility(View.VISIBLE);
                            holder.sepLine.setVisibility(View.GONE);
                        }
                        break;
                }
                holder.background.setVisibility(View.VISIBLE);
            } else {
                // Hidden items collapse their background and both lines; the text and image views
                // are not touched here.
                holder.background.setVisibility(View.GONE);
                holder.dashLine.setVisibility(View.GONE);
                holder.sepLine.setVisibility(View.GONE);
            }

        }

        return convertView;
    }

    /**
     * Row model on top of JsonTeacherFilterUnit.Children: id, name and selected go through the
     * parent's setters, and the rest are plain display flags. Fields left unset keep Java
     * defaults, so a new item has visible false, type 0 and layout style 0 until the caller sets
     * them.
     */
    public static class UnitItem extends JsonTeacherFilterUnit.Children {
        private int type;
        private boolean checked;
        /**
         * Defaults to false, so a new item is drawn collapsed until setVisible(true) is called.
         */
        private boolean visible;
        private int layoutStyle;
        private boolean hasImage;

        public void setType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setLayoutStyle(int style) {
            this.layoutStyle = style;
        }

        public int getLayoutStyle() {
            return layoutStyle;
        }

        public void setHasImage(boolean hasImage) {
            this.hasImage = hasImage;
        }

        public boolean hasImage() {
            return hasImage;
        }

        /**
         * Only hasImage is set here besides the parent fields; checked, visible, type and
         * layoutStyle must be set afterwards.
         */
        public UnitItem(int id, String name, boolean selected, boolean hasImage) {
            setId(id);
            setName(name);
            setSelected(selected);
            setHasImage(hasImage);
        }

    }

    /**
     * Cached child views of one row, stored as the row's tag so recycled rows skip findViewById.
     */
    public class UnitViewHolder {
        View topSpace;
        View background;
        View selectLayout;
        ImageView imageView;
        TextView textView;
        ImageView selectView;
        ImageView sepLine;
        ImageView dashLine;
    }

}
