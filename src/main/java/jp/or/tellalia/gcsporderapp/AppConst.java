/*
 * Holds the shared constants for an app that talks to the GWSD web API, together with two helpers
 * that build request URLs. GWSDAPI appends one of the GWSD_* file names to the base URL that
 * GWSDAPIURL picks. The request and response key constants name the JSON header and data sections
 * of each message. The settings, preference and guide-voice constants give the key names and
 * stored values used elsewhere in the app. DEBUG_BUILD also drives USE_TESTSVR, so one flag
 * decides both the build mode and which server is called.
 */
package jp.or.tellalia.gcsporderapp;

public class AppConst {

    public static final Boolean DEBUG_BUILD = false;    // リリースビルド時にはfalseに変更してください。

    /**
     * Copied from DEBUG_BUILD when the class loads, so setting DEBUG_BUILD to true also sends
     * every API call to the test server.
     */
    public static final Boolean USE_TESTSVR = DEBUG_BUILD;  // false -> 本物を使う

    // GWSDにアクセスする際のURL
    public static final String GWSDAPIURL(){
        // Both base URLs end in "/" so GWSDAPI() can append a bare file name.
        // The system property gwsd.url, when set, points the app at another server (e.g. this machine).
        String url = System.getProperty("gwsd.url");
        // The property wins over USE_TESTSVR and is read again on every call, with no log line.
        // Its value is returned unchanged, so it must end in "/" for GWSDAPI to build a valid
        // path.
        if (url != null) return url;
        if (USE_TESTSVR){
            AppCommon.LogD("GCSPORDERAPP", "Use test server");
            return "https://ww1.coop-order.example/GWSDtest/";
        }
        else {
            AppCommon.LogD("GCSPORDERAPP", "Use real server");
            return "https://ww1.coop-order.example/GWSD/";
        }
    }

    // GCweb ヘルプ用URL
    public static final String GCWEB_HELP_URL = "http://ww1.coop-order.example/GCweb3/user_contact";

    /**
     * For example, GWSDAPI(GWSD_LOGIN_CHECK) yields the base URL followed by "LoginCheck.php".
     * Because GWSDAPIURL runs on each call, the server choice is logged every time, and a changed
     * gwsd.url applies to the next request.
     */
    public static final String GWSDAPI(String url) {
        return String.format("%s%s", GWSDAPIURL(), url);
    }

    // 時間に関する定数
    public static final int APITIMEOUT = 30000;              // GWSDのAPIアクセスのタイムアウト値 (ミリ秒)

    // 税表示区分
    public static final int ZEIDSP_NONE = 0;
    /**
     * These display codes are consecutive ints from 0 to 4, so they compare with ==.
     */
    public static final int ZEIDSP_10 = 1;
    public static final int ZEIDSP_8 = 2;
    public static final int ZEIDSP_HIKAZEI = 3;
    public static final int ZEIDSP_MENZEI = 4;

    // メニューの種別
    public static final int MENUCATKB_RELOAD = 0;
    public static final int MENUCATKB_AUTO = 1;
    public static final int MENUCATKB_MANUAL = 2;

    // 商品の種別
    public static final String SHNLOTKB_NONE = "";
    /**
     * Lot codes are Strings with gaps between values, so compare them with equals(), not ==.
     */
    public static final String SHNLOTKB_CHU = "2";
    public static final String SHNLOTKB_GEN = "3";
    public static final String SHNLOTKB_SANCHU = "5";

    // 商品データの扱い（状態）
    public static final String SHNDATAKB_DONE = "1";
    public static final String SHNDATAKB_CART = "2";

    // 年齢確認区分
    public static final int AGEVERIFYFLG_YES = 1;
    public static final int AGEVERIFYFLG_NO = 0;

    // メール送信要否区分
    public static final int MAILDETFLG_YES = 1;
    public static final int MAILDETFLG_NO = 0;

    // メール認証フラグ
    public static final int MAILOKFLG_AUTHENTICATED = 0;       // メール認証済み
    public static final int MAILOKFLG_UNAUTHENTICATED = 1;       // メール未認証

    // ユーザ設定値のキー名・値
    public static final String STGKEY_REMEMBER_ID = "Settings_Remember_ID";
    public static final String STGVAL_REMEMBER_ID_OFF = "0";
    public static final String STGVAL_REMEMBER_ID_ON = "1";
    public static final String STGKEY_SAVED_ID= "Settings_Saved_ID";
    public static final String STGKEY_VOICE = "Settings_GuideVoice";
    public static final String STGVAL_VOICE_OFF = "0";
    public static final String STGVAL_VOICE_ON = "1";
    public static final String STGKEY_SKIN = "Settings_Skin";

    // SharedPref名
    public static final String PREFNM_GV = "GV";

    // 音声ガイドIDフォーマット
    public static final String GUIDEVOICE_KEY_FMT = "key_%d";

    // GSWD連携情報の電文構造
    public static final String REQHDR = "header";
    public static final String REQHDRKEY_REQID = "reqid";
    public static final String REQHDRKEY_DEVTYPE = "devType";
    public static final String REQHDRKEY_APPVER = "aplVer";
    public static final String REQHDRKEY_OSVER = "osVer";
    public static final String REQDAT = "applData";
    public static final String RESHDR = "header";
    public static final String RESHDRKEY_RETCD = "returnCode";
    public static final String RESHDRKEY_ERRCD = "errCode";
    public static final String RESHDRKEY_ERRMSG = "errMsg";
    public static final String RESDAT = "applData";

    /**
     * Sent as the devType header value, as text.
     */
    public static final String REQHDR_DEVTYPE = "2";               // 端末種別=2（Android）

    // GWSD APIの戻りステータス定義
    public static final String GWSDRET_NOERR = "0";
    public static final String GWSDRET_WARN = "1";
    public static final String GWSDRET_ERR = "2";

    // GWSD APIファイル名（URL文字列に付加される）
    public static final String GWSD_LOGIN_CHECK = "LoginCheck.php";
    public static final String GWSD_CHANGE_MAIL_OPT = "ChangeMailOpt.php";
    public static final String GWSD_CHANGE_EMAIL = "ChangeEMail.php";
    public static final String GWSD_CHANGE_PASS = "ChangePass.php";
    public static final String GWSD_GET_SYSTEM_MSG = "GetSystemMsg.php";
    public static final String GWSD_GET_ORDER_LIST = "GetOrderList.php";
    public static final String GWSD_GET_REC_ITEM = "GetRecommendItem.php";
    public static final String GWSD_SEND_EMAIL = "SendEMail.php";
    public static final String GWSD_TIMEOUT_CHECK = "TimeoutCheck.php";
    public static final String GWSD_GET_ORDER_ITEM = "GetOrderItemV2.php";              // V2対応。
    public static final String GWSD_COMMIT_ORDER = "CommitOrder.php";
    public static final String GWSD_UPDATE_ORDER = "UpdateOrder.php";
    public static final String GWSD_UPDATE_CART = "UpdateCart.php";
    public static final String GWSD_NUMBER_CHECK = "NumberCheck.php";

    public static final String NEXTACTION = "nextAction";

    // 画面間パラメータ定義

    public static final String GWSDNOTIFICATION_NEEDCLOSEMSG = "GWSDNOTIFICATION_NEEDCLOSEMSG";
}
