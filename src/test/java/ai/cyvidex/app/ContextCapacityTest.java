/*
 * Tests how ContextCapacity picks a context tier from contexts.json and how select resolves the
 * runner configuration. choose gets the folder, the parsed catalog, an amount of memory in bytes
 * and a requested tier, and returns the tier to load. select returns the configuration text to
 * use; a saved session keeps its earlier choice, and a memory refusal throws without rewriting
 * runner-selected.json.
 */
package ai.cyvidex.app;

import static ai.cyvidex.app.Fixtures.contexts;
import static ai.cyvidex.app.Fixtures.read;
import static ai.cyvidex.app.Fixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContextCapacityTest {
    private final File root = RuntimeEnvironment.getApplication().getFilesDir();

    @Test
    public void chooseTakesTheLargestTierThatFitsAndFallsBackTo4K() throws Exception {
        File dir = contexts(new File(root, "model"), "", 4096, 8192, 16384);
        JSONObject catalog = ContextCapacity.catalog(dir);
        long fits8K = ContextCapacity.requiredBytes(catalog, 8192);
        // With default memory fields, the 8K tier needs 4462739456 bytes, about 4.16 GiB.
        assertEquals(4462739456L, fits8K);
        assertEquals(8192, ContextCapacity.choose(dir, catalog, fits8K, 0));
        // Twice the 8K amount fits the requested 16384; with only the 8K amount, the 16384 request
        // drops to 4096 rather than 8192.
        assertEquals(16384, ContextCapacity.choose(dir, catalog, fits8K * 2, 16384));
        assertEquals(4096, ContextCapacity.choose(dir, catalog, fits8K, 16384));
        assertEquals(4096, ContextCapacity.choose(dir, catalog, 0, 0));
        // Zero bytes gives 4096, while one byte gives 0, no tier.
        assertEquals(0, ContextCapacity.choose(dir, catalog, 1, 0));
    }

    @Test
    public void selectKeepsTheSavedConfigurationAndWritesNothingWhenMemoryRefuses() throws Exception {
        File dir = new File(root, "model");
        File state = new File(root, "state");
        write(new File(dir, "runner.json"), "{\"decode_context_capacity\":4096}");
        String earlier = "{\"decode_context_capacity\":8192,\"decode_context_cache_dir\":\"ctx8192\"}";
        File selected = new File(state, "runner-selected.json");
        write(selected, earlier);
        write(new File(state, "session/state.json"), "{}");
        // A saved session keeps the earlier 8192 selection even though 4096 was asked for.
        assertEquals(earlier, ContextCapacity.select(dir, state, 4096));
        write(new File(dir, "contexts.json"), "{\"working_mb\":1000000000}");
        IllegalStateException refused = assertThrows(IllegalStateException.class,
            () -> ContextCapacity.select(dir, state, 0));
        assertEquals("可用内存不足以恢复此对话，请关闭其他应用后重试；对话已保留", refused.getMessage());
        assertEquals(earlier, read(selected));
    }
}
