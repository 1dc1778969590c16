/*
 * Single-method callback that runs once the user accepts a dialog with OK.
 */
package com.talverio.callback;

/**
 * Called when the user confirms a dialog with OK.
 */
public interface ConfirmCallback {
	void onConfirm();
}
