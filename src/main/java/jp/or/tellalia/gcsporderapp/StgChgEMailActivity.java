/*
 * The e-mail change screen shows the current address and whether it is confirmed. It checks a new
 * address and its repeat, and after a yes/no confirmation posts a change request. It can also post
 * a request to send the confirmation mail again to the current address. Both requests go through
 * THJsonLoader with this activity as its delegate, and _apiName records which API was called so
 * callbackOnSuccess parses the matching reply. The progress dialog is created before posting, then
 * shown and dismissed by the loader's start and finish callbacks. Each outcome ends in an alert or
 * finish whose action string ("settings", "login", "login_comm") chooses where the app goes next.
 */
package jp.or.tellalia.gcsporderapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the delegate for both the HTTP loader and the timeout checker. The timeout success
 * callback is empty.
 */
public class StgChgEMailActivity extends Activity implements THJsonLoaderDelegate, TimeoutCheckerDelegate {
    final String TAG = "StgChgEMail";
    // ------------------------------------------------------------
    private Boolean _skipTimeoutCheck;
    private TextView lblCurEmail;
    private TextView lblCurEmailNotSet;
    private TextView lblEmailOk;
    private TextView lblEmailNg;
    private EditText txtNewEmail;
    private EditText txtReEmail;
    
    /**
     * This view holds the send-mail control. setupView shows it only when an address exists but is
     * not yet authenticated.
     */
    private View vwSendMailBox;
    // 項目アドレスに・・・メールが送られます。本文のURLリンクにアクセスすることで変更が有効となります。
    
    // ------------------------------------------------------------
    ProgressDialog progress; // HTTP通信中モーダルダイアログ
    // HTTP通信
    protected String _apiName;	// 通信先スクリプト名

