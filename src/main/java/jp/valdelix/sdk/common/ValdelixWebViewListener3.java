/*
 * Adds the start and end of sound use to the container-based ad view callbacks.
 */
package jp.valdelix.sdk.common;

/**
 * 音声の使用開始・終了も受け取るリスナ
 */
public interface ValdelixWebViewListener3 extends ValdelixWebViewListener2 {

	void onSoundUseStarted(ValdelixListenerContainer container);

	void onSoundUseFinished(ValdelixListenerContainer container);
}
