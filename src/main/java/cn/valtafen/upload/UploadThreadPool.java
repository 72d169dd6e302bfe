/*
 * A lazily created process-wide holder of a one-thread executor, so Runnables passed to execute()
 * run one at a time in submission order. An absent or shut-down executor is replaced on the next
 * call.
 */
package cn.valtafen.upload;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadThreadPool {

    private static UploadThreadPool pool;
    private ExecutorService executorService;

    public static UploadThreadPool get() {
        if (pool == null) {
            pool = new UploadThreadPool();
        }
        return pool;
    }

    public void execute(Runnable command) {
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newFixedThreadPool(1);
        }
        executorService.execute(command);
    }

}
