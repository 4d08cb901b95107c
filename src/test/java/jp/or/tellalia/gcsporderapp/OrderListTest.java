/*
 * Drives the order-list screens through the app runner against the local order server. Each test
 * logs a member in, opens the list from the menu and checks what the cart, done and all tabs show.
 * It then walks the screens reached from the list: committing, deleting, changing a line, choosing
 * instalments and keying a quantity. The private helpers read rows through the list's adapter, so
 * they also see rows that are off screen. Each step changes the server's data for the steps after
 * it, so the steps within a test must run in their written order.
 */
package jp.or.tellalia.gcsporderapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class OrderListTest extends AppTestBase {

    /** Opens a row's screen and keys one digit as its new quantity. */
    private void keyQuantity(int row, int key) {
        app.tapRow(list(), row);
        app.tap(R.id.lblSuu);
        // The first key replaces the quantity shown rather than appending to it, as
        // changeACartLine checks, so one tap sets a one-digit quantity.
        app.tap(key);
        app.tap(R.id.btnSubmit);
    }

    private void openList(String id, String pw) {
        loginToMenu(id, pw);
        app.tap(R.id.Menu_btnList);
        // Failing here names the real cause, instead of letting a later row lookup fail on the
        // wrong screen.
        assertTrue(app.top() instanceof OrderListActivity);
    }

    private ListView list() {
        return app.view(android.R.id.list);
    }

    private View row(int i) {
        ListView list = list();
        // Passing null as the recycled view makes the adapter build the row itself, so any
        // position can be read, not only the children on screen.
        return list.getAdapter().getView(i, null, list);
    }

    private String rowText(int i, int id) {
        return ((TextView) row(i).findViewById(id)).getText().toString();
    }

    private int rowImage(int i, int id) {
        // The Robolectric shadow reports the drawable resource the image was loaded from, which
        // the tests compare with R.drawable ids.
        return shadowOf(((ImageView) row(i).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int rows() {
        // This counts the adapter's lines, including ones scrolled out of view, unlike the list's
        // child count.
        return list().getAdapter().getCount();
    }

    @Test
    public void tabsShowTheirLinesAndTotals() {
        openList("D4004", "pass4004");
        assertEquals("51号 注文一覧", app.text(R.id.lblTitle));
        // The cart tab is the one selected when the list opens.
        assertTrue(app.view(R.id.btnCart).isSelected());
        assertEquals(4, rows());
        assertEquals("国産若鶏もも肉", rowText(0, R.id.lblShnname));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.lblAsterisk).getVisibility());
        assertEquals("100101", rowText(0, R.id.lblCatno));
        assertEquals("1", rowText(0, R.id.lblSuu));
        assertEquals("498円", rowText(0, R.id.lblHontai));
        assertEquals(R.drawable.p_icon_cir_y, rowImage(0, R.id.ivwKb));
        assertEquals(R.drawable.p_icon_cir_red, rowImage(1, R.id.ivwKb));
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.lblAsterisk).getVisibility());
        assertEquals(R.drawable.p_icon02, rowImage(2, R.id.ivwKappu));
        // The figures agree: 98,594 + 16,298 = 114,892 before tax. 9,859 and 1,303 are 10% and 8%
        // of those amounts, rounded down. 114,892 + 9,859 + 1,303 = 126,054.
        assertEquals("合計 114,892円（税込 126,054円）", app.text(R.id.lblSum));
        assertEquals("10%対象 98,594円（消費税 9,859円）", app.text(R.id.lblSum10));
        assertEquals("8%対象 16,298円（消費税 1,303円）", app.text(R.id.lblSum8));

        app.tap(R.id.btnDone);
        assertTrue(app.view(R.id.btnDone).isSelected());
        assertEquals(1, rows());
        assertEquals(R.drawable.p_icon_cir_gr, rowImage(0, R.id.ivwKb));
        // The one done line is 100101 at quantity 2, since commit later brings it to 3 by adding
        // the cart's 1. That gives 2 × 498 = 996, and 996 × 8 / 100 rounds down to 79, so 1,075
        // with tax.
        assertEquals("合計 996円（税込 1,075円）", app.text(R.id.lblSum));

        app.tap(R.id.btnAll);
        // 5 = the cart's 4 lines plus the 1 done line. On this tab the sum label shows the
        // asterisk explanation instead of an amount.
        assertEquals(5, rows());
        assertEquals(str(R.string.Desc_Asterisk), app.text(R.id.lblSum));
        app.back();
        assertTrue(app.top() instanceof MenuActivity);
    }

    @Test
    public void marksAndEmptyMessages() throws Exception {
        openList("A1001", "pass1001");
        // A1001's cart is empty, so the empty text shows and the submit box is hidden.
        assertEquals(str(R.string.OrderList_Cart0), app.text(android.R.id.empty));
        assertEquals(View.GONE, app.view(R.id.vwSubmitBox).getVisibility());
        app.tap(R.id.btnDone);
        assertEquals(R.drawable.p_icon06, rowImage(1, R.id.ivwLot));
        assertEquals(R.drawable.p_icon03, rowImage(2, R.id.ivwKappu));
        app.tap("閉じる");
        assertTrue(app.top() instanceof MenuActivity);

        // Removes A1001's ordered lines of catalogue 51 from the server's live member data, whose
        // per-catalogue keys take the form nen-gou. Opening the list again fetches afresh, so the
        // done and all tabs both come out empty.
        server.member("A1001").getJSONObject("ordered").remove("26-51");
        app.tap(R.id.Menu_btnList);
        app.tap(R.id.btnDone);
        assertEquals(str(R.string.OrderList_Done0), app.text(android.R.id.empty));
        app.tap(R.id.btnAll);
        assertEquals(str(R.string.OrderList_All0), app.text(android.R.id.empty));
    }

    @Test
    public void leavingWhileTheListLoadsAsksOnce() {
        loginToMenu("D4004", "pass4004");
        // Leaves the screen and comes back before the list request is answered. The asserts then
        // require no dialog, the full list, and exactly one GetOrderList.php request.
        leaveAndReturnBeforeTheAnswer(() -> app.view(R.id.Menu_btnList).performClick(), OrderListActivity.class);
        assertNull(app.dialog());
        assertEquals(4, rows());
        assertEquals(1, server.calls().stream().filter("GetOrderList.php"::equals).count());
    }

    @Test
    public void commitMovesTheCartIntoTheOrder() {
        openList("D4004", "pass4004");
        app.tap("注文する");
        assertEquals(str(R.string.OrderList_Confirm), app.dialogMessage());
        yes();
        assertEquals("テラリア生協への注文が完了しました。", closeDialog());
        assertEquals(0, rows());
        app.tap(R.id.btnDone);
        // 4 rows = the cart's four lines moved over, with 100101 merged into the line already
        // ordered instead of added twice.
        assertEquals(4, rows());
        // the cart's 100101 was an addition to the ordered one
        assertEquals("3", rowText(0, R.id.lblSuu));
    }

    @Test
    public void deleteAllEmptiesTheCart() {
        openList("D4004", "pass4004");
        app.tap(R.id.btnDel);
        assertNotNull(app.top().findViewById(R.id.order_list_del_actionsheet));
        app.tap("キャンセル");
        assertNull(app.top().findViewById(R.id.order_list_del_actionsheet));
        app.tap(R.id.btnDel);
        app.tap("カートの商品をすべて削除");
        assertEquals(str(R.string.OrderList_DelAllConfirm), app.dialogMessage());
        yes();
        assertEquals(str(R.string.OrderList_DelAllComplete), closeDialog());
        assertEquals(str(R.string.OrderList_Cart0), app.text(android.R.id.empty));
        app.tap(R.id.btnDone);
        // Deleting everything touches only the cart; the one ordered line is still on the done
        // tab.
        assertEquals(1, rows());

        // a member with nothing left at all (-501)
        app.back();
        app.tap(R.id.Menu_btnLogout);
        login("C3003", "pass3003");
        // ok answers the dialog this member is shown after login, before the menu can be used.
        app.ok();
        app.tap(R.id.Menu_btnList);
        app.tap(R.id.btnDel);
        app.tap("カートの商品をすべて削除");
        yes();
        assertEquals(str(R.string.OrderList_DelAllComplete), closeDialog());
        // C3003 has no lines at all, so the server answers the clear with -501 (no order data).
        // The app must still report completion and show an empty list.
        assertEquals(0, rows());
    }

    @Test
    public void deleteChosenLines() {
        openList("D4004", "pass4004");
        app.tap(R.id.btnDel);
        app.tap("商品を選んで削除");
        assertTrue(app.top() instanceof OrderListDelCartActivity);
        assertEquals("51号 カートから削除", app.text(R.id.lblSubTitle));
        ListView list = list();
        assertEquals(4, list.getAdapter().getCount());
        app.tap("削除");
        // Deleting with no line chosen is refused with ErrMsg_701.
        assertEquals(str(R.string.ErrMsg_701), closeDialog());
        app.tapRow(list, 1);
        // Tapping a row toggles its delete mark, so the second tap on row 1 clears it again.
        assertTrue(list.getChildAt(1).findViewById(R.id.ivwDelBtn).isSelected());
        app.tapRow(list, 1);
        assertFalse(list.getChildAt(1).findViewById(R.id.ivwDelBtn).isSelected());
        app.tapRow(list, 1);
        app.tapRow(list, 3);
        app.tap("削除");
        assertEquals(str(R.string.DelCart_Confirm), app.dialogMessage());
        yes();
        assertEquals(str(R.string.DelCart_Done), closeDialog());
        // 4 − 2 chosen lines = 2.
        assertEquals(2, list().getAdapter().getCount());

        List<String> before = server.calls();
        app.tap("閉じる");
        assertTrue(app.top() instanceof OrderListActivity);
        // Closing makes no new server request, yet the list below already shows the 2 remaining
        // lines.
        assertEquals(before, server.calls());
        assertEquals(2, rows());
        // Rows 0 and 2 remain, so the old row 2, 400707, is now row 1.
        assertEquals("400707", rowText(1, R.id.lblCatno));
    }

    @Test
    public void changeACartLine() {
        openList("D4004", "pass4004");
        app.tapRow(list(), 2);
        assertTrue(app.top() instanceof ModCartActivity);
        assertEquals("400707", app.text(R.id.lblTitle));
        assertEquals("電動アシスト自転車", app.text(R.id.lblShnname));
        assertEquals("本体 98,000円", app.text(R.id.lblHontai));
        // 98,000 × 110 / 100 = 107,800.
        assertEquals("税込(10%) 107,800円", app.text(R.id.lblZeikomi));
        assertEquals("1", app.text(R.id.lblSuu));
        assertEquals("一括払い", app.text(R.id.lblKappu));

        // instalments: tick another, submit returns it; close cancels
        app.tap(R.id.lblKappu);
        assertTrue(app.top() instanceof ModKappuActivity);
        ListView kappu = list();
        // Row 0 is the single payment, ticked because it is the line's current choice. Ticking row
        // 2 moves the tick, so only one row is ticked at a time.
        assertTrue(ticked(kappu, 0));
        app.tapRow(kappu, 2);
        assertFalse(ticked(kappu, 0));
        app.tap("決定");
        assertEquals("3回払い", app.text(R.id.lblKappu));
        app.tap(R.id.lblKappu);
        app.tapRow(list(), 1);
        // Closing discards the row-1 choice, so the label keeps 3回払い.
        app.tap("閉じる");
        assertEquals("3回払い", app.text(R.id.lblKappu));

        app.tap("変更");
        assertEquals(str(R.string.ModCart_SubmitConfirm), app.dialogMessage());
        yes();
        assertEquals(str(R.string.ModCart_SubmitComplete), closeDialog());
        assertTrue(app.top() instanceof OrderListActivity);
        // The same row showed p_icon02 while it was a single payment; p_icon03 marks the 3-payment
        // choice.
        assertEquals(R.drawable.p_icon03, rowImage(2, R.id.ivwKappu));

        // the quantity keypad: first key replaces the grey value, three digits at most
        app.tapRow(list(), 1);
        app.tap(R.id.lblSuu);
        assertTrue(app.top() instanceof InputSuuActivity);
        assertEquals("3", app.text(R.id.lblSu));
        for (int id : new int[] {R.id.btn5, R.id.btn1, R.id.btn2, R.id.btn3}) {
            app.tap(id);
        }
        // 5 replaces the grey 3, then 1 and 2 are appended. The fourth key, 3, is dropped because
        // the field holds three digits at most.
        assertEquals("512", app.text(R.id.lblSu));
        app.tap(R.id.btnClear);
        app.tap(R.id.btnSubmit);
        // Submitting an empty value after clear is refused with ErrMsg_901.
        assertEquals(str(R.string.ErrMsg_901), closeDialog());
        app.back();
        // Going back from the keypad leaves the quantity as it was.
        assertEquals("3", app.text(R.id.lblSuu));
        app.tap(R.id.lblSuu);
        app.tap(R.id.btn5);
        app.tap(R.id.btnSubmit);
        assertEquals("5", app.text(R.id.lblSuu));
        app.tap("変更");
        yes();
        closeDialog();
        assertEquals("5", rowText(1, R.id.lblSuu));

        // a quantity of 0 deletes the line
        keyQuantity(1, R.id.btn0);
        app.tap("変更");
        assertEquals(str(R.string.ModCart_DelConfirm), app.dialogMessage());
        yes();
        assertEquals(str(R.string.ModCart_DelComplete), closeDialog());
        // Keying 0 removed the line: 4 → 3 rows.
        assertEquals(3, rows());

        // the delete button, on a set item (sent with its maximum)
        app.tapRow(list(), 2);
        // With the old row 1 gone, row 2 is now the set item 580909. For catalogue numbers
        // starting with 58 the server removes the line when the quantity sent equals the product's
        // maximum.
        assertEquals("580909", app.text(R.id.lblTitle));
        app.tap("削除");
        yes();
        closeDialog();
        assertEquals(2, rows());
    }

    /** A phone in landscape split screen leaves the instalment list room for about one row. */
    @Test
    @Config(qualifiers = "w640dp-h160dp-land")
    public void aScrolledInstalmentListTicksTheTappedRow() {
        openList("D4004", "pass4004");
        app.tapRow(list(), 2);
        app.tap(R.id.lblKappu);
        ListView kappu = list();
        kappu.setSelection(1);
        app.settle();
        assertEquals(1, kappu.getFirstVisiblePosition());
        // setSelection(1) and settle scroll so that row 1 is the first visible one. The asserts
        // then check that the tick and the chosen payment follow that adapter row, not the first
        // child on screen.
        app.tapRow(kappu, 1);
        assertTrue(ticked(kappu, 1));
        app.tap("決定");
        // Row 1 gives 2回払い, where row 2 gave 3回払い in changeACartLine.
        assertEquals("2回払い", app.text(R.id.lblKappu));
    }

    @Test
    public void changeAnOrderedLine() {
        openList("A1001", "pass1001");
        app.tap(R.id.btnDone);
        app.tapRow(list(), 1);
        assertTrue(app.top() instanceof ModOrderActivity);
        assertEquals("300606", app.text(R.id.lblTitle));
        // Row 1 of A1001's done tab is a lottery item, shown with the ModOrder_Chusen label.
        assertEquals(app.app.getString(R.string.ModOrder_Chusen), app.text(R.id.lblLot));
        app.tap("閉じる");

        app.tapRow(list(), 2);
        assertEquals("3回払い", app.text(R.id.lblKappu));
        app.tap(R.id.lblKappu);
        app.tapRow(list(), 0);
        app.tap("決定");
        assertEquals("一括払い", app.text(R.id.lblKappu));
        app.tap("変更");
        assertEquals(str(R.string.ModOrder_SubmitConfirm), app.dialogMessage());
        yes();
        assertEquals(str(R.string.ModOrder_SubmitComplete), closeDialog());
        // After the change the list comes back on the done tab, not the cart tab.
        assertTrue(app.view(R.id.btnDone).isSelected());
        // Back to a single payment, so the p_icon02 mark seen for that choice in the cart returns.
        assertEquals(R.drawable.p_icon02, rowImage(2, R.id.ivwKappu));

        keyQuantity(0, R.id.btn4);
        app.tap("変更");
        yes();
        closeDialog();
        assertEquals("4", rowText(0, R.id.lblSuu));

        app.tapRow(list(), 0);
        app.tap("削除");
        assertEquals(str(R.string.ModOrder_DelConfirm), app.dialogMessage());
        yes();
        assertEquals(str(R.string.ModOrder_DelComplete), closeDialog());
        // Deleting row 0 leaves 2 of the 3 ordered lines.
        assertEquals(2, rows());
    }
}
