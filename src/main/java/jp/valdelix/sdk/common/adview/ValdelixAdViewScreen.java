/*
 * Full-screen ad view for the list page. Its constructor alone sets both flags, so it behaves the
 * same whether it is shown in the activity or placed directly.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixListenerContainer;

/**
 * 全画面で表示する広告View（一覧画面）
 * It is opened through openActivity, which shows it in ValdelixWebViewActivity, or shown directly
 * by ValdelixWebViewActivity.createWebView. The back key closes it.
 */
public class ValdelixAdViewScreen extends ValdelixAdViewCore {

	public ValdelixAdViewScreen(Activity activity, SdkType type, ValdelixListenerContainer container) {
		super(activity, type, container);
		setIsFullScreen(true);
		setCloseOnBackKey(true);
	}
}
