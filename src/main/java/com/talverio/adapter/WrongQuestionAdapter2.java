/*
 * Shows wrong questions in the same row layout as the review list, with title, stem, stem images,
 * a delete-style toggle, a wrong percentage and a difficulty value. It extends
 * QuestionReviewAdapter2 for the question list, inflater, click listener and HTML helpers, but
 * loads its own highlight colour, labels and text size in initResources. A new row is inflated
 * once and its views are cached in a holder kept as the view tag. Each bind writes the row index
 * into the tags that the shared click listener reads. The stem goes to a WebView when it contains
 * a table and to a plain TextView otherwise.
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

public class WrongQuestionAdapter2 extends QuestionReviewAdapter2 {
	/**
	 * Kept apart from the parent's colour, label and size fields; these are the ones this
	 * adapter's two info labels use.
	 */
	private int highlightColor3;
    private String percentLabel;
    private String difficultyLabel2;
	private int textSize3;

	public WrongQuestionAdapter2(Context context, ItemClickListener onClickListener,
            List<BeanPaper.Question> questions) {
        super(context, onClickListener, questions);
        initResources(context);
    }

    private void initResources(Context context) {
    	highlightColor3 = context.getResources()
    			.getColor(R.color.student_wrong_question_times_highlight);
    	percentLabel = context.getString(R.string.teacher_wrong_question_item_pert);
    	difficultyLabel2 = context.getString(R.string.teacher_wrong_question_item_difficuty);
    	// Looked up once, in the constructor, after the parent constructor has run.
    	textSize3 = context.getResources().getDimensionPixelSize(R.dimen.text_size_xnormal);
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Object getItem(int position) {
        // List.get throws for an index outside 0..size-1, so getView's null check only covers null
        // entries.
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Setup runs only for a new row; recycled rows reuse the cached views, the WebView
            // configuration and the listeners.
            convertView = inflater.inflate(R.layout.question_review_item, null);

            viewHolder = new ViewHolder();
            viewHolder.parentLayout = convertView.findViewById(R.id.question_review_parent_layout);
            viewHolder.titleView = (TextView) convertView
                    .findViewById(R.id.question_review_title_textview);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.question_review_textview);
            viewHolder.imageView = (TextView) convertView
                    .findViewById(R.id.question_review_imageview);
			viewHolder.webView = (AdapterWebView) convertView
					.findViewById(R.id.question_review_webview);
            viewHolder.selectView = (ImageView) convertView.findViewById(R.id.question_review_select);
			setupWebView(viewHolder.webView);
            
            // The toggle uses the delete drawable; only the difficulty label is made visible here,
            // so the wrong-percentage label keeps the visibility set in the layout.
            viewHolder.selectView.setImageResource(R.drawable.bz_delete);
            viewHolder.tertiaryLabel = (TextView) convertView.findViewById(R.id.question_review_wrong_pect);
            viewHolder.difficultyView = (TextView) convertView.findViewById(R.id.question_review_difficulty);
            viewHolder.difficultyView.setVisibility(View.VISIBLE);

			viewHolder.parentLayout.setOnClickListener(clickListener);
			viewHolder.selectView.setOnClickListener(clickListener);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

		// Rewritten on every bind because a recycled row may now show a different position.
		viewHolder.parentLayout.setTag(R.id.tag_index, Integer.valueOf(position));
		viewHolder.selectView.setTag(R.id.tag_index, Integer.valueOf(position));
		viewHolder.webView.setTag(R.id.tag_index, Integer.valueOf(position));

        BeanPaper.Question item = (BeanPaper.Question) getItem(position);
        if (item != null) {
			// The title is set as plain text rather than through setHtmlText, which the stem and
			// image views use.
			viewHolder.titleView.setText(getItemTitle(item, position));

			String text = buildStemHtml(item, false);
			if (!TextUtils.isEmpty(text)) {
				// Each branch sets both views' visibility, so a recycled row shows only one of
				// them.
				if (hasStemTable(item)) {
					loadHtml(viewHolder.webView, text);
					viewHolder.webView.setVisibility(View.VISIBLE);
					viewHolder.textView.setVisibility(View.GONE);
				} else {
					setHtmlText(viewHolder.textView, text);
					viewHolder.textView.setVisibility(View.VISIBLE);
					viewHolder.webView.setVisibility(View.GONE);
				}
            } else {
                viewHolder.textView.setVisibility(View.GONE);
				viewHolder.webView.setVisibility(View.GONE);
            }

			// The same local is reused for the images HTML, and an empty result hides the image
			// view.
			text = getStemImagesHtml(item);
			if (!TextUtils.isEmpty(text)) {
				setHtmlText(viewHolder.imageView, text);
                viewHolder.imageView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imageView.setVisibility(View.GONE);
            }

			// The toggle's state is the inverse of the question's flag, so a question whose flag
			// is false shows the selected drawable.
			viewHolder.selectView.setSelected(!item.getIs_selected());
            
            // Both labels use this adapter's own caption, colour and size, with the difficulty
            // turned into text.
            viewHolder.tertiaryLabel.setText(
                    TextFormatUtils.buildLabelSpanWithText(percentLabel, "", item.getWrong_pect(), highlightColor3, textSize3));
            viewHolder.difficultyView
                    .setText(TextFormatUtils.buildLabelSpanWithText(difficultyLabel2, "", String.valueOf(item.getDifficulty()), highlightColor3, textSize3));
        }

        return convertView;
    }

}
