/*
 * Shows a list of paper questions for review, each with a title, the question stem, stem images, a
 * select toggle, a wrong-answer percentage and a difficulty value. It builds on
 * QuestionReviewAdapter2, using its question list, inflater, click listener, labels, colours and
 * HTML helpers, and supplies only getView and the list accessors. Each row is inflated once and
 * its child views are cached in a holder stored as the view tag. On every bind the row index is
 * written into the tags read by the shared click listener. Stem text goes to a WebView when the
 * stem contains a table and to a plain TextView otherwise.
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

public class QuestionReviewAdapter extends QuestionReviewAdapter2 {

    public QuestionReviewAdapter(Context context, ItemClickListener onClickListener,
            List<BeanPaper.Question> questions) {
        super(context, onClickListener, questions);

        initResources(context);
    }

    private void initResources(Context context) {
    }

    @Override
    public int getCount() {
        // getItem uses List.get, so an index outside 0..size-1 throws rather than returning null;
        // the null check in getView only covers null entries.
        return questions.size();
    }

    @Override
    public Object getItem(int position) {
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
            // The setup below runs only for a new row: views are looked up, the WebView is
            // configured and both click targets get the listener once; recycled rows reuse all of
            // it.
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

            viewHolder.selectView.setImageResource(R.drawable.publish_alternative_selector);
            
            
            viewHolder.tertiaryLabel = (TextView) convertView.findViewById(R.id.question_review_wrong_pect);
            viewHolder.difficultyView = (TextView) convertView.findViewById(R.id.question_review_difficulty);
            // Both info labels are made visible here and are not hidden again on later binds.
            viewHolder.tertiaryLabel.setVisibility(View.VISIBLE);
            viewHolder.difficultyView.setVisibility(View.VISIBLE);

			viewHolder.parentLayout.setOnClickListener(clickListener);
			viewHolder.selectView.setOnClickListener(clickListener);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

		// Indexes are rewritten on every bind because a recycled row may now show a different
		// position, and the click listener relies on these tags.
		viewHolder.parentLayout.setTag(R.id.tag_index, Integer.valueOf(position));
		viewHolder.selectView.setTag(R.id.tag_index, Integer.valueOf(position));
		viewHolder.webView.setTag(R.id.tag_index, Integer.valueOf(position));

        BeanPaper.Question item = (BeanPaper.Question) getItem(position);
        if (item != null) {
			setHtmlText(viewHolder.titleView, getItemTitle(item, position));

			String text = buildStemHtml(item, false);
			if (!TextUtils.isEmpty(text)) {
				// Table stems need the WebView; both views get their visibility set in every
				// branch, so a recycled row never keeps stale content in the other view.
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

			// The toggle mirrors the question's own selection flag.
			viewHolder.selectView.setSelected(item.getIs_selected());
            
            // Each label pairs a fixed caption with the item's value: the wrong percentage as
            // given, and the difficulty turned into text.
            viewHolder.tertiaryLabel.setText(
                    TextFormatUtils.buildLabelSpanWithText(pertLabel, "", item.getWrong_pect(), highlightColor, textSize));
            viewHolder.difficultyView
                    .setText(TextFormatUtils.buildLabelSpanWithText(difficultyLabel, "", String.valueOf(item.getDifficulty()), highlightColor, textSize));
        }

        return convertView;
    }
}
