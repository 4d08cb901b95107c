/*
 * Runs a keypad screen where the user types two numeric fields, a first field sent as "catno" (up
 * to 6 digits) and a second sent as "suu" (up to 2 digits, defaulting to "1"), and submits them as
 * one JSON request. The keypad handlers edit whichever slot of the parallel
 * _inpVal/_lblInpVal/_maxCol arrays the _focus1 flag selects, and submitButtonAction validates
 * both slots before callGetOrderItem posts through THJsonLoader. The loader reports back through
 * the callbackOn* methods, which branch on the header's returnCode and errCode to show messages,
 * ask an age question or reset the inputs. While resumed, a two-label ticker cycles through the
 * selected catalog entry's "osusumeData" array using chained TranslateAnimations. onResume
 * restarts the ticker and loads guide-voice players, and onPause/onStop stop the ticker and
 * release the players.
 */
package jp.or.tellalia.gcsporderapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing THJsonLoaderDelegate lets the loader created in callGetOrderItem report progress
 * and results through callbackOnStart, callbackOnFinish, callbackOnSuccess and callbackOnFailure;
 * TimeoutCheckerDelegate is needed because onResume passes this activity to TimeoutChecker.
 */
public class InputOrderActivity extends Activity implements THJsonLoaderDelegate,TimeoutCheckerDelegate{

    final String TAG = "InputOrder";

    /**
     * Maximum lengths of the two fields; they are copied into _maxCol so numButtonAction can cap
     * either field with one check, and the validators compare against them again.
     */
    static final int cMaxColNo  = 6;
    static final int cMaxColSu  = 2;

    // for I/F
    ProgressDialog progress;
    /**
     * Set just before each post so callbackOnSuccess can tell which request answered; only
     * GWSD_GET_ORDER_ITEM is handled there.
     */
    protected String _apiName;
    /**
     * Starts empty and is replaced on each onResume with the selected catalog entry's
     * "osusumeData" array; the ticker reads entries from it by _nextOsusumeIdx.
     */
    private JSONArray _osusumeList = new JSONArray();

    private TextView lblTitle;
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
    private ImageButton btnInpNo;
    private ImageButton btnInpSu;
    private TextView lblNo,lblSu;
    private TextView lblOsusumeTlp,lblOsusumeTlp2,lblKeigenDesc;
    private ImageView ivwBtnBox,ivwBkgnd,ivwOsusumeBk;
    private View vwOsusumeBox;
    /**
     * The animations currently attached to the two ticker labels, kept so stopOsusumeTelop can
     * cancel them; each is swapped to its follow-up animation when the first stage ends and set to
     * null once cancelled.
     */
    private Animation _animOsusumeTlp = null,_animOsusumeTlp2 = null;

    /**
     * Index 0 of these four arrays is the first field and index 1 the second, so every keypad
     * handler picks its slot with _focus1 ? 0 : 1.
     */
    private TextView _lblInpVal[] = new TextView[2];
    private String _inpVal[] = new String[2];
    private ImageButton _btnInp[] = new ImageButton[2];
    private int _maxCol[] = new int[2];
    /**
     * True while the keypad edits the first field; setFocus is the only place that assigns it, and
     * it keeps the two input buttons' selected states in sync.
     */
    private Boolean _focus1;
    /**
     * True right after onCreate so the first onResume skips the timeout check; onResume then sets
     * it false, so every later resume (and a resume after state restore) runs TimeoutChecker.
     */
    private Boolean _skipTimeoutCheck;

    /**
     * Read from user defaults on each onResume; the same flag decides whether players are loaded
     * there and released in onPause, and whether keypad taps play a sound.
     */
    private Boolean _bPlayGuideVoice = true;
    private Hashtable<String,MediaPlayer> _players = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCommon.LogD(TAG, "onCreate");

