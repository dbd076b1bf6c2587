/*
 * Builds a folder path by appending the current time, formatted by a date pattern, to a root path.
 * Only the "DateRule" policy is supported.
 */
package com.bellerex.util.rule.generator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 文件夹名称生成器：根路径 + 分隔符 + 按规则生成的名称
 */
public class FolderNameGenerator {

    private String rootPath;

    private String policy;

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    /**
     * @param pattern 规则参数，DateRule 时为日期格式
     * @return 生成的文件夹路径
     */
    public String generateName(String pattern) {
        // Any other policy, including one that was never set, throws IllegalStateException.
        if (!"DateRule".equals(policy)) {
            throw new IllegalStateException("不支持的文件夹命名规则：" + policy);
        }
        // Root "upload" with pattern "yyyyMM" gives "upload", the platform separator, then six
        // digits.
        return rootPath + File.separator + new SimpleDateFormat(pattern).format(new Date());
    }
}
