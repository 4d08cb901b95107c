/*
 * Numeric keypad screen for editing an order count of up to three digits, starting from the value
 * the launching intent passes in the extra "inpSu". The digit, clear and delete buttons edit the
 * string inpSu and copy it into lblSu. While _suuFirst is true the passed-in value counts as
 * untouched and shows in grey, so the first digit replaces it instead of being appended. Submit
 * requires a non-empty string, drops leading zeros and writes the result back onto the same intent
 * before finishing with "submit"; back and close finish with "cancel". Skins and guide-voice
 * players are set up on each resume, and the players are released on pause.
 */
package jp.or.tellalia.gcsporderapp;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Hashtable;

public class InputSuuActivity extends Activity implements TimeoutCheckerDelegate {

	/**
	 * Maximum number of digits numButtonAction accepts; with 3, the largest count that can be
	 * typed is 999.
	 */
	final static int cMaxColSu = 3;
	final String TAG = "InputSuu";

	private ImageButton btn1;
	private ImageButton btn2;
	private ImageButton btn3;
	private ImageButton btn4;
	private ImageButton btn5;
	private ImageButton btn6;
	private ImageButton btn7;
	private ImageButton btn8;
	private ImageButton btn9;
	private ImageButton btn0;
	private ImageButton btnClear;
	private ImageButton btnDel;
	private ImageButton btnSubmit;
	private ImageView ivwBtnBox;
	private TextView lblSu;
	private String inpSu;
	/**
	 * True while lblSu still shows the value received from the intent; the first digit press
	 * empties inpSu before appending, and onResume paints the label grey while it stays true.
	 */
	Boolean _suuFirst;
	private Boolean _skipTimeoutCheck; // タイムアウト判定省略

	private Boolean _bPlayGuideVoice = true;
	private Hashtable<String, MediaPlayer> _players = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppCommon.LogD(TAG, "onCreate");
		setContentView(R.layout.activity_input_suu);
		this.btn1 = (ImageButton) findViewById(R.id.btn1);
		this.btn2 = (ImageButton) findViewById(R.id.btn2);
		this.btn3 = (ImageButton) findViewById(R.id.btn3);
		this.btn4 = (ImageButton) findViewById(R.id.btn4);
		this.btn5 = (ImageButton) findViewById(R.id.btn5);
		this.btn6 = (ImageButton) findViewById(R.id.btn6);
		this.btn7 = (ImageButton) findViewById(R.id.btn7);
		this.btn8 = (ImageButton) findViewById(R.id.btn8);
		this.btn9 = (ImageButton) findViewById(R.id.btn9);
		this.btn0 = (ImageButton) findViewById(R.id.btn0);
		this.btnClear = (ImageButton) findViewById(R.id.btnClear);
		this.btnDel = (ImageButton) findViewById(R.id.btnDel);
		this.btnSubmit = (ImageButton) findViewById(R.id.btnSubmit);

		this.ivwBtnBox = (ImageView) findViewById(R.id.ivwBtnBox);

		this.lblSu = (TextView) findViewById(R.id.lblSu);
		// The starting count comes from the caller, and submitButtonAction sends the result back
		// under this same key.
		this.inpSu = this.getIntent().getStringExtra("inpSu");
		// Both flags start true: the first onResume skips the timeout check because the screen has
		// just opened, and the incoming value counts as not yet edited.
		this._suuFirst = this._skipTimeoutCheck = true;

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

	// 状態の保存
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		AppCommon.LogD(TAG, "onSaveInstanceState");
		GV.saveState(this);

		// Saving inpSu and _suuFirst lets onRestoreInstanceState rebuild both the typed count and
		// its grey or black display after the activity is recreated.
		outState.putString("inpSu", this.inpSu);
		outState.putBoolean("_suuFirst", this._suuFirst);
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

		this.inpSu = savedInstanceState.getString("inpSu");
		this._suuFirst = savedInstanceState.getBoolean("_suuFirst", true);
		// A recreated screen is treated as a return from the background, so the next onResume runs
		// the timeout check instead of skipping it.
		this._skipTimeoutCheck = false;

