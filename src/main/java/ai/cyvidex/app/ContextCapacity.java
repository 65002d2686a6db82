/*
 * Chooses the decode context capacity for the native runner and writes the resulting runner
 * config. Tiers are tried against contexts.json: a tier needs a verified variant whose graph files
 * all exist and, when free memory can be read, enough memory for its working set plus key-value
 * cache. When saved key-value state exists, the earlier selection is reused instead of re-chosen,
 * keeping the capacity that state was built with. Either way, the final capacity is checked
 * against free memory before runner-selected.json is written atomically.
 */
package ai.cyvidex.app;

import android.util.AtomicFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContextCapacity {
    private static final long MIB = 1024L * 1024L;
    static final int[] TIERS = {
        4096, 8192, 16384, 32768, 65536, 131072
    };

    /**
     * MemAvailable is given in kB. A result of 0 means it could not be read, and callers treat 0
     * as unknown.
     */
    static long availableBytes() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemAvailable:")) {
                    String[] parts = line.trim().split("\\s+");
                    return Long.parseLong(parts[1]) * 1024L;
                }
            }
        } catch (Exception ignored) {
        }
        return 0L;
    }

    static JSONObject catalog(File manifestDirectory) throws Exception {
        File file = new File(manifestDirectory, "contexts.json");
        return file.isFile()
            ? new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8))
            : new JSONObject();
    }

    /**
     * The defaults give 3584 MiB plus 86016 bytes per token; for 32768 tokens that is 3758096384 +
     * 2818572288 = 6576668672 bytes. The long factor keeps the product from overflowing int.
     */
    static long requiredBytes(JSONObject catalog, int capacity) {
        return (catalog.optLong("working_mb", 2560) + catalog.optLong("reserve_mb", 1024)) * MIB
            + capacity * catalog.optLong("kv_bytes_per_token", 86_016);
    }

    /**
     * Returns the first variant whose capacity matches exactly, or null.
     */
    static JSONObject variant(JSONObject catalog, int capacity) {
        JSONArray variants = catalog.optJSONArray("variants");
        if (variants != null) {
            for (int i = 0; i < variants.length(); i++) {
                JSONObject variant = variants.optJSONObject(i);
                if (variant != null && variant.optInt("capacity") == capacity) {
                    return variant;
                }
            }
        }
        return null;
    }

    static boolean graphsReady(File manifestDirectory, JSONObject variant) {
        // A relative directory is resolved against the manifest directory. The variant counts only
        // if it is verified and its head graph and all 42 layer graphs exist.
        if (variant == null || !variant.optBoolean("verified")) {
            return false;
        }
        String value = variant.optString("directory");
        File directory = value.startsWith("/") ? new File(value) : new File(manifestDirectory, value);
        if (!new File(directory, "decode_head.bin").isFile()) {
            return false;
        }
        for (int layer = 0; layer < 42; layer++) {
            if (!new File(directory, "decode_layer_" + layer + ".bin").isFile()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tiers ascend and each passing tier overwrites selected, so the largest passing one wins.
     * requested 0 means automatic, capped by auto_max_capacity; otherwise only the exact requested
     * tier qualifies. With unknown memory only the smallest tier is allowed.
     */
    static int choose(File manifestDirectory, JSONObject catalog, long available, int requested) {
        int selected = 0;
        for (int tier : TIERS) {
            boolean manuallyRequested = requested != 0 && tier == requested;
            boolean automaticWithinLimit = requested == 0
                && tier <= catalog.optInt("auto_max_capacity", 131072);
            if ((manuallyRequested || automaticWithinLimit)
                && graphsReady(manifestDirectory, variant(catalog, tier))
                && (available == 0L
                    ? tier == TIERS[0]
                    : requiredBytes(catalog, tier) <= available)) {
                selected = tier;
            }
        }
        // A manual request that cannot be met falls back to the smallest tier if it passes the
        // same checks; 0 is returned if nothing fits.
        if (selected == 0 && requested != 0) {
            int base = TIERS[0];
            if (graphsReady(manifestDirectory, variant(catalog, base))
                && (available == 0L
                    ? base == TIERS[0]
                    : requiredBytes(catalog, base) <= available)) {
                selected = base;
            }
        }
        return selected;
    }

    static String select(File manifestDirectory, File stateDirectory, int requested)
        throws Exception {
        String defaultJson = new String(new AtomicFile(
            new File(manifestDirectory, "runner.json")).readFully(), StandardCharsets.UTF_8);
        File selectedFile = new File(stateDirectory, "runner-selected.json");
        final boolean hasKvState = new File(stateDirectory, "session/state.json").isFile();
        JSONObject catalog = catalog(manifestDirectory);
        String json;
        // Saved KV state keeps the prior config, or the default if none was written.
        if (hasKvState) {
            json = selectedFile.isFile()
                ? new String(new AtomicFile(selectedFile).readFully(), StandardCharsets.UTF_8)
                : defaultJson;
        } else {
            int selected = choose(manifestDirectory, catalog, availableBytes(), requested);
            // With an empty catalog, 0 is accepted and the default config is used unchanged.
            if (selected == 0 && catalog.length() != 0) {
                throw new IllegalStateException(requested == 0
                    ? "可用内存不足，请关闭其他应用后重试"
                    : "所选上下文暂不可用，请选择自动或较小档位");
            }
            JSONObject config = new JSONObject(defaultJson);
            // The variant's cache directory and sharing settings are copied in only when the
            // chosen tier differs from the default's capacity.
            if (selected != 0 && selected != config.getInt("decode_context_capacity")) {
                config.put("decode_context_capacity", selected);
                String cacheDirectory = variant(catalog, selected).getString("directory");
                config.put("decode_context_cache_dir", cacheDirectory.startsWith("/")
                    ? cacheDirectory : new File(manifestDirectory, cacheDirectory).getAbsolutePath());
                config.put("share_spill_fill",
                    variant(catalog, selected).optBoolean("share_spill_fill"));
                config.put("shared_kv_layers",
                    variant(catalog, selected).optInt("shared_kv_layers", 42));
                config.put("dspark_cache_dir",
                    variant(catalog, selected).optString("dspark_cache_dir", ""));
                json = config.toString();
            } else {
                json = defaultJson;
            }
        }
        JSONObject selected = new JSONObject(json);
        long available = availableBytes();
        // This check runs on both paths, so resuming a saved session also fails early when memory
        // has dropped.
        if (available != 0L && available < requiredBytes(catalog, selected.getInt("decode_context_capacity"))) {
            throw new IllegalStateException("可用内存不足以恢复此对话，请关闭其他应用后重试；对话已保留");
        }
        AtomicFile file = new AtomicFile(selectedFile);
        FileOutputStream output = file.startWrite();
        try {
            output.write(json.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception error) {
            file.failWrite(output);
            throw error;
        }
        return json;
    }
}