        setContentView(R.layout.activity_input_order);
        this.lblTitle = (TextView)findViewById(R.id.lblTitle);
        this.btn1 = (ImageButton)findViewById(R.id.btn1);
        this.btn2 = (ImageButton)findViewById(R.id.btn2);
        this.btn3 = (ImageButton)findViewById(R.id.btn3);
        this.btn4 = (ImageButton)findViewById(R.id.btn4);
        this.btn5 = (ImageButton)findViewById(R.id.btn5);
        this.btn6 = (ImageButton)findViewById(R.id.btn6);
        this.btn7 = (ImageButton)findViewById(R.id.btn7);
        this.btn8 = (ImageButton)findViewById(R.id.btn8);
        this.btn9 = (ImageButton)findViewById(R.id.btn9);
        this.btn0 = (ImageButton)findViewById(R.id.btn0);
        this.btnClear = (ImageButton)findViewById(R.id.btnClear);
        this.btnDel = (ImageButton)findViewById(R.id.btnDel);
        this.btnInpNo = (ImageButton)findViewById(R.id.btnInpNo);
        this.btnInpSu = (ImageButton)findViewById(R.id.btnInpSu);
        this.btnSubmit = (ImageButton)findViewById(R.id.btnSubmit);
        this.ivwBtnBox = (ImageView)findViewById(R.id.ivwBtnBox);
        this.ivwBkgnd  = (ImageView)findViewById(R.id.ivwBkgnd);
        this.ivwOsusumeBk = (ImageView)findViewById(R.id.ivwOsusumeBk);
        this.lblNo = (TextView)findViewById(R.id.lblNo);
        this.lblSu = (TextView)findViewById(R.id.lblSu);
        this.vwOsusumeBox = findViewById(R.id.vwOsusumeBox);
        this.lblOsusumeTlp = (TextView) findViewById(R.id.lblOsusumeTlp);
        this.lblOsusumeTlp2 = (TextView) findViewById(R.id.lblOsusumeTlp2);
        this.lblKeigenDesc = (TextView)findViewById(R.id.lblKeigenDesc);

        this._inpVal[0] = "";
        // The second field starts as "1", the same value initInp restores after a successful add.
        this._inpVal[1] = "1";      // 初期値は１とする
        this._btnInp[0] = this.btnInpNo;
        this._btnInp[1] = this.btnInpSu;
        this._lblInpVal[0] = this.lblNo;
        this._lblInpVal[1] = this.lblSu;
        this._maxCol[0] = InputOrderActivity.cMaxColNo;
        this._maxCol[1] = InputOrderActivity.cMaxColSu;

        // Runs after the arrays are filled; the true branch only sets button selection, while the
        // false branch would write to _lblInpVal[1].
        this.setFocus(true);

