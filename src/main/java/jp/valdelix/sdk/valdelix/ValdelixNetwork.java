/*
 * Exposes the SDK as static methods, most of which delegate to ValdelixSettings, ValdelixWorks or
 * ValdelixCore. initialize is the main path: it checks the Android version, waits through
 * ValdelixMutex until no other initialization is running, then runs ValdelixCore, Analysis,
 * Recommend and Reward in turn, each started from the previous stage's success callback. The
 * static initProcessing flag marks a run in progress. After the last stage, initialize marks the
 * SDK initialized, reports the UDID and calls resume(). Like setUserId, resume() returns early
 * unless Utils.initCheck() passes.
 */
package jp.valdelix.sdk.valdelix;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import jp.valdelix.sdk.analysis.AnalysisNetworkCore;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixCore;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixMutex;
import jp.valdelix.sdk.common.ValdelixMutexCheckHandler;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.adview.ValdelixAdViewUtils;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.GoogleAdvertisingId;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;
import jp.valdelix.sdk.reward.RewardNetworkCore;

/**
 * ValdelixNetworkクラスはSDKのインターフェースとなります。
 * 全てのメソッドは static です。
 * 
 */
public class ValdelixNetwork {
	/**
	 * True from the moment ValdelixCore.initialize is started until some stage of the chain
	 * reports. Every exit path of the chain resets it, so a later initialize call is not held
	 * back.
	 */
	private static Boolean initProcessing = false;

    /**
     * SDKのリビジョンを取得します。
     * @return SDKのリビジョン
     */
    public static String getSdkRevision() {
    	return ValdelixSettings.getSDKRevision();
    }

    /**
     * SDKのバージョンを取得します。
     * @return 使用しているSDKのバージョン
     */
    public static String getSdkVersion() {
    	return ValdelixSettings.getSDKVersion();
    }

    /**
     * UDIDを取得します。
     * @return UDID
     */
    public static String getUdid() {
    	return ValdelixSettings.getUdid();
    }

    /**
     * onActivityResultで受け取った結果をSDKに渡して処理します。
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
    	ValdelixCore.handleActivityResult(requestCode, resultCode, data);
    }


    /**
     * Not guarded by Utils.initCheck(), unlike setUserId and resume. Device info is collected
     * before the post, and the post gets a null handler, so its outcome is not reported here.
     */
    public static void collectDeviceInfo() {
    	ValdelixSettings.collectDeviceInfo();    // 端末情報を収集する
        new AnalysisNetworkCore().postUSERData(null);
    }
    
    public static boolean isDebug(){
    	return ValdelixSettings.isDebug();
    }

    /**
     * デバッグモードを設定します。
     */
    public static void setDebug(boolean debug) {
        ValdelixSettings.setDebug(debug);
    }


    /**
     * たゆたうで使用するリクエストコードの設定
     */
    public static void setRequestCode(int requestCode){
        ValdelixWorks.setRequestCode(requestCode);
    }

    /**
     * たゆたうで使用するリクエストコードの範囲の設定
     */
    public static void setRequestCodeRange(int from, int to){
        ValdelixWorks.setRequestCodeRange(from, to);
    }

