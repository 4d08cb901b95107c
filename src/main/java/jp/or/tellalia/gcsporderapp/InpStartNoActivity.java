/*
 * Screen that takes a start number, checks it locally, then posts it with the stored GCID and
 * last-login value to the number-check API through THJsonLoader. The activity is the loader's
 * delegate: callbackOnStart and callbackOnFinish show and close the progress dialog made in
 * callNumberCheck, and callbackOnSuccess uses _apiName and the response header to choose the next
 * screen through AppCommon.myFinishActivity. As a TimeoutCheckerDelegate, it runs a time check on
 * each onResume except the first one after onCreate. GV state is saved and restored together with
 * the field's text.
 */
package jp.or.tellalia.gcsporderapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 登録番号入力
 * 
 */
public class InpStartNoActivity extends Activity implements THJsonLoaderDelegate, TimeoutCheckerDelegate{
	final String TAG = "InpStartNo";

	/**
	 * Set to true in onCreate so the first onResume skips the check; every onResume then clears
	 * it, so later resumes run the check.
	 */
	private Boolean _skipTimeoutCheck;
	
	/**
	 * Read by alertBtnListener when an input-error alert is closed; "focusStartNo" sends the
	 * cursor back to the number field.
	 */
	private String _nextAction = "";
	private EditText txtStartNo;

	ProgressDialog progress;	
	/**
	 * Set just before each post, so callbackOnSuccess can tell which API the response belongs to.
	 */
	protected String _apiName;
	
