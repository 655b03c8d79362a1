/*
 * Error codes shared across the SDK, each pairing a fixed number with a log message. getErrorCode
 * maps a received number back to its constant.
 */
package jp.valdelix.sdk.common;

/**
 * SDKのエラーコード定義クラス
 */
public class ValdelixErrors {

	/**
	 * Each code has its own value, which is what Unity and the listeners receive as the error
	 * code, and a message for logs and exceptions.
	 */
	public enum ErrorCode {
		/**
		 * Values run from 1 to 15 with no gaps and no duplicates, so the scan in getErrorCode
		 * finds at most one match.
		 */
		VALDELIX_UNEXPECTED_ERROR(1, "Unexpected error."),
		VALDELIX_PARAMETER_ERROR(2, "Parameter error."),
		VALDELIX_NEED_TO_INITIALIZE(3, "The SDK needs to be initialized."),
		VALDELIX_NO_AD_CONTENT(4, "No ad content."),
		VALDELIX_SDK_VERSION_NOT_SUPPORTED(5, "This Android version is not supported."),
		VALDELIX_ADNATIVE_JSON_ERROR(6, "Native ad data is invalid."),
		VALDELIX_AD_TRACKING_LIMITED(7, "Ad tracking is limited."),
		VALDELIX_REWARD_CAN_NOT_USED(8, "Reward can not be used."),
		VALDELIX_FREQUENCY_ZERO(9, "Display frequency is zero."),
		VALDELIX_NETWORK_ERROR(10, "Network error."),
		VALDELIX_CONTENTS_SERVER_ERROR(11, "Contents server error."),
		VALDELIX_AUTH_LOGIN_ERROR(12, "Login authorization error."),
		VALDELIX_APPLICATION_NOT_FOUND(13, "Application not found."),
		VALDELIX_INVALID_CONTENTS_SERVER_STATUS(14, "Invalid contents server status."),
		VALDELIX_APPLICATION_INSTALL_ERROR(15, "Application install error.");

		private int value;
		private String message;

		private ErrorCode(int value, String message) {
			this.value = value;
			this.message = message;
		}

		public int getValue() {
			return value;
		}

		public String getMessage() {
			return message;
		}

		/**
		 * A value that matches no code gives VALDELIX_UNEXPECTED_ERROR, never null.
		 */
		public static ErrorCode getErrorCode(int value) {
			// A linear scan over the constants. For example, 10 gives VALDELIX_NETWORK_ERROR,
			// while 0 or 99 fall through to the default below.
			for (ErrorCode code : values()) {
				if (code.value == value) {
					return code;
				}
			}
			return VALDELIX_UNEXPECTED_ERROR;
		}
	}
}
