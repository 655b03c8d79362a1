/*
 * Fans out one ad request's lifecycle events to a legacy ValdelixWebViewListener and a newer
 * ValdelixWebViewListener2, either of which may be null. It also carries the request code,
 * location and AdModel, which listener2 callbacks can read back from the container. On error paths
 * listener2 gets two calls, a specific one followed by the shared onFailed, so it can handle every
 * failure in one place. Movie and sound events reach listener2 only when it also implements
 * ValdelixWebViewListener4 or ValdelixWebViewListener3. The opened flag records that a success
 * event reached a listener: OnLoaded for listener2, OnOpened for the legacy listener.
 */
package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.util.LogUtils;

/**
 * Holds one ad request's identifiers and up to two listeners, and passes each event to whichever
 * listeners are non-null. ValdelixWebViewListener2 is always notified before
 * ValdelixWebViewListener. Every ValdelixWebViewListener2 callback receives this container.
 */
public class ValdelixListenerContainer {
    /**
     * The identifiers are fixed at construction, and only the getters below read them back.
     */
    private String adRequestCode = null;
    private String adLocation = null;
    private AdModel adModel = null;
    private ValdelixWebViewListener webViewListener = null;
    private ValdelixWebViewListener2 webViewListener2 = null;
    /**
     * Only OnLoaded and OnOpened set this flag, and no method resets it, so it stays true for the
     * container's lifetime.
     */
    private boolean isOpened = false;
    private boolean isCanceled = false;

    /**
     * This is a legacy-only container, so events that exist only for listener2, such as OnLoaded
     * and the movie and sound callbacks, reach no one.
     */
    public ValdelixListenerContainer(String adRequestCode, AdModel adModel, String adLocation, ValdelixWebViewListener webViewListener)
    {
        this.adRequestCode = adRequestCode;
        this.adLocation = adLocation;
        this.adModel = adModel;
        this.webViewListener = webViewListener;
        this.webViewListener2 = null;
        this.isOpened = false;
        this.isCanceled = false;
    }

    /**
     * With only listener2 given, OnOpened leaves the opened flag unchanged and OnLoaded is what
     * sets it.
     */
    public ValdelixListenerContainer(String adRequestCode, AdModel adModel, String adLocation, ValdelixWebViewListener2 webViewListener2)
    {
        this.adRequestCode = adRequestCode;
        this.adLocation = adLocation;
        this.adModel = adModel;
        this.webViewListener = null;
        this.webViewListener2 = webViewListener2;
        this.isOpened = false;
        this.isCanceled = false;
    }

    /**
     * When both listeners are given, both OnLoaded and OnOpened can set the opened flag, so
     * isCallOpened turns true after whichever of them comes first.
     */
    public ValdelixListenerContainer(String adRequestCode, AdModel adModel, String adLocation, ValdelixWebViewListener webViewListener, ValdelixWebViewListener2 webViewListener2)
    {
        this.adRequestCode = adRequestCode;
        this.adLocation = adLocation;
        this.adModel = adModel;
        this.webViewListener = webViewListener;
        this.webViewListener2 = webViewListener2;
        this.isOpened = false;
        this.isCanceled = false;
    }

    /**
     * Logs each identifier or the word null; listeners are reported only as active or null, never
     * by content.
     */
    public void DebugOut()
    {
        LogUtils.debug("##### Output Container Data Start ####");
        LogUtils.debug(((this.adRequestCode != null) ? ("adRequestCode => " + this.adRequestCode) : "adRequestCode => null"));
        LogUtils.debug(((this.adLocation != null) ? ("adLocation => " + this.adLocation) : "adLocation => null"));
        LogUtils.debug(((this.adModel != null) ? ("adModel => " + this.adModel.getAdModelString()) : "adModel => null"));
        LogUtils.debug(((this.webViewListener != null) ? "webViewListener => active" : "webViewListener => null"));
        LogUtils.debug(((this.webViewListener2 != null) ? "webViewListener2 => active" : "webViewListener2 => null"));
        LogUtils.debug("##### Output Container Data End ####");
    }

    /**
     * Close carries no payload: listener2 gets the container so it can tell which request closed,
     * and the legacy listener gets no arguments.
     */
    public void OnClosed()
    {
        LogUtils.debug("ValdelixListenerContainer OnClosed()");
        if(this.webViewListener2 != null)
        {
            LogUtils.debug("ValdelixListenerContainer OnClosed() webViewListener2");
            this.webViewListener2.onClosed(this);
        }

        if(this.webViewListener != null)
        {
            LogUtils.debug("ValdelixListenerContainer OnClosed() webViewListener");
            this.webViewListener.OnClosed();
        }
    }

    /**
     * ValdelixWebViewListener2 gets two calls: onClosedWithError, then the generic onFailed.
     * onFailed carries a ValdelixException built from the mapped ErrorCode.
     * ValdelixWebViewListener gets only the code and message.
     */
    public void OnClosedWithError(int errorCode, String message)
    {
        if(this.webViewListener2 != null)
        {
            this.webViewListener2.onClosedWithError(this, errorCode, message);
            // The exception is built from the mapped ErrorCode alone, so onFailed receives the
            // message only as its own separate argument.
            this.webViewListener2.onFailed(this, errorCode, message, new ValdelixException(ErrorCode.getErrorCode(errorCode)));
        }

        if(this.webViewListener != null)
            this.webViewListener.OnClosedWithError(errorCode, message);
    }

