/*
 * Looks up, writes and deletes an ad identifier that is stored as a semicolon-separated text file,
 * one file per app package, in an external-storage directory tied to the SDK type. Both getAdId
 * and deleteAdId first get the list of known apps (appli_id, default_package) through
 * getAppliListWithNoLogin. That method serves the list from ValdelixCache under "APP_A1", or
 * fetches it over HTTP and caches it. Results reach callers only through handler callbacks. Lookup
 * tries the content-provider readers first, which always return null, then scans each listed
 * package's file in list order. Writes always go to the file named after this app's own package.
 */
package jp.valdelix.sdk.common.util;

import android.provider.BaseColumns;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.valdelix.ValdelixNetworkConsts;
import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adidを扱うクラス。<br>
 * ContentProviderおよび外部ストレージ内のファイルを利用する。
 */
public class Adid implements BaseColumns {

	/** SDK種別 */
	private ValdelixConstsForSDK.SdkType _sdktype = null;

	/**
	 * コンストラクタ。
	 * @param _sdktype SDK種別
	 */
	public Adid(ValdelixConstsForSDK.SdkType _sdktype) {
		// The SDK type's package name selects the storage root directory that every file method
		// below uses.
		this._sdktype = _sdktype;
	}

	/**
	 * ファイルが指定ディレクトリ配下にあるかどうか。
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		// Canonical paths resolve ".." segments and symlinks before the prefix test. The appended
		// separator stops a sibling such as "/sd/abc2/x" from passing as inside "/sd/abc".
		// Example: dir /sd/abc and file /sd/abc/../x.txt canonicalize to /sd/x.txt, which lacks
		// the prefix "/sd/abc/", so the result is false. The directory itself also fails, because
		// it has no trailing separator.
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			LogUtils.printStackTrace(e);
			// A path that cannot be canonicalized counts as outside, so callers skip that file.
			return false;
		}
	}

	/**
	 * AdidをContentProviderから削除する。
	 */
	private void deleteAdidFromContentProvider(String appli_id, String package_name) {
		// nothing to do
	}



	/**
	 * AdidをSD下から削除する。<br>
	 */
	private void deleteAdidFromExternalStorage(String package_name) {

		// 外部ストレージが利用ができない場合
		if(!Utils.canUseExternalStorage()) {
			// Without usable storage there is nothing to delete, and the method returns silently.
			return ;
		}

		// 外部ストレージ・ハンドラの取得
		File rootDir = Utils.getExternalStorageDirectoryHandle(this._sdktype.getPackageName());

		// ignore if root dir not exist.
		if(! rootDir.exists()) {
			return ;
		}

		// ADID格納ファイルハンドラの取得
		String filePath = String.format("%s/%s.txt", rootDir.getPath(), package_name);
		File adidFile = new File(filePath);

		// Rejects names such as "../other" that would resolve outside the root directory.
		if(!isInsideDirectory(rootDir, adidFile)) {
			return ;
		}

		if(adidFile.exists()) {
			// A failed delete is only logged; the caller is not told.
			boolean result = adidFile.delete();
			LogUtils.debug((result ? "deleted: " : "delete failed: ") + filePath);
		}

		return ;
	}

