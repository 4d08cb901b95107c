/*
 * Lets the user change the quantity or kappu of one order line, or delete it, and sends the change
 * to the order-update API. onCreate copies suu and kappu from the "shohinInfo" extra into _modSuu
 * and _modKappu. The number and kappu sub-screens replace these values through onActivityResult.
 * The submit and delete handlers set lastAPIAction and open a yes/no alert whose listener calls
 * callUpdateOrder. The loader callbacks then pick the message and next action from the reply
 * header's returnCode and errCode, and on success hand the returned applData on through this
 * activity's intent.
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

public class ModOrderActivity extends Activity implements THJsonLoaderDelegate, TimeoutCheckerDelegate {

    final String TAG = "ModOrder";
    /**
     * Created by callUpdateOrder before each post, then shown and dismissed by the loader's start
     * and finish callbacks.
     */
    ProgressDialog progress;
    /**
     * Set just before posting; callbackOnSuccess acts only when it equals
     * AppConst.GWSD_UPDATE_ORDER.
     */
    protected String _apiName;
    /**
     * The order line as received; it is assigned only in onCreate, so the display and the request
     * always use the original catno, kappukbn and suumax.
     */
    JSONObject orgShohinInfo;
    /**
     * The edited quantity and kappu are kept as strings and saved across recreation by
     * onSaveInstanceState.
     */
    private String _modSuu;
    private String _modKappu;
    /**
     * Either "mod" or "del", set by the button handlers before the confirm alert; it is read both
     * when building the request and when parsing the reply.
     */
    String lastAPIAction;
    /**
     * When true, the next onResume skips the timeout check, and onResume clears it after reading
     * it; onCreate and onActivityResult set it true, so the first resume and the resume after a
     * sub-screen result skip the check.
     */
    private Boolean _skipTimeoutCheck;
    /**
     * applData from the last reply; each reply branch that shows alertAPIResultListener sets it
     * first, because that listener reads it.
     */
    JSONObject apiResultData;

    private TextView lblTitle;
    private ImageView ivwKb;
    private TextView lblShnname;
    private TextView lblHontai;
    private TextView lblLot;
    private TextView lblSuu;
    private View vwKappuBox;
    private TextView lblKappu;
    private TextView lblZeikomi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCommon.LogD(TAG, "onCreate");

        setContentView(R.layout.activity_mod_order);

        // コントロールの取得
        lblTitle    = (TextView)findViewById(R.id.lblTitle);
        ivwKb       = (ImageView)findViewById(R.id.ivwKb);
        lblShnname  = (TextView)findViewById(R.id.lblShnname);
        lblHontai   = (TextView)findViewById(R.id.lblHontai);
        lblLot      = (TextView)findViewById(R.id.lblLot);
        lblSuu      = (TextView)findViewById(R.id.lblSuu);
        vwKappuBox  = findViewById(R.id.vwKappuBox);
        lblKappu    = (TextView)findViewById(R.id.lblKappu);
        lblZeikomi  = (TextView)findViewById(R.id.lblZeikomi);

        // Bad JSON or a missing "suu" or "kappu" leaves an empty object and empty strings;
        // updateLayout then fails at its first getString and leaves every label as laid out.
        try {
            String dataStr = getIntent().getStringExtra("shohinInfo");
            orgShohinInfo = new JSONObject(dataStr);
            _modSuu = orgShohinInfo.getString("suu");
            _modKappu = orgShohinInfo.getString("kappu");
        }catch (JSONException e) {
            orgShohinInfo = new JSONObject();
            _modSuu = "";
            _modKappu = "";
        }

        // 初回実行処理 onCreate ⇒ onResume
        // 2回目以降の実行 onRestart ⇒ onStart ⇒ onResume

        _skipTimeoutCheck = true;

    }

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
        GV.saveState(this);
        // Only the edited values are saved; the original line is parsed again from the intent
        // extra when onCreate runs on recreation.
        outState.putString("_modSuu",_modSuu);
        outState.putString("_modKappu",_modKappu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        AppCommon.LogD(TAG, "onRestoreInstanceState");
        GV.restoreState(this);
        _modSuu = savedInstanceState.getString("_modSuu");
        _modKappu = savedInstanceState.getString("_modKappu");
        // Cleared so that the resume following a restore runs the timeout check.
        _skipTimeoutCheck = false;

        // nextActionを得る（値はクリアしない）
        String nextAction = AppCommon.getNextAction(this);
        // Empty, "cancel" and "submit" are the values onActivityResult handles itself; any other
        // pending action, such as "order_list_replace", is passed on to AppCommon.myFinishActivity
        // straight away without clearing it.
        if (! nextAction.isEmpty() && ! "cancel".equals(nextAction) && ! "submit".equals(nextAction) ) {
            AppCommon.myFinishActivity(nextAction,this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppCommon.LogD(TAG,"onResume");

        if (_skipTimeoutCheck == false) {
            TimeoutChecker checker = new TimeoutChecker(this,this);
            checker.execTimeoutCheck();
        }
        _skipTimeoutCheck = false;

        // Redrawn on every resume, so the labels follow _modSuu and _modKappu after recreation
        // too.
        updateLayout();
        return;
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppCommon.LogD(TAG,"onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppCommon.LogD(TAG,"onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppCommon.LogD(TAG,"onPause");
    }

    @Override
    public void onBackPressed() {
        AppCommon.LogD(TAG, "onBackPressed()");
        // Back does the same as the close button.
        AppCommon.myFinishActivity("order_list_nop",this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Android delivers the result before onResume, so this makes that resume skip the timeout
        // check, even when the result is not OK.
        _skipTimeoutCheck = true;

        if (resultCode != RESULT_OK) {
            return;
        }

        SharedPreferences shared = getSharedPreferences("nextAction", Activity.MODE_PRIVATE);
        // The sub-screen's decision arrives in the "nextAction" preference, not in the result
        // intent.
        String nextAction = shared.getString("nextAction", "");

        if ("cancel".equals(nextAction)) {
            // キャンセル処理
            SharedPreferences.Editor editor = shared.edit();
            // The preference is cleared so that a stale "cancel" is not read on a later result;
            // the current values are kept.
            editor.clear();
            editor.commit();
            return;
        }

        // Only "submit" falls through to apply the returned value; any other value, including an
        // empty one, forwards this result to this screen's caller and closes the screen.
        if ("submit".equals(nextAction)) {
            // 実行処理
            SharedPreferences.Editor editor = shared.edit();
            editor.clear();
            editor.commit();
        } else {
            setResult(resultCode, data);
            finish();
            return;
        }

        // The request codes are the view ids used by numButtonAction and kappuButtonAction; every
        // code other than R.id.InputSuu is treated as the kappu result read from "curVal".
        if (requestCode == R.id.InputSuu) {
            // 個数
            _modSuu = data.getStringExtra("inpSu");
            updateLayout();
        }else {
            // カップ変更
            String selVal=data.getStringExtra("curVal");
            _modKappu = selVal;
            updateLayout();
        }
    }

    private void updateLayout(){

        // A JSONException stops the redraw at the failing key and is ignored, so later views keep
        // their previous state; for example a missing "hontai" leaves the lot, suu, kappu and
        // zeikomi views untouched.
        try {
            lblTitle.setText(orgShohinInfo.getString("catno"));
            // This screen always shows the green mark, whatever the line's datakbn or appendFlg.
            ivwKb.setImageResource(R.drawable.p_icon_cir_gr);

            int textColor = lblShnname.getCurrentTextColor();
            int textSize = (int)lblShnname.getTextSize();
            SpannableStringBuilder stext = AppCommon.makeDispShohinNm(orgShohinInfo,textColor,textSize);
            lblShnname.setText(stext);

            int iHontai = orgShohinInfo.getInt("hontai");
            lblHontai.setText(String.format(getString(R.string.ModOrder_HontaiFmt), AppCommon.formatNumber(iHontai)));

            String lot = orgShohinInfo.getString("lot");
            // Both SHNLOTKB_CHU and SHNLOTKB_SANCHU get the Chusen label; INVISIBLE in the last
            // branch keeps the label's space in the layout.
            if (lot.equals(AppConst.SHNLOTKB_CHU) || lot.equals(AppConst.SHNLOTKB_SANCHU)) {
                lblLot.setText(getString(R.string.ModOrder_Chusen));
                lblLot.setVisibility(View.VISIBLE);
            }else if (lot.equals(AppConst.SHNLOTKB_GEN)){
                lblLot.setText(getString(R.string.ModOrder_Gentei));
                lblLot.setVisibility(View.VISIBLE);
            }else {
                // lotを隠す
                lblLot.setVisibility(View.INVISIBLE);
            }

            lblSuu.setText(_modSuu);

            // カップ設定
            if (orgShohinInfo.getString("kappukbn").equals("1")) {
                try {
                    Resources res = getResources();
                    // Looks the label up by name; for example, _modKappu "3" gives
                    // "<package>:string/KappuLbl_3". When no such string exists, getIdentifier
                    // returns 0 and getString(0) throws NotFoundException, and the catch leaves
                    // the box's text and visibility as they were.
                    String rname = String.format("%s:string/KappuLbl_%s",getPackageName(),_modKappu);
                    int id = res.getIdentifier(rname,null,null);
                    lblKappu.setText(res.getString(id));
                    vwKappuBox.setVisibility(View.VISIBLE);
                }catch (Resources.NotFoundException e) {

                }
            }else {
                vwKappuBox.setVisibility(View.INVISIBLE);
            }

            // 税込み額
            String zeikomiStr = AppCommon.makeShohinZeikomiStr(orgShohinInfo, this);
            if ( zeikomiStr.length() == 0) {
                // 表示しない
                lblZeikomi.setVisibility(View.INVISIBLE);
            }else {
                lblZeikomi.setText(zeikomiStr);
                lblZeikomi.setVisibility(View.VISIBLE);
            }
        }catch (JSONException e) {

        }
    }

    /**
     * Builds one update request for this line and posts it; lastAPIAction must already be set by a
     * button handler.
     */
    private void callUpdateOrder() {
        progress = AppCommon.createCommMsgDlg(this);
        // Without a progress dialog, no request is sent.
        if (progress == null) {
            return;
        }

        try{
            JSONObject header = AppCommon.makeIFHeader(this,"");
            JSONObject req = new JSONObject();
            req.put("gcID",GV.getGCID());
            req.put("lastLogin",GV.getLastLogin());
            // カタログ
            JSONObject catData = GV.getCatalogData().getJSONObject(GV.getSelCatalogIdx());
            req.put("nen",catData.getString("nen"));
            req.put("gou",catData.getString("gou"));

            // A change sends the edited suu and kappu; both branches send a single-entry order
            // array and differ only in suu.
            if (lastAPIAction.equals("mod")) {
                // 個数変更
                JSONObject orderInfo = new JSONObject();
                orderInfo.put("catno",orgShohinInfo.getString("catno"));
                orderInfo.put("suu",_modSuu);
                orderInfo.put("kappukbn",orgShohinInfo.getString("kappukbn"));
                orderInfo.put("kappu",_modKappu);

                JSONArray orderArray = new JSONArray();
                orderArray.put(orderInfo);
                req.put("order",orderArray);
            }else {
                // 削除
                String catno = orgShohinInfo.getString("catno");
                // A delete sends suu "0", or suumax when catno begins "58". This matches the test
                // submitButtonAction uses to decide that a change is a delete.
                String delSu = "0";
                if (catno.length() >= 2 && catno.substring(0, 2).equals("58")) {
                    // 親子はSuuMaxで処理(通常は0)
                    delSu = orgShohinInfo.getString("suumax");
                }
                JSONObject orderInfo = new JSONObject();
                orderInfo.put("catno",orgShohinInfo.getString("catno"));
                orderInfo.put("suu",delSu);
                orderInfo.put("kappukbn",orgShohinInfo.getString("kappukbn"));
                orderInfo.put("kappu",_modKappu);

                JSONArray orderArray = new JSONArray();
                orderArray.put(orderInfo);
                req.put("order",orderArray);
            }

            JSONObject sendinfo = new JSONObject();
            sendinfo.put("applData",req);
            sendinfo.put("header",header);
            String url = AppConst.GWSDAPI(AppConst.GWSD_UPDATE_ORDER);

            THJsonLoader loader = new THJsonLoader(this,getApplicationContext());
            loader.setTimeout(AppConst.APITIMEOUT);
            // Set before post so that callbackOnSuccess can tell which API answered.
            _apiName = AppConst.GWSD_UPDATE_ORDER;
            loader.post(url,sendinfo.toString());

        }catch (JSONException e) {
            e.printStackTrace();
            // A JSON error while building the request shows the communication error with the
            // "login" action.
            AppCommon.showErrorMsg(getString(R.string.ErrMsg_Comm),getString(R.string.MsgTitle_Error),"login",this);
        }
    }


    /**
     * Runs callUpdateOrder when the user accepts either the change or the delete confirmation.
     */
    private DialogInterface.OnClickListener alertSubmitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            callUpdateOrder();
        }
    };

    /**
     * 変更ボタンタップ時の処理
     * @param v
     */
    public void submitButtonAction(View v) {
        // 削除確認
        Boolean isDelete = false;
        // A change counts as a delete when the new quantity equals suumax for a catno starting
        // "58", and otherwise when it is exactly "0". For example, catno "5801" with suumax "2"
        // and _modSuu "2" asks the delete question. The comparison is by string, so "00" is not a
        // delete. A missing key leaves isDelete false, and the change question is shown.
        try {
            String catno = orgShohinInfo.getString("catno");
            if (catno.length() >= 2 && catno.substring(0, 2).equals("58")) {
                isDelete = _modSuu.equals(orgShohinInfo.getString("suumax"));
            }else {
                isDelete = _modSuu.equals("0");
            }
        }catch(JSONException e) {
            // 処理なし
        }

        if (isDelete) {
            // 削除確認
            lastAPIAction = "del";
            AppCommon.showStdAlertYesNo(getString(R.string.ModOrder_DelConfirm),"",alertSubmitListener,this);
        }else {
            // 変更確認
            lastAPIAction = "mod";
            AppCommon.showStdAlertYesNo(getString(R.string.ModOrder_SubmitConfirm),"",alertSubmitListener,this);
        }
    }

    /**
     * 削除ボタンタップ時の処理
     * @param v
     */

    public void delButtonAction(View v) {
        // Always a delete, whatever quantity is on screen; callUpdateOrder still decides whether
        // suu "0" or suumax is sent.
        lastAPIAction = "del";
        AppCommon.showStdAlertYesNo(getString(R.string.ModOrder_DelConfirm),"",alertSubmitListener,this);
    }

    /**
     * 閉じるボタンタップ時の処理
     * @param v
     */
    public void closeButtonAction(View v) {
        AppCommon.myFinishActivity("order_list_nop",this);
    }

    /**
     * 個数ボタンタップ時の処理
     * @param v
     */
    public void numButtonAction(View v) {
        AppCommon.LogD("ModOrder", "numButtonAction");

        try {
            Intent intent = new Intent(this, InputSuuActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            // Passes the current edit, not the original value, so the editor opens with the last
            // chosen quantity; the new value comes back as "inpSu" in onActivityResult.
            intent.putExtra("inpSu", _modSuu);
            intent.putExtra("catno", orgShohinInfo.getString("catno"));
            intent.putExtra("suumax", orgShohinInfo.getString("suumax"));
            startActivityForResult(intent, R.id.InputSuu);
        }catch(JSONException e) {
            AppCommon.showErrorMsg(getString(R.string.ErrMsg_General),getString(R.string.MsgTitle_Error),"login",this);
        }
    }

    public void kappuButtonAction(View v) {
        AppCommon.LogD("ModOrder", "kappuButtonAction");

        // カップ選択
        Intent intent = new Intent(this, ModKappuActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // The chosen value comes back as "curVal" and is read in the non-InputSuu branch of
        // onActivityResult.
        intent.putExtra("curVal", _modKappu);
        startActivityForResult(intent, R.id.ModKappu);
    }


    /**
     * On dismissal, puts apiResultData on this activity's intent and passes "order_list_replace"
     * on; every branch that shows this listener has set apiResultData first.
     */
    private DialogInterface.OnClickListener alertAPIResultListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            getIntent().putExtra("applData",apiResultData.toString());
            AppCommon.myFinishActivity("order_list_replace",ModOrderActivity.this);
        }
    };


    @Override
    public void callbackOnStart() {
        // 通信を開始します
        AppCommon.LogD(TAG, "callbackOnStart()");
        // progress was created in callUpdateOrder before post.
        progress.show();
    }

    @Override
    public void callbackOnFinish() {
        // 通信終了します
        AppCommon.LogD(TAG, "callbackOnFinish()");
        progress.dismiss();
    }

    @Override
    public void callbackOnSuccess(String response) {
        AppCommon.LogD(TAG, "callbackOnSuccess()");
        AppCommon.LogD(TAG, response);

        // The "mod" and delete branches parse the same header fields; they differ only in how some
        // error codes are handled.
        if (_apiName.equals(AppConst.GWSD_UPDATE_ORDER)) {
            if (lastAPIAction.equals("mod")) {
                try {
                    JSONObject res = new JSONObject(response);
                    JSONObject header = res.getJSONObject("header");
                    AppCommon.LogD(TAG, "returnCode=" + header.getString("returnCode"));
                    String returnCode = header.getString("returnCode");
                    // errCode and errMsg are read before returnCode is tested, so a header missing
                    // either one goes to the response-data error, even on success.
                    int errCode = header.getInt("errCode");
                    String errMsg = header.getString("errMsg");
                    if (returnCode.equals(AppConst.GWSDRET_ERR)){
                        // エラー処理
                        switch (errCode) {
                            case -11:
                                AppCommon.showNeedVerUpMsg(res,this);
                                break;
                            case -12:
                                AppCommon.showErrorMsg(errMsg,getString(R.string.MsgTitle_Error),"",this);
                                break;
                            case -999:
                                // -999 passes "login_comm" straight to myFinishActivity without
                                // showing a message.
                                AppCommon.myFinishActivity("login_comm",this);
                                break;
                            // -610 and -612 show the server message with no action; any unlisted
                            // error code passes "login".
                            case -610:
                            case -612:
                                AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error),"",this);
                                break;
                            default:
                                AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error),"login",this);
                                break;
                        }
                    }else if (returnCode.equals(AppConst.GWSDRET_WARN)){
                        // コミュニケーション不成立
                        switch (errCode) {
                            case -6:
                            case -10:
                                // -6 and -10 pass "menu_reload" with the message.
                                AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error),"menu_reload",this);
                                break;
                            // -502 keeps the returned applData and records the list-replace
                            // action; its error dialog then uses the same listener as success, so
                            // the list is still replaced.
                            case -502:
                                apiResultData = res.getJSONObject("applData");
                                getIntent().putExtra("applData",apiResultData.toString());
                                AppCommon.setNextAction("order_list_replace",this);
                                AppCommon.showErrorMsg(errMsg,getString(R.string.MsgTitle_Error),alertAPIResultListener,this);
                                break;
                            default:
                                AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error),"",this);
                                break;
                        }
                    }else if (returnCode.equals(AppConst.GWSDRET_NOERR)) {
                        apiResultData = res.getJSONObject("applData");
                        getIntent().putExtra("applData",apiResultData.toString());
                        // Recorded through AppCommon.setNextAction before the dialog opens;
                        // alertAPIResultListener passes the same action to myFinishActivity when
                        // the dialog is dismissed.
                        AppCommon.setNextAction("order_list_replace",this);
                        AppCommon.showAlertMsg(getString(R.string.ModOrder_SubmitComplete),"",alertAPIResultListener,this);
                    }
                }catch (JSONException e) {
                    // Unparsable JSON or a missing header key shows the response-data error with
                    // "login".
                    AppCommon.showErrorMsg(getString(R.string.ErrMsg_ResponseData),getString(R.string.MsgTitle_Error),"login",this);
                }
            }else {
                try {
                    JSONObject res = new JSONObject(response);
                    JSONObject header = res.getJSONObject("header");
                    AppCommon.LogD(TAG, "returnCode=" + header.getString("returnCode"));
                    String returnCode = header.getString("returnCode");
                    int errCode = header.getInt("errCode");
                    String errMsg = header.getString("errMsg");

                    if (returnCode.equals(AppConst.GWSDRET_ERR)) {
                        switch (errCode) {
                            case -11:
                                AppCommon.showNeedVerUpMsg(res,this);
                                break;
                            case -12:
                                AppCommon.showErrorMsg(errMsg,getString(R.string.MsgTitle_Error),"",this);
                                break;
                            // In the delete branch, error code -501 is reported as a completed
                            // delete: the returned list is kept and the delete-complete text is
                            // shown.
                            case -501:
                                apiResultData = res.getJSONObject("applData");
                                getIntent().putExtra("applData",apiResultData.toString());
                                AppCommon.setNextAction("order_list_replace",this);
                                AppCommon.showErrorMsg(getString(R.string.ModOrder_DelComplete),"",alertAPIResultListener,this);
                                break;
                            case -999:
                                AppCommon.myFinishActivity("login_comm",this);
                                break;
                            default:
                                // Unlike the "mod" branch, -610 and -612 have no case here and
                                // fall to "login".
                                AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error),"login",this);
                                break;
                        }
                    }else if (returnCode.equals(AppConst.GWSDRET_WARN)) {
                        switch (errCode) {
                            case -6:
                            case -10:
                                AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error),"menu_reload",this);
                                break;
                            case -502:
                                apiResultData = res.getJSONObject("applData");
                                getIntent().putExtra("applData",apiResultData.toString());
                                AppCommon.setNextAction("order_list_replace",this);
                                AppCommon.showErrorMsg(errMsg,getString(R.string.MsgTitle_Error),alertAPIResultListener,this);
                                break;
                            default:
                                AppCommon.showErrorMsg(errMsg,getString(R.string.MsgTitle_Error),"",this);
                                break;
                        }
                    } else if (returnCode.equals(AppConst.GWSDRET_NOERR)) {
                        apiResultData = res.getJSONObject("applData");
                        getIntent().putExtra("applData",apiResultData.toString());
                        AppCommon.setNextAction("order_list_replace",this);
                        AppCommon.showAlertMsg(getString(R.string.ModOrder_DelComplete),"", alertAPIResultListener,this);
                    }
                }catch (JSONException e) {
                    AppCommon.showErrorMsg(getString(R.string.ErrMsg_ResponseData),getString(R.string.MsgTitle_Error),"login",this);
                }
            }
        }
    }

    @Override
    public void callbackOnFailure(Throwable e, String response) {
        if (e instanceof UnknownHostException) {
            AppCommon.LogD(TAG, "存在しないサイトを指定しました");
        } else {
            AppCommon.LogD(TAG, "エラーが起こりました");
        }
        AppCommon.LogD(TAG, e.toString());
        AppCommon.LogD(TAG, "callbackOnFailure()");
        // Every transport failure uses the "login" action; only the message text depends on the
        // exception, through getCommErrorMsgId.
        AppCommon.showCommErrorMsg(getString(AppCommon.getCommErrorMsgId(e)),getString(R.string.MsgTitle_Error),"login",this);
    }


    @Override
    public void timeoutCheckOnSuccess() {

    }

}