    /**
     * SDKを初期化します。
     * ValdelixCore、Analysis、Recommend、Rewardの順に初期化し、
     * 成功時はUDIDを、失敗時は例外をハンドラに通知します。
     * @param _context コンテキスト
     * @param _appliId アプリID
     * @param _environment 接続環境
     * @param _handler 結果通知用ハンドラ
     */
    public static void initialize(Context _context, String _appliId, ValdelixConsts.Environment _environment, final ValdelixNetworkHandler _handler) {
    	// Android OS バージョンチェック
		if(!Utils.isSupportedAndroidVersion()){
			// _handler may be null, and every notification in initialize is guarded the same way.
			if(null != _handler){
				_handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
			}
			// Returns before any handler is built or initProcessing is touched, so a rejected call
			// leaves no state behind.
			return;
		}

    	// Reward SDK初期化Handler(自SDK)
    	final ValdelixNetworkHandler rewardHandler = new ValdelixNetworkHandler() {
			@Override
			public void onFailure(Throwable e){
				// Each stage failure is rewrapped with a stage prefix; a null message still
				// becomes text through concatenation, giving "Reward: null".
				if(null != _handler){_handler.onFailure(new ValdelixException("Reward: " + e.getMessage()));}
				// Reset only after the caller's onFailure returns, so an initialize call made from
				// inside that callback still sees initProcessing as true.
				initProcessing = false;
            	LogUtils.debug("########## initialize failed (Reward). ##########");
			}

			@Override
			public void onSuccess(Object response) {
				// The SDK is marked initialized before the caller's onSuccess runs. resume() comes
				// last, after initProcessing is cleared, so it runs only once the caller has been
				// told.
				ValdelixSettings.setIsInitialized(true);
				if(null != _handler){_handler.onSuccess(ValdelixSettings.getUdid());}
				initProcessing = false;
            	LogUtils.debug("########## initialize finished. ##########");
            	ValdelixNetwork.resume();
			}
    	};

    	// Recommend SDK初期化Handler(自SDK)
    	final ValdelixNetworkHandler recommendHandler = new ValdelixNetworkHandler() {
			// Each stage's success starts the next one: ValdelixCore, then Analysis, then
			// Recommend, then Reward. A failure at any stage stops the chain there.
			@Override
			public void onSuccess(Object response) {
				new RewardNetworkCore().initialize(rewardHandler);
			}
			@Override
			public void onFailure(Throwable e){
				if(null != _handler){_handler.onFailure(new ValdelixException("Recommend: " + e.getMessage()));}
				initProcessing = false;
            	LogUtils.debug("########## initialize failed (Recommend). ##########");
			}
    	};

    	// Analysis SDK初期化Handler(自SDK)
    	final ValdelixNetworkHandler analysisHandler = new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object response) {
				new RecommendNetworkCore().initialize(recommendHandler);
			}
			@Override
			public void onFailure(Throwable e){
				if(null != _handler){_handler.onFailure(new ValdelixException("Analysis: " + e.getMessage()));}
				initProcessing = false;
            	LogUtils.debug("########## initialize failed (Analysis). ##########");
			}
    	};

    	// たゆたうSDK初期化Handler
    	final ValdelixNetworkHandler initHandler = new ValdelixNetworkHandler() {
    		@Override
    		public void onFailure(Throwable e) {
    			if(null != _handler){_handler.onFailure(new ValdelixException("Valdelix: " + e.getMessage()));}
    			initProcessing = false;
            	LogUtils.debug("########## initialize failed (ValdelixCore). ##########");
    		}

			@Override
			public void onSuccess(Object response) {
				// 初期化フラグのチェック
				String isAvailable = Utils.getSharedPreferenceDataString(ValdelixConstsForSDK.SdkType.SDK_VALDELIX, ValdelixConstsForSDK.getSharedPrefKeyInitFlg());
				// A missing flag (null) counts as available. Otherwise only the exact string "1"
				// passes, so a stored "0" or " 1" ends initialization here.
				if(isAvailable == null || isAvailable.equals("1")){
					new AnalysisNetworkCore().initialize(analysisHandler);
				}
				else{
					// Unlike the stage failures, this message has no stage prefix, and Analysis,
					// Recommend and Reward are never started.
					if(null != _handler){_handler.onFailure(new ValdelixException("Valdelix Not available. "));}
					initProcessing = false;
			    	LogUtils.debug("########## Valdelix Not available (ValdelixCore). ##########");
				}
			}
 	    };

 	    // 他の初期化処理の完了待ち
	    final ValdelixMutexCheckHandler mutexHandler = new ValdelixMutexCheckHandler() {
    		@Override
			public boolean check() {
    			// Reads the static field each time it is called, not the value that was passed to
    			// WaitFor.
    			return (initProcessing == false);
    		}

    		@Override
			public void onFinish(boolean ready) {
    			if(ready){
	            	LogUtils.debug("########## initialize started. ##########");
	            	// Set before ValdelixCore.initialize starts, so another initialize request
	            	// arriving meanwhile finds a run in progress.
	            	initProcessing = true;
	            	ValdelixCore.initialize(_context, _appliId, _environment, initHandler);
    			}
    			else{
					// When not ready, nothing is started and initProcessing is left as it is. The
					// caller gets VALDELIX_UNEXPECTED_ERROR.
					if(null != _handler){_handler.onFailure(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));}
	            	LogUtils.debug("########## initialize failed (timeout). ##########");
    			}
    		}
	    };

	    // 初期化処理のスタート
    	LogUtils.debug("########## initialize requested. ##########");
		// initProcessing is passed as its current Boolean value; later changes to it are seen only
		// through mutexHandler.check().
		ValdelixMutex.WaitFor(initProcessing, mutexHandler);
    }


    /**
     * ユーザーを識別するIDを設定し、Analysisへ送信します。
     * 空でないIDが指定された場合はresumeを実行します。
     * @param userId ユーザが任意で設定可能なユーザID
     */
    public static void setUserId(String userId) {
		// Returns silently when initCheck fails, so the ID is neither stored nor posted.
		if(!Utils.initCheck()){
			return;
		}
        LogUtils.debug("##### set userid = " + userId);
        ValdelixSettings.setUserId(userId);
        new AnalysisNetworkCore().postUSERData(null);
        // TextUtils.isEmpty is true for both null and "", so either value is passed to setUserId
        // and posted, but resume() is skipped.
        if(!TextUtils.isEmpty(userId)){
        	resume();
        }
    }

    public static void resume() {
		if(!Utils.initCheck()){
			return;
		}

		// Runs before UDID creation starts, whatever that creation later reports.
		GoogleAdvertisingId.checkIsGooglePlayServiceAvailable();
		Udid.createUdid(new ValdelixNetworkHandler() {
			@Override
			public void onSuccess(Object response) {
				// Everything in this callback runs only after createUdid reports success; on
				// failure, none of these caches or posts happen.
				new RewardNetworkCore().makeInstalledPackagesCache();

				// Kept in a variable because the same instance later builds the native ad data
				// cache, after the AdView is brought to the front.
				RecommendNetworkCore rnc = new RecommendNetworkCore();
				rnc.makeInstalledPackagesCache();

				AnalysisNetworkCore anc = new AnalysisNetworkCore();
				anc.postFirstBootData();
				anc.postDAUData();
	            
	            // AdViewの最前面移動
	            ValdelixAdViewUtils.bringAdViewToFront();

				// データ作成要求
				rnc.makeNativeAdDataCache();
			}

			@Override
			public void onFailure(Throwable error) {
			}
		});
    }
}
