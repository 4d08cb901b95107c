/*
 * Shows one image button per skin listed in the bundled skin_list.json asset and lets the user
 * pick one, storing the chosen name through GV.setSkinNm. onCreate parses the asset into
 * listItems. Each onResume may run a TimeoutChecker, then rebuilds every button's normal and
 * selected images and marks the button whose tag equals the current GV skin name. Buttons are
 * found by tag, so each skin name in the list must be the tag of an ImageButton inside the
 * StgChgSkin layout. mCurSelIdx links setupView and selButtonAction: it holds the list index of
 * the highlighted button, or -1 when none matches.
 */
package jp.or.tellalia.gcsporderapp;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;

public class StgChgSkinActivity extends Activity implements TimeoutCheckerDelegate {
	final String TAG = "StgChgSkin";
	private int mCurSelIdx;
	/**
	 * True from onCreate until the first onResume, so a freshly created screen skips the server
	 * timeout check once; onResume then resets it so later resumes run the check.
	 */
	private Boolean _skipTimeoutCheck;
	/**
	 * Holds skin name strings; stays null when the asset can't be read or parsed.
	 */
	private JSONArray listItems = null;	// スキン定義リスト

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppCommon.LogD(TAG, "onCreate");

		// リソース準備
		setContentView(R.layout.activity_stg_chg_skin);

	    AssetManager assetManager = getAssets();
	    try {
	        // The file is read line by line and joined without line breaks, which JSON tolerates
	        // between tokens.
	        InputStream is = assetManager.open("skin_list.json");
	        InputStreamReader isr = new InputStreamReader(is);
	        BufferedReader reader = new BufferedReader(isr);
	        String readline;
	        String sJson = "";
	        while ((readline = reader.readLine()) != null) {
	        	sJson += readline;
	        }
	        reader.close();
	        // JSONデータをオブジェクトへ
			this.listItems = new JSONArray(sJson);
	    } catch (IOException e) {
	        e.printStackTrace();
	    } catch (JSONException e) {
			// JSONデータにエラーがあった
			e.printStackTrace();
			AppCommon.LogD(TAG, "Failed to parse 'skin_list.json' .");
		}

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
 		AppCommon.LogD(TAG, "onSaveInstanceState");
		GV.saveState(this);
 	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		AppCommon.LogD(TAG, "onRestoreInstanceState");
		// 個別に保存した情報を戻す
		GV.restoreState(this);

