/*
 * Checks the menu after login. The labels and cart state come from the selected catalogue, a
 * closed-ordering banner can show, and the bottom button row's spacing depends on how many
 * catalogues there are. Other tests cover reloading when a child screen returns, the logout
 * question on back, and the catalogue-change list. The helpers read visibility, RelativeLayout
 * left margins, dimension resources rounded to pixels, and the resource an ImageButton's drawable
 * was made from. The members differ in their server-side carts: A1001 starts empty, C3003 has
 * items in one catalogue and D4004 in both. Some tests edit server.data() before login to vary the
 * catalogues.
 */
package jp.or.tellalia.gcsporderapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MenuTest extends AppTestBase {

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false.
     */
    private boolean visible(int id) {
        return app.view(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The cast requires the view to sit in a RelativeLayout.
     */
    private int leftMargin(int id) {
        return ((RelativeLayout.LayoutParams) app.view(id).getLayoutParams()).leftMargin;
    }

    /**
     * getDimension gives a float pixel size, which is rounded to compare with the integer margins.
     */
    private int px(int dimen) {
        return Math.round(app.app.getResources().getDimension(dimen));
    }

    /**
     * Robolectric records the drawable resource a drawable was built from, so the button's current
     * image can be compared with a resource id.
     */
    private int imageRes(int id) {
        return shadowOf(((ImageButton) app.view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void menuShowsTheSelectedCatalogueAndItsState() {
        loginToMenu("A1001", "pass1001");
        // A1001's e-mail needs no confirmation, so no dialog follows login, unlike C3003.
        assertNull(app.dialog());
        assertEquals("テラリア生協 組合員様", app.text(R.id.Menu_lblCoopName));
        assertEquals("51号", app.text(R.id.Menu_lblGou));
        assertEquals("12月21日(月) 締切", app.text(R.id.Menu_lblShime));
        assertEquals("12月28日(月) お届け", app.text(R.id.Menu_lblHaitatsu));
        assertEquals(app.app.getString(R.string.Menu_CartEmpty), app.text(R.id.Menu_lblCartTxt));
        assertFalse(app.view(R.id.Menu_btnOrder).isEnabled());
        // The menu joins the recommended number and name with a full-width space.
        assertEquals("100101　国産若鶏もも肉＊", app.text(R.id.Menu_lblOsusumeTlp));
        assertFalse(visible(R.id.Menu_vwClosed));
        // two catalogues: the change button shows and five buttons share the row
        assertTrue(visible(R.id.Menu_btnChgCat));
        assertEquals(R.drawable.selector_btn_chgcat, imageRes(R.id.Menu_btnChgCat));
        // The five buttons are spaced evenly from the base margin. Logout is at the base and
        // settings, the fifth button, is at base plus four intervals.
        assertEquals(px(R.dimen.Menu_btmBtnLeftMgn_5), leftMargin(R.id.Menu_btnLogout));
        assertEquals(px(R.dimen.Menu_btmBtnLeftMgn_5) + 4 * px(R.dimen.Menu_btmBtnInterval_5),
                leftMargin(R.id.Menu_btnSetting));
        app.tap("お知らせ");
        assertEquals("年末年始は配達日が通常と異なります。\nおせちのご注文は52号が最終回です。\n", closeDialog());
    }

    @Test
    public void catalogueWithItemsInTheCartComesFirstThenTheEarliest() {
        loginToMenu("C3003", "pass3003");
        // C3003 only has items in the later catalogue, so that one is chosen over the earliest.
        assertEquals("52号", app.text(R.id.Menu_lblGou));
        assertTrue(app.view(R.id.Menu_btnOrder).isEnabled());
        assertEquals(app.app.getString(R.string.Menu_CartNotEmpty), app.text(R.id.Menu_lblCartTxt));
        // e-mail not confirmed: told once
        assertEquals(app.app.getString(R.string.Ninsyo_Msg), closeDialog());
        app.leaveAndReturn();
        // The confirmation notice is not shown again after returning.
        assertNull(app.dialog());

        app.tap(R.id.Menu_btnLogout);
        loginToMenu("D4004", "pass4004");
        // D4004 has items in both carts, so the earliest catalogue, 51号, is chosen.
        assertEquals("51号", app.text(R.id.Menu_lblGou));
        // the other catalogue's cart has items too
        assertEquals(R.drawable.selector_btn_chgcat_n, imageRes(R.id.Menu_btnChgCat));
    }

    @Test
    public void oneCatalogueHidesTheChangeButton() throws Exception {
        JSONArray cats = server.data().getJSONArray("catalogs");
        // The second catalogue is removed before login, so the menu sees only one.
        cats.remove(1);
        loginToMenu("A1001", "pass1001");
        // The button is INVISIBLE, not GONE, and the four-button margins place input second, at
        // base plus one interval.
        assertEquals(View.INVISIBLE, app.view(R.id.Menu_btnChgCat).getVisibility());
        assertEquals(px(R.dimen.Menu_btmBtnLeftMgn_4), leftMargin(R.id.Menu_btnLogout));
        assertEquals(px(R.dimen.Menu_btmBtnLeftMgn_4) + px(R.dimen.Menu_btmBtnInterval_4),
                leftMargin(R.id.Menu_btnInput));
    }

    @Test
    public void closedOrderingShowsTheServerMessageAndDisablesOrdering() throws Exception {
        server.data().put("closedMessage", "ただいま締め処理中です。");
        loginToMenu("D4004", "pass4004");
        // A closed message from the server shows the banner and disables input, the order list and
        // catalogue change.
        assertTrue(visible(R.id.Menu_vwClosed));
        assertEquals("ただいま締め処理中です。", app.text(R.id.Menu_lblClosed));
        assertFalse(app.view(R.id.Menu_btnInput).isEnabled());
        assertFalse(app.view(R.id.Menu_btnList).isEnabled());
        assertFalse(app.view(R.id.Menu_btnChgCat).isEnabled());
    }

    @Test
    public void comingBackReloadsTheCatalogues() throws Exception {
        loginToMenu("A1001", "pass1001");
        app.tap(R.id.Menu_btnInput);
        assertTrue(app.top() instanceof InputOrderActivity);
        // The cart changes on the server while the input screen is open. The menu only sees it
        // through the reload that runs when the input screen returns.
        server.member("A1001").getJSONObject("cart")
                .put("26-51", new JSONArray().put(new JSONObject("{\"catno\":\"100202\",\"suu\":\"1\",\"kappu\":\"0\"}")));
        app.back();
        assertTrue(app.top() instanceof MenuActivity);
        assertEquals(0, app.top().getIntent().getIntExtra("catalogKb", -1));
        assertTrue(app.view(R.id.Menu_btnOrder).isEnabled());

        // The list, settings and order buttons each open a child screen that returns to the menu.
        // The order button leads to the same list screen as the list button.
        app.tap(R.id.Menu_btnList);
        assertTrue(app.top() instanceof OrderListActivity);
        app.back();
        app.tap(R.id.Menu_btnSetting);
        assertTrue(app.top() instanceof SettingsActivity);
        app.back();
        app.tap(R.id.Menu_btnOrder);
        assertTrue(app.top() instanceof OrderListActivity);
    }

    @Test
    public void leavingWhileTheMenuReloadsAsksOnce() {
        loginToMenu("A1001", "pass1001");
        app.tap(R.id.Menu_btnList);
        // Back is pressed inside the server lock, so the menu's reload is still waiting when the
        // screen is left and returned to.
        leaveAndReturnBeforeTheAnswer(() -> app.top().onBackPressed(), MenuActivity.class);
        assertNull(app.dialog());
        assertEquals("51号", app.text(R.id.Menu_lblGou));
        // Exactly one GetRecommendItem.php call is recorded by the server.
        assertEquals(1, server.calls().stream().filter("GetRecommendItem.php"::equals).count());
    }

    @Test
    public void backAsksBeforeLoggingOut() {
        loginToMenu("A1001", "pass1001");
        app.back();
        assertEquals(app.app.getString(R.string.Menu_askLogout), app.dialogMessage());
        // Declining keeps the menu; confirming logs out and clears the member ID.
        app.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(app.top() instanceof MenuActivity);
        app.back();
        app.ok();
        assertTrue(app.top() instanceof LoginActivity);
        assertEquals("", GV.getGCID());
    }

    @Test
    public void changeCatalogueMovesTheTickAndSubmitShowsTheChoice() {
        loginToMenu("D4004", "pass4004");
        app.tap(R.id.Menu_btnChgCat);
        assertTrue(app.top() instanceof ChgCatalogActivity);
        ListView list = app.view(android.R.id.list);
        // The list has one row per catalogue, each showing its cart count.
        assertEquals(2, list.getChildCount());
        assertEquals("51号", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.lblVal)).getText());
        assertEquals("カート 4件", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.lblDesc)).getText());
        assertEquals("カート 1件", ((android.widget.TextView) list.getChildAt(1).findViewById(R.id.lblDesc)).getText());
        assertTrue(ticked(list, 0));
        // Tapping a row moves the tick away from the current catalogue.
        app.tapRow(list, 1);
        assertFalse(ticked(list, 0));
        assertTrue(ticked(list, 1));
        app.tap("決定");
        assertTrue(app.top() instanceof MenuActivity);
        // After the choice is submitted, the menu's intent carries catalogKb 2 and shows the other
        // catalogue.
        assertEquals(2, app.top().getIntent().getIntExtra("catalogKb", -1));
        assertEquals("52号", app.text(R.id.Menu_lblGou));
        // The _n image shows because the other catalogue's cart also has items.
        assertEquals(R.drawable.selector_btn_chgcat_n, imageRes(R.id.Menu_btnChgCat));
    }

    @Test
    public void closeAndBackKeepTheOldCatalogue() {
        loginToMenu("D4004", "pass4004");
        app.tap(R.id.Menu_btnChgCat);
        app.tapRow(app.view(android.R.id.list), 1);
        // Closing discards the row choice, and the menu keeps 51号.
        app.tap("閉じる");
        assertEquals("51号", app.text(R.id.Menu_lblGou));
        app.tap(R.id.Menu_btnChgCat);
        app.tapRow(app.view(android.R.id.list), 1);
        // Back also discards the choice.
        app.back();
        assertTrue(app.top() instanceof MenuActivity);
        assertEquals("51号", app.text(R.id.Menu_lblGou));
    }
}
