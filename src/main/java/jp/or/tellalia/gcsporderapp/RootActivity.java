/*
 * Acts as a router with no UI of its own: on every resume it reads the "nextAction" string from
 * private shared preferences, clears that file, and starts the matching screen for result. When
 * nothing is stored, the value defaults to "login_comm", which means the login screen fetches the
 * system message. Because the routing runs in onResume, each return to this activity dispatches
 * again on whatever action is stored at that moment. Clearing before dispatch means each value is
 * used once, so a resume with no new value goes back to login. "exit" finishes the app, and an
 * unrecognized value starts nothing.
 */
package jp.or.tellalia.gcsporderapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * @Brief	スタートアップ画面
 * 
 * @Note	この画面では画面表示は行わず、内部処理のみ遂行する。
 * 			マネージャー的振舞いを実施するので、
 *			startActivityForResultによる遷移を実施する。
 */
public class RootActivity extends Activity
{
    final String TAG = "Root";
    
    /**********************************************************************
     *                          コンストラクタ
     **********************************************************************/
    public RootActivity()
    {
    }

    /**********************************************************************
     *                         Activityの処理
     **********************************************************************/
    
    /**
     * onCreateトリガ時に実行するメソッド
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppCommon.LogD(TAG, "onCreate");
        
        // 画面XMLファイル
        setContentView(R.layout.activity_root);
    }

    /**
     * onStartトリガ時に実行するメソッド
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        AppCommon.LogD(TAG, "onStart");
    }

    /**
     * onRestartトリガ時に実行するメソッド
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        AppCommon.LogD(TAG, "onRestart");
    }

    /**
     * onResumeトリガ時に実行するメソッド
     */
    @Override
    protected void onResume()
    {
        // Runs again each time a started screen finishes and this activity comes back to the
        // front.
        super.onResume();
        AppCommon.LogD(TAG, "onResume");

        //-----------------------
        // 次の画面を表示
        //-----------------------
        startNextActivity();

        // メッセージ再表示を防ぐために、次のアクションを消す
        //    ⇒startNextActivity内で実施
    }

    /**
     * onPauseトリガ時に実行するメソッド
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        AppCommon.LogD(TAG, "onPause");
    }

    /**
     * onStopトリガ時に実行するメソッド
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        AppCommon.LogD(TAG, "onStop");
    }

    /**
     * onDestroyトリガ時に実行するメソッド
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AppCommon.LogD(TAG, "onDestroy");
    }

    /**********************************************************************
     *                           内部処理
     **********************************************************************/

    /**
     * 次のActivityを開始する。
     */
    private void startNextActivity()
    {
        Intent intent;
        SharedPreferences.Editor editor;

        // nextActionに値を保持するには以下のファイルに保持する
        SharedPreferences sp = getSharedPreferences("nextAction",
                                                    Context.MODE_PRIVATE);
        // Defaults to "login_comm" when no value is stored, for example right after a clear.
        String nextAction = sp.getString("nextAction", "login_comm");

        // nextActionはもう使わないので削除
        editor = sp.edit();
        // Clears every key in the file before dispatching, so a later resume cannot repeat this
        // action.
        editor.clear();
        // commit writes synchronously, so the key is gone before the next screen starts.
        editor.commit();

        // "login" and "login_comm" differ only in needCallGetSystemMsg, which is false here and
        // true for "login_comm"; both clear any held login first.
        if ("login".equals(nextAction)) {
            if (GV.chkLogin()) {
                GV.clearLoginInfo(this);
            }
            
            intent = new Intent(this, LoginActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("needCallGetSystemMsg", false);
            // ログイン画面を表示
            startActivityForResult(intent, R.id.Login);
        }
        else if ("login_comm".equals(nextAction)) {
            if (GV.chkLogin()) {
                GV.clearLoginInfo(this);
            }
            
            intent = new Intent(this, LoginActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("needCallGetSystemMsg", true);
            // ログイン画面を表示
            startActivityForResult(intent, R.id.Login);
            
        }
        else if ("inp_startno".equals(nextAction)) {
            intent = new Intent(this, InpStartNoActivity.class);
            intent.setAction(Intent.ACTION_VIEW);

            // 開始番号入力画面を表示
            startActivityForResult(intent, R.id.InpStartNo);
        }
        else if ("menu_auto".equals(nextAction)) {
            // The three menu actions open the same screen and differ only in the catalogKb value
            // passed.
            intent = new Intent(this, MenuActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("catalogKb", AppConst.MENUCATKB_AUTO);

            // 注文メニュー画面を表示(自動タイプ)
            startActivityForResult(intent, R.id.Menu);
        }
        else if ("menu_reload".equals(nextAction)) {
            intent = new Intent(this, MenuActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("catalogKb", AppConst.MENUCATKB_RELOAD);

            // 注文メニュー画面を表示(再読込タイプ)
            startActivityForResult(intent, R.id.Menu);
        }
        else if ("menu_manual".equals(nextAction)) {
            intent = new Intent(this, MenuActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra("catalogKb", AppConst.MENUCATKB_MANUAL);

            // 注文メニュー画面を表示(手動タイプ)
            startActivityForResult(intent, R.id.Menu);
        }
        else if ("chgcat".equals(nextAction)) {
            intent = new Intent(this, ChgCatalogActivity.class);
            intent.setAction(Intent.ACTION_VIEW);

            // カタログ変更画面を表示
            startActivityForResult(intent, R.id.ChgCatalog);
        }
        else if ("input".equals(nextAction)) {
            intent = new Intent(this, InputOrderActivity.class);
            intent.setAction(Intent.ACTION_VIEW);

            // 注文入力画面を表示
            startActivityForResult(intent, R.id.InputOrder);
        }
        else if ("list".equals(nextAction)) {
            intent = new Intent(this, OrderListActivity.class);
            intent.setAction(Intent.ACTION_VIEW);

            // 注文一覧画面を表示
            startActivityForResult(intent, R.id.OrderList);
        }
        else if ("settings".equals(nextAction)) {
            intent = new Intent(this, SettingsActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            // 設定画面を表示
            startActivityForResult(intent, R.id.Settings);
        }
        else if ("exit".equals(nextAction)) {
            // アプリ終了
            finish();
        }
    }
}