    /**
     * Makes sure every callback gets a non-null Throwable by replacing a missing one with a
     * ValdelixException built from the message. The legacy listener sees only that exception, e.g.
     * (5, "timeout", null) hands it ValdelixException("timeout") and nothing else.
     */
    public void OnFailedOpen(int errorCode, String message, Throwable exception)
    {
        if(exception == null)
        {
            exception = new ValdelixException(message);
        }

        if(this.webViewListener2 != null)
        {
            this.webViewListener2.onFailedOpen(this, errorCode, message, exception);
            this.webViewListener2.onFailed(this, errorCode, message, exception);
        }

        if(this.webViewListener != null)
            this.webViewListener.OnFailedOpen(exception);
    }

    /**
     * With no code given, ValdelixWebViewListener2 is told VALDELIX_UNEXPECTED_ERROR's value and
     * message. The exception is passed on as given, including null.
     */
    public void OnFailedOpen(Throwable exception){
        if(this.webViewListener2 != null)
        {
            this.webViewListener2.onFailedOpen(this, ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue(), ErrorCode.VALDELIX_UNEXPECTED_ERROR.getMessage(), exception);
            this.webViewListener2.onFailed(this, ErrorCode.VALDELIX_UNEXPECTED_ERROR.getValue(), ErrorCode.VALDELIX_UNEXPECTED_ERROR.getMessage(), exception);
        }

        // Unlike the three-argument overload, a null exception reaches the legacy listener as null
        // here.
        if(this.webViewListener != null)
            this.webViewListener.OnFailedOpen(exception);
    }

    /**
     * ValdelixWebViewListener has no loaded callback. The opened flag is set here only when
     * ValdelixWebViewListener2 is present.
     */
    public void OnLoaded()
    {
        if(this.webViewListener2 != null)
        {
            this.webViewListener2.onLoaded(this);
            // The flag is set after the callback returns, so inside onLoaded isCallOpened() still
            // reads false unless an earlier event set it.
            this.isOpened = true;
        }
    }

    /**
     * ValdelixWebViewListener4を実装している場合に
     * 動画再生が完了した時に呼び出される
     */
    public void OnMovieFinished()
    {
        // The instanceof test guards the cast, so a listener2 without ValdelixWebViewListener4 is
        // skipped instead of throwing ClassCastException. The legacy listener has no matching
        // event.
        if(this.webViewListener2 != null && this.webViewListener2 instanceof ValdelixWebViewListener4)
            ((ValdelixWebViewListener4)this.webViewListener2).onMovieFinished(this);
    }

    /**
     * In this method the opened flag is set only in the ValdelixWebViewListener branch. For
     * ValdelixWebViewListener2 it is set by OnLoaded instead.
     */
    public void OnOpened()
    {
        if(this.webViewListener2 != null)
        {
            // Listener2 hears about the open here, but the opened flag is left to OnLoaded.
            this.webViewListener2.onOpened(this);
        }

        if(this.webViewListener != null)
        {
            this.webViewListener.OnOpened();
            this.isOpened = true;
        }
    }

    /**
     * ValdelixWebViewListener3を実装している場合に
     * 音声再生が完了した時に呼び出される
     */
    public void OnSoundUseFinished()
    {
        // This uses the same guard as OnMovieFinished, applied to ValdelixWebViewListener3, and
        // OnSoundUseStarted relies on it too.
        if(this.webViewListener2 != null && this.webViewListener2 instanceof ValdelixWebViewListener3)
            ((ValdelixWebViewListener3)this.webViewListener2).onSoundUseFinished(this);
    }

    /**
     * ValdelixWebViewListener3を実装している場合に
     * 音声再生が開始された時に呼び出される
     */
    public void OnSoundUseStarted()
    {
        if(this.webViewListener2 != null && this.webViewListener2 instanceof ValdelixWebViewListener3)
            ((ValdelixWebViewListener3)this.webViewListener2).onSoundUseStarted(this);
    }

    public String getadLocation()
    {
        return this.adLocation;
    }

    public AdModel getadModel()
    {
        return this.adModel;
    }

    public String getadRequestCode()
    {
        return this.adRequestCode;
    }

    /**
     * Either listener getter may return null, depending on which constructor was used.
     */
    public ValdelixWebViewListener getwebViewListener()
    {
        return this.webViewListener;
    }

    public ValdelixWebViewListener2 getwebViewListener2()
    {
        return this.webViewListener2;
    }

    /**
     * True after OnLoaded with ValdelixWebViewListener2, or after OnOpened with
     * ValdelixWebViewListener.
     */
    public boolean isCallOpened()
    {
        return isOpened;
    }

    public boolean isCanceled() {
        return isCanceled;
    }
}
