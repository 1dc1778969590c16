/*
 * Stand-in for a listener of the com.lidong.pdf viewer library, which no registry serves: called once
 * PDFView has opened the file, with its number of pages.
 */
package com.lidong.pdf.listener;

public interface OnLoadCompleteListener {
	void loadComplete(int nbPages);
}
