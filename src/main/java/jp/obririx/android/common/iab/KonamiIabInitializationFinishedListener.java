/*
 * Callback interface through which billing setup reports whether it succeeded.
 */
package jp.obririx.android.common.iab;

/**
 * Told when initializeIAB has set up the billing client.
 */
public interface KonamiIabInitializationFinishedListener {
	void onInitializationFinished(boolean success);
}
