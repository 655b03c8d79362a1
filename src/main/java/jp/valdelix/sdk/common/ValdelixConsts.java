/*
 * Holds fixed option sets as enums, each pairing a constant with the integer codes or strings it
 * stands for. Environment supplies the scheme and host that ValdelixApiUrl puts in front of every
 * endpoint path; the other enums map ad and display options to numeric codes.
 */
package jp.valdelix.sdk.common;

/**
 * The Class ValdelixConsts.
 */
public class ValdelixConsts{

	public enum Environment{
		/**
		 * Value codes run from 0 to 3 in declaration order; getValue() returns the same number as
		 * a String and getValueCode() returns it as an int.
		 */
		RELEASE (0, "RELEASE", "https", "host0.example"),
		STAGING (1, "STAGING", "https", "host1.example"),
		DEVELOP (2, "DEVELOP", "https", "host2.example"),
		SANDBOX (3, "SANDBOX", "https", "host3.example");

		private int value;
		private String environ;
		private String scheme;
		private String host;

		private Environment(int value, String environ, String scheme, String host){
			this.value = value;
			this.environ = environ;
			this.scheme = scheme;
			this.host = host;
		}

		public String getEnvironName(){
			return environ;
		}

		public String getHost(){
			return host;
		}

		public String getURL(){
			return scheme + "://" + host;
		}

		public String getValue(){
			return String.valueOf(value);
		}

		public int getValueCode(){
			return value;
		}
	}

    /**
     * Neither number is unique. INTERSTITIAL and EXTERNAL both have value 7, and LIST and
     * REWARDVIEW are both (0, 1), so mapping a number back to a constant cannot pick one.
     */
    public enum AdModel {
    	LIST(0, 1), // アプ壁、静止画告知、動画告知
    	PERMANENT(4, 4), // 常駐動画・画像
    	AREA_RECTANGLE(5, 100), // エリア(長方形)
    	AREA_SQUARE(6, 101), // エリア(正方形)
    	INTERSTITIAL(7, 5),
    	EXTERNAL(7, 900),
        REWARDVIEW(0, 1);

        private int value;
        private int adModel;

        /**
         * The Integer argument is unboxed into the int field; every constant passes a literal
         * here.
         */
        private AdModel(int value, Integer model) {
            this.value = value;
            this.adModel = model;
        }

        public int getAdModel() {
            return adModel;
        }

        /**
         * Returns the decimal text of adModel, e.g. AREA_SQUARE gives "101".
         */
        public String getAdModelString() {
            return String.valueOf(adModel);
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * For LIST, PERMANENT and INTERSTITIAL, the code equals the second number of the AdModel
     * constant with the same name (1, 4 and 5).
     */
    public enum AdType {
        LIST(1), // アプ壁
        BANNER(2), // バナー
    	ICON(3), // アイコン
        PERMANENT(4), // 常駐動画
        INTERSTITIAL(5); // インタースティシャル

        private int type;

        private AdType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public enum AdVerticalAlign {
        MIDDLE(0),
        TOP(1),
        BOTTOM(2);

        private int align;

        private AdVerticalAlign(int align) {
            this.align = align;
        }

        public int getAlign() {
            return align;
        }
    }

    public enum BannerDisplayFlg {
        BANNER_DISPLAY_OFF(0), // バナー表示しない
        BANNER_DISPLAY_ON(1);  // バナー表示する

        /**
         * The constructor always overwrites the initializer 0.
         */
        private int value = 0;

        private BannerDisplayFlg(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ExternalAdDisplayFlg {
        EXTERNAL_DISPLAY_OFF(0),
        EXTERNAL_DISPLAY_ON(1);

        private int value = 0;

        private ExternalAdDisplayFlg(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ActivityResultCode {
    	WEBVIEW_CLOSED(0),
    	WEBVIEW_CLOSED_WITH_ERROR(-1);

    	private int value;

    	private ActivityResultCode(int value) {
    		this.value = value;
    	}

    	public int getValue() {
    		return value;
    	}
    }
}
