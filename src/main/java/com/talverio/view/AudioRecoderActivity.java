/*
 * A hold-to-record screen that records audio to a path supplied by the caller and returns the
 * saved file with its length in seconds. start launches it with that path and a 60-second limit.
 * initOthers requests the record permission; on denial, a dialog sends the user to app settings,
 * and onActivityResult checks again. A long press on micAction starts the recorder and the touch
 * listener handles release or cancel; the recorder's status callback then uses cancelled and the
 * seconds stored on micText to return a result, discard the file, or only reset the display.
 */
package com.talverio.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.czt.mp3recorder.f;
import com.talverio.R;
import com.talverio.bean.ResponseBean;
import com.talverio.util.AppSettings;
import com.talverio.util.AppUtils;
import com.talverio.util.AudioRecorder;
import com.talverio.util.AudioStatusNotifier;
import com.talverio.util.DateFormatUtils;
import com.talverio.util.LogUtil;
import com.talverio.util.StorageUtils;

import java.io.File;

public class AudioRecoderActivity extends BaseActivity
{
	private static final String TAG = AudioRecoderActivity.class.getSimpleName();
	private AudioRecorder recorder;
	
	private String filePath;
	private int maxDuration;
	
	private TextView micAction;
	private ImageView micImage;
	private ImageView volumeImage;
	private TextView micText;
	
	private String[] recordPermissions = {Manifest.permission.RECORD_AUDIO};
	private String[] permissions;
	{
		// This runs after recordPermissions is set because field initialisers and this block
		// execute in textual order; placed above that field, it would copy null.
		permissions = recordPermissions;
	}