        this._skipTimeoutCheck = true;
    }

    @Override
    protected void onStart(){
        super.onStart();

        AppCommon.LogD(TAG, "onStart");
    }

    @Override
    protected void onRestart(){
        super.onRestart();

        AppCommon.LogD(TAG, "onRestart");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        AppCommon.LogD(this.TAG, "onSaveInstanceState");

        GV.saveState(this);

        // These bundle keys must match the ones read back in onRestoreInstanceState.
        outState.putBoolean("_focus1", this._focus1);
        outState.putString("_inpVal0", this._inpVal[0]);
        outState.putString("_inpVal1", this._inpVal[1]);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        AppCommon.LogD(this.TAG, "onRestoreInstanceState");

        GV.restoreState(this);
        String nextAction = AppCommon.getNextAction(this);
        // When a next action is already pending after restore, the activity closes at once and the
        // saved field values are not reapplied.
        if( !nextAction.isEmpty() ){
            this.finish();
            return;
        }

        // Focus defaults to the first field if the key is absent. setFocus(false) clears the
        // second field, so the saved strings are reassigned after it; the reverse order would lose
        // a restored quantity.
        this._focus1 = savedInstanceState.getBoolean("_focus1",true);
        this.setFocus(this._focus1);
        this._inpVal[0] = savedInstanceState.getString("_inpVal0");
        this._inpVal[1] = savedInstanceState.getString("_inpVal1");

        // Makes the following onResume run the timeout check even though onCreate set the skip
        // flag.
        this._skipTimeoutCheck = false;

        nextAction = AppCommon.getNextAction(this);
        if( !nextAction.isEmpty() ) AppCommon.myFinishActivity(nextAction, this );
    }

    @Override
    protected void onResume(){
        super.onResume();
        AppCommon.LogD(TAG, "onResume");
        // The check is skipped once after creation, and the flag is cleared unconditionally so
        // later resumes are checked.
        if( !this._skipTimeoutCheck ) new TimeoutChecker(this,this).execTimeoutCheck();
        this._skipTimeoutCheck = false;
        // Skins and title are redrawn on every resume, before the labels below are refilled from
        // _inpVal.
        this.setupView();

        // 表示領域の値を再設定
        for( int i = 0; i < 2; i++ ) this._lblInpVal[i].setText(this._inpVal[i]);

        // おすすめ表示設定
        try {
            // A missing catalog entry or missing "osusumeData" key throws here and the catch
            // leaves the ticker and its box as they were.
            JSONObject catInfo = GV.getCatalogData().getJSONObject(GV.getSelCatalogIdx());
            this._osusumeList  = catInfo.getJSONArray("osusumeData");
            if( this._osusumeList.length() == 0 ){
                this.vwOsusumeBox.setVisibility(View.INVISIBLE);
                this.stopOsusumeTelop();
            }else{
                this.vwOsusumeBox.setVisibility(View.VISIBLE);
                // Each resume restarts the ticker from the first entry rather than where it
                // stopped.
                this._nextOsusumeIdx = 0;
                this.startOsusumeTelop();
            }
        }catch(JSONException e){
            // 何もしない
        }

        // ガイド音声用リソースをロード
        String tmp = AppCommon.getUserDefaults(this, AppConst.STGKEY_VOICE, AppConst.STGVAL_VOICE_ON);
        this._bPlayGuideVoice = tmp.equals(AppConst.STGVAL_VOICE_ON);
        // Players are only created when the voice setting is on, which is why onPause releases
        // under the same flag.
        if( this._bPlayGuideVoice ) this._players = AppCommon.setupTapSound(this, "guidevoice_list.json");

    }

    @Override
    protected void onStop(){
        super.onStop();
        AppCommon.LogD(TAG, "onStop");
        // Also called in onPause; calling it twice does nothing extra because it nulls the
        // animation references after cancelling.
        this.stopOsusumeTelop();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        AppCommon.LogD(TAG, "onDestroy");
    }

    @Override
    protected void onPause(){
        super.onPause();
        AppCommon.LogD(TAG, "onPause");
        this.stopOsusumeTelop();

        // ガイド音声リソースを解放
        if( this._bPlayGuideVoice ) AppCommon.releaseTapSound(this._players);
    }

    @Override
    public void onBackPressed() {
        AppCommon.LogD( this.TAG, "onBackPressed()");

        // Back behaves like the close button, leaving with the "menu_reload" action.
        AppCommon.myFinishActivity("menu_reload", this );

    }


    /**
     * Sets the title from the catalog entry's "gou" value and applies skin drawables; if the
     * catalog entry cannot be read it shows a fatal error with "login" and returns before any skin
     * is applied. A missing skin resource stops the remaining skin assignments after it, without
     * an error message.
     */
    private void setupView(){
        try {
            JSONObject catInfo = GV.getCatalogData().getJSONObject(GV.getSelCatalogIdx());
            String title = String.format(this.getString(R.string.InpOrder_TitleFmt), catInfo.getString("gou"));
            this.lblTitle.setText( title );
        } catch (JSONException e) {
            AppCommon.showFatalErrorMsg( this.getString(R.string.ErrMsg_General), this.getString(R.string.MsgTitle_Error),"login" ,this );
            return;
        }

        // 背景
        Resources res = this.getResources();
        try {
            this.ivwBkgnd.setImageDrawable(AppCommon.getSkinBitmap(res, "dent_bg") );
            this.ivwBtnBox.setImageDrawable(AppCommon.getSkinBitmap(res, "dent_bg_input") );
            this.ivwOsusumeBk.setImageDrawable(AppCommon.getSkinBitmap(res, "dent_osusume") );
            // ボタン
            float cnr = res.getDimension( R.dimen.Dent_btnCorner );
            this.btn1.setImageDrawable( AppCommon.getSkinStates( res, "dent_num_1", cnr ) );
            this.btn2.setImageDrawable( AppCommon.getSkinStates( res, "dent_num_2", cnr ) );
            this.btn3.setImageDrawable( AppCommon.getSkinStates( res, "dent_num_3", cnr ) );
            this.btn4.setImageDrawable( AppCommon.getSkinStates( res, "dent_num_4", cnr ) );
            this.btn5.setImageDrawable( AppCommon.getSkinStates( res, "dent_num_5", cnr ) );
            this.btn6.setImageDrawable( AppCommon.getSkinStates( res, "dent_num_6", cnr ) );
            this.btn7.setImageDrawable( AppCommon.getSkinStates( res, "dent_num_7", cnr ) );
            this.btn8.setImageDrawable( AppCommon.getSkinStates( res, "dent_num_8", cnr ) );
            this.btn9.setImageDrawable( AppCommon.getSkinStates( res, "dent_num_9", cnr ) );
            this.btn0.setImageDrawable( AppCommon.getSkinStates( res, "dent_num_0", cnr ) );
            this.btnClear.setImageDrawable( AppCommon.getSkinStates( res, "dent_num_clear", cnr ) );
            this.btnDel.setImageDrawable( AppCommon.getSkinStates( res, "dent_num_delete", cnr ) );
            this.btnInpNo.setImageDrawable( AppCommon.getSkinOnOff(res,"dent_input01") );
            this.btnInpSu.setImageDrawable( AppCommon.getSkinOnOff(res,"dent_input02") );
            // カートに入れるボタン
            this.btnSubmit.setImageDrawable( AppCommon.getSkinStates( res, "dent_btn_cart", res.getDimension( R.dimen.Dent_submitCorner )));
        } catch (Resources.NotFoundException e) {
            // NO ACTION
        }

        // ※印付きの説明文を描画する
        int lab_height = (int)this.lblKeigenDesc.getTextSize();
        int text_color = this.lblKeigenDesc.getCurrentTextColor();
        this.lblKeigenDesc.setText(AppCommon.makeRedAsteriskString(this.getString(R.string.Desc_Asterisk), lab_height, text_color));

    }

    /**
     * Switching to the second field always clears it, so tapping that field's button discards the
     * default "1" and the user must type a quantity; switching to the first field keeps both
     * values.
     */
    private void setFocus( Boolean val ){
        if( val ){
            this._focus1 = true;
        }else{
            this._focus1 = false;
            this._inpVal[1] = "";
            this._lblInpVal[1].setText(this._inpVal[1]);
        }
        this.btnInpNo.setSelected(this._focus1);
        this.btnInpSu.setSelected(!this._focus1);
    }

    /**
     * Checks the first field in order: empty gives ErrMsg_501, longer than cMaxColNo gives
     * ErrMsg_502, and a value that fails to parse or parses to zero gives ErrMsg_503. For example
     * "000" parses to 0 and is rejected, while "007" passes and is still sent as the string "007".
     */
    private Boolean validateCatno(){
        int catno = 0;

        int v1len = this._inpVal[0].length();

        if( v1len == 0 ){
            AppCommon.showErrorMsg( this.getString(R.string.ErrMsg_501), this.getString(R.string.MsgTitle_InpErr), "",this );
            return false;
        }
        if( v1len > InputOrderActivity.cMaxColNo ){
            AppCommon.showErrorMsg( this.getString(R.string.ErrMsg_502), this.getString(R.string.MsgTitle_InpErr), "",this );
            return false;
        }

        try{
            catno = Integer.parseInt(this._inpVal[0],10 );
            if( catno == 0 ) throw new NumberFormatException("0");
        }catch( NumberFormatException  e ){
            AppCommon.showErrorMsg( this.getString(R.string.ErrMsg_503), this.getString(R.string.MsgTitle_InpErr), "",this );
            return false;
        }

        return true;
    }

    /**
     * Checks the second field: empty gives ErrMsg_510 and longer than cMaxColSu gives ErrMsg_511.
     * An unparsable value counts as 0, and 0 is only accepted when the first field is exactly 6
     * characters starting with "58"; for example "0" with "581234" passes but "00" with "123456"
     * gives ErrMsg_512.
     */
    private Boolean validateSuu(){

        int v1len = this._inpVal[0].length();
        int v2len = this._inpVal[1].length();

        if( v2len == 0 ){
            AppCommon.showErrorMsg( this.getString(R.string.ErrMsg_510), this.getString(R.string.MsgTitle_InpErr), "",this );
            return false;
        }
        if( v2len > InputOrderActivity.cMaxColSu ){
            AppCommon.showErrorMsg( this.getString(R.string.ErrMsg_511), this.getString(R.string.MsgTitle_InpErr), "",this );
            return false;
        }
        int suu = 0;
        try{
            suu = Integer.parseInt(this._inpVal[1],10 );
        }catch( NumberFormatException  e ){
            // 解析できない場合は0として扱う
        }
        // 数量0は6桁で"58"から始まる番号のみ許可
        if( suu == 0 && !( v1len == 6 && this._inpVal[0].substring(0, 2).equals("58")) ){
            AppCommon.showErrorMsg( this.getString(R.string.ErrMsg_512), this.getString(R.string.MsgTitle_InpErr), "",this );
            return false;
        }

        return true;
    }

    /**
     * Restores both fields to their defaults ("" and "1") and focuses the first field; it is used
     * after a successful add and by the cart-message and age "no" listeners.
     */
    private void initInp(){
        this._inpVal[0] = "";
        this._inpVal[1] = "1";
        for( int i = 0; i<2 ; i++ ) this._lblInpVal[i].setText(this._inpVal[i]);
        this.setFocus(true);
    }

    /**
     * Builds the request from the two field strings plus values read from GV and the selected
     * catalog entry's "nen" and "gou", wraps it with a header, and posts it. The progress dialog
     * created here is shown in callbackOnStart and dismissed in callbackOnFinish, so it must exist
     * before the post.
     */
    private void callGetOrderItem(){
        // 通信開始
        this.progress = AppCommon.createCommMsgDlg(this);
        // Without a dialog no request is sent and no message is shown.
        if( this.progress == null ) return;
        try {
            JSONObject header = AppCommon.makeIFHeader(this,"");
            JSONObject applData = new JSONObject();
            applData.put("gcID", GV.getGCID() );
            applData.put("lastLogin",GV.getLastLogin() );
            JSONObject catInfo = GV.getCatalogData().getJSONObject(GV.getSelCatalogIdx());
            applData.put("nen", catInfo.getString("nen") );
            applData.put("gou", catInfo.getString("gou") );
            applData.put("catno",this._inpVal[0]);
            applData.put("suu",this._inpVal[1]);
            // The current age flag is sent as a string, so a repeat call after the age "yes"
            // answer carries the updated flag.
            applData.put("ageok",Integer.toString(GV.getAgeVerifyFlg()) );

            JSONObject call = new JSONObject();
            call.put("applData", applData);
            call.put("header", header);

            THJsonLoader loader = new THJsonLoader(this,
                    this.getApplicationContext());
            loader.setTimeout(AppConst.APITIMEOUT); // タイムアウトは30秒
            this._apiName = AppConst.GWSD_GET_ORDER_ITEM;
            loader.post(AppConst.GWSDAPI(this._apiName), call.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            AppCommon.showErrorMsg( this.getString(R.string.ErrMsg_Comm), this.getString(R.string.MsgTitle_Error),"login" ,this );
        }
    }

    //---------------------------------------------------------------------------------
    // View Event Listener
    //---------------------------------------------------------------------------------
    // Close Button
    public void closeButtonAction( View v ){
        AppCommon.myFinishActivity("menu_reload", this );
    }

    // 数値ボタン
    public void numButtonAction( View v ){
        // The digit comes from the pressed view's tag, so each keypad button's tag must be its
        // digit text.
        String n = v.getTag().toString();
        int i = this._focus1 ? 0 : 1;

        // Taps past the field's maximum are ignored, and then no sound plays either; with "123456"
        // in the first field a seventh digit changes nothing.
        if( this._inpVal[i].length() < this._maxCol[i] ){
            this._inpVal[i] = this._inpVal[i].concat(n);
            this._lblInpVal[i].setText( this._inpVal[i] );
            // ガイド音声再生
            if( this._bPlayGuideVoice ) AppCommon.playTapSound( String.format("key_%s", n), this._players );
        }
    }

    // Clear Button
    public void clearButtonAction( View v ){
        // Clears only the focused field; clearing the second field leaves it empty rather than
        // resetting it to "1".
        int i = this._focus1 ? 0 : 1;
        this._inpVal[i] = "";
        this._lblInpVal[i].setText(this._inpVal[i]);
    }

    // Delete Button
    public void delButtonAction( View v ){
        // Removes the last character of the focused field; an empty field is left unchanged.
        int i = this._focus1 ? 0 : 1;
        int l = this._inpVal[i].length();
        if( l > 0 ){
            this._inpVal[i] = this._inpVal[i].substring(0, l-1);
            this._lblInpVal[i].setText(this._inpVal[i]);
        }
    }

    // 入力切り替えボタン
    public void inpButtonAction( View v ){
        // Only btnInpNo focuses the first field; any other view using this handler switches to the
        // second field, which also clears it.
        this.setFocus(( v.getId() == R.id.btnInpNo ));
    }

    // カートにいれるボタン
    public void submitButtonAction( View v ){
        // Focus moves to the first field before validating so a number error leaves it
        // highlighted. A quantity error calls setFocus(false), which also empties the second
        // field.
        this.setFocus(true);
        if( !this.validateCatno() ){
            this.setFocus(true);
            return;
        }
        if( !this.validateSuu() ){
            this.setFocus(false);
            return;
        }
        this.callGetOrderItem();
    }

    //---------------------------------------------------------------------------------
    // おすすめテロップ
    private int _nextOsusumeIdx;
    /**
     * Shows one entry's "osusumeNO" and "shnname" values in the two labels and animates them in
     * stages. Both labels slide left by their left padding from 1 s to 2 s; the name label then
     * scrolls out from 3 s after that, and the number label starts 3.5 s plus the name's scroll
     * time after its first stage ends. When the number finishes, the next entry is started. A JSON
     * error only logs in debug builds and leaves no animation running, so cycling stops.
     */
    private void startOsusumeTelop(){

        // With no entries nothing is shown or animated, so the ticker never indexes an empty
        // array.
        if( this._osusumeList == null || this._osusumeList.length() == 0 ) return;

        try {

            JSONObject osusume = this._osusumeList.getJSONObject(this._nextOsusumeIdx);

            final String txt1 = osusume.getString("osusumeNO");
            final String txt2 = osusume.getString("shnname");

            // widthを取得する
            TextPaint pnt1 = this.lblOsusumeTlp.getPaint();
            TextPaint pnt2 = this.lblOsusumeTlp2.getPaint();
            float spc1 = this.lblOsusumeTlp.getPaddingLeft();
            float spc2 = this.lblOsusumeTlp2.getPaddingLeft();
            float txtW1 = pnt1.measureText(txt1);
            float txtW2 = pnt2.measureText(txt2);
            float boxW  = this.vwOsusumeBox.getLayoutParams().width;

            this.lblOsusumeTlp.setText(txt1);
            this.lblOsusumeTlp2.setText(txt2);

            // 次のおすすめ番号をセット
            this._nextOsusumeIdx++;
            // Wraps around: with 3 entries, index 2 becomes 3 and then 0.
            if( this._nextOsusumeIdx >= this._osusumeList.length() ) this._nextOsusumeIdx = 0;

            float fromXDelta = -spc1;
            float fromXDelta2 = -spc2;
            float toXDelta2 = fromXDelta2 - txtW2;
            // Both scrolls move at half the box width per second. With txtW2 = 300 and boxW = 400,
            // duration2 = 300 / 200 * 1000 = 1500 ms and offset3 = 1500 + 3500 = 5000 ms.
            long duration2 = (long)((txtW2/(boxW/2))*1000); // STEP2,3 の速度を合わせるため
            long offset3   = duration2+3000+500; // 品名のスクロール分＋3.5秒
            // The number label scrolls left by its own text width beyond the padding shift, so it
            // ends fully outside the padding edge.
            float toXDelta = fromXDelta - txtW1;
            long duration = (long)((txtW1/(boxW/2))*1000); // 番号のスクロール時間

            // テロップは左スクロールを段階的に行う
            // 1.番号・品名とも1秒後から1秒かけて左余白分寄せる（加速）
            // 2.品名はその後、等速で左へスクロールアウトする
            // 3.番号は品名のスクロール後に等速で左へスクロールアウトし、終了後に次のおすすめを表示する
            TranslateAnimation anima1, anima2, anima2_2, anima3;
            anima1 =
                    new TranslateAnimation(Animation.ABSOLUTE, 0,
                            Animation.ABSOLUTE, fromXDelta,
                            Animation.ABSOLUTE, 0,
                            Animation.ABSOLUTE, 0);
            anima1.setDuration(1000);                                             // 移動時間
            anima1.setStartOffset(1000);                                          // アニメーション開始時間
            anima1.setInterpolator(new AccelerateInterpolator());                 // 加速
            anima1.setFillAfter(true);                                            // アニメーション完遂で最後のフレームを保持する

            anima2 =
                    new TranslateAnimation(Animation.ABSOLUTE, 0,
                            Animation.ABSOLUTE, fromXDelta2,
                            Animation.ABSOLUTE, 0,
                            Animation.ABSOLUTE, 0);
            anima2.setDuration(1000);                                             // 移動時間
            anima2.setStartOffset(1000);                                          // アニメーション開始時間
            anima2.setInterpolator(new AccelerateInterpolator());                 // 加速
            anima2.setFillAfter(true);                                            // アニメーション完遂で最後のフレームを保持する

            // Starts at fromXDelta2 so it continues from where the first stage left the label.
            // With the 1500 ms example it runs from 5.0 s to 6.5 s on the screen clock (first
            // stage ends at 2 s, plus the 3000 ms offset).
            anima2_2 =
                    new TranslateAnimation(Animation.ABSOLUTE, fromXDelta2,
                            Animation.ABSOLUTE, toXDelta2,
                            Animation.ABSOLUTE, 0,
                            Animation.ABSOLUTE, 0);
            anima2_2.setDuration(duration2);                                      // 移動時間
            anima2_2.setStartOffset(3000);                                        // アニメーション開始時間
            anima2_2.setInterpolator(new LinearInterpolator());                   // 等速
            anima2_2.setFillAfter(true);                                          // アニメーション完遂で最後のフレームを保持する

            // Its offset counts from when anima1 ends at 2 s, so with offset3 = 5000 ms the number
            // starts at 7.0 s, 0.5 s after the name finished at 6.5 s.
            anima3 =
                    new TranslateAnimation(Animation.ABSOLUTE, fromXDelta,
                            Animation.ABSOLUTE, toXDelta,
                            Animation.ABSOLUTE, 0,
                            Animation.ABSOLUTE, 0);
            anima3.setDuration(duration);                                             // 移動時間
            anima3.setStartOffset(offset3);                                          // アニメーション開始時間
            anima3.setInterpolator(new LinearInterpolator());                 // 等速
            anima3.setFillAfter(true);                                            // アニメーション完遂で最後のフレームを保持する

            anima3.setAnimationListener(new Animation.AnimationListener(){
                @Override
                public void onAnimationStart(Animation animation) {
                    if( AppConst.DEBUG_BUILD ) AppCommon.LogD(InputOrderActivity.this.TAG,"animation start");
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    if( AppConst.DEBUG_BUILD ) AppCommon.LogD(InputOrderActivity.this.TAG,"animation end");
                    Handler handler = new Handler();
                    // Posting to a Handler runs the restart after the current animation callback
                    // returns instead of inside it; stopOsusumeTelop runs first so the old
                    // references are cancelled and cleared before new ones are created.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            InputOrderActivity.this.stopOsusumeTelop();
                            InputOrderActivity.this.startOsusumeTelop();
                        }
                    });
                }

            });
            anima1.setAnimationListener(new Animation.AnimationListener(){
                @Override
                public void onAnimationStart(Animation animation) { }
                @Override
                public void onAnimationRepeat(Animation animation) { }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Replaces the stored reference with the next stage so stopOsusumeTelop
                    // cancels whichever stage is currently attached.
                    InputOrderActivity.this._animOsusumeTlp = anima3;
                    InputOrderActivity.this.lblOsusumeTlp.setAnimation(InputOrderActivity.this._animOsusumeTlp);
                    InputOrderActivity.this._animOsusumeTlp.start();
                }
            });
            anima2.setAnimationListener(new Animation.AnimationListener(){
                @Override
                public void onAnimationStart(Animation animation) { }
                @Override
                public void onAnimationRepeat(Animation animation) { }
                @Override
                public void onAnimationEnd(Animation animation) {
                    InputOrderActivity.this._animOsusumeTlp2 = anima2_2;
                    InputOrderActivity.this.lblOsusumeTlp2.setAnimation(InputOrderActivity.this._animOsusumeTlp2);
                    InputOrderActivity.this._animOsusumeTlp2.start();
                }
            });
            // The first stages are stored before starting so they can be cancelled by
            // stopOsusumeTelop before their listeners swap in the later stages.
            this._animOsusumeTlp=anima1;
            this._animOsusumeTlp2=anima2;
            this.lblOsusumeTlp.setAnimation(this._animOsusumeTlp);
            this.lblOsusumeTlp2.setAnimation(this._animOsusumeTlp2);
            this._animOsusumeTlp.start();
            this._animOsusumeTlp2.start();

        }catch (JSONException e) {
            if( AppConst.DEBUG_BUILD ) AppCommon.LogD(InputOrderActivity.this.TAG,String.format("エラー：%s", e.toString()));
        }
    }

    /**
     * Cancels whichever ticker animations are stored and nulls them, so a second call is a no-op.
     */
    private void stopOsusumeTelop() {
        if( this._animOsusumeTlp != null ){
            this._animOsusumeTlp.cancel();
            this._animOsusumeTlp = null;
        }
        if( this._animOsusumeTlp2 != null ){
            this._animOsusumeTlp2.cancel();
            this._animOsusumeTlp2 = null;
        }
    }

    //---------------------------------------------------------------------------------
    // カート追加メッセージのボタン
    //---------------------------------------------------------------------------------
    private View.OnClickListener cartAddMsgBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            InputOrderActivity.this.initInp();
        }
    };

    /**
     * A successful timeout check needs no action on this screen.
     */
    @Override
    public void timeoutCheckOnSuccess() {
        // 何もしない
    }

    //---------------------------------------------------------------------------------
    // Callback
    //---------------------------------------------------------------------------------
    private DialogInterface.OnClickListener alertAgeVerifyNoListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            InputOrderActivity.this.initInp();
        }
    };

    // 年齢確認のアラートで「はい」を選択されたとき
    private DialogInterface.OnClickListener alertAgeVerifyYesListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            GV.setAgeVerifyFlg(AppConst.AGEVERIFYFLG_YES,InputOrderActivity.this);
            InputOrderActivity.this.callGetOrderItem();
        }
    };

    @Override
    public void callbackOnStart() {
        AppCommon.LogD( this.TAG, "callbackOnStart()");
        // progress was created in callGetOrderItem before the post started.
        this.progress.show();
    }

    @Override
    public void callbackOnFinish() {
        AppCommon.LogD( this.TAG, "callbackOnFinish()");

        this.progress.dismiss();

    }

    /**
     * Only the GWSD_GET_ORDER_ITEM response is handled. A missing "header", "errMsg", "returnCode"
     * or "errCode" (or missing data on success) falls into the catch and shows a response-data
     * error with "login". A returnCode matching none of the three constants does nothing.
     */
    @Override
    public void callbackOnSuccess(String responseObject) {

        AppCommon.LogD(this.TAG, "callbackOnSuccess()");
        AppCommon.LogD(this.TAG, responseObject);

        if( this._apiName.equals(AppConst.GWSD_GET_ORDER_ITEM) ){
            try {
                JSONObject ret = new JSONObject(responseObject);
                JSONObject header = ret.getJSONObject("header");
                AppCommon.LogD(this.TAG, "returnCode=" + header.getString("returnCode"));

                String nextAction;
                String errMsg = header.getString("errMsg");
                String returnCode = header.getString("returnCode");
                int errCode = header.getInt("errCode");

                if( returnCode.equals(AppConst.GWSDRET_ERR)){
                    // The default branch appears first but still only catches codes not listed
                    // below; it shows the server message with "login".
                    switch( errCode ){
                        default:
                            AppCommon.showErrorMsg(errMsg, this.getString(R.string.MsgTitle_Error), "login", this);
                            return;

                        case -11:
                            // アプリのバージョンアップが必要
                            AppCommon.showNeedVerUpMsg(ret,this);
                            return;
                        case -601:
                        case -602:
                        case -603:
                        case -604:
                        case -606:
                        case -607:
                        case -608:
                        case -609:
                        case -610:
                        case -611:
                        case -612:
                        case -613:
                        case -615:
                        // These codes show the server message with no next action (""), and the
                        // typed values are left as they were.
                        case -503:
                            AppCommon.showErrorMsg( errMsg, this.getString(R.string.MsgTitle_Error), "",this );
                            return;

                        case -5:
                        case -4:
                        case -3:
                            AppCommon.showErrorMsg( errMsg, this.getString(R.string.MsgTitle_Error), "menu_reload" ,this );
                            return;
                        // This code skips any message and goes straight to myFinishActivity with
                        // "login_comm".
                        case -999:
                            AppCommon.myFinishActivity("login_comm", this );
                            return;
                        // The server message becomes a yes/no question; the two listeners either
                        // resend the request or reset the fields.
                        case -605:
                            // 年齢確認のアラートを表示
                            String title = this.getString(R.string.AgeVerifyMsgTitle);
                            AppCommon.showStdAlertYesNo(errMsg
                                    , title
                                    , this.alertAgeVerifyYesListener
                                    , this.alertAgeVerifyNoListener
                                    , this );
                            return;
                    }
                }else if( returnCode.equals(AppConst.GWSDRET_WARN) ){   // エラーメッセージ表示
                    // Warnings keep an empty next action unless the code is one of the three
                    // listed, which use "menu_reload".
                    nextAction = "";
                    switch( errCode ){
                        case -6:
                        case -10:
                        case -502:
                            nextAction = "menu_reload";
                    }
                    AppCommon.showErrorMsg( errMsg, this.getString(R.string.MsgTitle_Error), nextAction ,this );
                    return;
                }else if( returnCode.equals(AppConst.GWSDRET_NOERR) ){

                    JSONObject shohinInfo = ret.getJSONObject("applData").getJSONObject("shohinInfo");
                    // The typed quantity is copied into the response before initInp below resets
                    // _inpVal; reversing the order would pass "1" instead.
                    shohinInfo.put("suu",String.format("%s",this._inpVal[1]));

                    // The first field is read here, also before the reset on the next line.
                    AppCommon.showCartAddMsg(this._inpVal[0]
                            , shohinInfo
                            , this.cartAddMsgBtnListener
                            , this);
                    this.initInp();
                }

            }catch (JSONException e){
                AppCommon.showErrorMsg( this.getString(R.string.ErrMsg_ResponseData), this.getString(R.string.MsgTitle_Error),"login" ,this );
                return;
            }
        }
    }

    @Override
    public void callbackOnFailure(Throwable error, String content) {

        if (error instanceof UnknownHostException) {
            AppCommon.LogD(this.TAG, "存在しないサイトを指定しました");
        } else {
            AppCommon.LogD(this.TAG, "エラーが起こりました");
        }

        AppCommon.LogD(this.TAG, error.toString());
        AppCommon.LogD(this.TAG , "callbackOnFailure()");

        AppCommon.showCommErrorMsg( this.getString(AppCommon.getCommErrorMsgId(error)), this.getString(R.string.MsgTitle_Error),"login" ,this );

    }
}
