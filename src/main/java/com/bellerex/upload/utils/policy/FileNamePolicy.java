/*
 * Builds a File with a generated name in the same parent directory, keeping the original extension
 * including its dot. Nothing is renamed on disk; only the path object is created.
 */
package com.bellerex.upload.utils.policy;

import com.bellerex.core.logger.LoggerBox;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Random;
import java.util.UUID;

/**
 * 文件生成规则
 * <p>
 */
public class FileNamePolicy {
    public static File reName(File file, String plicyType) {
        String fileName = file.getName();
        // "a.jpg" gives ".jpg", and a name without a dot gives an empty suffix.
        String suffixName = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
        String newFileName;
        // "uuid" and "date" are matched ignoring case. Any other value, including a misspelt one,
        // falls back to System.nanoTime, and a null value throws NullPointerException.
        if (plicyType.equalsIgnoreCase("uuid")) {
            newFileName = UUID.randomUUID().toString() + suffixName;
        } else if (plicyType.equalsIgnoreCase("date")) {
            // Yields a 17-digit timestamp down to milliseconds followed by three random digits,
            // for a 20-digit name.
            String newName = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")) + random();
            newFileName = newName + suffixName;
        } else {
            newFileName = System.nanoTime() + suffixName;
        }
        return new File(file.getParentFile(), newFileName);
    }

    private static String random() {
        String ran = "";
        try {
            // getInstanceStrong may block while waiting for entropy on some platforms.
            Random random = SecureRandom.getInstanceStrong();
            for (int i = 0; i < 3; i++) {
                // Each digit is 0–9 and is appended as text, so leading zeros such as "042" are
                // kept.
                ran += random.nextInt(10);
            }
            return ran;
        } catch (NoSuchAlgorithmException e) {
            LoggerBox.EXCEPTION_LOGGER.record("获取3个随机数字出错", e);
            return null;
        }
    }
}
