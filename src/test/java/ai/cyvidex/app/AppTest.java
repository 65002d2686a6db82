/*
 * Drives MainActivity end to end under Robolectric, the way a user would. Each test installs model
 * files through Fixtures, points the mirror setting with pointMirrors at a dead port or a local
 * file server, and launches the activity. It then clicks views and waits with until on the status
 * line and the chat bubbles. Tests share state through the app's files directory
 * (conversation.json, the inference folder) and the context_options preferences, which some tests
 * seed before open and read afterwards. open returns only once the status starts with 💾, so every
 * chat action after it runs against a loaded engine.
 */
package ai.cyvidex.app;

import static ai.cyvidex.app.Fixtures.contexts;
import static ai.cyvidex.app.Fixtures.deadMirror;
import static ai.cyvidex.app.Fixtures.install;
import static ai.cyvidex.app.Fixtures.modelDir;
import static ai.cyvidex.app.Fixtures.read;
import static ai.cyvidex.app.Fixtures.write;
import static ai.cyvidex.app.Start.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

/** One test a job, through MainActivity as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The only bubble of a fresh chat; tests compare whole bubble lists against it to tell that a
     * conversation is empty.
     */
    private static final String WELCOME = "✨ 你好，欢迎来 zLLM！\n\n先抛个问题，我们边聊边探索。";

    /**
     * The mirror line is set before setup because setup runs create, start and resume, and the
     * first-run test shows the download starting during that launch.
     */
    private static ActivityController<MainActivity> launch(String mirror) throws Exception {
        pointMirrors(mirror);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * A dead mirror keeps every test that uses this helper from fetching anything; the 💾 prefix on
     * the status is the wait condition for a loaded model.
     */
    private static Activity open() throws Exception {
        Activity app = launch(deadMirror()).get();
        until(() -> status(app).startsWith("💾"), "就绪");
        return app;
    }

    /**
     * The newest bubble, which after say is the engine's reply.
     */
    private static String last(Activity app) {
        List<String> bubbles = bubbles(app);
        return bubbles.get(bubbles.size() - 1);
    }

    /**
     * Reads the saved conversation from the files directory, where the first chat of a run is
     * kept.
     */
    private static JSONObject conversation(Activity app) throws Exception {
        return new JSONObject(read(new File(app.getFilesDir(), "conversation.json")));
    }

    /**
     * Mode 0 is private preferences; the key capacity holds the context tier the user picked.
     */
    private static SharedPreferences options() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("context_options", 0);
    }

    @Test
    public void startsWithTheModelInPlace() throws Exception {
        install(modelDir());
        Activity app = open();
        assertEquals(Arrays.asList(WELCOME), bubbles(app));
        // The 4096 comes from the runner.json that install writes, and a fresh chat has used none
        // of it.
        assertTrue(status(app), status(app).contains(" 0 / 4096 tokens"));
    }

    @Test
    public void firstRunDownloadsTheModelAndRetriesAfterAFailure() throws Exception {
        Activity app = launch(deadMirror()).get();
        until(() -> status(app).endsWith(" · 点击重试"), "下载失败");
        assertTrue(status(app), status(app).startsWith("⚠️ 下载失败："));
        // Repointing mirrors to a live server before clicking is what lets the retry succeed; the
        // status view acts as the retry button.
        pointMirrors(MirrorServer.start());
        statusView(app).performClick();
        until(() -> status(app).startsWith("💾") && bubbles(app).contains(DOWNLOADED), "下载后就绪");
        assertTrue(new File(modelDir(), "model.gguf").isFile());
        say(app, "你好");
        // The engine replies with 收到： plus the last non-empty line of the prompt, so a one-line
        // message gives a predictable answer.
        assertEquals("收到：你好", last(app));
    }

    @Test
    public void chatAnswersSavesAndIgnoresBlankInput() throws Exception {
        install(modelDir());
        Activity app = open();
        say(app, "今天吃什么");
        assertEquals(Arrays.asList(WELCOME, "今天吃什么", "收到：今天吃什么"), bubbles(app));
        // Turns are stored as role and text pairs in order, user first.
        assertEquals("[{\"role\":\"user\",\"text\":\"今天吃什么\"},{\"role\":\"assistant\",\"text\":\"收到：今天吃什么\"}]",
            conversation(app).getJSONArray("turns").toString());
        assertEquals("今天吃什么  ·  完全离线", subtitle(app));
        // Whitespace-only input adds no bubble, so the count stays at the three checked above.
        say(app, "  \n ");
        assertEquals(3, bubbles(app).size());
    }

    @Test
    public void longConversationIsCompactedIntoABrief() throws Exception {
        install(modelDir());
        Activity app = open();
        say(app, "甲".repeat(700));
        say(app, "乙".repeat(700));
        say(app, "丙".repeat(700));
        JSONObject saved = conversation(app);
        // The summary echoes the last non-empty line it is given, which after two exchanges is the
        // reply to the 乙 message, so 乙乙 appears in the brief.
        assertTrue(saved.getString("brief").contains("乙乙"));
        assertEquals(4, saved.getInt("brief_turn_count"));
        assertEquals(1, saved.getInt("compactions"));
        // The four summarised turns stay in the file alongside the new exchange, six turns in all.
        assertEquals(6, saved.getJSONArray("turns").length());
        assertEquals("收到：" + "丙".repeat(700), last(app));
    }

    @Test
    public void unfinishedReplyIsRecoveredOnTheNextStart() throws Exception {
        install(modelDir());
        ActivityController<MainActivity> first = launch(deadMirror());
        Activity app = first.get();
        until(() -> status(app).startsWith("💾"), "就绪");
        // 1500 characters give a reply of about 1503 tokens at 1 ms each, long enough to act while
        // it streams.
        input(app).setText("甲".repeat(1500));
        button(app, SEND).performClick();
        until(() -> status(app).contains("正在回答"), "回答中");
        File saved = new File(app.getFilesDir(), "conversation.json");
        // Snapshot of the file as it stood mid-reply; writing it back after the stop mimics a
        // process killed during the answer.
        byte[] killed = Files.readAllBytes(saved.toPath());
        first.pause().stop();
        until(() -> !button(app, STOP).isShown(), "回答结束");
        Files.write(saved.toPath(), killed);
        String recovered = last(open());
        assertTrue(recovered, recovered.startsWith("收到：甲") && recovered.endsWith("\n\n[已恢复上次保存的未完成回答]"));
        // This pending id matches no request the engine checkpointed, so nothing can be recovered
        // and a placeholder is shown instead.
        write(saved, "{\"turns\":[],\"pending\":{\"id\":\"lost\"}}");
        assertEquals("[上次请求未完成]", last(open()));
    }

    @Test
    public void stopEndsTheReplyAndTheNextMessageIsAnswered() throws Exception {
        install(modelDir());
        Activity app = open();
        // 1000 characters keep the reply streaming long enough for the stop click to land before
        // it ends.
        input(app).setText("甲".repeat(1000));
        button(app, SEND).performClick();
        until(() -> status(app).contains("正在回答"), "回答中");
        button(app, STOP).performClick();
        until(() -> !button(app, STOP).isShown(), "已停止");
        // The engine's close only flags a stop while a reply is running, and the partial text then
        // ends with [生成中断].
        assertTrue(last(app).endsWith("[生成中断]"));
        say(app, "继续");
        assertEquals("收到：继续", last(app));
    }

    /** Opens the chat list and returns its content: new chat, header, divider, rows. */
    private static ViewGroup chats(Activity app) throws Exception {
        chatList(app).performClick();
        until(() -> popup() != null && popup().isShowing(), "对话列表");
        return (ViewGroup) popup().getContentView();
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static View row(ViewGroup chats, int index) {
        // Child 3 is the ScrollView after the new-chat button, header and divider; its single
        // child holds one view per chat.
        return ((ViewGroup) ((ScrollView) chats.getChildAt(3)).getChildAt(0)).getChildAt(index);
    }

    private static void newChat(Activity app) throws Exception {
        // Child 0 is the new-chat entry; the wait ends when only the welcome bubble is left.
        chats(app).getChildAt(0).performClick();
        until(() -> status(app).startsWith("💾") && bubbles(app).equals(Arrays.asList(WELCOME)), "新对话");
    }

    @Test
    public void chatsAreCreatedListedNewestFirstAndRestored() throws Exception {
        install(modelDir());
        Activity app = open();
        say(app, "第一个对话");
        newChat(app);
        say(app, "第二个对话");
        ViewGroup list = chats(app);
        // The current chat is listed first and marked with ✅.
        assertTrue(text(row(list, 0)).startsWith("✅  第二个对话\n"));
        assertTrue(text(row(list, 1)).startsWith("第一个对话\n"));
        row(list, 1).performClick();
        // A restored chat shows only its saved turns, without the welcome bubble.
        until(() -> bubbles(app).equals(Arrays.asList("第一个对话", "收到：第一个对话")), "恢复旧对话");
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void chosenContextTierLoadsForTheNextNewChat() throws Exception {
        // An empty memory string leaves the catalog's memory fields at their defaults; tiers 4096
        // and 8192 get graphs.
        contexts(install(modelDir()), "", 4096, 8192);
        Activity app = open();
        assertTrue(status(app), status(app).contains("/ 8192 tokens"));
        statusView(app).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "上下文选项");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter rows = dialog.getListView().getAdapter();
        assertEquals("🔮 自动 · 根据可用内存（8K）", rows.getItem(0));
        assertTrue(rows.isEnabled(1) && rows.isEnabled(2) && !rows.isEnabled(3));
        // 16K, for which no graphs were installed, is listed but disabled.
        assertEquals("16K · ⛔ 当前设备暂不可用", rows.getItem(3));
        shadowOf(dialog).clickOnItem(1);
        // Picking 4096 only saves the preference; the open chat keeps its 8192 context until a new
        // chat is started.
        assertEquals("✅ 已设置 · 新对话生效，当前对话不受影响", status(app));
        assertEquals(4096, options().getInt("capacity", 0));
        newChat(app);
        assertTrue(status(app), status(app).contains("/ 4096 tokens"));
    }

    @Test
    public void contextTierThatCannotLoadIsRetriedAt4K() throws Exception {
        // kv_bytes_per_token is sized so that 6000 tokens' worth matches the available memory,
        // with working and reserve set to zero: 4096 tokens fits under that budget and 8192 goes
        // over it.
        long perToken = ContextCapacity.availableBytes() / 6000;
        contexts(install(modelDir()), "\"working_mb\":0,\"reserve_mb\":0,\"kv_bytes_per_token\":" + perToken + ",",
            4096, 8192);
        File runtime = new File(RuntimeEnvironment.getApplication().getFilesDir(), "inference");
        // A saved session, a selection at 8192 and a preference for 8192 make open attempt the
        // tier that cannot load, so it must fall back and rewrite the preference to 4096.
        write(new File(runtime, "session/state.json"), "{}");
        write(new File(runtime, "runner-selected.json"), "{\"decode_context_capacity\":8192}");
        options().edit().putInt("capacity", 8192).commit();
        Activity app = open();
        assertTrue(status(app), status(app).contains("/ 4096 tokens"));
        assertEquals(4096, options().getInt("capacity", 0));
    }

    /** A microphone source that delivers samples in real time, a tone or silence. */
    private static void microphone(int amplitude) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // A sine of period 2π·5, about 31 samples; an amplitude of 0 gives silence.
                    data[offset + i] = (short) (amplitude * Math.sin(i / 5.0));
                }
                try {
                    // At 16 kHz, 16 samples take 1 ms, so each read lasts as long as real audio
                    // would: 1600 samples sleep 100 ms.
                    Thread.sleep(size / 16);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
    }

    private static void hold(Activity app, long millis) throws Exception {
        // Press, wait, release on the mic button, then wait until the stop button hides again;
        // millis 0 makes a recording too short to use.
        View mic = button(app, VOICE);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(millis);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 0, 0, 0));
        until(() -> !button(app, STOP).isShown(), "录音结束");
    }

    @Test
    public void voiceInputAsksForTheMicrophoneThenTranscribes() throws Exception {
        File dir = install(modelDir());
        // An asr.json whose listed graph file exists enables voice input.
        write(new File(dir, "asr.json"), "{\"graphs\":[\"asr/encoder.bin\"],\"model_dir\":\"asr\"}");
        write(new File(dir, "asr/encoder.bin"), "e");
        Activity app = open();
        // Without permission the first press only requests RECORD_AUDIO.
        hold(app, 0);
        assertEquals(Manifest.permission.RECORD_AUDIO,
            shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        microphone(3000);
        hold(app, 400);
        until(() -> input(app).length() > 0, "识别");
        // 400 ms of tone gives a transcript of the form 语音 0.x 秒, since the length is samples
        // divided by 16000.
        assertTrue(input(app).getText().toString(), input(app).getText().toString().matches("语音 0\\.\\d 秒"));
        hold(app, 0);
        assertEquals("录音太短，请按住麦克风说话", status(app));
        microphone(0);
        hold(app, 400);
        // A silent recording has an RMS of 0, below the threshold of 20, so transcription is empty
        // and the app asks the user to retry.
        assertEquals("没有听清，请靠近麦克风再试", status(app));
    }

    @Test
    public void optionalPacksDownloadInTheBackground() throws Exception {
        File dir = install(modelDir());
        // The core model is present but the optional packs are not, so launching against a live
        // server should queue only their download.
        Activity app = launch(MirrorServer.start()).get();
        until(() -> bubbles(app).contains(DOWNLOADED), "后台可选包");
        assertEquals("🔄 检测到可选包缺失，已安排后台下载；下载完成会自动启用。", bubbles(app).get(1));
        assertTrue(new File(dir, "asr/decoder.bin").isFile() && new File(dir, "prefill-ar8/prefill_ar8.bin").isFile());
        assertTrue(button(app, VOICE).isShown());
    }
}
