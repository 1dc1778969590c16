/*
 * Shows voice comments as rows with a play icon and a duration such as 12''. Tapping a row with an
 * http URL toggles the shared AudioPlayer singleton: it stops whatever is playing, or else starts
 * this URL and animates the row's icon. The click is then passed to the outer listener. The single
 * playingAnimation field, along with the player's play-state callback, ties one row's animation to
 * the player. Resetting calls notifyDataSetChanged so convert puts the static icon back on every
 * row.
 */
package com.talverio.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.listener.ItemClickListener;
import com.talverio.util.AppUtils;
import com.talverio.util.AudioPlayer;
import com.talverio.util.AudioPlayer.PlayStateListener;

import java.util.List;

public class VoiceCommentAdapter extends BaseListAdapter<VoiceCommentAdapter.VoiceItem>
{

	private Context context;

	private ItemClickListener clickListener;
	private ItemClickListener longClickListener;
	/**
	 * Holds at most one running animation; it is cleared in resetPlayState so the next play builds
	 * a fresh one.
	 */
	private AnimationDrawable playingAnimation;

	public void setLongClickListener(ItemClickListener longClickListener)
	{
		this.longClickListener = longClickListener;
	}

	public VoiceCommentAdapter(Context context, List<VoiceItem> items, ItemClickListener clickListener, ItemClickListener longClickListener)
	{
		super(context, items, R.layout.list_item_voice_comment);
		this.context = context;
		this.clickListener = clickListener;
		this.longClickListener = longClickListener;
		setup();
	}

	private void setup()
	{
	}

	private View.OnClickListener itemClickHandler = new View.OnClickListener()
	{

		@Override
		public void onClick(View view)
		{
			// Reads the tag_index that convert sets on the row, so the handler works for recycled
			// views.
			int position = ((Integer) view.getTag(R.id.tag_index)).intValue();
			VoiceItem item = AppUtils.getItem(items, position);
			if (item != null && AppUtils.isHttpUrl(item.getUrl()))
			{
				// The player is shared across rows, so tapping any playable row while audio is
				// playing only stops it and does not start the tapped one.
				if (isAudioPlaying())
				{
					stopVoice();
				}
				else
				{
					ImageView imageView = (ImageView) view.findViewById(R.id.voice_image);
					playVoice(item.getUrl(), imageView);
				}
			}
			// Forwarded on every tap, including rows without an http URL or a missing item.
			if (clickListener != null)
			{
				clickListener.onItemClick(view, (Integer) view.getTag(R.id.tag_index));
			}
		}

	};

	private View.OnLongClickListener itemLongClickHandler = new View.OnLongClickListener()
	{

		@Override
		public boolean onLongClick(View v)
		{
			// A long press always stops playback first, whether or not a long-click listener is
			// set.
			if (isAudioPlaying())
			{
				stopVoice();
			}

			boolean result = false;
			if (longClickListener != null)
			{
				longClickListener.onItemClick(v, (Integer) v.getTag(R.id.tag_index));
				result = true;
			}

			// True only when a listener handled it, so without one the long press is not consumed.
			return result;
		}
	};

	private boolean isAudioPlaying()
	{
		AudioPlayer player = AudioPlayer.getInstance();
		return player.isPlaying();
	}

	@Override
	public void convert(final ViewHolder holder, VoiceItem item, int position)
	{

		final View voiceLayout = holder.findView(R.id.voice_layout);
		// Position and handlers are set again at each bind, so the handlers always see the row's
		// current index.
		voiceLayout.setTag(R.id.tag_index, Integer.valueOf(position));
		voiceLayout.setOnClickListener(itemClickHandler);
		voiceLayout.setOnLongClickListener(itemLongClickHandler);
		final ImageView voiceImage = (ImageView) holder.findView(R.id.voice_image);
		// Setting this at each bind drops the animated drawable on rebound rows; resetPlayState
		// relies on this through notifyDataSetChanged.
		voiceImage.setImageResource(R.drawable.question_play_selector);
		TextView voiceName = (TextView) holder.findView(R.id.voice_name);
		String durationStr = item.getDuration() + "''";
		voiceName.setText(durationStr);

		
	}

	/**
	 * Starts the animation when the player reports that it is playing, and resets all rows when it
	 * reports that it has stopped.
	 */
	public void playVoice(String audioUrl, final ImageView stateImage)
	{
		AudioPlayer player = AudioPlayer.getInstance();
		player.play(audioUrl, new PlayStateListener()
		{
			@Override
			public void onStateChanged(boolean isPlaying)
			{
				if (isPlaying)
				{
					startAnimation(stateImage);
				}
				else
				{
					resetPlayState();
				}
			}
		});
	}

	public void stopVoice()
	{
		// Releases the shared player, then clears the animation and rebinds the rows.
		AudioPlayer.getInstance().release();
		resetPlayState();
	}

	private void resetPlayState()
	{
		if (playingAnimation != null)
		{
			if (playingAnimation.isRunning())
				playingAnimation.stop();
			playingAnimation = null;
		}
		notifyDataSetChanged();
	}

	private void startAnimation(ImageView stateImage)
	{
		if (playingAnimation == null)
		{
			// The play_list drawable is cast to AnimationDrawable and set to loop until
			// resetPlayState stops it.
			stateImage.setImageResource(R.drawable.play_list);
			playingAnimation = (AnimationDrawable) stateImage.getDrawable();
			playingAnimation.setOneShot(false);
		}

		if (!playingAnimation.isRunning())
			playingAnimation.start();
	}

	public static class VoiceItem
	{
		private int duration;
		private String localPath;
		private String url;

		public void setDuration(int duration)
		{
			this.duration = duration;
		}

		public int getDuration()
		{
			return this.duration;
		}

		public void setLocalPath(String localPath)
		{
			this.localPath = localPath;
		}

		public void setUrl(String url)
		{
			this.url = url;
		}

		public String getUrl()
		{
			return this.url;
		}
	}
}
