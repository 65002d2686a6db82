/*
 * Tests ModelDownloader against files served by MirrorServer and by a bare HttpServer. Each test
 * builds a one-file core manifest with path, size and SHA-256, points mirrors.txt at the given
 * lines and downloads into a model folder under files. It then checks the final file, the .part
 * file and the status lines.
 */
package ai.cyvidex.app;

import static ai.cyvidex.app.Fixtures.deadMirror;
import static ai.cyvidex.app.Fixtures.read;
import static ai.cyvidex.app.Fixtures.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelDownloaderTest {
    /**
     * The file served under the repository folder whose name the app puts in the URL.
     */
    private static final File SERVED = new File(MirrorServer.FOLDER, "zllm-minicpm5-2b-qnn-sm8635/model.gguf");
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    private final File root = new File(files, "model");
    private final File target = new File(root, "model.gguf");
    private final File part = new File(root, "model.gguf.part");

    /**
     * Lower-case hex, two digits per byte, as in the manifest.
     */
    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static JSONObject manifest(String path, long bytes, String sha256) throws Exception {
        return new JSONObject().put("files", new JSONArray().put(new JSONObject()
            .put("path", path).put("tier", "core").put("bytes", bytes).put("sha256", sha256)));
    }

    /** Points mirrors.txt at the given lines, downloads the core tier and returns its status lines. */
    private List<String> download(JSONObject manifest, String... mirrors) throws Exception {
        Start.pointMirrors(mirrors);
        List<String> status = new ArrayList<>();
        // Progress callbacks are ignored; only status lines are kept.
        new ModelDownloader(root, files).downloadTier(manifest, "core", status::add, (a, b, c, d, e) -> { });
        return status;
    }

    @Test
    public void resumesAPartialFileWithRange() throws Exception {
        byte[] served = Files.readAllBytes(SERVED.toPath());
        byte[] kept = Arrays.copyOf(served, served.length);
        // The expected file is the served bytes with the first ten replaced by '#', so the hash
        // matches only if the download resumes at byte 10 and keeps the part's bytes.
        Arrays.fill(kept, 0, 10, (byte) '#');
        write(part, new String(kept, 0, 10, "UTF-8"));
        download(manifest("model.gguf", served.length, sha256(kept)), MirrorServer.start());
        assertArrayEquals(kept, Files.readAllBytes(target.toPath()));
        assertFalse(part.exists());
    }

    @Test
    public void wholeAnswerToARangeRequestStartsOver() throws Exception {
        byte[] served = Files.readAllBytes(SERVED.toPath());
        HttpServer ignoresRange = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ignoresRange.createContext("/", exchange -> {
            // Answers every request, Range or not, with 200 and the whole body.
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        ignoresRange.start();
        try {
            // Ten bytes of part would corrupt the result if appended to a full answer; the hash of
            // the served bytes proves they were dropped.
            write(part, "##########");
            download(manifest("model.gguf", served.length, sha256(served)),
                "http://127.0.0.1:" + ignoresRange.getAddress().getPort() + "/%s/%s 整段");
            assertArrayEquals(served, Files.readAllBytes(target.toPath()));
        } finally {
            ignoresRange.stop(0);
        }
    }

    @Test
    public void badChecksumDeletesThePartAndEscapingPathsAreRefused() throws Exception {
        String mirror = MirrorServer.start();
        Exception bad = assertThrows(IllegalStateException.class,
            () -> download(manifest("model.gguf", SERVED.length(), "0".repeat(64)), mirror));
        assertEquals("sha256 不符：model.gguf", bad.getMessage());
        // A hash mismatch removes both the part file and any target.
        assertFalse(part.exists() || target.exists());
        Exception escaping = assertThrows(IllegalStateException.class,
            () -> download(manifest("../zllm-minicpm5-2b-qnn-sm8635/model.gguf", SERVED.length(), "0".repeat(64)), mirror));
        assertEquals("路径无效：../zllm-minicpm5-2b-qnn-sm8635/model.gguf", escaping.getMessage());
        assertFalse(new File(files, "model.gguf").exists());
    }

    @Test
    public void secondMirrorServesWhenTheFirstFails() throws Exception {
        List<String> status = download(manifest("model.gguf", SERVED.length(), sha256(Files.readAllBytes(SERVED.toPath()))),
            deadMirror(), MirrorServer.start());
        // Only the working mirror is reported, named 本机, with 4 threads; the dead one leaves no
        // status line.
        assertEquals(Arrays.asList("镜像：本机 · 4 线程"), status);
        assertEquals(read(SERVED), read(target));
    }

    @Test
    public void mirrorsTxtSkipsCommentsAndLinesWithoutANameAndFallsBackToTheBuiltIns() throws Exception {
        // The comment, the blank line and the line without a name are skipped, and surrounding
        // spaces are trimmed.
        Start.pointMirrors("# 注释", "", "http://no-name/%s/%s", "  http://a/%s/%s 甲  ", "http://b/%s/%s 乙");
        ModelDownloader downloader = new ModelDownloader(root, files);
        assertEquals("甲", downloader.mirrorName(0));
        assertEquals("乙", downloader.mirrorName(1));
        Start.pointMirrors("# 只有注释");
        // With no usable line, the built-in list is used, starting with HuggingFace.
        assertEquals("HuggingFace", new ModelDownloader(root, files).mirrorName(0));
    }

    @Test
    public void humanSizes() {
        // 1536 MiB shows as GiB with two decimals, 1536 KiB as MiB with one, and 1023 bytes
        // truncates to 0 KiB.
        assertEquals("1.50 GiB", ModelDownloader.human(1536L << 20));
        assertEquals("1.5 MiB", ModelDownloader.human(1536L << 10));
        assertEquals("0 KiB", ModelDownloader.human(1023));
    }
}
