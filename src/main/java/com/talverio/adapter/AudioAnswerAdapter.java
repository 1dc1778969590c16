/*
 * Lists recorded audio answers as rows with a speaker icon and a duration, and plays a row's
 * recording on tap through the shared AudioPlayer singleton. The click listener reads the row
 * index that convert stores in the view tag, toggles playback, then forwards the tap to the
 * caller's callback. A long press stops playback before forwarding. The player reports its state
 * through the PlayStateListener passed to play, which starts or resets the single
 * AnimationDrawable held by the adapter. resetAnimation rebinds every row, and convert puts the
 * static icon back, which is how a finished animation disappears.
 */
package com.talverio.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.bean.BaseAnswer;
import com.talverio.listener.ItemClickListener;
import com.talverio.util.AppUtils;
import com.talverio.util.AudioPlayer;

import java.util.List;

/**
 * @desc 音频回答
 */
public class AudioAnswerAdapter extends BaseListAdapter<BaseAnswer.Audio_correct> {
    private Context context2;
    /**
     * Only one animation is tracked at a time, matching the one player instance; it is null
     * whenever nothing is animating.
     */
    private AnimationDrawable playingAnimation;

    private ItemClickListener clickCallback;
    private ItemClickListener longClickCallback;

    public AudioAnswerAdapter(Context context, List<BaseAnswer.Audio_correct> items, ItemClickListener clickCallback, ItemClickListener longClickCallback) {
        super(context, items, R.layout.list_item_user_audio);
        this.context2 = context;
        this.clickCallback = clickCallback;
        this.longClickCallback = longClickCallback;
        init();
    }

    private void init() {
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The index comes from the tag set in convert; a view without that tag would fail the
            // Integer unboxing here.
            int pos = (Integer) v.getTag(R.id.tag_index);
            BaseAnswer.Audio_correct audio_correct = AppUtils.getItem(items, pos);

            // tapping toggles playback of the recording
            if (audio_correct != null && AppUtils.isHttpUrl(audio_correct.getUrl())) {
                // Playback is global, so a tap on any row while another recording plays only stops
                // it; a second tap is needed to start the new one.
                if (isAudioPlaying()) {
                    stopAudio();
                } else {
                    ImageView imageView = (ImageView) v.findViewById(R.id.voice_image);
                    playAudio(audio_correct.getUrl(), imageView);
                }
            }

            // The callback runs even when the URL is not HTTP or no item was found, so the caller
            // sees every tap.
            if (clickCallback != null) {
                clickCallback.onItemClick(v, (Integer) v.getTag(R.id.tag_index));
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (isAudioPlaying()) {
                stopAudio();
            }
            // The long press counts as consumed only when a callback exists; otherwise false lets
            // the view's normal handling continue.
            if (longClickCallback != null) {
                longClickCallback.onItemClick(v, (Integer) v.getTag(R.id.tag_index));
                return true;
            }

            return false;
        }
    };

    @Override
    public void convert(ViewHolder viewHolder, BaseAnswer.Audio_correct audio_correct, int position) {
        View voice_layout = viewHolder.findView(R.id.voice_layout);
        voice_layout.setTag(R.id.tag_index, position);
        voice_layout.setOnClickListener(clickListener);
        voice_layout.setOnLongClickListener(longClickListener);

        ImageView imageView = viewHolder.findView(R.id.voice_image);
        // Every bind resets the icon to the static frame, which clears any animation left on a
        // recycled row; the duration is then shown with two apostrophes, so 12 reads 12''.
        imageView.setImageResource(R.drawable.icon_student_yuyin_03);
        ((TextView) viewHolder.findView(R.id.voice_name)).setText(audio_correct.getDuration() + "''");
    }

    private boolean isAudioPlaying() {
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        return audioPlayer.isPlaying();
    }

    /**
     * The listener fires as the player changes state: true starts the animation on this row's
     * icon, false resets it.
     */
    public void playAudio(String url, final ImageView imageView) {
        AudioPlayer.getInstance().play(url, new AudioPlayer.PlayStateListener() {

            @Override
            public void onStateChanged(boolean isPlaying) {
                if (isPlaying) {
                    startAnimation(imageView);
                } else {
                    resetAnimation();
                }
            }

        });
    }

    public void stopAudio() {
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        audioPlayer.release();
        // The animation is reset directly as well, without waiting for the player's listener.
        resetAnimation();
    }

    private void resetAnimation() {
        if (playingAnimation != null) {
            if (playingAnimation.isRunning()) {
                playingAnimation.stop();
            }
            // Clearing the reference makes the next startAnimation load the animated drawable
            // again, on whichever row plays next.
            playingAnimation = null;
        }
        // Rebinding all rows lets convert restore the static icon on the row that was animating.
        notifyDataSetChanged();
    }

    private void startAnimation(ImageView imageView) {
        if (playingAnimation == null) {
            // The drawable loaded here must be an AnimationDrawable or the cast below throws;
            // setOneShot(false) makes it loop until it is reset.
            imageView.setImageResource(R.drawable.question_answer_play_list);
            playingAnimation = (AnimationDrawable) imageView.getDrawable();
            playingAnimation.setOneShot(false);
        }
        // The isRunning check keeps repeated playing notifications from restarting the animation.
        if (!playingAnimation.isRunning()) {
            playingAnimation.start();
        }
    }


}
