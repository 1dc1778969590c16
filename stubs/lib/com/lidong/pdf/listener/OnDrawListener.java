/*
 * Stand-in for a listener of the com.lidong.pdf viewer library, which no registry serves: called after
 * PDFView has drawn the shown page, to draw over it.
 */
package com.lidong.pdf.listener;

import android.graphics.Canvas;

public interface OnDrawListener {
	void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
