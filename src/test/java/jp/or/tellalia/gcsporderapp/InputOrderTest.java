/*
 * Drives the order-entry screen the way a user would: log in, open input from the menu, key digits
 * on the on-screen keypad, switch to the quantity field and tap the cart button. Each test then
 * checks the screen's labels, the open dialog or the member's cart as the server stored it. The
 * helpers build on one another: openInput gets to the screen, keys presses buttons, and order
 * combines both fields with a submit. The last test reads the activity's private player table to
 * check the key voices.
 */
package jp.or.tellalia.gcsporderapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.media.MediaPlayer;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.Test;

public class InputOrderTest extends AppTestBase {

    /**
     * Every test starts from a fresh login, and the assertion fails early if the menu button does
     * not open the input screen.
     */
    private void openInput(String id, String pw) {
        loginToMenu(id, pw);
        app.tap(R.id.Menu_btnInput);
        assertTrue(app.top() instanceof InputOrderActivity);
    }

    /**
     * Each character is turned into the resource id named "btn" plus that character. A character
     * without such a button cannot be keyed.
     */
    private void keys(String digits) {
        for (char c : digits.toCharArray()) {
            app.tap(app.app.getResources().getIdentifier("btn" + c, "id", app.app.getPackageName()));
        }
    }

    /** Keys a number and a quantity and presses the cart button. */
    private void order(String catno, String suu) {
        // The number goes into whichever field is selected, which is the number field by default
        // and again after a cart add. The quantity button clears the quantity before its digits
        // are keyed.
        keys(catno);
        app.tap(R.id.btnInpSu);
        keys(suu);
        app.tap(R.id.btnSubmit);
    }

    @Test
    public void keypadFillsNumberAndQuantity() {
        openInput("A1001", "pass1001");
        assertEquals("51号 注文入力", app.text(R.id.lblTitle));
        assertEquals(str(R.string.Desc_Asterisk), app.text(R.id.lblKeigenDesc));
        assertEquals("100101", app.text(R.id.lblOsusumeTlp));
        assertEquals("国産若鶏もも肉＊", app.text(R.id.lblOsusumeTlp2));
        assertEquals("1", app.text(R.id.lblSu));
        assertTrue(app.view(R.id.btnInpNo).isSelected());

        // Seven digits are keyed but six are kept, so the number field stops at six.
        keys("1234567");
        assertEquals("123456", app.text(R.id.lblNo));
        app.tap(R.id.btnDel);
        assertEquals("12345", app.text(R.id.lblNo));
        app.tap(R.id.btnClear);
        assertEquals("", app.text(R.id.lblNo));
        // Selecting quantity clears its default "1".
        app.tap(R.id.btnInpSu);
        assertTrue(app.view(R.id.btnInpSu).isSelected());
        assertEquals("", app.text(R.id.lblSu));
        // "123" leaves "12", so the quantity takes two digits, and the number field stays empty.
        keys("123");
        assertEquals("12", app.text(R.id.lblSu));
        assertEquals("", app.text(R.id.lblNo));
    }

    @Test
    public void inputsAreCheckedBeforeSending() {
        openInput("A1001", "pass1001");
        app.tap(R.id.btnSubmit);
        assertEquals(str(R.string.ErrMsg_501), closeDialog());
        keys("000");
        app.tap(R.id.btnSubmit);
        assertEquals(str(R.string.ErrMsg_503), closeDialog());
        app.tap(R.id.btnClear);
        // The quantity was cleared by btnInpSu and is left empty, which gives the quantity error.
        order("100101", "");
        assertEquals(str(R.string.ErrMsg_510), closeDialog());
        // Quantity is still the selected field, so this keys a quantity of 0.
        keys("0");
        app.tap(R.id.btnSubmit);
        assertEquals(str(R.string.ErrMsg_512), closeDialog());
        // a set item (58…) may be sent with 0
        app.tap(R.id.btnInpNo);
        app.tap(R.id.btnClear);
        order("580909", "0");
        // The title is found in the cart dialog, because view() searches the open dialog before
        // the screen.
        assertEquals(str(R.string.CartAddMsg_Title), app.text(R.id.lblTitle));
    }

