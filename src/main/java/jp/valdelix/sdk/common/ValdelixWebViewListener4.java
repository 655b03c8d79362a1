/*
 * Extends the sound-aware callbacks with the end of a movie.
 */
package jp.valdelix.sdk.common;

/**
 * 動画の再生完了も受け取るリスナ
 */
public interface ValdelixWebViewListener4 extends ValdelixWebViewListener3 {

	void onMovieFinished(ValdelixListenerContainer container);
}
