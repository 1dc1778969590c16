/*
 * Binds each question in the list to a question_review_item row that shows the title, the stem,
 * the stem images and a difficulty value, with the select button mirroring the question's selected
 * flag. It reuses the parent's helpers: buildStemHtml produces the stem without images,
 * hasStemTable picks between the web view and the text view, and getStemImagesHtml fills a
 * separate image text view. Only the select button is wired to the shared click listener, which
 * reports the row position stored under tag_index.
 */
package com.talverio.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.bean.BeanPaper;
import com.talverio.listener.ItemClickListener;
import com.talverio.util.TextFormatUtils;
import com.talverio.widget.AdapterWebView;

import java.util.List;

/**
 * 题目预览适配器，额外展示难度信息，选择按钮反映题目的选中状态。
 */
public class DifficultyReviewAdapter extends QuestionReviewAdapter2 {

    public DifficultyReviewAdapter(Context context, ItemClickListener itemListener, List<BeanPaper.Question> questions) {
        super(context, itemListener, questions);
        initResources(context);
    }

    private void initResources(Context context) {
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Object getItem(int position) {
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids follow list order and change when questions are inserted
        // or removed.
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Views and listeners are set up only when a row is first built; recycled rows take
            // their holder from the view tag and are only rebound below.
            convertView = inflater.inflate(R.layout.question_review_item, null);
            holder = new ViewHolder();
            holder.parentLayout = convertView.findViewById(R.id.question_review_parent_layout);
            holder.titleView = (TextView) convertView.findViewById(R.id.question_review_title_textview);
            holder.textView = (TextView) convertView.findViewById(R.id.question_review_textview);
            holder.imageView = (TextView) convertView.findViewById(R.id.question_review_imageview);
            holder.webView = (AdapterWebView) convertView.findViewById(R.id.question_review_webview);
            holder.difficultyView = (TextView) convertView.findViewById(R.id.question_review_difficulty);
            holder.selectView = (ImageView) convertView.findViewById(R.id.question_review_select);
            setupWebView(holder.webView);
            // The icon and the difficulty visibility are the same for every row, so they are set
            // once here; the per-question state comes later through setSelected.
            holder.selectView.setImageResource(R.drawable.publish_alternative_selector);
            holder.difficultyView.setVisibility(View.VISIBLE);
            holder.selectView.setOnClickListener(clickListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Positions are rewritten on every bind because a recycled row would otherwise still carry
        // the position it was built for, and the click listener reports whatever this tag holds.
        holder.parentLayout.setTag(R.id.tag_index, position);
        holder.selectView.setTag(R.id.tag_index, position);
        holder.webView.setTag(R.id.tag_index, position);

        BeanPaper.Question item = (BeanPaper.Question) getItem(position);
        if (item != null) {
            setHtmlText(holder.titleView, getItemTitle(item, position));
            String stemHtml = buildStemHtml(item, false);
            // An empty stem hides both stem views; a stem flagged as having a table goes to the
            // web view, and anything else goes to the text view.
            if (!TextUtils.isEmpty(stemHtml)) {
                if (hasStemTable(item)) {
                    loadHtml(holder.webView, stemHtml);
                    holder.webView.setVisibility(View.VISIBLE);
                    holder.textView.setVisibility(View.GONE);
                } else {
                    setHtmlText(holder.textView, stemHtml);
                    holder.textView.setVisibility(View.VISIBLE);
                    holder.webView.setVisibility(View.GONE);
                }
            } else {
                holder.textView.setVisibility(View.GONE);
                holder.webView.setVisibility(View.GONE);
            }

            String imageHtml = getStemImagesHtml(item);
            if (!TextUtils.isEmpty(imageHtml)) {
                setHtmlText(holder.imageView, imageHtml);
                holder.imageView.setVisibility(View.VISIBLE);
            } else {
                holder.imageView.setVisibility(View.GONE);
            }

            holder.difficultyView.setText(TextFormatUtils.buildLabelSpanWithText(
                    difficultyLabel,
                    "",
                    String.valueOf(item.getDifficulty()),
                    highlightColor,
                    textSize));
            // Selected state is set on every bind so a recycled row does not keep the previous
            // question's state.
            holder.selectView.setSelected(item.getIs_selected());
        }

        return convertView;
    }
}