    @Test
    public void knownNumberGoesIntoTheCartAndTheMenuShowsIt() throws Exception {
        openInput("A1001", "pass1001");
        order("100101", "2");
        assertEquals("100101", app.text(R.id.lblCatno));
        assertEquals("国産若鶏もも肉＊\n1パック(300g)\n本体価格 498円\n税込(8%) 537円\n数量 2", app.dialogMessage());
        // After a successful add the fields reset: the number is empty and the quantity is back to
        // 1.
        assertEquals("", app.text(R.id.lblNo));
        assertEquals("1", app.text(R.id.lblSu));
        app.tap(R.id.btnClose);
        assertNull(app.dialog());
        // The server keeps the quantity as a string in the cart entry under the catalogue key.
        assertEquals("2", server.member("A1001").getJSONObject("cart").getJSONArray("26-51").getJSONObject(0).getString("suu"));

        app.tap("閉じる");
        assertTrue(app.top() instanceof MenuActivity);
        // Back on the menu, its intent carries catalogKb 0.
        assertEquals(0, app.top().getIntent().getIntExtra("catalogKb", -1));
        assertTrue(app.view(R.id.Menu_btnOrder).isEnabled());
    }

    @Test
    public void cartMessageShowsThePriceAtTheProductsRate() {
        openInput("A1001", "pass1001");
        order("100202", "1");
        assertTrue(app.dialogMessage().contains("税込(10%) 217円"));
        app.tap(R.id.btnClose);
        order("200303", "1");
        // The price line follows each product's tax treatment from the server data: either a rate
        // with a taxed price, or a marked untaxed price.
        assertTrue(app.dialogMessage().contains("本体価格 840円（非課税）"));
        app.tap(R.id.btnClose);
        order("200404", "1");
        assertTrue(app.dialogMessage().contains("本体価格 3,000円（免税）"));
    }

    @Test
    public void unknownNumberShowsTheServerMessageAndKeepsTheInputs() {
        openInput("A1001", "pass1001");
        order("999999", "3");
        assertEquals("商品番号 999999 の商品はこのカタログにありません。", closeDialog());
        // After the server rejects the number, both inputs are kept so the user can correct them.
        assertEquals("999999", app.text(R.id.lblNo));
        assertEquals("3", app.text(R.id.lblSu));
        assertTrue(app.top() instanceof InputOrderActivity);
    }

    @Test
    public void ageRestrictedProductAsksFirst() throws Exception {
        openInput("A1001", "pass1001");
        order("500808", "1");
        assertEquals("この商品は酒類です。20歳以上の方ですか？", app.dialogMessage());
        app.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", app.text(R.id.lblNo));
        // has() covers a cart with no entry at all under the catalogue key. Declining clears the
        // number and adds nothing.
        assertFalse(server.member("A1001").getJSONObject("cart").has("26-51")
                && server.member("A1001").getJSONObject("cart").getJSONArray("26-51").length() > 0);
        order("500808", "1");
        app.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.dialogMessage().startsWith("純米吟醸酒\n"));
        // Confirming the age records the flag in GV before the product dialog shows.
        assertEquals(1, GV.getAgeVerifyFlg());
    }

    @SuppressWarnings("unchecked")
    private Hashtable<String, MediaPlayer> players() throws Exception {
        // The player table is private, so it is read by reflection from the current top activity.
        // It is null when the field was never filled.
        Field f = InputOrderActivity.class.getDeclaredField("_players");
        f.setAccessible(true);
        return (Hashtable<String, MediaPlayer>) f.get(app.top());
    }

    @Test
    public void guideVoicePlaysEachKeyOnlyWhenOn() throws Exception {
        openInput("A1001", "pass1001");
        keys("5");
        assertTrue(players().get("key_5").isPlaying());
        assertFalse(players().get("key_4").isPlaying());

        // The setting is written while the menu is on top, so the next input screen reads it when
        // it opens.
        app.back();
        AppCommon.writeUserDefaults(app.app, "0", AppConst.STGKEY_VOICE);
        app.tap(R.id.Menu_btnInput);
        keys("5");
        // With the voice off, keying creates no player table.
        assertNull(players());
    }
}
