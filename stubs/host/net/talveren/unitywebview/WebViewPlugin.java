// Example of the Unity WebView plug-in, the library caller that creates an ExtendsWebViewClient: it shows a WebView for
// a game object and hands each unity: URL's message to that object's CallFromJS through UnityPlayer.UnitySendMessage.
package net.talveren.unitywebview;

import android.app.Activity;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

public class WebViewPlugin implements WebViewPluginInterface {
	public final WebView webView;
	private final String gameObject;

	public WebViewPlugin(Activity activity, String gameObject) {
		this.gameObject = gameObject;
		webView = new WebView(activity);
		webView.setWebViewClient(new ExtendsWebViewClient(this));
	}

	@Override
	public void call(String message) {
		UnityPlayer.UnitySendMessage(gameObject, "CallFromJS", message);
	}
}
