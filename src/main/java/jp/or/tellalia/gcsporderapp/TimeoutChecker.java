/*
 * Asks the server whether the logged-in session has timed out and acts on the answer. A normal
 * reply calls the delegate's timeoutCheckOnSuccess. An error reply or failed request shows a
 * message, except code -999, which finishes the activity with login_comm. With no last-login
 * value, success is reported at once and no request is sent. The request goes through a
 * THJsonLoader whose callbacks come back to this object, and the progress dialog made beforehand
 * is shown on start and dismissed on finish.
 */
package jp.or.tellalia.gcsporderapp;

import android.app.Activity;
import android.app.ProgressDialog;

import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeoutChecker implements THJsonLoaderDelegate {
	final String TAG = "TimeoutChecker";
	private THJsonLoader loader;
	private ProgressDialog progress;
	private TimeoutCheckerDelegate delegate;
	private Activity activity;

	public TimeoutChecker(TimeoutCheckerDelegate delegate, Activity activity) {
		this.delegate = delegate;
		this.activity = activity;
	}

	public void execTimeoutCheck() {
		if (!"".equals(GV.getLastLogin())) {
			// progress must be set before post, since callbackOnStart and callbackOnFinish call it
			// directly.
			progress = AppCommon.createCommMsgDlg(activity);
			// ダイアログが生成できなければ、そのまま終了する。
			if (progress == null)
				return;

			JSONObject jsonPost;
			try {
				JSONObject header = AppCommon.makeIFHeader(activity, "");
				JSONObject applData = new JSONObject();
				applData.put("gcID", GV.getGCID());
				applData.put("lastLogin", GV.getLastLogin());
				// applDataとheaderをルートへぶら下げたJSONObjectを生成
				jsonPost = new JSONObject();
				jsonPost.put("applData", applData);
				jsonPost.put("header", header);
				// 通信
				loader = new THJsonLoader(this, activity.getApplicationContext());
				loader.setTimeout(AppConst.APITIMEOUT);
				loader.post(AppConst.GWSDAPI(AppConst.GWSD_TIMEOUT_CHECK), jsonPost.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				AppCommon.showCommErrorMsg(activity.getString(R.string.ErrMsg_ResponseData),
						activity.getString(R.string.MsgTitle_Error), "login", activity);
			}
		} else {
			// ログイン前はタイムアウトチェックなし
			delegate.timeoutCheckOnSuccess();
		}
	}

	@Override
	public void callbackOnStart() {
		AppCommon.LogD(TAG, "callbackOnStart()");
		this.progress.show();
	}

	@Override
	public void callbackOnFinish() {
		AppCommon.LogD(TAG, "callbackOnFinish()");
		this.progress.dismiss();
	}

	@Override
	public void callbackOnSuccess(String content) {
		AppCommon.LogD(TAG, "callbackOnSuccess()");
		AppCommon.LogD(TAG, content);
		String nextAction = "";
		// 受け取ったレスポンスデータをJSONオブジェクトに変換
		try {
			JSONObject json = new JSONObject(content);

			JSONObject jobj = json.getJSONObject("header");
			AppCommon.LogD(TAG, "returnCode=" + jobj.getString("returnCode"));
			String returnCode = jobj.getString("returnCode");
			// errCode and errMsg are read even for a success reply; a reply missing either one
			// throws and is treated as malformed.
			int errCode = jobj.getInt("errCode");
			String errMsg = jobj.getString("errMsg");

			// Any return code other than the error code counts as success.
			if (returnCode.equals(AppConst.GWSDRET_ERR)) {
				// APIとしてエラー
				switch (errCode) {
				case -11:	// エラーコード：-11（バージョン情報不正）
					AppCommon.showNeedVerUpMsg(json, this.activity);
					break;
				case -2:	// エラーコード：-2（要ログイン）
					// エラーメッセージ表示　⇒　ログイン画面へ。
					nextAction = "login_comm";
					AppCommon.showErrorMsg(errMsg,
							activity.getString(R.string.MsgTitle_Error),
							nextAction, this.activity);
					break;
				// -999 finishes with login_comm straight away, showing no message.
				case -999:	// エラーコード：-999
					nextAction = "login_comm";
					AppCommon.myFinishActivity(nextAction, this.activity);
					break;
				// Other error codes show the server's message and then use the login action.
				default:
					AppCommon.showErrorMsg(errMsg,
						activity.getString(R.string.MsgTitle_Error),
						"login", this.activity);
				}

			} else {
				// タイムアウトチェック継続へ
				delegate.timeoutCheckOnSuccess();
			}
		} catch (JSONException e) {
			// レスポンスのフォーマットが想定外
			AppCommon.showCommErrorMsg(
					activity.getString(R.string.ErrMsg_ResponseData),
					activity.getString(R.string.MsgTitle_Error),
					"login", this.activity);
		}
	}

	@Override
	public void callbackOnFailure(Throwable error, String content) {
		// Both branches only log; the user sees a message chosen by getCommErrorMsgId from the
		// error.
		if (error instanceof UnknownHostException) {
			AppCommon.LogD(TAG, "存在しないサイトを指定しました");
		} else {
			AppCommon.LogD(TAG, "エラーが起こりました");
		}
		
		AppCommon.LogD(TAG, error.toString());
		AppCommon.LogD(TAG, "callbackOnFailure()");
		AppCommon.showCommErrorMsg(
				activity.getString(AppCommon.getCommErrorMsgId(error)),
				activity.getString(R.string.MsgTitle_Error),
				"login", this.activity);
	}
}