    // ------------------------------------------------------------
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	AppCommon.LogD(TAG, "onCreate");
    	// ------------------------------------------------------------
    	setContentView(R.layout.activity_stg_chg_email);
    	// ------------------------------------------------------------
    	lblCurEmail = (TextView)findViewById(R.id.lblCurEmail);
    	lblCurEmailNotSet = (TextView)findViewById(R.id.lblCurEmailNotSet);
    	lblEmailOk = (TextView)findViewById(R.id.lblEmailOk);
    	lblEmailNg = (TextView)findViewById(R.id.lblEmailNg);
    	txtNewEmail = (EditText)findViewById(R.id.txtNewEmail);
    	txtReEmail = (EditText)findViewById(R.id.txtReEmail);
    	// These views are looked up once here and reused by setupView and the validators on every
    	// resume and submit.
    	vwSendMailBox = findViewById(R.id.vwSendMailBox);
    	// ------------------------------------------------------------
    	_skipTimeoutCheck = true;
    }
    
    /** onStart */
    @Override
    protected void onStart(){
        super.onStart();
        AppCommon.LogD(TAG, "onStart");
    }
    
    /** onRestart */
    @Override
    protected void onRestart(){
    	super.onRestart();
    	AppCommon.LogD(TAG, "onRestart");
    }
    
    // データを退避
    @Override
	protected void onSaveInstanceState(Bundle outState) {
    	AppCommon.LogD(TAG, "onSaveInstanceState");
		GV.saveState(this);
		// Typed but unsent addresses are kept in the Bundle and put back in
		// onRestoreInstanceState. Other state goes through GV.
		outState.putString("txtNewEmail", txtNewEmail.getText().toString());
		outState.putString("txtReEmail", txtReEmail.getText().toString());
	}
    
    // 退避していたデータを復旧
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	AppCommon.LogD(TAG, "onRestoreInstanceState");
		GV.restoreState(this);
		txtNewEmail.setText(savedInstanceState.getString("txtNewEmail"));
		txtReEmail.setText(savedInstanceState.getString("txtReEmail"));
		// ------------------------------------------------------------
		// 別画面でエラー発生したときに強制遷移
		_skipTimeoutCheck = false;
		String nextAction = AppCommon.getNextAction(this);
		// Unlike the settings menu, any next action that is not empty finishes this screen,
		// "settings" and "cancel" included.
		if( !nextAction.isEmpty() ){
			AppCommon.myFinishActivity(nextAction, this);
		}
	}

    
    /** onResume */
    @Override
    protected void onResume(){
        super.onResume();
        AppCommon.LogD(TAG, "onResume");
        // ------------------------------------------------------------
        // タイムアウトチェック
    	if( !_skipTimeoutCheck ){
    		(new TimeoutChecker(this,this)).execTimeoutCheck();
    	}
    	// The flag is reset after every resume, so only the first resume after onCreate skips the
    	// timeout check.
    	_skipTimeoutCheck = false;
        // ------------------------------------------------------------
        setupView();
    }
    
    /** onStop */
    @Override
    protected void onStop(){
        super.onStop();
        AppCommon.LogD(TAG, "onStop");
    }
    
    /** onDestroy */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppCommon.LogD(TAG, "onDestroy");
    }
    
    // --------------------------------------------------
    @Override
    protected void onPause(){
    	super.onPause();
    	AppCommon.LogD(TAG, "onPause");
    	// The keyboard is hidden for whichever view has focus, so it does not stay open after
    	// leaving the screen.
    	AppCommon.hideKB(this, getCurrentFocus());
    }
    
    // --------------------------------------------------
    // 戻るボタンはキャンセル(設定メニューに戻る)
    @Override
    public void onBackPressed() {
    	AppCommon.LogD(TAG, "onBackPressed()");
    	// Back finishes with "cancel", the same exit as the close button.
    	AppCommon.myFinishActivity("cancel", this);
    }
    
    // --------------------------------------------------
    // メニューを表示しない
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Returning false means no options menu is ever shown.
    	return false;
    }
    
    // ------------------------------------------------------------
	private void setupView(){
    	// There are three display states. With no address, only the "not set" label shows. An
    	// authenticated address shows the OK label and hides the send box. Any other mailOk value
    	// shows the NG label and the send box. It runs on every resume, so it reflects GV after a
    	// change.
    	if( GV.getEmail().length() == 0 ){
    		lblCurEmailNotSet.setVisibility(View.VISIBLE);
    		lblCurEmail.setVisibility(View.GONE);
    		lblEmailNg.setVisibility(View.GONE);
    		lblEmailOk.setVisibility(View.GONE);
    		vwSendMailBox.setVisibility(View.GONE);
    	}else{
    		lblCurEmailNotSet.setVisibility(View.GONE);
    		lblCurEmail.setText(GV.getEmail());
    		lblCurEmail.setVisibility(View.VISIBLE);
    		if( GV.getMailOk() == AppConst.MAILOKFLG_AUTHENTICATED ){
    			lblEmailOk.setVisibility(View.VISIBLE);
    			lblEmailNg.setVisibility(View.GONE);
    			vwSendMailBox.setVisibility(View.GONE);
    		}else{
    			lblEmailOk.setVisibility(View.GONE);
    			lblEmailNg.setVisibility(View.VISIBLE);
    			vwSendMailBox.setVisibility(View.VISIBLE);
    		}
    	}
    	
    }
    // ------------------------------------------------------------
    private Boolean validateNewEmail(Boolean required, Boolean silent){
    	// With an empty field, required gives error 1501 and false; otherwise it returns true.
    	// More than 128 characters fails before the format check, so a 129-character address
    	// reports 1502 even if it is well formed. silent hides the dialogs but returns the same
    	// result.
    	String email = txtNewEmail.getText().toString();
    	int len = email.length();
    	
    	// 必須チェック
    	if( len == 0 ){
    		if(required){
    			if(!silent) AppCommon.showErrorMsg(getString(R.string.ErrMsg_1501), getString(R.string.MsgTitle_InpErr), mAlertBtnListener, this);
    			return false;
    		}
    		return true;
    	}
    	// 文字数制限チェック
    	if( len > 128 ){
    		if(!silent) AppCommon.showErrorMsg(getString(R.string.ErrMsg_1502), getString(R.string.MsgTitle_InpErr), mAlertBtnListener, this);
			return false;
    	}
    	// ---------------------------------------------------------------------
    	// メールアドレス形式チェック
    	if( !AppCommon.checkMail(email) ){
    		if(!silent) AppCommon.showErrorMsg(getString(R.string.ErrMsg_1503), getString(R.string.MsgTitle_InpErr), mAlertBtnListener, this);
			return false;
    	}
    	return true;
    }
    // ------------------------------------------------------------
    private Boolean validateReEmail(Boolean required, Boolean silent){
    	// An empty repeat follows the same required rule. A non-empty repeat must match the new
    	// field exactly with String.equals, so addresses that differ only in letter case fail with
    	// 1505. It does not check length or format, which validateNewEmail covers.
    	String email = txtReEmail.getText().toString();
    	int len = email.length();
    	
    	// 必須チェック
    	if( len == 0 ){
    		if(required){
    			if(!silent) AppCommon.showErrorMsg(getString(R.string.ErrMsg_1504), getString(R.string.MsgTitle_InpErr), mAlertBtnListener, this);
    			return false;
    		}
    		return true;
    	}
    	// ---------------------------------------------------------------------
    	// 一致チェック
    	if( !email.equals(txtNewEmail.getText().toString()) ){
    		if(!silent) AppCommon.showErrorMsg(getString(R.string.ErrMsg_1505), getString(R.string.MsgTitle_InpErr), mAlertBtnListener, this);
			return false;
    	}
    	return true;
    }
    // ------------------------------------------------------------

    private String _nextAction = ""; 

    /**
     * When an error dialog is closed, focus moves to the field named in _nextAction.
     * submitButtonAction sets it just before each validation, so the field that failed gets the
     * focus.
     */
    private DialogInterface.OnClickListener mAlertBtnListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
    		if( _nextAction.equals("focusNewEmail") ){
    			txtNewEmail.requestFocus();
    		}else if( _nextAction.equals("focusReEmail") ){
    			txtReEmail.requestFocus();
    		};
        }
    };
    
    // ------------------------------------------------------------
    private void callChangeEmail(){
		// If no dialog can be made, nothing is sent, and the delegate callbacks that use progress
		// never run.
		progress = AppCommon.createCommMsgDlg(this);
		if(progress == null){
			 // ダイアログが作れなければなにもしない
			return;
		}
		
    	try{
			// The body sent is {"applData": {gcID, lastLogin, currentEmail, newEmail}, "header":
			// ...}, as a string.
			JSONObject reqHeader = AppCommon.makeIFHeader(this, "");
			
			JSONObject reqApplData = new JSONObject();
			reqApplData.put("gcID", GV.getGCID() );
			reqApplData.put("lastLogin", GV.getLastLogin() );
			reqApplData.put("currentEmail", GV.getEmail() );
			reqApplData.put("newEmail", txtNewEmail.getText().toString() );
			
			JSONObject reqJson = new JSONObject();
			reqJson.put("applData", reqApplData);
			reqJson.put("header", reqHeader);
			
			THJsonLoader jLoader = new THJsonLoader(this, getApplicationContext());
	        jLoader.setTimeout(AppConst.APITIMEOUT);	// タイムアウト[msec]
			// _apiName is set before posting because callbackOnSuccess chooses its parser by this
			// name.
			_apiName = AppConst.GWSD_CHANGE_EMAIL;
			jLoader.post(AppConst.GWSDAPI(_apiName), reqJson.toString());
			
		} catch(JSONException e) {
			e.printStackTrace();
			// A failure while building the JSON shows a communication error with an empty action,
			// so the user stays on this screen.
			AppCommon.showErrorMsg(getString(R.string.ErrMsg_Comm), getString(R.string.MsgTitle_Error), "", this);
		}
    }

    // ------------------------------------------------------------
    private DialogInterface.OnClickListener alertSubmitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
    		callChangeEmail();
        }
    };

    /**
     * The keyboard is hidden first, then the new address is checked before the repeat, so only the
     * first failure is reported. Only when both pass does the yes/no confirmation open.
     */
    public void submitButtonAction(View v){
    	AppCommon.hideKB(this, v);
    	
    	Boolean required = true;
    	Boolean silent = false;
    	
    	_nextAction = "focusNewEmail";// 新しいメールアドレス
        if( !validateNewEmail(required, silent) ) return;
    	_nextAction = "focusReEmail";// 確認のためもう一度
        if( !validateReEmail(required, silent) ) return;
        
    	AppCommon.showStdAlertYesNo(getString(R.string.Stg_Email_Confirm), "", alertSubmitListener, this);
    }
    
    // ------------------------------------------------------------
    private void callSendEmail(){
		progress = AppCommon.createCommMsgDlg(this);
		if(progress == null){
			 // ダイアログが作れなければなにもしない
			return;
		}
		
    	try{
			JSONObject reqHeader = AppCommon.makeIFHeader(this, "");
			
			JSONObject reqApplData = new JSONObject();
			reqApplData.put("gcID", GV.getGCID() );
			reqApplData.put("lastLogin", GV.getLastLogin() );
			// The request has the same shape as the change request but without newEmail. It asks
			// for the confirmation mail to go to the current address.
			reqApplData.put("currentEmail", GV.getEmail() );
			
			JSONObject reqJson = new JSONObject();
			reqJson.put("applData", reqApplData);
			reqJson.put("header", reqHeader);
			
			THJsonLoader jLoader = new THJsonLoader(this, getApplicationContext());
	        jLoader.setTimeout(AppConst.APITIMEOUT);	// タイムアウト[msec]
			_apiName = AppConst.GWSD_SEND_EMAIL;
			jLoader.post(AppConst.GWSDAPI(_apiName), reqJson.toString());
			
		} catch(JSONException e) {
			e.printStackTrace();
			AppCommon.showErrorMsg(getString(R.string.ErrMsg_Comm), getString(R.string.MsgTitle_Error), "", this);
		}
    }
    private DialogInterface.OnClickListener alertSendMailListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
    		callSendEmail();
        }
    };
    
    public void sendMailButtonAction(View v){
    	AppCommon.hideKB(this, v);
       	AppCommon.showStdAlertYesNo(getString(R.string.Stg_Email_SendConfirm), "", alertSendMailListener, this);
    }
    
    // ------------------------------------------------------------
    public void closeButtonAction(View v){
    	AppCommon.myFinishActivity("cancel", this);
    }
   
    // ------------------------------------------------------------
    public void clickBg(View v){
    	AppCommon.hideKB(this, v);
    }

    // ------------------------------------------------------------
    // ▼ THJsonLoaderDelegate
    // 通信開始
    @Override
    public void callbackOnStart(){
    	AppCommon.LogD(TAG, "callbackOnStart()"); // スレッド起動
		// progress is not null here, because each request is posted only after the dialog was
		// created.
		progress.show();
    }
		
    // 通信終了時の処理
    @Override
    public void callbackOnFinish(){
    	AppCommon.LogD(TAG, "callbackOnFinish()"); // スレッド完了
    	// モーダルダイアログを閉じる
		progress.dismiss();
    }
    // 正常に通信完了した場合の処理
    @Override
    public void callbackOnSuccess(String str){
		AppCommon.LogD(TAG, "callbackOnSuccess()"); // 通信完了
		AppCommon.LogD(TAG, str);
		// -------------------------
    	if( _apiName.equals(AppConst.GWSD_CHANGE_EMAIL)){
			// 戻り値のJSONObjectを作成
			try{
				// Each reply must have a header with returnCode, errCode and errMsg, even on
				// success. If any is missing, getString or getInt throws, and the catch below
				// shows a response-data error with "login".
				JSONObject root = new JSONObject(str);
				JSONObject resHeader = root.getJSONObject("header");
				String returnCode = resHeader.getString("returnCode");
				AppCommon.LogD(TAG, "returnCode=" + returnCode);
				// errMsg,errCodeを取り出し
				String errMsg = resHeader.getString("returnCode");
				int errCode = resHeader.getInt("errCode");
				errMsg = resHeader.getString("errMsg");
				// アプリでエラーが発生
				if( returnCode.equals(AppConst.GWSDRET_ERR) ){
					// For error codes -403 through -401, for example -402, the server's message is
					// shown with an empty action and the user stays. -11 asks for a version
					// update, -999 finishes to "login_comm", and any other code shows the message
					// and then goes to "login".
					if( -403 <= errCode && errCode <= -401 ){
						AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error), "", this);
					}else{
						switch(errCode){
						case -11:	// バージョンアップが必要
							AppCommon.showNeedVerUpMsg(root, this);
							break;
						case -999:	// 他の端末からログインで通信が遮断された
							AppCommon.myFinishActivity("login_comm", this);
							break;
						default:
							AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error), "login", this);
						}
					}
				}else{
					// ----------------------------------------------------
					JSONObject applData = root.getJSONObject("applData");
					// 新しいメールアドレスと確認状態をGVに保存
					String email = applData.getString("email");
					// The address stored is the one from the reply, not the typed field.
					GV.setEmail(email, this);
					try{
						// mailOk comes as a string and is parsed in base 10. A non-number shows an
						// error and returns before the success alert, with the new address already
						// stored.
						int mailOk = Integer.parseInt(applData.getString("mailOk"), 10);
						GV.setMailOk(mailOk, this);
					} catch (NumberFormatException e) {
						AppCommon.showCommErrorMsg(getString(R.string.ErrMsg_ResponseData), getString(R.string.MsgTitle_Error), "login", this);
						return;
					}
					// ----------------------------------------------------
					// 成功時は設定メニューに戻らせる
					AppCommon.showAlertMsg(getString(R.string.Stg_Email_Done), "", "settings", this);
				}
			} catch (JSONException e) {
				AppCommon.showErrorMsg(getString(R.string.ErrMsg_ResponseData), getString(R.string.MsgTitle_Error), "login", this);
			}
		}else if( _apiName.equals(AppConst.GWSD_SEND_EMAIL)){
			try{
				JSONObject root = new JSONObject(str);
				JSONObject resHeader = root.getJSONObject("header");
				String returnCode = resHeader.getString("returnCode");
				AppCommon.LogD(TAG, "returnCode=" + returnCode);
				// errMsg,errCodeを取り出し
				String errMsg = resHeader.getString("returnCode");
				// This branch has no special range for -401 to -403. Those codes fall to the
				// default and lead to "login".
				int errCode = resHeader.getInt("errCode");
				errMsg = resHeader.getString("errMsg");
				// アプリでエラーが発生
				if( returnCode.equals(AppConst.GWSDRET_ERR) ){
					switch(errCode){
					case -11:	// バージョンアップが必要
						AppCommon.showNeedVerUpMsg(root, this);
						break;
					case -999:	// 他の端末からログインで通信が遮断された
						AppCommon.myFinishActivity("login_comm", this);
						break;
					default:
						AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error), "login", this);
					}
				}else{
					// On success an alert returns the user to the settings menu. GV is not
					// changed, because only a mail was sent.
					AppCommon.showAlertMsg(getString(R.string.Stg_Email_SendDone), "", "settings", this);
				}
			} catch (JSONException e) {
				AppCommon.showErrorMsg(getString(R.string.ErrMsg_ResponseData), getString(R.string.MsgTitle_Error), "login", this);
			}
		}
    }
    
    // 通信に失敗した場合
    @Override
    public void callbackOnFailure(Throwable e, String str){
    	// The kind of exception only changes the debug log. The user sees the message id from
    	// getCommErrorMsgId, and the action is always "login".
    	if( e instanceof UnknownHostException ){
    		AppCommon.LogD(TAG, "存在しないサイトを指定しました");
    	}else{
        	AppCommon.LogD(TAG, "エラーが起こりました");
    	}
    	AppCommon.LogD(TAG, e.toString());
    	
		AppCommon.LogD(TAG, "callbackOnFailure()"); // 通信完了
		int errMsgId = AppCommon.getCommErrorMsgId(e);
    	AppCommon.showCommErrorMsg(getString(errMsgId), getString(R.string.MsgTitle_Error), "login", this);
    }
    // ▲ THJsonLoaderDelegate
    
    // ------------------------------------------------------------
    // ▼ TimeoutCheckerDelegate
    @Override
    public void timeoutCheckOnSuccess(){};
    // ▲ TimeoutCheckerDelegate
}
