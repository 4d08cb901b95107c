/*
 * Shows the user's order lines for the selected catalog on three tabs (cart, ordered, all) and
 * lets the user submit the cart, empty it, or open a line for editing. Each server call builds a
 * JSON body of header and applData, records the call in _apiName and posts it through
 * THJsonLoader. callbackOnSuccess dispatches on _apiName, keeps the reply's applData in _applData
 * and passes its "order" array to setOrderList. setOrderList fills orderList, updateListIndex
 * splits it into cart and ordered lists, and reloadOrderList binds the current tab's list and
 * calls updateLayout for totals and list height. onResume runs setupView first and builds the list
 * only while orderList is null, either by requesting it or from _applData; child screens report
 * back through a "nextAction" shared preference read in onActivityResult.
 */
package jp.or.tellalia.gcsporderapp;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//
// 注文リスト
//
public class OrderListActivity
    extends ListActivity
    implements
    THJsonLoaderDelegate,
    TimeoutCheckerDelegate,
    AdapterView.OnItemClickListener
{
    /**
     * Log tag passed to the AppCommon.LogD calls of this activity.
     */
    final String TAG = "OrderList";

    // セグメント番号
    private final int OLTABIDX_CART = 0;          // カート内
    /**
     * Tab indexes; tabButtonAction parses the tapped button's tag as one of these numbers, and in
     * reloadOrderList and shohinInfoForCurTab any value other than 0 or 1 falls to the all-items
     * branch.
     */
    private final int OLTABIDX_DONE = 1;          // 注文済み
    private final int OLTABIDX_ALL = 2;           // カート+注文済み

    // 合計欄レイアウト種別
    private final int SUMLAYOUT_NONE = 0;
    private final int SUMLAYOUT_SHORT = 1;
    private final int SUMLAYOUT_TALL = 2;


    private TextView lblTitle;                    // タイトルラベル

    private ImageButton btnCart;                   // カート内ボタン
    private ImageButton btnDone;                  // 注文済みボタン
    private ImageButton btnAll;                   // すべてボタン

    private TextView lblSum;                      // 合計
    private TextView lblSum10;                    // 合計10%分
    private TextView lblSum8;                     // 合計8%分
    private TextView lblNote;                     // 注記

    private View vwCoopNameBox;                   // 生協名表示ボックス
    private TextView lblCoopName;                 // 生協名

    private View vwZeiSumContainer;               // 税率別合計コンテナ

    private ListView tvwList;                     // 商品リスト

    private View vwMain;                          // メイン画面全体
    private View vwTab;                           // セグメントボタン&合計コンテナ
    private View vwSubmitBox;                     // 登録ボタンコンテナ
    private View vwListContainer;                 // リスト表示コンテナ

    private TextView lblEmpty;                    // 空データメッセージ
    private ImageButton btnDelete;                 // 削除ボタン

    // --------------------------------------------------------------------------------
    // アクティビティライフサイクル（フレームワークからのコール）

    // 生成
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCommon.LogD(TAG, "onCreate");

        // レイアウトの設定
        setContentView(R.layout.activity_order_list);

        // ビューの参照を保存
        lblTitle = (TextView)findViewById(R.id.lblTitle);
        // Each lookup assumes activity_order_list contains the id; a missing one leaves the field
        // null and fails only when the field is later used.
        btnCart = (ImageButton)findViewById(R.id.btnCart);
        btnDone = (ImageButton)findViewById(R.id.btnDone);
        btnAll = (ImageButton)findViewById(R.id.btnAll);
        lblSum = (TextView)findViewById(R.id.lblSum);
        // ListActivity binds its list to android.R.id.list and its empty view to
        // android.R.id.empty, so the layout must use these framework ids.
        tvwList = (ListView)findViewById(android.R.id.list);
        vwMain = findViewById(R.id.vwMain);
        vwTab = findViewById(R.id.vwTab);
        vwSubmitBox = findViewById(R.id.vwSubmitBox);
        vwListContainer = findViewById(R.id.vwListContainer);
        lblEmpty = (TextView)findViewById(android.R.id.empty);
        btnDelete = (ImageButton)findViewById(R.id.btnDel);

        vwCoopNameBox = findViewById(R.id.vwCoopNameBox);
        lblCoopName = (TextView)findViewById(R.id.lblCoopName);

        vwZeiSumContainer = findViewById(R.id.zeiSumContainer);
        lblSum10 = (TextView)findViewById(R.id.lblSum10);
        lblSum8 = (TextView)findViewById(R.id.lblSum8);
        lblNote = (TextView)findViewById(R.id.lblNote);

        // 変数の初期化
        _curTab = -1;
        // A null orderList is the signal onResume uses to build the list, and _curTab -1 means no
        // tab has been chosen yet.
        orderList = null;

        // Skips the timeout check on the first onResume after creation; onResume clears the flag
        // after each call.
        _skipTimeoutCheck = true;
    }

    // スタート
    @Override
    protected void onStart() {
        super.onStart();

        AppCommon.LogD(TAG, "onStart");
    }

    // リスタート
    @Override
    protected void onRestart() {
        super.onRestart();

        AppCommon.LogD(TAG, "onRestart");

        AppCommon.LogD(TAG, String.format("curTab=%d", _curTab));
    }

    // インスタンス状態の保存
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the tab, the pending tab and the first visible row so a recreated activity reopens
        // on the same tab and scroll position once its list is rebuilt.
        AppCommon.LogD(TAG, "onSaveInstanceState");

        // アプリグローバル変数を保存
        GV.saveState(this);

        // インスタンス状態を保存
        outState.putInt("_curTab", _curTab);
        outState.putInt("_pendingTab", _pendingTab);
        
        // Also kept in the field so reloadOrderList can restore it if the list is rebuilt in this
        // same instance.
        _savedScrollPos = tvwList.getFirstVisiblePosition();
        outState.putInt("_savedScrollPos", _savedScrollPos);
    }

    // インスタンス状態の復元
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        AppCommon.LogD(TAG, "onRestoreInstanceState");

        // アプリグローバル変数を復元
        GV.restoreState(this);

        // インスタンス状態を復元
        _curTab = savedInstanceState.getInt("_curTab", -1);
        // -1 defaults mean no tab and no pending tab. Example: saved _curTab 1 and _pendingTab -1
        // make the refetched list go straight to reloadOrderList, showing the ordered tab at the
        // saved row.
        _pendingTab = savedInstanceState.getInt("_pendingTab", -1);
        
        _savedScrollPos = savedInstanceState.getInt("_savedScrollPos", -1);

        AppCommon.LogD(TAG, String.format("onRestoreInstanceState:_curTab=%d", _curTab));

        // A restored instance does run the timeout check on its next onResume.
        _skipTimeoutCheck = false;

        // 次アクションチェック
        String nextAction = AppCommon.getNextAction(this);
        // Any next action other than the two order-list ones ends this activity through
        // AppCommon.myFinishActivity; those two are handled in onActivityResult.
        if (!nextAction.isEmpty()) {
            if (!"order_list_nop".equals(nextAction) && !"order_list_replace".equals(nextAction)) {
                AppCommon.myFinishActivity(nextAction, this);
            }
        }
    }

    // 再開
    @Override
    protected void onResume() {
        super.onResume();
        
        AppCommon.LogD(TAG, "onResume");

        // タイムアウトチェックを行う（OnResume はスリープからの復帰時にも呼ばれる）
        if (!_skipTimeoutCheck) {
            // The check is skipped only right after onCreate or onActivityResult has set the flag.
            new TimeoutChecker(this, this).execTimeoutCheck();
        }
        // Reset so later resumes, such as after sleep, are checked.
        _skipTimeoutCheck = false;

        // ビュー表示
        setupView();

        // リストをセットアップ
        if (orderList == null) {
            // The list is built only when orderList is null, which happens after creation or after
            // an order_list_replace result. With no stored reply data it asks the server, unless a
            // request still shows its progress dialog and its reply will build the list;
            // otherwise it rebuilds from _applData without a request. A missing or non-array
            // "order" gives an empty list.
            if (_applData == null) {
                // 発注リスト取得
                if (progress == null || !progress.isShowing()) {
                    callGetOrderList();
                }
            }
            else {
                // ペンディングデータを元に表示
                JSONArray orderJs = null;
                if (_applData.has("order")) {
                    try {
                        orderJs = _applData.getJSONArray("order");
                    } catch (JSONException e) { }
                }
                setOrderList(orderJs);
            }
        }
    }

    // 停止
    @Override
    protected void onStop() {
        super.onStop();
        
        AppCommon.LogD(TAG, "onStop");
    }

    // 破棄
    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppCommon.LogD(TAG, "onDestroy");
    }

    // 中断
    @Override
    protected void onPause() {
        super.onPause();
        
        AppCommon.LogD(TAG, "onPause");
    }

    // 戻るボタン
    @Override
    public void onBackPressed() {
        AppCommon.LogD(TAG, "onBackPressed()");
        // Replaces the default back handling with the same menu_reload finish that
        // closeButtonAction uses.
        AppCommon.myFinishActivity("menu_reload", this);
    }

    // --------------------------------------------------------------------------------
    // ローカル変数

    // リスト
    private ArrayList<JSONObject> orderList = null;        // 注文リスト
    private ArrayList<JSONObject> cartIdxList;             // カート内インデックス
    private ArrayList<JSONObject> doneIdxList;             // 注文済みインデックス

    /**
     * First visible row to restore on the next reloadOrderList; set before child screens open and
     * on save and restore, and reset to 0 after each reload.
     */
    int _savedScrollPos = 0;

    /**
     * Set by each call* method just before posting and read by callbackOnSuccess to choose how the
     * reply is parsed, so a second request posted before the first reply arrives would change how
     * that first reply is handled.
     */
    protected String _apiName;                    // API名称

    // 応答データ
    private JSONObject _applData = null;

    // 次アクション
    protected String _nextAction;

    /**
     * Set true by onCreate and onActivityResult, false by onRestoreInstanceState and after every
     * onResume.
     */
    private Boolean _skipTimeoutCheck;

    // タブの状態
    int _curTab;
    /**
     * Tab chosen before orderList exists, -1 for none. As an int field it starts at 0, the cart
     * tab, so a freshly created instance opens on the cart once its first list is built.
     */
    int _pendingTab;

    // 通信中ダイアログ
    ProgressDialog progress;

    // --------------------------------------------------------------------------------
    // ローカル関数

    // メッセージダイアログのボタン押下時
    DialogInterface.OnClickListener alertBtnListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the "updidx" action, set for warning -502 on the order-list request, rebuilds
            // the list, using the _applData stored with that reply.
            if (_nextAction.equals("updidx")) {
                JSONArray orderJs = null;
                try {
                    // A reply without an "order" array leaves orderJs null, which setOrderList
                    // turns into an empty list.
                    orderJs = _applData.getJSONArray("order");
                } catch (JSONException e) { }
                setOrderList(orderJs);
            }
        }
    };

    // 発注確認Yesボタン押下時
    DialogInterface.OnClickListener alertSubmitListener = new DialogInterface.OnClickListener() {
        // Runs only after the user answers yes to the dialog opened by submitButtonAction.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // 発注実行
            callCommitOrder();
        }
    };

    // ビュー設定
    private void setupView() {
        // Called on every onResume, so title, coop name, skins and tab highlight reflect the
        // current globals each time the screen returns.
        AppCommon.LogD(TAG, "setupView");

        try {
            JSONArray catalogData = GV.getCatalogData();
            // The title uses the "gou" value of the selected catalog entry; a missing entry or key
            // blanks the title instead of failing.
            JSONObject catalogItem = catalogData.getJSONObject(GV.getSelCatalogIdx());
            String catName = catalogItem.getString("gou");
            lblTitle.setText(String.format(getString(R.string.OrderList_TitleFmt), catName));
        } catch (JSONException e) {
            lblTitle.setText("");
        }

        // 生協名設定
        String coopName = GV.getCoopName();
        // A missing coop name is shown literally as "(null)".
        if (coopName == null) {
            coopName = "(null)";
        }
        lblCoopName.setText(String.format(getString(R.string.CoopNameMsg), coopName));

        // スキンを適用
        try {
            Resources rs = getResources();
            // Because one catch covers all three calls, a skin that cannot be found leaves that
            // button and the ones after it with their layout images.
            btnCart.setImageDrawable(AppCommon.getAppSkinOnOff(rs, "topmenu_cart"));
            btnDone.setImageDrawable(AppCommon.getAppSkinOnOff(rs, "topmenu_order"));
            btnAll.setImageDrawable(AppCommon.getAppSkinOnOff(rs, "topmenu_all"));
        } catch (Resources.NotFoundException e) { }

        // タブの状態設定
        updateTabState();

        tvwList.setScrollingCacheEnabled(false);
        // リスト項目選択の受け取り
        tvwList.setOnItemClickListener(this);
    }

    // 指定商品情報（現在タブにて）
    JSONObject shohinInfoForCurTab(int position) {
        JSONObject shohinInfo = null;

        // Maps a tapped row position to the item in the same list reloadOrderList bound for the
        // current tab; -1 and the all tab both use orderList. A position outside that list throws
        // IndexOutOfBoundsException.
        switch (_curTab) {
        case OLTABIDX_CART:
            shohinInfo = cartIdxList.get(position);
            break;
        case OLTABIDX_DONE:
            shohinInfo = doneIdxList.get(position);
            break;
        default:
            shohinInfo = orderList.get(position);
            break;
        }

        return shohinInfo;
    }

    // レイアウト
    private void updateLayout() {
        // 合計データを取得
        JSONArray goukeiJs = null;
        // _applData must be non-null here; a missing or non-array "goukei" leaves goukeiJs null,
        // which clears every total and the note.
        try {
            goukeiJs = _applData.getJSONArray("goukei");
        } catch (JSONException e) { }

        Boolean isZei8Use = false;
        // Totals are shown only when "goukei" has exactly two entries: element 0 for the ordered
        // tab and element 1 for the cart tab.
        if (goukeiJs != null && goukeiJs.length() == 2) {
            // 注記を設定
            lblNote.setText(AppCommon.makeRedAsteriskString(getString(R.string.Desc_Asterisk), (int)lblNote.getTextSize(), lblNote.getCurrentTextColor()));

            // 8%計データの有無チェック
            try {
                // Whether element 0 has "sumhontai8" decides, for every tab, whether the per-rate
                // breakdown is used.
                JSONObject sumJs = goukeiJs.getJSONObject(0);
                if (sumJs.has("sumhontai8")) {
                    isZei8Use = true;
                }
            } catch (JSONException e) { }

            JSONObject sumJs = null;
            // The all tab shows no amount totals, so its labels are cleared here; lblSum may be
            // reused for the note further down.
            if (_curTab != OLTABIDX_ALL) {
                if (goukeiJs != null) {
                    try {
                        // Example: _curTab 1 (ordered) reads goukei[0]; _curTab 0 (cart) reads
                        // goukei[1].
                        sumJs = goukeiJs.getJSONObject(_curTab == OLTABIDX_DONE ? 0 : 1);
                        // 合計を設定
                        String sumttl = "0";
                        try {
                            // Each missing amount key falls back to "0" on its own, so a partial
                            // total object still shows formatted zeros instead of a blank.
                            sumttl = sumJs.getString("sumhontai");
                        } catch (JSONException e) {
                        }
                        String sumzeikomi = "0";
                        try {
                            sumzeikomi = sumJs.getString("sumzeikomi");
                        } catch (JSONException e) {
                        }
                        // OrderList_SumFmt takes the pre-tax total and then the tax-included
                        // total.
                        lblSum.setText(String.format(getString(R.string.OrderList_SumFmt), AppCommon.formatNumberS(sumttl), AppCommon.formatNumberS(sumzeikomi)));
                        // 10%計を設定
                        if (isZei8Use) {
                            String sum10ttl = "0";
                            try {
                                sum10ttl = sumJs.getString("sumhontai10");
                            } catch (JSONException e) {
                            }
                            String sum10zei = "0";
                            try {
                                sum10zei = sumJs.getString("sumzei10");
                            } catch (JSONException e) {
                            }
                            // One format serves both rates, with the rate passed as the literal
                            // "10" or "8".
                            lblSum10.setText(String.format(getString(R.string.OrderList_ZeiritsuSumFmt), "10", AppCommon.formatNumberS(sum10ttl), AppCommon.formatNumberS(sum10zei)));
                            // 8%計を設定
                            String sum8ttl = "0";
                            try {
                                sum8ttl = sumJs.getString("sumhontai8");
                            } catch (JSONException e) {
                            }
                            String sum8zei = "0";
                            try {
                                sum8zei = sumJs.getString("sumzei8");
                            } catch (JSONException e) {
                            }
                            lblSum8.setText(String.format(getString(R.string.OrderList_ZeiritsuSumFmt), "8", AppCommon.formatNumberS(sum8ttl), AppCommon.formatNumberS(sum8zei)));
                        }
                        else {
                            // Without 8% data the rate lines are blanked, and their container is
                            // hidden further down.
                            lblSum10.setText("");
                            lblSum8.setText("");
                        }
                    } catch (JSONException e) {
                        // An element that is not an object blanks all three sum labels but keeps
                        // the note already set.
                        lblSum.setText("");
                        lblSum10.setText("");
                        lblSum8.setText("");
                    }
                }
                else {
                    lblSum.setText("");
                    lblSum10.setText("");
                    lblSum8.setText("");
                }
            }
            else {
                lblSum.setText("");
                lblSum10.setText("");
                lblSum8.setText("");
            }
        }
        else {
            lblSum.setText("");
            lblSum10.setText("");
            lblSum8.setText("");
            // With no usable totals the note is blanked as well.
            lblNote.setText("");
        }

        // リスト領域高さを計算
        int listHeight = vwMain.getHeight() - vwCoopNameBox.getHeight() - vwTab.getHeight();

        // listHeight is the main view's current height less the coop-name box and the tab bar; a
        // non-empty cart also subtracts the submit box.
        AppCommon.LogD(TAG, String.format("listHeight:%d,%d", listHeight, vwListContainer.getLayoutParams().height));

        switch (_curTab) {
        case OLTABIDX_CART:
            // 合計を表示
            lblSum.setVisibility(View.VISIBLE);
            // Text size is set in pixels from d_12dp, which undoes the all tab's smaller d_11dp
            // size when switching back.
            lblSum.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.d_12dp));
            // 消費税内訳を表示
            if (isZei8Use) {
                vwZeiSumContainer.setVisibility(View.VISIBLE);
            } else {
                vwZeiSumContainer.setVisibility(View.GONE);
            }
            // 注文登録ボタン
            if (cartIdxList.size() > 0) {
                // リスト要素あり
                vwSubmitBox.setVisibility(View.VISIBLE);
                // Example: main 1000 px, coop box 60, tab bar 140 and submit box 100 give a list
                // height of 700 px.
                listHeight -= vwSubmitBox.getHeight();
                lblEmpty.setText("");
                btnDelete.setVisibility(View.VISIBLE);
            }
            else {
                // リスト要素なし
                vwSubmitBox.setVisibility(View.GONE);
                lblEmpty.setText(getString(R.string.OrderList_Cart0));
                // INVISIBLE rather than GONE keeps the delete button's space in the layout.
                btnDelete.setVisibility(View.INVISIBLE);
            }
            break;
        case OLTABIDX_DONE:
            // 合計を表示
            lblSum.setVisibility(View.VISIBLE);
            lblSum.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.d_12dp));
            // The ordered tab offers neither submit nor delete, so the submit box is hidden and
            // the delete button is made invisible below.
            vwSubmitBox.setVisibility(View.GONE);
            // リスト要素あり
            if (doneIdxList.size() > 0) {
                lblEmpty.setText("");
            }
            else {
                lblEmpty.setText(getString(R.string.OrderList_Done0));
            }
            // 消費税内訳を表示
            if (isZei8Use) {
                vwZeiSumContainer.setVisibility(View.VISIBLE);
            }
            else {
                vwZeiSumContainer.setVisibility(View.GONE);
            }
            btnDelete.setVisibility(View.INVISIBLE);
            break;
        case OLTABIDX_ALL:
            // 合計を非表示
            lblSum.setVisibility(View.GONE);
            // 消費税内訳を非表示
            vwZeiSumContainer.setVisibility(View.GONE);
            // 注文登録ボタン
            vwSubmitBox.setVisibility(View.GONE);
            if (orderList.size() > 0) {
                // リスト要素あり
                lblEmpty.setText("");
            }
            else {
                // リスト要素なし
                lblEmpty.setText(getString(R.string.OrderList_All0));
            }
            // With 8% data in use, lblSum is shown again at the smaller d_11dp size and carries
            // the red-asterisk note text instead of totals.
            if (isZei8Use) {
                lblSum.setVisibility(View.VISIBLE);
                lblSum.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.d_11dp));
                lblSum.setText(AppCommon.makeRedAsteriskString(getString(R.string.Desc_Asterisk), (int)lblSum.getTextSize(), lblSum.getCurrentTextColor()));
            }
            btnDelete.setVisibility(View.INVISIBLE);
            break;
        }

        // The height is applied after the tab branch so the submit-box deduction for a non-empty
        // cart is included.
        ViewGroup.LayoutParams params = vwListContainer.getLayoutParams();
        params.height = listHeight;
        vwListContainer.setLayoutParams(params);
    }

    // --------------------------------------------------------------------------------
    // ビジネスロジック

    // タブ状態設定
    private void updateTabState() {
        // One button is highlighted when _curTab is 0, 1 or 2; with -1 none is.
        btnCart.setSelected(_curTab == OLTABIDX_CART);
        btnDone.setSelected(_curTab == OLTABIDX_DONE);
        btnAll.setSelected(_curTab == OLTABIDX_ALL);
    }

    // 発注リスト取得
    private void callGetOrderList() {
        // The dialog is created before the request and kept in progress, which callbackOnStart
        // shows and callbackOnFinish dismisses; if it cannot be created, no request is sent.
        progress = AppCommon.createCommMsgDlg(this);
        if (progress == null) {
            return;
        }

        try {
            // 発注リスト取得
            JSONObject catalogItem = GV.getCatalogData().getJSONObject(GV.getSelCatalogIdx());
            // 共通ヘッダ
            JSONObject header = AppCommon.makeIFHeader(this, "");
            // アプリデータ
            JSONObject applData = new JSONObject();
            // Request body: applData with the user id, the last login, and the selected catalog's
            // "nen" and "gou", next to the common header.
            applData.put("gcID", GV.getGCID());
            applData.put("lastLogin", GV.getLastLogin());
            applData.put("nen", catalogItem.getString("nen"));
            applData.put("gou", catalogItem.getString("gou"));
            // 全体
            JSONObject data = new JSONObject();
            data.put("applData", applData);
            data.put("header", header);
            THJsonLoader loader = new THJsonLoader(this, getApplicationContext());
            loader.setTimeout(AppConst.APITIMEOUT);
            // _apiName is set before post so callbackOnSuccess can route the reply.
            _apiName = AppConst.GWSD_GET_ORDER_LIST;
            loader.post(AppConst.GWSDAPI(_apiName), data.toString());
        }
        catch (JSONException e) {
            e.printStackTrace();
            // A failure while building the JSON shows the communication error with the "login"
            // action, and nothing is posted.
            AppCommon.showErrorMsg(getString(R.string.ErrMsg_Comm), getString(R.string.MsgTitle_Error), "login", this);
        }
    }

    // 発注実行
    private void callCommitOrder() {
        // Builds the same body as callGetOrderList; only the API name, and therefore the endpoint,
        // differs.
        progress = AppCommon.createCommMsgDlg(this);
        if (progress == null) {
            return;
        }

        try {
            JSONObject catalogItem = GV.getCatalogData().getJSONObject(GV.getSelCatalogIdx());
            // 共通ヘッダ
            JSONObject header = AppCommon.makeIFHeader(this, "");
            // アプリデータ
            JSONObject applData = new JSONObject();
            applData.put("gcID", GV.getGCID());
            applData.put("lastLogin", GV.getLastLogin());
            applData.put("nen", catalogItem.getString("nen"));
            applData.put("gou", catalogItem.getString("gou"));
            // 全体
            JSONObject data = new JSONObject();
            data.put("applData", applData);
            data.put("header", header);
            THJsonLoader loader = new THJsonLoader(this, getApplicationContext());
            loader.setTimeout(AppConst.APITIMEOUT);
            _apiName = AppConst.GWSD_COMMIT_ORDER;
            loader.post(AppConst.GWSDAPI(_apiName), data.toString());
        }
        catch (JSONException e) {
            e.printStackTrace();
            AppCommon.showErrorMsg(getString(R.string.ErrMsg_Comm), getString(R.string.MsgTitle_Error), "login", this);
        }
    }

    // 全商品カートから削除
    private void callUpdateCart_DelAll() {
        // Unlike the other two requests, this one passes "clear" to makeIFHeader and sends an
        // empty "order" array.
        progress = AppCommon.createCommMsgDlg(this);
        if (progress == null) {
            return;
        }

        try {
            JSONObject catalogItem = GV.getCatalogData().getJSONObject(GV.getSelCatalogIdx());
            // 共通ヘッダ
            JSONObject header = AppCommon.makeIFHeader(this, "clear");
            // アプリデータ
            JSONObject applData = new JSONObject();
            applData.put("gcID", GV.getGCID());
            applData.put("lastLogin", GV.getLastLogin());
            applData.put("nen", catalogItem.getString("nen"));
            applData.put("gou", catalogItem.getString("gou"));
            applData.put("order", new JSONArray());
            // 全体
            JSONObject data = new JSONObject();
            data.put("applData", applData);
            data.put("header", header);
            THJsonLoader loader = new THJsonLoader(this, getApplicationContext());
            loader.setTimeout(AppConst.APITIMEOUT);
            // The reply is handled in the GWSD_UPDATE_CART branch, which shows the delete-all
            // completion message.
            _apiName = AppConst.GWSD_UPDATE_CART;
            loader.post(AppConst.GWSDAPI(_apiName), data.toString());
        }
        catch (JSONException e) {
            e.printStackTrace();
            AppCommon.showErrorMsg(getString(R.string.ErrMsg_Comm), getString(R.string.MsgTitle_Error), "login", this);
        }
    }

    // タブ切り替え
    private void changeTab(int newTab) {
        // Before the first list exists, the choice is only remembered. _curTab becomes -1 so that
        // the later changeTab(_pendingTab) from updateListIndex does not hit the same-tab early
        // return.
        if (orderList == null) {
            // 選択待ちを憶える
            _curTab = -1;
            _pendingTab = newTab;
            return;
        }

        // Tapping the already selected tab does nothing, not even a reload.
        if (_curTab == newTab) {
            return;
        }

        _curTab = newTab;
        // Clearing the pending tab makes later rebuilds call reloadOrderList directly for this
        // tab.
        _pendingTab = -1;

        // タブの状態設定
        updateTabState();

        // リスト再構築
        reloadOrderList();
    }

    // インデックス一覧を作成
    private void updateListIndex() {
        // Both index lists are rebuilt from scratch on every call. datakbn "1" marks ordered
        // items, and any other value goes to the cart list.
        int itemCnt = orderList != null ? orderList.size() : 0;
        cartIdxList = new ArrayList<JSONObject>();
        doneIdxList = new ArrayList<JSONObject>();
        if (itemCnt > 0) {
            for (int i = 0; i < itemCnt; i++) {
                try {
                    JSONObject item = orderList.get(i);
                    if (item.getString("datakbn").equals("1")) {
                        // 注文済み
                        doneIdxList.add(item);
                    }
                    else {
                        // カート内
                        cartIdxList.add(item);
                    }
                } catch (JSONException e) {
                    break;
                }
            }
        }

        // A remembered tab is applied through changeTab, which reloads by itself; otherwise the
        // current tab is reloaded in place. Example: in a fresh instance _pendingTab is 0 and
        // _curTab is -1, so changeTab(0) selects the cart and binds cartIdxList.
        if (_pendingTab != -1) {
            changeTab(_pendingTab);
        }
        else {
            reloadOrderList();
        }
    }

    private void reloadOrderList() {
        // Binds a new adapter over the current tab's list each time, then runs updateLayout. The
        // cart and ordered lists hold the same JSONObject instances as orderList.
        ArrayList<JSONObject> curList;
        switch (_curTab) {
        case OLTABIDX_CART:
            curList = cartIdxList;
            break;
        case OLTABIDX_DONE:
            curList = doneIdxList;
            break;
        default:
            curList = orderList;
            break;
        }

        setListAdapter(new OrderListAdapter(getApplicationContext(), curList));

        // レイアウト更新
        updateLayout();

        // The saved row is restored only if it is below the new list's size, then reset so later
        // reloads start at the top. Example: a saved row of 12 with a 10-item list skips the
        // restore.
        if (_savedScrollPos < curList.size()) {
            tvwList.setSelection(_savedScrollPos);
        }
        _savedScrollPos = 0;
    }

    // 発注リストのビューを構築
    public void setOrderList(JSONArray orderJs) {
        // Always replaces orderList, and null input yields an empty list; lastCatNo holds the
        // catno of the previously kept item.
        orderList = new ArrayList<JSONObject>();
        String lastCatNo = "";
        if (orderJs != null) {
            int cnt = orderJs.length();
            for (int i = 0; i < cnt; i++) {
                try {
                    JSONObject item;
                    boolean isAppend;
                    item = orderJs.getJSONObject(i);
                    String datakbn = item.getString("datakbn");
                    isAppend = false;
                    String newCatNo = item.getString("catno");
                    // appendFlg is true only for a datakbn "2" item whose catno equals the
                    // previous kept item's catno. Example: catno/datakbn A/2, A/2, B/2, B/1 give
                    // false, true, false, false.
                    if (datakbn.equals("2")) {      // 市況品
                        isAppend = newCatNo.equals(lastCatNo);
                    }
                    // The flag is written into each item object itself, replacing any earlier
                    // value.
                    item.put("appendFlg", isAppend);
                    orderList.add(item);
                    lastCatNo = newCatNo;
                } catch (JSONException e) {
                    // Items that are not objects, or that lack datakbn or catno, are dropped
                    // without changing lastCatNo.
                    continue;
                }
            }
        }

        // インデックスを作成
        updateListIndex();
    }

    // アクションシートを閉じる
    private void closeActionSheet() {
        // Expects the sheet added by delButtonAction to be present; it is found by id and removed
        // from its RelativeLayout parent.
        View actSheetView = findViewById(R.id.order_list_del_actionsheet);
        RelativeLayout parentRlayout = (RelativeLayout)actSheetView.getParent();
        parentRlayout.removeView(actSheetView);
    }

    // --------------------------------------------------------------------------------
    // アクション

    // 閉じるボタン押下
    public void closeButtonAction(View view) {
        // メニューへ戻る
        AppCommon.myFinishActivity("menu_reload", this);
    }

    // タブボタン押下
    public void tabButtonAction(View view) {
        ImageButton btn = (ImageButton) view;
        String tagStr = btn.getTag().toString();
        // Each tab button's tag holds its tab index as a decimal string, so "2" selects the all
        // tab; a non-numeric tag throws NumberFormatException.
        int newTab = Integer.parseInt(tagStr, 10);
        changeTab(newTab);
    }

    // 発注ボタン押下
    public void submitButtonAction(View view) {
        // Nothing is sent until the user answers yes, which runs alertSubmitListener.
        AppCommon.showStdAlertYesNo(getString(R.string.OrderList_Confirm), "", alertSubmitListener, this);
    }

    // 削除ボタン押処理（アクションシート表示）
    public void delButtonAction(View view) {
        // Overlays the action sheet on the OrderList layout using vwBase's layout params, and
        // gives its button container the framework's slide-in-from-bottom animation;
        // closeActionSheet removes it again.
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View actSheetView = inflater.inflate(R.layout.order_list_del_actionsheet, null);
        View topView = findViewById(R.id.vwBase);
        RelativeLayout thisView = (RelativeLayout)findViewById(R.id.OrderList);

        View actSheetBtns = actSheetView.findViewById(R.id.actionsheet_buttons_container);
        actSheetBtns.setAnimation(AnimationUtils.makeInChildBottomAnimation(this));

        thisView.addView(actSheetView, topView.getLayoutParams());

    }

    // 全削除ボタン押下（アクションシート）
    public void delAllButtonAction(View view) {
        // アクションシートを閉じる
        closeActionSheet();
        // 全商品削除
        AppCommon.showStdAlertYesNo(getString(R.string.OrderList_DelAllConfirm), "", alertDelAllBtnListener, this);
    }

    // 選択削除ボタン押下（アクションシート）
    public void delSelectButtonAction(View view) {
        // アクションシートを閉じる
        closeActionSheet();
        // カート内商品削除
        _savedScrollPos = tvwList.getFirstVisiblePosition();
        // The scroll row is saved before leaving so reloadOrderList can restore it when the list
        // is rebuilt on return.
        Intent intent = new Intent(OrderListActivity.this, OrderListDelCartActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // ArrayList.toString joins each JSONObject's JSON text inside brackets, so the extra is
        // JSON array text of the whole list, ordered items and appendFlg included.
        intent.putExtra("orderList", orderList.toString());
        // The result returns through onActivityResult, which acts on the nextAction preference.
        startActivityForResult(intent, R.id.OrderListDelCart);
    }

    // キャンセルボタン押下（アクションシート）
    public void delCancelButtonAction(View view) {
        // アクションシートを閉じる
        closeActionSheet();
    }

    // 全商品削除押下
    DialogInterface.OnClickListener alertDelAllBtnListener = new DialogInterface.OnClickListener() {
        // Yesボタン押下時
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // 全商品削除
            callUpdateCart_DelAll();
        }
    };

    // リスト項目を選択したとき
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        AppCommon.LogD(TAG, String.format("onItemClick:%d,%d", position, id));

        JSONObject shohinInfo = null;
        try {
            shohinInfo = shohinInfoForCurTab(position);
            if (shohinInfo != null) {
                // Ordered items (datakbn "1") open ModOrderActivity and all others open
                // ModCartActivity. Both receive the item as JSON text, and the scroll row is saved
                // first so it can be restored on return.
                if (shohinInfo.getString("datakbn").equals("1")) {
                    // 注文済み
                    _savedScrollPos = tvwList.getFirstVisiblePosition();
                    Intent intent = new Intent(this, ModOrderActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.putExtra("shohinInfo", shohinInfo.toString());
                    startActivityForResult(intent, R.id.ModOrder);
                }
                else {
                    // カート内
                    _savedScrollPos = tvwList.getFirstVisiblePosition();
                    Intent intent = new Intent(this, ModCartActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.putExtra("shohinInfo", shohinInfo.toString());
                    startActivityForResult(intent, R.id.ModCart);
                }
            }

        } catch (JSONException e) { }
    }


    // --------------------------------------------------------------------------------
    // Begin:THJsonLoaderDelegate

    @Override
    public void callbackOnStart() {
        AppCommon.LogD(TAG, "callbackOnStart()");
        // progress is assigned by the call* method before it posts, so the dialog shown here is
        // the one callbackOnFinish dismisses.
        progress.show();
    }

    @Override
    public void callbackOnFinish() {
        AppCommon.LogD(TAG, "callbackOnFinish()");
        progress.dismiss();
    }

    // 正常応答
    @Override
    public void callbackOnSuccess(String response_json) {

        // Each branch reads the header's returnCode, errCode and errMsg; for warning and success
        // replies it also keeps applData so onResume can rebuild from it later. A JSON failure
        // anywhere in a branch shows the response-data error with the "login" action.
        AppCommon.LogD(TAG, "callbackOnSuccess()");
        AppCommon.LogD(TAG, response_json);

        if (_apiName.equals(AppConst.GWSD_GET_ORDER_LIST)) {
            try {
                int errCode;
                String errMsg;
                String returnCode;
                JSONObject jsonObj = new JSONObject(response_json);
                JSONObject header = jsonObj.getJSONObject("header");
                AppCommon.LogD(TAG, "returnCode=" + header.getString("returnCode"));
                returnCode = header.getString("returnCode");
                errCode = header.getInt("errCode");
                errMsg = header.getString("errMsg");
                // Error replies carry no applData, so for -501 an empty object is stored.
                // updateLayout then finds no "goukei" and clears the totals while an empty list is
                // shown.
                if (returnCode.equals(AppConst.GWSDRET_ERR)) {
                    // returnCode=2：エラー応答、applDataオブジェクトなし
                    switch (errCode) {
                    case -999:          // MD5不一致
                        AppCommon.myFinishActivity("login_comm", OrderListActivity.this);
                        break;
                    case -501:          // 「自分の」発注データなし
                        // ペンディングデータが無いときはリストを空作成
                        _applData = new JSONObject();
                        setOrderList(null);
                        break;
                    case -11:           // 最新バージョンのこと
                        AppCommon.showNeedVerUpMsg(jsonObj, OrderListActivity.this);
                        break;
                    case -5:            // 発注受付時間外
                    case -4:            // システムエラー
                    case -3:            // 入力エラー
                        // -5, -4 and -3 return to the menu, while unlisted codes go to login.
                        AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error), "menu_reload", OrderListActivity.this);
                        break;
                    default:            // その他のエラー
                        AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error), "login", OrderListActivity.this);
                        break;
                    }
                }
                else if (returnCode.equals(AppConst.GWSDRET_WARN)) {
                    // returnCode=1：正常応答（エラーあり）
                    _applData = jsonObj.getJSONObject("applData");
                    // _applData is replaced before the switch for every warning code, but only
                    // -502 leads to a rebuild from it, once the dialog button is pressed.
                    switch (errCode) {
                    case -6:            // 締め処理中
                    case -10:           // リトライ要求
                        // メニュー画面へ戻す
                        AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error), "menu_reload", this);
                        break;
                    case -502:          // 現在の商品から変更あり
                        // 次アクションを保存
                        _nextAction = "updidx";
                        // メッセージを表示
                        AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error), alertBtnListener, this);
                        break;
                    default:            // その他のエラー
                        // メッセージを表示
                        AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error), "", this);
                        break;
                    }
                }
                else if (returnCode.equals(AppConst.GWSDRET_NOERR)) {
                    // returnCode=0：正常応答（エラーなし）
                    _applData = jsonObj.getJSONObject("applData");
                    // A success reply must carry an "order" array; otherwise getJSONArray throws
                    // and the catch shows the response-data error.
                    JSONArray orderJs = _applData.getJSONArray("order");

                    // ペンディングデータを元に表示
                    setOrderList(orderJs);
                }
            } catch (JSONException e) {
                AppCommon.showErrorMsg(getString(R.string.ErrMsg_ResponseData), getString(R.string.MsgTitle_Error), "login", this);
            }
        }
        else if (_apiName.equals(AppConst.GWSD_COMMIT_ORDER)) {
            try {
                int errCode;
                String errMsg;
                String returnCode;
                JSONObject jsonObj = new JSONObject(response_json);
                JSONObject header = jsonObj.getJSONObject("header");
                AppCommon.LogD(TAG, "returnCode=" + header.getString("returnCode"));
                returnCode = header.getString("returnCode");
                errCode = header.getInt("errCode");
                errMsg = header.getString("errMsg");
                if (returnCode.equals(AppConst.GWSDRET_ERR)) {
                    // returnCode=2：エラー応答、applDataオブジェクトなし
                    switch (errCode) {
                    case -999:          // MD5不一致
                        AppCommon.myFinishActivity("login_comm", OrderListActivity.this);
                        break;
                    case -12:           // 選択した商品から変更されている
                        // -12 shows the server message with an empty action string instead of
                        // "login".
                        AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error), "", OrderListActivity.this);
                        break;
                    case -11:           // 最新バージョンのこと
                        AppCommon.showNeedVerUpMsg(jsonObj, OrderListActivity.this);
                        break;
                    default:            // その他のエラー
                        AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error), "login", OrderListActivity.this);
                        break;
                    }
                }
                else if (returnCode.equals(AppConst.GWSDRET_WARN)) {
                    // returnCode=1：正常応答（エラーあり）
                    _applData = jsonObj.getJSONObject("applData");
                    switch (errCode) {
                    case -6:            // 締め処理中
                    case -10:           // リトライ要求
                        // メニュー画面へ戻す
                        AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error), "menu_reload", this);
                        break;
                    // -616 and -502 rebuild the list from the reply and then fall through to
                    // default, so the server message is shown as well.
                    case -616:          // 全商品カートへ戻され
                    case -502:          // 商品情報変化あり
                        _applData = jsonObj.getJSONObject("applData");
                        JSONArray orderJs = _applData.getJSONArray("order");
                        setOrderList(orderJs);
                        // メッセージ表示へ続く
                    default:            // その他のエラー
                        AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error), "", this);
                        break;
                    }
                }
                else if (returnCode.equals(AppConst.GWSDRET_NOERR)) {
                    // returnCode=0：正常応答（エラーなし）
                    // メッセージを表示
                    _applData = jsonObj.getJSONObject("applData");
                    JSONArray orderJs = _applData.getJSONArray("order");
                    setOrderList(orderJs);
                    // After a successful submit, the list is rebuilt from the reply before the
                    // completion message naming the coop is shown.
                    String coopName = GV.getCoopName();
                    if (coopName == null) {
                        coopName = "(null)";
                    }
                    AppCommon.showStdAlert(String.format(getString(R.string.OrderList_SubmitComplete), coopName), "", "", this);
                }
            } catch (JSONException e) {
                AppCommon.showErrorMsg(getString(R.string.ErrMsg_ResponseData), getString(R.string.MsgTitle_Error), "login", this);
            }
        }
        else if (_apiName.equals(AppConst.GWSD_UPDATE_CART)) {
            try {
                int errCode;
                String errMsg;
                String returnCode;
                JSONObject jsonObj = new JSONObject(response_json);
                JSONObject header = jsonObj.getJSONObject("header");
                AppCommon.LogD(TAG, "returnCode=" + header.getString("returnCode"));
                returnCode = header.getString("returnCode");
                errCode = header.getInt("errCode");
                errMsg = header.getString("errMsg");
                if (returnCode.equals(AppConst.GWSDRET_ERR)) {
                    // returnCode=2：エラー応答
                    switch (errCode) {
                    case -999:          // MD5不一致
                        AppCommon.myFinishActivity("login_comm", OrderListActivity.this);
                        break;
                    // In this handler -501 arrives with applData even though it is an error reply.
                    // The list is rebuilt from it, and the same completion message as for success
                    // is shown.
                    case -501:          // 自分の発注データなし
                        // メッセージを表示
                        _applData = jsonObj.getJSONObject("applData");
                        JSONArray orderJs = null;
                        if (_applData.has("order")) {
                            try {
                                orderJs = _applData.getJSONArray("order");
                            } catch (JSONException e) { }
                        }
                        setOrderList(orderJs);
                        AppCommon.showStdAlert(getString(R.string.OrderList_DelAllComplete), "", "", this);
                        break;
                    case -11:           // 最新バージョンのこと
                        AppCommon.showNeedVerUpMsg(jsonObj, OrderListActivity.this);
                        break;
                    default:            // その他のエラー
                        AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error), "login", OrderListActivity.this);
                        break;
                    }
                }
                else if (returnCode.equals(AppConst.GWSDRET_WARN)) {
                    // returnCode=1：正常応答（エラーあり）
                    switch (errCode) {
                    // Unlike the other two handlers, warnings here replace _applData only for
                    // -502.
                    case -6:            // 締め処理中
                    case -10:           // リトライ要求
                        // メニュー画面へ戻す
                        AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error), "menu_reload", this);
                        break;
                    // -502 rebuilds the list and then falls through to default to show the
                    // message.
                    case -502:          // 商品情報更新あり
                        _applData = jsonObj.getJSONObject("applData");
                        JSONArray orderJs = null;
                        if (_applData.has("order")) {
                            try {
                                orderJs = _applData.getJSONArray("order");
                            } catch (JSONException e) { }
                        }
                        setOrderList(orderJs);
                        // メッセージ表示へ続く
                    default:            // その他のエラー
                        AppCommon.showErrorMsg(errMsg, getString(R.string.MsgTitle_Error), "", this);
                        break;
                    }
                }
                else if (returnCode.equals(AppConst.GWSDRET_NOERR)) {
                    // returnCode=0：正常応答（エラーなし）
                    // メッセージを表示
                    _applData = jsonObj.getJSONObject("applData");
                    // orderJs stays null when "order" is absent, which leaves an empty list.
                    JSONArray orderJs = null;
                    if (_applData.has("order")) {
                        try {
                            orderJs = _applData.getJSONArray("order");
                        } catch (JSONException e) { }
                    }
                    setOrderList(orderJs);
                    AppCommon.showStdAlert(getString(R.string.OrderList_DelAllComplete), "", "", this);
                }
            } catch (JSONException e) {
                AppCommon.showErrorMsg(getString(R.string.ErrMsg_ResponseData), getString(R.string.MsgTitle_Error), "login", this);
            }
        }
    }

    // 異常応答
    @Override
    public void callbackOnFailure(Throwable error, String content) {
        // Every transport failure ends with the communication error mapped from the exception and
        // the "login" action; the host check only changes the log text.
        if (error instanceof UnknownHostException) {
            AppCommon.LogD(TAG, "存在しないサイトを指定しました");
        }
        else {
            AppCommon.LogD(TAG, "エラーが起こりました");
        }
        AppCommon.LogD(TAG, error.toString());

        AppCommon.LogD(TAG, "callbackOnFailure()");
        AppCommon.showCommErrorMsg(getString(AppCommon.getCommErrorMsgId(error)), getString(R.string.MsgTitle_Error), "login", this);
    }

    // End:THJsonLoaderDelegate
    // --------------------------------------------------------------------------------


    // --------------------------------------------------------------------------------
    // Begin:TimeoutCheckerDelegate

    @Override
    public void timeoutCheckOnSuccess() {
    }

    // End:TimeoutCheckerDelegate
    // --------------------------------------------------------------------------------


    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Set first so the onResume that follows a child screen skips the timeout check, whatever
        // the result code.
        _skipTimeoutCheck = true;

        AppCommon.LogD(TAG, "onActivityResult");

        // Results other than RESULT_OK change nothing and leave the nextAction preference as it
        // is.
        if (resultCode == RESULT_OK) {
            // 次アクションを取得
            SharedPreferences sharedPreferences = getSharedPreferences("nextAction", Context.MODE_PRIVATE);
            // An empty string means no action was set; it matches neither order-list action, so it
            // falls to the final else and ends this screen.
            String nextAction = sharedPreferences.getString("nextAction", "");

            // カート内へ戻る際、データを渡して再読み込みを行う
            if ("order_list_nop".equals(nextAction)) {
                // noop
            }
            else if ("order_list_replace".equals(nextAction)) {
                // 他画面からのデータを置き換えてインデックス更新
                String applDataStr = data.getStringExtra("applData");
                AppCommon.LogD(TAG, String.format("onActivityResult:order_list_replace:%s", applDataStr));
                // An absent or empty applData extra, or unparsable text, leaves _applData null, so
                // onResume requests the list from the server again.
                if (applDataStr != null && !applDataStr.isEmpty()) {
                    try {
                        _applData = new JSONObject(applDataStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        _applData = null;
                    }
                }
                else {
                    _applData = null;
                }
                // Clearing the lists makes the next onResume rebuild them. _curTab is kept, so
                // once a tab has been chosen the same tab is shown again.
                orderList = null;
                cartIdxList = null;
                doneIdxList = null;
            }
            else {
                // Any other action passes this result and its data up to the caller and closes
                // this screen, leaving the preference uncleared.
                setResult(resultCode, data);
                finish();
                return;
            }

            // 次アクションを消す
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Clearing after handling stops the same action from being applied again at the next
            // result.
            editor.clear();
            editor.commit();
        }
    }

}
