/*
 * Runs an offline chat screen: it builds every view in code, loads a local language model through
 * NativeBridge, and streams each reply from a ChatSession into a message bubble. Control starts at
 * onCreate, which builds the UI and queues loadModel. loadModel either downloads the core model
 * files and then reruns itself, or initializes the native runtime and restores the saved turns.
 * Downloads, initialization, queries, transcription and chat listing all run on one single-thread
 * executor, so they run one at a time in submission order, and their view updates are posted back
 * with runOnUiThread. The ready, busy and downloading flags decide which controls respond; setBusy
 * and showStatus toggle the buttons to match.
 */
package ai.cyvidex.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int TITLE = Color.rgb(23, 35, 53);
    private static final int SUBTEXT = Color.rgb(83, 99, 123);

    private LinearLayout messages;
    private ScrollView scroll;
    private EditText input;
    private ImageButton send;
    private ImageButton stop;
    private ImageButton voice;
    private ImageButton chatList;
    private TextView subtitle;
    private TextView status;
    /**
     * Non-null only while a VoiceInput capture is running. voiceTouch sets it, and the capture's
     * completion callback clears it. The stop button and onStop check it to choose between ending
     * a recording and ending generation.
     */
    private VoiceInput recording;
    private ChatStore chats;
    /**
     * Directory of the current chat as returned by ChatStore. Its "inference" subfolder holds that
     * chat's runtime files, and the subtitle and chat list read the chat's title from it.
     */
    private File activeChat;
    /**
     * busy is true from setBusy(true) until setBusy(false). ready is true only after native init
     * returned exactly "ready" and the session was restored.
     */
    private boolean busy;
    private boolean ready;

    /**
     * A single thread means a task queued from inside loadModel starts only after that loadModel
     * returns, and a query never overlaps model initialization.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ChatSession session;

    /**
     * Stays null until both model files are found. While it is null, the optional-tier check, the
     * voice check and the context options all do nothing. downloading blocks a second download
     * from starting.
     */
    private File modelDirectory;
    private boolean downloading;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        buildUi();
        // Loading touches the disk and the native runtime, so it runs on the worker rather than
        // the UI thread.
        worker.execute(this::loadModel);
    }

    private void buildUi() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackground(gradient(Color.rgb(246, 249, 255), Color.rgb(232, 240, 252)));
        page.setPadding(dp(12), dp(8), dp(12), dp(8));
        // On API 30 and later the padding adds both the system-bar and the keyboard (IME) insets,
        // so the composer stays above the keyboard. Older APIs add only the top and bottom system
        // window insets. The insets are returned, not consumed.
        page.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets s = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                page.setPadding(dp(12) + s.left, dp(8) + s.top, dp(12) + s.right, dp(8) + s.bottom);
            } else {
                page.setPadding(dp(12), dp(8) + insets.getSystemWindowInsetTop(),
                    dp(12), dp(8) + insets.getSystemWindowInsetBottom());
            }
            return insets;
        });

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(10), dp(6), dp(10), dp(6));
        header.setBackground(surface(Color.WHITE, 20, Color.rgb(214, 225, 245)));
        ImageView logo = new ImageView(this);
        // Decodes only the bounds first, then picks a power-of-two sample size. The size doubles
        // while halving the width again would still leave it at or above the 118dp slot. Example
        // at density 3 (slot 354px) with a 1200px-wide image: 1200/2=600≥354 gives 2;
        // 1200/4=300<354 stops, so the image decodes at 600px wide.
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.zllm_logo, bounds);
        bounds.inSampleSize = 1;
        while (bounds.outWidth / (bounds.inSampleSize * 2) >= dp(118)) bounds.inSampleSize *= 2;
        bounds.inJustDecodeBounds = false;
        logo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.zllm_logo, bounds));
        logo.setContentDescription("zLLM · 随身智囊");
        logo.setScaleType(ImageView.ScaleType.FIT_START);
        header.addView(logo, new LinearLayout.LayoutParams(dp(118), dp(40)));
        TextView role = new TextView(this);
        role.setText("穿越者必备");
        role.setSingleLine(true);
        role.setEllipsize(TextUtils.TruncateAt.END);
        role.setTextSize(18);
        role.setTextColor(TITLE);
        role.setTypeface(Typeface.DEFAULT_BOLD);
        role.setGravity(Gravity.CENTER);
        role.setPadding(dp(8), 0, dp(8), 0);
        header.addView(role, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        chatList = icon(R.drawable.ic_more, "打开更多", Color.WHITE, TITLE);
        chatList.setOnClickListener(v -> showChats());
        // Stays disabled until a model is ready; showStatus and setBusy turn it back on.
        chatList.setEnabled(false);
        header.addView(chatList, new LinearLayout.LayoutParams(dp(42), dp(42)));
        page.addView(header);

        subtitle = new TextView(this);
        subtitle.setText("🧠 新对话 · 完全离线");
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        subtitle.setTextSize(11); subtitle.setTextColor(SUBTEXT); subtitle.setPadding(0, dp(2), 0, dp(8));
        page.addView(subtitle);

        status = new TextView(this);
        status.setText("🛠️ 正在准备离线小助手…");
        status.setTextSize(12);
        status.setTextColor(SUBTEXT);
        status.setPadding(dp(10), dp(7), dp(10), dp(7));
        status.setBackground(surface(Color.rgb(237, 242, 252), 12, Color.rgb(210, 223, 243)));
        // A tap retries loading when nothing is loaded and nothing is running, for example after a
        // failed download or after files were placed by hand. Otherwise it opens the capacity
        // options, which return early while busy or before a model directory is set.
        status.setOnClickListener(v -> {
            if (!ready && !busy) worker.execute(this::loadModel);
            else showContextOptions();
        });
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        page.addView(status, new LinearLayout.LayoutParams(-1, -2));

        scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false); scroll.setPadding(0, dp(8), 0, dp(8));
        messages = new LinearLayout(this);
        messages.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(messages);
        // Zero height with weight 1 gives the message list all the vertical space left between the
        // header and the composer.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout composer = new LinearLayout(this);
        composer.setOrientation(LinearLayout.VERTICAL);
        composer.setPadding(dp(8), dp(6), dp(8), dp(8));
        composer.setBackground(surface(Color.WHITE, 20, Color.rgb(213, 224, 241)));
        input = new EditText(this);
        input.setHint("💬 你想聊点什么？");
        input.setTextColor(TITLE);
        input.setHintTextColor(Color.rgb(133, 147, 166));
        input.setBackground(null); input.setPadding(dp(4), dp(7), dp(4), dp(7));
        input.setTextSize(16); input.setMinLines(1); input.setMaxLines(4);
        input.setImeOptions(EditorInfo.IME_ACTION_SEND); input.setSingleLine(false);
        // The keyboard's send action goes through the same checks as the send button; returning
        // true consumes the action.
        input.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEND) { send(); return true; }
            return false;
        });
        composer.addView(input, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        // Starts disabled. updateVoiceAvailability also hides it unless the speech files are
        // present.
        voice = icon(R.drawable.ic_mic, "按住语音输入", Color.TRANSPARENT, Color.rgb(84, 105, 134));
        voice.setPadding(dp(4), dp(4), dp(4), dp(4));
        voice.setEnabled(false);
        // A touch listener, not a click listener, because recording lasts only while the button is
        // held down.
        voice.setOnTouchListener(this::voiceTouch);
        actions.addView(voice, new LinearLayout.LayoutParams(dp(56), dp(56)));
        View actionSpace = new View(this);
        // The weighted spacer pushes the stop and send buttons to the right edge.
        actions.addView(actionSpace, new LinearLayout.LayoutParams(0, 1, 1));
        stop = icon(R.drawable.ic_stop, "🟥 停止生成", Color.rgb(0, 105, 255), Color.WHITE);
        stop.setVisibility(View.GONE);
        // While a recording is running, the button stops it with true; otherwise it calls
        // NativeBridge.close to end generation. It disables itself after one tap, and the next
        // setBusy call re-enables it while busy.
        stop.setOnClickListener(v -> { if (recording != null) recording.stop(true); else NativeBridge.close(); stop.setEnabled(false); status.setText("🛑 正在停止…"); });
        actions.addView(stop, new LinearLayout.LayoutParams(dp(44), dp(44)));
        send = icon(R.drawable.ic_send, "发送", 0xFF0069FF, Color.WHITE);
        send.setEnabled(false); send.setOnClickListener(v -> send());
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(dp(44), dp(44));
        sendParams.leftMargin = dp(8); actions.addView(send, sendParams);
        composer.addView(actions);
        page.addView(composer);
        setContentView(page);
        // Triggers the insets listener at once so the first layout already has the correct
        // padding.
        page.requestApplyInsets();
    }

    /**
     * Shows the mic only when the model directory holds an asr.json whose "graphs" entries all
     * exist as files and whose "model_dir" exists as a directory. Absolute paths are used as they
     * are; relative ones resolve against modelDirectory. A missing "graphs" array counts as no
     * graph files required. Any read or parse failure leaves packed false, which hides the button.
     */
    private void updateVoiceAvailability() {
        boolean packed = false;
        if (modelDirectory != null) try {
            JSONObject table = new JSONObject(new String(Files.readAllBytes(
                    new File(modelDirectory, "asr.json").toPath()), StandardCharsets.UTF_8));
            boolean ok = true;
            for (String item : table.optJSONArray("graphs") == null ? new String[0]
                    : toStringArray(table.getJSONArray("graphs"))) {
                File file = item.startsWith("/") ? new File(item) : new File(modelDirectory, item);
                ok &= file.isFile();
            }
            String model = table.optString("model_dir");
            File directory = model.startsWith("/") ? new File(model) : new File(modelDirectory, model);
            packed = ok && directory.isDirectory();
        } catch (Exception ignored) {}
        // Sets only visibility; whether the button is enabled stays with setBusy and showStatus.
        voice.setVisibility(packed ? View.VISIBLE : View.GONE);
    }

    /**
     * Copies the array's elements in order; getString throws JSONException for an index with no
     * value.
     */
    private static String[] toStringArray(JSONArray array) throws JSONException {
        String[] out = new String[array.length()];
        for (int i = 0; i < array.length(); ++i) out[i] = array.getString(i);
        return out;
    }

    /**
     * Skips when there is no model directory or a download is running. Otherwise, on the worker,
     * it fetches the manifest and asks pendingTiers which optional tiers are missing. If any are
     * missing, it posts a notice and starts them in background mode. Failures, such as a fetch
     * error, are dropped silently.
     */
    private void offerOptionalTiers() {
        if (modelDirectory == null || downloading) return;
        worker.execute(() -> {
            try {
                ModelDownloader checker = new ModelDownloader(modelDirectory, getFilesDir());
                JSONObject m = checker.fetchManifest();
                List<ModelDownloader.Tier> missing =
                        ModelDownloader.pendingTiers(modelDirectory, m);
                if (missing.isEmpty()) return;
                runOnUiThread(() -> addMessage(false,
                        "🔄 检测到可选包缺失，已安排后台下载；下载完成会自动启用。"));
                // Runs on the worker, so startOptionalTiers queues its download task behind this
                // one.
                startOptionalTiers(m, missing, true);
            } catch (Exception ignored) {}
        });
    }

    /**
     * In background mode it never sets busy, and one progress bubble is finished once after all
     * tiers. In foreground mode it sets busy with the first tier's label, finishes the bubble
     * after each tier and reports each tier in the status bar. A tier named "voice" gets the voice
     * label; any other name gets the long-input label.
     */
    private void startOptionalTiers(JSONObject m, List<ModelDownloader.Tier> missing,
                                     boolean background) {
        if (modelDirectory == null || missing.isEmpty() || downloading) return;
        // Set here on the calling thread, and cleared at the end of the worker task whether the
        // downloads succeeded or failed.
        downloading = true;
        if (!background) {
            String which = missing.get(0).name.equals("voice") ? "🎤 语音输入包" : "⚡ 长输入加速包";
            setBusy(true, "🚀 " + which + "下载中…");
        }
        worker.execute(() -> {
            try {
                // Created once and then reused; the first-run core download in loadModel may
                // already have set it.
                if (downloader == null) downloader = new ModelDownloader(modelDirectory, getFilesDir());
                for (ModelDownloader.Tier t : missing) {
                    String name = t.name.equals("voice") ? "🎤 语音输入包" : "⚡ 长输入加速包";
                    showDownloadBubble("📦 " + name + (background ? "（后台）" : "下载中…"));
                    // The log callback shows text lines. The progress callback passes bytes done,
                    // bytes total, files done, files total and bytes per second, and human formats
                    // each byte count.
                    downloader.downloadTier(m, t.name, log -> showDownloadBubble("📦 " + name + " · " + log),
                            (done, total, fd, ft, bps) -> showDownloadBubble(String.format(Locale.US,
                                    "📦 %s · %s / %s\n✅ 文件 %d/%d\n⚡ %s/s",
                                    name, ModelDownloader.human(done), ModelDownloader.human(total),
                                    fd, ft, ModelDownloader.human(bps))));
                    // Finishing the bubble nulls it, so the next foreground tier opens a new
                    // bubble.
                    if (!background) clearDownloadBubble();
                    if (!background) runOnUiThread(() -> status.setText("✅ " + name + "就绪"));
                }
                if (background) clearDownloadBubble();
            } catch (Exception e) {
                if (background) runOnUiThread(() -> status.setText("⚠️ 自动补齐可选包失败："
                        + e.getMessage()));
                else runOnUiThread(() -> status.setText("⚠️ 下载失败：" + e.getMessage()));
            }
            // The background path finalizes the bubble only after every tier succeeded, and
            // rechecks voice only if the model is loaded. The foreground path restores the ready
            // status only if loaded, but always rechecks voice.
            downloading = false;
            runOnUiThread(() -> { if (background) {
                    if (ready) updateVoiceAvailability(); } else { if (ready) setBusy(false, readyStatus());
                updateVoiceAvailability(); } });
        });
    }

    /**
     * Shared by the first-run core download and the optional-tier downloads.
     */
    private ModelDownloader downloader;
    /**
     * The one bubble that progress updates rewrite; null means the next update adds a new bubble.
     */
    private TextView downloadBubble;

    /**
     * Posts to the UI thread, so worker callbacks can call it. The first call adds a bubble and
     * later calls rewrite its text, instead of adding one bubble per progress tick.
     */
    private void showDownloadBubble(String text) {
        runOnUiThread(() -> {
            if (downloadBubble == null) downloadBubble = addMessage(false, text);
            else downloadBubble.setText(text);
        });
    }

    /**
     * Does nothing when no bubble exists. Otherwise it writes the finished text and detaches the
     * bubble so it is never updated again.
     */
    private void clearDownloadBubble() {
        runOnUiThread(() -> {
            if (downloadBubble != null) {
                downloadBubble.setText("✅ 下载完成。再也不卡了，继续聊天吧。");
                downloadBubble = null;
            }
        });
    }

    /**
     * Runs on the worker. It first resolves the current chat. It uses /data/local/tmp/zllm-app
     * when that folder holds model.gguf, and the app's external models folder otherwise. Without
     * both model.gguf and runner.json it sets up a download; with both it initializes the native
     * runtime at the stored capacity and then restores the chat.
     */
    private void loadModel() {
        try {
            // The store is created once and reused when switchChat or a retry calls loadModel
            // again.
            if (chats == null) chats = new ChatStore(this);
            activeChat = chats.current();
        } catch (Exception e) {
            // showStatus marks the app not ready, so a tap on the status bar can retry.
            showStatus("对话目录不可用：" + e.getMessage(), false); return;
        }
        File modelRoot = new File("/data/local/tmp/zllm-app");
        if (!new File(modelRoot, "model.gguf").isFile())
            modelRoot = new File(getExternalFilesDir(null), "models/minicpm5-2b");
        // An effectively final copy, so the lambdas below can capture it.
        File modelDir = modelRoot;
        File model = new File(modelDir, "model.gguf"), runner = new File(modelDir, "runner.json");
        if (!model.isFile() || !runner.isFile()) {
            // First run on a device without packaged models: guide, don't crash — then download.
            modelDirectory = null;
            runOnUiThread(() -> {
                // If a download is already flagged, this skips clearing the screen and showing the
                // guide again.
                if (downloading) return;
                downloading = true;
                messages.removeAllViews(); input.setText("");
                addMessage(false, "🧊 首次使用请先下载模型（核心档约 2.6 GiB）。\n\n"
                        + "💨 会自动选择更快镜像（HF / 魔搭）。\n\n"
                        + "👜 已放好模型的设备：把包放到 " + modelDir.getAbsolutePath() + " 再点顶部状态栏。");
                // Busy disables the input and send controls for the whole download.
                setBusy(true, "🚚 正在准备模型下载…");
            });
            // This task runs after the current loadModel returns. Either way it ends the busy period
            // and clears the flag on the UI thread; on success it then calls loadModel again on the
            // worker, which now finds the files and initializes.
            worker.execute(() -> {
                try {
                    // A downloader for this exact directory replaces any earlier instance.
                    downloader = new ModelDownloader(modelDir, getFilesDir());
                    JSONObject m = downloader.fetchManifest();
                    showDownloadBubble("📦 下载模型核心档…");
                    downloader.downloadTier(m, "core",
                        line -> showDownloadBubble("📦 模型 · " + line),
                        (done, total, fd, ft, bps) -> showDownloadBubble(String.format(Locale.US,
                                "📦 模型 %s / %s\n✅ %d / %d 文件\n⚡ %s/s",
                                ModelDownloader.human(done), ModelDownloader.human(total),
                                fd, ft, ModelDownloader.human(bps))));
                    clearDownloadBubble();
                    // Busy ends here, but ready is still false, so send stays disabled until the
                    // rerun finishes loading.
                    runOnUiThread(() -> { downloading = false; setBusy(false, "✅ 模型就绪，正在加载…"); });
                } catch (Exception dl) {
                    runOnUiThread(() -> { downloading = false;
                        // The status tap's not-ready-and-idle branch queues loadModel again, which
                        // restarts the download.
                        setBusy(false, "⚠️ 下载失败：" + dl.getMessage() + " · 点击重试"); });
                    // Returning skips the rerun, so a failed download never reaches
                    // initialization.
                    return;
                }
                // A direct call on the same worker thread, not a queued task, so nothing can run
                // between the download and initialization.
                loadModel();
            });
            return;
        }
        // Each chat keeps its own native runtime files under this folder.
        File runtime = new File(activeChat, "inference"); runtime.mkdirs();
        modelDirectory = modelDir;
        // 0 is stored when no capacity was set or when automatic was chosen in the options dialog.
        int capacity = getSharedPreferences("context_options", MODE_PRIVATE).getInt("capacity", 0);
        String result = NativeBridge.init(modelDir.getAbsolutePath(), getApplicationInfo().nativeLibraryDir,
            runtime.getAbsolutePath(), capacity);
        // Retries once, at SHORT_CONTEXT. Example: a stored 32768 fails, so the runtime entries
        // are cleared, 4096 is saved and init runs again. A stored 0 also falls back this way. A
        // stored 4096 that fails gets no retry. The saved 4096 also applies to every later load.
        if (!result.equals("ready") && capacity != SHORT_CONTEXT) {
            // If the selected capacity fails to load, retry with the short context.
            runOnUiThread(() -> status.setText("⚠️ 加载失败，改为短上下文（4K）重试"));
            // Removes these entries from the chat's runtime folder so the 4K attempt doesn't find
            // them.
            clearContextArtifacts(runtime);
            getSharedPreferences("context_options", MODE_PRIVATE).edit().putInt("capacity", SHORT_CONTEXT).apply();
            result = NativeBridge.init(modelDir.getAbsolutePath(), getApplicationInfo().nativeLibraryDir,
                runtime.getAbsolutePath(), SHORT_CONTEXT);
        }
        // Any result other than exactly "ready" is treated as an error message and shown in the
        // status bar.
        ready = result.equals("ready");
        if (ready) {
            try {
                // The session's status lines are posted to the status bar on the UI thread.
                session = new ChatSession(activeChat, line -> runOnUiThread(() -> status.setText(line)));
                // The turns and the title are read on the worker before anything is posted to the
                // UI.
                JSONArray restored = session.turns(); String title = ChatStore.title(activeChat);
                runOnUiThread(() -> {
                    try {
                        messages.removeAllViews(); input.setText(""); subtitle.setText(title + "  ·  完全离线");
                        // The greeting appears only in a chat with no saved turns.
                        if (restored.length() == 0) addMessage(false, "✨ 你好，欢迎来 zLLM！\n\n先抛个问题，我们边聊边探索。");
                        // Runs now because modelDirectory has just been set; it only queues work
                        // on the worker.
                        offerOptionalTiers();
                        // Shows at most the last 100 turns; with 250 saved turns, display starts
                        // at index 150. Each turn needs "role" and "text", and role "user" gives a
                        // right-aligned bubble.
                        for (int i = Math.max(0, restored.length() - 100); i < restored.length(); ++i) {
                            JSONObject turn = restored.getJSONObject(i);
                            addMessage(turn.getString("role").equals("user"), turn.getString("text"));
                        }
                    } catch (Exception bad) { status.setText("💥 会话显示失败：" + bad.getMessage()); }
                });
            } catch (Exception bad) { result = "💥 会话恢复失败：" + bad.getMessage(); ready = false; }
        }
        // showStatus sets ready again on the UI thread and enables or disables send, voice and the
        // chat list to match.
        showStatus(ready ? readyStatus() : result, ready);
    }

    private void clearContextArtifacts(File runtime) {
        delete(runtime, "runner-selected.json"); delete(runtime, "session"); delete(runtime, "summary");
        delete(runtime, "state"); delete(runtime, "prefill-ar8-state");
    }

    private void delete(File root, String name) { deleteRec(new File(root, name)); }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory. A null listFiles
     * result skips the children, and failed deletions are ignored.
     */
    private void deleteRec(File item) {
        if (!item.exists()) return;
        if (item.isDirectory()) { File[] children = item.listFiles(); if (children != null) for (File child : children) deleteRec(child); }
        item.delete();
    }

    private void send() {
        String text = input.getText().toString().trim();
        // Text is trimmed first, so input that is only whitespace is ignored, as are sends while
        // not ready or busy.
        if (!ready || busy || text.isEmpty()) return;

        input.setText(""); addMessage(true, text);
        // An empty reply bubble that the streamed partial text fills in.
        TextView response = addMessage(false, "");
        setBusy(true, "🧠 MiniCPM 正在思考…");
        worker.execute(() -> {
            String answer;
            try {
                // The query runs on the worker, and each partial text is posted to the UI as it
                // arrives.
                answer = session.query(text, partial -> runOnUiThread(() -> {
                    // Posted updates can arrive after the activity is destroyed; this skips
                    // touching its views then.
                    if (isDestroyed()) return;
                    // Follows new text only when the view is already at or near the bottom.
                    // Example at density 1: content 2000px, viewport 800px, scrollY 1150 leaves
                    // 50px below, which is under 96, so the view scrolls; a user who scrolled
                    // further up stays put.
                    boolean followBottom = !scroll.canScrollVertically(1)
                            || messages.getHeight() - scroll.getHeight() - scroll.getScrollY() < dp(96);
                    response.setText(partial); status.setText("🧠 MiniCPM 正在回答…");
                    // postOnAnimation scrolls after the new text has been laid out, so the full
                    // text height is counted.
                    if (followBottom) scroll.postOnAnimation(() -> scroll.fullScroll(View.FOCUS_DOWN));
                }));
            } catch (Exception error) { answer = "ERROR: " + error.getMessage(); }
            String reply = answer;
            // Computed on the worker because readyStatus calls into the native runtime.
            String done = readyStatus(); String savedTitle = ChatStore.title(activeChat);
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                response.setText(reply); subtitle.setText(savedTitle + "  ·  完全离线"); setBusy(false, done);
                updateVoiceAvailability();
                scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
            });
        });
    }

    /**
     * Parses NativeBridge.state(). Used tokens come from checkpoint.prompt_tokens (0 when there is
     * no checkpoint), and "capacity" must be present. Example:
     * {"capacity":8192,"checkpoint":{"prompt_tokens":1200}} gives "1200 / 8192 tokens". Any parse
     * failure or missing capacity falls back to the generic ready text.
     */
    private String readyStatus() {
        try {
            JSONObject value = new JSONObject(NativeBridge.state());
            JSONObject checkpoint = value.optJSONObject("checkpoint");
            int used = checkpoint == null ? 0 : checkpoint.optInt("prompt_tokens");
            return "💾 对话已保存  ·  " + used + " / " + value.getInt("capacity") + " tokens  ⌄";
        } catch (Exception ignored) { return "🧠 MiniCPM5-2B 已就绪 · 会话自动保存"; }
    }

    /**
     * A capacity in tokens. It is the fallback for a failed load, and the only tier enabled in the
     * dialog when available memory reads as 0.
     */
    private static final int SHORT_CONTEXT = 4096;

    /**
     * Builds the list on the worker: row 0 is automatic, then one row per entry in
     * ContextCapacity.TIERS. Automatic shows choose's result in K (16384 gives "16K"), or no
     * suffix when choose returns 0. A tier is selectable only when its graphs exist and available
     * memory covers requiredBytes. The choice is saved to preferences, which the next loadModel
     * reads.
     */
    private void showContextOptions() {
        if (busy || modelDirectory == null) return;
        worker.execute(() -> {
            try {
                JSONObject catalog = ContextCapacity.catalog(modelDirectory);
                long available = ContextCapacity.availableBytes();
                int automatic = ContextCapacity.choose(modelDirectory, catalog, available, 0);
                String[] labels = new String[ContextCapacity.TIERS.length + 1]; boolean[] enabled = new boolean[labels.length];
                labels[0] = "🔮 自动 · 根据可用内存" + (automatic == 0 ? "" : "（" + automatic / 1024 + "K）");
                enabled[0] = true;
                for (int i = 1; i < labels.length; ++i) {
                    int tier = ContextCapacity.TIERS[i - 1];
                    boolean runnable = ContextCapacity.graphsReady(modelDirectory,
                            ContextCapacity.variant(catalog, tier));
                    enabled[i] = runnable && (available == 0 ? tier == SHORT_CONTEXT
                            : available >= ContextCapacity.requiredBytes(catalog, tier));
                    labels[i] = tier / 1024 + "K" + (runnable ? (enabled[i] ? "" : " · 🧊 内存不足")
                            : " · ⛔ 当前设备暂不可用");
                }
                // Maps the stored capacity to a row. A value that matches no tier, including 0,
                // selects the automatic row.
                int stored = getSharedPreferences("context_options", MODE_PRIVATE).getInt("capacity", 0), current = 0;
                for (int i = 0; i < ContextCapacity.TIERS.length; ++i)
                    if (stored == ContextCapacity.TIERS[i]) current = i + 1;
                int selected = current;
                runOnUiThread(() -> {
                    // Checked again on the UI thread because the state may have changed while the
                    // worker was building the list.
                    if (isDestroyed() || busy) return;
                    ArrayAdapter<String> items = new ArrayAdapter<String>(this,
                            android.R.layout.simple_list_item_single_choice, labels) {
                        // Returning false makes the list call isEnabled for each row; disabled
                        // rows are also drawn at 40% opacity.
                        @Override public boolean areAllItemsEnabled() { return false; }
                        @Override public boolean isEnabled(int position) { return enabled[position]; }
                        @Override public View getView(int position, View recycled, ViewGroup parent) {
                            View row = super.getView(position, recycled, parent);
                            row.setAlpha(enabled[position] ? 1f : 0.4f);
                            return row;
                        }
                    };
                    new AlertDialog.Builder(this)
                            .setTitle("🧩 新对话上下文容量")
                            .setSingleChoiceItems(items, selected, (dialog, which) -> {
                                if (!enabled[which]) return;
                                // Row 0 stores 0 (automatic); row n stores TIERS[n-1].
                                int value = which == 0 ? 0 : ContextCapacity.TIERS[which - 1];
                                getSharedPreferences("context_options", MODE_PRIVATE).edit().putInt("capacity", value).apply();
                                dialog.dismiss(); status.setText("✅ 已设置 · 新对话生效，当前对话不受影响");
                            })
                            .setNegativeButton("✅ 关闭", null)
                            .show();
                });
            } catch (Exception bad) { runOnUiThread(() -> status.setText("读取上下文选项失败：" + bad.getMessage())); }
        });
    }

    /**
     * Press and hold to record. On down, the touch is consumed but ignored while not ready or
     * busy. Without the RECORD_AUDIO permission it only requests it (code 10), and the user must
     * press again after granting. Otherwise recording starts into voice.pcm in the cache. Up stops
     * the recording; cancel stops it with true, as the stop button does.
     */
    private boolean voiceTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!ready || busy) return true;
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 10);
                return true;
            }
            recording = new VoiceInput(); setBusy(true, "🎙️ 正在听… 松开转文字 · 最长 30 秒");
            // setBusy just disabled the mic. A disabled view doesn't call its touch listener, so
            // it is re-enabled here to receive the release.
            voice.setEnabled(true); voice.setPressed(true);
            // The callback gets a file or null. Null with no error restores the ready status; null
            // with an error shows the error. A file goes to transcription and is deleted
            // afterwards. After destroy, the file is deleted without being read.
            recording.start(new File(getCacheDir(), "voice.pcm"), (file, error) -> runOnUiThread(() -> {
                recording = null; voice.setPressed(false);
                if (isDestroyed()) { if (file != null) file.delete(); return; }
                if (file == null) setBusy(false, error == null ? readyStatus() : error);
                else transcribe(file, true);
            }));
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Status changes only if a recording was actually running.
            if (recording != null) { recording.stop(event.getAction() == MotionEvent.ACTION_CANCEL); voice.setPressed(false); status.setText("📝 录音完成，正在识别…"); }
            return true;
        }
        return false;
    }

    /**
     * Runs recognition on the worker. A result starting with "ERROR:" is shown as status, and an
     * empty result asks the user to speak again. Other text is appended to the input, with a space
     * when the input already has text, and the cursor moves to the end. With removeAfter set, the
     * PCM file is deleted whatever the result.
     */
    void transcribe(File pcm, boolean removeAfter) {
        setBusy(true, "🧩 SenseVoice 正在识别…");
        worker.execute(() -> {
            String result = NativeBridge.transcribe(pcm.getAbsolutePath());
            if (removeAfter) pcm.delete();
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                if (result.startsWith("ERROR:")) setBusy(false, result);
                else if (result.isEmpty()) setBusy(false, "😅 没有识别到文字，试试重说一遍？");
                else {
                    input.append((input.length() == 0 ? "" : " ") + result); input.setSelection(input.length());
                    setBusy(false, "✅ 识别完成，可编辑后发送");
                }
            });
        });
    }

    /**
     * Must run on the UI thread. Messages from the user are blue and right-aligned with a wider
     * left margin; others are white with a border on the left. The returned view lets callers
     * rewrite it later, as streamed replies and download bubbles do.
     */
    private TextView addMessage(boolean mine, String text) {
        TextView message = new TextView(this);
        message.setText(text); message.setTextSize(15);
        message.setTextColor(mine ? Color.WHITE : Color.rgb(27, 40, 58));
        message.setBackground(surface(mine ? 0xFF0069FF : Color.WHITE, 16,
                mine ? Color.TRANSPARENT : Color.rgb(231, 236, 244)));
        message.setPadding(dp(12), dp(8), dp(12), dp(8));
        message.setLineSpacing(dp(2), 1.02f);
        message.setIncludeFontPadding(false);
        message.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        message.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        message.setTextIsSelectable(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.gravity = mine ? Gravity.END : Gravity.START;
        params.setMargins(mine ? dp(26) : 0, dp(5), mine ? 0 : dp(12), dp(5));
        // Posting the scroll lets it run after the new bubble has been measured.
        messages.addView(message, params); scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        return message;
    }

    /**
     * Must run on the UI thread. While busy, the stop button replaces send and the screen stays
     * on. Send, the chat list and the mic work only when ready and idle; the input is disabled
     * only while busy.
     */
    private void setBusy(boolean value, String text) {
        busy = value;
        if (value) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        send.setEnabled(ready && !value); chatList.setEnabled(ready && !value);
        send.setVisibility(value ? View.GONE : View.VISIBLE); stop.setVisibility(value ? View.VISIBLE : View.GONE);
        stop.setEnabled(value);
        voice.setEnabled(ready && !value); input.setEnabled(!value); status.setText(text);
    }

    /**
     * Posts to the UI thread, so worker code can call it; ready is set there, on the UI thread. It
     * leaves busy unchanged.
     */
    private void showStatus(String text, boolean loaded) {
        runOnUiThread(() -> { ready = loaded; status.setText(text); send.setEnabled(loaded); voice.setEnabled(loaded); chatList.setEnabled(loaded); });
    }

    /**
     * Null creates a new chat; any other value selects that existing chat directory. Then
     * loadModel runs again on the worker.
     */
    private void switchChat(File selected) {
        if (!ready || busy) return;
        // ready is cleared at once, so sends and other taps are rejected until loadModel reports
        // back.
        ready = false; showStatus(selected == null ? "正在创建对话…" : "正在恢复对话…", false);
        worker.execute(() -> {
            try { if (selected == null) chats.create(); else chats.select(selected); loadModel(); }
            catch (Exception error) { showStatus("切换对话失败：" + error.getMessage(), false); }
        });
    }

    /**
     * Reads the chat list on the worker. Each label is the chat's title plus its update time as
     * MM-dd HH:mm. The popup shows a new-chat row, a header, a divider and a scrolling list. The
     * list gets 64dp per chat, capped at 320dp: 3 chats give 192dp and 10 give 320dp.
     */
    private void showChats() {
        if (!ready || busy) return;
        // Disabled while the list loads so a second tap can't open another popup; it is re-enabled
        // to match ready on the UI thread.
        chatList.setEnabled(false);
        worker.execute(() -> {
            ArrayList<File> chatDirectories = chats.list();
            // indexOf compares File paths; a current chat that isn't in the list gives -1, so no
            // row is marked.
            String[] labels = new String[chatDirectories.size()]; int current = chatDirectories.indexOf(activeChat);
            SimpleDateFormat time = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
            for (int i = 0; i < labels.length; ++i)
                labels[i] = ChatStore.title(chatDirectories.get(i)) + "\n" + time.format(new Date(ChatStore.updated(chatDirectories.get(i))));
            runOnUiThread(() -> {
                if (isDestroyed() || busy) return;
                chatList.setEnabled(ready);
                LinearLayout content = new LinearLayout(this);
                content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(8), dp(8), dp(8), dp(8));
                // The width is 288dp, or the screen width minus 40dp on narrower screens.
                int width = Math.min(dp(288), getResources().getDisplayMetrics().widthPixels - dp(40));
                PopupWindow menu = new PopupWindow(content, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                menu.setBackgroundDrawable(surface(Color.WHITE, 18, Color.rgb(231, 236, 244)));
                menu.setElevation(dp(14));
                menu.setOutsideTouchable(true);
                TextView create = menuItem("📝 新建对话", false);
                create.setContentDescription("📝 创建对话");
                Drawable newIcon = getDrawable(R.drawable.ic_new_chat);
                if (newIcon != null) {
                    newIcon.setBounds(0, 0, dp(20), dp(20));
                    create.setCompoundDrawables(newIcon, null, null, null);
                    create.setCompoundDrawablePadding(dp(10));
                }
                create.setOnClickListener(v -> { menu.dismiss(); switchChat(null); });
                content.addView(create);
                content.addView(menuHeader("📋 会话列表"));
                View divider = new View(this); divider.setBackgroundColor(Color.rgb(235, 239, 246));
                content.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
                ScrollView scrollable = new ScrollView(this); LinearLayout chatRows = new LinearLayout(this);
                chatRows.setOrientation(LinearLayout.VERTICAL);
                for (int i = 0; i < labels.length; ++i) {
                    int selected = i; TextView row = menuItem((i == current ? "✅  " : "") + labels[i], i == current);
                    row.setOnClickListener(v -> { menu.dismiss(); switchChat(chatDirectories.get(selected)); });
                    chatRows.addView(row);
                }
                scrollable.addView(chatRows);
                content.addView(scrollable, new LinearLayout.LayoutParams(-1,
                        Math.min(dp(320), dp(64) * labels.length)));
                // The offset lines up the popup's right edge with the button's right edge.
                // Example: a 288dp popup under a 42dp button shifts 246dp left.
                menu.showAsDropDown(chatList, chatList.getWidth() - width, dp(8));
            });
        });
    }

    /**
     * A selected row gets blue bold text on a light blue fill; the ripple is drawn over a rounded
     * surface.
     */
    private TextView menuItem(String text, boolean selected) {
        TextView item = new TextView(this);
        item.setText(text); item.setTextSize(13);
        item.setTextColor(selected ? Color.rgb(0, 105, 255) : Color.rgb(37, 53, 76));
        item.setGravity(Gravity.CENTER_VERTICAL); item.setMaxLines(2); item.setEllipsize(TextUtils.TruncateAt.END);
        item.setMinHeight(dp(44)); item.setPadding(dp(10), dp(6), dp(10), dp(6));
        item.setTypeface(item.getTypeface(), selected ? Typeface.BOLD : Typeface.NORMAL);
        item.setBackground(new RippleDrawable(ColorStateList.valueOf(0x160069FF),
                surface(selected ? Color.rgb(239, 245, 255) : Color.WHITE, 12, Color.TRANSPARENT), null));
        return item;
    }

    private TextView menuHeader(String text) {
        TextView title = new TextView(this);
        title.setText(text); title.setTextSize(11); title.setTextColor(Color.rgb(114, 130, 151));
        title.setTypeface(Typeface.DEFAULT_BOLD); title.setPadding(dp(12), dp(12), dp(12), dp(4));
        return title;
    }

    /**
     * The tint list uses the given tint in the enabled state and a fixed translucent grey
     * otherwise, so disabling a button greys its icon.
     */
    private ImageButton icon(int drawable, String label, int background, int tint) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(drawable); button.setContentDescription(label);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setImageTintList(new ColorStateList(new int[][] { new int[] { android.R.attr.state_enabled }, new int[0] },
                new int[] { tint, 0x6694A7C0 }));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x1A0069FF),
                surface(background, 24, Color.rgb(214, 223, 238)), null));
        button.setElevation(dp(2));
        return button;
    }

    private GradientDrawable gradient(int top, int bottom) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { top, bottom });
    }

    /**
     * Converts dp to pixels with rounding: 12dp at density 2.75 is 33px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Draws a 1dp border only when stroke isn't TRANSPARENT, so TRANSPARENT means no border.
     */
    private GradientDrawable surface(int color, int corner, int stroke) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color); value.setCornerRadius(dp(corner));
        if (stroke != Color.TRANSPARENT) value.setStroke(dp(1), stroke);
        return value;
    }

    /**
     * Leaving the foreground cancels any recording and asks the native runtime to checkpoint.
     */
    @Override protected void onStop() {
        if (recording != null) recording.stop(true);
        NativeBridge.checkpoint(); super.onStop();
    }

    /**
     * shutdown stops new tasks but still runs the queued ones; their posted updates check
     * isDestroyed before touching views.
     */
    @Override protected void onDestroy() {
        NativeBridge.close(); worker.shutdown(); super.onDestroy();
    }
}
