/*
 * Holds the app's shared session values in static fields and copies each one into the private
 * SharedPreferences file AppConst.PREFNM_GV, so the values can be rebuilt after the process is
 * recreated. Login and catalog responses are unpacked by storeLoginInfo and storeCatalogInfo, and
 * clearLoginInfo resets the session part; each of these three ends in saveState, which writes
 * every field at once with a blocking commit. Single-field setters change one field and write only
 * its key with the non-blocking apply. restoreState reads every key back with the same defaults as
 * the field initializers, and must run before the getters are relied on after recreation. JSON
 * arrays are stored as their toString text, and an empty string stands for null.
 */
package jp.or.tellalia.gcsporderapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 共用する値の保持。
 *
 * 各項目のsetterのなかでSharedPreferencesへも保存し、restoreStateで読込する。
 */
final public class GV {
    private static String gvAppVer = "";

    // Android OSのバージョン
    private static String gvOSVer = "";

    private static String gvAppDLURL = "";

    // 以下はlogin成功時に設定する
    private static String gvGCID = "";

    private static String gvLastLogin = "";

    private static String gvShimei = "";

    private static String gvEmail = "";
    /**
     * Filled by storeLoginInfo from the "mailOk" text; when that text is not a base-10 integer,
     * the value falls back to AUTHENTICATED, not to this UNAUTHENTICATED default.
     */
    private static int gvMailOk = AppConst.MAILOKFLG_UNAUTHENTICATED;
    private static int gvMailDetail = AppConst.MAILDETFLG_NO;
    /**
     * storeLoginInfo leaves this flag alone, so only clearLoginInfo or setMailOkShown resets it
     * between logins.
     */
    private static Boolean gvMailOkShown = false;

    /**
     * Stays null until a login or catalog response arrives, and becomes null again after
     * clearLoginInfo or a failed restore.
     */
    private static JSONArray gvCatalogData = null;

    /**
     * Nothing here adjusts this index when gvCatalogData is replaced or cleared, and
     * clearLoginInfo keeps it, so it can point past the end of a newer, shorter array.
     */
    private static int gvSelCatalogIdx = 0; // 選択中カタログのgvCatalogData要素上の番号

    /**
     * Copied from the errCode argument of storeLoginInfo and storeCatalogInfo; clearLoginInfo does
     * not reset it.
     */
    private static int gvErrGetRecInfo = 0;
    private static JSONArray gvInfoMsg = null;
    private static String gvOrderTimeMsg = "";

    /**
     * Groups thousands with the default locale's separator and shows no fraction digits; for
     * example, 1234567 becomes "1,234,567" where that separator is a comma.
     */
    private static DecimalFormat gvNF = new DecimalFormat("###,###");

    /**
     * Also the fallback in restoreState; clearLoginInfo keeps the chosen skin.
     */
    private static String gvSkinNm = "s_00"; // 基本スキン名称

    /**
     * Empty at start and after clearLoginInfo, but set to null by storeLoginInfo when the response
     * has no "syozoku" key.
     */
    private static String gvCoopName = "";

    /**
     * Reset to AGEVERIFYFLG_NO on every login and every clearLoginInfo, so a verification lasts
     * only for one session.
     */
    private static int gvAgeVerifyFlg = AppConst.AGEVERIFYFLG_NO;

