/*
 * Downloads the files listed in a JSON manifest into a root directory over HTTP, from one of
 * several URL-template mirrors. The manifest is fetched by starting one thread per mirror and
 * keeping the first result that parses. Before a tier download, each mirror is timed on a small
 * probe of the first core file, and the fastest becomes the preferred mirror. Pending files then
 * run on a fixed four-thread pool gated by a semaphore; each worker resumes a .part file with a
 * Range request, checks its length and SHA-256, renames it into place and reports progress. A
 * shared cancel flag and a set of open connections let cancel() stop every worker at once.
 */
package ai.cyvidex.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** 模型下载: 多镜像竞速选出最快镜像 + 单镜像多线程并发, Range 续传, 逐文件长度与 sha256 校验, 按分层下载. */
final class ModelDownloader {

    /** 内置镜像: {URL 模板(仓库名, 文件路径), 显示名}. */
    private static final String[][] DEFAULT_MIRRORS = {
        {"https://huggingface.co/example-models/%s/resolve/main/%s", "HuggingFace"},
        {"https://modelscope.cn/models/example-models/%s/resolve/master/%s", "ModelScope"},
    };

    /** 镜像覆盖: 先找 filesDir/mirrors.txt, 没有再找 root 上级目录的 mirrors.txt.
     *  格式一行一条 "URL模板 显示名", # 开头为注释, 从上到下排列. 文件里有有效条目则完全替代内置镜像. */
    private static String[][] loadMirrors(File root, File filesDir) {
        // Any read or parse failure falls through to the built-in list, so a broken override file
        // never stops construction.
        try {
            File file = new File(filesDir, "mirrors.txt");
            // If root has no parent, the null parent makes the name resolve against the working
            // directory.
            if (!file.isFile()) file = new File(root.getParentFile(), "mirrors.txt");
            if (file.isFile()) {
                List<String[]> entries = new ArrayList<>();
                for (String ln : new String(Files.readAllBytes(file.toPath()),
                        StandardCharsets.UTF_8).split("\n")) {
                    ln = ln.trim();
                    if (ln.isEmpty() || ln.startsWith("#")) continue;
                    int sp = ln.lastIndexOf(' ');  // 按最后一个空格切: 左侧 URL 模板, 右侧显示名
                    // Lines without any space are dropped. Because the split is at the last space,
                    // a display name cannot contain spaces: "tmpl Fast Mirror" gives template
                    // "tmpl Fast" and name "Mirror".
                    if (sp > 0) entries.add(new String[]{ln.substring(0, sp), ln.substring(sp + 1)});
                }
                // An override file with no usable entries falls back to the built-in mirrors
                // instead of leaving the list empty.
                if (!entries.isEmpty()) return entries.toArray(new String[0][]);
            }
        } catch (Exception ignored) {}
        return DEFAULT_MIRRORS;
    }

    /**
     * Fixed at construction. Its length sets the number of manifest racers and the retry budget in
     * fetchOne.
     */
    private final String[][] mirrors;  // {模板, 显示名}
    /** 模型仓库名: 填入镜像 URL 模板的第一个 %s. */
    private static final String REPOSITORY = "zllm-minicpm5-2b-qnn-sm8635";
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * Also the base of the semaphore bound in downloadTier.
     */
    private static final int MIRROR_THREADS = 4;  // 下载线程数

    private final File root;
    /**
     * Set only by cancel() and checked by every loop; no method here clears it, so a canceled
     * instance stays canceled.
     */
    private final AtomicBoolean canceled = new AtomicBoolean(false);
    /** 当前在途连接(各线程各一条): cancel() 时全部直接断开, 不等 readTimeout. */
    private final Set<HttpURLConnection> connections = ConcurrentHashMap.newKeySet();

    /** 已就位且长度一致的文件数. */
    static int completedFiles(File root, JSONObject manifest, String tierFilter) {
        // Counts entries of the given tier (every tier when null) whose target exists with the
        // listed length. Hashes are not checked, and non-object entries or paths escaping root are
        // not counted.
        int n = 0;
        JSONArray files = manifest.optJSONArray("files");
        if (files == null) return 0;
        for (int i = 0; i < files.length(); ++i) {
            JSONObject f = files.optJSONObject(i);
            if (f == null) continue;
            if (tierFilter != null && !tierFilter.equals(f.optString("tier"))) continue;
            if (verify(root, f)) n++;
        }
        return n;
    }

