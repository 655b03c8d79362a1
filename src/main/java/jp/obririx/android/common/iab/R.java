package jp.obririx.android.common.iab;

public final class R {
	private R() { }
}
