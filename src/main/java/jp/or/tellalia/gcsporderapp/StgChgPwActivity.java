/*
 * Collects the current password, a new password and its repeat, checks them in that order, and
 * after confirmation posts a change request to the gateway API. submitButtonAction sets
 * _nextAction before each validator, so when a validator shows its error dialog, alertBtnListener
 * reads _nextAction on OK and moves focus to the failing field. callChangePass builds header and
 * applData and posts through THJsonLoader, whose callbacks show and dismiss the progress dialog
 * and route the response by returnCode and errCode. Field text survives recreation through the
 * saved-state bundle, and the timeout check runs on every resume except the first one after
 * onCreate.
 */
package jp.or.tellalia.gcsporderapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class StgChgPwActivity extends Activity implements THJsonLoaderDelegate,
                TimeoutCheckerDelegate {
        final String TAG = "StgChgPw";
        
        /**
         * Assigned in callChangePass before the post; callbackOnStart and callbackOnFinish rely on
         * it being set by then.
         */
        ProgressDialog progress;
        
        /**
         * Set just before the post so callbackOnSuccess only parses responses to GWSD_CHANGE_PASS.
         */
        protected String _apiName;
        /**
         * True only until the first onResume after onCreate, so the first display skips
         * TimeoutChecker; later resumes and restores run it.
         */
        private Boolean _skipTimeoutCheck;
        
        /**
         * The three fields are looked up once in onCreate; the validators and callChangePass read
         * their current text directly each time.
         */
        private EditText txtCurPw;
        private EditText txtNewPw;
        private EditText txtRePw;
        
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                AppCommon.LogD(TAG,"onCreate");
                setContentView(R.layout.activity_stg_chg_pw);

                txtCurPw = (EditText) findViewById(R.id.txtCurPw);
                txtNewPw = (EditText) findViewById(R.id.txtNewPw);
                txtRePw = (EditText) findViewById(R.id.txtRePw);
                
                // 初回表示する時は初期化時にはタイムアウト判定処理を行わない
                _skipTimeoutCheck = true;
                
        }

        /**
         * 開始
         */
        @Override
        protected void onStart() {
                super.onStart();

                AppCommon.LogD(TAG,"onStart"); 
        }

        /**
         * 再開
         */
        @Override
        protected void onRestart() {
                super.onRestart();

                AppCommon.LogD(TAG,"onRestart"); 
        }

        /**
         * 復帰
         */
        @Override
        protected void onResume() {
                super.onResume();

                AppCommon.LogD(TAG,"onResume"); 
                
                // タイムアウト判定処理
                // (前の画面からの戻ってきた時に判定を実行する)
                if ( !_skipTimeoutCheck ) {
                        TimeoutChecker checker = new TimeoutChecker(this, this);
                        checker.execTimeoutCheck();
                }
                // Cleared after the first resume so that returning from another screen triggers
                // the timeout check.
                _skipTimeoutCheck = false;
        }

        /**
         * 停止
         */
        @Override
        protected void onStop() {
                super.onStop();
                
                AppCommon.LogD(TAG,"onStop"); 
        }

        /**
         * 終了
         */
        @Override
        protected void onDestroy() {
                super.onDestroy();
                
                AppCommon.LogD(TAG,"onDestroy"); 
        }
        
        @Override
        protected void onPause() {
                super.onPause();
                
                AppCommon.LogD(TAG,"onPause"); 
                // キーボードを閉じる
                AppCommon.hideKB(this, getCurrentFocus());
        }
        
        /**
         * 再表示する必要がある時に呼ばれる
         */
        @Override
        protected void onSaveInstanceState(Bundle outState) {
                AppCommon.LogD(TAG,"onSaveInstanceState");
                
                GV.saveState(this);
                
                // All three texts go into the bundle and onRestoreInstanceState writes them back
                // into the same fields by key.
                outState.putString("txtCurPw", txtCurPw.getText().toString());
                outState.putString("txtNewPw", txtNewPw.getText().toString());
                outState.putString("txtRePw", txtRePw.getText().toString());
        }

        /**
         * 再表示する時に呼ばれる
         */
        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState) {
                AppCommon.LogD(TAG,"onRestoreInstanceState");
                
                GV.restoreState(this);
                
                // インスタンス変数の復元
                txtCurPw.setText(savedInstanceState.getString("txtCurPw"));
                txtNewPw.setText(savedInstanceState.getString("txtNewPw"));
                txtRePw.setText(savedInstanceState.getString("txtRePw"));
                
                // 画面が再表示された時は、タイムアウト判定処理を行う
                _skipTimeoutCheck = false;
                
                // 次に行うべきアクションをチェック
                String nextAction = AppCommon.getNextAction(this);
                // A non-empty pending action finishes this screen with that action instead of
                // letting the user continue.
                if ( !nextAction.isEmpty() ) {
                        AppCommon.myFinishActivity(nextAction,this);        // 次アクションがある場合は終了
                        return;
                }
        }

        /**
         * BACKボタン 
         */
        @Override
    public void onBackPressed() {
                AppCommon.LogD(TAG,"onBackPressed()");
        AppCommon.myFinishActivity("cancel",this);
    }

        // エラーダイアログを閉じた後にフォーカスを移す項目
        private String _nextAction = "";

        /**
         * validate現在のパスワード
         */
        private Boolean validateCurPw(Boolean isFullSet, Boolean silent) {
                // isFullSet makes an empty field an error (ErrMsg_1401); with false an empty field
                // passes. silent suppresses the dialog but keeps the same result.
                String inText = txtCurPw.getText().toString();
                int len = inText.length();
                if ( len == 0) {
                        if ( isFullSet ) {
                                // 完全指定チェックは入力必須チェックも行う
                                if (!silent) {
                                        AppCommon.showErrorMsg(
                                                        getString(R.string.ErrMsg_1401),
                                                        getString(R.string.MsgTitle_InpErr),
                                                        this.alertBtnListener,this
                                                        );
                                }
                                return false;
                        } else {
                                return true;
                        }
                }
                // Any length of ASCII letters and digits is accepted, e.g. "abc123" passes and
                // "abc-1" fails with ErrMsg_1402; empty text never reaches here.
                if ( !inText.matches("^[0-9a-zA-Z]*$") ) {
                        if (!silent) {
                                AppCommon.showErrorMsg(
                                                getString(R.string.ErrMsg_1402),
                                                getString(R.string.MsgTitle_InpErr),
                                                this.alertBtnListener,this
                                                );
                        }
                        return false;
                }
                return true;
        }

        /**
         * validate新しいパスワード
         */
        private Boolean validateNewPw(Boolean isFullSet, Boolean silent) {
                // Same isFullSet and silent rules as validateCurPw, with ErrMsg_1403 for an empty
                // field.
                String inText = txtNewPw.getText().toString();
                int len = inText.length();
                if ( len == 0) {
                        if ( isFullSet ) {
                                // 完全指定チェックは入力必須チェックも行う
                                if (!silent) {
                                        AppCommon.showErrorMsg(
                                                        getString(R.string.ErrMsg_1403),
                                                        getString(R.string.MsgTitle_InpErr),
                                                        this.alertBtnListener,this
                                                        );
                                }
                                return false;
                        } else {
                                return true;
                        }
                }
                // Requires 6 to 32 ASCII letters or digits: "abc12" (5 characters) fails with
                // ErrMsg_1404, "abc123" passes, and a 33-character value fails.
                if ( !inText.matches("^[0-9a-zA-Z]{6,32}$") ) {
                        if (!silent) {
                                AppCommon.showErrorMsg(
                                                getString(R.string.ErrMsg_1404),
                                                getString(R.string.MsgTitle_InpErr),
                                                this.alertBtnListener,this
                                                );
                        }
                        return false;
                }
                return true;
        }
        
        /**
         * validate新しいパスワード再入力
         */
        private Boolean validateRePw(Boolean isFullSet, Boolean silent) {
                // Same isFullSet and silent rules, with ErrMsg_1405 for an empty field.
                String inText = txtRePw.getText().toString();
                int len = inText.length();
                if ( len == 0) {
                        if ( isFullSet ) {
                                // 完全指定チェックは入力必須チェックも行う
                                if (!silent) {
                                        AppCommon.showErrorMsg(
                                                        getString(R.string.ErrMsg_1405),
                                                        getString(R.string.MsgTitle_InpErr),
                                                        this.alertBtnListener,this
                                                        );
                                }
                                return false;
                        } else {
                                return true;
                        }
                }
                // Compared exactly against the new-password field's text at check time, e.g. new
                // "abc123" with repeat "abc124" fails with ErrMsg_1406; submitButtonAction runs
                // this after validateNewPw, so the compared value already passed its format check.
                if ( !inText.equals(txtNewPw.getText().toString()) ) {
                        if (!silent) {
                                AppCommon.showErrorMsg(
                                                getString(R.string.ErrMsg_1406),
                                                getString(R.string.MsgTitle_InpErr),
                                                this.alertBtnListener,this
                                                );
                        }
                        return false;
                }
                return true;
        }
        
        /**
         * ＯＫボタン用のリスナー
         */
        private final DialogInterface.OnClickListener alertBtnListener = new DialogInterface.OnClickListener() {
                
                public void onClick(DialogInterface dialog, int which) {
                        // _nextAction was set by submitButtonAction just before the failing
                        // validator ran; any other value, such as the initial empty string, moves
                        // no focus.
                        if (_nextAction.equals("focusCurPw")) {
                                txtCurPw.requestFocus();
                        } else if (_nextAction.equals("focusNewPw")) {
                                txtNewPw.requestFocus();
                        } else if (_nextAction.equals("focusRePw")) {
                                txtRePw.requestFocus();
                        }
                }
        };
        
        /**
         * 背景クリック時のアクション ... キーボード閉じる！
         * @param v View
         */
        public void clickBg(View v) {
                // Hides the soft keyboard for the tapped view.
                AppCommon.hideKB(this,v);
        }
        
        /**
         * ＯＫボタン用のリスナー
         */
        private final DialogInterface.OnClickListener alertSubmitListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                        // The change request is sent only from this confirmation handler, after
                        // all three validators passed.
                        callChangePass();
                }
        };

        /**
         * パスワード変更リクエスト送信
         */
        private void callChangePass() {

                // 通信エラーメッセージ(エラー時はダイアログを出力する)
                if ( ( progress = AppCommon.createCommMsgDlg(this) ) == null ) {
                        // No dialog means no request; the method returns before any JSON is built.
                        return;
                }
                
                try{
                        JSONObject header = AppCommon.makeIFHeader(this,"");

                        JSONObject applData = new JSONObject();
                        applData.put("gcID", GV.getGCID());
                        applData.put("lastLogin", GV.getLastLogin());
                        
                        // Only the current and new passwords are sent; the repeat field is checked
                        // locally by validateRePw and never included.
                        applData.put("currentpasswd", txtCurPw.getText().toString());
                        applData.put("newpasswd", txtNewPw.getText().toString());
                 
                        JSONObject mainParam = new JSONObject();
                        mainParam.put("applData", applData);
                        mainParam.put("header", header);
                        
                        THJsonLoader loader = new THJsonLoader(this,this.getApplicationContext());
                        loader.setTimeout(AppConst.APITIMEOUT);
                        // Set before the post so the success callback recognises this response.
                        this._apiName = AppConst.GWSD_CHANGE_PASS;
                        loader.post(AppConst.GWSDAPI(_apiName),mainParam.toString());
                } catch (JSONException e) {
                        e.printStackTrace();
                    AppCommon.showErrorMsg(getString(R.string.ErrMsg_Comm),
                        getString(R.string.MsgTitle_Error), "", this);
                }
        }

        /**
         * サブミットボタンのアクション
         * @param v View
         */
        public void submitButtonAction(View v) {
                
                // キーボードを閉じる
                AppCommon.hideKB(this,v);
                
                // Each focus target is set before its validator because the dialog's OK handler
                // reads it later; the first failure returns, so at most one error dialog appears
                // per tap.
                _nextAction = "focusCurPw";
                if ( !validateCurPw(true,false) ) {
                        // エラーの場合はメッセージ表示後フォーカス再設定
                        return;
                }
                _nextAction = "focusNewPw";
                if ( !validateNewPw(true,false) ) {
                        // エラーの場合はメッセージ表示後フォーカス再設定
                        return;
                }
                _nextAction = "focusRePw";
                if ( !validateRePw(true,false) ) {
                        // エラーの場合はメッセージ表示後フォーカス再設定
                        return;
                }
                
                // 変更していいか確認する
                AppCommon.showStdAlertYesNo(
                                getString(R.string.Stg_Pw_Confirm),"",
                                alertSubmitListener,this);
        }
        
    /**
     * 閉じるボタンのアクション
     * @param v View
     */
        public void closeButtonAction(View v) {
        AppCommon.myFinishActivity("cancel",this);
        }

        /**
         * リクエスト開始時コールバック
         */
        public void callbackOnStart() {
                AppCommon.LogD(TAG,"callbackOnStart()");
                // Shows the dialog created in callChangePass.
                this.progress.show();
        }

        /**
         * リクエスト終了時コールバック
         */
        public void callbackOnFinish() {
                AppCommon.LogD(TAG,"callbackOnFinish()");
                // Dismisses the same dialog, whatever the outcome.
                this.progress.dismiss();
        }

        /**
         * リクエスト成功時コールバック
         * @param response String 
         */
        public void callbackOnSuccess(String response) {
                AppCommon.LogD(TAG,"callbackOnSuccess()");
                AppCommon.LogD(TAG,response);
                
                if ( _apiName.equals(AppConst.GWSD_CHANGE_PASS) ) {
                        
                        // レスポンスを解析する
                        try{
                                JSONObject joMain = new JSONObject(response);
                                JSONObject joHeader = joMain.getJSONObject("header");
                AppCommon.LogD(TAG, "returnCode=" + joHeader.getString("returnCode"));

                                String returnCode = joHeader.getString("returnCode");
                                int errCode = joHeader.getInt("errCode");
                                String errMsg = joHeader.getString("errMsg");

                                if ( returnCode.equals(AppConst.GWSDRET_ERR) ) {
                                        // Codes -301 to -304 show the server's errMsg with an
                                        // empty next action, unlike the "login" used for other
                                        // errors; -999 finishes with "login_comm" and -11 shows
                                        // the update prompt.
                                        if ( -304 <= errCode && errCode <= -301 ) {
                                                AppCommon.showErrorMsg(errMsg,
                                                                getString(R.string.MsgTitle_Error),"",this);
                                        } else if ( errCode == -999 ) {
                                        // アプリ種別違いの場合は、ログイン画面に戻る
                                                AppCommon.myFinishActivity("login_comm",this);
                                        } else if ( errCode == -11 ) {
                                        // バージョン不足の場合は、更新を促すメッセージを表示する
                                                AppCommon.showNeedVerUpMsg(joMain,this);
                                        } else {
                                                AppCommon.showErrorMsg(errMsg,
                                                                getString(R.string.MsgTitle_Error),"login",this);
                                        }
                                        
                                } else {
                                        // 完了の表示を行う
                                        AppCommon.showStdAlert(
                                                        getString(R.string.Stg_Pw_Done),"","settings",this);    
                                }
                                
                        } catch (JSONException e) {
                                // Reached on malformed JSON or a missing header key, including
                                // errCode or errMsg.
                                AppCommon.showErrorMsg(getString(R.string.ErrMsg_ResponseData),
                                                getString(R.string.MsgTitle_Error),"login",this);
                        }
                }               
        }

        /**
         * リクエスト失敗時コールバック
         * @param response String
         */
        public void callbackOnFailure(Throwable ex, String response) {
                
            if(ex instanceof UnknownHostException) {
                        AppCommon.LogD(TAG,"存在しないサイトを指定しました");
                } else {
                        AppCommon.LogD(TAG,"エラーが起こりました");
                }
                AppCommon.LogD(TAG,ex.toString());
                AppCommon.LogD(TAG,"callbackOnFailure()");

        // The message resource is chosen from the exception type, and the next action is "login".
        AppCommon.showCommErrorMsg(getString(AppCommon.getCommErrorMsgId(ex)),
                        getString(R.string.MsgTitle_Error),"login",this);
        }

        /**
         * オプションメニューは表示しない
         */
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                // Returning false keeps Android from displaying an options menu for this screen.
                return false;
        }

        /**
         * タイムアウト判定後コールバック
         */
        public void timeoutCheckOnSuccess() {
        }

}
