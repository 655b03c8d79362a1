/*
 * Hosts a video ad in its own activity. onCreate checks the query and builds the player, which
 * adds itself over the content view and starts loading at once. The back key and the player's back
 * control both end in the overridden close, which stops playback without the player's OnClosed
 * call and finishes with an empty result, so the close is reported only once. onDestroy stops
 * playback again in case the activity ends some other way.
 */
package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.adview.ValdelixAdViewVideo;
import jp.valdelix.sdk.common.util.Utils;

/**
 * 動画広告を全画面で再生するActivity
 * Started by RecommendNetworkCore.openVideoActivity with the extras "requestCode", "videoQuery",
 * "sdktype" and "autoPlay". It plays the movie in a ValdelixAdViewVideo, which reports sound use
 * and the end of the movie to the listener registered under the request code, and finishes with
 * RESULT_OK: no extras when closed, "errorCode" and "description" when it cannot play, which
 * ValdelixNetwork.handleActivityResult turns into the listener's callback.
 */
public class ValdelixVideoViewActivity extends Activity {

	private ValdelixAdViewVideo videoView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Defaults to -1 when the extra is absent, and the container lookup then runs with that
		// value.
		int requestCode = intent.getIntExtra("requestCode", -1);
		String videoQuery = intent.getStringExtra("videoQuery");
		if (TextUtils.isEmpty(videoQuery)) {
			finishWithResult(new Intent().putExtra("errorCode", ErrorCode.VALDELIX_PARAMETER_ERROR.getValue())
					.putExtra("description", ErrorCode.VALDELIX_PARAMETER_ERROR.getMessage()));
			return;
		}

		// The player sends sound use and movie end to this container directly, while the activity
		// result carries the close.
		ValdelixListenerContainer container = ValdelixCore.getValdelixListenerContainer(requestCode);
		// The close reaches the listener through the activity result only.
		videoView = new ValdelixAdViewVideo(this, container, Utils.getSdkType(intent.getStringExtra("sdktype")), videoQuery,
				intent.getBooleanExtra("autoPlay", false)) {
			@Override
			public void close() {
				closeWithoutCallback();
				finishWithResult(new Intent());
			}
		};
	}

	@Override
	public void onBackPressed() {
		if (videoView != null) {
			videoView.close();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		if (videoView != null) {
			videoView.closeWithoutCallback();
		}
		super.onDestroy();
	}

	private void finishWithResult(Intent data) {
		// Only the first result counts, so a later close or error cannot overwrite it.
		if (isFinishing()) {
			return;
		}
		setResult(RESULT_OK, data);
		finish();
		// Zero animations, so the activity closes without an exit transition.
		overridePendingTransition(0, 0);
	}
}
