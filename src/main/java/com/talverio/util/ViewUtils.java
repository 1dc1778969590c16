/*
 * Null-tolerant shortcuts for reading and changing views found by id in an Activity, plus cursor
 * and soft-keyboard helpers. Each method does its own findViewById, so nothing is cached and a
 * view missing from the current layout is silently ignored. The text methods cast to TextView, so
 * a view of another type under that id makes the cast throw.
 */
package com.talverio.util;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Helpers that look a view up in an Activity by id. A missing view is skipped by the setters;
 * the getters then return false, null or "".
 */
public class ViewUtils {

	public static void setVisible(Activity activity, int id, boolean visible) {
		// GONE rather than INVISIBLE, so hidden views also give up their layout space.
		setVisibility2(activity, id, visible ? View.VISIBLE : View.GONE);
	}

	public static boolean isVisible(Activity activity, int id) {
		View view = activity.findViewById(id);
		// INVISIBLE and GONE both count as not visible, as does a missing view.
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	public static void setVisibility2(Activity activity, int id, int visibility) {
		View view = activity.findViewById(id);
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	public static void setText2(Activity activity, int id, CharSequence text) {
		TextView view = (TextView) activity.findViewById(id);
		if (view != null) {
			view.setText(text);
		}
	}

	public static String getText2(Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		// A missing view gives an empty string, so callers can compare the result without a null
		// check.
		return view != null ? view.getText().toString() : "";
	}

	public static void setTextRes(Activity activity, int id, int resId) {
		TextView view = (TextView) activity.findViewById(id);
		if (view != null) {
			view.setText(resId);
		}
	}

	public static void setSpannableText(Activity activity, int id, CharSequence text) {
		TextView view = (TextView) activity.findViewById(id);
		if (view != null) {
			// BufferType.SPANNABLE keeps the text as a Spannable so spans can be added to it
			// afterwards.
			view.setText(text, TextView.BufferType.SPANNABLE);
		}
	}

	public static void setTextColor2(Activity activity, int id, int color) {
		TextView view = (TextView) activity.findViewById(id);
		if (view != null) {
			view.setTextColor(color);
		}
	}

	public static void setTag2(Activity activity, int id, int key, Object tag) {
		View view = activity.findViewById(id);
		if (view != null) {
			view.setTag(key, tag);
		}
	}

	public static Object getTag2(Activity activity, int id, int key) {
		View view = activity.findViewById(id);
		// The key must be a resource id, as View.setTag(int, Object) requires; a missing view
		// reads as null.
		return view != null ? view.getTag(key) : null;
	}

	public static void setSelected3(Activity activity, int id, boolean selected) {
		View view = activity.findViewById(id);
		if (view != null) {
			view.setSelected(selected);
		}
	}

	public static boolean isSelected2(Activity activity, int id) {
		View view = activity.findViewById(id);
		return view != null && view.isSelected();
	}

	public static void setEnabled2(Activity activity, int id, boolean enabled) {
		View view = activity.findViewById(id);
		if (view != null) {
			view.setEnabled(enabled);
		}
	}

	public static boolean isEnabled2(Activity activity, int id) {
		View view = activity.findViewById(id);
		return view != null && view.isEnabled();
	}

	public static void setClickable2(Activity activity, int id, boolean clickable) {
		View view = activity.findViewById(id);
		if (view != null) {
			view.setClickable(clickable);
		}
	}

	/**
	 * Drawable resource ids for the four sides; 0 removes that side's drawable.
	 */
	public static void setDrawables(Activity activity, int id, int left, int top, int right, int bottom) {
		TextView view = (TextView) activity.findViewById(id);
		if (view != null) {
			// Each drawable's intrinsic size is used as its bounds.
			view.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		}
	}

	/**
	 * The image's drawable shows the enabled or disabled look through its state list.
	 */
	public static void setImageResource2(Activity activity, int id, boolean enabled) {
		ImageView view = (ImageView) activity.findViewById(id);
		if (view != null) {
			// Only the enabled state changes; the image resource itself is left as it is.
			view.setEnabled(enabled);
		}
	}

	public static void moveCursorToEnd(EditText editText) {
		if (editText != null) {
			// Setting the selection to the text length puts the caret after the last character,
			// e.g. 5 for "hello".
			editText.setSelection(editText.getText().length());
		}
	}

	/**
	 * Like moveCursorToEnd, through the Editable itself, so it also holds while spans are set.
	 */
	public static void moveSpannableCursorToEnd(EditText editText) {
		if (editText != null) {
			Editable text = editText.getText();
			Selection.setSelection(text, text.length());
		}
	}

	public static void hideKeyboard(Activity activity) {
		// The window token comes from the focused view; with nothing focused no keyboard is
		// hidden.
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}
}
