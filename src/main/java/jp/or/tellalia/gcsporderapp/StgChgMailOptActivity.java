/*
 * Shows a single-choice list of mail option values and sends the chosen value to the gateway API.
 * onCreate seeds curVal from the stored mail detail. Each onResume rebuilds listItems from a JSON
 * string resource, marks the entry whose id equals curVal, records its index in curSel and rebinds
 * the adapter. Row clicks move the mark and update curVal; the submit button asks for
 * confirmation, then callChangeMailOpt posts through THJsonLoader, which reports back through the
 * callbackOn* methods, where the new value is stored via GV or the error is routed by errCode.
 */
package jp.or.tellalia.gcsporderapp;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StgChgMailOptActivity extends ListActivity implements
		THJsonLoaderDelegate, TimeoutCheckerDelegate,
		AdapterView.OnItemClickListener {

	final String TAG = "StgChgMailOpt";
	
	ProgressDialog progress;
	
	/**
	 * Set just before each post so callbackOnSuccess can tell which request a response belongs to;
	 * only GWSD_CHANGE_MAIL_OPT is handled there.
	 */
	protected String _apiName;
	/**
	 * True only between onCreate and the first onResume, so the first display skips
	 * TimeoutChecker; onResume clears it, and onRestoreInstanceState also sets it false, so every
	 * later resume runs the check.
	 */
	private Boolean _skipTimeoutCheck;
	
	private ListView tvwList;
	/**
	 * Rows built in onResume from the resource; each holds a string "id" and a boolean "selected"
	 * that onResume and onItemClick set.
	 */
	private ArrayList<JSONObject> listItems;
	private String curVal;				// 変更後のモード値
	private int curSel = -1;			// 選択中の位置(0-)
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppCommon.LogD(TAG,"onCreate");
		setContentView(R.layout.activity_stg_chg_mailopt);
		
		tvwList = this.getListView();
		
		// The stored mail detail as decimal text, e.g. 2 becomes "2", so it can be compared with
		// the string "id" fields of the list entries and sent as-is.
		curVal = String.format("%d", GV.getMailDetail());
		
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
		_skipTimeoutCheck = false;
		
		int i;
		// Rebuilt on every resume from the resource, so the marked row always follows curVal;
		// after a restore, onRestoreInstanceState has already put back curVal before this runs.
		listItems = new ArrayList<JSONObject>();
		try {
			JSONArray defList = new JSONArray(getString(R.string.Stg_MailOpt_SelList_JSON));
			for ( i=0; i<defList.length(); i++ ) {
				JSONObject obj = defList.getJSONObject(i);
				// Example: with curVal "1" and entries whose ids are "0" and "1", entry 1 gets
				// selected true, entry 0 gets false, and curSel becomes 1.
				Boolean sel = obj.getString("id").equals(curVal);
				obj.put("selected", sel);
				listItems.add(obj);
				if (sel) {
					curSel = i;
				}
			}
		} catch (JSONException e) {}
		setupView();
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
	}

	/**
	 * 再表示する必要がある時に呼ばれる
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		AppCommon.LogD(TAG,"onSaveInstanceState");
		
		GV.saveState(this);
		
		// Saving both lets a recreated screen mark the same row, including a choice the user
		// clicked but has not submitted yet.
		outState.putString("curVal", curVal);
		outState.putInt("curSel", curSel);
	}

	/**
	 * 再表示する時に呼ばれる
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		AppCommon.LogD(TAG,"onRestoreInstanceState");
		
		GV.restoreState(this);
		
		// インスタンス変数の復元
		curVal = savedInstanceState.getString("curVal");
		curSel = savedInstanceState.getInt("curSel", -1);
		
		// 画面が再表示された時は、タイムアウト判定処理を行う
		_skipTimeoutCheck = false;
		
		// 次に行うべきアクションをチェック
		String nextAction = AppCommon.getNextAction(this);
		// A non-empty pending action means this screen should not stay; it finishes passing that
		// action on.
		if ( !nextAction.isEmpty() ) {
			AppCommon.myFinishActivity(nextAction,this);	// 次アクションがある場合は終了
			return;
		}
	}

	/**
	 * BACKボタン 
	 */
	@Override
    public void onBackPressed() {
		AppCommon.LogD(TAG,"onBackPressed()");
        // Back behaves like the close button, finishing with "cancel" and sending nothing.
        AppCommon.myFinishActivity("cancel",this);
    }
	
	/**
	 * メールオプション変更リクエスト送信
	 */
	private void callChangeMailOpt() {
		
		// 通信エラーメッセージ(エラー時はダイアログを出力する)
		if ( ( progress = AppCommon.createCommMsgDlg(this) ) == null ) {
			return;
		}
		
		try{
			JSONObject header = AppCommon.makeIFHeader(this,"");

			JSONObject applData = new JSONObject();
			applData.put("gcID", GV.getGCID());
			applData.put("lastLogin", GV.getLastLogin());
			// The value last clicked in the list, or the starting value from GV when no row was
			// clicked.
			applData.put("mailDetail", curVal);
			
			JSONObject mainParam = new JSONObject();
			mainParam.put("applData", applData);
			mainParam.put("header", header);
			
			THJsonLoader loader = new THJsonLoader(this,this.getApplicationContext());
			loader.setTimeout(AppConst.APITIMEOUT);
			this._apiName = AppConst.GWSD_CHANGE_MAIL_OPT;
			loader.post(AppConst.GWSDAPI(_apiName),mainParam.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
	        AppCommon.showErrorMsg(getString(R.string.ErrMsg_Comm),
	        		getString(R.string.MsgTitle_Error), "", this);
		}
	}

	/**
	 * 設定ＯＫのボタンのアクション
	 * @param v View
	 */
	public void submitButtonAction(View v) {
		// 変更していいか確認する
		AppCommon.showStdAlertYesNo(
				getString(R.string.Stg_MailOpt_Confirm),"",
				alertSubmitListener,this);
	}

	/**
	 * ダイアログ（サブミット確認）のＯＫボタンアクション
	 */
	private final DialogInterface.OnClickListener alertSubmitListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// The request is sent only from this confirmation handler, never directly from the
			// submit button.
			callChangeMailOpt();
		}
	};
	
	/**
	 * 閉じるボタンのアクション
	 * @param v View
	 */
	public void closeButtonAction(View v) {
        AppCommon.myFinishActivity("cancel",this);
	}
	
	/**
	 * 画面部品初期化
	 */
	private void setupView() {
		
		tvwList.setOnItemClickListener(this);
		tvwList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		SingleSelectListAdapter mListAdapter = new SingleSelectListAdapter(
				this.getApplicationContext(),listItems);
        setListAdapter(mListAdapter);
	}
	
	/**
	 * リスト行クリックのアクション
	 * @param parent AdapterView<?>
	 * @param view View
	 * @param position int
	 * @param id long
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AppCommon.LogD(TAG,String.format("onItemClick:%d,%d",position,id));
		try{
			ImageView ivwCheck = (ImageView) view.findViewById(R.id.ivwCheck);

			// The clicked row's object is marked selected and its id becomes curVal, so the next
			// submit sends this value.
			JSONObject obj = (JSONObject) parent.getItemAtPosition(position);
			obj.put("selected", true);
			curVal = obj.getString("id");
			ivwCheck.setVisibility(View.VISIBLE);
			
			// 前回選択があった場合は選択済み表示を消す
			if (curSel >= 0 && curSel != position) {
				// Clears the check mark and the "selected" flag of the previously chosen row, so
				// only one row is marked before curSel moves to the clicked position.
				// 子ビューの番号は表示中の先頭行からの位置。画面外なら表示し直す時にアダプタが消す
				View oldView = parent.getChildAt(curSel - parent.getFirstVisiblePosition());
				if (oldView != null) {
					ImageView ivwCheckOld = (ImageView)oldView.findViewById(R.id.ivwCheck);
					ivwCheckOld.setVisibility(View.INVISIBLE);
				}
				JSONObject objOld = (JSONObject) parent.getItemAtPosition(curSel);
				objOld.put("selected", false);
			}
			// Recorded after the old row is cleared, so the next click knows which row to unmark.
			curSel = position;
					
		} catch (JSONException e) {}
	}
	
	/**
	 * リクエスト開始時コールバック
	 */
	public void callbackOnStart() {
		AppCommon.LogD(TAG,"callbackOnStart()");
		// progress is assigned in callChangeMailOpt before the post, which is why it is set when
		// the loader calls back.
		this.progress.show();
	}

	/**
	 * リクエスト終了時コールバック
	 */
	public void callbackOnFinish() {
		AppCommon.LogD(TAG,"callbackOnFinish()");
		this.progress.dismiss();
	}

	/**
	 * リクエスト成功時コールバック
	 * @param response String 
	 */
	public void callbackOnSuccess(String response) {
		AppCommon.LogD(TAG,"callbackOnSuccess()");
		AppCommon.LogD(TAG,response);
		
		if ( _apiName.equals(AppConst.GWSD_CHANGE_MAIL_OPT) ) {
			
			// レスポンスを解析する
			try{
				JSONObject joMain = new JSONObject(response);
				JSONObject joHeader = joMain.getJSONObject("header");
	        	AppCommon.LogD(TAG, "returnCode=" + joHeader.getString("returnCode"));

				String returnCode = joHeader.getString("returnCode");
				int errCode = joHeader.getInt("errCode");
				String errMsg = joHeader.getString("errMsg");

				// Error routing: -999 finishes with "login_comm", -11 shows the update prompt, and
				// any other code shows the server's errMsg with next action "login".
				if ( returnCode.equals(AppConst.GWSDRET_ERR) ) {
					if ( errCode == -999 ) {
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
					JSONObject joAppl = joMain.getJSONObject("applData");
					
					// 変更後の値を格納
					try {
						// mailDetail arrives as text and is parsed base 10, e.g. "3" is stored as
						// 3; a non-numeric value shows the response-data error and returns before
						// the completion alert.
						int iMailDetail = Integer.parseInt(joAppl.getString("mailDetail"),10);
						GV.setMailDetail(iMailDetail,this);
					} catch (NumberFormatException e) {
				        AppCommon.showCommErrorMsg(getString(R.string.ErrMsg_ResponseData),
				        		getString(R.string.MsgTitle_Error),"login",this);
				        return;
					}

					// 完了の表示を行う
					AppCommon.showStdAlert(
							getString(R.string.Stg_MailOpt_Done),"","settings",this);					
				}
				
			} catch (JSONException e) {
				// Reached on malformed JSON or a missing header/applData key, including a missing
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

        // The message resource is chosen from the exception type; the response body is only logged
        // implicitly through ex.
        AppCommon.showCommErrorMsg(getString(AppCommon.getCommErrorMsgId(ex)),
        		getString(R.string.MsgTitle_Error),"login",this);
	}

	/**
	 * タイムアウト判定後コールバック
	 */
	@Override
	public void timeoutCheckOnSuccess() {
	}

}
