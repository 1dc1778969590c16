/*
 * Shows one image full screen with pinch and pan zoom. The launching intent carries a string list
 * under KEY_STR_DATA, and only its first entry is used as the image URL. A Volley ImageLoader,
 * with its own request queue and in-memory bitmap cache, fetches that URL while a progress
 * indicator shows. Once a bitmap arrives it is set on the ImageView and a PhotoViewAttacher is
 * wrapped around it; onDestroy cleans up that attacher and stops the queue.
 */
package com.talverio.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.talverio.R;
import com.talverio.bean.ResponseBean;
import com.talverio.photoview.PhotoViewAttacher;
import com.talverio.util.AppUtils;
import com.talverio.util.ViewUtils;
import com.talverio.util.imagecache.BitmapLruCache;

import java.util.ArrayList;

public class PhotoScaleActivity extends BaseActivity {

    private RelativeLayout parentLayout;
    private ImageView imageView;
    /**
     * Null until a bitmap has loaded, which is why onDestroy checks it before calling cleanup.
     */
    private PhotoViewAttacher photoViewAttacher;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    @Override
    protected boolean handleCustomMessage(Message msg) {
        return false;
    }

    @Override
    protected void initView() {
        //设置contentView
        setContentView(R.layout.activity_photo_scale);
    }

    @Override
    protected boolean isFullScreen() {
        // Colors the status bar as a side effect before reporting full-screen mode.
        AppUtils.setStatusBarColor2(this, R.color.title_bg_color);
        return true;
    }

    @Override
    protected void initData() {
        ViewUtils.setVisible(this, R.id.photo_title_layout, false);
        imageView = (ImageView) findViewById(R.id.photo_scale_imageview);
        parentLayout = (RelativeLayout) imageView.getParent();
   }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initOthers() {
        requestQueue = Volley.newRequestQueue(this);
        imageLoader = new ImageLoader(requestQueue, new BitmapLruCache(1024 * 1024));
        Intent intent = getIntent();
        if (intent != null) {
            ArrayList<String> datas = intent.getStringArrayListExtra("KEY_STR_DATA");
            // A missing or empty list leaves the view blank and starts no request.
            if (datas != null && !datas.isEmpty()) {
                String url = datas.get(0);
                setProgressVisible(true);
                imageLoader.get(url, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (response != null) {
                            Bitmap bitmap = response.getBitmap();
                            // Volley's ImageLoader can report a response whose bitmap is still
                            // null, so the attacher is created only once real pixels are on the
                            // view.
                            if (bitmap != null) {
                                imageView.setImageBitmap(bitmap);
                                photoViewAttacher = new PhotoViewAttacher(imageView);
                            }
                        }
                        setProgressVisible(false);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setProgressVisible(false);
                    }
                });
            }
        }
    }

    @Override
    protected void onRequestSuccess(int requestCode, ResponseBean response) {

    }

    @Override
    protected void onRequestFailure(int requestCode, ResponseBean response) {

    }

    @Override
    protected void onDestroy() {
        if (photoViewAttacher != null) {
            photoViewAttacher.cleanup();
        }
        // Stopping the queue ends the Volley dispatcher threads that initOthers started for this
        // screen.
        requestQueue.stop();
        super.onDestroy();
    }
}
