/*
 * A background thread that deletes one file. It waits 500 ms, then calls delete while the file
 * still exists, sleeping 500 ms between tries. It gives up and logs after 100 attempts, roughly 50
 * seconds. If the first sleep is interrupted, the flag is restored, so the next sleep throws at
 * once and the loop stops after one attempt.
 */
package com.bellerex.upload.utils.duration;

import com.bellerex.core.logger.LoggerBox;

import java.io.File;

/**
 * 删除临时文件的线程，最多尝试删除100次
 * <p>
 */
class UploadTempThread extends Thread {
    private File file;

    public UploadTempThread(String filePath) {
        file = new File(filePath);
    }

    @Override
    public void run() {
        try {
            sleep(500);
        } catch (InterruptedException e) {
            LoggerBox.EXCEPTION_LOGGER.record("UploadTempThread 执行sleep出现异常!", e);
            Thread.currentThread().interrupt();
        }
        int index = 0;
        while (file.exists()) {
            file.delete();
            if (++index == 100) {
                LoggerBox.EXCEPTION_LOGGER.record("UploadTemp File 执行删除100次之后仍未删除掉临时文件(" + file.getName() + ")!");
                break;
            }
            try {
                sleep(500);
            } catch (InterruptedException e) {
                LoggerBox.EXCEPTION_LOGGER.record("UploadTempThread 执行sleep出现异常!", e);
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
}
