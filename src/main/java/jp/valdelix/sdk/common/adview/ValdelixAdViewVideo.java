/*
 * Self-contained video player laid over the activity. The constructor builds the video surface,
 * the error text and three controls, wires the player callbacks, adds itself to the content view
 * and starts loading the movie. Playback state lives in playing, soundOn and mediaPlayer. Every
 * change goes through applySound, which sets the volume, redraws the controls and turns changes of
 * playing-with-sound into container events, so those events fire only on a real change. close and
 * closeWithoutCallback both stop playback and detach the view, but only close reports OnClosed.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.StorageFileManager;

/**
 * 動画広告を再生するView
 * It covers the activity's content and plays the movie named by the movie_url parameter of the
 * video query, from the file ValdelixAdViewOwn downloaded when there is one, else from the
 * network. Its controls (back, play/stop, sound on/off) use the player images ValdelixAdViewOwn
 * downloads. The container hears onSoundUseStarted while the movie plays with sound,
 * onSoundUseFinished when that ends, onMovieFinished at the end of the movie and OnClosed when the
 * back control closes the view.
 */
public class ValdelixAdViewVideo extends RelativeLayout {

	/**
	 * May be null; every use checks it first.
	 */
	private final ValdelixListenerContainer _container;

	private final VideoView videoView;
	private final TextView playButton;
	private final TextView soundButton;
	private final TextView errorText;

	/**
	 * Null until the player is prepared and again after a close, so the volume is only set while a
	 * prepared player exists.
	 */
	private MediaPlayer mediaPlayer = null;
	private boolean playing = false;
	private boolean soundOn = true;
	/**
	 * The last state reported to the container, so applySound fires an event only when the
	 * combination of playing and sound on changes.
	 */
	private boolean soundInUse = false;

