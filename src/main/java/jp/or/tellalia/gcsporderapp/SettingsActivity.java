/*
 * The settings menu screen: it shows the guide-voice checkbox from stored user settings, opens the
 * password, e-mail, mail-option and skin screens for a result, and sends the user back to the top
 * menu. A _skipTimeoutCheck flag decides in onResume whether a TimeoutChecker runs. onCreate and
 * onActivityResult set it true, so the first resume and the resume after a sub-screen returns skip
 * the check, and every resume clears it again. When a sub-screen returns OK, the "nextAction"
 * shared preference decides whether this screen passes the result up and finishes, or clears the
 * key and stays.
 */
package jp.or.tellalia.gcsporderapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

/**
 * The TimeoutCheckerDelegate success callback is empty, so a passed timeout check leaves this
 * screen as it is.
 */
public class SettingsActivity extends Activity implements TimeoutCheckerDelegate {
    final String TAG = "Settings";
    // ------------------------------------------------------------
    private Boolean _skipTimeoutCheck;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // ------------------------------------------------------------
        _skipTimeoutCheck = true;
    }
    
    /** onStart */
    @Override
    protected void onStart(){
        super.onStart();
        AppCommon.LogD(TAG, "onStart");
        // ------------------------------------------------------------
    }
    
    /** onRestart */
    @Override
    protected void onRestart(){
    	super.onRestart();
    	AppCommon.LogD(TAG, "onRestart");
    	// ------------------------------------------------------------
    }
    
    // データを退避
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		AppCommon.LogD(TAG, "onSaveInstanceState");
		// Only global state is saved, through GV. Nothing is put in outState, because this screen
		// has no input of its own to keep.
		GV.saveState(this);
	}
    
    // 退避していたデータを復旧
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		AppCommon.LogD(TAG, "onRestoreInstanceState");
		GV.restoreState(this);
		// ------------------------------------------------------------
		// 別画面でエラー発生したときに強制遷移
		_skipTimeoutCheck = false;
		// The flag was cleared just above, so the onResume after a restore runs the timeout check.
		// Any stored next action other than "settings" or "cancel" makes this screen finish toward
		// it at once. For example, "menu_reload" calls myFinishActivity("menu_reload"), while an
		// empty value keeps the user here.
		String nextAction = AppCommon.getNextAction(this);
		if( !nextAction.isEmpty() && !"settings".equals(nextAction) && !"cancel".equals(nextAction) ){
			AppCommon.LogD(TAG, String.format("強制画面遷移:%s", nextAction));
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
        // The flag is reset after every resume, so a later resume, such as one after the browser
        // page, runs the check unless onActivityResult sets the flag first.
        _skipTimeoutCheck = false;
        // ------------------------------------------------------------
        CheckBox cbox = (CheckBox)findViewById(R.id.StgChgGuideVoice);
        // With no stored value the default is voice-on. The box is checked only when the stored
        // value equals STGVAL_VOICE_ON, so any other value shows it unchecked.
        String v = AppCommon.getUserDefaults(this, AppConst.STGKEY_VOICE, AppConst.STGVAL_VOICE_ON);
        cbox.setChecked(v.equals(AppConst.STGVAL_VOICE_ON));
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
    }
    
    // --------------------------------------------------
    // 戻るボタンはトップに戻る
    @Override
    public void onBackPressed() {
    	AppCommon.LogD(TAG, "onBackPressed()");
    	// Back and the close button take the same exit, finishing with "menu_reload".
    	AppCommon.myFinishActivity("menu_reload", this);
    }
    
    // ------------------------------------------------------------
    // 他のActivityから戻ってきた時
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // タイムアウトチェックを抜ける
    	_skipTimeoutCheck = true;
    	// -----
    	AppCommon.LogD(TAG, "onActivityResult");
		// A result other than OK leaves the preference untouched and keeps this screen open.
		if (resultCode == RESULT_OK) {
			// 次回アクション設定をチェック
			SharedPreferences prefs = getSharedPreferences("nextAction", MODE_PRIVATE);
			String nextAction = prefs.getString("nextAction", "");
			// "settings" and "cancel" mean the sub-screen wants to come back here, so the key is
			// cleared and later resumes do not act on it. Any other value, even an empty one, is
			// passed up with setResult and this screen finishes.
			if( ! "settings".equals(nextAction) && ! "cancel".equals(nextAction) ){
				// 下位メニューからの指定があればそっちへ
				setResult(resultCode, data);
		    	finish();
			}else{
				// 自分のActivityの中でループをするので消去
				SharedPreferences.Editor editor = prefs.edit();
				editor.clear();
				editor.commit();
			}
		}
	}

    // ------------------------------------------------------------
    public void chgPwButtonAction(View v){
    	Intent intent = new Intent(this, StgChgPwActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		// The button's view id serves as the request code. onActivityResult does not look at
		// requestCode, so every sub-screen is handled the same way.
		startActivityForResult(intent, R.id.StgChgPw);
    }
    public void chgEMailButtonAction(View v){
    	Intent intent = new Intent(this, StgChgEMailActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivityForResult(intent, R.id.StgChgEMail);
    }
    public void chgMailOptButtonAction(View v){
    	Intent intent = new Intent(this, StgChgMailOptActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivityForResult(intent, R.id.StgChgMailOpt);
    }
    public void guideVoiceSwitchAction(View v){
    	// 設定ファイルに保存
    	CheckBox cbox = (CheckBox)v;
    	String v2 = AppConst.STGVAL_VOICE_OFF;
    	if(cbox.isChecked()) v2 = AppConst.STGVAL_VOICE_ON;
    	// The choice is stored on every tap, and onResume reads the same key back, so the box
    	// always shows the saved value.
    	AppCommon.writeUserDefaults(this, v2, AppConst.STGKEY_VOICE);
    }
    public void chgSkinButtonAction(View v){
    	Intent intent = new Intent(this, StgChgSkinActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivityForResult(intent, R.id.StgChgSkin);
    }
    /**
     * The page opens with startActivity, not for a result. No onActivityResult follows, so the
     * resume after coming back runs the timeout check.
     */
    public void helpButtonAction(View v){
		// 外部ブラウザで問い合わせページを開く
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example/web3/user_contact")));
    }
    
    // ------------------------------------------------------------
    public void closeButtonAction(View v){
    	AppCommon.myFinishActivity("menu_reload", this);
    }

    // ------------------------------------------------------------
    // ▼ TimeoutCheckerDelegate
    @Override
    public void timeoutCheckOnSuccess(){};
    // ▲ TimeoutCheckerDelegate
}
