package jp.valdelix.sdk.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Adid;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetwork;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ValdelixWebViewClient extends WebViewClient {

    /**
     * Used to post UI work, to find the content view for the spinner and to start external
     * activities, so it must be non-null on those paths.
     */
    private Activity _activity = null;

    /**
     * Set only by setIsActivityView; while true, onPageStarted builds the spinner and
     * onPageFinished hides it.
     */
    private boolean isactivity = false;
    /**
     * Holds the first bar given to setProgressBar; later bars are ignored.
     */
    private ProgressBar pbar = null;
    /**
     * Set by onReceivedError and read by onPageFinished, which then takes the failure path instead
     * of the opened/loaded callbacks.
     */
    private boolean mIsFailure = false;
    private int mErrorCode;
    private String mErrorDescription;
    /**
     * May be null; every callBack helper and the canceled checks allow for that.
     */
    private ValdelixListenerContainer _container;

    public ValdelixWebViewClient(Activity activity, ValdelixListenerContainer container) {
        _activity = activity;
        _container = container;
    }

    /**
     * 国を変更する際の処理
     */
    private void changeDest() {
        // Clears the in-memory own-ad data and the cached JSON before rebuilding the native-ad
        // cache, so the rebuild cannot reuse data fetched for the previous country.
        LogUtils.debug("### webview client: change country_code");
        ValdelixAdViewOwn.clearAllData();

        // キャッシュのJSONファイルを削除
        ValdelixAdViewOwn.removeJsonCache();

        // ネイティブ広告のキャッシュを作成する
        RecommendNetwork.makeNativeAdDataCache(new ValdelixNetworkHandler() {

            // Both handlers are empty, so the outcome of the cache rebuild is not reported
            // anywhere.
            @Override
            public void onSuccess(Object json) {
            }

            @Override
            public void onFailure(Throwable e) {
            }
        });
    }

    /**
     * Does nothing until a bar has been set, so visibility calls made before initprogressbar are
     * silently dropped.
     */
    private void setProgressBarVisibility(int visibilities) {
        if (pbar == null) {
            return;
        }
        pbar.setVisibility(visibilities);
    }

    /**
     * Each callBack helper logs and forwards to the container only when one was supplied; with a
     * null container, all events are dropped.
     */
    protected void callBackOnClosed() {
        if (_container != null) {
            LogUtils.debug("### ValdelixWebViewClient: call OnClosed()");
            _container.OnClosed();
        }
    }

    protected void callBackOnClosedWithError(int errorCode, String description) {
        if (_container != null) {
            LogUtils.debug("### ValdelixWebViewClient: call OnClosedWithError()");
            _container.OnClosedWithError(errorCode, description);
        }
    }

    protected void callBackOnFailedOpen(Throwable e) {
        if (_container != null) {
            LogUtils.debug("### ValdelixWebViewClient: call OnFailedOpen()");
            _container.OnFailedOpen(e);
        }
    }

    protected void callBackOnLoaded() {
        if (_container != null) {
            LogUtils.debug("### ValdelixWebViewClient: call OnLoaded()");
            _container.OnLoaded();
        }
    }

    protected void callBackOnOpened() {
        if (_container != null) {
            LogUtils.debug("### ValdelixWebViewClient: call OnOpened()");
            _container.OnOpened();
        }
    }

    public void initprogressbar() {
        // Creating the spinner a second time would stack another overlay on the content view, so
        // an existing bar ends the call.
        if (pbar != null) {
            // すでに作成済みの場合は何もしない
            return;
        }
        ViewGroup layout = (ViewGroup) _activity.findViewById(android.R.id.content);
        if (layout == null) {
            return;
        }
        // A full-size RelativeLayout is added over the activity content so the spinner can be
        // centered with CENTER_IN_PARENT; this overlay stays attached after the spinner is hidden.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        RelativeLayout l = new RelativeLayout(_activity);
        layout.addView(l, layoutParams);
        // This local shadows the field; setProgressBar below is what stores it.
        ProgressBar pbar = new ProgressBar(_activity, null, android.R.attr.progressBarStyle);
        pbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        l.addView(pbar, p);
        pbar.bringToFront();

        setProgressBar(pbar);
        setProgressBarVisible();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The failure check comes first, so an errored load never reaches OnOpened, OnLoaded or
        // the raise-to-front logic.
        super.onPageFinished(view, url);
        if (isactivity) {
            setProgressBarInvisible();
        }
        if (mIsFailure) {
            LogUtils.debug("### webview client: onPageFinished: エラーページ処理をします: " + url);
            callBackOnFailedOpen(new ValdelixException(mErrorDescription));

            LogUtils.debug("### onPageFinished: View を閉じます");
            // エラーの場合は View を閉じる
            if (view instanceof ValdelixAdViewCore)
                ((ValdelixAdViewCore) view).closeWithoutCallback();
            return;
        }

        // Internal valdelix: pages do not count as opened. For any other URL, OnOpened fires
        // unless a container with a second listener exists and is canceled. For example, a null
        // container still logs the call but forwards nothing.
        if (!url.startsWith("valdelix:")) {
            if (_container == null || _container.getwebViewListener2() == null || !_container.isCanceled()) {
                callBackOnOpened();
            }
        }

        if (view instanceof ValdelixAdViewCore) {
            final ValdelixAdViewCore webView = (ValdelixAdViewCore) view;
            // View changes are posted to the UI thread. The load-complete flag is therefore set
            // asynchronously here, while onPageStarted clears it synchronously.
            _activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    webView.setLoadComplete(true);
                    webView.setNowVisibility();
                    webView.setProgressBarInvisible();

                    // An interstitial is always raised. Another full-screen view is not raised if
                    // any full-screen view in the stack has focus. A Screen view is also not
                    // raised if a full-screen interstitial is already in the stack. For example, a
                    // full-screen Screen view stays behind a stacked full-screen interstitial even
                    // when that interstitial is unfocused.
                    if (webView instanceof ValdelixAdViewInterstitial || webView.isFullScreen()) {
                        boolean isRaiseView = true;
                        if (!(webView instanceof ValdelixAdViewInterstitial)) {
                            // 他の全画面広告が前面にある場合は最前面に出さない
                            for (ValdelixAdViewCore adview : ValdelixAdViewUtils.getAllAdViewStack()) {
                                if (adview.isFullScreen()) {
                                    if (adview.isFocused()) {
                                        isRaiseView = false;
                                        break;
                                    } else if (webView instanceof ValdelixAdViewScreen) {
                                        if (adview instanceof ValdelixAdViewInterstitial) {
                                            isRaiseView = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        if (isRaiseView) {
                            webView.bringAdViewToFront();
                        }
                    }

                    // OnLoaded needs a container and a second listener and must not be canceled,
                    // which is stricter than the OnOpened condition.
                    if (_container != null && _container.getwebViewListener2() != null && !_container.isCanceled()) {
                        callBackOnLoaded();
                    }
                }
            });
        }
        LogUtils.debug("### webview client: onPageFinished: " + url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap fav) {
        super.onPageStarted(view, url, fav);
        if (view instanceof ValdelixAdViewCore) {
            final ValdelixAdViewCore webView = (ValdelixAdViewCore) view;
            // Load completion is cleared before the spinner is posted, so the view reports as
            // loading as soon as a page starts.
            webView.setLoadComplete(false);
            _activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    webView.setProgressBarVisible();
                }
            });
        }
        if (isactivity) {
            // progressbar が作られているか確認・作成する
            initprogressbar();
        }
        LogUtils.debug("# onPageStarted: " + url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Only records the error; closing and the OnFailedOpen callback wait for onPageFinished.
        mIsFailure = true;
        mErrorCode = errorCode;
        mErrorDescription = description;
        LogUtils.debug("### webview client: onReceivedError: " + description);
    }

    /**
     * Must be called before the first page starts for the spinner to be created.
     */
    public void setIsActivityView() {
        isactivity = true;
    }

    public void setProgressBar(ProgressBar bar) {
        if (pbar != null) {
            // すでにセット済みの場合は何もしない
            return;
        }
        pbar = bar;
    }

    public void setProgressBarInvisible() {
        setProgressBarVisibility(View.INVISIBLE);
    }

    public void setProgressBarVisible() {
        setProgressBarVisibility(View.VISIBLE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogUtils.debug("### webview client: shouldOverrideUrlLoading: " + url);
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            LogUtils.printStackTrace(e);
            return false;
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String query = uri.getQuery();
        String path = uri.getPath();
        if (path != null && path.startsWith("/")) {
            path = path.substring(1, path.length());
        }
        // getPort gives -1 when no port is written, so the valdelix branch requires an explicit
        // :80.
        int port = uri.getPort();

        LogUtils.debug("### webview client: scheme: " + scheme);
        LogUtils.debug("### webview client: host: " + host);
        LogUtils.debug("### webview client: query: " + query);
        LogUtils.debug("### webview client: path: " + path);
        LogUtils.debug("### webview client: port: " + port);

        // 自社広告の移動（国を変えた場合）
        if (ValdelixAdViewOwn.IsInitialize()
                && url.indexOf(ValdelixApiUrl.URL.RECOMMEND_L2_APP_INDEX.getUrl()) >= 0) {

            // When the country changes inside the own-ad page, the data is reloaded. Pairs are
            // matched by substring, and the last matching pair wins. For example,
            // "a=1&country_code=US" yields "US". changeDest runs only for a non-empty code that
            // differs from the stored one, and the page still loads because false is returned.
            if (query != null) {
                String country = null;
                for (String paramKey : query.split("&")) {
                    if (paramKey.indexOf("country_code") >= 0) {
                        country = paramKey.substring(paramKey.indexOf("country_code") + "country_code=".length());
                    }
                }
                if (country != null && country.length() >= 1) {
                    if (!country.equals(ValdelixSettings.getCountryCode())) {
                        // 国コードを変更した場合は広告データを再取得する
                        changeDest();
                    }
                }
            }
            return false;
        }

        // Only the ext-app host on port 80 with the valdelix scheme is intercepted; every other
        // URL loads normally.
        if ("valdelix".equals(scheme)
                && "ext-app".equals(host)
                && port == 80) {
            // Matches "close" and "close/..." but not, say, "closed". Ad views close themselves;
            // any other view only fires OnClosed.
            if (path.equals("close")
                    || path.startsWith("close" + "/")) {
                // 閉じる
                LogUtils.debug("### webview client: ext-app/close により閉じられます");
                // View を閉じる
                if (view instanceof ValdelixAdViewCore) {
                    ((ValdelixAdViewCore) view).close();
                }
                else {
                    callBackOnClosed();
                }
                return true;
            } else if (path.equals("send") && query != null) {
                // 送信
                String fromUrl = null;
                String toUrl = null;
                String fromAdId = null;
                String toAdId = null;
                String isSdk = null;
                String adType = null;
                String adLocation = null;
                String adModel = null;
                String system = null;
                String impressionId = null;
                String appliIdTo = null;
                String creativeId = null;
                String displayNumber = null;
                String incentiveType = null;
                String installFlg = null;
                // Every pair is tested against every key by substring, so one pair can set more
                // than one variable and a later pair overrides an earlier one.
                for (String str : query.split("&")) {
                    // The limit separates the two URL keys by position. In "url=x", "url" is at 0
                    // and sets fromUrl. In "suburl=y", "url" is at 3, so only toUrl is set.
                    if (str.indexOf("url") >= 0
                            && str.indexOf("url") < 3) { // suburl と標準の url を区別するため
                        fromUrl = str.substring(str.indexOf("url") + "url=".length());
                    }
                    if (str.indexOf("suburl") >= 0) {
                        toUrl = str.substring(str.indexOf("suburl") + "suburl=".length());
                    }
                    if (str.indexOf("ad_id_from") >= 0) {
                        fromAdId = str.substring(str.indexOf("ad_id_from") + "ad_id_from=".length());
                    }
                    if (str.indexOf("ad_id_to") >= 0) {
                        toAdId = str.substring(str.indexOf("ad_id_to") + "ad_id_to=".length());
                    }
                    if (str.indexOf("is_sdk") >= 0) {
                        isSdk = str.substring(str.indexOf("is_sdk") + "is_sdk=".length());
                    }
                    if (str.indexOf("ad_type") >= 0) {
                        adType = str.substring(str.indexOf("ad_type") + "ad_type=".length());
                    }
                    if (str.indexOf("ad_model") >= 0) {
                        adModel = str.substring(str.indexOf("ad_model") + "ad_model=".length());
                    }
                    if (str.indexOf("system") >= 0) {
                        system = str.substring(str.indexOf("system") + "system=".length());
                    }
                    if (str.indexOf("impression_id") >= 0) {
                        impressionId = str.substring(str.indexOf("impression_id") + "impression_id=".length());
                    }
                    if (str.indexOf("ad_location") >= 0) {
                        adLocation = str.substring(str.indexOf("ad_location") + "ad_location=".length());
                    }
                    if (str.indexOf("appli_id_to") >= 0) {
                        appliIdTo = str.substring(str.indexOf("appli_id_to") + "appli_id_to=".length());
                    }
                    if (str.indexOf("creative_id") >= 0) {
                        creativeId = str.substring(str.indexOf("creative_id") + "creative_id=".length());
                    }
                    if (str.indexOf("display_number") >= 0) {
                        displayNumber = str.substring(str.indexOf("display_number") + "display_number=".length());
                    }
                    if (str.indexOf("incentive_type") >= 0) {
                        incentiveType = str.substring(str.indexOf("incentive_type") + "incentive_type=".length());
                    }
                    if (str.indexOf("install_flg") >= 0) {
                        installFlg = str.substring(str.indexOf("install_flg") + "install_flg=".length());
                    }
                }

                // Builds the navigation target from url plus five ids. A missing value is
                // concatenated as the text "null". For example, url U with ids 5 and 7 gives
                // U?ad_id_from=5&ad_id_to=7&is_sdk=...
                String strUrl = fromUrl + "?" + "ad_id_from" + "=" + fromAdId;
                strUrl += "&" + "ad_id_to" + "=" + toAdId;
                strUrl += "&" + "is_sdk" + "=" + isSdk;
                strUrl += "&" + "ad_type" + "=" + adType;
                strUrl += "&" + "ad_model" + "=" + adModel;

                final String requestUrl = strUrl;

                // The remaining fields are POSTed to suburl; absent values are still sent as pairs
                // holding null.
                List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
                parameters.add(new BasicNameValuePair("system", system));
                parameters.add(new BasicNameValuePair("ad_type", adType));
                parameters.add(new BasicNameValuePair("impression_id", impressionId));
                parameters.add(new BasicNameValuePair("ad_model", adModel));
                parameters.add(new BasicNameValuePair("ad_location", adLocation));
                parameters.add(new BasicNameValuePair("appli_id_to", appliIdTo));
                parameters.add(new BasicNameValuePair("creative_id", creativeId));
                parameters.add(new BasicNameValuePair("display_number", displayNumber));
                parameters.add(new BasicNameValuePair("incentive_type", incentiveType));
                parameters.add(new BasicNameValuePair("install_flg", installFlg));

                // Every outcome (matching code, other code, unparsable JSON, request failure) ends
                // by loading requestUrl in the same view. The request therefore only comes before
                // the navigation and never blocks it.
                ValdelixHttpJsonResponseHandler handler = new ValdelixHttpJsonResponseHandler() {

                    @Override
                    protected void onSuccess(JSONObject json) {
                        try {
                            String result;
                            // The code comparison only chooses which log line is written.
                            if ("100000000".equals(json.getString("error_code"))) {
                                LogUtils.debug("########## Success : AN-3 Success. ##########");
                                result = json.toString(4);
                            } else {
                                LogUtils.debug("########## Error 1 : AN-3 Error. ##########");
                                result = json.toString(4);
                            }
                            LogUtils.debug(result);
                            view.loadUrl(requestUrl);
                        } catch (JSONException e) {
                            LogUtils.debug("########## Error 2 : AN-3 Error. ##########");
                            LogUtils.printStackTrace(e);
                            view.loadUrl(requestUrl);
                        }
                    }

                    @Override
                    protected void onFailure(Throwable error, JSONObject json) {
                        LogUtils.debug("########## Error 3 : AN-3 Error. ##########");
                        if (json != null) {
                            LogUtils.debug(json.toString());

                            LogUtils.printStackTrace(error);
                        }
                        view.loadUrl(requestUrl);
                    }
                };
                ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
                client.post(toUrl, parameters, handler);

                LogUtils.debug("### webview client: ext-app/send open URL : " + strUrl);
                // True is returned at once; the navigation happens later from the response
                // handler.
                return true;
            }

            // A #changeDest fragment reloads country data and then opens the decoded path in the
            // same view. If decoding throws, the code falls through to the movie and store
            // handling below.
            if (url.indexOf("#changeDest") > 0) {
                // 国を変えた場合
                this.changeDest();

                try {
                    url = URLDecoder.decode(path, "utf-8");
                    LogUtils.debug("### webview client: changeDest open URL : " + url);
                    view.loadUrl(url);
                    return true;
                } catch (UnsupportedEncodingException e) {
                    // 意図的に何もしない
                }
            }

            // The raw query is handed to the video activity along with the container's second
            // listener.
            if (path.equals("movie") && query != null) {
                RecommendNetwork.openVideoActivity(_activity, query, _container.getwebViewListener2());
                return true;

            } else if (query != null) {
                // 推薦
                String defaultPackage = null;
                String launchClass = null;
                String countryCode = null;
                String adIdFrom = null;
                String categoryId = null;
                String adType = null;
                boolean isInstalled = false;

                // The install check runs inside the loop whenever a default_package pair is seen,
                // so the last such pair decides isInstalled.
                for (String str : query.split("&")) {
                    if (str.indexOf("default_package") >= 0) {
                        defaultPackage = str.substring(str.indexOf("default_package") + "default_package=".length());

                        if (Utils.isInstalledAppli(defaultPackage)) {
                            isInstalled = true;
                        }
                    }
                    if (str.indexOf("ad_id_from") >= 0) {
                        adIdFrom = str.substring(str.indexOf("ad_id_from") + "ad_id_from=".length());
                    }
                    if (str.indexOf("country_code") >= 0) {
                        countryCode = str.substring(str.indexOf("country_code") + "country_code=".length());
                    }
                    if (str.indexOf("category_id") >= 0) {
                        categoryId = str.substring(str.indexOf("category_id") + "category_id=".length());
                    }
                    if (str.indexOf("ad_type") >= 0) {
                        adType = str.substring(str.indexOf("ad_type") + "ad_type=".length());
                    }
                    if (str.indexOf("launch_class") >= 0) {
                        launchClass = str.substring(str.indexOf("launch_class") + "launch_class=".length());
                    }

                }

                // Launches the named activity with ACTION_MAIN in a new task and then closes the
                // ad. Launch errors are only logged. True is still returned, so a failed launch
                // does not fall back to the store.
                if (!TextUtils.isEmpty(defaultPackage)
                        && !TextUtils.isEmpty(launchClass)
                        && isInstalled) {
                    // スキームが定義されている＆アプリがインストール済み
                    try {
                        LogUtils.debug("### webview client: インストール済なので起動します : " + launchClass);
                        // アプリ起動
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setClassName(defaultPackage, launchClass);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        _activity.startActivity(intent);

                        // View を閉じる
                        if (view instanceof ValdelixAdViewScreen) {
                            ((ValdelixAdViewScreen) view).close();
                        } else if (view instanceof ValdelixAdViewCore) {
                            ((ValdelixAdViewCore) view).close();
                        }
                    } catch (ActivityNotFoundException e) {
                        LogUtils.printStackTrace(e);
                    } catch (Exception e) {
                        LogUtils.printStackTrace(e);
                    }

                    return true;
                } else {
                    // スキームが定義されていない もしくは アプリが存在しない場合はstoreを開く
                    if (!TextUtils.isEmpty(adIdFrom) && !TextUtils.isEmpty(categoryId)) {
                        Adid adid = new Adid(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
                        adid.writeAdId(adIdFrom, countryCode, categoryId, adType);
                    }
                }
            }

            // マーケットを開く
            try {
                // Also reached without a query. The decoded path becomes the ACTION_VIEW target.
                // Any exception is logged and true is still returned, so the valdelix URL itself
                // is never loaded.
                LogUtils.debug("### webview client: ストアに移動します" + path);
                url = URLDecoder.decode(path, "utf-8");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                _activity.startActivity(intent);

                // Viewを閉じる
                if (view instanceof ValdelixAdViewScreen) {
                    ((ValdelixAdViewScreen) view).close();
                } else if (view instanceof ValdelixAdViewCore) {
                    ((ValdelixAdViewCore) view).close();
                }
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
            }
            return true;

        } else {
            // 上記以外は通常通り
            return false;
        }
    }
}
