/*
 * Static Android helpers shared across the app: status-bar styling, small string and list checks,
 * Holo-themed confirmation dialogs that report the user's choice through the two listener
 * interfaces, colour parsing, copying a bean through JSON, date stamping, opening a local file in
 * another app, and reading the Android ID. The methods keep no state between calls. Each call
 * builds what it needs and either returns it or shows it at once. The dialog helpers that call
 * show() need a context that can host a window, and they must run on the UI thread.
 */
package com.talverio.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.talverio.R;
import com.talverio.download.ExpandFileItem;
import com.talverio.bean.ImageCard;
import com.talverio.view.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * NewApi lint is silenced for the whole class, and runtime Build.VERSION checks guard the newer
 * window calls such as setStatusBarColor.
 */
@SuppressLint("NewApi")
public class AppUtils {
	/**
	 * A plain builder on the caller's context, with no theme wrapper. FileUtils.showDeleteConfirm
	 * builds its dialog with it.
	 */
	public static AlertDialog.Builder newAlertDialogBuilder(Context context) {
		return new AlertDialog.Builder(context);
	}

	// 内容延伸到状态栏下方，并设置状态栏颜色
	public static void setStatusBarColor2(Activity mActivity, int color) {
        // Below KitKat neither branch runs, so the call does nothing there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	mActivity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        	// Here color is a colour resource id resolved through getResources, not an ARGB value.
        	mActivity.getWindow().setStatusBarColor(
        			mActivity.getResources().getColor(color));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	// On KitKat the fallback makes the status bar translucent and hands the same color
        	// argument to StatusBarTint.
        	StatusBarTint tintManager = new StatusBarTint(mActivity);
        	tintManager.setTranslucent(true);
        	tintManager.setTintColor(color);
        }
	}

	public static void setTransparentStatusBar(Activity activity) {
		// Passes the system transparent colour resource id, so on Lollipop and later the content
		// drawn under the bar shows through.
		setStatusBarColor2(activity, android.R.color.transparent);
	}

	public static boolean isHttpUrl(String url) {
		return !TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"));
	}

	public static boolean hasText(String str) {
		return !TextUtils.isEmpty(str);
	}
	
	/**
	 * Callback for the confirm dialogs: true when OK is pressed and false when Cancel is pressed.
	 */
	public static interface OnConfirmListener {
		public void onConfirm(boolean confirmed);
	}

	/**
	 * Callback for showThreeButtonDialog: (false, true) for the custom positive button, (true,
	 * false) for the neutral OK button, and (false, false) for Cancel.
	 */
	public static interface OnChoiceListener {
		public void onChoice(boolean b1, boolean b2);
	}


	/**
	 * Never returns null. A null or empty input gives an empty list, and null cards or cards with
	 * empty paths are skipped while the order is kept.
	 */
	public static ArrayList<String> getImagePaths(ArrayList<ImageCard> imageCards) {
		ArrayList<String> paths = new ArrayList<String>();
		if (imageCards != null && !imageCards.isEmpty()) {
			for (ImageCard ic : imageCards) {
				if (ic != null && !TextUtils.isEmpty(ic.path)) {
					paths.add(ic.path);
				}
			}
		}
		return paths;
	}

	/**
	 * Same filtering as getImagePaths, applied to each item's local path.
	 */
	public static ArrayList<String> getItemPaths(ArrayList<ExpandFileItem> items) {
		ArrayList<String> paths = new ArrayList<String>();
		if (items != null && !items.isEmpty()) {
			for (ExpandFileItem eFile : items) {
				if (eFile != null && !TextUtils.isEmpty(eFile.getLocalPath())) {
					paths.add(eFile.getLocalPath());
				}
			}
		}
		return paths;
	}

	/**
	 * The Holo Light wrapper keeps the dialog's look the same whatever the calling activity's
	 * theme is. Each button dismisses before it calls the listener. Closing the dialog with back
	 * or an outside touch (when cancelable) calls no listener.
	 */
	public static void showConfirmDialog(Context context, int titleRes, int msgRes, boolean cancelable, final OnConfirmListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_DialogWhenLarge));
		builder.setTitle(titleRes);
		builder.setMessage(msgRes);
		builder.setCancelable(cancelable);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (listener != null) {
					listener.onConfirm(true);
				}
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (listener != null) {
					listener.onConfirm(false);
				}
			}
		});

		builder.create().show();
	}

	/**
	 * Same dialog as the overload above, but the message is passed as text. The parameter msgRes
	 * holds the string itself.
	 */
	public static void showConfirmDialog(Context context, int titleRes, String msgRes, boolean cancelable, final OnConfirmListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_DialogWhenLarge));
		builder.setTitle(titleRes);
		builder.setMessage(msgRes);
		builder.setCancelable(cancelable);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (listener != null) {
					listener.onConfirm(true);
				}
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (listener != null) {
					listener.onConfirm(false);
				}
			}
		});

		builder.create().show();
	}

	/**
	 * The positive button takes its label from the positiveMsg resource, the neutral button uses
	 * the system OK label, and the negative button uses Cancel.
	 */
	public static void showThreeButtonDialog(Context context, int titleRes, SpannableStringBuilder msg, int positiveMsg, boolean cancelable, final OnChoiceListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_DialogWhenLarge));
		builder.setTitle(titleRes);
		builder.setMessage(msg);
		builder.setCancelable(cancelable);

		builder.setPositiveButton(positiveMsg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (listener != null) {
					listener.onChoice(false, true);
				}
			}
		});

		builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (listener != null) {
					listener.onChoice(true, false);
				}
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (listener != null) {
					listener.onChoice(false, false);
				}
			}
		});

		builder.create().show();
	}

	/**
	 * Returns the dialog without showing it, so the caller decides when to show it. It has only an
	 * OK button, so onConfirm(false) is never sent from here.
	 */
	public static AlertDialog createConfirmDialog(Context context, int titleRes, SpannableStringBuilder ssb, boolean cancelable, final OnConfirmListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_DialogWhenLarge));
		builder.setTitle(titleRes);
		builder.setMessage(ssb);
		builder.setCancelable(cancelable);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (listener != null) {
					listener.onConfirm(true);
				}
			}
		});

		return builder.create();
	}

	/**
	 * Example: "45%" gives "45". Any text without a trailing %, including null, gives "" rather
	 * than the input.
	 */
	public static String stripPercent(String text) {
		if (!TextUtils.isEmpty(text) && text.endsWith("%")) {
			return text.substring(0, text.length() - 1);
		}
		return "";
	}

	/**
	 * Example: 30 gives "30''", a number followed by two single quotes.
	 */
	public static String formatQuoteSuffix(int seconds) {
		return String.valueOf(seconds) + "''";
	}

	/**
	 * Input that cannot be parsed leaves the result as black after the stack trace is printed.
	 */
	public static int parseColor(String colorText) {
		int color = Color.BLACK;
		try {
			color = Color.parseColor(colorText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return color;
	}

	/**
	 * Returns null for a null list or an out-of-range position; for example, with size 3, position
	 * 3 or -1 gives null. It also returns null when the stored element is itself null.
	 */
	public static <T> T getItem(List<T> list, int position, Class<T> clazz) {
		if (list != null && !list.isEmpty() && position >= 0 && position < list.size()) {
			return list.get(position);
		}
		return null;
	}

	/**
	 * The same bounds-checked lookup without the class argument.
	 */
	public static <T> T getItem(List<T> list, int position) {
		if (list != null && !list.isEmpty() && position >= 0 && position < list.size()) {
			return list.get(position);
		}
		return null;
	}

	/**
	 * Builds a new object by turning data into JSON with Gson and reading it back as clazz. Fields
	 * that Gson skips, such as transient ones, are not copied. Null input gives null.
	 */
	public static <T> T convertBean(T data, Class<T> clazz) {
		if (data != null) {
			String json = new Gson().toJson(data);
			if (!TextUtils.isEmpty(json)) {
				return new Gson().fromJson(json, clazz);
			}
		}
		return null;
	}

	public static String appendDate(String path) {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so the format adds 1. The %4d pads the year with
		// spaces, not zeros.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		StringBuilder sb = new StringBuilder();
		sb.append(path).append(" ").append(String.format("%4d-%02d-%02d", year, month + 1, day));
		return sb.toString();
	}

	public static void openFile(BaseActivity activity, File file, String mineType) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_VIEW);

        String type = MimeUtils.getMimeTypeOfFile(file);
        if (TextUtils.isEmpty(type) && !TextUtils.isEmpty(mineType)) {
        	// A value that contains a dot goes to MimeUtils.getMimeType. Any other value is looked
        	// up as a bare extension such as "pdf".
        	if (mineType.contains(".")) {
        		type = MimeUtils.getMimeType(mineType);
        	} else {
        		type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mineType);
        	}
        }
        if (TextUtils.isEmpty(type)) {
        	type = "*/*";
        	intent.addCategory(Intent.CATEGORY_BROWSABLE);
        }

        if (Build.VERSION.SDK_INT >= 24) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The authority must match the provider declared in the manifest. The file must lie
			// under that provider's configured paths, or getUriForFile throws before the try
			// below.
			Uri uri = FileProvider.getUriForFile(activity, "com.talverio.fileprovider", file);
			intent.setDataAndType(uri, type);
        } else {
		    intent.setDataAndType(Uri.fromFile(file), type);
        }

        // When no installed app handles the type, startActivity throws. The error is caught and a
        // toast is shown instead.
        try {
        	activity.startActivity(intent);
        } catch (Exception e) {
        	e.printStackTrace();
        	activity.showToast(R.string.sys_err_no_app);
        }
	}

	/**
	 * Returns "" when the lookup throws.
	 */
	public static String getAndroidId(Context Context) {
		String androidId = "";
		try {
			androidId = Settings.Secure.getString(Context.getContentResolver(),
					Settings.Secure.ANDROID_ID);

		} catch (Exception e) {
		}

		return androidId;
	}
}
