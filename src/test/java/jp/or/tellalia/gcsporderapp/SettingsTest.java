/*
 * Drives the settings screens reached from the menu: the guide-voice switch, help and close, the
 * password and e-mail forms, the mail option list and the skin choice. expectInputErrors first
 * runs a form through a table of inputs and the message each must raise. Each test then sends a
 * valid change and checks the result in up to three places: the app's stored values (user defaults
 * or GV), the server's member data or outbox, and the screen shown next.
 */
package jp.or.tellalia.gcsporderapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class SettingsTest extends AppTestBase {

    private void openSettings(String id, String pw) {
        loginToMenu(id, pw);
        // Some members get a dialog after login and others don't, so it is answered only when
        // present.
        if (app.dialog() != null) {
            app.ok();
        }
        app.tap(R.id.Menu_btnSetting);
        assertTrue(app.top() instanceof SettingsActivity);
    }

    /**
     * For each step, fills the fields with its first values, taps the change button and expects
     * the message of the string resource its last value names.
     */
    private void expectInputErrors(int[] fields, String[][] steps) {
        for (String[] s : steps) {
            for (int i = 0; i < fields.length; i++) {
                // Every field is retyped on each step, so the inputs are exactly the step's values
                // and nothing carries over from the step before.
                app.type(fields[i], s[i]);
            }
            app.tap("変更");
            // getIdentifier turns a resource name such as ErrMsg_1401 into its string id.
            int msg = app.app.getResources().getIdentifier(s[fields.length], "string", app.app.getPackageName());
            // The resource name is the assertion's message, so a mismatch tells which step failed.
            assertEquals(s[fields.length], str(msg), closeDialog());
        }
    }

    private boolean shown(int id) {
        // Only VISIBLE counts; both INVISIBLE and GONE read as not shown.
        return app.view(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void guideVoiceSwitchHelpAndClose() {
        openSettings("A1001", "pass1001");
        CheckBox voice = app.view(R.id.StgChgGuideVoice);
        assertTrue(voice.isChecked());
        app.tap(voice);
        // The default passed is the opposite of the expected value, so the check passes only if
        // the tap really wrote "0"; the same holds for "1" below.
        assertEquals("0", AppCommon.getUserDefaults(app.app, AppConst.STGKEY_VOICE, "1"));
        app.leaveAndReturn();
        // After leaving and returning, the box is rebuilt from the stored value, which is now off.
        assertFalse(((CheckBox) app.view(R.id.StgChgGuideVoice)).isChecked());
        app.tap(R.id.StgChgGuideVoice);
        assertEquals("1", AppCommon.getUserDefaults(app.app, AppConst.STGKEY_VOICE, "0"));

        app.tap("ヘルプ");
        // Help opens an external view intent for the contact page while settings stays on top.
        assertEquals("http://portal.example/web3/user_contact", app.external.get(0).getData().toString());
        assertTrue(app.top() instanceof SettingsActivity);
        app.tap("閉じる");
        assertTrue(app.top() instanceof MenuActivity);
        // Close returns to the menu with catalogKb 0; the default of -1 shows that the extra was
        // actually set.
        assertEquals(0, app.top().getIntent().getIntExtra("catalogKb", -1));
        app.tap(R.id.Menu_btnSetting);
        app.back();
        assertTrue(app.top() instanceof MenuActivity);
    }

    @Test
    public void passwordFieldsAreCheckedThenTheServerChangesIt() {
        openSettings("A1001", "pass1001");
        app.tap("パスワード変更");
        assertTrue(app.top() instanceof StgChgPwActivity);
        // Each step corrects the field that caused the previous step's message, so the messages
        // arrive in the order the screen checks its fields.
        String[][] steps = {
            {"", "", "", "ErrMsg_1401"}, {"pass-1", "", "", "ErrMsg_1402"}, {"pass1001", "", "", "ErrMsg_1403"},
            {"pass1001", "abc", "", "ErrMsg_1404"}, {"pass1001", "newpass77", "", "ErrMsg_1405"},
            {"pass1001", "newpass77", "newpass78", "ErrMsg_1406"},
        };
        expectInputErrors(new int[] {R.id.txtCurPw, R.id.txtNewPw, R.id.txtRePw}, steps);
        // The new-password field still holds newpass77 from the last step. The wrong current
        // password passes the screen's checks, so it is the server's -301 message that is shown.
        app.type(R.id.txtCurPw, "wrong99");
        app.type(R.id.txtRePw, "newpass77");
        app.tap("変更");
        assertEquals(str(R.string.Stg_Pw_Confirm), app.dialogMessage());
        yes();
        assertEquals("現在のパスワードが正しくありません。", closeDialog());
        app.type(R.id.txtCurPw, "pass1001");
        app.tap("変更");
        yes();
        assertEquals(str(R.string.Stg_Pw_Done), closeDialog());
        assertTrue(app.top() instanceof SettingsActivity);

        app.back();
        app.tap(R.id.Menu_btnLogout);
        // The old password is refused and the new one accepted, so the server kept the change.
        enterLogin("A1001", "pass1001");
        assertEquals("会員IDまたはパスワードが正しくありません。", closeDialog());
        enterLogin("A1001", "newpass77");
        assertTrue(app.top() instanceof MenuActivity);
    }

    @Test
    public void emailChangeAndResend() throws Exception {
        openSettings("A1001", "pass1001");
        app.tap("メールアドレス変更");
        assertTrue(app.top() instanceof StgChgEMailActivity);
        // A confirmed address shows its OK mark and no resend box.
        assertEquals("hanako@example.jp", app.text(R.id.lblCurEmail));
        assertTrue(shown(R.id.lblEmailOk));
        assertFalse(shown(R.id.vwSendMailBox));

        // 120 letters plus "@example.jp" make 131 characters.
        String tooLong = new String(new char[120]).replace('\0', 'a') + "@example.jp";
        String[][] steps = {
            {"", "", "ErrMsg_1501"}, {tooLong, "", "ErrMsg_1502"}, {"hanako@", "", "ErrMsg_1503"},
            {"hana@example.jp", "", "ErrMsg_1504"}, {"hana@example.jp", "hana@example.com", "ErrMsg_1505"},
        };
        expectInputErrors(new int[] {R.id.txtNewEmail, R.id.txtReEmail}, steps);
        app.type(R.id.txtReEmail, "hana@example.jp");
        app.tap("変更");
        assertEquals(str(R.string.Stg_Email_Confirm), app.dialogMessage());
        yes();
        assertEquals(str(R.string.Stg_Email_Done), closeDialog());
        assertTrue(app.top() instanceof SettingsActivity);
        assertEquals("hana@example.jp", GV.getEmail());
        assertEquals(AppConst.MAILOKFLG_UNAUTHENTICATED, GV.getMailOk());
        // The server marks the new address as unconfirmed and queues a confirmation mail to it,
        // which the app mirrors in GV.
        assertEquals("hana@example.jp", server.outbox().get(0).getString("to"));

        app.tap("メールアドレス変更");
        assertEquals("hana@example.jp", app.text(R.id.lblCurEmail));
        // After the change, the unconfirmed mark shows instead of the OK mark.
        assertTrue(shown(R.id.lblEmailNg));
        app.tap("確認メールを再送");
        assertEquals(str(R.string.Stg_Email_SendConfirm), app.dialogMessage());
        yes();
        assertEquals(str(R.string.Stg_Email_SendDone), closeDialog());
        // 2 = the mail from the change plus the resent one.
        assertEquals(2, server.outbox().size());
        assertTrue(app.top() instanceof SettingsActivity);
    }

    @Test
    public void memberWithoutAnAddressIsToldSo() {
        login("B2002", "pass2002");
        // B2002 must register a start number before reaching the menu, and ok answers the dialog
        // that follows.
        app.type(R.id.StartNo_txtStartNo, "482913");
        app.tap("登録");
        app.ok();
        app.tap(R.id.Menu_btnSetting);
        app.tap("メールアドレス変更");
        assertTrue(shown(R.id.lblCurEmailNotSet));
        assertFalse(shown(R.id.lblCurEmail));
        app.tap("閉じる");
        assertTrue(app.top() instanceof SettingsActivity);
    }

    @Test
    public void mailOptionTicksTheStoredValueAndStoresTheNewOne() throws Exception {
        openSettings("A1001", "pass1001");
        app.tap("メール設定");
        ListView list = app.view(android.R.id.list);
        assertTrue(ticked(list, 0));
        assertFalse(ticked(list, 1));
        app.tapRow(list, 1);
        assertFalse(ticked(list, 0));
        app.tap("決定");
        assertEquals(str(R.string.Stg_MailOpt_Confirm), app.dialogMessage());
        yes();
        assertEquals(str(R.string.Stg_MailOpt_Done), closeDialog());
        assertTrue(app.top() instanceof SettingsActivity);
        assertEquals(AppConst.MAILDETFLG_NO, GV.getMailDetail());
        // The choice is stored both in the app's GV and in the server's member data.
        assertEquals("0", server.member("A1001").getString("mailDetail"));
        app.tap("メール設定");
        // Back leaves the list without sending anything and returns to settings.
        app.back();
        assertTrue(app.top() instanceof SettingsActivity);
    }

    /** A phone in landscape split screen leaves the list room for about one row. */
    @Test
    @Config(qualifiers = "w640dp-h160dp-land")
    public void aScrolledMailOptionListTicksTheTappedRow() {
        openSettings("A1001", "pass1001");
        app.tap("メール設定");
        ListView list = app.view(android.R.id.list);
        list.setSelection(1);
        app.settle();
        assertEquals(1, list.getFirstVisiblePosition());
        app.tapRow(list, 1);
        // setSelection(1) scrolls row 1 to the top, so the tick must land on the tapped adapter
        // row, not on the first child on screen.
        assertTrue(ticked(list, 1));
    }

    @Test
    public void skinChoiceIsStoredAndTheKeypadShowsIt() {
        openSettings("A1001", "pass1001");
        app.tap("着せ替え");
        View skins = app.view(R.id.StgChgSkin);
        // The skin buttons are found by their tags; s_00 is selected by default and only one is
        // selected at a time.
        assertTrue(skins.findViewWithTag("s_00").isSelected());
        assertFalse(skins.findViewWithTag("s_01").isSelected());
        app.tap(skins.findViewWithTag("s_01"));
        assertTrue(skins.findViewWithTag("s_01").isSelected());
        assertFalse(skins.findViewWithTag("s_00").isSelected());
        // GV takes the new skin on the tap itself, before the screen is closed.
        assertEquals("s_01", GV.getSkinNm());
        app.tap("閉じる");
        assertTrue(app.top() instanceof SettingsActivity);
        app.back();
        app.tap(R.id.Menu_btnInput);
        ImageView bg = app.view(R.id.ivwBkgnd);
        // The input screen's background is the s_01 version of its image.
        assertEquals(R.drawable.s_01_dent_bg, shadowOf(bg.getDrawable()).getCreatedFromResId());
    }
}
