package ai.cyvidex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: plays the phone's part under Robolectric, the host. It serves the stand-in model
 * repository with the mirror stand-in, points the app's mirrors.txt at it, starts MainActivity
 * as on a first run, waits for the download and the load, types each message of -Dmessages
 * (separated by "|") and presses send, prints what the screen shows and saves
 * target/screenshot.png. Its static helpers find MainActivity's views by their place in the
 * layout it builds; the tests use them too. Not part of the ordinary test run:
 * mvn test -Dtest=Start -Dmessages="你好"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static final int VOICE = 0;
    static final int STOP = 2;
    static final int SEND = 3;
    static final String DOWNLOADED = "✅ 下载完成。再也不卡了，继续聊天吧。";

    @Test
    public void start() throws Exception {
        pointMirrors(MirrorServer.start());
        Activity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> status(app).startsWith("💾") && bubbles(app).contains(DOWNLOADED),
            "模型就绪与后台可选包");
        for (String message : System.getProperty("messages", "你好").split("\\|")) {
            say(app, message);
        }
        System.out.println(subtitle(app));
        System.out.println(status(app));
        for (String bubble : bubbles(app)) {
            System.out.println("── " + bubble);
        }
        // Lets the queued frames lay out the last reply and scroll to it before the picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View window = app.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream png = new FileOutputStream("target/screenshot.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    /** Writes the app's mirrors.txt, the setting ModelDownloader reads. */
    static void pointMirrors(String... lines) throws Exception {
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "mirrors.txt").toPath(),
            String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs the paused main looper one task at a time until the condition holds, for at most a
     * minute, so a state that streamed replies pass through is seen.
     */
    static void until(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("等待超时：" + what);
            }
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
    }

    /** Types a message, presses send and waits for the reply to end. */
    static void say(Activity app, String text) throws InterruptedException {
        input(app).setText(text);
        button(app, SEND).performClick();
        until(() -> !button(app, STOP).isShown(), "回复：" + text);
    }

    static ViewGroup page(Activity app) {
        return (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
    }

    static View chatList(Activity app) {
        return ((ViewGroup) page(app).getChildAt(0)).getChildAt(2);
    }

    static String subtitle(Activity app) {
        return ((TextView) page(app).getChildAt(1)).getText().toString();
    }

    static TextView statusView(Activity app) {
        return (TextView) page(app).getChildAt(2);
    }

    static String status(Activity app) {
        return statusView(app).getText().toString();
    }

    static List<String> bubbles(Activity app) {
        ViewGroup messages = (ViewGroup) ((ScrollView) page(app).getChildAt(3)).getChildAt(0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < messages.getChildCount(); i++) {
            texts.add(((TextView) messages.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    static EditText input(Activity app) {
        return (EditText) ((ViewGroup) page(app).getChildAt(4)).getChildAt(0);
    }

    /** The composer's action row: VOICE, a spacer, STOP, SEND. */
    static View button(Activity app, int place) {
        return ((ViewGroup) ((ViewGroup) page(app).getChildAt(4)).getChildAt(1)).getChildAt(place);
    }
}
