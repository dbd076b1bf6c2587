/*
 * Builds a storage folder path from a policy code and a root path, and can create that folder on
 * disk.
 */
package com.bellerex.upload.utils.filePolicy;

import cn.hutool.core.io.FileUtil;

import com.bellerex.util.rule.generator.FolderNameGenerator;

import java.io.File;

/**
 * 根据规则生成文件夹
 * <p>
 */
public class FolderPolicy {

    public static File generateFolderByPolicy(String folderPolicy, String rootPath) {
        String path = generatePathByPolicy(folderPolicy, rootPath);
        // Hutool's FileUtil.mkdir creates any missing parent directories and returns the
        // directory.
        return FileUtil.mkdir(path);
    }

    public static String generatePathByPolicy(String folderPolicy, String rootPath) {

        String path = "";
        FolderNameGenerator generator = new FolderNameGenerator();
        generator.setRootPath(rootPath);
        // The code is trimmed first, so " 2 " matches "2", and folderPolicy must not be null. "1"
        // gives a year pattern, "2" year/month and "3" year/month/day, each joined with the
        // platform separator. Any other code returns rootPath unchanged.
        if (folderPolicy.trim().equals("1")) {
            generator.setPolicy("DateRule");
            path = generator.generateName("yyyy");
        } else if (folderPolicy.trim().equals("2")) {
            generator.setPolicy("DateRule");
            path = generator.generateName("yyyy" + File.separator + "MM");
        } else if (folderPolicy.trim().equals("3")) {
            generator.setPolicy("DateRule");
            path = generator.generateName("yyyy" + File.separator + "MM" + File.separator + "dd");
        } else {
            path = rootPath;
        }
        return path;
    }

}
