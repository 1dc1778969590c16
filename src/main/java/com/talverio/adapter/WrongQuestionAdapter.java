/*
 * Renders wrong-answer questions as rows, reusing fields and helpers from QuestionReviewAdapter2
 * such as inflater, questions, ViewHolder and the HTML helpers. A new row is inflated from
 * question_review_item, its web view is prepared with setupWebView, the select icon is hidden and
 * the wrong-times label is shown. Each bind sets the title and the stem, picking the web view when
 * hasStemTable reports a table and the text view otherwise. It then sets the stem-image text and a
 * label that puts wrong_times between a head and a tail string.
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
 * 错题 adapter
 *
 */
public class WrongQuestionAdapter extends QuestionReviewAdapter2 {

	/**
	 * These four values are loaded once in initResources and passed on each bind to
	 * TextFormatUtils.buildLabelSpan for the wrong-times label.
	 */
	private int highlightColor2;
	private String headText;
	private String tailText;
	private int textSize2;

	public WrongQuestionAdapter(Context context,
			ItemClickListener itemListener, List<BeanPaper.Question> questions) {
		super(context, itemListener, questions);
		initResources(context);
	}

	private void initResources(Context context) {
		highlightColor2 = context.getResources().getColor(R.color.student_wrong_question_times_highlight);
		headText = context.getString(R.string.student_wrong_question_times_head);
		tailText = context.getString(R.string.student_wrong_question_times_tail);
		textSize2 = context.getResources().getDimensionPixelSize(R.dimen.text_size_xnormal);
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
		return position;
	}

	/**
	 * This listener returns true, which reports a long press as handled, and does nothing else.
	 */
	private View.OnLongClickListener longClickListener2 = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View view) {
			return true;
		}
	};

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.question_review_item, null);
			holder = new ViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.question_review_title_textview);
			holder.textView = (TextView) convertView.findViewById(R.id.question_review_textview);
			holder.imageView = (TextView) convertView.findViewById(R.id.question_review_imageview);
			holder.webView = (AdapterWebView) convertView.findViewById(R.id.question_review_webview);
			holder.selectView = (ImageView) convertView.findViewById(R.id.question_review_select);
			holder.secondaryLabel = (TextView) convertView.findViewById(R.id.question_review_wrong_times);
			// Web view setup runs once, when the row is inflated, not on every bind.
			setupWebView(holder.webView);

			holder.selectView.setVisibility(View.GONE); // 隐藏选择按钮
			holder.secondaryLabel.setVisibility(View.VISIBLE); // 显示错误次数

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BeanPaper.Question q = (BeanPaper.Question)getItem(position);
		if (q != null) {
			setHtmlText(holder.titleView, getItemTitle(q, position));

			String questionHtml = buildStemHtml(q, false);
			if (!TextUtils.isEmpty(questionHtml)) { // 题干不空
				// Only one of the two stem views is visible at a time. The other is made
				// INVISIBLE, so it still takes up space, whereas an empty stem makes both GONE.
				if (hasStemTable(q)) { // 含有表格
					loadHtml(holder.webView, questionHtml);
					holder.webView.setVisibility(View.VISIBLE);
					holder.textView.setVisibility(View.INVISIBLE);
				} else {
					setHtmlText(holder.textView, questionHtml);
					holder.textView.setVisibility(View.VISIBLE);
					holder.webView.setVisibility(View.INVISIBLE);
				}
			} else { // 题干为空
				holder.textView.setVisibility(View.GONE);
				holder.webView.setVisibility(View.GONE);
			}

			// The stem images come as separate HTML shown in the imageView TextView, and that view
			// collapses with GONE when there are none.
			String typeText = getStemImagesHtml(q);
			if (!TextUtils.isEmpty(typeText)) {
				setHtmlText(holder.imageView, typeText);
				holder.imageView.setVisibility(View.VISIBLE);
			} else {
				holder.imageView.setVisibility(View.GONE);
			}

			// The label is rebuilt on each bind from the head text, wrong_times and the tail text,
			// using the highlight colour and the text size loaded at construction.
			holder.secondaryLabel.setText(
					TextFormatUtils.buildLabelSpan(headText, tailText,
							q.getWrong_times(), highlightColor2, textSize2));
		}

		return convertView;
	}

}