		// getNextAction is read only after restoreState, so it reflects the restored values.
		if (!AppCommon.getNextAction(this).isEmpty()) {
			// アプリ復帰だったので画面を破棄する
			finish();
			return;
		}
		else {
			// Clearing the flag makes the onResume that follows a restore run the timeout check.
			_skipTimeoutCheck = false;

			String action = AppCommon.getNextAction(this);
			if (!action.isEmpty())
				AppCommon.myFinishActivity(action, this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// タイムアウトチェック
		if (!_skipTimeoutCheck) {
			// The checker answers through timeoutCheckOnSuccess, which does nothing here, so
			// setupView runs without waiting for the result; error replies are handled by the
			// checker's own dialogs.
			TimeoutChecker checker = new TimeoutChecker(this, this);
			checker.execTimeoutCheck();
		}
		_skipTimeoutCheck = false;

		// 画面セットアップ
		this.setupView();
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

	@Override
	public void onBackPressed() {
		AppCommon.LogD(TAG, "onBackPressed()");
		// Back behaves like the close button and finishes with the cancel action.
		AppCommon.myFinishActivity("cancel", this);
	}

    // ＜＜ スキンデザイン設定 ＞＞

    // 画面セットアップ
	private void setupView() {
		int listCount;
		try {
			// 選択中のスキンインデックス取得
			mCurSelIdx = -1;
			// Each pass rebuilds one button's images and compares its name with GV's current skin;
			// the last matching index wins, and an unreadable entry is skipped.
			listCount = this.listItems.length();
			for (int i = 0; i < listCount; i++) {
				makeButtonImage(i);

				try {
					if (GV.getSkinNm().equals(this.listItems.getString(i))) {
						mCurSelIdx = i;
					}
				} catch (JSONException e) {
				}
			}
			// With no match, no button is marked and mCurSelIdx stays -1.
			if (mCurSelIdx >= 0) {
				// 選択中デザインボタンをセレクト状態にする
				try {
					String skName = this.listItems.getString(mCurSelIdx);
		            View baseLayout = findViewById(R.id.StgChgSkin);
		            ImageButton selButton = (ImageButton)baseLayout.findViewWithTag(skName);
		            selButton.setSelected(true);
				} catch (JSONException e) {
				}
			}
		} catch (Resources.NotFoundException e) {
		}
	}

	// 閉じるボタンが選択された時の処理
	public void closeButtonAction(View v) {
		// 「設定画面に戻る」
		AppCommon.myFinishActivity("cancel", this);
	}

	// ボタンが選択された時の処理
	public void selButtonAction(View view) {
		// The tag is the skin name; its index comes from a linear search of listItems, giving -1
		// for a name not in the list.
		ImageButton b = (ImageButton) view;
		String skName = b.getTag().toString();
		int sidx;
		sidx = getButtonIndex(skName);
		// Tapping the button that is already selected changes nothing and does not store the name
		// again.
		if (mCurSelIdx == sidx) {
			return;
		}
		b.setSelected(true);

		// Only the index of the old selection is kept, so its button is looked up again by tag.
		if (mCurSelIdx >= 0) {
			// 前回選択分はセレクト解除
			b = getSkinButton(mCurSelIdx);
			b.setSelected(false);
		}
		mCurSelIdx = sidx;

		// ボタンで選択されたスキンのテーマ名をグローバル情報へ格納する
		GV.setSkinNm(skName, this); 
	}

	// スキンリストインデックスからボタンオブジェクトを取得する
	private ImageButton getSkinButton(int index) {
		// Stays null when the index can't be read from the list; findViewWithTag also gives null
		// for a tag not in the layout.
		ImageButton button = null;

		try {
			String skName = this.listItems.getString(index);

			View baseLayout = findViewById(R.id.StgChgSkin);
            button = (ImageButton)baseLayout.findViewWithTag(skName);
		} catch (JSONException e) {
		}
		return button;
	}
	
	// スキンテーマ名からボタンリストインデックスを取得する
	private int getButtonIndex(String tag) {
		int listCount;
		// The first matching entry stops the search; -1 means no entry equals the tag.
		int index = -1;
		listCount = this.listItems.length();
		for (int i = 0; i < listCount; i++) {
			try {
				if(this.listItems.getString(i).equals(tag)) {
					index = i;
					break;
				}
			} catch (JSONException e) {
			}
		}
		return index;
	}

	// ボタン状態画像生成
	private void makeButtonImage(int index) {
		try {
			// Builds a two-state drawable for the button tagged with this skin name: the thumbnail
			// with a margin when not selected, and the same image with a red frame when selected.
			String skName = this.listItems.getString(index);
			// サムネイルサイズ、マージン準備
			Resources res = getResources();
			float w = res.getDimension(R.dimen.d_90dp);
			float h = res.getDimension(R.dimen.d_100dp);
			float xMgn = res.getDimension(R.dimen.d_5dp);
			float fltW = res.getDimension(R.dimen.d_2dp);

			// スキンサムネイルの読み込み
			BitmapDrawable image = (BitmapDrawable)AppCommon.getAppSkinBitmap(
					res,
					String.format("%s_thumb", skName) );
			// Both states use one box sized by the d_90dp and d_100dp dimensions, so the button
			// keeps its size when selection toggles.
			Rect targetRect = new Rect(0, 0, (int)w, (int)h);

			// マージン余白ありのサムネイル生成
			Bitmap nalImage = ThumbnailFactory.createThumbnail(
					image.getBitmap(),
					targetRect,
					(int)xMgn, (int)xMgn,
					ThumbnailFactory.LayoutType.FIT,
					true, Color.TRANSPARENT );
			BitmapDrawable drwNalImage = new BitmapDrawable(nalImage);

			// マージン余白なしのサムネイル生成
			Bitmap selImage = ThumbnailFactory.createThumbnail(
					nalImage,
					targetRect,
					0, 0,
					ThumbnailFactory.LayoutType.FIT,
					true, Color.TRANSPARENT );
			// The second pass copies the margined image into a new bitmap of the same size.
			// Because the sizes match and onlyShrink is true, it is drawn at scale 1, and the
			// frame can be drawn on the copy without changing nalImage.
			Canvas canvas = new Canvas(selImage);

			// 枠線を描画するペイント
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStrokeWidth(fltW);
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE);
			
			// 枠線幅を考慮したRect設定
			Rect r = new Rect(targetRect);
			// A stroke is centred on its path, so insetting by half the stroke width keeps the
			// whole frame inside the bitmap; for example, a 4px stroke gives an inset of 2.
			int inset = (int)(fltW / 2);
			r.inset(inset, inset);
			canvas.drawRect(r, paint);
			BitmapDrawable drwSelImage = new BitmapDrawable(selImage);

			// ボタン状態ドロワブル
			StateListDrawable drw = new StateListDrawable();
			// The first state set matches only unselected, enabled buttons; the selected image is
			// used for any selected button.
			drw.addState(new int[]{
				-android.R.attr.state_selected,
				android.R.attr.state_enabled
			}, drwNalImage);
			drw.addState(new int[]{
				android.R.attr.state_selected
			}, drwSelImage);

            View baseLayout = findViewById(R.id.StgChgSkin);
            // The layout must hold an ImageButton with this tag for the drawable to be set.
            ImageButton selButton = (ImageButton)baseLayout.findViewWithTag(skName);
            selButton.setImageDrawable(drw);
		} catch (JSONException e) {
		}
	}

	// タイムアウトチェックの結果
	@Override
	public void timeoutCheckOnSuccess() {
	}

}
