/*
 * Prepares WebViews to show HTML fragments: configureWebView turns on scripts, UTF-8 and
 * overview-width layout, and wrapWithViewport builds the page that is loaded into them.
 */
package com.talverio.util;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewHelper {

	/**
	 * Scripts on, UTF-8 text, pages fitted to the view's width, and links opened in the view
	 * itself rather than in a browser.
	 */
	public static void configureWebView(WebView webView, Context context) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		webView.setWebViewClient(new WebViewClient());
	}

	/**
	 * Wraps an HTML fragment in a page sized to the device width, with images no wider than it.
	 */
	public static String wrapWithViewport(String html) {
		// The fragment is inserted as it is, without escaping, so it must already be HTML markup.
		return "<html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">"
				+ "<style type=\"text/css\">img {max-width:100%;height:auto;}</style>"
				+ "</head><body>" + html + "</body></html>";
	}
}
