/*
 * Encrypts and decrypts strings with AES-128 and hex encoding, and also provides ROT13. The key
 * string's UTF-8 bytes are padded or truncated to 16 by getRawKey. A static initializer runs once
 * at class load. If the algorithm flag is not "1", it looks for a user id stored in the older
 * "AES" form and migrates it: it clears the preferences, re-stores the user id in ECB form, sets
 * the flag, and clears the other SDKs' preferences. hasCryptModeChecked becomes true whenever the
 * preferences were readable. After that, encryptAES128 and decryptAES128 use AES/ECB/PKCS5Padding;
 * otherwise they use the plain "AES" transformation, whose mode and padding are the provider's
 * defaults.
 */
package jp.valdelix.sdk.common.util;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.valdelix.sdk.analysis.AnalysisNetworkConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.recommend.RecommendNetworkConsts;
import jp.valdelix.sdk.reward.RewardNetworkConsts;

/**
 * 暗号化クラス。<br>
 */
public class EncryptionUtils {

	/**
	 * Digits indexed by nibble value 0–15, used by appendHex.
	 */
	private final static String HEX = "0123456789ABCDEF";
	// 暗号化対応用アルゴリズムフラグ
	public static final String cryptAlgoEncKey = "CryptoAlgoFlgKey";
	/**
	 * Static fields initialize in textual order, so this ECB-encrypted preference key already
	 * exists when the static block below reads it.
	 */
	public static final String cryptAlgoFlgPrefKey 	= encryptAES128ECB(cryptAlgoEncKey, "CryptoAlgoFlg");
	/**
	 * This is set to false before the static block runs, so the block's check at class load always
	 * sees false.
	 */
	private static boolean hasCryptModeChecked = false;


