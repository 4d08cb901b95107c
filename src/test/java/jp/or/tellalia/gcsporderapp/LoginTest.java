/*
 * Exercises start-up and login against the test server. Covered are the notices shown on launch,
 * the checks the app makes on ID and password before the server's own answer, the remembered ID,
 * and the registration-number screen on first use. Other tests cover a lost session noticed on
 * returning to the foreground, update, maintenance and network failures, back ending the app, and
 * input kept across a rebuild. Each test changes the server's data or a member's record before
 * acting, then reads the screen, the dialog and GV.
 */
package jp.or.tellalia.gcsporderapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;

public class LoginTest extends AppTestBase {

    @Test
    public void startOpensLoginAndShowsServerNotices() {
        app.launch();
        assertTrue(app.top() instanceof LoginActivity);
        // The notice text comes from the server and is shown over the login screen.
        assertEquals("12月31日から1月3日までは注文の受付を休止します。\n", closeDialog());
        assertNull(app.dialog());
    }

    @Test
    public void loginChecksInputsThenServerAndStoresTheLogin() {
        app.launch();
        app.ok();
        app.tap("ログイン");
        // The checks run in order, and each reports only the first problem. Empty ID comes first,
        // then the ID's format, then a missing password.
        assertEquals(str(R.string.ErrMsg_201), closeDialog());
        app.type(R.id.Login_id, "A-1001");
        app.tap("ログイン");
        assertEquals(str(R.string.ErrMsg_202), closeDialog());
        app.type(R.id.Login_id, "A1001");
        app.tap("ログイン");
        assertEquals(str(R.string.ErrMsg_204), closeDialog());
        app.type(R.id.Login_pw, "wrong1");
        app.tap("ログイン");
        // A wrong password reaches the server, and its message is shown verbatim while login stays
        // on top.
        assertEquals("会員IDまたはパスワードが正しくありません。", closeDialog());
        assertTrue(app.top() instanceof LoginActivity);

        app.type(R.id.Login_pw, "pass1001");
        app.tap(R.id.Login_remember_id);
        app.tap("ログイン");
        assertTrue(app.top() instanceof MenuActivity);
        // Straight after login the menu's intent carries catalogKb 1.
        assertEquals(1, app.top().getIntent().getIntExtra("catalogKb", -1));
        assertEquals("A1001", GV.getGCID());
        assertEquals("山田 花子", GV.getShimei());
        // The last-login value is recorded by the successful login.
        assertTrue(GV.getLastLogin().length() > 0);

        // the remembered ID is back in the field after logging out; unticked, it is forgotten
        app.tap(R.id.Menu_btnLogout);
        assertTrue(app.top() instanceof LoginActivity);
        // Logout clears the member ID held in GV.
        assertEquals("", GV.getGCID());
        assertEquals("A1001", app.text(R.id.Login_id));
        assertTrue(app.view(R.id.Login_remember_id).isSelected());
        // Unticking the box and logging in again makes the ID forgotten at the next logout.
        app.tap(R.id.Login_remember_id);
        app.type(R.id.Login_pw, "pass1001");
        app.tap("ログイン");
        app.tap(R.id.Menu_btnLogout);
        assertEquals("", app.text(R.id.Login_id));
    }

    @Test
    public void firstUseAsksForTheRegistrationNumber() {
        login("B2002", "pass2002");
        assertTrue(app.top() instanceof InpStartNoActivity);
        // The checks again run in order: empty, then a non-digit character, then a number the
        // server refuses.
        app.tap("登録");
        assertEquals(str(R.string.ErrMsg_301), closeDialog());
        app.type(R.id.StartNo_txtStartNo, "48a913");
        app.tap("登録");
        assertEquals(str(R.string.ErrMsg_303), closeDialog());
        app.type(R.id.StartNo_txtStartNo, "111111");
        app.tap("登録");
        assertEquals("登録番号が正しくありません。", closeDialog());
        assertTrue(app.top() instanceof InpStartNoActivity);
        app.type(R.id.StartNo_txtStartNo, "482913");
        app.tap("登録");
        assertTrue(app.top() instanceof MenuActivity);
    }

