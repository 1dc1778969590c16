/*
 * Stand-in for the image picker screen of the "multi-image-selector" library (me.nereo), which no registry
 * serves; written from the app's calls, with its views built in code (no resources). It lists the
 * device's images (or videos with "video_mode") from MediaStore, newest first, lets the user pick up to
 * "max_select_count" of them ("select_count_mode" 1 = many, 0 = one), starting from "default_list", and
 * returns the chosen paths in "select_result". With "show_camera" the first cell takes a new photo
 * (video); its path comes back first in "select_result", with "camera_result" true. "show_index_mode"
 * numbers the chosen cells. Needs a manifest entry, and for the camera a FileProvider with authority
 * <package>.fileprovider covering getExternalFilesDir(Pictures).
 */
package me.nereo.multi_image_selector;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class MultiImageSelectorActivity extends Activity {

	private static final String EXTRA_SELECT_COUNT = "max_select_count";
	private static final String EXTRA_SELECT_MODE = "select_count_mode";
	private static final String EXTRA_SHOW_CAMERA = "show_camera";
	private static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";
	private static final String EXTRA_VIDEO_MODE = "video_mode";
	private static final String EXTRA_SHOW_INDEX = "show_index_mode";
	private static final String EXTRA_RESULT = "select_result";
	private static final String EXTRA_CAMERA_RESULT = "camera_result";
	private static final int MODE_MULTI = 1;

	private static final int REQUEST_CAMERA = 100;
	private static final int REQUEST_PERMISSION = 101;
	private static final int COLUMNS = 3;

	private int maxCount;
	private boolean multiMode;
	private boolean showCamera;
	private boolean videoMode;
	private boolean showIndex;
	private final ArrayList<String> selected = new ArrayList<>();
	private final ArrayList<String> items = new ArrayList<>();
	private File cameraFile;
	private Button doneButton;
	private BaseAdapter adapter;
	private int cellSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		maxCount = intent.getIntExtra(EXTRA_SELECT_COUNT, 9);
		multiMode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI) == MODE_MULTI;
		showCamera = intent.getBooleanExtra(EXTRA_SHOW_CAMERA, true);
		videoMode = intent.getBooleanExtra(EXTRA_VIDEO_MODE, false);
		showIndex = intent.getBooleanExtra(EXTRA_SHOW_INDEX, false);
		ArrayList<String> defaults = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
		if (defaults != null && multiMode) {
			selected.addAll(defaults);
		}
		if (savedInstanceState != null && savedInstanceState.getString("camera_file") != null) {
			cameraFile = new File(savedInstanceState.getString("camera_file"));
		}
		cellSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
		setContentView(buildViews());
		updateDoneButton();

		String permission = readPermission();
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{permission}, REQUEST_PERMISSION);
		} else {
			loadItems();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (cameraFile != null) {
			outState.putString("camera_file", cameraFile.getAbsolutePath());
		}
	}

	private String readPermission() {
		if (Build.VERSION.SDK_INT >= 33) {
			return videoMode ? "android.permission.READ_MEDIA_VIDEO" : "android.permission.READ_MEDIA_IMAGES";
		}
		return Manifest.permission.READ_EXTERNAL_STORAGE;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_PERMISSION) {
			loadItems();
		}
	}

	private View buildViews() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);

		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(Color.DKGRAY);
		TextView title = new TextView(this);
		title.setText(videoMode ? "选择视频" : "选择图片");
		title.setTextColor(Color.WHITE);
		title.setTextSize(18);
		title.setPadding(cellSize / 8, 0, 0, 0);
		bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		doneButton = new Button(this);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWith(new ArrayList<>(selected), false);
			}
		});
		bar.addView(doneButton);
		root.addView(bar);

		// Every image or video goes into one grid. There is no list for switching between image
		// folders, unlike the library's picker, which lets the user narrow the grid to one album.
		GridView grid = new GridView(this);
		grid.setNumColumns(COLUMNS);
		adapter = new GridAdapter();
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = (String) adapter.getItem(position);
				if (path == null) {
					openCamera();
				} else {
					toggle(path);
				}
			}
		});
		root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		return root;
	}

	/** Reads the image (video) paths from MediaStore, newest first. */
	private void loadItems() {
		items.clear();
		Uri uri = videoMode ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
				: MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = {MediaStore.MediaColumns.DATA};
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, projection, null, null,
					MediaStore.MediaColumns.DATE_ADDED + " DESC");
			while (cursor != null && cursor.moveToNext()) {
				String path = cursor.getString(0);
				if (path != null && new File(path).exists()) {
					items.add(path);
				}
			}
		} catch (SecurityException e) {
			Toast.makeText(this, "没有读取存储的权限", Toast.LENGTH_SHORT).show();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void toggle(String path) {
		if (!multiMode) {
			ArrayList<String> result = new ArrayList<>();
			result.add(path);
			finishWith(result, false);
			return;
		}
		if (selected.contains(path)) {
			selected.remove(path);
		} else if (selected.size() >= maxCount) {
			Toast.makeText(this, "最多只能选择" + maxCount + "个", Toast.LENGTH_SHORT).show();
			return;
		} else {
			selected.add(path);
		}
		updateDoneButton();
		adapter.notifyDataSetChanged();
	}

	private void updateDoneButton() {
		doneButton.setText(multiMode ? "完成(" + selected.size() + "/" + maxCount + ")" : "完成");
		doneButton.setEnabled(!selected.isEmpty());
	}

	private void openCamera() {
		if (multiMode && selected.size() >= maxCount) {
			Toast.makeText(this, "最多只能选择" + maxCount + "个", Toast.LENGTH_SHORT).show();
			return;
		}
		File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			Toast.makeText(this, "存储不可用", Toast.LENGTH_SHORT).show();
			return;
		}
		dir.mkdirs();
		cameraFile = new File(dir, (videoMode ? "VID_" : "IMG_") + System.currentTimeMillis()
				+ (videoMode ? ".mp4" : ".jpg"));
		Intent intent = new Intent(videoMode ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
		Uri output;
		if (Build.VERSION.SDK_INT >= 24) {
			output = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			output = Uri.fromFile(cameraFile);
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		try {
			startActivityForResult(intent, REQUEST_CAMERA);
		} catch (Exception e) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CAMERA || cameraFile == null) {
			return;
		}
		if (resultCode == RESULT_OK && cameraFile.length() > 0) {
			// The new shot comes first, then what was already chosen.
			ArrayList<String> result = new ArrayList<>();
			result.add(cameraFile.getAbsolutePath());
			result.addAll(selected);
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(cameraFile)));
			finishWith(result, true);
		} else if (cameraFile.exists()) {
			cameraFile.delete();
		}
	}

	private void finishWith(ArrayList<String> paths, boolean fromCamera) {
		Intent data = new Intent();
		data.putStringArrayListExtra(EXTRA_RESULT, paths);
		data.putExtra(EXTRA_CAMERA_RESULT, fromCamera);
		setResult(RESULT_OK, data);
		finish();
	}

	private class GridAdapter extends BaseAdapter {

		private int cameraCells() {
			return showCamera ? 1 : 0;
		}

		@Override
		public int getCount() {
			return items.size() + cameraCells();
		}

		/** null for the camera cell. */
		@Override
		public Object getItem(int position) {
			return position < cameraCells() ? null : items.get(position - cameraCells());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FrameLayout cell = (FrameLayout) convertView;
			if (cell == null) {
				cell = new FrameLayout(MultiImageSelectorActivity.this);
				cell.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
				ImageView image = new ImageView(MultiImageSelectorActivity.this);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				cell.addView(image, new FrameLayout.LayoutParams(cellSize, cellSize));
				TextView label = new TextView(MultiImageSelectorActivity.this);
				label.setGravity(Gravity.CENTER);
				label.setTextColor(Color.WHITE);
				cell.addView(label, new FrameLayout.LayoutParams(cellSize, cellSize));
			}
			ImageView image = (ImageView) cell.getChildAt(0);
			TextView label = (TextView) cell.getChildAt(1);
			String path = (String) getItem(position);
			image.setImageDrawable(null);
			image.setBackgroundColor(Color.GRAY);
			if (path == null) {
				label.setText(videoMode ? "录像" : "拍照");
				label.setBackgroundColor(Color.TRANSPARENT);
				return cell;
			}
			if (!videoMode) {
				Picasso.with(MultiImageSelectorActivity.this).load(new File(path))
						.resize(cellSize, cellSize).centerCrop().into(image);
			}
			int index = selected.indexOf(path);
			String name = videoMode ? new File(path).getName() : "";
			if (index < 0) {
				label.setText(name);
				label.setBackgroundColor(Color.TRANSPARENT);
			} else {
				label.setText(showIndex ? String.valueOf(index + 1) : "✓" + (name.isEmpty() ? "" : "\n" + name));
				label.setBackgroundColor(0x80000000);
			}
			return cell;
		}
	}
}
