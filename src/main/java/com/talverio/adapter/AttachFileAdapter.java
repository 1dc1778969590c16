/*
 * Binds attachment rows: each row shows the file name and an icon picked from the file's
 * extension, and the row at selectedPosition is drawn differently from the rest. getIconResId
 * works out the extension, and convert places the icon either as the view's background (selected
 * row) or as its image (other rows), switching the name colour to match. selectedPosition starts
 * at 0, so the first row is highlighted until setSelectedPosition is called.
 */
package com.talverio.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.bean.BeanExpandTask;
import com.talverio.util.MimeUtils;
import com.talverio.util.TextFormatUtils;

import java.util.List;

public class AttachFileAdapter extends BaseListAdapter<BeanExpandTask.ExpandFiles> {
    private int nameColor;
    private int selectedNameColor;
    private int selectedPosition = 0;

    public AttachFileAdapter(Context context, List<BeanExpandTask.ExpandFiles> items) {
        super(context, items, R.layout.list_item_attach_file);
        loadColors(context);
    }

    private void loadColors(Context context) {
        selectedPosition = 0;
        nameColor = context.getResources().getColor(R.color.question_attach_file_name);
        selectedNameColor = context.getResources()
                .getColor(R.color.question_attach_file_name_select);
    }

    /**
     * Only stores the index; rows change their look on their next bind, not when this is called.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * Choosing the extension: an empty extend field falls back to the file name; an extend value
     * containing a dot, such as "report.pdf", goes through MimeUtils.getExtension; a bare value
     * such as "pdf" is used as it is.
     */
    private int getIconResId(BeanExpandTask.ExpandFiles expandFiles) {
        String extent;
        if (TextUtils.isEmpty(expandFiles.getExtend())) {
            extent = MimeUtils.getExtension(expandFiles.getName());
        } else {
            if (expandFiles.getExtend().contains(".")) {
                extent = MimeUtils.getExtension(expandFiles.getExtend());
            } else {
                extent = expandFiles.getExtend();
            }
        }

        return TextFormatUtils.getFileIconRes(extent);
    }

    private int resolveIconResId(BeanExpandTask.ExpandFiles expandFiles) {
        return getIconResId(expandFiles);
    }

    @Override
    public void convert(ViewHolder viewHolder, BeanExpandTask.ExpandFiles item, int position) {
        TextView textView = (TextView) viewHolder.findView(R.id.file_textview);
        textView.setText(item.getName());

        ImageView imageView = (ImageView) viewHolder.findView(R.id.file_imageview);

        // Each branch sets both background and image and clears the other one with 0, so a
        // recycled row never shows the icon in both places.
        if (position == selectedPosition) {
            imageView.setBackgroundResource(resolveIconResId(item));
            imageView.setImageResource(0);
            textView.setTextColor(selectedNameColor);
        } else {
            imageView.setBackgroundResource(0);
            imageView.setImageResource(resolveIconResId(item));
            textView.setTextColor(nameColor);
        }
    }

}
