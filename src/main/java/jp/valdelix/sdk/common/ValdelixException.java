package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;

/**
 * たゆたう用Exceptionクラス
 *
 */
public class ValdelixException extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * The message-only constructor keeps this default. As a result, every stage failure wrapped by
	 * initialize reports VALDELIX_UNEXPECTED_ERROR.
	 */
	private ErrorCode mErrorCode = ErrorCode.VALDELIX_UNEXPECTED_ERROR;

	public ValdelixException(String message) {
		super(message);
	}

	public ValdelixException(ErrorCode errorCode) {
		super(getErrorString(errorCode));
		mErrorCode = errorCode;
	}
	
	public static String getErrorString(ErrorCode code) {
		return code.getMessage();
	}

	public ErrorCode getErrorCode() {
		return mErrorCode;
	}

	public int getErrorCodeValue() {
		return mErrorCode.getValue();
	}
}
