/*
 * Reports the playing length of an audio or video file, in milliseconds as a decimal string, using
 * the JAVE Encoder's MultimediaInfo. The File overload checks that the file exists, then checks
 * its extension against two comma-separated whitelists before probing it. The FileItem overload
 * copies an upload into a uniquely named temp file, hands that file to the File overload, then
 * starts a background thread to delete it. An unsupported extension or a probe failure yields an
 * empty string instead of a duration.
 */
package com.bellerex.upload.utils.duration;

import com.bellerex.core.logger.LoggerBox;

import it.sauronsoftware.jave.Encoder;
import it.sauronsoftware.jave.EncoderException;
import it.sauronsoftware.jave.MultimediaInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.fileupload.FileItem;

/**
 * 读取媒体时长的辅助工具
 * <p>
 */
public class DurationUtil {

    /**
     * Throwing here also stops instantiation through reflection, so the class is used only through
     * its static methods.
     */
    private DurationUtil() {
        /**
         * 私有构造器
         */
        throw new IllegalStateException("Utility class");
    }

    /**
     * The lists are split on every call and matched exactly against the lowercased suffix, so
     * "MP4" matches but "mp4 " does not.
     */
    private static String videoSuffixArr = "wmv,asf,asx,rm,rmvb,mpg,mpeg,mpe,3gp,mov,mp4,m4v,avi,dat,mkv,flv,vob";
    private static String audioSuffixArr = "au,aiff,vqf,cd,ape,mp3,realaudio,wma,midi,wav";

    /**
     * 获取本地音视频文件时长
     *
     * @param file
     * @return 毫秒数的字符串，非音视频文件返回空串
     */
    public static String get(File file) {
        // A missing file is logged and thrown as an unchecked exception rather than reported as an
        // empty string.
        if (!file.exists()) {
            LoggerBox.EXCEPTION_LOGGER.record("文件不存在:" + file.getAbsolutePath());
            throw new RuntimeException("文件不存在:" + file.getAbsolutePath());
        }
        int lastIndexOf = file.getName().lastIndexOf('.');
        // Takes the text after the last dot, so "clip.MP4" gives "mp4" and "a.tar.gz" gives "gz".
        // A name without a dot gives "", which matches neither list.
        String suffix = lastIndexOf < 0 ? "" : file.getName().substring(lastIndexOf + 1).toLowerCase();
        try {
            if (Arrays.asList(videoSuffixArr.split(",")).contains(suffix) || Arrays.asList(audioSuffixArr.split(",")).contains(suffix)) {
                Encoder encoder = new Encoder();
                MultimediaInfo m = encoder.getInfo(file);
                String duration = Long.toString(m.getDuration());
                LoggerBox.DEBUG_LOGGER.info("获取音视频文件时长:" + duration);
                return duration;
            } else {
                LoggerBox.DEBUG_LOGGER.info(suffix + " 不是音视频文件格式!");
            }
        } catch (EncoderException e) {
            // An EncoderException from probing is only logged, so control falls through to the
            // empty-string return.
            LoggerBox.EXCEPTION_LOGGER.record("DurationUtil Encoder Exception", e);
        }
        return "";
    }

    /**
     * 传入一个fileItem 获取时长
     *
     * @param arg
     * @return 毫秒数的字符串，无法获取时返回空串
     */

    public static String get(Optional<FileItem> arg) {
        if (arg.isPresent()) {
            try {
                FileItem fileItem = arg.get();
                String name = fileItem.getName();
                int lastIndexOf = name.lastIndexOf('.');
                String suffix = lastIndexOf < 0 ? "" : name.substring(lastIndexOf + 1).toLowerCase();
                if (Arrays.asList(videoSuffixArr.split(",")).contains(suffix) || Arrays.asList(audioSuffixArr.split(",")).contains(suffix)) {
                    // A random UUID keeps concurrent uploads from colliding. The suffix is kept so
                    // the File overload passes the same extension check. The relative "temp/" path
                    // resolves against the process working directory.
                    File targetFile = new File("temp/" + UUID.randomUUID() + '.' + suffix);
                    if (!targetFile.getParentFile().exists()) targetFile.getParentFile().mkdirs();
                    try (InputStream is = fileItem.getInputStream()) {
                        // The stream is closed by try-with-resources even if the copy fails.
                        // REPLACE_EXISTING overwrites a file that already has the generated name.
                        Files.copy(is, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    // The temp file exists after the copy, so the File overload's existence check
                    // passes here.
                    String duration = get(targetFile);
                    String absolutePath = targetFile.getAbsolutePath();
                    /**
                     * 开启一个线程，专门负责删除临时文件
                     */
                    new UploadTempThread(absolutePath).start();
                    return duration;
                }
            } catch (IOException e) {
                // A read or copy failure is logged and falls through to the empty-string return.
                // An unlisted suffix skips the copy, so no temp file is created.
                LoggerBox.EXCEPTION_LOGGER.record("DurationUtil IO Exception", e);
            }
        }
        return "";
    }

}
