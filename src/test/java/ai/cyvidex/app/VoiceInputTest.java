/*
 * Checks that VoiceInput writes recorded samples to a raw PCM file and calls back once when
 * recording ends. The source fills every read at once with alternating 0x1234 and -2, so the
 * recording runs until the 30-second cap. The test waits on a latch for the callback, expects a
 * null message, and checks the file's length and byte order.
 */
package ai.cyvidex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class VoiceInputTest {
    @Test
    public void samplesAreWrittenLittleEndianUpTo30Seconds() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (i % 2 == 0 ? 0x1234 : -2);
                }
                return size;
            }
        });
        File pcm = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice.pcm");
        CountDownLatch done = new CountDownLatch(1);
        // Starts as unset, so a callback that passes null can be told apart from no callback at
        // all.
        String[] error = {"unset"};
        new VoiceInput().start(pcm, (file, message) -> {
            error[0] = message;
            done.countDown();
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertEquals(null, error[0]);
        byte[] bytes = Files.readAllBytes(pcm.toPath());
        // 30 s × 16000 samples per second × 2 bytes = 960000.
        assertEquals(960000, bytes.length);
        // Little-endian order: 0x1234 is written as 34 12, and -2 as FE FF.
        assertArrayEquals(new byte[] {0x34, 0x12, (byte) 0xFE, (byte) 0xFF}, Arrays.copyOf(bytes, 4));
    }
}