	/**
	 * AdidをSD配下から取得する。<br>
	 * @param package_name パッケージ名
	 * @return Adid(String[0], AdType(String[1]))。Adidから取得できなかった場合はnull。
	 */
	private String[] getAdIdFromExternalStorage( final String package_name ) {

		// 外部ストレージが利用ができない場合
		if(!Utils.canUseExternalStorage()) {
			// Every failure returns null: no storage, no root directory, a path outside the root,
			// a missing file, fewer than three fields, a category mismatch or a read error.
			// Callers cannot tell these cases apart.
			return null;
		}

		// 外部ストレージ・ハンドラの取得
		File rootDir = Utils.getExternalStorageDirectoryHandle(this._sdktype.getPackageName());

		// ignore if root dir not exist.
		if(! rootDir.exists()) {
			return null;
		}

		// ADID格納ファイルハンドラの取得
		String filePath = String.format("%s/%s.txt", rootDir.getPath(), package_name);
		File adidFile = new File(filePath);

		if(!isInsideDirectory(rootDir, adidFile)) {
			return null;
		}

		// ignore if not exist file
		if(! adidFile.exists()) {
			return null;
		}

		// ファイル処理
		try {
			InputStream in = new FileInputStream(adidFile);
			// The buffer is sized from available() and filled by a single read.
			byte[] bytes = new byte[in.available()];
			in.read(bytes);

			in.close();
			String fileData = new String(bytes);
			// The layout matches writeAdidOnExternalStorage: adId;countryCode;categoryId;adType.
			// Example: "A1;JP;3;2" gives adId "A1", categoryId "3" and adType "2". split drops
			// trailing empty fields, so "A1;JP;3;" yields three fields and leaves adType null.
			String[] datas = fileData.split(";");

			String adId = null;
			String adType = null;
			String categoryId = null;

			// 利用端末のCategoryIDと一致するADID設定のみ取り出す。
			if(datas.length >= 3) {
				adId = datas[0];
				categoryId = datas[2];

				if(datas.length >= 4) {
					adType = datas[3];
				}

				// category確認
				if(ValdelixSettings.getCategoryId().equals(categoryId)) {
					// The result is {adId, adType}; adType may be null when the file had only
					// three fields.
					String[] adIdDatas = { adId, adType };
					LogUtils.debug("ADID found (ES): " + package_name + " => " + adId + "/" + adType);
					return adIdDatas;
				}
				else {
					return null;
				}

			}
			return null;
		 } catch (Exception e) {
			 LogUtils.printStackTrace(e);
		 }

		// 失敗時はnullを返す。
		return null;
	}

	/**
	 * AdidをContentProviderから取得する。<br>
	 * 現在は未対応のため常にnullを返す。
	 * @param appli_id アプリID
	 * @param package_name パッケージ名
	 * @return null
	 */
	private String[] getAdidFromContentProvider(String appli_id, String package_name) {
		return null;
	}

	/**
	 * ログインなしでAPP_A1の情報を取得する。
	 * @param handler 実行完了ハンドラ
	 * @return なし
	 */
	private void getAppliListWithNoLogin(final ValdelixNetworkHandler handler) {

		// キャッシュにあればそれをつかう。
		final JSONArray appList = (JSONArray) ValdelixCache.getCache("APP_A1");
		// A cache hit calls handler.onSuccess synchronously on the caller's thread with no null
		// check, so handler must be non-null on this path.
		if(appList != null) {
			LogUtils.debug("=== get Appli list (APP_A1) : cached");

			// handlerコール
			handler.onSuccess(appList);

			// 終了
			return;
		}

		LogUtils.debug(">>> get Appli list (APP_A1)");

		//  通信処理
		ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixNetworkConsts.sdkType);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.addAll( ValdelixSettings.getUaParamsGET() );
		// The request is asynchronous, so this method returns before either callback runs.
		client.get( ValdelixApiUrl.URL.APP_A1_APP_INFO.getUrl(), params, new ValdelixHttpJsonResponseHandler() {

			@Override
			protected void onSuccess(final JSONObject response) {

				try {

					// If the "list" key is missing, a JSONException is thrown and handled as a
					// failure.
					JSONArray appList = response.getJSONArray("list");

					// キャッシュに保存しておく。
					ValdelixCache.setCache("APP_A1", appList);
					LogUtils.debug("<<< get Appli list (APP_A1)");

					// handlerコール
					if(handler != null) {
						handler.onSuccess(appList);
					}
				}
				catch (JSONException e) {
					// handlerコール
					if(handler != null) {
						handler.onFailure(e);
					}
				}
			}

			@Override
			protected void onFailure(final Throwable e, final JSONObject errorResponse) {
				// handlerコール
				if(handler != null) {
					// The parsed error body is dropped; only the Throwable is passed on.
					handler.onFailure(e);
				}
			}
		});

