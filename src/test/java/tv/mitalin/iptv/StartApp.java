package tv.mitalin.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

import tv.mitalin.iptv.data.TestEntitlement;

/**
 * The start command (README): starts the app the way a user does, under Robolectric, on a host that
 * does a TV's part: the device's key store is there, the manifest's start-up providers run, the
 * network is up, the screen is a 1920x1080 television (-Dqualifiers=... gives another), D-pad keys
 * move focus, the services the app starts run, its alarms go off when a wait passes their time and a
 * permission it asks for is granted, as by a user who taps Allow; with -Dpick.folder=DIR the system
 * folder picker answers with DIR (FolderDocumentsProvider).
 * The Application comes from the manifest; the launcher activity (or -Dactivity with -Dextras) opens; then the steps of the script
 * file -Dscript run on the top-most window (a dialog or popup above the activity): the user's part only.
 *
 * Steps, one a line (# starts a comment); a TARGET is id:NAME, text:T, hint:T or label:T (the field
 * after the label T), in double quotes where it holds spaces:
 *   key NAME [NAME...]      press keys (KeyEvent names without KEYCODE_: DPAD_DOWN, ENTER, BACK, A)
 *   hold NAME [MS]          hold a key down for MS milliseconds (default 1000), with the repeats a remote sends
 *   click TARGET            click a view
 *   longclick TARGET
 *   type TARGET TEXT        type text into a field (focus it and set its text)
 *   wait [MS]               run the main looper while background work finishes (default 1000)
 *   back                    press back
 *   print                   print the visible texts of the windows and the toasts and notifications shown
 *                           since the last print
 *   shot FILE.png           save a screenshot
 *   reopen                  close every screen and open the app again from its launcher (its data kept)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = StartApp.DeviceAudioTrack.class)
public class StartApp {
    private static final String TV = "+w960dp-h540dp-land-television-xhdpi";

    private final ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<ConnectivityManager.NetworkCallback> toldNetwork = Collections.newSetFromMap(new IdentityHashMap<>());
    private View focusedWindow;
    private int toastsPrinted;
    private final Set<Notification> notificationsPrinted = Collections.newSetFromMap(new IdentityHashMap<>());
    private int serviceStarts;

    @Test
    public void run() throws Exception {
        bootAsTv();
        start(launchIntent());
        String script = System.getProperty("script");
        List<String> lines = script == null ? List.of("wait", "print")
                : Files.readAllLines(file(script).toPath(), StandardCharsets.UTF_8);
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                step(line);
            } catch (RuntimeException e) {
                step("print");
                throw e;
            }
            follow();
        }
    }

    /** The device's part at process start: its key store, a TV screen, the manifest's providers, no touch mode. */
    @SuppressWarnings("unchecked")
    private void bootAsTv() throws Exception {
        TestEntitlement.INSTANCE.install();
        Application app = RuntimeEnvironment.getApplication();
        RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", TV));
        int modeType = app.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(modeType);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK,
                modeType == Configuration.UI_MODE_TYPE_TELEVISION);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        ReflectionHelpers.callStaticMethod(ShadowWindowManagerGlobal.class, "setInTouchMode",
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
        for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    private Intent launchIntent() throws Exception {
        String name = System.getProperty("activity");
        Intent intent = name != null && !name.isEmpty()
                ? new Intent().setClassName(RuntimeEnvironment.getApplication(), name) : launcherIntent();
        String extras = System.getProperty("extras", "");
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return intent;
    }

    private static Intent launcherIntent() {
        for (String category : new String[] {Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER}) {
            Intent query = new Intent(Intent.ACTION_MAIN).addCategory(category)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(query, 0);
            if (!found.isEmpty()) return query.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        }
        throw new IllegalStateException("no launcher activity in the manifest");
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        System.out.println("= " + type.getName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        // Robolectric reports every activity as its task's root; one opened above another is not.
        if (!stack.isEmpty()) shadowOf(controller.get()).setIsTaskRoot(false);
        stack.push(controller.setup());
        idle(200);
    }

    private Activity current() {
        return stack.peek().get();
    }

    /** Opens the activities the current one started and drops the finished ones. */
    private void follow() throws Exception {
        for (int guard = 0; guard < 20; guard++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null && !stack.isEmpty()) next = shadowOf(current()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                // As Android does: the old screen pauses, the new one opens, then the old one stops.
                ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.peek().pause();
                start(next);
                if (below != null) below.stop();
                continue;
            }
            if (next != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(next.getAction()) && System.getProperty("pick.folder") != null) {
                // The system folder picker: the user picks the folder -Dpick.folder names.
                System.out.println("= folder picked: " + System.getProperty("pick.folder"));
                shadowOf(current()).receiveResult(next, Activity.RESULT_OK,
                        new Intent().setData(FolderDocumentsProvider.register(file(System.getProperty("pick.folder")))));
                idle(200);
                continue;
            }
            if (next != null) {
                System.out.println("= started outside the app: " + next);
                continue;
            }
            if (!stack.isEmpty() && current().isFinishing()) {
                ActivityController<? extends Activity> closing = stack.pop().pause();
                Activity finished = closing.get();
                if (stack.isEmpty()) {
                    closing.stop().destroy();
                    System.out.println("= the app closed");
                    return;
                }
                System.out.println("= back to " + current().getClass().getName());
                // The result goes back to the screen below where it opened this one for a result.
                Map<Intent.FilterComparison, ?> forResult = ReflectionHelpers.getField(
                        Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()), "intentRequestCodeMap");
                if (forResult.containsKey(new Intent.FilterComparison(finished.getIntent()))) {
                    shadowOf(current()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                            shadowOf(finished).getResultIntent());
                }
                stack.peek().restart().resume();
                // The screen below shows before the finished one stops.
                closing.stop().destroy();
                idle(200);
                continue;
            }
            return;
        }
    }

    private void step(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "key":
                for (String name : rest.split("\\s+")) {
                    press(KeyEvent.keyCodeFromString("KEYCODE_" + name));
                }
                break;
            case "hold": {
                String[] key = rest.split("\\s+");
                hold(KeyEvent.keyCodeFromString("KEYCODE_" + key[0]), key.length > 1 ? Long.parseLong(key[1]) : 1000);
                break;
            }
            case "click":
                find(rest).performClick();
                idle(100);
                break;
            case "longclick":
                find(rest).performLongClick();
                idle(100);
                break;
            case "type": {
                String target = rest.startsWith("\"") || rest.matches("^\\w+:\".*")
                        ? rest.substring(0, rest.indexOf('"', rest.indexOf('"') + 1) + 1)
                        : rest.split("\\s+", 2)[0];
                View view = find(target);
                view.requestFocus();
                ((TextView) view).setText(rest.substring(target.length()).trim());
                idle(100);
                break;
            }
            case "wait":
                idle(rest.isEmpty() ? 1000 : Long.parseLong(rest));
                break;
            case "back":
                press(KeyEvent.KEYCODE_BACK);
                break;
            case "print":
                for (View window : windows()) {
                    System.out.println("--- " + (window == current().getWindow().getDecorView()
                            ? current().getClass().getName() : "window " + window.getClass().getSimpleName()));
                    print(window, "");
                }
                List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
                for (Toast toast : toasts.subList(toastsPrinted, toasts.size())) {
                    Object text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
                    System.out.println("toast: " + (text != null ? text : ""));
                    if (toast.getView() != null) print(toast.getView(), "toast: ");
                }
                toastsPrinted = toasts.size();
                NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                    if (notificationsPrinted.add(notification)) {
                        System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                                + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                    }
                }
                System.out.println("---");
                break;
            case "shot":
                shot(rest);
                break;
            case "reopen":
                // Every screen closes, as when the user backs out of the app; the process and its data stay.
                for (boolean top = true; !stack.isEmpty(); top = false) {
                    ActivityController<? extends Activity> screen = stack.pop();
                    screen.get().finish();
                    if (top) screen.pause().stop();
                    screen.destroy();
                }
                System.out.println("= the app closed");
                start(launcherIntent());
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /**
     * A key as a remote sends it, to the top-most window; a D-pad move that no view takes moves the
     * focus, as the window does on a TV.
     */
    private void press(int code) throws InterruptedException {
        hold(code, 0);
    }

    /**
     * A key held down for ms milliseconds, as a remote sends it: the press, its repeats (after the
     * repeat timeout, then at the repeat delay, each with the next repeat count) and the release.
     */
    private void hold(int code, long ms) throws InterruptedException {
        View root = top();
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        long down = SystemClock.uptimeMillis();
        for (int repeat = 0; ; repeat++) {
            reportFocus();
            boolean handled = root.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, repeat));
            if (!handled && direction != 0 && root.isAttachedToWindow()) {
                View focused = root.findFocus();
                View next = focused == null ? null : focused.focusSearch(direction);
                if (focused == null) root.restoreDefaultFocus();
                else if (next != null) next.requestFocus(direction);
            }
            long wait = repeat == 0 ? ViewConfiguration.getKeyRepeatTimeout() : ViewConfiguration.getKeyRepeatDelay();
            if (SystemClock.uptimeMillis() + wait - down > ms) break;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
            Thread.sleep(wait);
        }
        root.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        idle(100);
    }

    /** Robolectric's activity reports only the current focus a test set; a device's is its window's focused view. */
    private void reportFocus() {
        shadowOf(current()).setCurrentFocus(current().getWindow().getDecorView().findFocus());
    }

    /** Runs the main looper and lets real background threads work for about ms milliseconds. */
    private void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            hostChores(RuntimeEnvironment.getApplication());
            Thread.sleep(25);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The device's part while the app runs: the network reported up to every callback, the top-most
     * window focused (the activity reporting its focused view), the permissions the app asks for granted, the services the app starts or stops,
     * the alarms whose time has come.
     */
    private void hostChores(Application app) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            if (toldNetwork.add(callback)) {
                callback.onAvailable(network);
                callback.onCapabilitiesChanged(network, capabilities);
            }
        }
        if (!stack.isEmpty() && top() != focusedWindow) {
            if (focusedWindow != null && focusedWindow.getViewRootImpl() != null) focusedWindow.getViewRootImpl().windowFocusChanged(false);
            focusedWindow = top();
            if (focusedWindow.getViewRootImpl() != null) focusedWindow.getViewRootImpl().windowFocusChanged(true);
        }
        if (!stack.isEmpty()) reportFocus();
        for (ActivityController<? extends Activity> screen : stack) {
            ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
            if (asked == null) continue;
            ReflectionHelpers.setField(shadowOf(screen.get()), "lastRequestedPermission", null);
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            System.out.println("= permission granted: " + String.join(", ", asked.requestedPermissions));
            // The answer reaches the activity's callback and, through it, its result launchers; 0 is PERMISSION_GRANTED.
            screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) continue;
            String name = intent.getComponent().getClassName();
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) services.put(name, service = Robolectric.buildService(type, intent).create());
                System.out.println("= service " + name);
                service.withIntent(intent).startCommand(0, ++serviceStarts);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = intent.getComponent() == null ? null : services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        services.values().removeIf(service -> {
            if (!shadowOf(service.get()).isStoppedBySelf()) return false;
            service.destroy();
            return true;
        });
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            if (alarm.getTriggerAtMs() <= (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                System.out.println("= alarm " + (alarm.operation != null ? alarm.operation.getIntent() : alarm.getTag()));
                alarms.fireAlarm(alarm);
            }
        }
    }

    /** The windows of the current activity, bottom to top: its own, then its dialogs and popups. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        View decor = current().getWindow().getDecorView();
        List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View view : views) {
            if (view == decor || view.getVisibility() == View.VISIBLE && activityOf(view.getContext()) == current()) windows.add(view);
        }
        if (!windows.contains(decor)) windows.add(0, decor);
        return windows;
    }

    private View top() {
        List<View> windows = windows();
        return windows.get(windows.size() - 1);
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The view TARGET names, in the top-most window that has it. */
    private View find(String target) {
        int colon = target.indexOf(':');
        String kind = colon < 0 ? "" : target.substring(0, colon);
        String value = target.substring(colon + 1).replace("\"", "");
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View root = windows.get(i);
            View found = null;
            if (kind.equals("id")) {
                int id = current().getResources().getIdentifier(value, "id", current().getPackageName());
                if (id != 0) found = root.findViewById(id);
            } else if (kind.equals("text") || kind.equals("hint") || kind.equals("label")) {
                found = byText(root, kind, value, new boolean[1]);
            }
            if (found != null) return found;
        }
        throw new IllegalArgumentException("no view " + target + " on " + current().getClass().getName());
    }

    /** text: the clickable view of that text; hint: the field of that hint; label: the field after that text. */
    private static View byText(View view, String kind, String text, boolean[] afterLabel) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            TextView shown = (TextView) view;
            if (afterLabel[0] && view instanceof EditText) return view;
            if (kind.equals("hint") && text.equalsIgnoreCase(String.valueOf(shown.getHint()).trim())) return view;
            if (text.equalsIgnoreCase(String.valueOf(shown.getText()).trim())) {
                if (kind.equals("label")) {
                    afterLabel[0] = true;
                } else if (kind.equals("text")) {
                    View clickable = view;
                    while (!clickable.isClickable() && clickable.getParent() instanceof View) clickable = (View) clickable.getParent();
                    return clickable.isClickable() ? clickable : view;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = byText(group.getChildAt(i), kind, text, afterLabel);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = String.valueOf(text.getText());
            if (shown.isEmpty() && text.getHint() != null) shown = "(" + text.getHint() + ")";
            if (!shown.isEmpty()) {
                System.out.println(indent + shown.replace('\n', ' ') + name(view) + (view.isFocused() ? " *" : ""));
            }
        } else if (view.isFocused()) {
            System.out.println(indent + "* " + view.getClass().getSimpleName() + name(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }

    /** " [id name]" for a view with a resource id; nothing for one with none or a generated one. */
    private static String name(View view) {
        int resourcePackage = view.getId() >>> 24;
        if (resourcePackage == 0 || resourcePackage == 0xff) return "";
        try {
            return " [" + view.getResources().getResourceEntryName(view.getId()) + "]";
        } catch (RuntimeException e) {
            return " [" + Integer.toHexString(view.getId()) + "]";
        }
    }

    /** Draws the windows, bottom to top, each where it sits (a smaller window centred). */
    private void shot(String file) throws Exception {
        View decor = current().getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 1920;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 1080;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : windows()) {
            if (root.getWidth() == 0) {
                root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
                root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            }
            canvas.save();
            canvas.translate((width - root.getWidth()) / 2f, (height - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file(file))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("= saved " + file(file).getAbsolutePath());
    }

    /** A path as the user gave it, relative to the folder the start command ran in. */
    private static File file(String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(System.getProperty("start.dir", "."), path);
    }

    /**
     * The TV's audio output: what the player writes plays out at the track's sample rate, in real
     * time, while the track plays (Robolectric counts every written frame as played at once, so a
     * short file could end as soon as it was buffered).
     */
    @org.robolectric.annotation.Implements(android.media.AudioTrack.class)
    public static class DeviceAudioTrack extends org.robolectric.shadows.ShadowAudioTrack {
        @org.robolectric.annotation.RealObject private android.media.AudioTrack track;
        private long playedFrames;
        private long playedAt = -1;

        @Override @org.robolectric.annotation.Implementation
        protected void play() {
            super.play();
            playedAt = System.nanoTime() / 1_000_000;
        }

        @Override @org.robolectric.annotation.Implementation
        protected int getPlaybackHeadPosition() {
            long now = System.nanoTime() / 1_000_000;
            if (track.getPlayState() == android.media.AudioTrack.PLAYSTATE_PLAYING && playedAt >= 0) {
                playedFrames += (now - playedAt) * track.getSampleRate() / 1000;
            }
            playedAt = now;
            playedFrames = Math.min(playedFrames, super.getPlaybackHeadPosition());
            return (int) playedFrames;
        }
    }
}