	/*
	 * 初期化
	 */
	static {

		// まだアルゴリズム判定をしていない場合
		if (!EncryptionUtils.hasCryptModeChecked) {

			// If the preferences are null, the flag stays false, and the NoMode path is used for
			// as long as the class stays loaded.
			SharedPreferences sharedPreferences = Utils.getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
			if(sharedPreferences == null) {
				LogUtils.debug("####### Context is null.");
				(new Exception()).printStackTrace();
			}
			else {

				// The flag is written only when a migration happens. If no old-form user id
				// exists, nothing is stored, and the check repeats at the next class load.
				String cryptFlgSd = sharedPreferences.getString(EncryptionUtils.cryptAlgoFlgPrefKey, null);
				// ECB Check判定
				if (!"1".equals(cryptFlgSd)) {

					String useridEncKey = "userid0519";			// 現在と同じキーで固定とします。

					// NoMode判定
					String userIdNo = sharedPreferences.getString(encryptAES128NoMode(useridEncKey, "userid"), null);
					if (userIdNo != null) {

						// 旧情報更新
						String userid = EncryptionUtils.decryptAES128NoMode(useridEncKey, userIdNo);
						if (userid != null) {

							SharedPreferences.Editor editor = sharedPreferences.edit();
							// clear() drops every entry in this preferences file; after the
							// commit, only the migrated user id and the flag remain.
							editor.clear();

							String userIdOrginal = EncryptionUtils.encryptAES128ECB(useridEncKey, userid);
							editor.putString(ValdelixSettings.getSharedPrefKeyIUserId(), userIdOrginal);
							LogUtils.debug("####### encryption changed: " + userIdNo + " ==> " + userIdOrginal);

							// 暗号化アルゴリズムフラグ
							editor.putString(EncryptionUtils.cryptAlgoFlgPrefKey, "1");
							// commit() writes synchronously, so the flag is stored before the
							// other SDKs' preferences are cleared.
							editor.commit();

							// 更新したので各SDKのSharedPreferencesをクリア
							Utils.getSDKSharedPreferences(RewardNetworkConsts.sdkType).edit().clear().commit();
							Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType).edit().clear().commit();
							Utils.getSDKSharedPreferences(AnalysisNetworkConsts.sdkType).edit().clear().commit();
						}
					}
				}

				// チェック済みにする。
				EncryptionUtils.hasCryptModeChecked = true;
			}
		}
	}

	/**
	 * 2-2.暗号化処理(ECBモード)。(暗号化)
	 * @param strKey キー文字列。 変数キー値
	 * @param strOriginal 元文字列。 暗号化している文字列
	 * @return 暗号化した文字列
	 */
	public static String encryptAES128ECB(String strKey, String strOriginal) {

		String astr = null;
		try {
			// A null plaintext is encrypted as "". With PKCS5 padding that gives one 16-byte
			// block, which is 32 hex characters. Any exception makes the method return null.
			if (strOriginal == null)
				strOriginal = "";
			String strOriginalEncoding = "UTF-8";						// 文字列のエンコーディングタイプ
			String algorithmANSI = "AES";					// 暗号か種類を指定する文字列
			String algorithm = "AES/ECB/PKCS5Padding";					// 暗号か種類を指定する文字列
			String secretKeyEncoding = "UTF-8";
			// The key string's UTF-8 bytes are fitted to exactly 16 bytes, which makes this
			// AES-128.
			byte[] raw = getRawKey(strKey.getBytes(secretKeyEncoding));
			SecretKeySpec skeySpec = new SecretKeySpec(raw, algorithmANSI);
			// 指定した種類の暗号器を
			Cipher cipher = Cipher.getInstance(algorithm);
			// 暗号器を暗号化モードで初期化します
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

			byte[] byteOriginal = strOriginal.getBytes(strOriginalEncoding);
			byte[] baEncrypted = cipher.doFinal(byteOriginal);

			// The ciphertext is a multiple of 16 bytes, so the hex is a multiple of 32 characters.
			// Example: a 5-byte input becomes 16 bytes and 32 characters.
			astr = EncryptionUtils.toHex(baEncrypted);

		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}

		return astr;
	}

	/**
	 * 2-3.暗号化処理(モード指定なし)。(暗号化)
	 * @param strKey キー文字列。 変数キー値
	 * @param strOriginal 元文字列。 暗号化している文字列
	 * @return 暗号化した文字列
	 */
	@SuppressLint("TrulyRandom")
	private static String encryptAES128NoMode(String strKey, String strOriginal) {

		String astr = null;
		try {
			if (strOriginal == null)
				strOriginal = "";
			String strOriginalEncoding = "UTF-8";						// 文字列のエンコーディングタイプ
			// "AES" alone leaves mode and padding to the provider; decryptAES128NoMode reads this
			// output back with the same transformation.
			String algorithm = "AES";					// 暗号か種類を指定する文字列
			String secretKeyEncoding = "UTF-8";
			byte[] raw = getRawKey(strKey.getBytes(secretKeyEncoding));
			SecretKeySpec skeySpec = new SecretKeySpec(raw, algorithm);
			// 指定した種類の暗号器を
			Cipher cipher = Cipher.getInstance(algorithm);
			// 暗号器を暗号化モードで初期化します
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

			byte[] byteOriginal = strOriginal.getBytes(strOriginalEncoding);
			byte[] baEncrypted = cipher.doFinal(byteOriginal);

			astr = EncryptionUtils.toHex(baEncrypted);

		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}

		return astr;
	}

	/**
	 * 作成メソッド。<br>
	 * 暗号・復号用の鍵を作成する。<br>
	 * 16バイトに満たない場合は'0'で埋める。<br>
	 * @param raw 計算対象のバイト
	 * @return 計算結果のバイト
	 */
	private static byte[] getRawKey(byte[] raw) {

		// Example: key "abc" gives 'a','b','c' followed by 13 ASCII '0' bytes (0x30, not zero). A
		// 20-byte key keeps only its first 16 bytes. Multi-byte UTF-8 characters count by byte.
		int nSize = 16;
		byte[] newBytes = new byte[nSize];
		for (int i = 0; i < newBytes.length; i++) {
			if (raw.length >= i+1) {
				newBytes[i] = raw[i];
			}
			else {
				newBytes[i] = '0';
			}
		}

		return newBytes;
	}

	/**
	 * アルゴリズムフラグ情報を取得。<br>
	 * @return アルゴリズムフラグ状態
	 */
	public static boolean hasCryptModeChecked() {
		// This is false only if the preferences were unavailable when the class loaded.
		return hasCryptModeChecked;
	}

	/**
	 * 16進数表現文字を付加。<br>
	 * @param sb 追加先
	 * @param value 対象のバイト
	 */
	private static void  appendHex(StringBuffer sb, byte value){
        // The shift sign-extends a negative byte, and the mask keeps 4 bits. Example: 0xA7 (-89)
        // >> 4 is -6, and -6 & 0x0F is 10, giving 'A'; the low nibble 7 gives "7", so the output
        // is "A7".
        sb.append(HEX.charAt((value>>4) & 0x0F));
        sb.append(HEX.charAt( value & 0x0F ));
    }

	/**
	 * バイト配列を16進数文字列に変換。<br>
	 * @param byteVal バイト配列
	 * @return 1バイトを「２つ」の文字に変換された文字列
	 */
    private static String toHex(byte[] byteVal) {
        if (byteVal == null)
        	return "";
        StringBuffer sb = new StringBuffer(byteVal.length*2);

        for(int i=0;i<byteVal.length;i++){
            appendHex(sb, byteVal[i]);
        }

        return sb.toString();
    }

    /**
     * ROT13処理。<br>
     * @param str 元になる文字列。英文字
     * @return ROT13処理された文字列。
     */
	public static String rot13(String str) {
	    StringBuilder strBuilder = new StringBuilder();
	    // A null str throws. Only ASCII letters rotate, and applying the method twice restores the
	    // input. Example: "Hello" becomes "Uryyb".
	    for(int i = 0; i < str.length(); i++) {
	        char c = str.charAt(i);
	        char t = c;
	        if((c >= 'a' && c <= 'm') || (c >= 'A' && c <= 'M')) {t += 13;}
	        else if((c >= 'n' && c <= 'z') || (c >= 'N' && c <= 'Z')) {t -= 13;}
	        strBuilder.append(t);
	    }
	    return strBuilder.toString();
	}

	/**
	 * 16進数文字列をバイト配列に変換。<br>
	 * "01" => 1<br>
	 * @param hex 変換対象。1バイトが「２つ」の文字になっている文字列
	 * @return バイト配列
	 */
	private static byte[] toByte(String hex) {

		// An odd length silently drops the last character. A non-hex pair throws
		// NumberFormatException, which the decrypt methods catch. Example: "FF" gives 255, which
		// byteValue turns into -1.
		int len = (hex.length() / 2);
		byte[] result = new byte[len];

		for (int i = 0; i < len; i++) {
			result[i] = Integer.valueOf(hex.substring(2*i, 2*i+2), 16).byteValue();
		}
		return result;
	}

	/**
	 * 3-1.複合処理(ECBモード)。(復号)
	 * @param strKey キー文字列。 変数キー値
	 * @param strEnced 暗号化された文字列
	 * @return 復号された文字列
	 */
	public static String decryptAES128ECB(String strKey, String strEnced) {

		String astr = null;
		try {

			String algorithmANSI = "AES";					// 暗号か種類を指定する文字列
			String algorithm = "AES/ECB/PKCS5Padding";					// 暗号か種類を指定する文字列

			String keyStrEncoding = "UTF-8";
			byte[] raw = getRawKey(strKey.getBytes(keyStrEncoding));

			// A null or malformed strEnced throws here, and the method returns null.
			byte[] enc = EncryptionUtils.toByte(strEnced);

			SecretKeySpec skeySpec = new SecretKeySpec(raw, algorithmANSI);
			// 指定した種類の暗号器を
			Cipher cipher = Cipher.getInstance(algorithm);
			// 暗号器を復号モードで初期化します
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);

			// A wrong key or a corrupted ciphertext usually fails the padding check and throws,
			// which makes the method return null.
			byte[] baDecode = cipher.doFinal(enc);

			astr = new String(baDecode);
		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}

		return astr;
	}

	/**
	 * 3-2.複合処理。(復号)
	 * @param strKey キー文字列。 変数キー値
	 * @param strEnced 暗号化された文字列
	 * @return 復号された文字列
	 */
	private static String decryptAES128NoMode(String strKey, String strEnced) {

		String astr = null;
		try {

			String algorithm = "AES";					// 暗号か種類を指定する文字列

			String keyStrEncoding = "UTF-8";
			byte[] raw = getRawKey(strKey.getBytes(keyStrEncoding));

			byte[] enc = EncryptionUtils.toByte(strEnced);

			SecretKeySpec skeySpec = new SecretKeySpec(raw, algorithm);
			// 指定した種類の暗号器を
			Cipher cipher = Cipher.getInstance(algorithm);
			// 暗号器を復号モードで初期化します
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);

			byte[] baDecode = cipher.doFinal(enc);

			astr = new String(baDecode);

		} catch (Exception e) {
			LogUtils.printStackTrace(e);
		}

		return astr;
	}

	/**
	 * 3-3.インターフェース メソッド。（復号）
	 * @param strKey キー文字列。 変数キー値
	 * @param strEnced 暗号化された文字列
	 * @return 復号された文字列
	 */
	public static String decryptAES128(String strKey, String strEnced) {

		String result = null;

		// The decryption form must match the form used when the value was written. A value
		// encrypted while the flag was false decodes only through the NoMode path.
		if (EncryptionUtils.hasCryptModeChecked) {
			result = EncryptionUtils.decryptAES128ECB(strKey, strEnced);
		}
		else {
			result = EncryptionUtils.decryptAES128NoMode(strKey, strEnced);
		}

		return result;
	}

	/**
	 * 3-4.インターフェース メソッド。（暗号化）
	 * @param strKey キー文字列。 変数キー値
	 * @param strOriginal 元文字列。 暗号化している文字列
	 * @return 暗号化した文字列
	 */
	@SuppressLint("TrulyRandom")
	public static String encryptAES128(String strKey, String strOriginal) {

		String result = null;

		// The flag must be in the same state that decryptAES128 will later see, or the stored text
		// will not decode.
		if (EncryptionUtils.hasCryptModeChecked) {
			result = EncryptionUtils.encryptAES128ECB(strKey, strOriginal);
		}
		else {
			result = EncryptionUtils.encryptAES128NoMode(strKey, strOriginal);
		}

		return result;
	}

}
