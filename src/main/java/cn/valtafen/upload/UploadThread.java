/*
 * A thread that sleeps 100 seconds per step for 100 steps, logging the step, the thread name and
 * the current time after each step; interrupts are logged and the loop carries on.
 */
package cn.valtafen.upload;

import android.util.Log;

public class UploadThread extends Thread {

    private String fpdId;

    public UploadThread(String fpdId) {
        this.fpdId = fpdId;
    }

    @Override
    public void run() {
        for (int i = 0; i < 100; i++) {
            try {
                Thread.sleep(100000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d("TEST", i + " " + getName() + System.currentTimeMillis());
        }
    }
}
