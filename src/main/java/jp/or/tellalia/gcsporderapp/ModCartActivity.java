/*
 * Shows one cart item passed in as the JSON "shohinInfo" extra and lets the user change its
 * quantity (through InputSuuActivity) and its installment count (through ModKappuActivity), then
 * sends the change or a deletion to the update-cart API. The edited values live in _modSuu and
 * _modKappu. They survive recreation through the saved-state bundle, and updateLayout redraws them
 * on every resume. The submit and delete buttons set lastAPIAction and show a yes/no alert whose
 * listener calls callUpdateCart. The loader then reports back through the callback methods, and
 * after a result the returned applData is put into this activity's intent and the screen closes
 * with "order_list_replace". The timeout check runs on resume, except on the first resume after
 * creation and on the resume after a child screen returns.
 */
package jp.or.tellalia.gcsporderapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the delegate for both the HTTP loader callbacks and the timeout checker.
 */
public class ModCartActivity  extends Activity implements THJsonLoaderDelegate, TimeoutCheckerDelegate {
    final String TAG = "ModCart";
    ProgressDialog  progress;
    protected String _apiName;
    /**
     * True makes the next onResume skip the timeout check. onResume reads it and then always
     * resets it to false, so each true value suppresses exactly one check.
     */
    private Boolean _skipTimeoutCheck;

    /**
     * Edited quantity and installment count, kept as strings exactly as they appear in the item
     * JSON and in the child screens' result extras.
     */
    private String _modSuu;
    private String _modKappu;

