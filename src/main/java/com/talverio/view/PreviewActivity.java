/*
 * Previews a remote file on one screen, choosing the viewer from the ending of its URL. initOthers
 * reads the URL from the PARAM_URL extra and tests it against the file-type checks in a fixed
 * order. Office documents go to a web viewer page in the WebView, PDFs to the PDFView, and images
 * to generated HTML in the WebView. Audio, MP4 and FLV go to the VideoView with media controls,
 * and text files load straight into the WebView. Only the chosen view is made visible, and the
 * WebView's pause, resume and teardown steps run only when it is the one shown.
 */
package com.talverio.view;

import android.content.Intent;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lidong.pdf.PDFView;
import com.lidong.pdf.listener.OnDrawListener;
import com.lidong.pdf.listener.OnLoadCompleteListener;
import com.lidong.pdf.listener.OnPageChangeListener;
import com.talverio.R;
import com.talverio.bean.ResponseBean;
import com.talverio.util.AppUtils;
import com.talverio.util.WebViewHelper;

public class PreviewActivity extends BaseActivity {

    private WebView webView;
    private PDFView pdfView;
    private VideoView videoView;
    /**
     * Set from the launching intent and read later by playMedia; it is null when the extra is
     * absent.
     */
    private String url;

    @Override
    protected boolean handleCustomMessage(Message msg) {
        return false;
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_preview);
    }

    @Override
    protected boolean isFullScreen() {
        AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
        return true;
    }

    @Override
    protected void initData() {
        webView = (WebView) findViewById(R.id.preview_webview);
        pdfView = (PDFView) findViewById(R.id.preview_pdfView);
        videoView = (VideoView) findViewById(R.id.preview_videoView);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initOthers() {
        titleMainText.setText(R.string.online_preview_title);
        titleLeftText.setVisibility(View.VISIBLE);

        url = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null for a missing key, and TextUtils.isEmpty below treats
            // that like an empty value, so no viewer is shown.
            url = intent.getStringExtra("PARAM_URL");
        }
        WebViewHelper.configureWebView(webView, this);
        if (!TextUtils.isEmpty(url)) {
            // The first check that matches wins, so a URL ending in .docx becomes an office
            // preview and the later checks are never tried. A URL that matches none of them leaves
            // every viewer hidden.
            if (isOfficeFile(url)) {
                // The file URL is appended as it is, without encoding, as the viewer's src query
                // parameter.
                String previewUrl = "https://view.officeapps.live.com/op/view.aspx?src=" + url;
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(previewUrl);
            } else if (isPdfFile(url)) {
                // The URL and a name taken from its last path segment are handed to the PDF
                // library along with three listeners whose callbacks are empty.
                String fileName = getFileName(url);
                pdfView.fileFromLocalStorage(mOnPageChangeListener,
                        mOnLoadCompleteListener, mOnDrawListener, url, fileName);
                pdfView.setVisibility(View.VISIBLE);
            } else if (isImageFile(url)) {
                initImageWebView();
                String html = buildImageHtml(url);
                webView.setVisibility(View.VISIBLE);
                // loadData receives inline HTML with no base URL, so the img tag fetches the image
                // by its absolute URL.
                webView.loadData(html, "text/html", "utf-8");
            } else if (isAudioFile(url)) {
                // Audio, MP4 and FLV share one VideoView path; playback starts only once the media
                // is prepared, through preparedListener.
                playMedia();
            } else if (isVideoFile(url)) {
                playMedia();
            } else if (isFlvFile(url)) {
                playMedia();
            } else if (isTextFile(url)) {
                initTextWebView();
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(url);
            }
        }
    }

    private void playMedia() {
        videoView.setVideoURI(Uri.parse(url));
        MediaController controller = new MediaController(this);
        videoView.setMediaController(controller);
        // Links the controller back to the view so its play, pause and seek buttons drive this
        // VideoView.
        controller.setMediaPlayer(videoView);
        videoView.setVisibility(View.VISIBLE);
        videoView.setOnErrorListener(errorListener);
        videoView.setOnPreparedListener(preparedListener);
        videoView.requestFocus();
    }

    @Override
    protected void onRequestSuccess(int requestCode, ResponseBean response) {

    }

    @Override
    protected void onRequestFailure(int requestCode, ResponseBean response) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView.getVisibility() == View.VISIBLE) {
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView.getVisibility() == View.VISIBLE) {
            webView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Visibility marks whether the WebView was used, so history and cache are cleared only
        // after office, image or text previews.
        if (webView.getVisibility() == View.VISIBLE) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_left_text:
                onBackPressed();
                break;
        }
    }

    private String getFileName(String url) {
        int index = url.lastIndexOf('/');
        if (index != -1) {
            return url.substring(index);
        } else {
            return url;
        }
    }


    private void initImageWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(false);
    }

    /**
     * Prepares the WebView to load a .txt URL directly, using UTF-8 as the default encoding and a
     * single-column layout so lines wrap to the screen width.
     */
    private void initTextWebView() {
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDatabaseEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setDefaultTextEncodingName("UTF-8");
    }

    /**
     * Builds a page that scales the img to 100% width with auto height and sets body margins from
     * R.dimen.margin_normal. getDimension returns pixels as a float, so a value of 16 becomes
     * "16.0px;", and that string already carries the semicolon each CSS rule needs.
     */
    private String buildImageHtml(String url) {
        String margin = getResources().getDimension(R.dimen.margin_normal) + "px;";
        String style = "<style type=\"text/css\"> " +
                "img {width:100%;height:auto;}" +
                "body {" +
                "margin-right:" + margin +
                "margin-left:" + margin +
                "margin-top:" + margin +
                "margin-bottom:" + margin +
                "}" +
                "</style>";
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append("<header>");
        sb.append(style);
        sb.append("</header>");
        sb.append("<body>");
        sb.append("<img src=\"").append(url).append("\" alt=\"\" /></body>");
        sb.append("</html>");
        return sb.toString();
    }

    private boolean isOfficeFile(String url) {
        // A URL that already points at the web viewer is not wrapped a second time. Only lowercase
        // extensions match here.
        if (url.startsWith("https://view.officeapps.live.com/op/view.aspx?src=")) {
            return false;
        }
        return (url.endsWith(".doc") || url.endsWith(".docx") || url.endsWith(".xls")
                || url.endsWith(".xlsx") || url.endsWith(".ppt") || url.endsWith(".pptx"));
    }

    private boolean isPdfFile(String url) {
        return (url.endsWith(".pdf") || url.endsWith(".PDF"));
    }

    private boolean isImageFile(String url) {
        return (url.endsWith(".png") || url.endsWith(".PNG")
                || url.endsWith(".jpg") || url.endsWith(".JPG")
                || url.endsWith(".jpeg") || url.endsWith(".JPEG")
                || url.endsWith(".gif") || url.endsWith(".GIF"));
    }

    private boolean isAudioFile(String url) {
        return (url.endsWith(".mp3") || url.endsWith(".MP3") || url.endsWith(".wav") || url.endsWith(".WAV"));
    }

    /**
     * Public and static, so it can be called without an instance of this activity.
     */
    public static boolean isVideoFile(String url) {
        return (url.endsWith(".mp4") || url.endsWith(".MP4"));
    }

    private boolean isFlvFile(String url) {
        return (url.endsWith(".flv") || url.endsWith(".FLV"));
    }

    private boolean isTextFile(String url) {
        return (url.endsWith(".txt") || url.endsWith(".TXT"));
    }

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning false leaves the error to VideoView's default handling.
            return false;
        }
    };

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Starts playback as soon as the media is ready, with no tap needed.
            mp.start();
        }
    };

    private OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener() {

        @Override
        public void onPageChanged(int page, int pageCount) {
        }
    };

    private OnLoadCompleteListener mOnLoadCompleteListener = new OnLoadCompleteListener() {

        @Override
        public void loadComplete(int nbPages) {
        }
    };

    private OnDrawListener mOnDrawListener = new OnDrawListener() {
        @Override
        public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight,
                                 int displayedPage) {

        }
    };

    /**
     * Uses request code 0; nothing in this screen sets a result.
     */
    public static void start(BaseActivity activity, String url) {
        Intent activityIntent = new Intent(activity, PreviewActivity.class);
        activityIntent.putExtra("PARAM_URL", url);
        activity.startActivityForResult(activityIntent, 0);
    }
}
