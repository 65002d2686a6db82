package ai.cyvidex.app;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's native engine, libzllm_app (the language model on the NPU and the
 * speech recognizer), which can't be had here. A Robolectric shadow of NativeBridge, registered
 * with shadows= in robolectric.properties, so the app's own NativeBridge runs unchanged and its
 * native calls land here. Its tokenizer is one token per Unicode code point; its reply is
 * "收到：" and the last non-empty line of what it answers; its saved checkpoint is the held text.
 */
@Implements(NativeBridge.class)
public class ShadowNativeBridge {
    private static final int PAUSE_MS = 1;

    // All state is guarded by the class lock; capacity 0 means no successful init yet.
    private static int capacity;
    private static File kvCache;
    /** The context the engine holds (prompts and replies), or null when it holds none. */
    private static StringBuilder held;
    private static String requestId;
    private static StringBuilder generated;
    private static boolean running;
    private static boolean stopping;

    @Implementation
    protected static synchronized String initConfigured(String modelDir, String predecodeLib,
            String kvCacheDir, String contextConfig) throws Exception {
        int size = new JSONObject(contextConfig).optInt("decode_context_capacity");
        if (!new File(modelDir, "model.gguf").isFile()) {
            return "找不到模型文件 model.gguf";
        }
        if (size <= 0) {
            return "runner 配置缺少 decode_context_capacity";
        }
        capacity = size;
        kvCache = new File(kvCacheDir);
        forget();
        File saved = stateFile();
        if (saved.isFile()) {
            JSONObject state = new JSONObject(
                new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            held = new StringBuilder(state.getString("text"));
            requestId = state.getString("request_id");
            generated = new StringBuilder(detokenize(state.getJSONArray("generated_tokens").toString()));
        }
        return "ready";
    }

    private static File stateFile() {
        return new File(kvCache, "session/state.json");
    }

    private static JSONObject checkpointJson() throws Exception {
        return new JSONObject()
            .put("request_id", requestId)
            .put("prompt_tokens", count(held))
            .put("generated_tokens", new JSONArray(generated.codePoints().toArray()))
            .put("text", held.toString());
    }

    private static int count(CharSequence text) {
        return Character.codePointCount(text, 0, text.length());
    }

    @Implementation
    protected static synchronized String state() throws Exception {
        JSONObject state = new JSONObject().put("capacity", capacity);
        if (held != null) {
            state.put("checkpoint", checkpointJson());
        }
        return state.toString();
    }

    @Implementation
    protected static synchronized int countTokens(String text) {
        return capacity == 0 ? -1 : count(text);
    }

    @Implementation
    protected static String detokenize(String tokens) throws Exception {
        JSONArray ids = new JSONArray(tokens);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ids.length(); i++) {
            text.appendCodePoint(ids.getInt(i));
        }
        return text.toString();
    }

    /**
     * Index mode 0 (chat) and 1 (summary of the held context) add to the held context; mode 2 is
     * answered in a context of its own.
     */
    @Implementation
    protected static String query(String question, String id, int maxTokens, int indexMode,
                                  Consumer<String> sink) throws Exception {
        boolean own = indexMode == 2;
        String source;
        synchronized (ShadowNativeBridge.class) {
            if (capacity == 0) {
                return "ERROR: 模型未加载";
            }
            int used = own || held == null ? 0 : count(held);
            if (used + count(question) > capacity) {
                return "ERROR: 超出上下文容量 " + capacity + " tokens";
            }
            source = indexMode == 1 && held != null ? held.toString() : question;
            if (!own) {
                held = (held == null ? new StringBuilder() : held).append(question).append('\n');
                requestId = id;
                generated = new StringBuilder();
            }
            running = true;
            stopping = false;
        }
        String line = "";
        for (String part : source.split("\n")) {
            if (!part.trim().isEmpty()) {
                line = part.trim();
            }
        }
        int[] reply = ("收到：" + line).codePoints().toArray();
        int length = maxTokens > 0 ? Math.min(maxTokens, reply.length) : reply.length;
        StringBuilder text = new StringBuilder();
        try {
            for (int i = 0; i < length; i++) {
                Thread.sleep(PAUSE_MS);
                synchronized (ShadowNativeBridge.class) {
                    if (stopping) {
                        return text + "[生成中断]";
                    }
                    text.appendCodePoint(reply[i]);
                    if (!own) {
                        held.appendCodePoint(reply[i]);
                        generated.appendCodePoint(reply[i]);
                    }
                }
                if (sink != null) {
                    sink.accept(text.toString());
                }
            }
            synchronized (ShadowNativeBridge.class) {
                if (!own) {
                    held.append('\n');
                }
            }
            return text.toString();
        } finally {
            synchronized (ShadowNativeBridge.class) {
                running = false;
            }
        }
    }

    @Implementation
    protected static synchronized void close() {
        stopping = running;
    }

    @Implementation
    protected static synchronized void reset() {
        if (capacity == 0) {
            return;
        }
        forget();
        stateFile().delete();
    }

    /** Drops the held context and its checkpoint in memory. */
    private static void forget() {
        held = null;
        requestId = "";
        generated = new StringBuilder();
    }

    @Implementation
    protected static synchronized void checkpoint() throws Exception {
        if (capacity == 0 || held == null) {
            return;
        }
        File file = stateFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), checkpointJson().toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Reads raw 16-bit little-endian mono PCM at 16 kHz and tells its length. */
    @Implementation
    protected static String transcribe(String wavPath) {
        byte[] pcm;
        try {
            pcm = Files.readAllBytes(new File(wavPath).toPath());
        } catch (Exception error) {
            return "ERROR: 无法读取录音：" + error.getMessage();
        }
        int samples = pcm.length / 2;
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            int sample = (short) ((pcm[i * 2] & 0xFF) | (pcm[i * 2 + 1] << 8));
            sum += (double) sample * sample;
        }
        if (samples == 0 || Math.sqrt(sum / samples) < 20.0) {
            return "";
        }
        return String.format(java.util.Locale.US, "语音 %.1f 秒", samples / 16000.0);
    }
}
