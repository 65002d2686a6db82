/*
 * Records 16 kHz mono microphone audio on a background thread into a raw PCM file, then reports
 * either the file or an error through a callback. start launches the thread, which reads until
 * stop clears the recording flag or 30 seconds are captured. The two volatile flags are the only
 * state shared between the caller and that thread. The callback runs on the recording thread.
 */
package ai.cyvidex.app;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BiConsumer;

final class VoiceInput {
    private static final int SAMPLE_RATE = 16000;
    // Upper bound of one recording: 30 seconds at 16 kHz.
    private static final int MAX_SAMPLES = 480000;

    /**
     * Starts true, so a stop that comes before the thread reaches the loop still ends it with zero
     * reads.
     */
    private volatile boolean recording = true;
    private volatile boolean cancelled;

    /**
     * completed receives the file and null on success, or null and a message on failure, or null
     * for both when cancelled. In the last two cases the file is deleted first.
     */
    void start(File output, BiConsumer<File, String> completed) {
        new Thread(() -> {
            AudioRecord recorder = null;
            String error = null;
            int frames = 0;
            double sum = 0;

            try {
                int minimum = AudioRecord.getMinBufferSize(
                        SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                if (minimum <= 0) {
                    throw new IllegalStateException("设备不支持 16kHz 单声道录音");
                }
                recorder = new AudioRecord(
                        MediaRecorder.AudioSource.VOICE_RECOGNITION,
                        SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(minimum, 4096));
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IllegalStateException("麦克风初始化失败");
                }
                recorder.startRecording();
                if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IllegalStateException("麦克风未开始录音");
                }

                // Raw little-endian 16-bit PCM samples.
                try (FileOutputStream file = new FileOutputStream(output)) {
                    // 640 samples is 40 ms at 16 kHz. Capping each read at MAX_SAMPLES - frames
                    // keeps frames from passing the limit.
                    short[] shorts = new short[640];
                    byte[] bytes = new byte[shorts.length * 2];
                    while (recording && frames < MAX_SAMPLES) {
                        int count = recorder.read(
                                shorts, 0, Math.min(shorts.length, MAX_SAMPLES - frames),
                                AudioRecord.READ_BLOCKING);
                        if (count <= 0) {
                            throw new IllegalStateException("读取麦克风失败: " + count);
                        }
                        for (int i = 0; i < count; i++) {
                            // Low byte first, so a sample of 0x1234 is written as 0x34, 0x12.
                            bytes[i * 2] = (byte) shorts[i];
                            bytes[i * 2 + 1] = (byte) (shorts[i] >> 8);
                            // The sum of squares feeds the RMS check after the loop.
                            sum += (double) shorts[i] * shorts[i];
                        }
                        file.write(bytes, 0, count * 2);
                        frames += count;
                    }
                }

                // Reject recordings shorter than 0.2 s or with a very low RMS level.
                if (!cancelled && frames < 3200) {
                    // Cancelled recordings skip both checks, so no error is raised for them.
                    error = "录音太短，请按住麦克风说话";
                } else if (!cancelled && Math.sqrt(sum / Math.max(1, frames)) < 20.0) {
                    // For example, 3200 samples of amplitude 10 give an RMS of 10, which is below
                    // 20 and is rejected.
                    error = "没有听清，请靠近麦克风再试";
                }
            } catch (Exception exception) {
                error = "录音失败：" + exception.getMessage();
            } finally {
                if (recorder != null) {
                    // Stops only if recording actually began, since startRecording may have
                    // failed; release runs for any constructed recorder.
                    if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        recorder.stop();
                    }
                    recorder.release();
                }
            }

            // Also marks the recording finished when the loop ended on the sample limit or an
            // exception.
            recording = false;
            if (cancelled || error != null) {
                output.delete();
            }
            // Cancellation overrides any error, so the message is passed on only when not
            // cancelled.
            completed.accept(cancelled || error != null ? null : output, cancelled ? null : error);
        }, "zllm-microphone").start();
    }

    void stop(boolean cancel) {
        // OR-ing makes a cancel sticky, so a later stop(false) cannot undo it.
        cancelled |= cancel;
        recording = false;
    }
}