    /**
     * Every getString and getJSONArray here except "syozoku" throws JSONException if its key is
     * missing; fields assigned before that point are already changed, and saveState is not
     * reached.
     */
    public static void storeLoginInfo(String gcid, JSONObject applData, int errCode, Context cx) throws JSONException{
        gvGCID = gcid;
        gvShimei = applData.getString("shimei");
        gvLastLogin = applData.getString("lastLogin");
        try {
            // For example, "1" gives 1, while "" or "x" raises NumberFormatException and takes the
            // fallback below.
            gvMailOk = Integer.parseInt(applData.getString("mailOk"), 10);
        } catch (NumberFormatException nfe) {
            gvMailOk = AppConst.MAILOKFLG_AUTHENTICATED;
        }
        gvEmail = applData.getString("email");
        try {
            // Unparseable text gives MAILDETFLG_NO, the same as the field default.
            gvMailDetail = Integer.parseInt(applData.getString("mailDetail"), 10);
        } catch (NumberFormatException nfe) {
            gvMailDetail = AppConst.MAILDETFLG_NO;
        }

        gvCatalogData = applData.getJSONArray("CatalogData");

        gvInfoMsg = applData.getJSONArray("OshiraseData");

        gvErrGetRecInfo = errCode;

        // 組合情報
        try{
            gvCoopName = applData.getString("syozoku");
        }catch(JSONException e){
            gvCoopName = null;
        }

        gvAgeVerifyFlg = AppConst.AGEVERIFYFLG_NO; // 年齢確認フラグをクリア

        // Persists the whole login result in one synchronous write.
        saveState(cx);
    }

    /**
     * Refreshes only the catalog, the notices and the error code, and leaves the identity fields
     * from the last login as they are; missing keys throw before saveState.
     */
    public static void storeCatalogInfo(JSONObject applData, int errCode, Context cx) throws JSONException{
        gvCatalogData = applData.getJSONArray("CatalogData");

        gvInfoMsg = applData.getJSONArray("OshiraseData");

        gvErrGetRecInfo = errCode;
        saveState(cx);
    }

    /**
     * Resets the session fields, but keeps the app version, OS version, download URL, selected
     * catalog index, error code and skin, which outlive a logout.
     */
    public static void clearLoginInfo(Context cx) {
        gvGCID = "";
        gvLastLogin = "";
        gvShimei = "";
        gvEmail = "";
        gvMailOk = AppConst.MAILOKFLG_UNAUTHENTICATED;
        gvMailDetail = AppConst.MAILDETFLG_NO;
        gvMailOkShown = false;
        gvCatalogData = null;
        gvInfoMsg = null;
        gvOrderTimeMsg = "";
        gvCoopName = "";
        gvAgeVerifyFlg = AppConst.AGEVERIFYFLG_NO;
        saveState(cx);
    }

    /**
     * Login state depends only on GCID: null or "" means logged out, so any GCID set through
     * setGCID counts as logged in.
     */
    public static Boolean chkLogin() {
        return (gvGCID != null && gvGCID.length() > 0);
    }

    /**
     * Uses one editor for all keys and commit, which returns after the data is written; the key
     * names must match those read in restoreState.
     */
    public static void saveState(Context cx) {
        SharedPreferences gvState = cx.getSharedPreferences(AppConst.PREFNM_GV, cx.MODE_PRIVATE);
        SharedPreferences.Editor ed = gvState.edit();

        ed.putString("gvAppVer", gvAppVer);
        ed.putString("gvOSVer", gvOSVer);
        ed.putString("gvAppDLURL", gvAppDLURL);

        ed.putString("gvGCID", gvGCID);
        ed.putString("gvLastLogin", gvLastLogin);

        ed.putString("gvShimei", gvShimei);
        ed.putString("gvEmail", gvEmail);
        ed.putInt("gvMailOk", gvMailOk);
        ed.putInt("gvMailDetail", gvMailDetail);
        ed.putBoolean("gvMailOkShown", gvMailOkShown);

        // A null array is written as "", which restoreState turns back into null.
        if (gvCatalogData != null){
            ed.putString("gvCatalogData", gvCatalogData.toString());
        }else{
            ed.putString("gvCatalogData", "");
        }
        ed.putInt("gvSelCatalogIdx", gvSelCatalogIdx);
        ed.putInt("gvErrGetRecInfo", gvErrGetRecInfo);

        if (gvInfoMsg != null){
            ed.putString("gvInfoMsg", gvInfoMsg.toString());
        }else{
            ed.putString("gvInfoMsg", "");
        }
        ed.putString("gvOrderTimeMsg", gvOrderTimeMsg);

        ed.putString("gvSkinNm", gvSkinNm);

        ed.putString("gvCoopName", gvCoopName);
        ed.putInt("gvAgeVerifyFlg", gvAgeVerifyFlg);
        ed.commit();
    }

