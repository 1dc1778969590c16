/*
 * Shows a list of answer images, one row per BaseAnswer.Image_paths entry, with every row's image
 * area set to the height in the given screen size. getView inflates a row once, caches an
 * AnswerViewHolder in the row's tag and stores the current position on the inner layout. bindItem
 * then loads the background and correction images through Picasso and shows any stroke data. Taps
 * on that layout report the stored position to the ItemClickListener. refreshImage and
 * captureSnapshot take a row view that getView has already built and read its holder back from the
 * tag.
 */
package com.talverio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.talverio.R;
import com.talverio.bean.BaseAnswer;
import com.talverio.listener.ItemClickListener;
import com.talverio.util.AppUtils;
import com.talverio.util.ImageHelper;
import com.talverio.util.LogUtil;
import com.talverio.widget.RecyclerImageView;
import com.talverio.widget.StrokeView;

import java.util.ArrayList;

public class AnswerImageAdapter extends BaseAdapter {

    private final static String TAG = AnswerImageAdapter.class.getSimpleName();

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<BaseAnswer.Image_paths> imagePaths;
    private ImageHelper imageHelper;
    private Point screenSize;
    private ItemClickListener listener;
    /**
     * Appended to every URL in loadImage; it starts empty, so URLs load exactly as the data gives
     * them.
     */
    private String urlSuffix = "";

    public AnswerImageAdapter(Context context,
                              ArrayList<BaseAnswer.Image_paths> datas,
                              Point size,
                              ItemClickListener callback) {
        inflater = LayoutInflater.from(context);
        imagePaths = datas;
        screenSize = size;
        listener = callback;
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        imageHelper = ImageHelper.getInstance();
    }

