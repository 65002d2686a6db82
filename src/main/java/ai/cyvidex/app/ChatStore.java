/*
 * Tracks several conversations on disk. The app files directory itself is the "legacy"
 * conversation, and each directory under chats named by a canonical UUID is another, each holding
 * its conversation.json. The active one is remembered by id in shared preferences. current falls
 * back to the legacy root whenever that id is not a UUID or its directory is gone. list and title
 * read only the files, so they work for conversations that are not selected.
 */
package ai.cyvidex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatStore {
    private final File root;
    private final File conversations;
    private final SharedPreferences selection;

    ChatStore(Context context) throws IOException {
        root = context.getFilesDir();
        conversations = new File(root, "chats");
        if (!conversations.isDirectory() && !conversations.mkdirs()) {
            throw new IOException("无法创建对话目录");
        }
        selection = context.getSharedPreferences("chat_selection", Context.MODE_PRIVATE);
    }

    File current() {
        // The default "legacy" is not a UUID, so it also resolves to the root.
        String selected = selection.getString("active", "legacy");
        if (!validId(selected)) {
            return root;
        }
        File directory = new File(conversations, selected);
        return directory.isDirectory() ? directory : root;
    }

    File create() throws IOException {
        File directory = new File(conversations, UUID.randomUUID().toString());
        // mkdir fails if the directory already exists, so a colliding UUID is reported rather than
        // reused.
        if (!directory.mkdir()) {
            throw new IOException("无法创建新对话");
        }
        select(directory);
        return directory;
    }

    void select(File directory) throws IOException {
        String id = directory.equals(root) ? "legacy" : directory.getName();
        // Non-root directories must be existing, direct children of chats with a UUID name, so a
        // stored selection always resolves back through current.
        if (!directory.equals(root)
            && (!conversations.equals(directory.getParentFile())
                || !validId(id) || !directory.isDirectory())) {
            throw new IOException("对话目录无效");
        }
        // commit writes synchronously and reports failure, which becomes an exception.
        if (!selection.edit().putString("active", id).commit()) {
            throw new IOException("无法保存当前对话");
        }
    }

    ArrayList<File> list() {
        ArrayList<File> result = new ArrayList<>();
        // The root is listed only when it holds a conversation or is selected, so an unused legacy
        // slot stays hidden.
        if (new File(root, "conversation.json").exists() || current().equals(root)) {
            result.add(root);
        }
        File[] children = conversations.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && validId(child.getName())) {
                    result.add(child);
                }
            }
        }
        // Sorts newest first, by conversation.json time or, without one, the directory's own time.
        result.sort((first, second) -> Long.compare(updated(second), updated(first)));
        return result;
    }

    static long updated(File directory) {
        File conversation = new File(directory, "conversation.json");
        return conversation.exists() ? conversation.lastModified() : directory.lastModified();
    }

    static String title(File directory) {
        File file = new File(directory, "conversation.json");
        if (!file.exists()) {
            return "新对话";
        }
        try {
            JSONObject data = new JSONObject(new String(
                new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
            JSONArray turns = data.getJSONArray("turns");
            for (int i = 0; i < turns.length(); i++) {
                JSONObject turn = turns.getJSONObject(i);
                if (turn.getString("role").equals("user")) {
                    String text = turn.getString("text").replace('\n', ' ').trim();
                    // The cut is at 28 code points, not chars, so surrogate pairs stay whole.
                    return text.codePointCount(0, text.length()) > 28
                        ? text.substring(0, text.offsetByCodePoints(0, 28)) + "…" : text;
                }
            }
            return "新对话";
        } catch (Exception ignored) {
            return "对话记录暂时无法读取";
        }
    }

    private static boolean validId(String value) {
        try {
            // The round trip rejects forms UUID.fromString accepts but does not print back, such
            // as upper-case hex.
            return UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }
}