    /** 待补分层: 名称与该层总字节数. */
    static final class Tier {
        final String name;
        final long bytes;
        Tier(String name, long bytes) { this.name = name; this.bytes = bytes; }
    }

    /** 按 voice → long-prefill-ar8 的顺序, 只报有缺失文件的分层. */
    static List<Tier> pendingTiers(File root, JSONObject manifest) {
        // Only these two tiers are ever reported. bytes sums every file in the tier, present or
        // not, so a tier missing one 10 MiB file out of 100 MiB still reports 100 MiB.
        List<Tier> out = new ArrayList<>();
        JSONArray files = manifest.optJSONArray("files");
        if (files == null) return out;
        for (String tier : new String[]{"voice", "long-prefill-ar8"}) {
            long bytes = 0;
            boolean pending = false;
            for (int i = 0; i < files.length(); ++i) {
                JSONObject f = files.optJSONObject(i);
                if (f == null || !tier.equals(f.optString("tier"))) continue;
                bytes += f.optLong("bytes");
                if (!verify(root, f)) pending = true;
            }
            if (pending) out.add(new Tier(tier, bytes));
        }
        return out;
    }

    /**
     * Called from pool worker threads after each finished file, possibly concurrently, and once
     * more from the caller at the end, so implementations must tolerate calls from several
     * threads.
     */
    interface Progress {
        /** bps = 近 ~1s 窗口的瞬时速率. */
        void onProgress(long bytesDone, long bytesTotal, int filesDone, int filesTotal, long bps);
    }

    /**
     * The mirror list is read once here; a mirrors.txt added later is not seen by this instance.
     */
    ModelDownloader(File root, File filesDir) {
        this.root = root;
        this.mirrors = loadMirrors(root, filesDir);
    }

    void cancel() {
        // The flag is set first so loops stop at their next check. Disconnecting open connections
        // unblocks threads stuck in reads, which then fail instead of waiting for the read
        // timeout.
        canceled.set(true);
        for (HttpURLConnection p : connections) p.disconnect();
    }

    /** 拉取 manifest(并发竞速: 各镜像同时拉, 谁先成功用谁). 返回解析后的 JSON. */
    JSONObject fetchManifest() throws Exception {
        // One-element arrays let the racer lambdas hand back results; each array is also its own
        // lock.
        final JSONObject[] got = new JSONObject[1];
        final Exception[] lastErr = new Exception[1];
        Thread[] racers = new Thread[mirrors.length];
        for (int i = 0; i < mirrors.length; ++i) {
            final int idx = i;
            racers[i] = new Thread(() -> {
                try {
                    // Reads a little over 1 MiB at most. The first racer to parse wins and later
                    // results are discarded; a JSON parse error counts as that mirror's failure.
                    byte[] data = downloadBytes(String.format(mirrors[idx][0], REPOSITORY, "manifest.json"), 1 << 20);
                    synchronized (got) {
                        if (got[0] == null) got[0] = new JSONObject(new String(data, StandardCharsets.UTF_8));
                    }
                } catch (Exception e) {
                    synchronized (lastErr) { if (lastErr[0] == null) lastErr[0] = e; }
                }
            });
            racers[i].start();
        }
        // Waits for all racers even after one has won, so the call lasts as long as the slowest
        // mirror or its timeouts.
        for (Thread t : racers) t.join();
        // An error is thrown only when no mirror produced a manifest, preferring the first
        // recorded failure.
        if (got[0] == null) throw lastErr[0] != null ? lastErr[0] : new IllegalStateException("manifest \u4e0b\u8f7d\u5931\u8d25");
        return got[0];
    }

    /** 竞速选镜像: 各镜像依次拉 core 层第一个文件(最多约 512KiB)测耗时, 返回最快可用镜像索引, 全失败为 -1. */
    int raceMirrors(JSONObject manifest) {
        // With no core file in the manifest, the probe falls back to manifest.json.
        String probePath = firstFileOfTier(manifest, "core");
        int best = -1;
        long bestTime = Long.MAX_VALUE;
        for (int i = 0; i < mirrors.length; ++i) {
            try {
                long start = System.nanoTime();
                // Mirrors are timed one after another, not in parallel. Reading stops once more
                // than 512 KiB is buffered, so small files are fetched whole and larger ones
                // partly.
                downloadBytes(String.format(mirrors[i][0], REPOSITORY, probePath), 512 << 10);
                long dt = System.nanoTime() - start;
                // Strictly less, so on a tie the earlier mirror stays; for timings of 1.2 s and
                // 0.8 s the second index is returned.
                if (dt < bestTime) { bestTime = dt; best = i; }
            } catch (Exception ignored) {}
        }
        return best;
    }

