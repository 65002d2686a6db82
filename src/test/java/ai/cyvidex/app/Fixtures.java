/*
 * Writes UTF-8 files, creating parent folders, and every other helper builds on that. install puts
 * a model file and a 4096-token runner.json into a folder. contexts adds a folder of graphs per
 * tier and a contexts.json listing each tier as verified. deadMirror yields a mirror line whose
 * loopback port was bound and then released.
 */
package ai.cyvidex.app;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Files the tests make: a model folder, context graphs, a mirror line where nothing listens. */
final class Fixtures {
    private Fixtures() {
    }

    /** The folder that loadModel reads when /data/local/tmp holds no model. */
    static File modelDir() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "models/minicpm5-2b");
    }

    static File install(File dir) throws Exception {
        write(new File(dir, "model.gguf"), "gguf");
        // 4096 is the capacity the app starts with when no context tier is chosen.
        write(new File(dir, "runner.json"), "{\"decode_context_capacity\":4096}");
        return dir;
    }

    /** contexts.json with verified variants for the tiers, each with its head and 42 layer graphs. */
    static File contexts(File dir, String memory, int... tiers) throws Exception {
        JSONArray variants = new JSONArray();
        for (int tier : tiers) {
            File graphs = new File(dir, "ctx" + tier);
            write(new File(graphs, "decode_head.bin"), "h");
            for (int layer = 0; layer < 42; layer++) {
                write(new File(graphs, "decode_layer_" + layer + ".bin"), "l");
            }
            variants.put(new JSONObject().put("capacity", tier).put("verified", true)
                .put("directory", "ctx" + tier));
        }
        // memory is spliced in as raw JSON before variants, so it must be empty or end with a
        // comma.
        write(new File(dir, "contexts.json"), "{" + memory + "\"variants\":" + variants + "}");
        return dir;
    }

    static String deadMirror() throws Exception {
        // Port 0 takes a free port; the socket closes on return, leaving nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The app fills the two %s; the word after the space is the mirror's name.
            return "http://127.0.0.1:" + socket.getLocalPort() + "/%s/%s 无人";
        }
    }

    static void write(File file, String text) throws Exception {
        // Creating parents lets callers write nested paths such as session/state.json in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
