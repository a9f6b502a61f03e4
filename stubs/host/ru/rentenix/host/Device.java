/*
 * Stands in for the device's activity manager: Robolectric creates one activity at a time, so this
 * keeps the back stack of the app's screens, starts what a screen starts, finishes what finishes,
 * hands results back to the screen that asked for them when it comes back on top and moves the
 * lifecycle of the screens below.
 * It also runs the services the app starts, reads back what the user would see on the top screen,
 * answers for other apps' screens and delivers incoming SMS.
 */
package ru.rentenix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class Device {

    /** One screen on the back stack. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry caller;
        final Intent intent;
        final int requestCode;
        boolean stopped;
        /** Results for this screen, handed over when it comes back on top. */
        final List<Object[]> results = new ArrayList<Object[]>();

        Entry(ActivityController<? extends Activity> controller, Entry caller, Intent intent, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<Entry>();
    /** The last start of another app's screen (gallery, camera, crop, dialler), or null. */
    private Entry outside;
    private long clock = System.currentTimeMillis();
    private final PrintStream trace;
    /** The screen that asked for Up navigation (Activity.navigateUpTo) and where to, or null. */
    private Entry upFrom;
    private Intent upTo;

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
        // The framework's clock starts at the real time, as the app's own code reads it.
        SystemClock.setCurrentTimeMillis(device.clock);
        UpNavigation.install(device);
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

    /** The intent of the last start of another app's screen, or null. */
    public Intent outside() {
        return outside == null ? null : outside.intent;
    }

    /** That other app's screen closes with a result, which goes to the screen that asked for it. */
    public void answer(int resultCode, Intent data) {
        Entry asked = outside;
        outside = null;
        deliverResult(asked.caller, asked.requestCode, resultCode, data);
        settle();
    }

    /** An SMS arrives: the ordered SMS_RECEIVED broadcast with one PDU, as the radio delivers it. */
    public void receiveSms(String sender, String body) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {deliverPdu(sender, body)});
        intent.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
        settle();
    }

    /**
     * A GSM SMS-DELIVER PDU (3GPP TS 23.040) without an SMSC address: an alphanumeric sender in
     * packed GSM 7-bit (letters and digits are the same as in ASCII), the body in UCS-2.
     */
    private static byte[] deliverPdu(String sender, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC address
        pdu.write(0x04); // SMS-DELIVER, no more messages to send
        byte[] address = new byte[(sender.length() * 7 + 7) / 8];
        for (int i = 0; i < sender.length(); i++) {
            int bit = i * 7;
            int c = sender.charAt(i) & 0x7f;
            address[bit / 8] |= c << (bit % 8);
            if (bit % 8 > 1) {
                address[bit / 8 + 1] |= c >> (8 - bit % 8);
            }
        }
        pdu.write((sender.length() * 7 + 3) / 4); // address length in semi-octets
        pdu.write(0xD0); // type of address: alphanumeric
        pdu.write(address, 0, address.length);
        pdu.write(0x00); // protocol identifier
        pdu.write(0x08); // data coding scheme: UCS-2
        pdu.write(new byte[] {0x42, 0x10, 0x10, 0, 0, 0, 0}, 0, 7); // sent 2024-01-01 00:00:00 GMT
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    /** The user leaves the app (Home) and comes back: the top screen stops, then restarts. */
    public void leaveAndReturn() {
        Entry entry = stack.get(stack.size() - 1);
        entry.controller.pause().stop();
        entry.stopped = true;
        resume(entry);
        settle();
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
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            startService(service);
        }
        ShadowActivity.IntentForResult started;
        while ((started = nextStarted()) != null) {
            Entry caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            open(started.intent, caller, started.requestCode);
            changed = true;
        }
        if (upFrom != null) {
            navigateUp(upFrom, upTo);
            upFrom = null;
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

    /** Runs a service the app started: created and given the start command (it stops itself). */
    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        try {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No service " + intent.getComponent(), e);
        }
    }

    /**
     * Activity.navigateUpTo as a device's task takes it: true when a screen of the target's class
     * is below the asking one. The stack changes at the next step.
     */
    boolean navigateUpTo(IBinder token, Intent up) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).controller.get().getActivityToken() == token) {
                upFrom = stack.get(i);
                upTo = up;
                return below(i, up) >= 0;
            }
        }
        return false;
    }

    /** The index of the nearest screen of the intent's class below index from, or -1. */
    private int below(int from, Intent intent) {
        for (int i = from - 1; i >= 0; i--) {
            if (stack.get(i).controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finishes the screens from the asking one down to the target, which gets the intent: made
     * anew, or kept when the intent has FLAG_ACTIVITY_CLEAR_TOP. Without a target below, only the
     * asking screen finishes.
     */
    private void navigateUp(Entry from, Intent up) {
        int target = below(stack.indexOf(from), up);
        if (target < 0) {
            close(from);
            return;
        }
        for (int i = stack.indexOf(from); i > target; i--) {
            stack.remove(i).controller.pause().stop().destroy();
        }
        Intent intent = new Intent(up).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if ((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        open(intent, null, -1);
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
        // An intent without a class goes to the app's screen whose intent filter takes it, if any.
        ResolveInfo resolved = intent.getComponent() != null ? null
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (resolved != null) {
            intent.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        }
        try {
            screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (Exception e) {
            // Another app's screen (dialler, market, mail): the device shows it, the app goes on.
            outside = new Entry(null, caller, intent, requestCode);
            return;
        }
        int flags = intent.getFlags();
        if (resolved != null && resolved.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            flags |= Intent.FLAG_ACTIVITY_SINGLE_TOP;
        }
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
            entry.caller.results.add(new Object[] {entry.requestCode, shadow.getResultCode(), shadow.getResultIntent()});
        }
        if (wasTop && below != null && !below.controller.get().isFinishing()) {
            resume(below);
        } else if (below != null && !below.stopped) {
            takeResults(below);
        }
    }

    /**
     * Hands a screen a result by the request code it used: Robolectric's receiveResult looks the
     * code up by the intent, which a screen that restarts itself with the same intent overwrites.
     */
    private static void deliverResult(Entry caller, int requestCode, int resultCode, Intent data) {
        ReflectionHelpers.callInstanceMethod(caller.controller.get(), "onActivityResult",
                ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, resultCode),
                ClassParameter.from(Intent.class, data));
    }

    private void resume(Entry entry) {
        if (entry.stopped) {
            entry.stopped = false;
            entry.controller.restart();
            takeResults(entry);
            entry.controller.resume();
        } else {
            takeResults(entry);
        }
        shown();
    }

    /** Hands a screen on top its results, after it has started and before it resumes. */
    private static void takeResults(Entry entry) {
        while (!entry.results.isEmpty()) {
            Object[] result = entry.results.remove(0);
            deliverResult(entry, (Integer) result[0], (Integer) result[1], (Intent) result[2]);
        }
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
