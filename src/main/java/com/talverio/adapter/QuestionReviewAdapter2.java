/*
 * Adapts a list of questions to rows of the question_review_item layout, showing the title, the
 * stem as styled text or as a web page, the stem images, and a delete-style select button. The
 * constructor keeps the caller's list and loads shared resources: a Volley image loader for images
 * inside HTML, plus a color, labels and a text size that subclasses use for extra lines. getView
 * builds a holder on first use, rewrites the position tags on every bind, and fills the views
 * through the protected helpers, which subclasses reuse in their own getView.
 */
package com.talverio.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.talverio.R;
import com.talverio.bean.BeanPaper;
import com.talverio.html.HtmlImageGetter;
import com.talverio.listener.ItemClickListener;
import com.talverio.util.WebViewHelper;
import com.talverio.util.imagecache.BitmapLruCache;
import com.talverio.widget.AdapterWebView;

import java.util.List;

/**
 * 题目预览适配器，使用 question_review_item 布局展示标题、题干与图片。
 */
public class QuestionReviewAdapter2 extends BaseAdapter {
    protected Context context;
    protected LayoutInflater inflater;
    protected ItemClickListener itemListener;
    protected List<BeanPaper.Question> questions;
    protected RequestQueue requestQueue;
    protected ImageLoader imageLoader;
    protected int highlightColor;
    protected String pertLabel;
    protected String difficultyLabel;
    protected int textSize;

