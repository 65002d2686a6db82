/*
 * Exposes the native zllm_app library to Java. Initialization creates the KV cache directory, asks
 * ContextCapacity for a context configuration, passes it to native code and turns Java exceptions
 * into error text. query has a blocking form and a streaming form that forwards text pieces to a
 * sink.
 */
package ai.cyvidex.app;

import java.io.File;
import java.util.function.Consumer;

final class NativeBridge {

    static {
        // Runs on first access to the class; if loading fails, class initialization fails and no
        // call here can work.
        System.loadLibrary("zllm_app");
    }

    static String init(String modelDir, String predecodeLib, String kvCacheDir) {
        // A contextTokens of 0 is passed to ContextCapacity.select unchanged.
        return init(modelDir, predecodeLib, kvCacheDir, 0);
    }
    /** 由 ContextCapacity 按 contextTokens 选出上下文配置后初始化; 出错时返回错误文本. */
    static String init(String modelDir, String predecodeLib, String kvCacheDir, int contextTokens) {
        try {
            // The mkdirs result is ignored, so an already existing directory is fine.
            new File(kvCacheDir).mkdirs();
            String contextConfig = ContextCapacity.select(
                    new File(modelDir),
                    new File(kvCacheDir),
                    contextTokens);
            return initConfigured(modelDir, predecodeLib, kvCacheDir, contextConfig);
        } catch (Exception failure) {
            return "\u52a0\u8f7d\u5931\u8d25\uff1a" + failure.getMessage();
        }
    }
    private static native String initConfigured(
            String modelDir,
            String predecodeLib,
            String kvCacheDir,
            String contextConfig);
    static native void close();
    /** 非流式版: sink 传 null. */
    static String query(String question, String id, int maxTokens, int indexMode) {
        return query(question, id, maxTokens, indexMode, null);
    }
    /** 流式版: sink 接收生成的文本片段. */
    static native String query(String question, String id, int maxTokens, int indexMode,
                               Consumer<String> sink);

    private NativeBridge() {}

    static native void reset();
    static native void checkpoint();
    static native String state();
    static native int countTokens(String text);
    static native String detokenize(String tokens);
    static native String transcribe(String wavPath);
}
