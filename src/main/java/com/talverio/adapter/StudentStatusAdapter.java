/*
 * Fills one grid cell per student in the same layout as the question grid, through
 * BaseListAdapter's convert callback. Only the numeric status drives the cell, and the ring's
 * progress is never set here.
 */
package com.talverio.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.talverio.R;
import com.talverio.bean.BeanSStudent;
import com.talverio.widget.RoundProgressBar;

import java.util.List;

public class StudentStatusAdapter extends BaseListAdapter<BeanSStudent> {

    private int disabledBgColor;
    private int bgColor;

    public StudentStatusAdapter(Context context, List<BeanSStudent> datas) {
        super(context, datas, R.layout.grid_qstatus_item);
        initColors(context);
    }

    private void initColors(Context context) {
        bgColor = context.getResources().getColor(R.color.correct_h_grid_round_bg_color);
        disabledBgColor = context.getResources().getColor(R.color.correct_h_grid_round_disable_bg_color);
    }

    @Override
    public void convert(ViewHolder holder, BeanSStudent data, int pos) {
        RoundProgressBar progressBar = (RoundProgressBar) holder.findView(R.id.correct_h_progressbar);
        ImageView imageFinish = (ImageView) holder.findView(R.id.correct_h_finish_imageview);
        ImageView imageLocation = (ImageView) holder.findView(R.id.correct_h_location_imageview);

        progressBar.setMode(1);
        progressBar.setText(data.getStudent_name());

        // Status 3 shows the finish marker and status 1 switches to the disabled background; any
        // other value shows the normal background with no marker.
        boolean isFinished = data.getStatus() == 3;
        boolean isDisabled = data.getStatus() == 1;

        imageFinish.setVisibility(isFinished ? View.VISIBLE : View.GONE);
        progressBar.setCircleBgColor(isDisabled ? disabledBgColor: bgColor);

        // As in the question grid, the location marker mirrors the item's public selected field on
        // every bind.
        imageLocation.setVisibility(data.selected ? View.VISIBLE : View.GONE);
    }
}