		String next = AppCommon.getNextAction(this);
		if (!next.isEmpty()) {
			AppCommon.myFinishActivity(next, InputSuuActivity.this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The check is skipped only on the resume straight after onCreate; setting the flag to
		// false afterwards makes every later resume run it.
		if(!this._skipTimeoutCheck) {
			// タイムアウトチェック
			TimeoutChecker checker = new TimeoutChecker(this, this);
			checker.execTimeoutCheck();
		}
		this._skipTimeoutCheck = false;

		// Skin drawables are applied again on every resume, not only at creation.
		setupView(); // 画面初期化

		// 注文数
		this.lblSu.setText(this.inpSu);
		if (this._suuFirst) {
			this.lblSu.setTextColor(Color.parseColor("#999999"));
		}
		else {
			this.lblSu.setTextColor(Color.parseColor("#000000"));
		}

		// 音声ガイド
		this._bPlayGuideVoice = AppCommon.getUserDefaults(this, AppConst.STGKEY_VOICE, AppConst.STGVAL_VOICE_ON).equals(AppConst.STGVAL_VOICE_ON);
		if (this._bPlayGuideVoice)
		{
			this._players = AppCommon.setupTapSound(this, "guidevoice_list.json");
		}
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

		// Release is guarded by the same flag because _players is filled only when the voice guide
		// was on at the last resume.
		if (this._bPlayGuideVoice)
		{
			AppCommon.releaseTapSound(this._players);
		}
	}

	// 戻るボタン押下時はキャンセル扱い
	@Override
	public void onBackPressed() {
		AppCommon.LogD(TAG, "onBackPressed()");
		AppCommon.myFinishActivity("cancel", InputSuuActivity.this);
	}

	// タイムアウトチェック実行後のコールバック処理
	// ※必ず定義が必要
	@Override
	public void timeoutCheckOnSuccess() {
	}

	// ######################################################################
	// private method
	// ######################################################################
	// 初期化
	private void setupView() {
		// Each button gets a skinned drawable with the shared corner radius from dimens; if one
		// lookup throws NotFoundException, that button and the ones after it keep their layout
		// images.
		Resources r = getResources();

		try {
			// 背景と番号ボタン
			ivwBtnBox.setImageDrawable(AppCommon.getSkinBitmap(r, "dent_bg_input"));
			float cornerRadius = r.getDimension(R.dimen.Dent_btnCorner);
			btn1.setImageDrawable(AppCommon.getSkinStates(r, "dent_num_1", cornerRadius));
			btn2.setImageDrawable(AppCommon.getSkinStates(r, "dent_num_2", cornerRadius));
			btn3.setImageDrawable(AppCommon.getSkinStates(r, "dent_num_3", cornerRadius));
			btn4.setImageDrawable(AppCommon.getSkinStates(r, "dent_num_4", cornerRadius));
			btn5.setImageDrawable(AppCommon.getSkinStates(r, "dent_num_5", cornerRadius));
			btn6.setImageDrawable(AppCommon.getSkinStates(r, "dent_num_6", cornerRadius));
			btn7.setImageDrawable(AppCommon.getSkinStates(r, "dent_num_7", cornerRadius));
			btn8.setImageDrawable(AppCommon.getSkinStates(r, "dent_num_8", cornerRadius));
			btn9.setImageDrawable(AppCommon.getSkinStates(r, "dent_num_9", cornerRadius));
			btn0.setImageDrawable(AppCommon.getSkinStates(r, "dent_num_0", cornerRadius));
			btnClear.setImageDrawable(AppCommon.getSkinStates(r, "dent_num_clear", cornerRadius));
			btnDel.setImageDrawable(AppCommon.getSkinStates(r, "dent_num_delete", cornerRadius));
			btnSubmit.setImageDrawable(AppCommon.getSkinStates(r, "dent_btn_submit", cornerRadius));
		} catch (Resources.NotFoundException e) {
		}
	}

	// 個数の妥当性チェック
	private Boolean validateSuu() {
		// Only emptiness is tested: the buttons allow nothing but digits and at most cMaxColSu of
		// them, so "" after Clear or after deleting every digit is the only state rejected here.
		if (this.inpSu.length() == 0) {
			String errMsg = getString(R.string.ErrMsg_901);
			AppCommon.showErrorMsg(errMsg,
					getString(R.string.MsgTitle_InpErr),
					"", InputSuuActivity.this);
			return false;
		}
		return true;
	}

	// 閉じるボタン押下時のアクション
	public void closeButtonAction(View view) {
		AppCommon.myFinishActivity("cancel", InputSuuActivity.this);
	}

	// 番号ボタン押下時のアクション
	public void numButtonAction(View view) {
		// The digit is taken from the pressed view's tag, so each number button must carry its
		// digit as its tag.
		String num = view.getTag().toString();
		// On the first press the incoming value is discarded: with "5" passed in, pressing 2 gives
		// "2", not "52".
		if (this._suuFirst) {
			this.inpSu = "";
			this._suuFirst = false;
		}
		// Presses beyond the limit are ignored and play no sound: with "123" typed, pressing 4
		// leaves "123".
		if (this.inpSu.length() < InputSuuActivity.cMaxColSu) {
			this.inpSu = this.inpSu.concat(num);
			this.lblSu.setText(this.inpSu);
			this.lblSu.setTextColor(Color.parseColor("#000000"));

			if (this._bPlayGuideVoice)
			{
				// The sound key is built from the digit, e.g. "key_7" for the 7 button.
				AppCommon.playTapSound(String.format("key_%s", num), this._players);
			}
		}
	}

	// C：クリアボタン押下時のアクション
	public void clearButtonAction(View view) {
		this.inpSu = "";
		this.lblSu.setText(this.inpSu);
		this.lblSu.setTextColor(Color.parseColor("#000000"));
		// Clearing leaves an empty black label and ends the first-press state, so a submit is
		// rejected until a digit is typed.
		this._suuFirst = false;
	}

	// E：削除ボタン押下時のアクション
	public void delButtonAction(View view) {
		int len = this.inpSu.length();
		if (len > 0) {
			this.inpSu = this.inpSu.substring(0, len - 1);
			this.lblSu.setText(this.inpSu);
			this.lblSu.setTextColor(Color.parseColor("#000000"));
		}
		// Delete also ends the first-press state even when nothing was removed: with "12" passed
		// in and untouched, Delete gives "1" and the next digit is appended to it.
		this._suuFirst = false;
	}

	// 決定ボタン押下時
	public void submitButtonAction(View view) {
		if (!this.validateSuu())
			return;

		try {
			// Parsing and reformatting drops leading zeros, so "007" becomes "7" and "000" becomes
			// "0"; if parsing fails, inpSu is sent exactly as typed.
			this.inpSu = String.format("%d", Integer.parseInt(this.inpSu, 10));
		}
		catch (NumberFormatException ex) {
		}

		// The count is written onto this activity's own launching intent, under the same key it
		// was read from in onCreate.
		Intent it = this.getIntent();
		it.putExtra("inpSu", this.inpSu);
		AppCommon.myFinishActivity("submit", InputSuuActivity.this);
	}
}