    /**
     * Any key not yet saved takes the same value as the field initializer, so a fresh install
     * restores to the start state.
     */
    public static void restoreState(Context cx) {
        SharedPreferences gvState = cx.getSharedPreferences(AppConst.PREFNM_GV, cx.MODE_PRIVATE);
        String tmp;
        gvAppVer = gvState.getString("gvAppVer", "");
        gvOSVer = gvState.getString("gvOSVer", "");
        gvAppDLURL = gvState.getString("gvAppDLURL", "");

        gvGCID = gvState.getString("gvGCID", "");
        gvLastLogin = gvState.getString("gvLastLogin", "");

        gvShimei = gvState.getString("gvShimei", "");
        gvEmail = gvState.getString("gvEmail", "");
        gvMailOk = gvState.getInt("gvMailOk", AppConst.MAILOKFLG_UNAUTHENTICATED);
        gvMailDetail = gvState.getInt("gvMailDetail", AppConst.MAILDETFLG_NO);
        gvMailOkShown = gvState.getBoolean("gvMailOkShown", false);

        tmp = gvState.getString("gvCatalogData", "");
        // An empty string means no catalog was saved; text that JSONArray cannot parse also gives
        // null instead of an exception.
        if(tmp.length() == 0){
            gvCatalogData = null;
        }else {
            try {
                gvCatalogData = new JSONArray(tmp);
            } catch (JSONException e) {
                gvCatalogData = null;
            }
        }

        gvSelCatalogIdx = gvState.getInt("gvSelCatalogIdx", 0);
        gvErrGetRecInfo = gvState.getInt("gvErrGetRecInfo", 0);
        tmp = gvState.getString("gvInfoMsg", "");
        // Same rule as the catalog: an empty or unparseable value gives null.
        if(tmp.length() == 0){
            gvInfoMsg = null;
        }else{
            try {
                gvInfoMsg = new JSONArray(tmp);
            } catch (JSONException e) {
                gvInfoMsg = null;
            }
        }
        gvOrderTimeMsg = gvState.getString("gvOrderTimeMsg", "");

        gvSkinNm = gvState.getString("gvSkinNm", "s_00");

        gvCoopName = gvState.getString("gvCoopName", "");

        gvAgeVerifyFlg = gvState.getInt("gvAgeVerifyFlg", AppConst.AGEVERIFYFLG_NO);
    }

    public static String getAppVer() {
        return gvAppVer;
    }

    /**
     * Like every setter below, it updates the static field first and then saves only this key with
     * apply, which returns before the disk write finishes; readers in the same process see the new
     * value at once.
     */
    public static void setAppVer(String value, Context cx) {
        gvAppVer = value;
        SharedPreferences gstState = cx.getSharedPreferences(AppConst.PREFNM_GV, cx.MODE_PRIVATE);
        SharedPreferences.Editor ed = gstState.edit();
        ed.putString("gvAppVer", gvAppVer);
        ed.apply();

    }


    public static String getOSVer() {
        return gvOSVer;
    }

    public static void setOSVer(String value, Context cx) {
        gvOSVer = value;
        SharedPreferences gstState = cx.getSharedPreferences(AppConst.PREFNM_GV, cx.MODE_PRIVATE);
        SharedPreferences.Editor ed = gstState.edit();
        ed.putString("gvOSVer", gvOSVer);
        ed.apply();

    }

    public static String getAppDLURL() {
        return gvAppDLURL;
    }
    public static void setAppDLURL(String value, Context cx) {
        gvAppDLURL = value;
        SharedPreferences gstState = cx.getSharedPreferences(AppConst.PREFNM_GV, cx.MODE_PRIVATE);
        SharedPreferences.Editor ed = gstState.edit();
        ed.putString("gvAppDLURL", gvAppDLURL);
        ed.apply();

    }