    /**
     * Forwards a click to the item listener with the position stored under tag_index on the
     * clicked view. Any view given this listener must have that tag set first, which getView does
     * on every bind; with no listener set the click is dropped.
     */
    protected View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (itemListener != null) {
                itemListener.onItemClick(v, (Integer) v.getTag(R.id.tag_index));
            }
        }
    };

    protected View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returning true marks the long press as consumed, so a view using this listener does
            // not go on to a regular click.
            return true;
        }
    };

    public QuestionReviewAdapter2(Context context, ItemClickListener itemListener, List<BeanPaper.Question> questions) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.questions = questions;
        initResources(context);
    }

    private void initResources(Context context) {
        // A new request queue is made for each adapter instance, and the image loader on top of
        // it, with its BitmapLruCache, serves the images that HtmlImageGetter resolves in
        // setHtmlText.
        requestQueue = Volley.newRequestQueue(context);
        imageLoader = new ImageLoader(requestQueue, new BitmapLruCache());
        Resources resources = context.getResources();
        highlightColor = resources.getColor(R.color.student_wrong_question_times_highlight);
        pertLabel = context.getString(R.string.teacher_wrong_question_item_pert);
        difficultyLabel = context.getString(R.string.teacher_wrong_question_item_difficuty);
        textSize = resources.getDimensionPixelSize(R.dimen.autofit_text_size_xnormal);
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
        return (long) position;
    }

    protected String getItemTitle(BeanPaper.Children child, int position) {
        // Only a Question has a title; any other child type, or null, yields an empty string,
        // which renders as an empty title.
        if (child != null && child instanceof BeanPaper.Question) {
            return ((BeanPaper.Question) child).getTitle3rd();
        }
        return "";
    }

    protected String getStemImagesHtml(BeanPaper.Children child) {
        StringBuilder builder = new StringBuilder();
        // The child must not be null because its image list is read directly; a null or empty list
        // gives an empty string, and entries are joined with line breaks, so [a, b] becomes
        // a<br/>b.
        List<String> images = child.getStem_img();
        if (images != null && !images.isEmpty()) {
            for (String image : images) {
                if (builder.length() > 0) {
                    builder.append("<br/>");
                }
                builder.append(image);
            }
        }
        return builder.toString();
    }

    protected String buildStemHtml(BeanPaper.Children child, boolean includeImages) {
        StringBuilder builder = new StringBuilder();
        if (child == null) {
            return builder.toString();
        }

        if (!TextUtils.isEmpty(child.getStem_tag())) {
            if (builder.length() > 0) {
                builder.append("<br/>");
            }
            builder.append(child.getStem_tag());
        }

        // With a stem, the non-empty resource texts come first, each after a break, then a break,
        // the prefix and the stem; for tag T, texts [A, empty], prefix P and stem S the result
        // traces to T<br/>A<br/>PS.
        if (!TextUtils.isEmpty(child.getStem())) {
            if (child.getStem_resource_adv() != null && !child.getStem_resource_adv().isEmpty()) {
                for (BeanPaper.Stem_resource_adv text : child.getStem_resource_adv()) {
                    if (!TextUtils.isEmpty(text.getText())) {
                        if (builder.length() > 0) {
                            builder.append("<br/>");
                        }
                        builder.append(text.getText());
                    }
                }
            }
            if (builder.length() > 0) {
                builder.append("<br/>");
            }
            if (!TextUtils.isEmpty(child.getStem_prefix_format())) {
                builder.append(child.getStem_prefix_format());
            }
            builder.append(child.getStem());
        } else {
            // Without a stem, the prefix comes first and the resource texts follow; count keeps
            // the first text directly after the prefix, so no tag, prefix P and texts [A, B] gives
            // PA<br/>B.
            if (builder.length() > 0) {
                builder.append("<br/>");
            }
            if (!TextUtils.isEmpty(child.getStem_prefix_format())) {
                builder.append(child.getStem_prefix_format());
            }
            if (child.getStem_resource_adv() != null && !child.getStem_resource_adv().isEmpty()) {
                int count = 0;
                for (BeanPaper.Stem_resource_adv text : child.getStem_resource_adv()) {
                    if (!TextUtils.isEmpty(text.getText())) {
                        if (count > 0 && builder.length() > 0) {
                            builder.append("<br/>");
                        }
                        builder.append(text.getText());
                        count++;
                    }
                }
            }
        }

        // getView passes false and shows images in a separate view; with true they are appended
        // after a break, and if every other part is empty the result is just the image HTML.
        if (includeImages) {
            String imageHtml = getStemImagesHtml(child);
            if (!TextUtils.isEmpty(imageHtml)) {
                if (builder.length() > 0) {
                    builder.append("<br/>");
                }
                builder.append(imageHtml);
            }
        }

        return builder.toString();
    }

    protected boolean hasStemTable(BeanPaper.Children child) {
        return child.getStem_has_table();
    }

    protected void setHtmlText(TextView textView, String html) {
        // Img tags are resolved through HtmlImageGetter bound to this text view and the shared
        // image loader; with a null tag handler, tags that Html does not know are ignored.
        Spanned spanned = Html.fromHtml(html, new HtmlImageGetter(textView, imageLoader), null);
        textView.setText(spanned);
    }

    protected void setupWebView(AdapterWebView webView) {
        // Called once when a row is first inflated, not on each bind, so the configuration and
        // click binding stay with the recycled web view.
        WebViewHelper.configureWebView(webView, context);
        webView.bindClickListener(itemListener, webView);
    }

    protected void loadHtml(WebView webView, String html) {
        // The fragment is wrapped into a page by WebViewHelper before loading, and the charset in
        // the MIME type tells the web view to read the data as UTF-8.
        String pageHtml = WebViewHelper.wrapWithViewport(html);
        webView.loadData(pageHtml, "text/html; charset=UTF-8", null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.question_review_item, null);
            holder = new ViewHolder();
            holder.parentLayout = convertView.findViewById(R.id.question_review_parent_layout);
            holder.titleView = (TextView) convertView.findViewById(R.id.question_review_title_textview);
            holder.textView = (TextView) convertView.findViewById(R.id.question_review_textview);
            holder.imageView = (TextView) convertView.findViewById(R.id.question_review_imageview);
            holder.webView = (AdapterWebView) convertView.findViewById(R.id.question_review_webview);
            holder.selectView = (ImageView) convertView.findViewById(R.id.question_review_select);
            setupWebView(holder.webView);
            holder.selectView.setImageResource(R.drawable.bz_delete);
            holder.parentLayout.setOnClickListener(clickListener);
            holder.selectView.setOnClickListener(clickListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rebinding the tags on every call keeps clicks on recycled rows pointing at the position
        // now shown.
        holder.parentLayout.setTag(R.id.tag_index, position);
        holder.selectView.setTag(R.id.tag_index, position);
        holder.webView.setTag(R.id.tag_index, position);

        BeanPaper.Question item = (BeanPaper.Question) getItem(position);
        if (item != null) {
            setHtmlText(holder.titleView, getItemTitle(item, position));
            String stemHtml = buildStemHtml(item, false);
            if (!TextUtils.isEmpty(stemHtml)) {
                // An empty stem hides both stem views; otherwise the table flag chooses the web
                // view or the text view, and the other one is hidden so a recycled row never shows
                // both.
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
        }

        return convertView;
    }

    /**
     * Holds the row's views so a recycled row skips findViewById; difficultyView is not looked up
     * in this class's getView, so in its rows it stays null.
     */
    public class ViewHolder {
        View parentLayout;
        TextView titleView;
        TextView textView;
        TextView imageView;
        AdapterWebView webView;
        ImageView selectView;
        TextView secondaryLabel;
        TextView tertiaryLabel;
        TextView difficultyView;
    }
}
