/*
 * Stand-in for a listener of the com.lidong.pdf viewer library, which no registry serves: called when
 * PDFView shows another page (page counted from 1).
 */
package com.lidong.pdf.listener;

public interface OnPageChangeListener {
	void onPageChanged(int page, int pageCount);
}