    public static String getGCID() {
        return gvGCID;
    }
    public static void setGCID(String value, Context cx) {
        gvGCID = value;
        SharedPreferences gstState = cx.getSharedPreferences(AppConst.PREFNM_GV, cx.MODE_PRIVATE);
        SharedPreferences.Editor ed = gstState.edit();
        ed.putString("gvGCID", gvGCID);
        ed.apply();

    }

    public static String getLastLogin() {
        return gvLastLogin;
    }
    public static void setLastLogin(String value, Context cx) {
        gvLastLogin = value;
        SharedPreferences gstState = cx.getSharedPreferences(AppConst.PREFNM_GV, cx.MODE_PRIVATE);
        SharedPreferences.Editor ed = gstState.edit();
        ed.putString("gvLastLogin", gvLastLogin);
        ed.apply();

    }

    public static String getShimei() {
        return gvShimei;
    }
    public static void setShimei(String value, Context cx) {
        gvShimei = value;
        SharedPreferences gstState = cx.getSharedPreferences(AppConst.PREFNM_GV, cx.MODE_PRIVATE);
        SharedPreferences.Editor ed = gstState.edit();
        ed.putString("gvShimei", gvShimei);
        ed.apply();

    }

    public static String getEmail() {
        return gvEmail;
    }
    public static void setEmail(String value, Context cx) {
        gvEmail = value;
        SharedPreferences gstState = cx.getSharedPreferences(AppConst.PREFNM_GV, cx.MODE_PRIVATE);
        SharedPreferences.Editor ed = gstState.edit();
        ed.putString("gvEmail", gvEmail);
        ed.apply();

    }

    public static int getMailOk() {
        return gvMailOk;
    }
    public static void setMailOk(int value, Context cx) {
        gvMailOk = value;
        SharedPreferences gstState = cx.getSharedPreferences(AppConst.PREFNM_GV, cx.MODE_PRIVATE);
        SharedPreferences.Editor ed = gstState.edit();
        ed.putInt("gvMailOk", gvMailOk);
        ed.apply();

    }

    public static int getMailDetail() {
        return gvMailDetail;
    }
    public static void setMailDetail(int value, Context cx) {
        gvMailDetail = value;
        SharedPreferences gstState = cx.getSharedPreferences(AppConst.PREFNM_GV, cx.MODE_PRIVATE);
        SharedPreferences.Editor ed = gstState.edit();
        ed.putInt("gvMailDetail", gvMailDetail);
        ed.apply();

    }

    public static Boolean getMailOkShown() {
        return gvMailOkShown;
    }
    public static void setMailOkShown(Boolean value, Context cx) {
        gvMailOkShown = value;
        SharedPreferences gstState = cx.getSharedPreferences(AppConst.PREFNM_GV, cx.MODE_PRIVATE);
        SharedPreferences.Editor ed = gstState.edit();
        ed.putBoolean("gvMailOkShown", gvMailOkShown);
        ed.apply();

    }

    public static JSONArray getCatalogData() {
        return gvCatalogData;
    }
    /**
     * Null is saved as "", the empty-means-null form that saveState and restoreState use.
     */
    public static void setCatalogData(JSONArray value, Context cx) {
        gvCatalogData = value;
        SharedPreferences gstState = cx.getSharedPreferences(AppConst.PREFNM_GV, cx.MODE_PRIVATE);
        SharedPreferences.Editor ed = gstState.edit();
        if (gvCatalogData == null){
            ed.putString("gvCatalogData", "");
        }else {
            ed.putString("gvCatalogData", gvCatalogData.toString());
        }
        ed.apply();

    }

