/*
 * Tests ChatStore, which keeps each extra chat in a folder under chats named by a lower-case UUID.
 * select must reject a folder outside chats, an upper-case id and a path ending in .., and leave
 * the current chat at the files root. list orders chats newest first, and title takes the first
 * user message, cut at 28 code points.
 */
package ai.cyvidex.app;

import static ai.cyvidex.app.Fixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File root = context.getFilesDir();

    @Test
    public void selectRefusesFoldersOutsideChatsAndNonCanonicalIds() throws Exception {
        ChatStore store = new ChatStore(context);
        String id = UUID.randomUUID().toString();
        // Each of the three folders exists, so the refusal comes from the location or the id form
        // and not from a missing folder.
        for (File bad : new File[] {new File(root, id), new File(root, "chats/" + id.toUpperCase()),
                new File(root, "chats/" + id + "/..")}) {
            bad.mkdirs();
            assertThrows(IOException.class, () -> store.select(bad));
        }
        assertEquals(root, store.current());
    }

    @Test
    public void listIsNewestFirstAndTitlesAreCutAt28CodePoints() throws Exception {
        ChatStore store = new ChatStore(context);
        File older = store.create();
        File newer = store.create();
        String emoji = "😀".repeat(30);
        File saved = new File(older, "conversation.json");
        write(saved, "{\"turns\":[{\"role\":\"assistant\",\"text\":\"嗨\"},{\"role\":\"user\",\"text\":\"" + emoji + "\"}]}");
        // Backdating the older chat's file by a minute makes the newest-first order deterministic.
        saved.setLastModified(newer.lastModified() - 60_000);
        assertEquals(Arrays.asList(newer, older), store.list());
        // Thirty emoji are 60 UTF-16 chars; the cut counts code points, so 28 emoji remain plus an
        // ellipsis, and the assistant turn before the user's is skipped.
        assertEquals("😀".repeat(28) + "…", ChatStore.title(older));
        // A chat without a saved conversation gets the default title.
        assertEquals("新对话", ChatStore.title(newer));
    }
}
