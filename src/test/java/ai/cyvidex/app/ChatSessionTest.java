/*
 * Exercises ChatSession directly against the shadowed NativeBridge. Before each test the engine is
 * initialised on a model installed under the files directory, and each session is built on that
 * directory with a callback that receives status lines. The checks cover four cases: an unknown
 * saved version is refused without being rewritten, an over-long prompt is refused before anything
 * is saved, a summary cut short leaves the saved conversation intact, and history that does not
 * fit is summarised in slices.
 */
package ai.cyvidex.app;

import static ai.cyvidex.app.Fixtures.install;
import static ai.cyvidex.app.Fixtures.read;
import static ai.cyvidex.app.Fixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatSessionTest {
    private final File chat = RuntimeEnvironment.getApplication().getFilesDir();
    private final File saved = new File(chat, "conversation.json");

    @Before
    public void loadEngine() throws Exception {
        File model = install(new File(chat, "model"));
        // The session tests rely on a loaded engine, so init must report ready with the 4096
        // capacity from runner.json.
        assertEquals("ready", NativeBridge.init(model.getPath(), "", new File(chat, "inference").getPath()));
    }

    @Test
    public void unsupportedVersionLeavesTheFileUntouched() throws Exception {
        String future = "{\"version\":2,\"turns\":[]}";
        write(saved, future);
        assertThrows(IllegalStateException.class, () -> new ChatSession(chat, line -> { }));
        assertEquals(future, read(saved));
    }

    @Test
    public void promptOverCapacityIsRefused() throws Exception {
        ChatSession session = new ChatSession(chat, line -> { });
        // One token per code point makes this 4064 tokens against a 4096 capacity; the session
        // refuses it and conversation.json is never created.
        assertThrows(IllegalStateException.class, () -> session.query("字".repeat(4064), null));
        assertFalse(saved.exists());
    }

    @Test
    public void interruptedBriefNeverReplacesTheConversation() throws Exception {
        ChatSession session = new ChatSession(chat, line -> {
            // The summary of about 700 tokens streams for roughly 700 ms, so closing the engine
            // 100 ms after the 正在整理 status cuts it short.
            if (line.startsWith("正在整理")) {
                new Thread(() -> {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                    NativeBridge.close();
                }).start();
            }
        });
        session.query("甲".repeat(700), null);
        session.query("乙".repeat(700), null);
        String before = read(saved);
        IllegalStateException failed = assertThrows(IllegalStateException.class,
            () -> session.query("丙".repeat(700), null));
        assertTrue(failed.getMessage(), failed.getMessage().endsWith("[生成中断]"));
        // The failed compaction must leave the file exactly as it was after the second exchange.
        assertEquals(before, read(saved));
    }

    @Test
    public void historyIsSummarisedInSlicesWhenTheInstructionDoesNotFit() throws Exception {
        ChatSession session = new ChatSession(chat, line -> { });
        for (String part : new String[] {"甲", "乙", "丙"}) {
            session.query(part.repeat(500), null);
        }
        // Three exchanges of 500 characters are summarised in slices before the fourth message is
        // answered.
        assertEquals("收到：" + "丁".repeat(500), session.query("丁".repeat(500), null));
        JSONObject data = new JSONObject(read(saved));
        // The stand-in answers the last line it is given: here the end of the last slice.
        assertTrue(data.getString("brief").startsWith("收到：丙丙"));
        // The brief covers all six earlier turns in one compaction.
        assertEquals(6, data.getInt("brief_turn_count"));
        assertEquals(1, data.getInt("compactions"));
    }
}