    public static int getSelCatalogIdx() {
        return gvSelCatalogIdx;
    }
    /**
     * The index is stored as given, with no check against the size of gvCatalogData.
     */
    public static void setSelCatalogIdx(int value, Context cx) {
        gvSelCatalogIdx = value;
        SharedPreferences gstState = cx.getSharedPreferences(AppConst.PREFNM_GV, cx.MODE_PRIVATE);
        SharedPreferences.Editor ed = gstState.edit();
        ed.putInt("gvSelCatalogIdx", gvSelCatalogIdx);
        ed.apply();

    }

    public static int getErrGetRecInfo() {
        return gvErrGetRecInfo;
    }
    public static void setErrGetRecInfo(int value, Context cx) {
        gvErrGetRecInfo = value;
        SharedPreferences gstState = cx.getSharedPreferences(AppConst.PREFNM_GV, cx.MODE_PRIVATE);
        SharedPreferences.Editor ed = gstState.edit();
        ed.putInt("gvErrGetRecInfo", gvErrGetRecInfo);
        ed.apply();

    }

    public static JSONArray getInfoMsg() {
        return gvInfoMsg;
    }
    /**
     * Same null-to-"" rule as setCatalogData.
     */
    public static void setInfoMsg(JSONArray value, Context cx) {
        gvInfoMsg = value;
        SharedPreferences gstState = cx.getSharedPreferences(AppConst.PREFNM_GV, cx.MODE_PRIVATE);
        SharedPreferences.Editor ed = gstState.edit();
        if (gvInfoMsg == null){
            ed.putString("gvInfoMsg", "");
        }else {
            ed.putString("gvInfoMsg", gvInfoMsg.toString());
        }
        ed.apply();

    }

    public static String getOrderTimeMsg() {
        return gvOrderTimeMsg;
    }
    public static void setOrderTimeMsg(String value, Context cx) {
        gvOrderTimeMsg = value;
        SharedPreferences gstState = cx.getSharedPreferences(AppConst.PREFNM_GV, cx.MODE_PRIVATE);
        SharedPreferences.Editor ed = gstState.edit();
        ed.putString("gvOrderTimeMsg", gvOrderTimeMsg);
        ed.apply();

    }

    /**
     * Rebuilds the shared formatter with the same pattern if the field is null, so callers always
     * get an instance.
     */
    public static DecimalFormat getNF() {
        if (gvNF == null){
            gvNF = new DecimalFormat("###,###");
        }
        return gvNF;
    }

    public static String getSkinNm() {
        return gvSkinNm;
    }
    public static void setSkinNm(String value, Context cx) {
        gvSkinNm = value;
        SharedPreferences gstState = cx.getSharedPreferences(AppConst.PREFNM_GV, cx.MODE_PRIVATE);
        SharedPreferences.Editor ed = gstState.edit();
        ed.putString("gvSkinNm", gvSkinNm);
        ed.apply();

    }

    public static String getCoopName() {
        return gvCoopName;
    }
    /**
     * A null from storeLoginInfo and a value from this setter are both saved under the same
     * "gvCoopName" key.
     */
    public static void setCoopName(String value, Context cx) {
        gvCoopName = value;
        SharedPreferences gstState = cx.getSharedPreferences(AppConst.PREFNM_GV, cx.MODE_PRIVATE);
        SharedPreferences.Editor ed = gstState.edit();
        ed.putString("gvCoopName", gvCoopName);
        ed.apply();

    }

    public static int getAgeVerifyFlg() {
        return gvAgeVerifyFlg;
    }
    /**
     * The next storeLoginInfo or clearLoginInfo overwrites this value with AGEVERIFYFLG_NO.
     */
    public static void setAgeVerifyFlg(int value, Context cx) {
        gvAgeVerifyFlg = value;
        SharedPreferences gstState = cx.getSharedPreferences(AppConst.PREFNM_GV, cx.MODE_PRIVATE);
        SharedPreferences.Editor ed = gstState.edit();
        ed.putInt("gvAgeVerifyFlg", gvAgeVerifyFlg);
        ed.apply();

    }
}
