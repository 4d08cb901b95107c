/*
 * Static helpers shared by the app's activities: the header object for server requests, modal
 * dialogs, skin drawables, number and mail-address formatting, tap-sound players, and reduced-tax
 * display of product names and prices. Many of the dialogs end the current activity through
 * myFinishActivity, which stores a next-action string under the "nextAction" preferences file
 * before finishing, and getNextAction reads it back. The cart message, name and price helpers all
 * decide their output from the result map of chkKeigenShohin. Tap sounds follow a fixed order:
 * setupTapSound builds the players, playTapSound uses them, and releaseTapSound frees them.
 */
package jp.or.tellalia.gcsporderapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppCommon {
    /**
     * Passed as both the left and right level to MediaPlayer.setVolume, whose range is 0.0 to 1.0,
     * so every tap sound plays at full player volume.
     */
    private final static float 	BEEP_VOLUME 		= 1.0f;	// ビープの音量

    // IF系のヘッダ作成
    public static JSONObject makeIFHeader(Context context, String reqId) throws JSONException {
        // The header carries four entries: app version, a constant device type, the Android
        // release string and the caller's request id. The JSONException from put is passed up to
        // the caller.
        JSONObject headerJson = new JSONObject();

        // Verの取得
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo;
        String ver = "";
        // 自身の情報取得
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // If the package lookup fails, ver stays "" and the header is still built with an
            // empty version.
            ver = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        headerJson.put(AppConst.REQHDRKEY_APPVER,ver);
        headerJson.put(AppConst.REQHDRKEY_DEVTYPE,AppConst.REQHDR_DEVTYPE);
        headerJson.put(AppConst.REQHDRKEY_OSVER,Build.VERSION.RELEASE);
        headerJson.put(AppConst.REQHDRKEY_REQID, reqId);

        return headerJson;
    }

    // Activityを指定して終了
    public static void  myFinishActivity(String act, Activity activity){
        String fmt="myFinishActivity:%s";
        LogD("AppCommon", String.format(fmt,act));

        // The next action is written before finish(), so any code that reads getNextAction after
        // this activity ends already sees act.
        setNextAction(act,activity);
        activity.setResult(Activity.RESULT_OK,activity.getIntent());
        activity.finish();
    }

    // 次に実行するActivityを記憶
    public static void  setNextAction(String a, Activity activity){

        // 終わった後に実行するActivityを記憶する
        SharedPreferences sp = activity.getSharedPreferences("nextAction", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // A null or empty action clears the whole "nextAction" file, so getNextAction then returns
        // "" instead of a stale value.
        if (a==null || a.isEmpty()) {
            editor.clear();
        } else editor.putString("nextAction",a);
        // commit writes synchronously, so the value is stored before the caller goes on to finish
        // the activity.
        editor.commit();
    }

    // 次に実行するActivityを取得
    public static String getNextAction(Activity activity){
        SharedPreferences sp = activity.getSharedPreferences("nextAction", Activity.MODE_PRIVATE);
        // Returns "" when nothing has been stored or after setNextAction cleared the file.
        return sp.getString("nextAction","");
    }

    // お知らせダイアログ表示
	public static void showOshirase(String msg, final String nextAction, final Activity activity){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The dialog can't be cancelled, so the Close button is the only way out of it. An empty
		// nextAction leaves the activity open after Close.
		builder.setCancelable(false);
        builder.setTitle(activity.getString(R.string.MsgTitle_Info));
		builder.setMessage(msg);

		builder.setPositiveButton(activity.getString(R.string.Close), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                if (!nextAction.isEmpty()) myFinishActivity(nextAction, activity);
                }
		});
		builder.show();		
	}
	
	// ログイン係
	public static void showLoginMsg(String msg, final String nextAction, final Activity activity){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity); 
		builder.setCancelable(false);
        builder.setTitle(activity.getString(R.string.MsgTitle_Info));
		builder.setMessage(msg);

		builder.setPositiveButton(activity.getString(R.string.Close), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                // Behaves exactly like showOshirase: Close finishes the activity only when
                // nextAction is non-empty.
                if (!nextAction.isEmpty()) myFinishActivity(nextAction, activity);
			}
		});
		builder.show();
	}

    // M999が返答された場合のダイアログ(コントロールは復帰する)
    public static void showM999ErrorMsg(JSONObject jobj, final Activity a){

        // The dialog text is built from two sources that may be missing: header.errMsg and each
        // applData.maintemsg[i].msg. A missing part stays "", and a parse failure in the loop
        // keeps only the lines read before it.
        String msg = "";
        String mainMsg ="";
        String title=a.getString(R.string.MsgTitle_Info);

        // ヘッダからエラーメッセージを取得
        try { msg=jobj.getJSONObject("header").getString("errMsg"); } catch (JSONException e) {};
        // アプリケーション固有データからメッセージを取得
        try {
            JSONObject appl= jobj.getJSONObject("applData");
            if (appl!=null) {
                JSONArray maintes = appl.getJSONArray("maintemsg");
                int cnt = maintes.length();
                if (cnt>0) {
                    // データ表示
                    mainMsg ="";
                    for (int i=0;i<cnt;i++) {
                        JSONObject obj= maintes.getJSONObject(i);
                        mainMsg += String.format("%s\n", obj.getString("msg"));
                    }
                }
            }
        } catch (JSONException e) {};

        // For example, errMsg "Down" and two entries "A" and "B" give "Down\n\nA\nB\n".
        msg = String.format("%s\n\n%s",msg,mainMsg);

        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(msg);

        // Close only dismisses the dialog, so control stays in the current activity as the
        // method's title says.
        builder.setPositiveButton(a.getString(R.string.Close), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }
	
	// エラーメッセージ係
	public static void showErrorMsg(String msg, String title, final String nextAction, final Activity activity){
        // 終了処理の為に呼び出しActivity名を記憶する
        setNextAction(nextAction,activity);
        // ダイアログの表示
		AlertDialog.Builder builder = new AlertDialog.Builder(activity); 
		// setNextAction already ran before the dialog appears, so the stored value is updated (or
		// cleared when nextAction is empty) even if the user never presses Close.
		builder.setCancelable(false);
        builder.setTitle(title);
		builder.setMessage(msg);
		
		builder.setPositiveButton(activity.getString(R.string.Close), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                if (!nextAction.isEmpty()) myFinishActivity(nextAction, activity);
			}
		});
		builder.show();
	}
	
	// エラーメッセージ係
	public static void showErrorMsg(String msg, String title, DialogInterface.OnClickListener r, final Activity activity){
		// The caller's listener decides what Close does. The stored next action is left untouched
		// here.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity); 
		builder.setCancelable(false);
        builder.setTitle(title);
		builder.setMessage(msg);
		
		builder.setPositiveButton(activity.getString(R.string.Close), r);
		builder.show();
	}
	
	// アラートメッセージ係
	public static void showAlertMsg(String msg, String title, final String nextAction, final Activity activity){
		// Unlike showErrorMsg, nothing is stored up front. The next action is written only when
		// Close is pressed with a non-empty nextAction.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity); 
		builder.setCancelable(false);
        builder.setTitle(title);
		builder.setMessage(msg);
		
		builder.setPositiveButton(activity.getString(R.string.Close), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                if (!nextAction.isEmpty()) myFinishActivity(nextAction, activity);
			}
		});
		builder.show();
	}
	
	// アラートメッセージ係
	public static void showAlertMsg(String msg, String title,DialogInterface.OnClickListener l,final Activity activity){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity); 
		builder.setCancelable(false);
        builder.setTitle(title);
		builder.setMessage(msg);
		// A null listener makes Close just dismiss the dialog.
		builder.setPositiveButton(activity.getString(R.string.Close), l);
		builder.show();
	}
	
	// カート追加メッセージ係
	public static void showCartAddMsg(final String catno,JSONObject obj,final View.OnClickListener l,final Activity a){
		
		// A plain Dialog is used, not AlertDialog, so a custom layout can be shown. The back key
		// is routed through the same listener as the Close button.
		final Dialog dialog = new Dialog(a) {
                    @Override
                    public void onBackPressed() {
                        // The listener gets a null View here but the real button from Close, so it
                        // must not rely on its argument.
                        l.onClick(null);//コンテキストのbackキーの代わりのOnClickListener を実行
                        dismiss();
                    }
		};
        dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg_b);
		dialog.setContentView(R.layout.dialog_cart_add_msg);
		
		try{
			String hontai = formatNumberS(obj.getString("hontai"));
			String zeikomi =formatNumberS(obj.getString("zeikomi"));
			String sname = obj.getString("shnname");
			String qty = obj.getString("suu");
			String unit = obj.getString("shnmsg");

            // chkKeigenShohin returns zeidsp as a boxed Integer, and the switch chooses the
            // message format from it. A value matching no case leaves lblMsg unset.
            int zeidsp = (Integer) chkKeigenShohin(obj).get("zeidsp");
            switch (zeidsp) {
                case AppConst.ZEIDSP_NONE:
                    // With no tax display, the message takes name, base price, quantity and unit
                    // only. The tax-included price is not shown.
                    String str = String.format(a.getString(R.string.CartAddMsg_MsgFmt), sname, hontai, qty, unit);
                    ((TextView) dialog.findViewById(R.id.lblMsg)).setText(str);
                    break;
                case AppConst.ZEIDSP_10:
                    // The rate goes in as text, "10" here and "8" in case ZEIDSP_8, because the format
                    // string takes it as a string argument.
                    str = String.format(a.getString(R.string.CartAddMsg_MsgFmt2), sname, hontai, "10", zeikomi, qty, unit);
                    ((TextView) dialog.findViewById(R.id.lblMsg)).setText(str);
                    break;
                case AppConst.ZEIDSP_8:
                    SpannableStringBuilder sb = new SpannableStringBuilder();
                    str = String.format(a.getString(R.string.CartAddMsg_MsgFmt2), sname, hontai, "8", zeikomi, qty, unit);
                    sb.append(str);
                    // 商品名
                    TextView tv = ((TextView) dialog.findViewById(R.id.lblMsg));
                    // The size and color spans repeat the TextView's own settings over the name,
                    // so only the red span below changes how the text looks.
                    sb.setSpan(new AbsoluteSizeSpan((int) tv.getTextSize(), false), 0, sname.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    sb.setSpan(new ForegroundColorSpan(tv.getCurrentTextColor()), 0, sname.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    // Only a trailing full-width asterisk is turned red. With a name such as
                    // "Tea＊", the span covers the last character alone.
                    if (sname.substring(sname.length() - 1).equals("＊")) {
                        sb.setSpan(new ForegroundColorSpan(Color.RED), sname.length() - 1, sname.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        tv.setText(sb);
                    } else {
                        // Without the asterisk, the plain string is used and the built spans are
                        // discarded.
                        tv.setText(str);
                    }
                    break;
                case AppConst.ZEIDSP_HIKAZEI:
                    // Tax-exempt and duty-free items share MsgFmt3, which puts a label string in
                    // place of the rate and tax-included price.
                    str = String.format(a.getString(R.string.CartAddMsg_MsgFmt3), sname, hontai, a.getString(R.string.hikazei), qty, unit);
                    ((TextView) dialog.findViewById(R.id.lblMsg)).setText(str);
                    break;
                case AppConst.ZEIDSP_MENZEI:
                    str = String.format(a.getString(R.string.CartAddMsg_MsgFmt3), sname, hontai, a.getString(R.string.menzei), qty, unit);
                    ((TextView) dialog.findViewById(R.id.lblMsg)).setText(str);
                    break;
            }

			
            ((TextView)dialog.findViewById(R.id.lblTitle)).setText(a.getString(R.string.CartAddMsg_Title));
			((TextView)dialog.findViewById(R.id.lblCatno)).setText(catno);
			//閉じるボタン
			dialog.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The caller's listener runs before dismiss, so it still sees the dialog on
					// screen.
					l.onClick(v);
					dialog.dismiss();
				}
			});
				
			dialog.show();
		}
		catch(JSONException e){
			// Any missing key in obj, such as "hontai" or "suu", lands here. The cart dialog is
			// never shown, and closing the error finishes toward "login".
			showFatalErrorMsg(a.getString(R.string.ErrMsg_General),a.getString(R.string.MsgTitle_Error),"login",a);
		}
	}


	// 通信エラーメッセージ係
	public static void showCommErrorMsg(String msg, String title, final String nextAction, final Activity activity){
		
		// 終了処理の為に呼び出しActivity名を記憶する
        setNextAction(nextAction, activity);
		
		// ダイアログの表示
		AlertDialog.Builder builder = new AlertDialog.Builder(activity); 
		// Behaves the same as showErrorMsg: the action is stored first and Close finishes the
		// activity when it is non-empty.
		builder.setCancelable(false);//キャンセル禁止
        builder.setTitle(title);
		builder.setMessage(msg);
		
		builder.setPositiveButton(activity.getString(R.string.Close), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                if (!nextAction.isEmpty()) myFinishActivity(nextAction, activity);
			}
		});
		builder.show();		
	}
	
	
	// 重度のエラーメッセージ係
	public static void showFatalErrorMsg(String msg, String title, final String nextAction, final Activity activity){
		// 終了処理の為に呼び出しActivity名を記憶する
        setNextAction(nextAction, activity);
		// ダイアログの表示
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Same flow as showCommErrorMsg. The separate method keeps severe errors apart from
		// ordinary ones for callers.
		builder.setCancelable(false);//キャンセル禁止
        builder.setTitle(title);
		builder.setMessage(msg);
		
		builder.setPositiveButton(activity.getString(R.string.Close), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                if (!nextAction.isEmpty()) myFinishActivity(nextAction, activity);
			}
		});
		builder.show();		
	}
	
			
	/**
	 * Same store-then-finish flow as showFatalErrorMsg, with title and message chosen by the
	 * caller.
	 */
	public static void showStdAlert(String msg, String title, final String nextAction, final Activity activity){
		
		// 終了処理の為に呼び出しActivity名を記憶する
        setNextAction(nextAction, activity);

		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);//キャンセル禁止
        builder.setTitle(title);
		builder.setMessage(msg);
		
		builder.setPositiveButton(activity.getString(R.string.Close), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                if (!nextAction.isEmpty()) myFinishActivity(nextAction, activity);
			}
		});
		builder.show();		
	}
				
	/**
	 * Only Yes runs caller code. No just dismisses the dialog, and the dialog can't be cancelled.
	 */
	public static void showStdAlertYesNo(String msg,String title,DialogInterface.OnClickListener Yes,final Activity activity){
		// ダイアログの表示
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);//キャンセル禁止
        builder.setTitle(title);
		builder.setMessage(msg);
		
		builder.setPositiveButton(activity.getString(R.string.Yes), Yes);		

		builder.setNegativeButton(activity.getString(R.string.No), new OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();		
	}
	
	/**
	 * Both buttons use the caller's listeners. A null listener makes that button just dismiss.
	 */
	public static void showStdAlertYesNo(String msg,String title,DialogInterface.OnClickListener Yes,DialogInterface.OnClickListener No,final Activity a){
		// ダイアログの表示
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setCancelable(false);//キャンセル禁止
        builder.setTitle(title);
		builder.setMessage(msg);
		
		builder.setPositiveButton(a.getString(R.string.Yes), Yes);			
		builder.setNegativeButton(a.getString(R.string.No), No);
		builder.show();		
	}
	
	// 更新通知
	public static void showNeedVerUpMsg(JSONObject jobj,final Activity a){

        // URLの記憶
        try {
            // The download URL is stored in GV before the dialog appears, because the "Now" button
            // reads it back from GV rather than from jobj.
            JSONObject appl= jobj.getJSONObject("applData");
            if (appl!=null) {
                GV.setAppDLURL(appl.getString("appURL"),a);
            }
        } catch (JSONException e) {
            // Without applData or appURL, no update prompt is shown. A fatal error leading to
            // "login" is shown instead, and the method returns.
            showFatalErrorMsg(a.getString(R.string.ErrMsg_General),a.getString(R.string.MsgTitle_Error),"login",a);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setCancelable(false);//キャンセル禁止
        builder.setTitle(a.getString(R.string.NeedUpd_Title));
		builder.setMessage(a.getString(R.string.NeedUpd_Msg));
		
		builder.setPositiveButton(a.getString(R.string.NeedUpd_Now), new OnClickListener()
		  {
			 @Override
			public void onClick(DialogInterface dialog, int which) {
                 // Opens the stored URL with an ACTION_VIEW intent, so the device's handler for
                 // that URI (for example a browser or store) decides what opens. The dialog itself
                 // does not finish the activity.
                 Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(GV.getAppDLURL()));
                 a.startActivity(i);
			}
		  });		
	    
		builder.setNegativeButton(a.getString(R.string.NeedUpd_Later), new OnClickListener()
		{
		
			@Override
			public void onClick(DialogInterface dialog, int which) {
                // Choosing "Later" finishes the current activity with "login" as the next action.
                myFinishActivity("login", a);
			}
		});
		builder.show();			
	}
	
	
	
	// ボタン有効化
	public static void setButtonEnabled(ImageButton ib, boolean b){
		ib.setEnabled(b);
		// ImageView alpha runs from 0 to 255. Disabled buttons get 76, about 30% opacity, and
		// enabled ones are fully opaque.
		ib.setAlpha( b?255:76);
	}
	
	// キーボードを隠す
	public static void hideKB(Activity act, View view) {
		// The keyboard is hidden for the window that holds view, so view must be attached to a
		// window. Flags 0 means no extra hide conditions.
		InputMethodManager inputMethodManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
	    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	// スキン画像読み込み
	public static Drawable getSkinBitmap( Resources r,String imgnm) throws NotFoundException {
		
		// With skin name "s1" and imgnm "btn", this looks up
		// "jp.or.tellalia.gcsporderapp:drawable/s1_btn". An unknown name gives id 0, and
		// getDrawable then throws NotFoundException.
		String idname = String.format("%s:drawable/%s_%s",AppCommon.class.getPackage().getName(),GV.getSkinNm(),imgnm);
		int id= r.getIdentifier(idname, null, null);
		return r.getDrawable(id);
	}
	
	// スキン画像読み込み
	public static Drawable getAppSkinBitmap( Resources r,String imgnm) throws NotFoundException {
		
		// Same lookup as getSkinBitmap but with no skin-name prefix, for images shared by every
		// skin.
		String idname = String.format("%s:drawable/%s",AppCommon.class.getPackage().getName(),imgnm);
		int id= r.getIdentifier(idname, null, null);
		return r.getDrawable(id);
	}
	
	// スキン用状態付きボタン返却係
	public static Drawable getSkinStates(Resources r,String imgnm,float radius) throws NotFoundException {
		// ドロアブルデータ作成
		BitmapDrawable bmp = (BitmapDrawable) getSkinBitmap(r,imgnm);
		// The image is loaded three times so each state gets its own Drawable instance. Every skin
		// image must be a bitmap, or the cast throws ClassCastException.
		BitmapDrawable bmp2 = (BitmapDrawable) getSkinBitmap(r,imgnm);
		// The pressed and disabled looks are the same bitmap under a black overlay with rounded
		// corners. The disabled overlay (#a0000000) has a higher alpha than the pressed one
		// (#80000000), so it is darker.
		PaintDrawable pdA = new PaintDrawable(Color.parseColor("#80000000"));
		pdA.setCornerRadius(radius);
		Drawable[] layersA = new Drawable[]{ bmp2 , pdA };
		Drawable layerdrawableA = new LayerDrawable(layersA);
		BitmapDrawable bmp3 = (BitmapDrawable) getSkinBitmap(r,imgnm);
		PaintDrawable pdD = new PaintDrawable(Color.parseColor("#a0000000"));
		pdD.setCornerRadius(radius);
		Drawable[] layersD = new Drawable[]{ bmp3 , pdD };
		Drawable layerdrawableD = new LayerDrawable(layersD);
		StateListDrawable sld =new StateListDrawable();
		// StateListDrawable takes the first matching state set, so a pressed view matches the
		// second entry even when disabled, and only a disabled, unpressed view reaches the third.
		sld.addState(new int[] { -android.R.attr.state_pressed,android.R.attr.state_enabled} , bmp);
		sld.addState(new int[] {android.R.attr.state_pressed}, layerdrawableA);
		sld.addState(new int[] {-android.R.attr.state_enabled}, layerdrawableD);
		return sld;	
	}
		
	// スキン用状態付きボタン返却係
	public static Drawable getSkinOnOff(Resources r,String imgnm) throws NotFoundException {
		BitmapDrawable bmpoff = (BitmapDrawable) getSkinBitmap(r,imgnm);
		// The selected image is the unselected name plus "_on". For example, "tab" pairs skin
		// images "tab" and "tab_on".
		BitmapDrawable bmpon  = (BitmapDrawable) getSkinBitmap(r,String.format("%s_on",imgnm));
		StateListDrawable sld =new StateListDrawable();
		sld.addState(new int[] { -android.R.attr.state_selected} , bmpoff);
		sld.addState(new int[] {android.R.attr.state_selected}, bmpon);
		return sld;
	}

	// 固定パックOn/Off用ビットマップ
	public static Drawable getAppSkinOnOff(Resources r,String imgnm) throws NotFoundException {
		// Same on/off pairing as getSkinOnOff, using app-wide images with no skin prefix.
		BitmapDrawable bmpoff = (BitmapDrawable) getAppSkinBitmap(r,imgnm);
		BitmapDrawable bmpon  = (BitmapDrawable) getAppSkinBitmap(r,String.format("%s_on",imgnm));
		StateListDrawable sld =new StateListDrawable();
		sld.addState(new int[] { -android.R.attr.state_selected} , bmpoff);
		sld.addState(new int[] {android.R.attr.state_selected}, bmpon);
		return sld;
	}
	
	
	// 数値のフォーマットを整える
	public static String formatNumber(int num){		
		// Formatting is delegated to the shared NumberFormat from GV, so grouping and locale
		// follow that instance.
		NumberFormat nf = GV.getNF();
		return nf.format(num);
	}

	//	hontai: '100.00' などの数値文字列の整数部をフォーマットし、小数部はそのまま付ける
	public static String formatNumberS(String num){
		String str="";
		// Only an input with exactly one dot keeps a fraction. "1234.50" formats 1234 with GV's
		// NumberFormat and adds ".50" unchanged.
		String[] s = num.split("\\.");
		if (s.length == 2) {
			NumberFormat nf = GV.getNF();
            int val = 0;
            // A non-numeric integer part such as "abc.5" becomes 0, giving the formatted 0
            // followed by ".5".
            try {val = Integer.parseInt(s[0], 10);} catch (NumberFormatException nx) {}
			str = nf.format(val);
			str += String.format(".%s",s[1]);
		}else{
			NumberFormat nf = GV.getNF();
            int val = 0;
            // An input with no dot, or with two or more dots such as "1.2.3", is parsed whole. If
            // parsing fails, the result is the formatted 0.
            try {val = Integer.parseInt(num, 10);} catch (NumberFormatException nx) {}
			str = nf.format(val);
		}
		return str;
	}
	
	// メールアドレス確認
	public static boolean checkMail(String mailaddr){
		
		// Any character outside ASCII letters, digits, '@', '_', '-' and '.' rejects the address
		// at once. An empty string passes this test and is rejected below.
		if (!mailaddr.matches("^[0-9a-zA-Z@_\\-\\.]*$")) return false;
		
		int pos_a = 0;
		int pos_b = 0;
		int cnt = 0;
		final int len = mailaddr.length();
		// After the loop, cnt is the number of '@' signs, pos_a is one past the index of the last
		// '@', and pos_b is one past the index of the last '.'.
		for(int i=0;i<len;i++){
			String addr_str = mailaddr.substring(i,i+1);
			if(addr_str.equals("@")){
				cnt++;
				pos_a = i+1;
			}
			if(addr_str.equals(".")){pos_b = i+1;}
		}
		
		if(pos_a < pos_b && pos_b > pos_a + 1 && pos_b < len && pos_a > 1 && cnt == 1){
			return true;
		}
		else{
			return false;
		}
	}
	
	// IF系の通信中ダイアログ作成
	public static ProgressDialog createCommMsgDlg(Activity a){
		// ネットワーク接続確認
		if (!THNetworkUtil.isNetworkAvailable(a)){
			LogD("CommMsgDlg","ネットワークが可能でない");
			// エラーの表示：ログイン画面以外はログインへ戻る
            String nextAct = ((a instanceof LoginActivity) ? "":"login");
			// On the login screen, nextAct is "", so the error only dismisses. Any other activity
			// is finished with "login" as the next action.
			showErrorMsg(a.getString(R.string.ErrMsg_Comm_1004),a.getString(R.string.MsgTitle_Error),nextAct,a);
			// Callers must check for null, which means the network was unavailable and an error
			// dialog is already showing.
			return null;
		}
		// The dialog is configured but not shown. The caller decides when to show and dismiss it.
		ProgressDialog cpd= new ProgressDialog(a);
		cpd.setCanceledOnTouchOutside(false);
        cpd.setTitle(a.getString(R.string.CommLoading));
		cpd.setMessage(a.getString(R.string.CommNote));
		
        return cpd;
	}
	
	// 例外に応じた通信エラーメッセージIDを返す
	public static int getCommErrorMsgId(Throwable e){
		
		// A refused host connection maps to the same message as no network, a JSON parse failure
		// to the response-data message, and every other Throwable to the general communication
		// message.
		int errid;
		// 通信関係Exception判定
		if (e instanceof org.apache.http.conn.HttpHostConnectException){
			// サーバー接続エラー
			errid = R.string.ErrMsg_Comm_1004;
		}
		else if (e instanceof org.json.JSONException){
			errid = R.string.ErrMsg_ResponseData; 
		}
		else{
			errid = R.string.ErrMsg_Comm;
		}	
		return errid;
	}
	
	public static void LogD(String cls, String msg){
		// Logging happens only in debug builds. A null message is logged as "" instead of being
		// passed to Log.d.
		if(AppConst.DEBUG_BUILD) { Log.d(cls, msg == null ? "" : msg); }
	}
	
	//ユーザの設定値を返す
	public static String getUserDefaults(Context context, String key,String def){
        // Reads from the default shared preferences, not from the "nextAction" file, and returns
        // def when key is absent.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key,def);
	}
	
	//ユーザの設定値を保存する
	public static void writeUserDefaults(Context context, String val, String key){
		SharedPreferences s;
		s=PreferenceManager.getDefaultSharedPreferences(context);
		Editor edit=s.edit();
		edit.putString(key, val);
		// The value comes before the key in this method's signature. apply writes asynchronously,
		// unlike the commit in setNextAction.
		edit.apply();
	}
	
	//SEsのセットアップをする。ファイル名とContextを指定する。
	public static Hashtable<String, MediaPlayer> setupTapSound(Context context, String tapSEsFileName){
		LogD("Common","setupTapSound start");
		Hashtable<String, MediaPlayer> tapSounds = null;
		AssetManager assets = context.getAssets();
		try {
			InputStream is;
			is = assets.open(tapSEsFileName);
			InputStreamReader sr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(sr);
			String line="";
			String data="";
			// Lines are joined without separators, which is enough for JSON since line breaks in
			// it are only whitespace.
			while((line = br.readLine()) != null){data+=line;}
			br.close();
			// The asset must hold a single JSON object whose values are raw resource names.
			JSONObject jsonS = new JSONObject(data);
			Resources resources = context.getResources();
			
			Iterator<String> ter = jsonS.keys();
			// The table is created only after the JSON parses, so a bad file gives null rather
			// than an empty table.
			tapSounds = new Hashtable<String,MediaPlayer>();
			while (ter.hasNext()) {
				String key = ter.next();
				try {
					// Each JSON value is a raw resource name, and the key becomes the name passed
					// to playTapSound. A key whose value can't be read or prepared is skipped.
					MediaPlayer mp = prepareMediaPlayer(context,resources.getIdentifier(jsonS.getString(key), "raw", context.getPackageName()));
					if (mp != null) tapSounds.put(key, mp);

				} catch (JSONException e) {
				}//取得できない値は読み飛ばす
			}	
			LogD("Common","setupTapSound end");
			// The caller owns the returned players and must free them with releaseTapSound. Null
			// means the asset couldn't be read or parsed.
			return tapSounds;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	//MediaPlayerの解放ともろもろ
	public static void releaseTapSound(Hashtable<String, MediaPlayer> tapSounds){
		// Every player is released, then the table is cleared, so the same table object is left
		// empty for reuse.
		Enumeration<String> e = tapSounds.keys();
		while(e.hasMoreElements()){
			tapSounds.get(e.nextElement()).release();
		}
		tapSounds.clear();	
		
	}
	//tapSoundを流す。
	public static void playTapSound(String name, Hashtable<String, MediaPlayer> tapSounds){
		MediaPlayer se = tapSounds.get(name);
		if (se!=null){
			// A sound that is still playing is rewound and keeps going from the start. Otherwise
			// it is started, so rapid taps restart it instead of being dropped.
			if(se.isPlaying()){
				se.seekTo(0);
			}else{
				se.start();
			}
		}
	}
	
	//setupなど
	public static MediaPlayer prepareMediaPlayer(final Context context, int resId){
		final MediaPlayer mp = new MediaPlayer();

		// Tap sounds use the music stream, so the media volume controls them.
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

		//停止
		mp.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Rewinding on completion means the next start() in playTapSound plays from the
				// beginning.
				mp.seekTo(0);
			}
		});

		// resId comes from getIdentifier, so the raw resource named in the JSON must exist in this
		// package.
		AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
		try
		{
			mp.setDataSource(
					afd.getFileDescriptor(), 
					afd.getStartOffset(), 
					afd.getLength()
					);
			// MediaPlayer allows the descriptor to be closed as soon as setDataSource returns, so
			// it is closed before prepare.
			afd.close();
			mp.setVolume(BEEP_VOLUME, BEEP_VOLUME);//音量
			// prepare runs synchronously, so the returned player can be started at once.
			mp.prepare();
		} catch (IOException e)
		{
			// Returns null if the data source can't be set or prepared, releasing both.
			try { afd.close(); } catch (IOException e2) {}
			mp.release();
			return null;
		}
		return mp;	
	}

	/**
	 * 軽減税率に関わる商品であるかをチェックするメソッド<br>
	 *
	 * @param shohin	商品オブジェクト
	 * @return			チェック結果 キー「keigen」：商品データに"keigen"が含まれる、キー「taisho」：軽減税率対象商品である＊、キー「zeidsp」：表示区分 0=表示なし、1=税率10％、2=税率8%、3=非課税、4=免税
	 */
	public static HashMap<String, Object> chkKeigenShohin(JSONObject shohin){

		// A null product gives keigen false and ZEIDSP_NONE. Only the presence of a "keigen" key,
		// whatever its value, turns on the tax checks below.
		boolean keigen = (shohin!=null ?  shohin.has("keigen"):false);
		boolean taisho = false;
		int     zeidsp = AppConst.ZEIDSP_NONE;

		if (keigen) {
			String zkbn = "";
			try{ zkbn=shohin.getString("zeiKbn");} catch (JSONException e) {}
			// zeiKbn "0" and "1" are both taxed. The rate is 8% only when "keigen" is "1". For
			// example, {"keigen":"1","zeiKbn":"1"} gives taisho true and ZEIDSP_8, and
			// "keigen":"0" gives ZEIDSP_10.
			if (zkbn.equals("0") || zkbn.equals("1")) {
				/*
				 * 税率10%
				 * keigenパラメータが1の場合は＊を付けたいのだが、shnnameの最後にすでに”＊”が付いている
				 */
				try{taisho = shohin.getString("keigen").equals("1"); } catch (JSONException e) {}
				if (taisho){
					zeidsp = AppConst.ZEIDSP_8; // ８％
				} else {
					zeidsp = AppConst.ZEIDSP_10; // 10％
				}
			} else if (zkbn.equals("2")) {
				// zeiKbn "2" and "3" leave taisho false. Any other or missing zeiKbn leaves
				// ZEIDSP_NONE.
				zeidsp = AppConst.ZEIDSP_HIKAZEI; // 非課税
			} else if (zkbn.equals("3")) {
				zeidsp = AppConst.ZEIDSP_MENZEI; // 免税
			}
		}

		// Callers unbox these values by key: "keigen" and "taisho" as Boolean, and "zeidsp" as
		// Integer.
		HashMap<String, Object> kgs= new HashMap<String, Object>();
		kgs.put("keigen", keigen);  // 商品データに"keigen"が含まれる
		kgs.put("taisho", taisho);  // keigenパラメータが1
		kgs.put("zeidsp", zeidsp);  // 商品データの税率区分を10,8,非,免
        return kgs;
	}

	/**
	 * 商品名を編集して返す<br>
	 *
	 * @param shohin		商品オブジェクト
	 * @param textColor		 軽減税率以外対象商品名テキストカラー
	 * @param textSize		商品名のテキストサイズ
	 * @return				スパンデータ
	 */
	public static SpannableStringBuilder makeDispShohinNm(JSONObject shohin,int textColor, int textSize){
		String sname="";
		// A missing name becomes "", and the spans below then cover an empty range.
		try{sname=shohin.getString("shnname");}catch (JSONException e) {}
		//商品名
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(sname);
		// AbsoluteSizeSpan with dip=false treats textSize as pixels.
		sb.setSpan(new AbsoluteSizeSpan(textSize, false), 0, sname.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
		// 文字色
		sb.setSpan(new ForegroundColorSpan(textColor), 0, sname.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
		//軽減対象商品チェック
		HashMap<String, Object> kgs;
		kgs = chkKeigenShohin(shohin);
		// 軽減税率なのでは
		if ((Boolean) kgs.get("keigen")){
			// ＊の色を赤にする
			if ((Boolean) kgs.get("taisho") && sname.substring(sname.length() - 1).equals("＊")) {
				// The asterisk is red only when "keigen" is "1" and the name already ends with
				// "＊". Other names keep the single color set above.
				sb.setSpan(new ForegroundColorSpan(Color.RED), sname.length() - 1, sname.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
			}
		}
		return sb;
	}

	/**
	 * 商品名を編集して返す　リスト表示用<br>
	 *
	 * @param shohin		商品オブジェクト
	 * @return							HashMap("shnname" , "isKeigen")
	 */
	public static HashMap<String, Object> makeDispShohinNmForList(JSONObject shohin){
		String sname="";
		// A missing name becomes "" and is returned unchanged with isKeigen false.
		try{sname=shohin.getString("shnname");}catch (JSONException e) {}

		boolean isKeigen = false;
		//軽減対象商品チェック
		HashMap<String, Object> kgs;
		kgs = chkKeigenShohin(shohin);
		// 軽減税率なのでは
		if ((Boolean) kgs.get("keigen") && (Boolean) kgs.get("taisho") && sname.substring(sname.length() - 1).equals("＊")) {
			// 軽減税率に「＊」を消す
			sname = sname.substring(0,sname.length() - 1);
			// For example, "Tea＊" with "keigen" "1" returns "Tea" and true. The same name with
			// "keigen" "0" keeps its asterisk and returns false.
			isKeigen = true;
		}
		HashMap<String, Object> ret= new HashMap<String, Object>();
		ret.put("shnname", sname);  // 商品名 軽減税率商品の場合は末尾の「＊」を除く
		ret.put("isKeigen", isKeigen);  // 軽減税率商品
		return ret;
	}

	/**
	 * 軽減税率対応した税込み額を作って返す<br>
	 *
	 * @param shohin	商品オブジェクト
	 * @param context
	 * @return			編集結果 空文字 or 税込み額・非課税・免税の表示文字列
	 */
	public static String makeShohinZeikomiStr(JSONObject shohin, Context context){

		String ret="";
		String zeikomi;
		int     zeidsp;

		//軽減対象商品チェック
		HashMap<String, Object> kgs;
		kgs = chkKeigenShohin(shohin);

		// The result is "" for ZEIDSP_NONE. For taxed items it is the rate with the tax-included
		// price. For exempt and duty-free items it is only their label.
		zeidsp=(Integer)kgs.get("zeidsp");
		switch (zeidsp) {
			// Unknown values fall through to case ZEIDSP_NONE and return "".
			default:
			case AppConst.ZEIDSP_NONE:
				break;
			case AppConst.ZEIDSP_10:
				// A missing "zeikomi" leaves the literal "0", which is not passed through
				// formatNumberS.
				zeikomi = "0";
				try{zeikomi=AppCommon.formatNumberS(shohin.getString("zeikomi"));}catch (JSONException e) {}
				ret= String.format(context.getResources().getString(R.string.ModCart_ZeikomiFmt), "10", zeikomi);

				break;
			case AppConst.ZEIDSP_8:
				zeikomi = "0";
				try{zeikomi=AppCommon.formatNumberS(shohin.getString("zeikomi"));}catch (JSONException e) {}
				ret= String.format(context.getResources().getString(R.string.ModCart_ZeikomiFmt), "8", zeikomi);

				break;
			case AppConst.ZEIDSP_HIKAZEI:
				// Both exempt cases share hikazei_fmt and differ only in the label string put into
				// it.
				ret= String.format(context.getResources().getString(R.string.hikazei_fmt), context.getResources().getString(R.string.hikazei));
				break;
			case AppConst.ZEIDSP_MENZEI:
				ret= String.format(context.getResources().getString(R.string.hikazei_fmt), context.getResources().getString(R.string.menzei));
				break;
		}

		return ret;
	}

	/**
	 * 赤＊付の商品名を作って返す<br>
	 *
	 * @param shnname	商品名
	 * @param textSize
	 * @param textColor
	 * @return	SpannableStringBuilder
	 */
	public static SpannableStringBuilder makeRedAsteriskString( String shnname,int textSize, int textColor){
		//商品名
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(shnname);
		sb.setSpan(new AbsoluteSizeSpan(textSize, false), 0, shnname.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
		// 文字色
		sb.setSpan(new ForegroundColorSpan(textColor), 0, shnname.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
		// Only the first "＊" anywhere in the name turns red, and no tax check is made, unlike
		// makeDispShohinNm, which requires it at the end.
		int fnd = shnname.indexOf("＊");
		if (fnd >= 0) {
			// ＊の色を赤にする
			sb.setSpan(new ForegroundColorSpan(Color.RED), fnd, fnd+1, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
		}
		return sb;
	}
}