		return ;
	}


	/**
	 * ContentProviderへAdidを書き込む。
	 * @param adId 書き込むAdid
	 * @param appli_id アプリID
	 * @param package_name パッケージ名
	 * @return なし
	 */
	private void writeAdIdOnContentProvider(String adId, String appli_id, String package_name, String category_id) {
		// 現在は未対応。
	}


	/**
	 * AdidをSD下へ書き込む。<br>
	 * ファイル名は「パッケージ名.txt」
	 * @param adId アドID
	 */
	private void writeAdidOnExternalStorage(String adId, String countryCode, String categoryId, String adType) {

		// 外部ストレージが利用ができない場合
		if(!Utils.canUseExternalStorage()) {
			return ;
		}

		// 外部ストレージ・ハンドラの取得
		File rootDir = Utils.getExternalStorageDirectoryHandle(this._sdktype.getPackageName());

		if(!rootDir.exists()) {
			// mkdir creates only the last directory level and its result is ignored. If creation
			// fails, the later open throws, and the catch below logs it.
			rootDir.mkdir();
		}

		// The file is named after this app's package, not an entry of the app list. Each app
		// writes its own file, while lookups read the files of every listed package.
		String filePath = String.format("%s/%s.txt", rootDir.getPath(), ValdelixSettings.getContext().getPackageName());
		File adidFile = new File(filePath);

		// ファイル処理
		adidFile.getParentFile().mkdir();
	    OutputStream out;
	    try {
	    	// 上書き
	    	out = new FileOutputStream(adidFile, false);
	        OutputStreamWriter osw = new OutputStreamWriter(out, "UTF-8");
	        BufferedWriter writer = new BufferedWriter(osw);
	        // Fields are written in the order getAdIdFromExternalStorage reads them back: index 0
	        // adId, 2 categoryId, 3 adType. A null argument is written as the text "null", and a
	        // ';' inside a value would shift the fields.
	        writer.write(adId + ";" + countryCode + ";" + categoryId + ";" + adType);

	        writer.flush();
	        writer.close();

	        LogUtils.debug("wrote ADID: " + filePath + " => " + adId + "/" + categoryId + "(" + adType + ")");
		} catch (Exception e) {
		 // Errors are logged and swallowed, so writeAdId gives its caller no result.
		 LogUtils.printStackTrace(e);
		}
	}

	/**
	 * AdIdを削除する。<br>
	 * @return なし
	 */
	public void deleteAdId() {

		// Runs asynchronously with no completion callback; a failure to get the app list is only
		// logged.
		this.getAppliListWithNoLogin(new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object result) {

				if( result instanceof JSONArray ) {

					JSONArray responseArray = (JSONArray) result;

					// アプリIdを検索
					for( int i=0; i < responseArray.length(); i++ ) {

						try {

							JSONObject objectApp = responseArray.getJSONObject(i);
							String appli_id = objectApp.getString("appli_id");
							// getString throws when a key is missing, and the catch below skips
							// only that entry.
							String package_name = objectApp.getString("default_package");

							// ContentProvider
							Adid.this.deleteAdidFromContentProvider(appli_id, package_name);

							// 外部ストレージからAdidを取得する。
							String[] adIdDatas = Adid.this.getAdIdFromExternalStorage(package_name);
							if(  adIdDatas != null ) {
								Adid.this.deleteAdidFromExternalStorage(package_name);
							}
						}
						catch (Exception e) {
							 LogUtils.printStackTrace(e);
						}
					}
				}
			}

			@Override
			public void onFailure(Throwable e) {
				LogUtils.printStackTrace(e);
			}
		});
	}

	/**
	 * Adidを取得する。<br>
	 * @param responseHandler 処理完了後に呼び出されるレスポンスハンドラ。
	 * @return なし
	 */
	public void getAdId( final ValdelixNetworkHandler responseHandler ) {

		this.getAppliListWithNoLogin(new ValdelixNetworkHandler() {

			@Override
			public void onSuccess(Object result) {

				// Only a JSONArray result is processed; any other result type ends here with no
				// call to responseHandler.
				if( result instanceof JSONArray ) {

					JSONArray responseArray = (JSONArray) result;
					List<String[]> packages = new ArrayList<String[]>();	// appli_id, package_name

					// アプリIdを検索
					for( int i=0; i < responseArray.length(); i++ ) {

						try {

							JSONObject objectApp = responseArray.getJSONObject(i);
							String appli_id = objectApp.getString("appli_id");
							String package_name = objectApp.getString("default_package");

							// Entries keep server order, which decides which package wins in the
							// external-storage scan below.
							packages.add( new String[] {appli_id, package_name} );
						}
						catch (Exception e) {
							 LogUtils.printStackTrace(e);
						}
					}

					String[] resultIdSet = null;

					// ContentProviderのチェック
					LogUtils.debug("### Serching ADID from ContentProvider.");
					for( String[] idSet : packages ) {

						String[] setAdidResult = Adid.this.getAdidFromContentProvider( idSet[0], idSet[1] );

						//チェックし、Adidが存在し、String[2]の値が最も大きいものを選択する。
						if( setAdidResult != null && (resultIdSet == null || setAdidResult[2].compareTo(resultIdSet[2])>0) ) {
							resultIdSet = setAdidResult;
						}
					}


					// 見つかった場合はそれを選択
					if(resultIdSet != null) {

						LogUtils.debug("### found (" + resultIdSet[0] + "/" + resultIdSet[1] + ")" );

						// handlerコール
						if(responseHandler != null) {
							responseHandler.onSuccess(resultIdSet);
						}
						return;
					}

					LogUtils.debug("### not found.");


					// 見つからなかった場合は外部ストレージのチェックも行う。
					LogUtils.debug("### Serching ADID from ExternalStorage.");
					// The first package with a matching file wins, and later packages are not
					// read.
					for( String[] packageSet : packages) {

						String[] setAdidResult = Adid.this.getAdIdFromExternalStorage( packageSet[1] );
						if(setAdidResult != null) {
							resultIdSet = setAdidResult;
							break;
						}
					}


					// 見つかった場合はそれを選択
					if(resultIdSet != null) {

						LogUtils.debug("### found (" + resultIdSet[0] + "/" + resultIdSet[1] + ")" );

						// handlerコール
						if(responseHandler != null) {
							// The handler receives the String[] {adId, adType}, and adType may be
							// null.
							responseHandler.onSuccess(resultIdSet);
						}
						return;
					}


					// それでも見つからなかった場合
					LogUtils.debug("### not found.");

					// handlerコール
					if(responseHandler != null) {
						// Not finding an ID is reported as success with null; onFailure is used
						// only when the app list cannot be obtained.
						responseHandler.onSuccess(null);
					}

					return;
				}
			}

			@Override
			public void onFailure(Throwable e) {
				LogUtils.printStackTrace(e);

				// handlerコール
				if(responseHandler != null) {
					responseHandler.onFailure(e);
				}
			}
		});

	}

	/**
	 * Adidを書き込む。<br>
	 * ContentProviderおよび外部ストレージ内のファイルへ書き込む。
	 */
	public void writeAdId( String adId, String countryCode, String categoryId, String adType ) {

		// ContentProvider
		this.writeAdIdOnContentProvider(adId, countryCode, categoryId, adType);

		// 外部ストレージ
		this.writeAdidOnExternalStorage(adId, countryCode, categoryId, adType);	// ファイル名は「パッケージ名.txt」
	}
}
