/*
 * Shows the catalog entries from GV.getCatalogData() as a single-choice list with one row
 * check-marked, and lets the user change that choice. On submit the chosen index is saved with
 * GV.setSelCatalogIdx; both submit and close then finish toward "menu_manual". The choice lives in
 * three places that must agree: curVal (the chosen row's id as a decimal string), curSel (the
 * position of the checked row), and each row object's "selected" flag, which ChgCatalogListAdapter
 * reads when drawing. Each onResume rebuilds the rows from the catalog and curVal and installs a
 * fresh adapter. The idle-timeout check is skipped on the first resume after onCreate and runs on
 * later resumes or after a state restore.
 */
package jp.or.tellalia.gcsporderapp;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChgCatalogActivity extends ListActivity implements TimeoutCheckerDelegate, AdapterView.OnItemClickListener {

    final String TAG = "ChgCatalog";

    private ListView tvwList;
    private ArrayList<JSONObject> listItems;

    /**
     * Starts from GV's saved index, is changed by clicks, and is written back to GV only in
     * submitButtonAction.
     */
    private String curVal;
    /**
     * -1 means no row is checked yet.
     */
    private int curSel = -1;

    private Boolean _skipTimeoutCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chg_catalog);

        tvwList = getListView();
        curVal = String.format("%d", GV.getSelCatalogIdx());       // 選択アイテムの番号
        // True so the first onResume after creation skips the timeout check.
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
        // システムからの強制終了に備え、必要な変数などを保存しておく。
        AppCommon.LogD(TAG, "onSaveInstanceState");

        GV.saveState(this);

        // 変数類
        outState.putString("curVal", curVal);
        // Saving both values lets a recreated activity keep a choice that has not been submitted.
        outState.putInt("curSel", curSel);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        AppCommon.LogD(TAG, "onRestoreInstanceState");

        GV.restoreState(this);

        // 変数類
        curVal = savedInstanceState.getString("curVal");
        // Falls back to -1 when no position was saved.
        curSel = savedInstanceState.getInt("curSel", -1);

        // onRestoreInstanceState runs after onCreate and before onResume, so clearing the flag
        // here makes a recreated activity run the timeout check on its first resume.
        _skipTimeoutCheck = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppCommon.LogD(TAG, "onResume");

        // タイムアウトチェックにより、無操作状態を検出し問題があればログアウトする。
        if (!_skipTimeoutCheck) {
            // Passes this activity as the delegate, whose timeoutCheckOnSuccess does nothing.
            TimeoutChecker tchk = new TimeoutChecker(this, this);
            tchk.execTimeoutCheck();
        }
        _skipTimeoutCheck = false;              // タイムアウトチェックは次回からする。

        // The rows are rebuilt on every resume, so curSel is recomputed from curVal each time.
        makeListItems();
        setupView();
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

    // リストアイテムを生成
    private void makeListItems() {
        try {
            JSONArray catalog = GV.getCatalogData();
            int nItems = catalog.length();
            ArrayList<JSONObject> items = new ArrayList<JSONObject>();

            // Each row's position is compared with this index. For example, curVal "2" marks row 2
            // as selected and sets curSel to 2. When no row matches, curSel is not reset and keeps
            // its earlier value.
            int curVal_i = Integer.parseInt(curVal, 10);
            for (int i = 0; i < nItems; i++) {
                JSONObject jsonitem = catalog.getJSONObject(i);
                JSONObject item = new JSONObject();

                // Each row holds exactly the fields the adapter reads: formatted label and
                // description strings, its position as the "id" string, and the "selected"
                // boolean.
                item.put("label", String.format(getString(R.string.ChgCat_GouFmt), jsonitem.getString("gou")));
                item.put("desc", String.format(getString(R.string.ChgCat_CartFmt), jsonitem.getString("cartkensu")));
                item.put("id", String.format("%d", i));

                Boolean chk = (curVal_i == i);
                item.put("selected", chk);
                if (chk) {
                    curSel = i;
                }

                items.add(item);
            }
            // The list is replaced only after the whole loop succeeds; if a JSONException is
            // thrown, listItems keeps its previous value.
            listItems = items;
        } catch (JSONException ex) {
        }
    }

    @Override
    public void onBackPressed() {
        AppCommon.LogD(TAG, "onBackPressed()");
        // バックボタン時はメニュー（手動）へ強制移動し、未確定データは破棄する。
        AppCommon.myFinishActivity("menu_manual", this);
    }

    public void submitButtonAction(View view) {
        try {
            // If curVal is not a number, the stored index stays unchanged, but the screen still
            // closes.
            GV.setSelCatalogIdx(Integer.parseInt(curVal, 10), this);
        } catch (NumberFormatException e) {
        }
        AppCommon.myFinishActivity("menu_manual", this);                            // MainActivityがnextActionパラメータを解釈する。
    }

    public void closeButtonAction(View view) {
        // Leaves without storing, so any click-made choice is dropped.
        AppCommon.myFinishActivity("menu_manual", this);                            // MainActivityがnextActionパラメータを解釈する。
    }

    private void setupView() {
        tvwList.setOnItemClickListener(this);
        // The visible check mark comes from each row's "selected" flag through the adapter, not
        // from the ListView's own checked state.
        tvwList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setListAdapter(new ChgCatalogListAdapter(this.getApplicationContext(), listItems));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppCommon.LogD(TAG, String.format("onItemClick:%d,%d", position, id));
        try {
            ImageView ivwCheck = (ImageView)view.findViewById(R.id.ivwCheck);

            // クリックされたアイテムをチェック状態にし、表示する。
            JSONObject item = (JSONObject)parent.getItemAtPosition(position);
            // Changing the row object shared with the adapter keeps the check mark correct when
            // the row scrolls away and is redrawn.
            item.put("selected", true);
            curVal = item.getString("id");

            ivwCheck.setVisibility(View.VISIBLE);

            // もしも前に選択されたものがあればチェックを外す。
            if (curSel >= 0 && curSel != position) {
                // 子ビューの番号は表示中の先頭行からの位置
                View memv = parent.getChildAt(curSel - parent.getFirstVisiblePosition());
                // This is null when the old row is off screen, as in curSel 9 with first visible
                // position 2 and only a few children. In that case only its data flag is cleared,
                // and the adapter hides the mark when that row is drawn again.
                if (memv != null) {
                    ivwCheck = (ImageView)memv.findViewById(R.id.ivwCheck);
                    ivwCheck.setVisibility(View.INVISIBLE);
                }
                // Cleared even when the view was null, so the data never marks two rows.
                JSONObject itemb = (JSONObject)parent.getItemAtPosition(curSel);
                itemb.put("selected", false);
            }
            curSel = position;
        } catch (JSONException ex) {
        }
    }

    @Override
    public void timeoutCheckOnSuccess() {

    }
}
