/*
 * Fills one grid cell per question with a progress ring through BaseListAdapter, which calls
 * convert for each item with a holder for the grid_qstatus_item layout. The ring's maximum is the
 * submitted count and its progress the corrected count. A finish marker and a filled ring
 * background appear once the two counts are equal. A location marker shows the item's selected
 * flag.
 */
package com.talverio.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.talverio.R;
import com.talverio.bean.BeanQstatus;
import com.talverio.widget.RoundProgressBar;

import java.util.List;

public class QStatusAdapter extends BaseListAdapter<BeanQstatus> {

    private int bgColor;

    public QStatusAdapter(Context context, List<BeanQstatus> datas) {
        super(context, datas, R.layout.grid_qstatus_item);
        initColor(context);
    }

    private void initColor(Context context) {
        bgColor = context.getResources().getColor(R.color.correct_h_grid_round_bg_color);
    }

    @Override
    public void convert(ViewHolder holder, BeanQstatus data, int pos) {
        RoundProgressBar progressBar = (RoundProgressBar) holder.findView(R.id.correct_h_progressbar);
        ImageView imageFinish = (ImageView) holder.findView(R.id.correct_h_finish_imageview);
        ImageView imageLocation = (ImageView) holder.findView(R.id.correct_h_location_imageview);

        progressBar.setMode(1);
        progressBar.setText(data.getQname());

        int submitted = data.getSubmitted();
        int correctted = data.getCorrectted();
        // Corrected is capped at submitted so the ring never runs past its maximum; for example, 5
        // submitted and 7 corrected is drawn as 5 of 5 and counts as finished.
        if(correctted > submitted) {
            correctted = submitted;
        }

        // This compares the clamped value, so 0 submitted and 0 corrected also counts as finished,
        // with a ring whose maximum is 0.
        boolean isFinished = submitted == correctted;
        progressBar.setMax(submitted);
        progressBar.setProgress(correctted);

        imageFinish.setVisibility(isFinished ? View.VISIBLE : View.GONE);
        // A colour value of 0 is fully transparent, so unfinished questions get no ring
        // background.
        progressBar.setCircleBgColor(isFinished ? bgColor : 0);

        imageLocation.setVisibility(data.selected ? View.VISIBLE : View.GONE);
    }
}