	// アラート系ActionListener
	private DialogInterface.OnClickListener alertBtnListener = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int which){
			if (_nextAction.equals("focusStartNo")){
				txtStartNo.requestFocus();
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCommon.LogD(TAG, "onCreate");
        AppCommon.LogD(TAG, String.format("alertBtnListener is %snull.", alertBtnListener == null ? "" : "not "));
        
        setContentView(R.layout.activity_inp_start_no);


        // 画面項目を取る
        txtStartNo = (EditText) findViewById(R.id.StartNo_txtStartNo);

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
	protected void onSaveInstanceState(Bundle outState){
        AppCommon.LogD(TAG, "onSaveInstanceState");
        
        // The static GV fields are lost if the process is killed, so they are saved together with
        // the field text.
        GV.saveState(this);
        
        outState.putString("txtStartNo", txtStartNo.getText().toString());
	}
    
    
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
        AppCommon.LogD(TAG, "onRestoreInstanceState");

        // Runs before anything below reads GV, so the restored session is in place when the screen
        // comes back.
        GV.restoreState(this);
        
        txtStartNo.setText(savedInstanceState.getString("txtStartNo"));
        
        _skipTimeoutCheck = false; // OnResumeは呼ばれるのでここではfalseにしておく
        
    	// When AppCommon reports a pending next action, the screen leaves at once instead of
    	// showing the restored input.
    	String nextAction = AppCommon.getNextAction(this);
	    if (!nextAction.isEmpty()) {
	    	AppCommon.myFinishActivity(nextAction, this);
	    }
	}    
	    
    @Override
    protected void onResume() {
        super.onResume();

        // The check is skipped only when onCreate set the flag; onRestoreInstanceState clears it,
        // and Android calls that before onResume.
        if (!_skipTimeoutCheck) {
            new TimeoutChecker(this, this).execTimeoutCheck();
        }
        _skipTimeoutCheck = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppCommon.LogD(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppCommon.LogD(TAG, "onDestroy");
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        AppCommon.LogD(TAG, "onPause");

        AppCommon.hideKB(this, this.getCurrentFocus());
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// メニューは表示しない
		return false;
	}

	/**
	 * Back goes through myFinishActivity with "login" instead of the default finish.
	 */
	public void onBackPressed(){
		AppCommon.LogD(TAG, "onBackPressed()");
		AppCommon.myFinishActivity("login", this);
	}

	public void clickBg(View view) {
		AppCommon.hideKB(this, view);
	}
	
	/**
	 * Builds {"applData": {gcID, lastLogin, startNumber}, "header": ...} and posts it as text; the
	 * result comes back through the delegate callbacks.
	 */
	private void callNumberCheck(){
		progress = AppCommon.createCommMsgDlg(this);
		// The callbacks call show and dismiss on progress, so no request is sent when the dialog
		// could not be made.
		if (progress == null) return;
	
		JSONObject applData = null;
		JSONObject header = null;
		JSONObject jLoginData = null;
		
		try {
			header = AppCommon.makeIFHeader(this, "");
			applData = new JSONObject();
			applData.put("gcID", GV.getGCID());
			applData.put("lastLogin", GV.getLastLogin());
			applData.put("startNumber", txtStartNo.getText().toString());
			

			jLoginData = new JSONObject();
			jLoginData.put("applData", applData);
			jLoginData.put("header", header);
			
			THJsonLoader thJsonLoader = new THJsonLoader(this, getApplicationContext());
			thJsonLoader.setTimeout(AppConst.APITIMEOUT); // ミリ秒指定
	
			
			// Must be set before post, because callbackOnSuccess only handles a response when this
			// matches GWSD_NUMBER_CHECK.
			_apiName = AppConst.GWSD_NUMBER_CHECK;
			thJsonLoader.post(AppConst.GWSDAPI(_apiName), jLoginData.toString());
		} catch (JSONException e) {
			// A request that could not be built is reported as a communication error, and the
			// screen returns to login.
			e.printStackTrace();
			AppCommon.showErrorMsg(getString(R.string.ErrMsg_Comm), getString(R.string.MsgTitle_Error), "login", this);
		}
	}
	
	
	/**
	 * Empty input returns true only when not required; otherwise it shows an error unless silent
	 * is true. For example, "12a" fails, and "0042" passes with its leading zeros kept.
	 */
	private Boolean validateStartNo(Boolean required, Boolean silent) {
		String s = txtStartNo.getText().toString();
		if (s.length() == 0){
			if (required) {
				if(!silent) AppCommon.showErrorMsg(getString(R.string.ErrMsg_301), getString(R.string.MsgTitle_InpErr), alertBtnListener, this);				
			}else {
				return true;
			}
			return false;
		}else if (!s.matches("^[0-9]*$")){
			if(!silent) AppCommon.showErrorMsg(getString(R.string.ErrMsg_303), getString(R.string.MsgTitle_InpErr), alertBtnListener, this);
			return false;
		}
		return true;
	}
	
	public void submitButtonAction(View view){
		AppCommon.hideKB(this, view);
		// Set before validating so that closing any validation alert puts the focus back on the
		// number field.
		_nextAction = "focusStartNo";
		if (!validateStartNo(true, false)) return;
		callNumberCheck();
	}

	public void closeButtonAction(View view){
		AppCommon.hideKB(this, view);
		AppCommon.myFinishActivity("login", this);
	}
	
	public void helpButtonAction(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/user_contact"));
		startActivity(intent);
	}

	@Override
	public void callbackOnStart() {
        AppCommon.LogD(TAG, "callbackOnStart()");
		progress.show();
	}

	@Override
	public void callbackOnFinish() {
        AppCommon.LogD(TAG, "callbackOnFinish()");
		progress.dismiss();
	}

	@Override
	public void callbackOnSuccess(String response) {
        AppCommon.LogD(TAG, "callbackOnSuccess()");
        AppCommon.LogD(TAG, response);
	    
	    if (_apiName.equals(AppConst.GWSD_NUMBER_CHECK)){
			try {
				JSONObject jret = new JSONObject(response);
			
				JSONObject header = jret.getJSONObject("header");
				AppCommon.LogD(TAG, "returnCode=" + header.getString("returnCode"));

				String returnCode = header.getString("returnCode");
				int errCode = header.getInt("errCode");
				String errMsg = header.getString("errMsg");

				// "2"はエラー
				if (returnCode.equals(AppConst.GWSDRET_ERR)){
					// -201 and -202 show the server's message with the start-error title and an
					// empty next action; -999 goes to "login_comm", -203 shows the message and
					// then "menu_auto", -11 shows the version-up notice, and any other code
					// returns to login.
					if ((errCode == -201) || (errCode == -202)){
						AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_StartErr), "", this);
					}else if (errCode == -999){
						AppCommon.myFinishActivity("login_comm", this);
					}else if (errCode == -203){
						AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error), "menu_auto", this);
					}else if (errCode == -11){
						AppCommon.showNeedVerUpMsg(jret, this);
					}else{
						AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error), "login", this);
					}
				}else{
					// Any returnCode other than GWSDRET_ERR counts as success and moves on to
					// "menu_auto".
					AppCommon.myFinishActivity("menu_auto", this);	
				}
			}catch (JSONException e) {
				AppCommon.showErrorMsg(getString(R.string.ErrMsg_ResponseData), getString(R.string.MsgTitle_Error), "login", this);
			}
	    }
	}

	@Override
	public void callbackOnFailure(Throwable e, String response) {
        if (e instanceof UnknownHostException){
            AppCommon.LogD(TAG, "存在しないサイトを指定しました");
                        
        }else{
            AppCommon.LogD(TAG, "エラーが起こりました");
        }

        AppCommon.LogD(TAG, e.toString());

        AppCommon.LogD(TAG, "callbackOnFailure()");
		AppCommon.showCommErrorMsg(this.getString(AppCommon.getCommErrorMsgId(e)), getString(R.string.MsgTitle_Error), "login", this);		
	}

	// 時刻チェック後の動作
	@Override
	public void timeoutCheckOnSuccess() {}
	
	
}