    @Test
    public void closeOnTheRegistrationScreenReturnsToLogin() {
        login("B2002", "pass2002");
        app.tap("閉じる");
        assertTrue(app.top() instanceof LoginActivity);
        // Closing the registration screen also clears the member ID.
        assertEquals("", GV.getGCID());
    }

    @Test
    public void screenBackInFrontReturnsToLoginWhenTheSessionHasEnded() throws Exception {
        loginToMenu("A1001", "pass1001");
        // While the session is still valid, returning keeps the menu.
        app.leaveAndReturn();
        assertTrue(app.top() instanceof MenuActivity);

        // Another login recorded on the server ends this session the next time the app comes back
        // to the foreground.
        server.member("A1001").put("latestLogin", "logged in elsewhere");
        app.leaveAndReturn();
        assertTrue(app.top() instanceof LoginActivity);

        loginToMenu("A1001", "pass1001");
        // Zero session seconds plus a short sleep make sure the session has expired before the
        // return is checked.
        server.data().put("sessionSeconds", 0);
        Thread.sleep(5);
        app.leaveAndReturn();
        assertEquals("一定時間操作がなかったため、もう一度ログインしてください。", closeDialog());
        assertTrue(app.top() instanceof LoginActivity);
    }

    @Test
    public void updateMaintenanceAndNetworkFailuresShowTheirMessages() throws Exception {
        server.data().put("minVersion", "9.0");
        app.launch();
        assertEquals(str(R.string.NeedUpd_Msg), closeDialog());

        server.data().put("minVersion", "1.0").put("maintenance", "本日22時まで作業中です。");
        // Back leaves the current screen before the app is launched again with new server data.
        app.back();
        app.launch();
        assertEquals("ただいまメンテナンス中です。\n\n本日22時まで作業中です。\n", closeDialog());

        // Clearing the maintenance key and removing the active network makes
        // THNetworkUtil.isNetworkAvailable return false.
        server.data().put("maintenance", JSONNULL);
        app.back();
        ConnectivityManager cm = (ConnectivityManager) app.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        app.launch();
        assertEquals(str(R.string.ErrMsg_Comm_1004), closeDialog());
        assertTrue(app.top() instanceof LoginActivity);
    }

    @Test
    public void refusedConnectionShowsTheConnectionError() {
        // A stopped server gives the same connection error as having no network.
        server.stop();
        app.launch();
        assertEquals(str(R.string.ErrMsg_Comm_1004), closeDialog());
    }

    @Test
    public void backOnLoginEndsTheApp() {
        app.launch();
        app.ok();
        app.back();
        // Back with the notice closed finishes every screen, leaving the runner's stack empty.
        assertEquals(0, app.depth());
    }

    @Test
    public void rebuiltScreenKeepsInputAndFinishesTowardAStoredAction() throws Exception {
        app.launch();
        app.ok();
        app.type(R.id.Login_id, "A1001");
        app.type(R.id.Login_pw, "pass1001");
        // The typed ID and password survive through the saved instance state.
        app.recreate();
        assertEquals("A1001", app.text(R.id.Login_id));
        assertEquals("pass1001", app.text(R.id.Login_pw));
        app.tap("ログイン");

        // the session ends while the menu is away; its error dialog stores login_comm
        server.data().put("sessionSeconds", 0);
        Thread.sleep(5);
        app.leaveAndReturn();
        // The stored next action outlives the rebuild, and the rebuilt menu acts on it by going to
        // login.
        assertEquals("login_comm", AppCommon.getNextAction(app.top()));
        app.recreate();
        assertTrue(app.top() instanceof LoginActivity);
    }

    /**
     * An alias for JSONObject.NULL, used to set a server key to JSON null.
     */
    private static final Object JSONNULL = org.json.JSONObject.NULL;
}
