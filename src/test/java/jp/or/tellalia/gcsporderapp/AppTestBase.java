package jp.or.tellalia.gcsporderapp;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import gwsdstub.OrderServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test gets a fresh order-server stand-in and the app runner pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected OrderServerStub server;
    protected AppRunner app;

    @Before
    public void startServer() throws Exception {
        server = OrderServerStub.start();
        app = new AppRunner(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Launches the app, closes the server's notices and logs in on the login screen. */
    protected void login(String id, String pw) {
        app.launch();
        app.ok();
        enterLogin(id, pw);
    }

    /** Fills the login screen's fields and taps its login button. */
    protected void enterLogin(String id, String pw) {
        app.type(R.id.Login_id, id);
        app.type(R.id.Login_pw, pw);
        app.tap("ログイン");
    }

    protected void loginToMenu(String id, String pw) {
        login(id, pw);
        assertTrue(app.top() instanceof MenuActivity);
    }

    /**
     * Opens a screen with the given action and leaves and returns to it before the stand-in, held
     * by the test meanwhile, has answered; then lets the answers come.
     */
    protected void leaveAndReturnBeforeTheAnswer(Runnable open, Class<?> screen) {
        synchronized (server) {
            open.run();
            app.runFor(300);
            assertTrue(screen.isInstance(app.top()));
            app.leaveAndReturnNow();
        }
        app.settle();
    }

    /** Whether a choice list's row shows its tick. */
    protected boolean ticked(ListView list, int row) {
        return list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.ivwCheck).getVisibility() == View.VISIBLE;
    }

    protected String str(int id) {
        return app.app.getString(id);
    }

    protected void yes() {
        app.press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The dialog's message, then closes it with its positive button. */
    protected String closeDialog() {
        String msg = app.dialogMessage();
        app.ok();
        return msg;
    }
}
