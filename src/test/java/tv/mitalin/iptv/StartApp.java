package tv.mitalin.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the app the way a user does, under Robolectric. The
 * Application comes from the manifest; the launcher activity (or -Dactivity with -Dextras) opens;
 * then the steps of the script file -Dscript run: the user's part only.
 *
 * Steps, one a line (# starts a comment):
 *   key NAME [NAME...]      press keys (KeyEvent names without KEYCODE_: DPAD_DOWN, ENTER, BACK, A)
 *   click id:NAME | text:T  click a view by its id name or its text
 *   longclick id:NAME | text:T
 *   type id:NAME TEXT       type text into a view (focus it and set its text)
 *   wait [MS]               run the main looper while background work finishes (default 1000)
 *   back                    press back
 *   print                   print the visible texts of the screen
 *   shot FILE.png           save a screenshot
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        start(launchIntent());
        String script = System.getProperty("script");
        List<String> lines = script == null ? List.of("wait", "print")
                : Files.readAllLines(file(script).toPath(), StandardCharsets.UTF_8);
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            step(line);
            follow();
        }
    }

    private Intent launchIntent() throws Exception {
        String name = System.getProperty("activity");
        Intent intent;
        if (name != null && !name.isEmpty()) {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        } else {
            intent = null;
            for (String category : new String[] {Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER}) {
                Intent query = new Intent(Intent.ACTION_MAIN).addCategory(category)
                        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
                List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                        .queryIntentActivities(query, 0);
                if (!found.isEmpty()) {
                    intent = query.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
                    break;
                }
            }
            if (intent == null) throw new IllegalStateException("no launcher activity in the manifest");
        }
        String extras = System.getProperty("extras", "");
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        System.out.println("= " + type.getName());
        stack.push(Robolectric.buildActivity(type, intent).setup());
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
                if (!stack.isEmpty()) stack.peek().pause().stop();
                start(next);
                continue;
            }
            if (next != null) {
                System.out.println("= started outside the app: " + next);
                continue;
            }
            if (!stack.isEmpty() && current().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (stack.isEmpty()) {
                    System.out.println("= the app closed");
                    return;
                }
                System.out.println("= back to " + current().getClass().getName());
                stack.peek().restart().resume();
                idle(200);
                continue;
            }
            return;
        }
    }

    private void step(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "key":
                for (String name : line.substring(3).trim().split("\\s+")) {
                    int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
                    current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                    current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                    idle(100);
                }
                break;
            case "click":
                find(line.substring(5).trim()).performClick();
                idle(100);
                break;
            case "longclick":
                find(line.substring(9).trim()).performLongClick();
                idle(100);
                break;
            case "type": {
                View view = find(words[1]);
                view.requestFocus();
                ((TextView) view).setText(words.length > 2 ? words[2] : "");
                idle(100);
                break;
            }
            case "wait":
                idle(words.length > 1 ? Long.parseLong(words[1]) : 1000);
                break;
            case "back":
                current().onBackPressed();
                idle(100);
                break;
            case "print":
                System.out.println("--- " + current().getClass().getName());
                print(current().getWindow().getDecorView(), "");
                System.out.println("---");
                break;
            case "shot":
                shot(words[1]);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /** Runs the main looper and lets real background threads work for about ms milliseconds. */
    private void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View find(String target) {
        View root = current().getWindow().getDecorView();
        View found = null;
        if (target.startsWith("id:")) {
            int id = current().getResources().getIdentifier(target.substring(3), "id", current().getPackageName());
            if (id != 0) found = root.findViewById(id);
        } else if (target.startsWith("text:")) {
            found = byText(root, target.substring(5));
        }
        if (found == null) throw new IllegalArgumentException("no view " + target + " on " + current().getClass().getName());
        return found;
    }

    private static View byText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())) {
            View clickable = view;
            while (!clickable.isClickable() && clickable.getParent() instanceof View) clickable = (View) clickable.getParent();
            return clickable.isClickable() ? clickable : view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = byText(group.getChildAt(i), text);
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
                String id = view.getId() == View.NO_ID ? "" : " [" + name(view) + "]";
                System.out.println(indent + shown.replace('\n', ' ') + id + (view.isFocused() ? " *" : ""));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }

    private static String name(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return Integer.toHexString(view.getId());
        }
    }

    private void shot(String file) throws Exception {
        View root = current().getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1920;
        int height = root.getHeight() > 0 ? root.getHeight() : 1080;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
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
}
