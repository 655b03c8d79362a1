/*
 * A callback with one method that receives each message as a plain string.
 */
package net.talveren.unitywebview;

/**
 * The WebView plug-in that creates an ExtendsWebViewClient: it hands each unity: URL's message to the game.
 */
public interface WebViewPluginInterface {
	void call(String message);
}
