/*
 * Shows the order rows passed in from the previous screen as a tappable list, lets the user mark
 * rows, and sends the marked rows to the update-cart API so they are removed. The "orderList" JSON
 * extra, or later the "order" array of a server reply, goes through setOrderList, which gives
 * every object a selectedFlg of false. updateListIndex then copies the non-heading rows into
 * cartIdxList, which backs the adapter and maps list positions to rows. Taps flip selectedFlg on
 * those shared objects, and delete confirms and then posts them through callUpdateCart.
 * callbackOnSuccess stores the reply's applData and sets the next action to "order_list_replace",
 * so closing the screen or emptying the list finishes it with applData attached to the intent.
 */
package jp.or.tellalia.gcsporderapp;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief 吊下削除画面
 */
public class OrderListDelCartActivity extends ListActivity
                                       implements THJsonLoaderDelegate, TimeoutCheckerDelegate,
                                                  AdapterView.OnItemClickListener
{
    final String TAG = "OrderListDelCart";

    /**
     * Set just before each post in callUpdateCart; callbackOnSuccess only handles a reply when
     * this equals GWSD_UPDATE_CART.
     */
    protected String _apiName;          ///< API名(ファイル名)
    /**
     * Local follow-up step read by alertBtnListener; every reply branch that shows that listener
     * sets it to "updidx" first, and only that value rebuilds the list.
     */
    protected String _nextAction;       ///< 次にすべきアクション

    /**
     * True after onCreate so the first onResume skips the timeout check; onResume resets it to
     * false, so every later resume runs the check, and onRestoreInstanceState clears it as well.
     */
    private Boolean _skipTimeoutCheck;
    
    ProgressDialog progress;            ///< ProgressDialog
    
    private TextView lblSubTitle;
    private ListView tvwList;
    
    /**
     * applData of the latest update-cart reply, null until one arrives; the -501 branch replaces
     * it with an empty object, which has no "order" key and so empties the list.
     */
    private JSONObject _applData = null;
    
    /**
     * Every object from the source array, heading rows included, each carrying a selectedFlg added
     * by setOrderList.
     */
    private ArrayList<JSONObject> orderList = null;
    /**
     * The non-heading subset of orderList holding the same object instances, so a list position
     * indexes straight into it, and a selectedFlg flipped here is what the adapter and
     * callUpdateCart read.
     */
    private ArrayList<JSONObject> cartIdxList;

    /**********************************************************************
     *                         Activityの処理
     **********************************************************************/
    
    /**
     * onCreateトリガ時に実行するメソッド
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Intent intent;
        JSONArray jsonArray;

        super.onCreate(savedInstanceState);
        AppCommon.LogD(TAG, "onCreate");

        // 画面XMLファイル
        setContentView(R.layout.activity_order_list_del_cart);

        // 部品の取得
        lblSubTitle = (TextView)findViewById(R.id.lblSubTitle);
        tvwList     = (ListView) findViewById(android.R.id.list);

        // 各種クラスフィールド変数の初期化
        AppCommon.setNextAction("order_list_nop", this);

        // アダプター生成データの作成
        try {
            intent = getIntent();
            String str = intent.getStringExtra("orderList");
            // A malformed array string lands in the catch below and produces an empty list rather
            // than a crash.
            jsonArray = new JSONArray(str);
            this.setOrderList(jsonArray);
        } catch (JSONException e) {
            this.setOrderList(null);
        }

        // タイムアウトチェック処理をスキップ
        _skipTimeoutCheck = true;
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
     * onSaveInstanceStateトリガ時に実行するメソッド
     **/
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        AppCommon.LogD(TAG, "onSaveInstanceState");

        GV.saveState(this);
    }

    /**
     * onRestoreInstanceStateトリガ時に実行するメソッド
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        AppCommon.LogD(TAG, "onRestoreInstanceState");

        // シングルトンで保持した情報も、復旧が必要な場合は復旧させる。
        GV.restoreState(this);

        // タイムアウトチェック処理を実施
        _skipTimeoutCheck = false;

        // 次のアクションが設定済みなら、すぐに画面を抜ける
        String nextAction = AppCommon.getNextAction(this);
        // Any non-empty action stored before the restore makes the screen leave at once instead of
        // redrawing the list.
        if (!nextAction.isEmpty()) {
            AppCommon.myFinishActivity(nextAction, OrderListDelCartActivity.this);
        }
    }
    /**
     * onResumeトリガ時に実行するメソッド
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        AppCommon.LogD(TAG, "onResume");

        // タイムアウトチェックを実施
        if (!_skipTimeoutCheck) {
            // This activity serves both as the context and as the delegate that receives the check
            // result.
            TimeoutChecker timeoutChecker = new TimeoutChecker(OrderListDelCartActivity.this, OrderListDelCartActivity.this);
            timeoutChecker.execTimeoutCheck();
        }
        // Cleared after every resume, so only the first resume following onCreate skips the check.
        _skipTimeoutCheck = false;

        // Runs on every resume, so the subtitle follows the currently selected catalog.
        setupView();
        
        // Rebuilds from the last reply's "order" array only when no list is held; a missing or
        // non-array "order" gives an empty list.
        if (this.orderList == null && _applData != null) {
            JSONArray jsonArray = null;
            if (_applData.has("order")) {
                try {
                    jsonArray = _applData.getJSONArray("order");
                } catch (JSONException e) {
                    jsonArray = null;
                }
            }
            this.setOrderList(jsonArray);
        }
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
     * 端末のBACKキーを押下した時に実行するメソッド
     */
    @Override
    public void onBackPressed()
    {
        AppCommon.LogD(TAG, "onBackPressed()");
        
        AppCommon.myFinishActivity("menu_reload", OrderListDelCartActivity.this);
    }

    /**********************************************************************
     *                      ListViewに設定する値
     **********************************************************************/
    public void setOrderList(JSONArray jsonArray)
    {
        // A fresh list on each call drops all earlier selections; a null array leaves it empty.
        this.orderList = new ArrayList<JSONObject>();
        if (jsonArray != null) {
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject jsonData = jsonArray.getJSONObject(i);
                    // Writes into the source JSON objects themselves, so every row starts
                    // unselected; an entry that is not an object throws and is skipped.
                    jsonData.put("selectedFlg", false);
                    this.orderList.add(jsonData);
                } catch (JSONException e) {
                }
            }
        }
        
        // Recomputes the visible subset and installs a new adapter each time the rows change.
        this.updateListIndex();
    }
    
    private void setupView()
    {
        AppCommon.LogD(TAG, "setupView");
        
        try {
            // The subtitle uses "gou" of the selected catalog; a missing key or an index with no
            // object throws JSONException and leaves the subtitle blank.
            JSONObject jsonObject = GV.getCatalogData().getJSONObject(GV.getSelCatalogIdx());
            lblSubTitle.setText(String.format(getString(R.string.DelCart_SubTitleFmt), jsonObject.getString("gou")));
        }
        catch (JSONException e) {
            lblSubTitle.setText("");
        }
    
        tvwList.setScrollingCacheEnabled(false);
        // Row taps arrive in onItemClick, which toggles the tapped row's selection.
        tvwList.setOnItemClickListener(this);
    }

    /**********************************************************************
     *                           内部処理
     **********************************************************************/
    JSONObject shohinInfo(int index)
    {
        // Indexes cartIdxList, not orderList, because the adapter is built on cartIdxList; an
        // out-of-range position throws, and onItemClick catches that.
        return cartIdxList.get(index);
    }
    
    /**
     * Builds a request {"applData": {gcID, lastLogin, nen, gou, order: [selected rows]}, "header":
     * ...} and posts it; the reply arrives in callbackOnSuccess or callbackOnFailure.
     */
    private void callUpdateCart()
    {
        JSONObject jsonObject;
        JSONObject jsonIFObject;
        JSONObject jsonApplObject;

        // プログレスダイアログの生成
        progress = AppCommon.createCommMsgDlg(this);
        // Without a dialog no request is sent, since the loader callbacks call show and dismiss on
        // it.
        if (progress == null) {
            return;
        }

        try {
            // カタログデータ
            jsonObject = GV.getCatalogData().getJSONObject(GV.getSelCatalogIdx());

            // 共通部
            jsonIFObject = AppCommon.makeIFHeader(this, "");

            // 個別部
            jsonApplObject = new JSONObject();
            jsonApplObject.put("gcID",          GV.getGCID());
            jsonApplObject.put("lastLogin",     GV.getLastLogin());
            jsonApplObject.put("nen",           jsonObject.getString("nen"));
            jsonApplObject.put("gou",           jsonObject.getString("gou"));
            // 注文商品の配列
            JSONArray cartList = new JSONArray();
            int length = this.cartIdxList.size();
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject jsonShohin = this.cartIdxList.get(i);
                    // Only rows marked selected are sent; a row missing selectedFlg or any key
                    // read below throws and is left out.
                    if (jsonShohin.getBoolean("selectedFlg")) {
                        JSONObject cartObj = new JSONObject();
                        // The quantity sent is "0" unless catno begins with "58", in which case it
                        // is the row's suumax; for example catno "581020" with suumax "3" sends
                        // "3", while "601020" sends "0".
                        String suu = "0";
                        if (jsonShohin.getString("catno").substring(0, 2).equals("58")) {
                            suu = jsonShohin.getString("suumax");
                        }
                        cartObj.put("catno",	 jsonShohin.getString("catno"));
                        cartObj.put("suu",		 suu);
                        cartObj.put("kappukbn",	 jsonShohin.getString("kappukbn"));
                        cartObj.put("kappu",	 jsonShohin.getString("kappu"));

                        cartList.put( cartObj );
                    }
                } catch (JSONException e) {
                }
            }
            jsonApplObject.put("order",			cartList);
            
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("applData",          jsonApplObject);
            jsonParams.put("header",           	jsonIFObject);
        
            //サーバーに送信
            THJsonLoader jsonLoader = new THJsonLoader(this, getApplicationContext());
            jsonLoader.setTimeout(AppConst.APITIMEOUT);

            // Stored before posting so callbackOnSuccess can tell which API replied.
            _apiName = AppConst.GWSD_UPDATE_CART;
            String apiPath = AppConst.GWSDAPI(_apiName);
            String jsonParam = jsonParams.toString();

            jsonLoader.post(apiPath, jsonParam);
        }
        catch (JSONException e) {
            e.printStackTrace();
            // A failure while building the JSON shows the communication error with "login" as the
            // next action.
            AppCommon.showErrorMsg(getString(R.string.ErrMsg_Comm),
                                   getString(R.string.MsgTitle_Error), "login",
                                   OrderListDelCartActivity.this);
        }
    }

    /**********************************************************************
     *                        クラスフィールド変数
     **********************************************************************/

    private DialogInterface.OnClickListener alertBtnListener = new DialogInterface.OnClickListener() {
        // For "updidx" it rebuilds the list from _applData's "order", which resets every
        // selection; if no non-heading rows remain, it puts applData on the intent and finishes
        // with "order_list_replace", and otherwise the screen stays on the refreshed list.
        public void onClick(DialogInterface dialog, int which)
        {
            if (OrderListDelCartActivity.this._nextAction.equals("updidx")) {
                
                JSONArray _jsonArray = null;
                if (_applData.has("order")) {
                    try {
                        _jsonArray = _applData.getJSONArray("order");
                    } catch (JSONException e1) {
                        _jsonArray = null;
                    }
                }
                OrderListDelCartActivity.this.setOrderList(_jsonArray);

                int length = OrderListDelCartActivity.this.cartIdxList.size();
                // Example: after -501, _applData is empty, so the list is empty and the screen
                // closes at once.
                if (length == 0) {
                    getIntent().putExtra("applData", OrderListDelCartActivity.this._applData.toString());
                    AppCommon.myFinishActivity("order_list_replace", OrderListDelCartActivity.this);
                    return;
                }
            }
        }
    };

    /**
     * Heading rows (datakbn "1") are excluded; for rows [heading, A, B], cartIdxList becomes [A,
     * B] and position 0 maps to A.
     */
    private void updateListIndex()
    {
        JSONObject jsonData;
        int length = (this.orderList != null)? this.orderList.size(): 0;

        this.cartIdxList = new ArrayList<JSONObject>();
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                try {
                    jsonData = this.orderList.get(i);
                    if (!jsonData.getString("datakbn").equals("1")) {
                        // ★見出し以外の場合は一覧に追加
                        this.cartIdxList.add(jsonData);
                    }
                } catch (JSONException e) {
                    // A row without datakbn ends the loop, so it and all rows after it are left
                    // out of the visible list.
                    break;
                }
            }
        }
        this.reloadOrderList();
    }
    
    private void reloadOrderList()
    {
        // アダプター設定
        OrderListDelCartAdapter orderListAdapter = new OrderListDelCartAdapter(this.getApplicationContext(), this.cartIdxList);
        // The adapter holds the same objects as cartIdxList, so toggles made in onItemClick
        // survive later redraws.
        setListAdapter(orderListAdapter);
    }

    // 閉じる
    public void closeButtonAction(View view)
    {
        // The stored action only becomes "order_list_replace" in reply handling, and every such
        // branch assigns _applData first.
        String nextAction = AppCommon.getNextAction(OrderListDelCartActivity.this);
            
        // 戻る前に引数をセットして戻る
        if (nextAction.equals("order_list_replace")) {
            getIntent().putExtra("applData", _applData.toString());
        }
        AppCommon.myFinishActivity(nextAction, OrderListDelCartActivity.this);
    }
    
    // 削除
    public void delButtonAction(View view)
    {
        JSONObject item;
        boolean hasSelected = false;
        
        // Stops scanning at the first selected row; a row missing selectedFlg is passed over.
        Iterator<JSONObject> iterator = this.cartIdxList.iterator();
        while (iterator.hasNext()) {
            item = iterator.next();
            try {
                if (item.getBoolean("selectedFlg")) {
                    hasSelected = true;
                    break;
                }
            } catch (JSONException e) {
            }
        }

        // With no row selected, message 701 is shown and no dialog or request follows.
        if (!hasSelected) {
            // エラーダイアログ表示（選択されていない）
            AppCommon.showErrorMsg(getString(R.string.ErrMsg_701),
                                     getString(R.string.MsgTitle_Error),
                                     "",
                                     this
                                     );
            return;
        }
        
        // 確認ダイアログを表示し、続行とする。
        AppCommon.showStdAlertYesNo(getString(R.string.DelCart_Confirm), "", alertSubmitListener, this);
    }
    
    /**
     * Invoked from the yes/no confirmation shown by delButtonAction; it starts the request and no
     * longer checks the selection.
     */
    private DialogInterface.OnClickListener alertSubmitListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // サーバーにupdatecartを呼び出す
            callUpdateCart();
        }
    };

    // 選択チェックボタンクリック
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        AppCommon.LogD(TAG, String.format("onItemClick:%d,%d", position, id));
        
        try {
            JSONObject item;

            // The list position maps one-to-one onto cartIdxList because that list backs the
            // adapter.
            item = this.shohinInfo((int)position);
            if (item != null) {
                boolean selectedFlg = item.getBoolean("selectedFlg");
                selectedFlg = !selectedFlg;
                item.remove("selectedFlg");
                // Writes the flipped value back into the shared row object, so the adapter and
                // callUpdateCart see it.
                item.put("selectedFlg", selectedFlg);
    
                // Updates only the tapped row's icon in place; later rebinds read selectedFlg from
                // the data, so recycled rows stay consistent.
                ImageView ivw = (ImageView)view.findViewById(R.id.ivwDelBtn);
                if (ivw != null) {
                    ivw.setSelected(selectedFlg);
                }
            }
        } catch (JSONException e) {
            AppCommon.LogD(TAG, e.toString());
        } catch (Exception e) {
            AppCommon.LogD(TAG, e.toString());
        }
    }

    /**********************************************************************
     *                        THJsonLoaderDelegate
     **********************************************************************/
    
    /**
     * @brief 通信開始時のコールバック
     */
    @Override
    public void callbackOnStart()
    {
        AppCommon.LogD(TAG, "callbackOnStart()");
        // Uses the dialog created by callUpdateCart, which is always made before the loader posts.
        progress.show();
    }

    /**
     * @brief 通信終了時のコールバック
     */
    @Override
    public void callbackOnFinish()
    {
        AppCommon.LogD(TAG, "callbackOnFinish()");
        // Runs once the request ends, whether it succeeded or failed.
        progress.dismiss();
    }

    /**
     * @brief 通信成功時のコールバック　※View接続用メソッド
     */
    @Override
    public void callbackOnSuccess(String response)
    {
        JSONObject jsonObject;

        AppCommon.LogD(TAG, "callbackOnSuccess()");
        AppCommon.LogD(TAG, response);

        // _apiName に応じたレスポンスの処理
        if (_apiName.equals(AppConst.GWSD_UPDATE_CART))
        {
            // A reply missing header, returnCode, errCode or errMsg, or missing applData in the
            // warn or normal branches, throws and ends in the catch at the bottom.
            try {
                jsonObject = new JSONObject(response);

                JSONObject jsonIFObject = jsonObject.getJSONObject("header");
                AppCommon.LogD(TAG, "returnCode="+jsonIFObject.getString("returnCode"));
                String returnCode = jsonIFObject.getString("returnCode");
                int errCode = jsonIFObject.getInt("errCode");
                String errMsg = jsonIFObject.getString("errMsg");
                
                JSONObject jsonApplObject;

                // 戻りコード判定
                if (returnCode.equals(AppConst.GWSDRET_ERR)) {
                    // システムエラー
                    switch (errCode) {
                    // -999 leaves straight for the login screen with "login_comm".
                    case -999:
                        // エラー内容の表示⇒ログイン画面へ
                        AppCommon.myFinishActivity("login_comm", OrderListDelCartActivity.this);
                        break;
                        
                    // -501 is handled like completion with no rows left: after the done message,
                    // alertBtnListener finds the list empty and finishes with
                    // "order_list_replace".
                    case -501:
                        // エラー内容⇒そのまま中断
                        _applData = new JSONObject();
                        
                        _nextAction = "updidx";
                        AppCommon.setNextAction("order_list_replace", OrderListDelCartActivity.this);
                        AppCommon.showAlertMsg(getString(R.string.DelCart_Done), "", alertBtnListener, this);
                        break;

                    // -11 hands the whole reply to the version-update prompt.
                    case -11:
                        // 新しいバージョンがある旨を伝え、ストアへ遷移
                        AppCommon.showNeedVerUpMsg(jsonObject,
                                                   OrderListDelCartActivity.this);
                        break;

                    // Any other system error shows the server's message with "login" as the next
                    // step.
                    default:
                        // エラー内容⇒そのまま中断
                        AppCommon.showErrorMsg(errMsg,
                                               getString(R.string.MsgTitle_Error),
                                               "login",
                                               OrderListDelCartActivity.this);
                        break;
                    }
                } else if (returnCode.equals(AppConst.GWSDRET_WARN)) {
                    // 異常
                    jsonApplObject = jsonObject.getJSONObject("applData");
                    // A warning still carries applData, and it becomes the source for the next
                    // list rebuild.
                    _applData = jsonApplObject;
                    
                    // Set before the errCode switch, so every warning lets a later close return
                    // applData.
                    AppCommon.setNextAction("order_list_replace", OrderListDelCartActivity.this);
                    switch (errCode) {
                    // -6 and -10 send the user back to the reloaded menu.
                    case -6:
                    case -10:
                        // エラー内容⇒メニュー再読込
                        AppCommon.showErrorMsg(errMsg,
                                               getString(R.string.MsgTitle_Error),
                                               "menu_reload",
                                               OrderListDelCartActivity.this);
                        break;

                    // -502 shows the message and then rebuilds the list from the returned applData
                    // through alertBtnListener.
                    case -502:
                        // エラー内容表示⇒再度同じ一覧表示
                        _nextAction = "updidx";
                        AppCommon.showErrorMsg(errMsg,
                                               getString(R.string.MsgTitle_Error),
                                               alertBtnListener,
                                               OrderListDelCartActivity.this
                                               );
                        break;

                    // Other warnings only show the message; the list is not rebuilt.
                    default:
                        AppCommon.showErrorMsg(errMsg,
                                               getString(R.string.MsgTitle_Error),
                                               "",
                                               OrderListDelCartActivity.this);
                    }
                } else if (returnCode.equals(AppConst.GWSDRET_NOERR)) {
                    // 正常
                    
                    jsonApplObject = jsonObject.getJSONObject("applData");
                    // On success the returned applData replaces the list after the done message,
                    // and alertBtnListener closes the screen if no rows remain.
                    _applData = jsonApplObject;
                    
                    // 完了表示⇒一覧（再度表示）
                    _nextAction = "updidx";
                    AppCommon.setNextAction("order_list_replace", OrderListDelCartActivity.this);
                    AppCommon.showAlertMsg(getString(R.string.DelCart_Done), "", alertBtnListener, this);
                }
            } catch (JSONException e) {
                // Unparseable or incomplete reply data shows the response-data error with "login"
                // as the next action.
                AppCommon.showErrorMsg(getString(R.string.ErrMsg_ResponseData),
                                       getString(R.string.MsgTitle_Error),
                                       "login",
                                       OrderListDelCartActivity.this);
            }
        }
    }

    /**
     * @brief 通信失敗時のコールバック
     */
    @Override
    public void callbackOnFailure(Throwable e, String response)
    {
        // Both branches only change the log text; every failure ends with the same dialog.
        if (e instanceof UnknownHostException) {
            // 存在しないサイトを指定した場合
            AppCommon.LogD(TAG, "存在しないサイトを指定しました");
        } else {
            AppCommon.LogD(TAG, "エラーが起こりました");
        }

        AppCommon.LogD(TAG, e.toString());

        AppCommon.LogD(TAG, "callbackOnFailure()");
        // The message is chosen from the throwable by getCommErrorMsgId, and the next action is
        // always "login".
        AppCommon.showCommErrorMsg(getString(AppCommon.getCommErrorMsgId(e)),
                                   getString(R.string.MsgTitle_Error),
                                   "login",
                                   OrderListDelCartActivity.this);
    }

    /**
     * @brief タイムアウトチェックが通った時のコールバック　※View接続用メソッド
     */
    @Override
    public void timeoutCheckOnSuccess()
    {
        // 何も処理をしない
    }
}
