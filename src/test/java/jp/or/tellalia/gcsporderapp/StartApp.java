package jp.or.tellalia.gcsporderapp;

import android.content.DialogInterface;
import android.widget.AbsListView;

import gwsdstub.OrderServerStub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the order-server stand-in, launches the app in Robolectric through AppRunner and
 * prints what the first screen shows. Lines on standard input then drive it as a user would:
 * type ID TEXT, tap ID-or-word, row N (a list row), yes, no, back, recreate, show, quit.
 * Not part of the test run (surefire leaves it out); see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(StartApp.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        OrderServerStub server = OrderServerStub.start();
        try {
            AppRunner app = new AppRunner(server).launch();
            System.out.print(app.describe());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while (app.top() != null && (line = in.readLine()) != null && !line.trim().equals("quit")) {
                try {
                    run(app, line.trim().split("\\s+", 3));
                } catch (AssertionError | RuntimeException e) {
                    System.out.println("! " + e.getMessage());
                }
                System.out.print(app.describe());
            }
        } finally {
            server.stop();
        }
    }

    private static void run(AppRunner app, String[] w) {
        switch (w[0]) {
            case "type":
                app.type(id(app, w[1]), w.length > 2 ? w[2] : "");
                break;
            case "tap":
                int id = id(app, w[1]);
                if (id != 0) {
                    app.tap(id);
                } else {
                    app.tap(w[1]);
                }
                break;
            case "row":
                app.tapRow((AbsListView) app.view(android.R.id.list), Integer.parseInt(w[1]));
                break;
            case "yes":
                app.press(DialogInterface.BUTTON_POSITIVE);
                break;
            case "no":
                app.press(DialogInterface.BUTTON_NEGATIVE);
                break;
            case "back":
                app.back();
                break;
            case "recreate":
                app.recreate();
                break;
            default:
                break;
        }
    }

    private static int id(AppRunner app, String name) {
        return app.app.getResources().getIdentifier(name, "id", app.app.getPackageName());
    }
}
