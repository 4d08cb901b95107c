/*
 * Login screen that sends the entered member ID and password to the LoginCheck API and chooses the
 * next screen from the reply. On creation it first requests system messages, unless the launching
 * intent sets needCallGetSystemMsg to false, and displays any maintenance notices returned. Both
 * requests are posted through THJsonLoader, which reports back through the callbackOn methods.
 * _apiName records which request was sent last so callbackOnSuccess knows how to read the reply,
 * and the shared progress dialog is shown and dismissed around each call. A successful login
 * stores session data in GV, saves or clears the remembered ID, and finishes with "inp_startno" or
 * "menu_auto".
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
import android.widget.ImageButton;

import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements THJsonLoaderDelegate, TimeoutCheckerDelegate {

	final String TAG = "Login";
	private EditText txtId;
	private EditText txtPw;
	private ImageButton btnRememberId;
	/**
	 * Set just before each post and read in callbackOnSuccess to choose which reply format to
	 * parse.
	 */
	protected String _apiName;
	/**
	 * Names the field that alertBtnListener focuses when a validation error dialog is closed;
	 * loginButtonAction sets it before each check.
	 */
	private String _nextAction = "";
	private Boolean _skipTimeoutCheck; // タイムアウト判定省略

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppCommon.LogD(TAG,  "onCreate");

		setContentView(R.layout.activity_login);

		this.txtId = (EditText) findViewById(R.id.Login_id);
		this.txtPw = (EditText) findViewById(R.id.Login_pw);
		this.btnRememberId = (ImageButton) findViewById(R.id.Login_remember_id);
		
		// デバッグ用初期値
		if(AppConst.DEBUG_BUILD) {
			this.txtId.setText("TESTID");
			this.txtPw.setText("TESTPW");
		}

		// Defaults to true, so the system message request runs unless the caller explicitly passes
		// false.
		if(this.getIntent().getBooleanExtra("needCallGetSystemMsg", true))
		{
			// システムメッセージ取得
			callGetSystemMsg();
		}

		// The first onResume after creation skips the timeout check; later resumes run it.
		this._skipTimeoutCheck = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppCommon.LogD(TAG,  "onStart");


	}

	@Override
	protected void onRestart() {
		super.onRestart();
		AppCommon.LogD(TAG,  "onRestart");
	}

	// 状態の保存
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		AppCommon.LogD(TAG, "onSaveInstanceState");
		GV.saveState(this);

		// ID and password text are saved so that a recreated screen keeps what was typed.
		outState.putString("txtId", this.txtId.getText().toString());
		outState.putString("txtPw", this.txtPw.getText().toString());
	}

	// 復元
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		AppCommon.LogD(TAG, "onRestoreInstanceState");

		GV.restoreState(this);

		// 次に表示する画面（指定されていれば）に直接移動
		if (!AppCommon.getNextAction(this).isEmpty()) {
			this.finish();
			return;
		}

		this.txtId.setText(savedInstanceState.getString("txtId"));
		this.txtPw.setText(savedInstanceState.getString("txtPw"));
		// A recreated screen counts as a return from the background, so the next onResume runs the
		// timeout check.
		this._skipTimeoutCheck = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppCommon.LogD(TAG,  "onResume");

		if(!this._skipTimeoutCheck) {
			// タイムアウトチェック
			TimeoutChecker checker = new TimeoutChecker(this, this);
			checker.execTimeoutCheck();
		}
		this._skipTimeoutCheck = false;

		// IDの記憶＆ボタンのセレクト状態
		if(AppCommon.getUserDefaults(this, AppConst.STGKEY_REMEMBER_ID,  AppConst.STGVAL_REMEMBER_ID_OFF).equals(AppConst.STGVAL_REMEMBER_ID_ON)) {
			this.btnRememberId.setSelected(true);
			String ID = AppCommon.getUserDefaults(this, AppConst.STGKEY_SAVED_ID, "");
			this.txtId.setText(ID);
		} else {
			this.btnRememberId.setSelected(false);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppCommon.LogD(TAG,  "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppCommon.LogD(TAG,  "onDestroy");
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppCommon.LogD(TAG,  "onPause");

		// キーボード閉じる
		AppCommon.hideKB(this, this.getCurrentFocus());
	}

	// 戻るボタン押下時はアプリ終了扱い
	@Override
	public void onBackPressed() {
		AppCommon.LogD(TAG,  "onBackPressed()");
		AppCommon.myFinishActivity("exit", LoginActivity.this);
	}

	// キーボードを閉じる(Bgクリック時)
	public void clickBg(View view) {
		// キーボード閉じる
		AppCommon.hideKB(this, view);
	}

	// ログインボタン押下時アクション
	public void loginButtonAction(View view) {
		// キーボード閉じる
		AppCommon.hideKB(this, view);

		// チェック実行
		_nextAction = "focusID";
		// Both fields are required and errors are shown. The ID is checked first, so with both
		// fields empty only the ID error appears, and closing it focuses the ID field.
		final Boolean required = true;
		final Boolean silent = false;
		if (!this.validateID(required, silent))
			return;
		// Updated only after the ID passes, so a password error dialog returns focus to the
		// password field.
		_nextAction = "focusPW";
		if (!this.validatePW(required, silent))
			return;

		// 入力値チェック＆ログイン実行
		callLoginCheck();
	}

	// ヘルプボタン押下時アクション
	public void helpButtonAction(View view) {
		// Opens the support contact page in an external viewer through ACTION_VIEW.
		Intent i = new Intent(Intent.ACTION_VIEW,
		Uri.parse("http://support.example/web3/user_contact"));
		startActivity(i);
	}

	// IDの記憶ボタン押下時アクション
	public void rememberIdButtonAction(View view) {
		// キーボード閉じる
		AppCommon.hideKB(this, view);
		// セレクト状態を反転
		this.btnRememberId.setSelected(!this.btnRememberId.isSelected());
	}

	// APIやメソッドからの戻り値処理はここから
	ProgressDialog progress;

	// ログイン実行 API：LoginCheck
	private void callLoginCheck() {
		// 通信中ダイアログの生成
		if ((this.progress = AppCommon.createCommMsgDlg(this)) == null) {
			// If the dialog cannot be created, no request is sent, because the loader callbacks
			// call show and dismiss on progress.
			return;
		}

		try {

			// ヘッダー生成
			JSONObject header = AppCommon.makeIFHeader(this, "");

			// パラメータ生成
			JSONObject applData = new JSONObject();
			// Credentials are sent under the applData keys gcID and passwd, next to a header built
			// by makeIFHeader.
			applData.put("gcID", this.txtId.getText().toString());
			applData.put("passwd", this.txtPw.getText().toString());

			// リクエスト生成
			JSONObject request = new JSONObject();
			request.put("applData", applData);
			request.put("header", header);

			// JSON POST実行
			// 参照：THJsonLoader.java
			THJsonLoader jsLoader = new THJsonLoader(this, this.getApplicationContext());
			jsLoader.setTimeout(AppConst.APITIMEOUT);

			// _apiName must be set before post so that callbackOnSuccess routes the reply to the
			// login branch.
			_apiName = AppConst.GWSD_LOGIN_CHECK;
			jsLoader.post(AppConst.GWSDAPI(_apiName), request.toString());

		} catch (JSONException e) {
			e.printStackTrace();
			// JSON作成に失敗したときのエラー処理
			AppCommon.showErrorMsg(getString(R.string.ErrMsg_Comm),
					getString(R.string.MsgTitle_Error), "", this);
		}
	}

	// システムメッセージ取得 API：GetSystemMsg
		private void callGetSystemMsg() {
			// 通信中ダイアログの生成
			if ((this.progress = AppCommon.createCommMsgDlg(this)) == null) {
				return;
			}

			try {
				// ヘッダー生成
				JSONObject header = AppCommon.makeIFHeader(this, "");

				// パラメータ生成
				JSONObject applData = new JSONObject();

				// リクエスト生成
				JSONObject request = new JSONObject();
				// The system message request carries an empty applData object and only the header.
				request.put("applData", applData);
				request.put("header", header);

				// JSON POST実行
				THJsonLoader jsLoader = new THJsonLoader(this,  this.getApplicationContext());
				jsLoader.setTimeout(AppConst.APITIMEOUT);

				_apiName = AppConst.GWSD_GET_SYSTEM_MSG;
				AppCommon.LogD(TAG,  request.toString());
				jsLoader.post(AppConst.GWSDAPI(_apiName), request.toString());

			} catch (JSONException e) {
				// JSON作成に失敗したときのエラー処理
				AppCommon.showErrorMsg(getString(R.string.ErrMsg_Comm),
						getString(R.string.MsgTitle_Error), "", this);
			}

		}

	// 会員ID チェック(コールバック対応)
	private Boolean validateID(Boolean required, Boolean silent) {
		// Empty input passes only when required is false; non-empty input must be ASCII letters
		// and digits only, so "ab12" passes and "ab-12" fails with ErrMsg_202.
		String val = this.txtId.getText().toString();
		int len = val.length();

		if(len == 0) {
			if(required) {
				if(!silent)
					AppCommon.showErrorMsg(getString(R.string.ErrMsg_201), //ID未入力
							getString(R.string.MsgTitle_InpErr), alertBtnListener, this);
				return false;
			}
			else {
				return true;
			}
		}

		if(!val.matches("^[0-9a-zA-Z]*$")) { //半角英数字のみ
			if(!silent)
				AppCommon.showErrorMsg(getString(R.string.ErrMsg_202), //半角英数字以外が入力されています
						getString(R.string.MsgTitle_InpErr), alertBtnListener, this);
			return false;
		}
		return true;
	}

	// パスワード チェック(コールバック対応)
	private Boolean validatePW(Boolean required, Boolean silent) {
		// Same rules as validateID, using the password messages ErrMsg_204 for empty input and
		// ErrMsg_205 for invalid characters.
		String val = this.txtPw.getText().toString();
		int len = val.length();

		if(len == 0) {
			if(required) {
				if(!silent)
					AppCommon.showErrorMsg(getString(R.string.ErrMsg_204), //パスワード未入力
							getString(R.string.MsgTitle_InpErr), alertBtnListener, this);
				return false;
			}
			else {
				return true;
			}
		}

		if(!val.matches("^[0-9a-zA-Z]*$")) { //半角英数字のみ
			if(!silent)
				AppCommon.showErrorMsg(getString(R.string.ErrMsg_205), //半角英数字以外が入力されています
						getString(R.string.MsgTitle_InpErr), alertBtnListener, this);
			return false;
		}
		return true;
	}

	// エラーダイアログのボタン押下時、該当する入力欄にフォーカスを移動
	private DialogInterface.OnClickListener alertBtnListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Focuses the field named by _nextAction; any other value leaves focus where it is.
			if (_nextAction.equals("focusID"))
				LoginActivity.this.txtId.requestFocus();
			else if (_nextAction.equals("focusPW"))
				LoginActivity.this.txtPw.requestFocus();
		}
	};

	// ######################################################################
	// API通信コールバック
	// ######################################################################
	// 通信開始前に呼ばれる
	@Override
	public void callbackOnStart() {
		AppCommon.LogD(TAG,  "callbackOnStart()");
		// progress is the dialog created by the latest callLoginCheck or callGetSystemMsg, shown
		// when the loader starts and dismissed when it finishes.
		this.progress.show();
	}

	// 通信が終了した際に呼ばれる
	@Override
	public void callbackOnFinish() {
		AppCommon.LogD(TAG,  "callbackOnFinish()");
		this.progress.dismiss();
	}

	// 成功時のコールバック
	@Override
	public void callbackOnSuccess(String response) {
		AppCommon.LogD(TAG,  "callbackOnSuccess()");
		AppCommon.LogD(TAG,  response);
		// The reply is interpreted according to the API that was posted last.
		if (_apiName.equals(AppConst.GWSD_GET_SYSTEM_MSG)) { // システムメッセージ取得
			try {
				JSONObject jsonData = new JSONObject(response);
				JSONObject headerData = jsonData.getJSONObject("header");
				AppCommon.LogD(TAG,  "returnCode=" + headerData.getString("returnCode"));
				String returnCode = headerData.getString("returnCode");
				int errCode = headerData.getInt("errCode");
				String errMsg = headerData.getString("errMsg");

				// Error replies: -999 shows the maintenance dialog, -11 the version-update prompt,
				// and any other code shows the server's errMsg.
				if (returnCode.equals(AppConst.GWSDRET_ERR)) {
					if(errCode == -999) {
						// メンテナンス時(システムが止まっている？)
						AppCommon.showM999ErrorMsg(jsonData, this);
					}
					else if(errCode != -11) {
						AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error),"", this);
					}
					else {
						AppCommon.showNeedVerUpMsg(jsonData, this);
					}
				}
				else {
					// On a non-error reply, errCode -14 shows errMsg under the caution title and
					// skips the message list.
					if (errCode == -14){
						// システムメンテナンスメッセージ 表示
						AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Caution), "", this);
						return;
					}

					JSONObject applData = jsonData.getJSONObject("applData");
					if (applData != null)
					{
						// Each maintemsg entry adds its msg followed by a newline, so entries "A"
						// and "B" produce "A\nB\n" in a single dialog; an empty array shows
						// nothing.
						JSONArray maintemsg = applData.getJSONArray("maintemsg");
						int cnt = maintemsg.length();
						if (cnt > 0) {
							String str = "";
							for(int i=0 ; i<cnt ; i++ ) {
								JSONObject o = maintemsg.getJSONObject(i);
								String tempMsg = o.getString("msg");
								str += String.format("%s\n", tempMsg);
							}

							AppCommon.showLoginMsg(str, "", this);
						}
					}
				}

			} catch (JSONException e) {
				//**** JSON解析エラー時の処理 ****
				AppCommon.showErrorMsg(getString(R.string.ErrMsg_ResponseData), getString(R.string.MsgTitle_Error), "", this);
			}
		}
		else if (_apiName.equals(AppConst.GWSD_LOGIN_CHECK)) { // ログイン実行
			try {
				JSONObject jsonData = new JSONObject(response);
				JSONObject headerData = jsonData.getJSONObject("header");
				AppCommon.LogD(TAG,  "returnCode=" + headerData.getString("returnCode"));
				String returnCode = headerData.getString("returnCode");
				int errCode = headerData.getInt("errCode");
				String errMsg = headerData.getString("errMsg");

				if (returnCode.equals(AppConst.GWSDRET_ERR)) {
					// 認証エラー(再入力)
					if(-105 <= errCode && errCode <= -101) {
						//**** ID認証エラーのときの処理 ここから ****
						AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_LoginErr), "", this);
						//**** エラーのときの処理 ここまで ****
					}
					else if(errCode == -999) {
						// メンテナンス時(システムが止まっている？)
						AppCommon.showM999ErrorMsg(jsonData, this);
					}
					else if(errCode != -11) {
						AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error),"", this);
					}
					else {
						AppCommon.showNeedVerUpMsg(jsonData, this);
					}
				}
				else {
					// Reached for any return code other than the error code, including warnings.
					JSONObject applData = jsonData.getJSONObject("applData");

						/** グローバル変数の初期化とセーブ **/
						String gcID = txtId.getText().toString();
						// The stored ID is read from the input field, not taken from the reply.
						GV.storeLoginInfo(gcID, applData,errCode, this);

						// ID記憶ボタンの処理
						if (this.btnRememberId.isSelected()) {
							AppCommon.writeUserDefaults(this, AppConst.STGVAL_REMEMBER_ID_ON, AppConst.STGKEY_REMEMBER_ID);// ID記憶ボタン
							AppCommon.writeUserDefaults(this, txtId.getText().toString(), AppConst.STGKEY_SAVED_ID);// IDを保存
						} else {
							AppCommon.writeUserDefaults(this, AppConst.STGVAL_REMEMBER_ID_OFF, AppConst.STGKEY_REMEMBER_ID);// ID記憶ボタン
							AppCommon.writeUserDefaults(this, "", AppConst.STGKEY_SAVED_ID);// IDを保存（空にする）
						}

						//*** 時間外注文可能メッセージ のセット ***
						if (returnCode.equals(AppConst.GWSDRET_WARN) && (errCode == -6 || errCode == -10)) {
							GV.setOrderTimeMsg(errMsg, this);
						}
						else {
							GV.setOrderTimeMsg("", this);
						}

						/** 初回利用Flag（applData.syokai)の値で次の画面を判定 **/
						if(applData.getInt("syokai") == 1) {
							// 初回なので、初期設定画面へ
							AppCommon.LogD(TAG,  "初回利用");

							// syokai equal to 1 sends the user to start-number setup; any other
							// value goes to the menu.
							AppCommon.myFinishActivity("inp_startno", this);
						}
						else {
							// 無条件にこの画面へ
							AppCommon.LogD(TAG,  "登録済み");
							AppCommon.myFinishActivity("menu_auto",this);
						}
				}
			} catch (JSONException e) {
				AppCommon.showErrorMsg(getString(R.string.ErrMsg_ResponseData),
						getString(R.string.MsgTitle_Error), "", this);
			}
		}
	}

	// 失敗時のコールバック
	@Override
	public void callbackOnFailure(Throwable error, String errorResponse) {
		// Logs whether the host could not be resolved, then shows a message that getCommErrorMsgId
		// picks from the error type.
		if (error instanceof UnknownHostException) {
			AppCommon.LogD(TAG,  "存在しないサイトを指定しました");
		} else {
			AppCommon.LogD(TAG,  "エラーが起こりました");
		}
		AppCommon.LogD(TAG,  error.toString());

		AppCommon.LogD(TAG,  "callbackOnFailure()");
		AppCommon.showCommErrorMsg(getString(AppCommon.getCommErrorMsgId(error)),getString(R.string.MsgTitle_Error), "", this);
	}

	// オプションメニューは表示しない
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	// タイムアウトチェック実行後のコールバック処理
	// ※必ず定義が必要
	@Override
	public void timeoutCheckOnSuccess() {
	}

}
