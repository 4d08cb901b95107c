/*
 * Lets the user pick one installment option from a fixed list stored as a JSON string resource,
 * starting with the option whose "id" equals the incoming "curVal" extra. curSel holds the checked
 * row position and curVal that row's id, and row taps move the check mark and the items'
 * "selected" flags together. Submit writes curVal into the intent's "curVal" extra and closes with
 * "submit", the value ModCartActivity reads on return. Back and close finish with "cancel".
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

public class ModKappuActivity extends ListActivity implements TimeoutCheckerDelegate, AdapterView.OnItemClickListener {
    final String TAG = "ModKappu";

    private Boolean _skipTimeoutCheck;
    private ListView   tvwList;

    /**
     * -1 means no row is selected yet.
     */
    private int curSel = -1;
    private String curVal;

    private ArrayList<JSONObject> listItems;

    /*
     * 初期化（アクティビティ生成時に１度のみ呼び出される）
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCommon.LogD(TAG, "onCreate");
        setContentView(R.layout.activity_mod_kappu);

        tvwList    = getListView();
        curVal = getIntent().getStringExtra("curVal");

        _skipTimeoutCheck = true;
    }
    /*
     * 画面表示開始
     */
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
        // 各項目を保存
        outState.putString("curVal", curVal);
        outState.putInt("curSel", curSel);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        AppCommon.LogD(TAG, "onRestoreInstanceState");
        GV.restoreState(this);
        curVal = savedInstanceState.getString("curVal");
        curSel = savedInstanceState.getInt("curSel", -1);

        _skipTimeoutCheck = false;
        String nxtAction = AppCommon.getNextAction(this);
        // Unlike ModCartActivity, any stored action closes this screen, including "cancel" and
        // "submit".
        if (!nxtAction.isEmpty()) {
            AppCommon.myFinishActivity(nxtAction, this);
        }
    }


    /*
     * 画面活性化
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppCommon.LogD(TAG, "onResume");

        /* タイムアウトチェック */
        if (!_skipTimeoutCheck) {
            TimeoutChecker tc = new TimeoutChecker(this, this);
            tc.execTimeoutCheck();
        }
        _skipTimeoutCheck = false;

        // Rebuilds the list from the resource on every resume, marking the row whose id equals
        // curVal. After a tap curVal holds the latest choice, so the mark survives a resume. If no
        // id matches, curSel keeps its earlier value.
        listItems = new ArrayList<JSONObject>();
        try {
            JSONArray items = new JSONArray(getString(R.string.KappuList_JSON));
            for (int j = 0; j < items.length(); j++) {
                JSONObject itm = items.getJSONObject(j);
                Boolean selected = itm.getString("id").equals(curVal);
                itm.put("selected", selected);
                listItems.add(itm);
                if (selected) {
                    curSel = j;
                }
            }
        } catch (JSONException e) {
        }

        setupView();
    }
    /*
     * 非活性状態へ移行
     */
    @Override
    protected void onStop() {
        super.onStop();
        AppCommon.LogD(TAG, "onStop");
    }
    /*
     * 破棄
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppCommon.LogD(TAG, "onDestroy");
    }
    /*
     * 一時停止
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppCommon.LogD(TAG, "onPause");
    }

    /*
     * ＜戻る＞ボタンが押された時
     */
    @Override
    public void onBackPressed() {
        AppCommon.LogD(TAG, "onBackPressed()");
        AppCommon.myFinishActivity("cancel", this);
    }

    public void submitButtonAction(View view) {
        // Puts the chosen id into this activity's own intent under "curVal", the extra
        // ModCartActivity reads on a "submit" result.
        getIntent().putExtra("curVal", curVal);
        AppCommon.myFinishActivity("submit", this);
    }

    public void closeButtonAction(View view) {
        AppCommon.myFinishActivity("cancel", this);
    }

    private void setupView() {
        tvwList.setOnItemClickListener(this);
        // Allows only one row to be chosen at a time.
        tvwList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        SingleSelectListAdapter adapter = new SingleSelectListAdapter(getApplicationContext(), listItems);
        setListAdapter(adapter);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        /* セルのタップ時の処理 */
        AppCommon.LogD(TAG, String.format("onItemClick:%d,%d", position, id));
        try {
            /* タップされたセルを選択状態にする */
            ImageView ivwCheck = (ImageView)view.findViewById(R.id.ivwCheck);
            JSONObject itm = (JSONObject)parent.getItemAtPosition(position);
            // The tapped item's flag is updated together with its visible check mark.
            itm.put("selected", true);
            curVal = itm.getString("id");
            ivwCheck.setVisibility(View.VISIBLE);

            /* 以前に選択状態だったセルの選択状態を解除 */
            if (curSel >= 0 && curSel != position) {
                // 子ビューの番号は表示中の先頭行からの位置。画面外なら表示し直す時にアダプタが消す
                View oldView = parent.getChildAt(curSel - parent.getFirstVisiblePosition());
                if (oldView != null) {
                    ivwCheck = (ImageView) oldView.findViewById(R.id.ivwCheck);
                    ivwCheck.setVisibility(View.INVISIBLE);
                }
                // Clears the old item's flag even when its view is off screen.
                itm = (JSONObject)parent.getItemAtPosition(curSel);
                itm.put("selected", false);
            }

            // Records the new row so the next tap knows which one to clear.
            curSel = position;
        } catch (JSONException e) {
        }

    }
    @Override
    public void timeoutCheckOnSuccess() {
    }
}