    @Override
    public int getCount() {
        // A null list and an empty list both count as zero rows, so the adapter can be built
        // before any data arrives.
        return imagePaths == null || imagePaths.isEmpty() ? 0 : imagePaths.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing for a null list or an out-of-range position; bindItem
        // and refreshImage test for null and skip the row.
        return imagePaths == null || imagePaths.isEmpty()
                || position < 0 || position >= getCount() ? null : imagePaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Picasso loads asynchronously, so the image can appear after getView has returned; a later
     * load into the same recycled ImageView takes the place of the earlier request.
     */
    private void loadImage(String url, ImageView imageview) {
        Picasso.with(context).load(url + urlSuffix).into(imageview);
    }

    public class AnswerViewHolder {
        View layout;
        RecyclerImageView imageView;
        RecyclerImageView correctView;
        StrokeView strokeView;
    }

    /**
     * Three cases. An empty background clears the row. An http background loads it, shows the
     * correction image only if that is also an http URL, and shows strokes only when not painting
     * and data exists. A non-empty background that is not http only makes imageView visible and
     * leaves the other views as they were.
     */
    private void bindItem(AnswerViewHolder holder, int pos) {
        BaseAnswer.Image_paths answerPath = (BaseAnswer.Image_paths) getItem(pos);
        if (answerPath != null) {
            if (!TextUtils.isEmpty(answerPath.getAnswer_bg())) {
                if (AppUtils.isHttpUrl(answerPath.getAnswer_bg())) {
                    loadImage(answerPath.getAnswer_bg(), holder.imageView);

                    if (AppUtils.isHttpUrl(answerPath.getCorrect_fg())) {
                        LogUtil.logError(TAG, " Picasso load:" + answerPath.getCorrect_fg());
                        loadImage(answerPath.getCorrect_fg(), holder.correctView);

                        holder.correctView.setVisibility(View.VISIBLE);

                    } else {
                        // The drawable is cleared before hiding, because a recycled row may still
                        // hold the previous item's correction image.
                        holder.correctView.setImageDrawable(null);
                        holder.correctView.setVisibility(View.GONE);
                    }

                    // While isPainting is true, stored strokes stay hidden even if strokeDatas has
                    // entries.
                    if (!answerPath.isPainting) {
                        if (answerPath.strokeDatas != null && !answerPath.strokeDatas.isEmpty()) {
                            holder.strokeView.setStrokeData(answerPath.strokeDatas);
                            holder.strokeView.setVisibility(View.VISIBLE);
                        } else {
                            holder.strokeView.setVisibility(View.GONE);
                        }
                    } else {
                        holder.strokeView.setVisibility(View.GONE);
                    }
                }

                holder.imageView.setVisibility(View.VISIBLE);

            } else {
                // Rows are recycled, so every view is reset here; otherwise an item without a
                // background would show the last item's images.
                holder.imageView.setTag("");
                holder.imageView.setImageDrawable(null);
                holder.correctView.setImageDrawable(null);
                holder.correctView.setVisibility(View.GONE);
                holder.strokeView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AnswerViewHolder holder;
        if (convertView == null) {
            convertView = inflater
                    .inflate(R.layout.list_item_correct_new2, null);

            holder = new AnswerViewHolder();

            holder.layout = convertView.findViewById(R.id.answer_image_layout);
            holder.imageView = (RecyclerImageView) convertView.findViewById(R.id.answer_imageview);
            holder.correctView = (RecyclerImageView) convertView.findViewById(R.id.correct_imageview);

            holder.strokeView = (StrokeView) convertView.findViewById(R.id.correct_paintview);
            // The stroke view is display-only, and its colour and width come from resources; this
            // setup runs once per inflated row, not on each bind.
            holder.strokeView.setEditMode(false);
            holder.strokeView.setPaintColor(context.getResources().getColor(R.color.teacher_correct_ques_score_color));
            holder.strokeView.setPaintWidth(context.getResources().getDimensionPixelSize(R.dimen.unit_pixel));

            // Adjust the image height.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.layout.getLayoutParams();
            // Each row's layout height is forced to screenSize.y; this is skipped when the
            // inflated layout has no params, because it was inflated with a null parent.
            if (layoutParams != null) {
                layoutParams.height = screenSize.y;
                holder.layout.setLayoutParams(layoutParams);
            }

            // The click listener is attached once at inflation, and the position it reports is
            // refreshed on every bind.
            holder.layout.setOnClickListener(itemClickListener);

            convertView.setTag(holder);

        } else {
            holder = (AnswerViewHolder) convertView.getTag();
        }

        // This must be reset on each call, because a recycled row moves to new positions;
        // itemClickListener reads this tag to report the index.
        holder.layout.setTag(R.id.tag_index, position);
        bindItem(holder, position);

        return convertView;
    }

    /**
     * Reloads only the background image of a row already built by getView, whose tag must be an
     * AnswerViewHolder; it does nothing for a null view or an item without an http background.
     */
    public void refreshImage(final View view, final int pos) {
        if (view != null) {
            AnswerViewHolder holder = (AnswerViewHolder) view.getTag();
            BaseAnswer.Image_paths answerPath = (BaseAnswer.Image_paths) getItem(pos);
            if (answerPath != null && !TextUtils.isEmpty(answerPath.getAnswer_bg())
                    && AppUtils.isHttpUrl(answerPath.getAnswer_bg())) {
                loadImage(answerPath.getAnswer_bg(), holder.imageView);
            }
        }
    }

    public static class AnswerSnapshot {
        public Bitmap image;
        public Bitmap correctImage;
        public String label;
    }

    /**
     * Returns null when the view is null, has no holder, or no answer image has loaded yet. Both
     * drawables are cast to BitmapDrawable. The correction bitmap is taken only while correctView
     * is visible, and otherwise stays null.
     */
    public AnswerSnapshot captureSnapshot(final View view, final String overlayText) {
        AnswerSnapshot snapshot = null;

        if (view != null) {
            AnswerViewHolder holder = (AnswerViewHolder) view.getTag();

            if (holder != null) {
                Drawable answerImage = holder.imageView.getDrawable();
                Drawable correctImage = null;

                if (holder.correctView.getVisibility() == View.VISIBLE) {
                    correctImage = holder.correctView.getDrawable();
                }

                if (answerImage != null) {
                    snapshot = new AnswerSnapshot();

                    snapshot.image = ((BitmapDrawable) answerImage).getBitmap();

                    snapshot.correctImage = correctImage != null ? ((BitmapDrawable) correctImage).getBitmap() : null;

                    snapshot.label = overlayText;
                }
            }
        }

        return snapshot;
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The Integer tag read here is the position that getView stored on the clicked
                // layout.
                listener.onItemClick(v, (Integer) v.getTag(R.id.tag_index));
            }
        }
    };
}