    /**
     * idx must be valid, for example a non-negative result of raceMirrors.
     */
    String mirrorName(int idx) { return mirrors[idx][1]; }

    /** 下载某分层(null=全部)的所有缺失/长度不符文件: 单镜像(竞速选出)、Range 续传、sha256 逐文件校验通过才 rename. */
    void downloadTier(JSONObject manifest, String tierFilter, Consumer<String> status, Progress progress)
            throws Exception {
        JSONArray files = manifest.optJSONArray("files");
        if (files == null) throw new IllegalStateException("manifest \u7f3a\u5c11 files");
        // 总量 = 该层所有文件字节和(已就位 + 待下), 不只是待下部分
        long total = 0, preDone = 0;
        int preFiles = 0;
        List<JSONObject> pending = new ArrayList<>();
        for (int i = 0; i < files.length(); ++i) {
            JSONObject f = files.optJSONObject(i);
            if (f == null) continue;
            if (tierFilter != null && !tierFilter.equals(f.optString("tier"))) continue;
            total += f.optLong("bytes");
            // Presence is judged by length alone, as in verify; files that already match are
            // counted as done and never re-hashed.
            if (verify(root, f)) { preDone += f.optLong("bytes"); preFiles++; }
            else pending.add(f);
        }
        // Returning before raceMirrors means a complete tier makes no network request and gets no
        // status or progress callback.
        if (pending.isEmpty()) return;  // 该层已全部就位

        final long totalBytes = total;
        // If every mirror fails the probe, the whole tier fails before any file starts.
        final int mirror = raceMirrors(manifest);
        if (mirror < 0) throw new IllegalStateException("\u4e24\u4e2a\u955c\u50cf\u90fd\u4e0d\u53ef\u7528");
        status.accept("\u955c\u50cf\uff1a" + mirrors[mirror][1] + " \u00b7 " + MIRROR_THREADS + " \u7ebf\u7a0b");
        AtomicLong byteDone = new AtomicLong(preDone);
        // 瞬时速率: byteRateWin 只累计当前 ~1s 窗口内的字节, 总量在 byteDone
        AtomicLong byteRateWin = new AtomicLong();
        AtomicLong rateStartNs = new AtomicLong(System.nanoTime());
        AtomicInteger doneFiles = new AtomicInteger(preFiles);
        // Example: 3 present plus 5 pending gives totalFiles 8 with doneFiles starting at 3, so
        // the first report shows 4/8.
        final int totalFiles = pending.size() + preFiles;
        AtomicReference<Throwable> firstErr = new AtomicReference<>();
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        // Core and maximum size both equal the thread count, and the unbounded queue never rejects
        // a task.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(
                MIRROR_THREADS, MIRROR_THREADS, 0, TimeUnit.SECONDS, queue);
        // 背压: 在途 + 排队任务最多 8 个, 不一次性为全部文件建 Runnable
        final Semaphore slots = new Semaphore(MIRROR_THREADS + 4);
        for (JSONObject f : pending) {
            if (canceled.get() || firstErr.get() != null) break;
            // Blocks the submitting thread while eight tasks are running or queued. Each task
            // releases its permit in finally, so a failed file also frees its slot.
            slots.acquire();
            // Checked again after acquire, because the wait may have spanned a cancel or a
            // failure; the permit is returned before leaving.
            if (canceled.get() || firstErr.get() != null) { slots.release(); break; }
            pool.execute(() -> {
                try {
                    fetchOne(f, mirror);
                    // Adds the file's manifest size, not the bytes actually read, and only after
                    // it passed verification; a file still in progress adds nothing.
                    byteDone.addAndGet(f.optLong("bytes"));
                    doneFiles.incrementAndGet();
                    // ~1s 窗口瞬时速率
                    long wb = byteRateWin.addAndGet(f.optLong("bytes"));
                    long ws = rateStartNs.get();
                    // Whole seconds by integer division. For example, 300 MiB over 2.4 s gives
                    // elapsed 2 and a reported 150 MiB/s; under one second, the raw window bytes
                    // are reported as the rate.
                    long elapsed = (System.nanoTime() - ws) / 1_000_000_000L;
                    if (elapsed >= 1) {
                        // Subtracting wb instead of zeroing keeps bytes another worker added
                        // between the two calls.
                        byteRateWin.addAndGet(-wb);
                        rateStartNs.set(System.nanoTime());
                        progress.onProgress(byteDone.get(), totalBytes, doneFiles.get(), totalFiles,
                                wb / Math.max(elapsed, 1));
                    } else {
                        progress.onProgress(byteDone.get(), totalBytes, doneFiles.get(), totalFiles, wb);
                    }
                } catch (Throwable t) {
                    // Only the first failure is kept. The submit loop stops feeding files, but
                    // tasks already queued still run.
                    firstErr.compareAndSet(null, t);
                } finally {
                    slots.release();
                }
            });
        }
        // shutdown lets queued tasks finish, and awaitTermination then blocks until every worker
        // is done.
        pool.shutdown();
        // 等待上限 7 天; 连接挂死由 connect/readTimeout 兜底
        pool.awaitTermination(7, TimeUnit.DAYS);
        // A worker failure takes precedence over cancellation; only its message is kept, or its
        // toString when it has none.
        if (firstErr.get() != null) throw new IllegalStateException(firstErr.get().getMessage() != null ? firstErr.get().getMessage() : String.valueOf(firstErr.get()));
        if (canceled.get()) throw new IllegalStateException("\u5df2\u53d6\u6d88");
        // 终态: 强制报一次 done==total
        progress.onProgress(totalBytes, totalBytes, totalFiles, totalFiles, 0);
    }

    /** 单文件: Range 续传 + sha256 校验 + rename 落位. 续传判定以本地 .part 长度为准. */
    private void fetchOne(JSONObject f, int preferMirror) throws Exception {
        // A missing path throws before any attempt, failing the file at once.
        String relPath = f.getString("path");
        // inside() rejects paths that resolve outside root, so the target and its .part both stay
        // under it.
        File target = inside(root, relPath);
        File part = inside(root, relPath + ".part");
        target.getParentFile().mkdirs();
        for (int attempt = 0; attempt < mirrors.length * 2; ++attempt) {  // 失败换镜像重试, 共 镜像数×2 次
            if (canceled.get()) throw new IllegalStateException("\u5df2\u53d6\u6d88");
            // With 2 mirrors and preferMirror 1, the four attempts use mirrors 1, 0, 1, 0.
            int mirrorIdx = (preferMirror + attempt) % mirrors.length;  // 从首选镜像开始轮换
            // A .part at or past the expected size cannot be resumed and is deleted: with 100
            // bytes expected, a 100-byte .part restarts from 0.
            boolean canResume = part.isFile() && part.length() < f.optLong("bytes");
            long existing = canResume ? part.length() : resetPart(part);
            String urlStr = String.format(mirrors[mirrorIdx][0], REPOSITORY, relPath);
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            try {
                if (existing > 0) conn.setRequestProperty("Range", "bytes=" + existing + "-");
                // Registered before getResponseCode connects, so cancel() can abort a connect or
                // read in progress.
                connections.add(conn);  // 登记为在途连接, cancel() 可直接断开
                int code = conn.getResponseCode();
                if (existing > 0 && code != HttpURLConnection.HTTP_PARTIAL) {
                    // 续传请求未得到 206: 删掉 .part, 下一轮从头
                    resetPart(part);
                    // continue still runs finally and uses up one attempt; the next attempt finds
                    // no .part and requests the whole file.
                    continue;
                }
                if (code != 200 && code != 206) throw new IllegalStateException("HTTP " + code);
                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(part, existing > 0)) {
                    byte[] buf = new byte[65536];
                    int n;
                    long got = existing;
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    // 续传时流内摘要不含已有部分, 校验改为对整个 .part 重算
                    while (!canceled.get() && (n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        md.update(buf, 0, n);
                        got += n;
                    }
                    if (canceled.get()) throw new IllegalStateException("\u5df2\u53d6\u6d88");
                    // A short body, such as a dropped connection, throws without deleting the
                    // .part, so the next attempt resumes from where it stopped.
                    if (got != f.optLong("bytes")) {
                        throw new IllegalStateException("\u957f\u5ea6\u4e0d\u7b26 " + got + "/" + f.optLong("bytes"));
                    }
                    // The hex is lowercase and compared case-sensitively, so the manifest hash
                    // must be lowercase hex.
                    String sha = existing == 0 ? hex(md.digest()) : fileSha256(part);
                    if (!sha.equals(f.getString("sha256"))) {
                        // 校验失败: 删掉 .part, 下一轮从头
                        resetPart(part);
                        throw new IllegalStateException("sha256 \u4e0d\u7b26\uff1a" + relPath);
                    }
                }
                // The final name appears only after the length and hash checks pass, which lets
                // verify() rely on length alone for files written here.
                if (!part.renameTo(target)) throw new IllegalStateException("\u65e0\u6cd5\u843d\u4f4d " + relPath);
                return;
            } catch (Exception e) {
                // Earlier failures are swallowed and the loop moves to the next mirror. A
                // swallowed cancel is rethrown by the check at the top of the next attempt.
                if (attempt == mirrors.length * 2 - 1) throw e;  // 最后一次尝试仍失败才抛出
            } finally {
                // The connection is unregistered before disconnecting, so cancel() does not act on
                // it again once the attempt is over.
                connections.remove(conn);
                conn.disconnect();
            }
        }
        // Reached when the last attempt ends through the non-206 continue path.
        throw new IllegalStateException("\u4e0b\u8f7d\u5931\u8d25\uff1a" + relPath);
    }

    /** 删除 .part, 返回续传起点 0. */
    private static long resetPart(File part) { part.delete(); return 0; }

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private static String hex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; ++i) {
            // Masking turns the signed byte into 0..255: byte -1 becomes 255 and yields "ff".
            int b = bytes[i] & 0xFF;
            out[i * 2] = HEX[b >>> 4];
            out[i * 2 + 1] = HEX[b & 0xF];
        }
        return new String(out);
    }

    /** 续传后对整个 .part 重算 sha256(1MiB 缓冲). */
    private static String fileSha256(File part) throws Exception {
        // Streams the whole file, so the cost grows with the file size even when only a little was
        // resumed.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(part.toPath())) {
            byte[] buf = new byte[1 << 20];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        return hex(md.digest());
    }

    /**
     * Returns false instead of throwing when the path escapes root or cannot be resolved, so bad
     * entries simply count as missing.
     */
    private static boolean verify(File root, JSONObject f) {
        File target;
        try {
            target = inside(root, f.optString("path"));
        } catch (Exception e) {
            return false;
        }
        return target.isFile() && target.length() == f.optLong("bytes");
    }

    /** 解析 root 下的相对路径, 结果必须位于 root 目录之内. */
    private static File inside(File root, String relPath) throws IOException {
        File file = new File(root, relPath);
        // Canonical forms resolve ".." and symbolic links before the prefix test, so "../x"
        // resolves outside root.
        Path base = root.getCanonicalFile().toPath();
        Path resolved = file.getCanonicalFile().toPath();
        // Path.startsWith compares whole name elements, so a sibling such as root-other fails. The
        // equals test rejects paths naming root itself, such as "" or ".".
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IllegalStateException("\u8def\u5f84\u65e0\u6548\uff1a" + relPath);
        }
        // Returns the non-canonical File built from root and relPath.
        return file;
    }

    private static String firstFileOfTier(JSONObject manifest, String tier) {
        JSONArray files = manifest.optJSONArray("files");
        // A null files array ends the loop at once, and a null tier matches the first object
        // entry.
        for (int i = 0; files != null && i < files.length(); ++i) {
            JSONObject f = files.optJSONObject(i);
            if (f != null && (tier == null || tier.equals(f.optString("tier")))) return f.optString("path");
        }
        return "manifest.json";
    }

    /** 小文件下载到内存(超过 max 字节即停): manifest/探针用. */
    private byte[] downloadBytes(String urlStr, int max) throws Exception {
        // No status check is made; getInputStream throws for error responses of 400 and above.
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        connections.add(conn);
        try (InputStream in = conn.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                // The limit is checked after each write, so the result can exceed max by up to one
                // buffer: with 512 KiB it holds at most 512 KiB plus 8 KiB.
                if (out.size() > max) break;
            }
            return out.toByteArray();
        } finally {
            conn.disconnect();
            connections.remove(conn);
        }
    }

    /**
     * Uses binary units with US formatting. Below 1 MiB it truncates to whole KiB: 1536 bytes
     * gives "1 KiB", and 1572864 gives "1.5 MiB".
     */
    static String human(long bytes) {
        if (bytes >= 1L << 30) return String.format(Locale.US, "%.2f GiB", bytes / 1073741824.0);
        if (bytes >= 1L << 20) return String.format(Locale.US, "%.1f MiB", bytes / 1048576.0);
        return String.format(Locale.US, "%d KiB", bytes >> 10);
    }
}
