/*
 * Gives Html.fromHtml a placeholder drawable for each img tag and fills it later from Volley's
 * ImageLoader. getDrawable returns an empty ImageHolder at once. The listener then hands it the
 * bitmap, scaled down to the text view's content width, and resets the text so the spans are
 * measured again. A failed load leaves the placeholder empty, with the zero bounds a new Drawable
 * has.
 */
package com.talverio.html;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Loads the images of an HTML text through Volley. Each image starts empty; once its bitmap
 * arrives it is sized to fit the text view's width and the text is set again so the new size is
 * laid out.
 */
public class HtmlImageGetter implements Html.ImageGetter {
	private final TextView textView;
	private final ImageLoader imageLoader;

	public HtmlImageGetter(TextView textView, ImageLoader imageLoader) {
		this.textView = textView;
		this.imageLoader = imageLoader;
	}

	@Override
	public Drawable getDrawable(String source) {
		final ImageHolder holder = new ImageHolder();
		imageLoader.get(source, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				Bitmap bitmap = response.getBitmap();
				if (bitmap == null) {
					return;
				}
				// The content width is the view width less its horizontal padding; before layout
				// this is 0 or less, and setImage then keeps the intrinsic size.
				holder.setImage(new BitmapDrawable(textView.getResources(), bitmap),
						textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight());
				// A cached bitmap arrives before fromHtml returns, while the text is not set yet.
				if (!isImmediate) {
					// Setting the same text again rebuilds the layout, so the holder's new bounds
					// take effect.
					textView.setText(textView.getText());
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		return holder;
	}

	private static class ImageHolder extends Drawable {
		private Drawable image;

		/**
		 * Keeps the aspect ratio: a 1200x800 bitmap with maxWidth 600 becomes 600x400. Multiplying
		 * before dividing keeps integer rounding small. Narrower images, or any image when
		 * maxWidth is 0 or less, keep their intrinsic size.
		 */
		void setImage(Drawable drawable, int maxWidth) {
			int width = drawable.getIntrinsicWidth();
			int height = drawable.getIntrinsicHeight();
			if (maxWidth > 0 && width > maxWidth) {
				height = height * maxWidth / width;
				width = maxWidth;
			}
			image = drawable;
			image.setBounds(0, 0, width, height);
			// The holder's own bounds are what the text layout reads as the span size; the inner
			// image's bounds are what it draws with.
			setBounds(0, 0, width, height);
		}

		@Override
		public void draw(Canvas canvas) {
			// Nothing is drawn until the bitmap has arrived.
			if (image != null) {
				image.draw(canvas);
			}
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