	public ValdelixAdViewVideo(Activity activity, ValdelixListenerContainer container, SdkType type, String videoQuery, final boolean autoPlay) {
		super(activity);
		_container = container;
		setBackgroundColor(Color.BLACK);
		// Touches stay in the player instead of reaching the game below it.
		setClickable(true);

		videoView = new VideoView(activity);
		RelativeLayout.LayoutParams videoLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		videoLp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		addView(videoView, videoLp);

		errorText = new TextView(activity);
		errorText.setText(ValdelixAdViewOwn.VIDEO_AD_UI_ERROR_TEXT);
		errorText.setTextColor(Color.WHITE);
		errorText.setGravity(Gravity.CENTER);
		errorText.setVisibility(View.GONE);
		addView(errorText, rule(RelativeLayout.CENTER_IN_PARENT));

		// Play sits in the middle, sound at the bottom right and back at the top left.
		playButton = control(activity, RelativeLayout.CENTER_IN_PARENT);
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playing) {
					pause();
				} else {
					play();
				}
			}
		});
		soundButton = control(activity, RelativeLayout.ALIGN_PARENT_BOTTOM);
		((RelativeLayout.LayoutParams) soundButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		soundButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				soundOn = !soundOn;
				applySound();
			}
		});
		TextView backButton = control(activity, RelativeLayout.ALIGN_PARENT_TOP);
		// The back image is set once, while the play and sound images follow the state in
		// showControls.
		setImage(backButton, ValdelixAdViewOwn.VIDEO_AD_UI_URL_BACK, "Back");
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		// Draws the play and sound controls before the player is ready, so they show during
		// loading.
		showControls();

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Kept so applySound can change the volume; a sound setting chosen before
				// preparing takes effect now.
				mediaPlayer = mp;
				applySound();
				// Without autoPlay the movie waits for the play control.
				if (autoPlay) {
					play();
				}
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Playback is marked stopped before the container is told, so sound-use-finished
				// is reported ahead of movie-finished.
				playing = false;
				showControls();
				applySound();
				if (_container != null) {
					_container.OnMovieFinished();
				}
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				LogUtils.debug("### ValdelixAdViewVideo: error " + what + "/" + extra);
				showError();
				// Returning true marks the error as handled, so the player does not go on to call
				// the completion listener and no movie-finished is reported.
				return true;
			}
		});

		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Added before the movie is resolved, so a query without a movie still shows the error
		// text over the content.
		content.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		String movieUrl = getMovieUrl(videoQuery);
		if (movieUrl == null) {
			showError();
			return;
		}
		// Example: a movie url ending in /ads/m.mp4 maps to the cache dir plus /movie/m.mp4, since
		// the cut keeps the last slash.
		String file = StorageFileManager.getCacheDirPath() + "/movie" + movieUrl.substring(movieUrl.lastIndexOf("/"));
		// Plays the downloaded copy when ValdelixAdViewOwn reports the movie data as present, and
		// streams the url otherwise.
		if (ValdelixAdViewOwn.isMovieData(movieUrl)) {
			LogUtils.debug("### ValdelixAdViewVideo: play file " + file);
			videoView.setVideoURI(Uri.fromFile(new File(file)));
		} else {
			LogUtils.debug("### ValdelixAdViewVideo: play url " + movieUrl);
			videoView.setVideoURI(Uri.parse(movieUrl));
		}
	}

	/**
	 * The decoded movie_url parameter of the query, or null when it has none.
	 */
	private static String getMovieUrl(String videoQuery) {
		if (videoQuery == null) {
			return null;
		}
		// Example: "id=3&movie_url=a%2Fm.mp4" gives "a/m.mp4". An empty movie_url= is skipped, the
		// first non-empty one wins, and a decode failure moves on to the next parameter.
		for (String param : videoQuery.split("&")) {
			if (param.startsWith("movie_url=") && param.length() > "movie_url=".length()) {
				try {
					return URLDecoder.decode(param.substring("movie_url=".length()), "utf-8");
				} catch (UnsupportedEncodingException e) {
					LogUtils.printStackTrace(e);
				}
			}
		}
		return null;
	}

	private static RelativeLayout.LayoutParams rule(int verb) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(verb, RelativeLayout.TRUE);
		return lp;
	}

	private TextView control(Activity activity, int verb) {
		TextView button = new TextView(activity);
		button.setTextColor(Color.WHITE);
		// Padding of 24 pixels on every side enlarges the touch area around the image or label.
		button.setPadding(24, 24, 24, 24);
		addView(button, rule(verb));
		return button;
	}

	/**
	 * Shows the downloaded player image, or the label while the image is not there.
	 */
	private static void setImage(TextView button, String part, String label) {
		// decodeFile gives null when the image has not been downloaded or cannot be read, which
		// selects the label.
		Bitmap bitmap = BitmapFactory.decodeFile(StorageFileManager.getCacheDirPath() + "/" + part);
		if (bitmap != null) {
			// The label is cleared so only the image shows.
			button.setText("");
			button.setBackground(new BitmapDrawable(button.getResources(), bitmap));
		} else {
			button.setText(label);
			button.setBackground(null);
		}
	}

	private void showControls() {
		if (playing) {
			setImage(playButton, ValdelixAdViewOwn.VIDEO_AD_UI_URL_STOP, "Stop");
		} else {
			setImage(playButton, ValdelixAdViewOwn.VIDEO_AD_UI_URL_PLAY, "Play");
		}
		if (soundOn) {
			setImage(soundButton, ValdelixAdViewOwn.VIDEO_AD_UI_URL_SOUND_ON, "Sound On");
		} else {
			setImage(soundButton, ValdelixAdViewOwn.VIDEO_AD_UI_URL_SOUND_OFF, "Sound Off");
		}
	}

	private void showError() {
		// Ends any sound use and hides the movie and its play and sound controls; the back control
		// stays, so the view can still be closed.
		playing = false;
		applySound();
		videoView.setVisibility(View.GONE);
		playButton.setVisibility(View.GONE);
		soundButton.setVisibility(View.GONE);
		errorText.setVisibility(View.VISIBLE);
	}

	private void play() {
		// The flag is set before applySound, so applySound sees the new state and can report the
		// start of sound use.
		playing = true;
		videoView.start();
		applySound();
	}

	private void pause() {
		playing = false;
		videoView.pause();
		applySound();
	}

	/**
	 * Sets the volume, updates the controls and tells the container when the use of sound
	 * starts or ends.
	 */
	private void applySound() {
		if (mediaPlayer != null) {
			// Muting sets the volume to 0 rather than pausing, so the movie keeps playing
			// silently.
			float volume = soundOn ? 1.0f : 0.0f;
			try {
				mediaPlayer.setVolume(volume, volume);
			} catch (IllegalStateException e) {
				LogUtils.printStackTrace(e);
			}
		}
		showControls();
		boolean inUse = playing && soundOn;
		// No event is sent without a container or when the state has not changed. Example: playing
		// with sound on reports started, turning sound off then reports finished, and pausing
		// while muted reports nothing.
		if (inUse == soundInUse || _container == null) {
			soundInUse = inUse;
			return;
		}
		soundInUse = inUse;
		if (inUse) {
			_container.OnSoundUseStarted();
		} else {
			_container.OnSoundUseFinished();
		}
	}

	/**
	 * Stops the movie and removes the view, then tells the container it was closed.
	 */
	public void close() {
		closeWithoutCallback();
		if (_container != null) {
			_container.OnClosed();
		}
	}

	/**
	 * Stops the movie and removes the view without telling the container of the close.
	 */
	public void closeWithoutCallback() {
		// playing is cleared and mediaPlayer dropped before applySound. A movie playing with sound
		// therefore still reports sound-use-finished on this path, and the volume call is skipped.
		playing = false;
		videoView.stopPlayback();
		mediaPlayer = null;
		applySound();
		// A second call finds no parent and the sound already off, so it only stops playback
		// again.
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.removeView(this);
		}
	}
}
