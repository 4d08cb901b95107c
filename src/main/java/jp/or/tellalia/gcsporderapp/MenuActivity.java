/*
 * Runs the ordering app's main menu screen, chosen each time it resumes by the "catalogKb" extra.
 * It can fetch catalog data from the server, redraw from the shared GV state, or first pick a
 * catalog itself and then redraw. The server reply comes back through the THJsonLoaderDelegate
 * callbacks, which store the data in GV and call refreshView. refreshView then enables buttons and
 * shows dates, cart state, notices and a four- or five-button bottom bar. A looping two-stage
 * animation scrolls the recommended items of the selected catalog across a box. Every navigation
 * button hands an action string to AppCommon.myFinishActivity instead of starting activities here.
 */
package jp.or.tellalia.gcsporderapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own delegate for the JSON loader and the timeout checker, so server replies
 * and timeout results arrive as method calls on this instance.
 */
public class MenuActivity extends Activity implements
		Animation.AnimationListener, THJsonLoaderDelegate, TimeoutCheckerDelegate {

	final String TAG = "Menu";
	
	private TextView lblClosed;
	private View vwClosed;

	private ImageButton btnLogout;
	private ImageButton btnChgCat;
	private ImageButton btnInput;
	private ImageButton btnList;
	private ImageButton btnSettings;
	private TextView lblShime;
	private TextView lblHaitatsu;
	private TextView lblCartTxt;
	private ImageView ivwCart;
	private ImageButton btnOrder;
	private TextView lblGou;
	private View vwOsusumeBox;
	private TextView lblOsusumeTlp;
	private View vwOshiraseBox;
	private TextView tvwOshirase;
	private View vwMenuBtnContainer;

	private TextView lblCoopName;

    /**
     * Created by callGetRecommendItem and shown or dismissed by the loader's start and finish
     * callbacks; onResume checks it so that no second request starts while one is in progress.
     */
    ProgressDialog progress;

    /**
     * Replaced in refreshView by the selected catalog's osusumeData array; starts empty so the
     * ticker does nothing before the first refresh.
     */
    private JSONArray _osusumeList = new JSONArray();
    /**
     * Index of the item the ticker shows next; it wraps to 0 after the last item.
     */
    private int _nextOsusumeIdx;
    /**
     * Holds the animation stage now running so that stopOsusumeTelop can cancel it; each stage
     * replaces it.
     */
    private Animation _animOsusumeTlp = null;

    /**
     * True right after onCreate so the first onResume skips the timeout check; onResume clears it,
     * so later resumes do run the check.
     */
    private Boolean _skipTimeoutCheck;
    /**
     * Set just before a request is posted and compared in callbackOnSuccess to decide how to read
     * the reply.
     */
    protected String _apiName;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppCommon.LogD(TAG, "onCreate");

		//--- レイアウトファイルでビューを構築
		setContentView(R.layout.activity_menu);

		//--- ユーザ操作の必要な部品を予め取得
		lblClosed = (TextView)findViewById(R.id.Menu_lblClosed);
		vwClosed = findViewById(R.id.Menu_vwClosed);
		btnLogout = (ImageButton)findViewById(R.id.Menu_btnLogout);
		btnChgCat = (ImageButton)findViewById(R.id.Menu_btnChgCat);
		btnInput = (ImageButton)findViewById(R.id.Menu_btnInput);
		btnList = (ImageButton)findViewById(R.id.Menu_btnList);
		btnSettings = (ImageButton)findViewById(R.id.Menu_btnSetting);
		lblShime = (TextView)findViewById(R.id.Menu_lblShime);
		lblHaitatsu = (TextView)findViewById(R.id.Menu_lblHaitatsu);
		lblCartTxt = (TextView)findViewById(R.id.Menu_lblCartTxt);
		ivwCart = (ImageView)findViewById(R.id.Menu_ivwCart);
		btnOrder = (ImageButton)findViewById(R.id.Menu_btnOrder);
		lblGou = (TextView)findViewById(R.id.Menu_lblGou);
		vwOsusumeBox = findViewById(R.id.Menu_vwOsusumeBox);
		lblOsusumeTlp = (TextView)findViewById(R.id.Menu_lblOsusumeTlp);
		vwOshiraseBox = findViewById(R.id.Menu_vwOshiraseBox);
		tvwOshirase = (TextView)findViewById(R.id.Menu_tvwOhirase);
		vwMenuBtnContainer = findViewById(R.id.Menu_vwMenuBtnContainer);
		lblCoopName = (TextView)findViewById(R.id.Menu_lblCoopName);


		
		//--- 各種初期化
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
		//画面回転ほかでActivityが破棄される前にこのメソッドが呼び出される
		//状態を保存させておく処理を行う
		AppCommon.LogD(TAG, "onSaveInstanceState");
		GV.saveState(this);

	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
    //当アプリではcallbackOnSuccess／Failureの中で次アクションの指定を
    //共通設定の変数に書き込み、当アプリ終了後に保存、再度当アプリをONにした時は
    //保存された次アクションを処理する、というようにしている
    //なので、共通変数の復元処理がここにある
		AppCommon.LogD(TAG, "onRestoreInstanceState");
		GV.restoreState(this);
		if (!AppCommon.getNextAction(this).isEmpty()) {
			//次アクションが設定されているので処理を中止する
			finish();
			return;
		}
		
    //上段で当アプリ終了後に共通変数を保存／復元する処理を書いたので
    //インスタンスのスキップフラグも変数で保持しないといけなくなった
		_skipTimeoutCheck = false;
		
		String nextAction = AppCommon.getNextAction(this);
		if (!nextAction.isEmpty()) {
			AppCommon.myFinishActivity(nextAction, this);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		AppCommon.LogD(TAG, "onResume");

		//--- タイムアウトチェック
		if (!_skipTimeoutCheck) {
			// Results come back through the TimeoutCheckerDelegate methods of this activity; the
			// success callback does nothing.
			new TimeoutChecker(this, this).execTimeoutCheck();
		}
		_skipTimeoutCheck = false;
		
		//--- パラメータチェック
		Intent intent = getIntent();
		// An intent without the extra is treated as a reload, which fetches catalog data from the
		// server.
		int fromActKb = intent.getIntExtra("catalogKb", AppConst.MENUCATKB_RELOAD);
		switch (fromActKb) {
		case AppConst.MENUCATKB_RELOAD:

			//--- 商品カタログ情報を取得してくる（取得中なら応答を待つ）
			//          処理終了次第refreshView()呼び出しされる予定
			if (progress == null || !progress.isShowing()) {
				callGetRecommendItem();
			}
			
			break;
			
		case AppConst.MENUCATKB_MANUAL:

			refreshView();
			break;

		case AppConst.MENUCATKB_AUTO:
			
			// With zero catalogs the selected index is left as it was and refreshView shows the
			// closed state.
			int catalogCount = GV.getCatalogData().length();
			if (catalogCount == 1) {
				//--- カタログが1つだけ --> その商品群を選んで画面更新する
				GV.setSelCatalogIdx(0, this);
			} else if (catalogCount > 1) {
				
				//--- カタログが2つ以上
				//    カートに商品が入っているものを優先し、
				//    その中で年・号の最も小さいものを選ぶ
				int sortKeyCartNotEmpty = 999999;
				int minCartNotEmptyIdx = 0;
				int sortKeyCartEmpty = 999999;
				int minCartEmptyIdx = 0;
				for (int idx=0 ; idx< catalogCount ; idx++) {
					try {
						JSONObject catInfo = GV.getCatalogData().getJSONObject(idx);
					    int sortKey = catInfo.getInt("nen")*100 + catInfo.getInt("gou");
						if (catInfo.getInt("cartkensu") == 0) {
							//カートが空
							if (sortKey < sortKeyCartEmpty) {
								//ソートキーが小さい --> 先頭の可能性のある商品群
								minCartEmptyIdx = idx;
								sortKeyCartEmpty = sortKey;
							}
						} else {
							//カートが空ではない
							if (sortKey < sortKeyCartNotEmpty) {
								//ソートキーが小さい --> 先頭の可能性のある商品群
								minCartNotEmptyIdx = idx;
								sortKeyCartNotEmpty = sortKey;
							}
						}
					} catch (JSONException e) {
						// A bad entry shows an error dialog but the loop goes on with the
						// remaining catalogs.
						AppCommon.showErrorMsg(getString(R.string.ErrMsg_General), getString(R.string.MsgTitle_Error), "login", this);
					}
				}
				// An unchanged sentinel means no catalog had items in its cart, so the earliest
				// catalog with an empty cart is used.
				if (sortKeyCartNotEmpty != 999999) {
					GV.setSelCatalogIdx(minCartNotEmptyIdx, this);
				} else {
					GV.setSelCatalogIdx(minCartEmptyIdx, this);
				}
			}

			refreshView();
			
			// The notice appears at most once per stored flag: the flag is set even when the
			// account is already authenticated and nothing is shown.
			if (GV.getMailOkShown() == false) {
				if (GV.getMailOk()!=AppConst.MAILOKFLG_AUTHENTICATED) {
					AppCommon.showAlertMsg(getString(R.string.Ninsyo_Msg), getString(R.string.Ninsyo_Title), "", this);
				}
				GV.setMailOkShown(true, this);
			}
			
			break;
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

	}
	
	//--------------------------------------------------------------------------------------------------------
	// バックキーが押された
	//--------------------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		AppCommon.LogD(TAG, "onBackPressed()");
		
		//----- ログアウトの可否を伺う確認ダイアログを表示する
		AppCommon.showStdAlertYesNo(getString(R.string.Menu_askLogout), getString(R.string.MsgTitle_Confirm), askLogoutBtnListener, this);
	}
	

	//--------------------------------------------------------------------------------------------------------
	// 商品カタログ情報を取得してくる
	//--------------------------------------------------------------------------------------------------------
	private void callGetRecommendItem() {

		//通信中ダイアログを作成する
		progress = AppCommon.createCommMsgDlg(this);
		// If no dialog could be created, the request is not sent at all.
		if (progress == null) return;

		try {

			// The body sent is {"applData":{"gcID":...,"lastLogin":...},"header":...}, with the
			// header built by AppCommon.
			JSONObject jsonHeader  = AppCommon.makeIFHeader(this, "");
			JSONObject jsonApplicationData = new JSONObject();
			jsonApplicationData.put("gcID", GV.getGCID());
			jsonApplicationData.put("lastLogin", GV.getLastLogin());

			JSONObject jsonAll = new JSONObject();
			jsonAll.put("applData", jsonApplicationData);
			jsonAll.put("header", jsonHeader);


			String jsonString = jsonAll.toString();

			THJsonLoader apiLoader = new THJsonLoader(this, getApplicationContext());
			apiLoader.setTimeout(AppConst.APITIMEOUT);
			
			// Must be set before post so the success callback knows this reply belongs to the
			// recommended-item request.
			_apiName = AppConst.GWSD_GET_REC_ITEM;
			apiLoader.post(AppConst.GWSDAPI(_apiName), jsonString);

		} catch (JSONException e) {
			e.printStackTrace();
		    //----- ログイン画面へ行く
			AppCommon.showErrorMsg(getString(R.string.ErrMsg_Comm), getString(R.string.MsgTitle_Error), "login", this);
		}
	}


	
	//--------------------------------------------------------------------------------------------------------
	// 画面部品の状態を最新にする
	//--------------------------------------------------------------------------------------------------------
	private void refreshView() {

		//--- 生協名の表示
		String coopName = GV.getCoopName();
		// A missing coop name is shown literally as "(null)" instead of failing in String.format.
		if (coopName == null) {
			coopName = "(null)";
		}
		lblCoopName.setText(String.format(getString(R.string.CoopNameMsg), coopName));

		//--- 商品カタログの有りなし
		if (GV.getErrGetRecInfo() == -6 ||
				GV.getErrGetRecInfo() == -10 ||
				GV.getCatalogData() == null || 
				GV.getCatalogData().length() == 0) {
			//商品カタログが無い --> 注文不可
			lblClosed.setText(GV.getOrderTimeMsg());
			vwClosed.setVisibility(View.VISIBLE);
			AppCommon.setButtonEnabled(btnChgCat, false);
			AppCommon.setButtonEnabled(btnInput, false);
			AppCommon.setButtonEnabled(btnList, false);
		} else {

			vwClosed.setVisibility(View.INVISIBLE);
			AppCommon.setButtonEnabled(btnChgCat, true);
			AppCommon.setButtonEnabled(btnInput, true);
			AppCommon.setButtonEnabled(btnList, true);

			try {
				//--- カタログ情報の表示
				JSONObject catalogInfo = GV.getCatalogData().getJSONObject(GV.getSelCatalogIdx());

				//--- 締め日・配達日の表示
				lblShime.setText(catalogInfo.getString("closingStr"));
				lblHaitatsu.setText(catalogInfo.getString("deliveryStr"));

				//--- カート内の商品有無
				if (catalogInfo.getInt("cartkensu") > 0) {
					//カート内に商品有り
					lblCartTxt.setText(getString(R.string.Menu_CartNotEmpty));
					ivwCart.setAlpha(255);
					AppCommon.setButtonEnabled(btnOrder, true);
				} else {
					//カート内に商品無し
					lblCartTxt.setText(getString(R.string.Menu_CartEmpty));
					// 76 out of 255 dims the cart icon to about 30% opacity when the cart is
					// empty.
					ivwCart.setAlpha(76);	//0.3 * 255 = 76.5
					AppCommon.setButtonEnabled(btnOrder, false);
				}

				//--- カタログの号数表示
				lblGou.setText(String.format(getString(R.string.Menu_Gou), catalogInfo.getString("gou")));

				//--- お売れ筋商品表示用エリアの表示
				_osusumeList = catalogInfo.getJSONArray("osusumeData");
				if (_osusumeList.length() == 0) {
					vwOsusumeBox.setVisibility(View.INVISIBLE);
					stopOsusumeTelop();
				} else {
					vwOsusumeBox.setVisibility(View.VISIBLE);
					_nextOsusumeIdx = 0;
					startOsusumeTelop();
				}

			} catch (JSONException e) {
				AppCommon.showErrorMsg(getString(R.string.ErrMsg_General), getString(R.string.MsgTitle_Error), "login", this);
			}
		}

		//--- お知らせメッセージの表示有無
		int infoMsgCount = 0;
		if (GV.getInfoMsg() != null)
			infoMsgCount = GV.getInfoMsg().length();
		if (infoMsgCount == 0) {
			vwOshiraseBox.setVisibility(View.INVISIBLE);
		} else {
			String oshiraseMsg = "";
			for (int i = 0 ; i < infoMsgCount ; i++) {
				try {
					JSONObject aInfoObj = GV.getInfoMsg().getJSONObject(i);
					oshiraseMsg = oshiraseMsg + String.format("%s\n", aInfoObj.getString("msg"));
				} catch (JSONException e) {}
			}
			tvwOshirase.setText(oshiraseMsg);
			vwOshiraseBox.setVisibility(View.VISIBLE);
		}

		//--- カタログが複数ある時は、他商品群のカート件数も確認し、
		//    下段のMenuボタン群の配置を変えてカタログ商品群切替えボタンを表示する
		JSONArray catalogAry = GV.getCatalogData();
		int catCount = (catalogAry == null) ? 0 : catalogAry.length();
		if (catCount > 1) {
			// Adds up the cart counts of all catalogs except the selected one. For example, with
			// three catalogs, index 0 selected and counts 0, 2 and 0, the sum is 2 and the switch
			// button gets the alternate image.
			int sonotaCartKensu = 0;
			for (int idx=0 ; idx<catCount ; idx++) {
				if (idx != GV.getSelCatalogIdx()) {
					try {
						JSONObject catInfo = catalogAry.getJSONObject(idx);
						sonotaCartKensu += catInfo.getInt("cartkensu");
					} catch (JSONException e) {}
				}
			}
			if (sonotaCartKensu > 0) {
				btnChgCat.setImageResource(R.drawable.selector_btn_chgcat_n);
			} else {
				btnChgCat.setImageResource(R.drawable.selector_btn_chgcat);
			}
			
			//Menuボタン群のマージンおよびボタンの配置を再計算する
        //それぞれのrelativeLayout.LayoutParamsをゲットし、
        //leftMarginを計算し直して各ボタンに適応させる
        Resources res = getResources();
		    int left0 = Math.round(res.getDimension(R.dimen.Menu_btmBtnLeftMgn_5));
		    int intval = Math.round(res.getDimension(R.dimen.Menu_btmBtnInterval_5));
        RelativeLayout.LayoutParams layout;
        
        layout = (RelativeLayout.LayoutParams)btnLogout.getLayoutParams();
        layout.leftMargin = left0;
        btnLogout.setLayoutParams(layout);
        
        left0 = left0 + intval;
        layout = (RelativeLayout.LayoutParams)btnChgCat.getLayoutParams();
        layout.leftMargin = left0;
        btnChgCat.setLayoutParams(layout);

        left0 = left0 + intval;
		    btnChgCat.setVisibility(View.VISIBLE);
        layout = (RelativeLayout.LayoutParams)btnInput.getLayoutParams();
        layout.leftMargin = left0;
        btnInput.setLayoutParams(layout);
        
        left0 = left0 + intval;
        layout = (RelativeLayout.LayoutParams)btnList.getLayoutParams();
        layout.leftMargin = left0;
        btnList.setLayoutParams(layout);
        
        left0 = left0 + intval;
        layout = (RelativeLayout.LayoutParams)btnSettings.getLayoutParams();
        layout.leftMargin = left0;
        btnSettings.setLayoutParams(layout);
			
		} else {
			
			// Four-button layout: the catalog-switch button is hidden and the other four close the
			// gap using the _4 dimensions.
			Resources res = getResources();
		    int left0 = Math.round(res.getDimension(R.dimen.Menu_btmBtnLeftMgn_4));
		    int intval = Math.round(res.getDimension(R.dimen.Menu_btmBtnInterval_4));
        RelativeLayout.LayoutParams layout;
        
        layout = (RelativeLayout.LayoutParams)btnLogout.getLayoutParams();
        layout.leftMargin = left0;
        btnLogout.setLayoutParams(layout);
        
        left0 = left0 + intval;
		    btnChgCat.setVisibility(View.INVISIBLE);
        layout = (RelativeLayout.LayoutParams)btnInput.getLayoutParams();
        layout.leftMargin = left0;
        btnInput.setLayoutParams(layout);
        
        left0 = left0 + intval;
        layout = (RelativeLayout.LayoutParams)btnList.getLayoutParams();
        layout.leftMargin = left0;
        btnList.setLayoutParams(layout);
        
        left0 = left0 + intval;
        layout = (RelativeLayout.LayoutParams)btnSettings.getLayoutParams();
        layout.leftMargin = left0;
        btnSettings.setLayoutParams(layout);
			
		}
		
		// The button bar is shown only after its margins have been set, so no stale layout flashes
		// on screen.
		vwMenuBtnContainer.setVisibility(View.VISIBLE);
		
	}

    //--------------------------------------------------------------------------------------------------------
    // お売れ筋商品プロモーション表示のアニメーション
    //    返送されてきた商品カタログ情報には「お売れ筋商品」の配列があるので
    //    _osusumeListにいったんコピーしておき、インデックス０からアニメーションで表示の処理をする
	//--------------------------------------------------------------------------------------------------------
	private void startOsusumeTelop() {
		
		// With no items there is nothing to scroll, and any earlier loop ends here on its next
		// restart.
		if ((_osusumeList == null) || (_osusumeList.length() == 0)) { return; }

		try {

			JSONObject onePromo = _osusumeList.getJSONObject(_nextOsusumeIdx);
			// A full-width space separates the recommendation number from the product name.
			String telopMsg = String.format("%s　%s", onePromo.getString("osusumeNO"), onePromo.getString("shnname"));

			//テキストビューにテロップ内容が最初ある時の位置やさきほどの長さの取得
			TextPaint tvPaint = lblOsusumeTlp.getPaint();
			// The text starts at the view's left padding; telopMsgLen is its drawn width in
			// pixels, and abvLen is half the box's layout width, used both as extra travel
			// distance and as scroll speed.
			float startTvwLeft = lblOsusumeTlp.getPaddingLeft();
			float telopMsgLen = tvPaint.measureText(telopMsg);
			float abvLen = vwOsusumeBox.getLayoutParams().width / 2.0f;
			

			//添え字をインクリメント、最後までいったら最初に戻す
			lblOsusumeTlp.setText(telopMsg);
			// The index is advanced before the animation starts, so the next restart shows the
			// next item. With three items the order is 0, 1, 2, 0.
			_nextOsusumeIdx++;
			if (_nextOsusumeIdx >= _osusumeList.length()) {
				_nextOsusumeIdx = 0;
			}

			//アニメーション作成
			// First stage: slide the text left by its left padding over 1 second, accelerating,
			// and hold the end position.
			_animOsusumeTlp = new TranslateAnimation(0, 0-startTvwLeft, 0, 0);
			_animOsusumeTlp.setInterpolator(new AccelerateInterpolator());
			_animOsusumeTlp.setDuration(1000);
			_animOsusumeTlp.setFillAfter(true);
			_animOsusumeTlp.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) { }
				public void onAnimationRepeat(Animation animation) { }
				public void onAnimationEnd(Animation animation) {
					AppCommon.LogD(TAG, "animation1 end");

					//テキストボックスの最終位置を計算
					float finishLeft = 0 - (telopMsgLen + abvLen) - startTvwLeft;
					AppCommon.LogD(TAG, String.format("finishLeft:%f",finishLeft));
					
					//２つ目のアニメーション作成
					_animOsusumeTlp = new TranslateAnimation(0-startTvwLeft, finishLeft, 0, 0);
			    // The duration keeps the speed at abvLen pixels per second: (300+200)/200*1000 =
			    // 2500 ms. The start offset holds the text still for 3 seconds before it scrolls.
			    _animOsusumeTlp.setDuration((long)((telopMsgLen + abvLen) / abvLen * 1000.0f));
			    _animOsusumeTlp.setInterpolator(new LinearInterpolator());
			    _animOsusumeTlp.setStartOffset(3000);
			    _animOsusumeTlp.setFillAfter(true);
			    _animOsusumeTlp.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) { }
						public void onAnimationRepeat(Animation animation) { }
						public void onAnimationEnd(Animation animation) {

							//アニメーション修了後の処理
							Handler handler = new Handler();
							handler.post(new Runnable() {
								public void run() {
									startOsusumeTelop();  //アニメーション再起動
								}
							});
						}
					});
			    lblOsusumeTlp.setAnimation(_animOsusumeTlp);
			    _animOsusumeTlp.start();
				}
			});
			lblOsusumeTlp.setAnimation(_animOsusumeTlp);
			_animOsusumeTlp.start();

		} catch (JSONException e) {
			return;
		}
		
	}

    //--------------------------------------------------------------------------------------------------------
    // お売れ筋商品プロモーション表示のアニメーションの停止
	//--------------------------------------------------------------------------------------------------------
	private void stopOsusumeTelop()  {
		// Only the current stage is cancelled; without an animation having been built there is
		// nothing to stop.
		if (_animOsusumeTlp != null) {
			 _animOsusumeTlp.cancel();
		}
	}

	
	//--------------------------------------------------------------------------------------------------------
	// ★★★★★★ AnimationListener メンバ
	//--------------------------------------------------------------------------------------------------------
	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Starts the ticker again, with whichever item _nextOsusumeIdx points to.
		startOsusumeTelop();
	}

	
	//--------------------------------------------------------------------------------------------------------
	// ★★★★★★ THJsonLoaderDelegate メンバ
	//--------------------------------------------------------------------------------------------------------
	@Override
	public void callbackOnStart() {
		AppCommon.LogD(TAG, "callbackOnStart()");
    // Relies on progress having been created in callGetRecommendItem before the request was
    // posted.
    progress.show();
	}

	@Override
	public void callbackOnFinish() {
		AppCommon.LogD(TAG, "callbackOnFinish()");
    progress.dismiss();
	}

	@Override
	public void callbackOnSuccess(String res) {
		AppCommon.LogD(TAG, "callbackOnSuccess()");
		AppCommon.LogD(TAG, res);

		JSONObject jsonObject;
		JSONObject jsonHeader;

		// Replies for any other API name are ignored, and then the view is not refreshed either.
		if (_apiName.equals(AppConst.GWSD_GET_REC_ITEM)) {

			try {
				jsonObject = new JSONObject(res);
				jsonHeader = jsonObject.getJSONObject ( "header" );
				
				//戻り値を解析して処理する
				AppCommon.LogD(TAG, "returnCode=" + jsonHeader.getString("returnCode"));

				String returnCode = jsonHeader.getString("returnCode");
				int errCode = jsonHeader.getInt("errCode");
				String errMsg = jsonHeader.getString("errMsg");

				// On an error reply, -999 sends the user straight back to login without a refresh,
				// and -11 shows the version-up prompt. Any other code shows the server's errMsg
				// and returns to login; refreshView still runs after these two cases.
				if (returnCode.equals(AppConst.GWSDRET_ERR)) {

					if (errCode == -999) {
						    //エラー受信時は強制的にログイン画面に戻す
							AppCommon.myFinishActivity("login_comm", this);
							return;
					} else if (errCode == -11) {
							AppCommon.showNeedVerUpMsg(jsonObject, this);
					} else {
						//----- ログイン画面へ行く
							AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error), "login", this);
					}

				} else {

					//----- グローバル変数を設定
					GV.storeCatalogInfo(jsonObject.getJSONObject("applData"), errCode, this);
					if (returnCode.equals(AppConst.GWSDRET_WARN) && ((errCode == -6) || (errCode == -10))) {
						GV.setOrderTimeMsg(errMsg, this);
					} else {
						GV.setOrderTimeMsg("", this);
					}
				}
			} catch (JSONException e) {
				// A malformed reply shows an error and goes to login, but refreshView below still
				// runs with whatever GV holds.
				AppCommon.showErrorMsg(getString(R.string.ErrMsg_ResponseData), getString(R.string.MsgTitle_Error), "login", this);
			}

			// 商品群の表示とボタンの動作の最新化
			refreshView();

		}

	}

	@Override
	public void callbackOnFailure(Throwable e, String res) {

        // Unknown-host and other failures differ only in the log text; the user sees a message
        // picked from the exception by getCommErrorMsgId.
        if (e instanceof UnknownHostException) {
        	AppCommon.LogD(TAG, "存在しないサイトを指定しました");
        } else {
        	AppCommon.LogD(TAG, "エラーが起こりました");
        }
        AppCommon.LogD(TAG, e.toString());
        
		AppCommon.LogD(TAG, "callbackOnFailure()");
		//----- ログイン画面へ行く
		AppCommon.showCommErrorMsg(
				getString(AppCommon.getCommErrorMsgId(e)),
				getString(R.string.MsgTitle_Error),
				"login",
				this);

		
	}


	/**
	 * Nothing is done when the timeout check passes; the screen stays as it is.
	 */
	@Override
	public void timeoutCheckOnSuccess() {
	}

    //--------------------------------------------------------------------------------------------------------
	// ダイアログボタンのリスナー
    //    ログアウト確認ダイアログのボタンタップ
	//--------------------------------------------------------------------------------------------------------
	private DialogInterface.OnClickListener askLogoutBtnListener = new DialogInterface.OnClickListener() {
		// Goes to login without checking which dialog button was pressed.
		public void onClick(DialogInterface dialog, int which) {
			//----- ログイン画面へ行く
			AppCommon.myFinishActivity("login", MenuActivity.this);
		}
	};

	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	//   タッチイベント

    //--------------------------------------------------------------------------------------------------------
    // 「お知らせ」ボタンがタップされた
	//--------------------------------------------------------------------------------------------------------
	public void oshiraseButtonAction(View view) {
		//お知らせテキストを表示
		AppCommon.showOshirase(tvwOshirase.getText().toString(), "", this);
	}
	
  //--------------------------------------------------------------------------------------------------------
  // 「ログアウト」ボタンタップ
	//--------------------------------------------------------------------------------------------------------
	public void logoutButtonAction(View v) {
		// The logout button leaves directly, without the confirmation dialog that the back key
		// shows.
		AppCommon.myFinishActivity("login", this);
	}

  //--------------------------------------------------------------------------------------------------------
  // 「商品カタログ切替」ボタンタップ
  //    複数の商品群切替かどうかは画面初期化または更新時に判断済
	//--------------------------------------------------------------------------------------------------------
	public void chgCatButtonAction(View v) {
		
		// The button is only visible when there is more than one catalog, as decided in
		// refreshView.
		AppCommon.LogD(TAG, "chgCatButtonAction");
		//カタログ切替の処理へ行く
		AppCommon.myFinishActivity("chgcat", this);
	}

  //--------------------------------------------------------------------------------------------------------
  // 「注文入力」ボタンタップ
	//--------------------------------------------------------------------------------------------------------
	public void inputButtonAction(View v) {
		// Each of these buttons only passes its action string to AppCommon, which handles the
		// finish and the next screen.
		AppCommon.myFinishActivity("input", this);
	}
	
  //--------------------------------------------------------------------------------------------------------
  // 「一覧」ボタンタップ
	//--------------------------------------------------------------------------------------------------------
	public void listButtonAction(View v) {
		AppCommon.myFinishActivity("list", this);
	}
	
  //--------------------------------------------------------------------------------------------------------
  // 「各種設定」ボタンタップ
	//--------------------------------------------------------------------------------------------------------
	public void settingButtonAction(View v) {
		// Opens the settings screen through the shared "settings" action.
		AppCommon.myFinishActivity("settings", this);
	}
	
  //--------------------------------------------------------------------------------------------------------
  // 「注文する」ボタンタップ
	//--------------------------------------------------------------------------------------------------------
	public void cartOrderButtonAction(View v) {
	    //注文リスト表示画面に行く
		AppCommon.myFinishActivity("list", this);
	}


}
