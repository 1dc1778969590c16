/*
 * Binds each question to a question_review_item row with title, stem, stem images and a difficulty
 * value, using the same parent helpers and layout as the difficulty adapter. The differences are
 * in the select button. It shows the delete drawable, and both the row body and the button forward
 * clicks through the shared listener with the row position from tag_index. Its selected state is
 * the inverse of the question's flag, so a question whose flag is true shows an unselected button.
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
 * 题目预览适配器，额外展示难度信息，选择按钮的状态与题目的选中状态相反。
 */
public class InvertedReviewAdapter extends QuestionReviewAdapter2 {

    public InvertedReviewAdapter(Context context, ItemClickListener itemListener, List<BeanPaper.Question> questions) {
        super(context, itemListener, questions);
        initResources(context);
    }

    private void initResources(Context context) {
    }

    @Override
    public int getCount() {
        // Returns the size of the list held by the parent; getItem and getView index into the same
        // list, so valid positions run from 0 to size minus one.
        return questions.size();
    }

    @Override
    public Object getItem(int position) {
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflating with a null root creates a detached row; it is built once and then
            // recycled, with its holder stored as the view tag.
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
            holder.selectView.setImageResource(R.drawable.bz_delete);
            holder.difficultyView.setVisibility(View.VISIBLE);
            // Both the row body and the button go to the same listener, which can tell them apart
            // only by the view it receives.
            holder.parentLayout.setOnClickListener(clickListener);
            holder.selectView.setOnClickListener(clickListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Tags are reset on each bind so clicks on a recycled row report the position currently
        // shown rather than the one it was built for.
        holder.parentLayout.setTag(R.id.tag_index, position);
        holder.selectView.setTag(R.id.tag_index, position);
        holder.webView.setTag(R.id.tag_index, position);

        BeanPaper.Question item = (BeanPaper.Question) getItem(position);
        if (item != null) {
            setHtmlText(holder.titleView, getItemTitle(item, position));
            // Images are left out of the stem HTML here because they are rendered into their own
            // text view further down.
            String stemHtml = buildStemHtml(item, false);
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

            // The difficulty value is turned into text with String.valueOf and combined with the
            // label, highlight color and text size loaded by the parent constructor.
            holder.difficultyView.setText(TextFormatUtils.buildLabelSpanWithText(
                    difficultyLabel,
                    "",
                    String.valueOf(item.getDifficulty()),
                    highlightColor,
                    textSize));
            // The select button shows the opposite of the question's selected flag
            holder.selectView.setSelected(!item.getIs_selected());
        }

        return convertView;
    }
}