    // アラートのボタンが押された時に呼び出されるコールバック
    private DialogInterface.OnClickListener alertSubmitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            callUpdateCart();
        }
    };

    /**
     * Holds "mod" or "del". callUpdateCart uses it to choose the quantity to send, and
     * callbackOnSuccess uses it to choose how response codes are read.
     */
    private String lastAPIAction;

    /**
     * Closes the screen after a result message with "order_list_replace". It relies on
     * apiResultData having been set by callbackOnSuccess before the alert that carries this
     * listener was shown.
     */
    private DialogInterface.OnClickListener alertAPIResultListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            /* 変更反映してオーダー一覧画面へ遷移 */
            Intent i = getIntent();
            i.putExtra("applData", apiResultData.toString());
            AppCommon.myFinishActivity("order_list_replace", ModCartActivity.this);
        }
    };

    // UIのアウトレット
    private TextView lblTitle;   // 商品番号
    private ImageView ivwKb;     // 商品種別アイコン
    private TextView  lblShnname;// 商品名
    private TextView  lblHontai; // 本体価格
    private TextView  lblLot;    // 限定・抽選・通常
    private TextView  lblSuu;    // 数量
    private View      vwKappuBox;  // 割賦箱
    private TextView  lblKappu;  // 割賦回数
    private TextView  lblZeikomi;// 税込価格

    /**
     * Item JSON from the caller. It is only read here: for display, for the request fields and for
     * the delete rule.
     */
    private JSONObject orgShohinInfo;
    /**
     * The "applData" object from the last response that ends this screen. It is handed back
     * through the activity's intent.
     */
    private JSONObject apiResultData;

    /*
     * 初期化（アクティビティ生成時に１度のみ呼び出される）
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCommon.LogD(TAG, "onCreate");
        setContentView(R.layout.activity_mod_cart);

        /* UIのアウトレットセット */
        lblTitle   = (TextView) findViewById(R.id.lblTitle);
        ivwKb      = (ImageView) findViewById(R.id.ivwKb);
        lblShnname = (TextView)  findViewById(R.id.lblShnname);
        lblHontai  = (TextView)  findViewById(R.id.lblHontai);
        lblLot     = (TextView)  findViewById(R.id.lblLot);
        lblSuu     = (TextView)  findViewById(R.id.lblSuu);
        vwKappuBox = findViewById(R.id.vwKappuBox);
        lblKappu   = (TextView)  findViewById(R.id.lblKappu);
        lblZeikomi = (TextView)  findViewById(R.id.lblZeikomi);

        // If parsing fails, or "suu" or "kappu" is missing, the whole item is replaced by an empty
        // object and both edit values become empty strings. updateLayout then stops at its first
        // key lookup.
        try {
            String orgShhnStr = getIntent().getStringExtra("shohinInfo");
            orgShohinInfo = new JSONObject(orgShhnStr);
            _modSuu  = orgShohinInfo.getString("suu");
            _modKappu = orgShohinInfo.getString("kappu");
        } catch (JSONException e) {
            orgShohinInfo = new JSONObject();
            _modSuu  = "";
            _modKappu = "";
        }
        // The first resume after creation skips the timeout check.
        _skipTimeoutCheck = true;
    }
    /*
     * 画面表示開始
     */
    @Override
    protected void onStart() {
        super.onStart();
        AppCommon.LogD(TAG, "onStart");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppCommon.LogD(TAG, "onRestart");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        AppCommon.LogD(TAG, "onSaveInstanceState");
        // Saves the global state with GV alongside the two edit values, so a recreated screen
        // keeps the user's unsent changes.
        GV.saveState(this);
        outState.putString("_modSuu", _modSuu);
        outState.putString("_modKappu", _modKappu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        AppCommon.LogD(TAG, "onRestoreInstanceState");
        GV.restoreState(this);
        _modSuu = savedInstanceState.getString("_modSuu");
        _modKappu = savedInstanceState.getString("_modKappu");
        // After recreation the next resume does run the timeout check.
        _skipTimeoutCheck = false;
        String nxtAction = AppCommon.getNextAction(this);
        // A stored next action other than "cancel" or "submit" closes this screen as well.
        // "cancel" and "submit" are results that onActivityResult consumes, so they are left
        // untouched here.
        if (!nxtAction.isEmpty() && !"cancel".equals(nxtAction) && !"submit".equals(nxtAction) ) {
            AppCommon.myFinishActivity(nxtAction, this);
        }
    }



    /*
     * 画面活性化
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppCommon.LogD(TAG, "onResume");

        /* タイムアウトチェック */
        if (!_skipTimeoutCheck) {
            TimeoutChecker tc = new TimeoutChecker(this, this);
            tc.execTimeoutCheck();
        }
        _skipTimeoutCheck = false;

        // Redraws on every resume, so values changed in onActivityResult or restored from the
        // bundle appear on screen.
        updateLayout();
    }
    /*
     * 非活性状態へ移行
     */
    @Override
    protected void onStop() {
        super.onStop();
        AppCommon.LogD(TAG, "onStop");
    }
    /*
     * 破棄
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppCommon.LogD(TAG, "onDestroy");
    }
    /*
     * 一時停止
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppCommon.LogD(TAG, "onPause");
    }
    /*
     * ＜戻る＞ボタンが押された時
     */
    @Override
    public void onBackPressed() {
        AppCommon.LogD(TAG, "onBackPressed()");
        AppCommon.myFinishActivity("order_list_nop", ModCartActivity.this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Set before the result code is tested. Returning from either child screen therefore skips
        // the next timeout check, even when the child was cancelled.
        _skipTimeoutCheck = true;
        if (resultCode != RESULT_OK)
            return;
        // nextActionが「cancel」、「submit」以外の場合、本アクティビティを閉じる
        // それ以外の場合、nextActionをクリアする
        {
            // resultCodeがOK(-1)で来ている場合、
            String nxtAction = AppCommon.getNextAction(this);
            // "cancel" keeps the current values and falls through to clearing the stored action.
            if ("cancel".equals(nxtAction)) {
                ;//取消
            }
            else if ("submit".equals(nxtAction)) {
                // The request code is the view id passed to startActivityForResult. R.id.InputSuu
                // means the quantity screen; any other code is treated as the installment screen
                // and its "curVal" extra.
                if (requestCode == R.id.InputSuu)
                    {_modSuu = intent.getStringExtra("inpSu"); updateLayout();}
                else
                    {_modKappu = intent.getStringExtra("curVal"); updateLayout();}
            }
            else {
                // For any other action, passes the child's result up to this activity's caller and
                // finishes. The stored action is not cleared, so the screens below can act on it
                // as well.
                setResult(resultCode, intent);
                finish();
                return;
            }
            // nextActionをクリア
            SharedPreferences settings = getSharedPreferences("nextAction", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.clear();
            editor.commit();
        }
    }

    /**
     * Fills every label from orgShohinInfo plus the two edit values. A missing key throws
     * JSONException, which the outer catch absorbs, so any label after the failed lookup keeps its
     * earlier content.
     */
    private void updateLayout() {
        try {
            /* 商品番号表示 */
            lblTitle.setText(orgShohinInfo.getString("catno"));

            /* 商品種別アイコン表示 */
            int resourceId;
            // appendFlg takes precedence. Otherwise a datakbn of "1" gives green and any other
            // value gives red.
            if (orgShohinInfo.getBoolean("appendFlg"))
                resourceId = R.drawable.p_icon_cir_y;  // 黄
            else {
                if (orgShohinInfo.getString("datakbn").equals("1"))
                    resourceId = R.drawable.p_icon_cir_gr;  // 緑
                else
                    resourceId = R.drawable.p_icon_cir_red; // 赤
            }
            ivwKb.setImageResource(resourceId);

            /* 商品名・規格表示 */
            // 商品名・規格を商品名のテキストビューに横並びで設定
            int fontColor = lblShnname.getCurrentTextColor();
            int fontSize  = (int)lblShnname.getTextSize();
            SpannableStringBuilder ssb2 = AppCommon.makeDispShohinNm(orgShohinInfo, fontColor, fontSize);
            lblShnname.setText(ssb2);

            /* 本体価格表示 */
            int hontai = orgShohinInfo.getInt("hontai");
            String fmt = getString(R.string.ModOrder_HontaiFmt);
            lblHontai.setText(String.format(fmt, AppCommon.formatNumber(hontai)));

            /* Lot表示 */
            String lot = orgShohinInfo.getString("lot");
            // Two lot codes share the lottery label and one gets the limited label. Every other
            // code hides the label but keeps its space in the layout.
            if (lot.equals(AppConst.SHNLOTKB_CHU) || lot.equals(AppConst.SHNLOTKB_SANCHU)) {
                // 抽選
                lblLot.setText(getString(R.string.ModOrder_Chusen));
                lblLot.setVisibility(View.VISIBLE);
            }
            else if (lot.equals(AppConst.SHNLOTKB_GEN)) {
                // 限定
                lblLot.setText(getString(R.string.ModOrder_Gentei));
                lblLot.setVisibility(View.VISIBLE);
            }
            else
                // 通常
                lblLot.setVisibility(View.INVISIBLE);

            /* 数量表示 */
            lblSuu.setText(_modSuu);

            /* 割賦回数表示 */
            if (orgShohinInfo.getString("kappukbn").equals("1")) {
                try {
                    // 割賦回数項目を表示
                    Resources res = getResources();
                    // Looks up the label by resource name. For example, _modKappu "12" gives
                    // KappuLbl_12 in this package. An unknown name makes getIdentifier return 0,
                    // getString then throws NotFoundException, and the box keeps its previous text
                    // and visibility.
                    String keyName = String.format("%s:string/KappuLbl_%s", getPackageName(), _modKappu);
                    int strId = res.getIdentifier(keyName, null, null);
                    lblKappu.setText(res.getString(strId));
                    vwKappuBox.setVisibility(View.VISIBLE);

                } catch (Resources.NotFoundException e) {
                    // 割賦回数なしとみなす
                }
            }
            else
                // 非表示
                vwKappuBox.setVisibility(View.INVISIBLE);

            /* 税込価格表示 */
            String priceZeikom = AppCommon.makeShohinZeikomiStr(orgShohinInfo, this);
            // An empty tax-included string hides the label instead of showing a blank.
            if (priceZeikom.length() == 0)
                lblZeikomi.setVisibility(View.INVISIBLE);
            else {
                lblZeikomi.setText(priceZeikom);
                lblZeikomi.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
        }
    }
    /**
     * Builds a request with a "header" and an "applData" holding login ids, the selected catalog's
     * "nen" and "gou", and a one-element "order" array, then posts it. The reply arrives in
     * callbackOnSuccess or callbackOnFailure. If no progress dialog can be created, nothing is
     * sent.
     */
    private void callUpdateCart() {
        progress = AppCommon.createCommMsgDlg(this);
        if (progress == null)
            return;

        try {
            // リクエストを生成
            JSONObject header = AppCommon.makeIFHeader(this, "");
            JSONObject applData = new JSONObject();
            applData.put("gcID", GV.getGCID());
            applData.put("lastLogin", GV.getLastLogin());
            JSONObject catalogData = GV.getCatalogData().getJSONObject(GV.getSelCatalogIdx());
            applData.put("nen", catalogData.getString("nen"));
            applData.put("gou", catalogData.getString("gou"));
            // A modification sends the edited quantity and installment count.
            if (lastAPIAction.equals("mod")) {
                // itemは、単独のオブジェクトを配列に入れたもの
                JSONObject item = new JSONObject();
                item.put("catno", orgShohinInfo.getString("catno"));
                item.put("suu", _modSuu);
                item.put("kappukbn", orgShohinInfo.getString("kappukbn"));
                item.put("kappu", _modKappu);
                JSONArray order = new JSONArray();
                order.put(item);
                applData.put("order", order);
            }
            else {
                // 商品番号58の場合、最大数にセット
                String suu;
                String catNo = orgShohinInfo.getString("catno");
                if  (catNo.length() >= 2 && catNo.substring(0, 2).equals("58"))
                    suu = orgShohinInfo.getString("suumax");
                else
                    suu = "0";
                JSONObject item = new JSONObject();
                item.put("catno", orgShohinInfo.getString("catno"));
                item.put("suu", suu);
                item.put("kappukbn", orgShohinInfo.getString("kappukbn"));
                item.put("kappu", _modKappu);
                JSONArray order = new JSONArray();
                order.put(item);
                applData.put("order", order);
            }
            JSONObject request = new JSONObject();
            request.put("applData", applData);
            request.put("header", header);

            THJsonLoader thJsonLoader = new THJsonLoader(this, getApplicationContext());
            thJsonLoader.setTimeout(AppConst.APITIMEOUT);
            // _apiName is set before posting so callbackOnSuccess can match the reply to this
            // request.
            _apiName = AppConst.GWSD_UPDATE_CART;
            String url = AppConst.GWSDAPI(_apiName);
            thJsonLoader.post(url, request.toString());
        } catch (JSONException e) {
            // A JSON failure while building the request shows a communication error whose next
            // action is "login".
            e.printStackTrace();
            String msg = getString(R.string.ErrMsg_Comm);
            String title = getString(R.string.MsgTitle_Error);
            AppCommon.showErrorMsg(msg, title, "login", this);
        }
    }
    /**
     * Treats a submit as a delete when the edited quantity equals the quantity callUpdateCart
     * would send for a deletion. For example, _modSuu "0" on an ordinary item shows the delete
     * confirmation with lastAPIAction "del". If the item JSON lacks a key, isDelete stays false
     * and the change is sent as a modification.
     */
    public void submitButtonAction(View view) {
        Boolean isDelete = false;
        try {
            String catNo = orgShohinInfo.getString("catno");
            if  (catNo.length() >= 2 && catNo.substring(0, 2).equals("58"))
                isDelete = _modSuu.equals(orgShohinInfo.getString("suumax"));
            else
                isDelete = _modSuu.equals("0");
        } catch (JSONException e) {
        }
        if (isDelete) {
            lastAPIAction = "del";
            String msg = getString(R.string.ModCart_DelConfirm);
            AppCommon.showStdAlertYesNo(msg, "", alertSubmitListener, this);
        }
        else {
            lastAPIAction = "mod";
            String msg = getString(R.string.ModCart_SubmitConfirm);
            AppCommon.showStdAlertYesNo(msg, "", alertSubmitListener, this);
        }
    }

    /**
     * Asks to delete the item whatever the current quantity is.
     */
    public void delButtonAction(View view) {
        lastAPIAction = "del";
        String msg = getString(R.string.ModCart_DelConfirm);
        AppCommon.showStdAlertYesNo(msg, "", alertSubmitListener, this);
    }

    public void closeButtonAction(View view) {
        AppCommon.myFinishActivity("order_list_nop", this);
    }

    /**
     * Opens the quantity screen with the current quantity and the item's catno and suumax. The
     * request code R.id.InputSuu routes the result in onActivityResult. If a key is missing, a
     * general error is shown with next action "login".
     */
    public void numButtonAction(View view) {
        AppCommon.LogD(TAG, "numButtonAction");
        // 数量を入力する画面へ
        try {
            Intent i = new Intent(this, InputSuuActivity.class);
            i.setAction(Intent.ACTION_VIEW);
            i.putExtra("inpSu", _modSuu);
            i.putExtra("catno", orgShohinInfo.getString("catno"));
            i.putExtra("suumax", orgShohinInfo.getString("suumax"));
            startActivityForResult(i, R.id.InputSuu);
        } catch (JSONException e) {
            // エラー
            String msg = getString(R.string.ErrMsg_General);
            String title = getString(R.string.MsgTitle_Error);
            AppCommon.showErrorMsg(msg, title, "login", this);
        }
    }

    public void kappuButtonAction(View view) {
        AppCommon.LogD(TAG, "kappuButtonAction");
        // The child returns its choice in the "curVal" extra. onActivityResult reads that extra
        // for any request code other than R.id.InputSuu.
        Intent i = new Intent(this, ModKappuActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        i.putExtra("curVal", _modKappu);
        startActivityForResult(i, R.id.ModKappu);
    }

    @Override
    public void callbackOnStart() {
        AppCommon.LogD(TAG, "callbackOnStart()");
        // progress was created by callUpdateCart just before the post that triggers these
        // callbacks.
        progress.show();
    }

    @Override
    public void callbackOnFinish() {
        AppCommon.LogD(TAG, "callbackOnFinish()");
        progress.dismiss();
    }

    @Override
    public void callbackOnSuccess(String content) {
        AppCommon.LogD(TAG, "callbackOnSuccess()");
        AppCommon.LogD(TAG, content);

        // Only update-cart replies are handled. The "mod" and "del" branches differ in one ERR
        // code (-612/-610 for a modification, -501 for a deletion) and in the completion message.
        if (_apiName.equals(AppConst.GWSD_UPDATE_CART)) {
            if (lastAPIAction.equals("mod")) {
                try {
                    JSONObject root = new JSONObject(content);
                    JSONObject header = root.getJSONObject("header");
                    AppCommon.LogD(TAG, "returnCode=" + header.getString("returnCode"));
                    String returnCode = header.getString("returnCode");
                    int errorCode = header.getInt("errCode");
                    String errorMsg = header.getString("errMsg");
                    // For ERR: -999 goes to "login_comm" and -11 asks for a version upgrade. For a
                    // modification, -612 and -610 show the message and stay on this screen; any
                    // other code shows the message with "login".
                    if (returnCode.equals(AppConst.GWSDRET_ERR)) {
                        // エラー
                        if (errorCode == -999) {
                            // システムエラー
                            AppCommon.myFinishActivity("login_comm", ModCartActivity.this);
                        }
                        else if (errorCode == -612 || errorCode == -610) {
                            // アラート出力
                            AppCommon.showErrorMsg(errorMsg, getString(R.string.MsgTitle_Error), "", ModCartActivity.this);
                        }
                        else if (errorCode == -11) {
                            // バージョンアップ必要
                            AppCommon.showNeedVerUpMsg(root, this);
                        }
                        else {
                            // その他の例外エラー
                            AppCommon.showErrorMsg(errorMsg, getString(R.string.MsgTitle_Error), "login", ModCartActivity.this);
                        }
                    }
                    else if (returnCode.equals(AppConst.GWSDRET_WARN)) {
                        // 業務エラー
                        if (errorCode == -6 || errorCode == -10) {
                            // メニューへ
                            AppCommon.showErrorMsg(errorMsg, getString(R.string.MsgTitle_Error), "menu_reload", ModCartActivity.this);
                        }
                        else if (errorCode == -502) {
                            // 結果を反映してオーダー一覧画面へ戻る
                            String errmsg = errorMsg;
                            // applData is stored, put into the intent and paired with
                            // "order_list_replace" before the message is shown, so closing the
                            // alert returns updated data to the list.
                            apiResultData = root.getJSONObject("applData");
                            Intent i = getIntent();
                            i.putExtra("applData", apiResultData.toString());
                            AppCommon.setNextAction("order_list_replace", this);
                            AppCommon.showErrorMsg(errmsg, getString(R.string.MsgTitle_Error), alertAPIResultListener, this);
                        }
                        else
                            // その他のエラーのため、メッセージを表示して本画面のままとする
                            AppCommon.showErrorMsg(errorMsg, getString(R.string.MsgTitle_Error), "", ModCartActivity.this);
                    }
                    else if (returnCode.equals(AppConst.GWSDRET_NOERR)) {
                        // 正常終了
                        apiResultData = root.getJSONObject("applData");
                        Intent i = getIntent();
                        i.putExtra("applData", apiResultData.toString());
                        AppCommon.setNextAction("order_list_replace", this);
                        String msg = getString(R.string.ModCart_SubmitComplete);
                        AppCommon.showAlertMsg(msg, "", alertAPIResultListener, this);
                    }
                } catch (JSONException e) {
                    // Reached when the reply is not JSON or lacks a header field or applData. It
                    // reports a response-data error with next action "login".
                    AppCommon.showErrorMsg(getString(R.string.ErrMsg_ResponseData), getString(R.string.MsgTitle_Error), "login", ModCartActivity.this);
                }
            }
            else {
                try {
                    JSONObject root = new JSONObject(content);
                    JSONObject header = root.getJSONObject("header");
                    AppCommon.LogD(TAG, "returnCode=" + header.getString("returnCode"));
                    String returnCode = header.getString("returnCode");
                    int errorCode = header.getInt("errCode");
                    String errorMsg = header.getString("errMsg");
                    if (returnCode.equals(AppConst.GWSDRET_ERR)) {
                        // エラー
                        if (errorCode == -999) {
                            // システムエラー
                            AppCommon.myFinishActivity("login_comm", ModCartActivity.this);
                        }
                        else if (errorCode == -501) {
                            // 削除完了メッセージを表示し、画面をクローズ
                            apiResultData = root.getJSONObject("applData");
                            Intent i = getIntent();
                            i.putExtra("applData", apiResultData.toString());
                            AppCommon.setNextAction("order_list_replace", this);
                            AppCommon.showErrorMsg(getString(R.string.ModCart_DelComplete), "", alertAPIResultListener, this);
                        }
                        else if (errorCode == -11) {
                            // バージョンアップ必要
                            AppCommon.showNeedVerUpMsg(root, this);
                        }
                        else {
                            // その他の例外エラー
                            AppCommon.showErrorMsg(errorMsg, getString(R.string.MsgTitle_Error), "login", ModCartActivity.this);
                        }
                    }
                    else if (returnCode.equals(AppConst.GWSDRET_WARN)) {
                        // 業務エラー
                        if (errorCode == -6 || errorCode == -10) {
                            // メニューへ
                            AppCommon.showErrorMsg(errorMsg, getString(R.string.MsgTitle_Error), "menu_reload", ModCartActivity.this);
                        }
                        else if (errorCode == -502) {
                            // 結果を反映してオーダー一覧画面へ戻る
                            String errmsg = errorMsg;
                            apiResultData = root.getJSONObject("applData");
                            Intent i = getIntent();
                            i.putExtra("applData", apiResultData.toString());
                            AppCommon.setNextAction("order_list_replace", this);
                            AppCommon.showErrorMsg(errmsg, getString(R.string.MsgTitle_Error), alertAPIResultListener, this);
                        }
                        else
                            // その他のエラーのため、メッセージを表示して本画面のままとする
                            AppCommon.showErrorMsg(errorMsg, getString(R.string.MsgTitle_Error), "", ModCartActivity.this);
                    }
                    else if (returnCode.equals(AppConst.GWSDRET_NOERR)) {
                        // 正常終了
                        apiResultData = root.getJSONObject("applData");
                        Intent i = getIntent();
                        i.putExtra("applData", apiResultData.toString());
                        AppCommon.setNextAction("order_list_replace", this);
                        String msg = getString(R.string.ModCart_DelComplete);
                        AppCommon.showAlertMsg(msg, "", alertAPIResultListener, this);
                    }
                } catch (JSONException e) {
                    AppCommon.showErrorMsg(getString(R.string.ErrMsg_ResponseData), getString(R.string.MsgTitle_Error), "login", ModCartActivity.this);
                }
            }
        }
    }

    @Override
    public void callbackOnFailure(Throwable error, String content) {
        // UnknownHostException only changes the log text. The message shown is chosen from the
        // error by getCommErrorMsgId, with next action "login".
        if (error instanceof UnknownHostException) {
            AppCommon.LogD(TAG, "存在しないサイトを指定しました");
        } else {
            AppCommon.LogD(TAG, "エラーが起こりました");
        }
        AppCommon.LogD(TAG, error.toString());

        AppCommon.LogD(TAG, "callbackOnFailure()");
        AppCommon.showCommErrorMsg(getString(AppCommon.getCommErrorMsgId(error)), getString(R.string.MsgTitle_Error), "login", ModCartActivity.this);
    }

    /**
     * Nothing extra is done when the check passes. onResume draws the screen whether or not a
     * check runs.
     */
    @Override
    public void timeoutCheckOnSuccess() {
    }

}
