/*
 * Stands in for the device's activity manager: Robolectric creates one activity at a time, so this
 * keeps the back stack of the app's screens, starts what a screen starts, finishes what finishes,
 * hands results back to the screen that asked for them and moves the lifecycle of the screens below.
 * It also reads back what the user would see on the top screen.
 */
package ru.rentenix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public final class Device {

    /** One screen on the back stack. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry caller;
        final Intent intent;
        final int requestCode;
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller, Entry caller, Intent intent, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<Entry>();
    private long clock = System.currentTimeMillis();
    private final PrintStream trace;

    private Device(PrintStream trace) {
        this.trace = trace;
    }

    /** Opens the launcher screen, as tapping the app's icon does. */
    public static Device launch(Class<? extends Activity> launcher) {
        return launch(launcher, null);
    }

    /** The same, printing each screen to trace as it comes up. */
    public static Device launch(Class<? extends Activity> launcher, PrintStream trace) {
        Device device = new Device(trace);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), launcher);
        device.open(intent, null, -1);
        device.settle();
        return device;
    }

    /** The screen on top, or null when the app has closed. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the main looper for millis of real time, following every start and finish. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            sleep();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the top screen is of the given class, or fails after timeoutMillis. */
    public <T extends Activity> T waitFor(Class<T> screen, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (top() == null || !screen.isInstance(top())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Expected " + screen.getSimpleName() + " on top, found "
                        + (top() == null ? "nothing" : top().getClass().getSimpleName()));
            }
            step();
            sleep();
        }
        return screen.cast(top());
    }

    /** Follows starts and finishes until nothing more happens at once. */
    public void settle() {
        while (step()) {
        }
    }

    /** Presses Back on the top screen. */
    public void back() {
        top().onBackPressed();
        settle();
    }

    /**
     * Runs the main looper up to now and applies pending starts and finishes; true when the stack
     * changed.
     */
    private boolean step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Math.max(0, now - clock), TimeUnit.MILLISECONDS);
        clock = now;
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        while ((started = nextStarted()) != null) {
            Entry caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            open(started.intent, caller, started.requestCode);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (entry.controller.get().isFinishing()) {
                close(entry);
                changed = true;
                break;
            }
        }
        return changed;
    }

    private ShadowActivity.IntentForResult nextStarted() {
        Application application = RuntimeEnvironment.getApplication();
        ShadowActivity.IntentForResult started = stack.isEmpty() ? null
                : shadowOf(top()).getNextStartedActivityForResult();
        if (started != null) {
            shadowOf(application).getNextStartedActivity();
        } else {
            Intent intent = shadowOf(application).getNextStartedActivity();
            if (intent != null) {
                started = new ShadowActivity.IntentForResult(intent, -1, null);
            }
        }
        return started;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, Entry caller, int requestCode) {
        Class<? extends Activity> screen;
        try {
            screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (Exception e) {
            // Another app's screen (dialler, market, mail): the device shows it, the app goes on.
            return;
        }
        int flags = intent.getFlags();
        if ((flags & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0) {
            int found = -1;
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (screen.isInstance(stack.get(i).controller.get())) {
                    found = i;
                    break;
                }
            }
            boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            if (found >= 0 && (clearTop || found == stack.size() - 1)) {
                while (stack.size() - 1 > found) {
                    Entry above = stack.remove(stack.size() - 1);
                    above.controller.pause().stop().destroy();
                }
                Entry target = stack.get(found);
                if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || !clearTop) {
                    target.controller.newIntent(intent);
                    resume(target);
                    return;
                }
                stack.remove(found);
                target.controller.pause().stop().destroy();
                caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            }
        }
        if (caller != null && !caller.controller.get().isFinishing()) {
            caller.controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent);
        stack.add(new Entry(controller, caller, intent, requestCode));
        controller.setup();
        shown();
        if (caller != null && !caller.controller.get().isFinishing()) {
            caller.controller.stop();
            caller.stopped = true;
        }
    }

    private void close(Entry entry) {
        boolean wasTop = top() == entry.controller.get();
        stack.remove(entry);
        Activity activity = entry.controller.get();
        entry.controller.pause().stop().destroy();
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (entry.caller != null && entry.requestCode >= 0 && stack.contains(entry.caller)) {
            ShadowActivity shadow = shadowOf(activity);
            shadowOf(entry.caller.controller.get()).receiveResult(entry.intent, shadow.getResultCode(),
                    shadow.getResultIntent());
        }
        if (wasTop && below != null && !below.controller.get().isFinishing()) {
            resume(below);
        }
    }

    private void resume(Entry entry) {
        if (entry.stopped) {
            entry.stopped = false;
            entry.controller.restart().resume();
        }
        shown();
    }

    private void shown() {
        if (trace != null) {
            trace.print(screen());
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** What the user sees: the top screen's name and title, its visible texts, and a dialog. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity activity = top();
        if (activity == null) {
            return "(the app is closed)\n";
        }
        sb.append("== ").append(activity.getClass().getSimpleName());
        if (activity.getTitle() != null) {
            sb.append(": ").append(activity.getTitle());
        }
        sb.append(" ==\n");
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        for (String text : texts) {
            sb.append("  ").append(text).append('\n');
        }
        return sb.toString();
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText();
            if (text.length() == 0 && view instanceof EditText && tv.getHint() != null) {
                text = "[" + tv.getHint() + "]";
            }
            String line = text.toString().trim().replace('\n', ' ');
            if (line.length() > 0) {
                texts.add(line);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