	private View.OnLongClickListener longClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			LogUtil.logError("onLongClick", "onLongClick");
			// Recording starts only if the last touch seen was ACTION_DOWN, so a long press after
			// the finger lifted or was cancelled is ignored. cancelled is cleared for the new
			// take.
			if (touchAction == MotionEvent.ACTION_DOWN)
			{
				micAction.setText(R.string.audio_recoder_action_release);
				recorder.start(maxDuration);
				cancelled = false;
				return true;
			}
			return false;
		}
	};
	
	/**
	 * Written by touchListener and read by longClickListener; cancelled tells the status callback
	 * to discard the recording rather than return it.
	 */
	private int touchAction = MotionEvent.ACTION_DOWN;
	private boolean cancelled = false;
	
	View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				LogUtil.logError("mOnTouchListener", "ACTION_DOWN");
				// ACTION_DOWN is not consumed, so the view's own press handling still runs; that
				// handling fires the long-click listener.
				touchAction = MotionEvent.ACTION_DOWN;
				break;
			case MotionEvent.ACTION_UP:
				LogUtil.logError("mOnTouchListener", "ACTION_UP");
				touchAction = MotionEvent.ACTION_UP;
				// Releasing outside the button cancels: the take is deleted and the status
				// callback shows the cancel hint instead of returning a result.
				if (isOutsideView(event, v))
				{
					cancelled = true;
					micAction.setText(R.string.audio_recoder_action_press);
					recorder.deleteRecording();
					return true;
				}
				// ACTION_UP is consumed on every path, so the view's own click handling never sees
				// the release.
				if (recorder.getElapsedTime() > 0)
				{
					micAction.setText(R.string.audio_recoder_action_press);
					return true;
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				LogUtil.logError("mOnTouchListener", "ACTION_CANCEL");
				// A system cancel is handled like releasing outside the button: the recording is
				// deleted.
				touchAction = MotionEvent.ACTION_CANCEL;
				cancelled = true;
				micAction.setText(R.string.audio_recoder_action_press);
				recorder.deleteRecording();
				return true;
			default:
				break;
			}
			return false;
		}

		private boolean isOutsideView(MotionEvent event, View v)
		{
			float touchX = event.getX();
			float touchY = event.getY();
			float maxX = v.getWidth();
			float maxY = v.getHeight();
			
			LogUtil.logError("isOutterUp", "touchX:" + touchX + " touchY:" + touchY
					+ " maxX:" + maxX + " maxY:" + maxY);

			// Coordinates are relative to the view, so anything below 0 or past its width or
			// height is outside; e.g. y = -20 on a 120-pixel-tall button counts as outside.
			if (touchX < 0 || touchX > maxX || touchY < 0 || touchY > maxY)
			{
				return true; // move outside of this button
			}

			return false; // drag back on this button
		}
	};

	@Override
	protected void initView()
	{
		setContentView(R.layout.activity_audio_recoder);
	}

	@Override
	protected boolean isFullScreen()
	{
		AppUtils.setStatusBarColor2(this, R.color.audio_recoder_bg_color);
		return true;
	}

	@Override
	protected boolean handleCustomMessage(Message msg)
	{
		return false;
	}

	@Override
	protected void initData()
	{
		micImage = (ImageView) findViewById(R.id.audio_recoder_mic_image);
		volumeImage = (ImageView) findViewById(R.id.audio_recoder_volume_image);
		micText = (TextView) findViewById(R.id.audio_recoder_mic_text);
		micAction = (TextView) findViewById(R.id.audio_recoder_mic_action);
	}

	@Override
	protected void initListeners()
	{
		Intent intent = getIntent();
		
		if (intent != null)
		{
			filePath = intent.getStringExtra("KEY_STR_DATA");
			// Falls back to 60 seconds when the extra is missing. Without an intent, filePath
			// stays null and maxDuration stays 0.
			maxDuration = intent.getIntExtra("KEY_MAX_DURATION", 60);
		}
		
		recorder = new AudioRecorder(this, filePath);
		
		recorder.setOnAudioStatusUpdateListener(new AudioStatusNotifier.AudioStatusListener()
		{
			@Override
			public void onStopped()
			{
				LogUtil.logError(TAG, "onPermissionOK");
			}

			@Override
			public void onStarted()
			{
				LogUtil.logError(TAG, "onNoPermissionErr");
				// onStarted closes the screen through onBackPressed, so no result is set.
				onBackPressed();
			}

			@Override
			public void onStatusMessage(String message)
			{
				// message is used as the recorded file's path: it is returned as the result, or
				// deleted when shorter than one second.
				if (cancelled)
				{
					micText.setText("");
					showToast(R.string.audio_recoder_hint_cancel);
				}
				else
				{
					// The tag holds whole seconds from the last progress update. With no update
					// yet it is null, and only the drawables are reset.
					Object object = micText.getTag(R.id.tag_time);
					if (object != null)
					{
						int time = (Integer) object;

						// For example, 1,500 ms of recording stored 1 and is kept; 900 ms stored
						// 0, so the file is deleted and the too-short hint shown.
						if (time >= 1)
						{
							micText.setText(DateFormatUtils.formatDuration(0));
							finishWithResult(message, time);
						}
						else
						{
							micText.setText("");
							StorageUtils.deleteFileSafely(new File(message));
							showToast(R.string.audio_recoder_hint_time_not_enough);
						}
					}
				}
				micImage.getDrawable().setLevel(0);
				volumeImage.getDrawable().setLevel(0);
			}

			@Override
			public void onProgressUpdate(double db, long elapsedMillis)
			{
				// Maps the reported value onto drawable levels from 3000 upward at 90 per unit.
				// For example, 50 gives 7500 and 80 gives 10200, which is clipped to the 10000
				// drawable maximum.
				db = 3000 + 9000 * db / 100;
				int level = (int) db;
				if (level > 10000)
				{
					level = 10000;
				}
				micImage.getDrawable().setLevel(level);
				volumeImage.getDrawable().setLevel(level);
				micText.setText(DateFormatUtils.formatDuration(elapsedMillis) + "''");
				micText.setTag(R.id.tag_time, (int) (elapsedMillis / 1000));
			}
		});

		micAction.setOnLongClickListener(longClickListener);

		micAction.setOnTouchListener(touchListener);
	}

	@Override
	public void onBackPressed()
	{
		finish();
		overridePendingTransition(0, 0);
	}
	
	private void finishWithResult(String filepath, int time)
	{
		Intent intent = getIntent();
		// Reuses the launching intent, overwriting KEY_STR_DATA with the recorder's path and
		// adding the length in seconds under KEY_STR_TIME.
		intent.putExtra("KEY_STR_DATA", filepath);
		intent.putExtra("KEY_STR_TIME", time);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void initOthers()
	{
		// initRecorder runs only after the permission is granted; a denial opens
		// showPermissionDialog instead.
		requestRecordPermission();
		titleLeftText.setVisibility(View.VISIBLE);
		titleMainText.setText(R.string.audio_recoder_title);
	}

	@Override
	protected void onRequestSuccess(int requestCode, ResponseBean responseBean)
	{
		
	}

	@Override
	protected void onRequestFailure(int requestCode, ResponseBean responseBean)
	{

	}

	private void requestRecordPermission()
	{
		requestPermission(1, permissions, 
				new Runnable()
		{
			@Override
			public void run()
			{
				initRecorder();
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				showPermissionDialog();
			}
		});
	}

	private void initRecorder()
	{
		f.a(this, false);
	}

	private void showPermissionDialog()
	{
		AlertDialog.Builder builder = AppUtils.newAlertDialogBuilder(this);
		builder.setTitle(R.string.permissions_dlg_title);
		builder.setMessage(R.string.permissions_dlg_record_message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Request code 101 returns through onActivityResult, which rechecks the permission
				// and either sets up the recorder or shows this dialog again.
				AppSettings.openAppSettings(AudioRecoderActivity.this, 101);
			}
		});
		builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				finish();
			}
		});
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 101:
		{
			if (hasPermissions(permissions))
			{
				initRecorder();
			}
			else
			{
				showPermissionDialog();
			}
		}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// recorder is created in initListeners and is released here when the screen is destroyed.
		recorder.release();
	}

	public void onClick(View v)
	{
		// Both the close control and the title's left text leave without setting a result.
		switch (v.getId())
		{
		case R.id.audio_recoder_close:
			onBackPressed();
			break;
		case R.id.title_left_text:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	public static void start(BaseActivity ctx, int reqcode, String filePath)
	{
		Intent intent = new Intent(ctx, AudioRecoderActivity.class);
		intent.putExtra("KEY_STR_DATA", filePath);
		// Always asks for a 60-second limit; the result reaches the caller's onActivityResult
		// under reqcode.
		intent.putExtra("KEY_MAX_DURATION", 60);
		ctx.startActivityForResult(intent, reqcode);
	}
}
