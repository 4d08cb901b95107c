package jp.or.tellalia.gcsporderapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import gwsdstub.OrderServerStub;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays Android's part for the whole app under Robolectric: launches RootActivity, launches each
 * activity a screen starts for a result, hands a finishing screen's result back to the screen that
 * asked (onActivityResult, then onRestart/onStart/onResume) and lets the main looper deliver the
 * HTTP callbacks of the order-server stand-in.
 */
public class AppRunner {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /** Intents for other apps (help pages, the store), which are not launched here. */
    public final List<Intent> external = new ArrayList<>();
    public final OrderServerStub server;
    public final Application app = RuntimeEnvironment.getApplication();

    public AppRunner(OrderServerStub server) {
        this.server = server;
        System.setProperty("gwsd.url", server.baseUrl());
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        // as on a phone, the screens are in touch mode: no list row is highlighted as selected
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // frames come with the clock, which settle() moves on, so running animations can't spin
        ShadowChoreographer.setPaused(true);
    }

    /** Starts the app as a fresh process would: GV from the stored state, then RootActivity. */
    public AppRunner launch() {
        GV.restoreState(app);
        push(new Intent(app, RootActivity.class), -1);
        settle();
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public ActivityController<? extends Activity> topController() {
        return stack.get(stack.size() - 1);
    }

    public int depth() {
        return stack.size();
    }

    /**
     * Runs the main looper, starts and finishes screens, and waits for the stand-in's answers: a
     * request shows its progress dialog from the start callback until it has finished.
     */
    public void settle() {
        long start = System.currentTimeMillis();
        boolean loading = false;
        while (System.currentTimeMillis() < start + 20000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (step()) {
                continue;
            }
            loading = ShadowDialog.getShownDialogs().stream()
                    .anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
            if (!loading && !server.busy(150) && shadowOf(Looper.getMainLooper()).isIdle()
                    && System.currentTimeMillis() - start > 150) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the app did not settle: " + top() + (loading ? " loading" : "")
                + (server.busy(150) ? " server busy" : "")
                + (shadowOf(Looper.getMainLooper()).isIdle() ? "" : " looper busy"));
    }

    /** Runs the screens for a while without waiting for the stand-in's answers. */
    public void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            step();
        }
    }

    private boolean step() {
        if (stack.isEmpty()) {
            return false;
        }
        IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
        if (started != null) {
            Intent intent = started.intent;
            if (intent.getComponent() != null && started.requestCode >= 0
                    && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                topController().pause();
                ActivityController<? extends Activity> parent = topController();
                push(intent, started.requestCode);
                parent.stop();
            } else {
                external.add(intent);
            }
            return true;
        }
        // Robolectric keeps its own getCurrentFocus(); it follows the view that really has the focus.
        shadowOf(top()).setCurrentFocus(top().getWindow().getDecorView().findFocus());
        if (top().isFinishing()) {
            ActivityController<? extends Activity> child = stack.remove(stack.size() - 1);
            int requestCode = requestCodes.remove(requestCodes.size() - 1);
            child.pause();
            if (!stack.isEmpty()) {
                shadowOf(top()).callOnActivityResult(requestCode, shadowOf(child.get()).getResultCode(),
                        shadowOf(child.get()).getResultIntent());
                topController().restart().resume();
            }
            child.stop().destroy();
            return true;
        }
        return false;
    }

    private void push(Intent intent, int requestCode) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            requestCodes.add(requestCode);
            stack.add(Robolectric.buildActivity(cls, intent).setup());
            // As Android does for apps that target SDKs below 28, the first field takes the focus.
            top().getWindow().getDecorView().restoreDefaultFocus();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // ---- what a user does ----

    /** A view of the open dialog's own layout, else of the top screen. */
    public <T extends View> T view(int id) {
        Dialog d = dialog();
        T v = d != null ? d.findViewById(id) : null;
        if (v == null) {
            v = top().findViewById(id);
        }
        if (v == null) {
            throw new AssertionError("no view " + app.getResources().getResourceEntryName(id) + " on " + top());
        }
        return v;
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    public void type(int id, String text) {
        view(id).requestFocus();
        ((EditText) view(id)).setText(text);
    }

    public void tap(int id) {
        tap(view(id));
    }

    public void tap(View v) {
        if (!v.isEnabled()) {
            throw new AssertionError("tapped a disabled view");
        }
        v.performClick();
        settle();
    }

    /** Taps the first visible view, of the open dialog first, whose text or description is the word. */
    public void tap(String word) {
        Dialog d = dialog();
        View v = d != null ? find(d.getWindow().getDecorView(), word) : null;
        if (v == null) {
            v = find(top().getWindow().getDecorView(), word);
        }
        if (v == null) {
            throw new AssertionError("nothing to tap named " + word);
        }
        tap(v);
    }

    private static View find(View v, String word) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.hasOnClickListeners() && (word.equals(String.valueOf(v.getContentDescription()))
                || (v instanceof TextView && word.equals(((TextView) v).getText().toString())))) {
            return v;
        }
        if (v instanceof ViewGroup && !(v instanceof AbsListView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), word);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void tapRow(AbsListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }

    public void back() {
        top().onBackPressed();
        settle();
    }

    /** The user switches to another app and back: the top screen is stopped, then restarted. */
    public void leaveAndReturn() {
        leaveAndReturnNow();
        settle();
    }

    /** As leaveAndReturn, without waiting for the stand-in's answers. */
    public void leaveAndReturnNow() {
        topController().pause().stop();
        topController().restart().resume();
    }

    /** Rebuilds the top screen as the system does after a configuration change or a kill. */
    public void recreate() {
        ActivityController<? extends Activity> old = topController();
        Bundle state = new Bundle();
        old.pause().saveInstanceState(state).stop().destroy();
        ActivityController<? extends Activity> rebuilt = Robolectric.buildActivity(old.get().getClass(),
                old.get().getIntent()).create(state).start().restoreInstanceState(state).postCreate(state);
        stack.set(stack.size() - 1, rebuilt);
        if (!rebuilt.get().isFinishing()) {
            rebuilt.resume().visible();
        }
        settle();
    }

    /** The dialog on screen, or null. */
    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    public String dialogMessage() {
        Dialog d = dialog();
        if (d == null) {
            throw new AssertionError("no dialog is open");
        }
        if (d instanceof AlertDialog) {
            return String.valueOf(shadowOf((AlertDialog) d).getMessage());
        }
        return ((TextView) d.findViewById(R.id.lblMsg)).getText().toString();
    }

    /** Presses a button of the open alert (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
    public void press(int which) {
        Dialog d = dialog();
        if (!(d instanceof AlertDialog)) {
            throw new AssertionError("no alert is open");
        }
        ((AlertDialog) d).getButton(which).performClick();
        settle();
    }

    public void ok() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** What the top screen shows: its texts, fields, buttons and any open dialog. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        if (top() == null) {
            return "(the app has ended)\n";
        }
        sb.append("== ").append(top().getClass().getSimpleName()).append(" ==\n");
        describe(top().getWindow().getDecorView(), sb, "  ");
        Dialog d = dialog();
        if (d instanceof AlertDialog) {
            AlertDialog a = (AlertDialog) d;
            sb.append("-- dialog: ").append(shadowOf(a).getTitle()).append(" --\n  ")
                    .append(String.valueOf(shadowOf(a).getMessage()).trim().replace("\n", "\n  ")).append('\n');
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button b = a.getButton(which);
                if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0) {
                    sb.append("  [").append(b.getText()).append("]\n");
                }
            }
        } else if (d != null) {
            sb.append("-- dialog --\n");
            describe(d.getWindow().getDecorView(), sb, "  ");
        }
        return sb.toString();
    }

    private void describe(View v, StringBuilder sb, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = v.getId() > 0 ? safeName(v.getId()) : "";
        if (v instanceof EditText) {
            sb.append(indent).append("field ").append(id).append(": \"").append(((EditText) v).getText()).append("\"\n");
        } else if (v instanceof CompoundButton) {
            sb.append(indent).append(((CompoundButton) v).isChecked() ? "[x] " : "[ ] ")
                    .append(((CompoundButton) v).getText()).append('\n');
        } else if (v instanceof Button) {
            sb.append(indent).append('[').append(((Button) v).getText()).append("]\n");
        } else if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() > 0) {
                sb.append(indent).append(t.toString().trim().replace("\n", "\n" + indent)).append('\n');
            }
        } else if (v instanceof ImageView && !(v instanceof ImageButton) && indent.contains("|")
                && ((ImageView) v).getDrawable() != null) {
            // a row's mark: the tick of a choice, the state and instalment icons of an order line
            int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
            sb.append(indent).append('(').append(res != 0 ? safeName(res) : id)
                    .append(v.isSelected() ? ", selected" : "").append(")\n");
        } else if (v instanceof ImageButton) {
            sb.append(indent).append('[').append(v.getContentDescription() != null ? v.getContentDescription() : id)
                    .append(v.isEnabled() ? "" : " (disabled)").append(v.isSelected() ? " (selected)" : "")
                    .append("]\n");
        }
        if (v instanceof ViewGroup) {
            String inner = v instanceof AbsListView ? indent + "| " : indent;
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                describe(((ViewGroup) v).getChildAt(i), sb, inner);
            }
        }
    }

    private String safeName(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return "";
        }
    }
}
