/*
 * Takes multipart uploads, checks each file's extension and first four bytes, then stores it in
 * one of four places chosen by the saveType parameter: the database (0), a directory under the
 * working directory (1), MinIO (2) or Aliyun OSS (3). Each store records an Attachment through
 * AttachmentService. Downloads look up the attachment as JSON in the Redis hash "uploadFile" and
 * stream it back from the store matching its attachType, which uses the same codes. The two
 * configuration fields feed the suffix and size checks.
 */
package com.bellerex.upload.utils.builder;

import com.alibaba.fastjson.JSON;
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.upload.domain.Attachment;
import com.bellerex.upload.service.AttachBlobEntityService;
import com.bellerex.upload.service.AttachmentService;
import com.bellerex.upload.utils.Constant;
import com.bellerex.upload.utils.aliyun.AliyunOssUtil;
import com.bellerex.upload.utils.duration.DurationUtil;
import com.bellerex.upload.utils.filePolicy.FolderPolicy;
import com.bellerex.upload.utils.minio.MinioUtil;
import com.bellerex.upload.utils.policy.FileNamePolicy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * 用于上传附件用户
 */
@RefreshScope
@Service
public class FileUploadUtils {

    @Autowired
    private AttachmentService attachmentService;
    @Autowired
    private MinioUtil minioUtil;
    @Autowired
    private AliyunOssUtil aliyunOssUtil;
    @Autowired
    private AttachBlobEntityService attachBlobEntityService;

    /**
     * Comma-separated list of allowed extensions; blank, the default, turns off the check in
     * checkFileSuffix.
     */
    @Value("${upload_suffix_whitelist:}")
    private String uploadSuffixWhitelist;
    /**
     * Maximum size in bytes as text, parsed in checkFileSize; blank turns the limit off.
     */
    @Value("${upload_file_maxsize:}")
    private String uploadFileMaxsize;

    /**
     * Holds the Redis hash "uploadFile", keyed by attachment id, whose values are Attachment
     * objects serialized as JSON.
     */
    @Resource(name = "redisTemplate")
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * 文件上传
     *
     * @param request
     * @return
     * @throws Exception
     */

    @Transactional
    public Attachment upload(HttpServletRequest request) throws Exception {
        // Returns only the Attachment of the last field saveFiles handled, or null when there were
        // no files or all were empty.
        return saveFiles(request);
    }

    /**
     * 表单直接提交时，用以将此次表单中已上传的附件删除
     *
     * @param dbids 此次表单已上传的附件的ID集
     */
    @Transactional
    public void cancelFileUpload(String dbids) {
        // Ids are not trimmed, so "a, b" passes " b"; an empty string still yields one empty id.
        String[] idArr = dbids.split(",");
        Arrays.asList(idArr).stream().forEach(s -> attachmentService.delAttachment(s));
    }


    /**
     * 保存批量文件（通用方法）
     *
     * @param request
     * @throws Exception
     */
    private Attachment saveFiles(HttpServletRequest request) throws Exception {

        // A request that is not multipart fails here with a ClassCastException.
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;

        // A missing folder becomes "" and later "/", which is the storage root.
        String folder = StringUtils.defaultString(multipartRequest.getParameter("folder"));//存储文件夹路径，未传时为存储根目录
        String plicyType = multipartRequest.getParameter("plicyType");//文件名称是否重命名
        String saveType = multipartRequest.getParameter("saveType");//保存方式,0:数据库,1:服务器文件夹,2:minio,3:阿里云OSS
        String folderPolicy = multipartRequest.getParameter("folderPolicy");//文件夹策略
        String fileExt = multipartRequest.getParameter("fileExt");//文件扩展名，未使用
        String durationFlag = multipartRequest.getParameter("durationFlag");//是否生成视频时长，0:否，1:是
        String duration = multipartRequest.getParameter("duration");//视频时长
        MultiValueMap<String, MultipartFile> multiFileMap = multipartRequest.getMultiFileMap();


        // Base directory for disk storage. For example, "/srv/app" has no trailing slash and
        // becomes "/srv/app/static/"; a path already ending in "/" gets no "static" suffix.
        String path = System.getProperty("user.dir");
        if (path.startsWith("jar:")) {
            String temp = path.split(".jar")[0];
            path = temp.substring(0, temp.lastIndexOf("/"));
        }
        if (!path.endsWith("/")) {
            path = path + "/static/";
        }

        // Drops everything up to and including "file:", so a URL-style prefix leaves a plain
        // filesystem path.
        int findex = path.indexOf("file:");
        if (findex >= 0) {
            path = path.substring(findex + 5);
        }
        File dir = new File(path);
        // The base must exist before isInsideBase can compare canonical paths against it.
        if (!dir.exists()) { // dir不存在的情况
            dir.mkdirs();
        }

        // Backslashes become slashes and a leading slash is added, so path + folder always joins
        // with a separator. For example, "img\a" becomes "/img/a".
        folder = folder.replaceAll("\\\\", "/");
        folder = folder.startsWith("/") ? folder : ("/" + folder);

        Attachment att = null;
        // Only the first file under each field name is read; further files sharing a name are
        // ignored.
        Iterator<String> MultipartFileIterator = multiFileMap.keySet().iterator();
        while (MultipartFileIterator.hasNext()) {
            String key = MultipartFileIterator.next();
            MultipartFile firstMultipartFile = multiFileMap.getFirst(key);
            try {
                // getFileHeader closes the stream it is given, so each store step below opens its
                // own stream or transfers the file itself.
                checkFileHeader(firstMultipartFile.getInputStream(),firstMultipartFile.getOriginalFilename());
                LoggerBox.DEBUG_LOGGER.info("上传文件名称: " + firstMultipartFile.getOriginalFilename() + ", 上传文件类型:" + firstMultipartFile.getContentType());
                if ("1".equals(saveType)) {
                    // Only disk mode checks containment, because only there does folder become a
                    // real path; a folder such as "/../x" resolves outside the base and is
                    // rejected.
                    if (!isInsideBase(dir, new File(path + folder))) {
                        throw new RuntimeException("无效的文件夹路径，参数folder。");
                    }
                    LoggerBox.DEBUG_LOGGER.info("文件保存路径为：" + path);
                    att = saveFile2Disk(firstMultipartFile, path + folder, plicyType, folder, folderPolicy, durationFlag, duration);
                } else if ("0".equals(saveType)) {
                    att = saveFile2DataBase(firstMultipartFile, durationFlag, duration);
                } else if ("2".equals(saveType)) {
                    att = saveFile2Minio(firstMultipartFile, plicyType, folder, folderPolicy, durationFlag, duration);
                } else if ("3".equals(saveType)) {
                    att = saveFile2Oss(firstMultipartFile, plicyType, folder, folderPolicy, durationFlag, duration);
                } else {
                    throw new RuntimeException("无效的保存类型，参数saveType。");
                }
            } catch (IOException e) {
                LoggerBox.EXCEPTION_LOGGER.record("文件流读取异常", e);
                throw e;
            }
        }
        return att;
    }


    /**
     * 判断目标路径是否位于基础目录之内
     */
    private boolean isInsideBase(File base, File target) throws IOException {
        // Canonical paths resolve ".." and symbolic links before comparing. The separator is
        // appended so that base "/a/static" does not accept "/a/static2".
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }


    /**
     * 文件重名处理方法
     *
     * @param file
     * @param savePath
     * @return
     */
    private File reName(File file, String savePath) {
        // Finds a free name by adding "(i)" until no file exists. For example, if "a.txt" exists
        // it tries "a(1).txt", then cuts at the last "(" and tries "a(2).txt".
        String fileName = file.getName();
        // A name without a dot gets an empty suffix, so the counter goes at the end.
        int dot = fileName.lastIndexOf('.') < 0 ? fileName.length() : fileName.lastIndexOf('.');
        String realName = fileName.substring(0, dot);
        String suffixName = fileName.substring(dot);
        for (int i = 1; file.exists(); i++) {
            // A base name that already holds parentheses loses them on the first pass: "x(y).txt"
            // becomes "x(1).txt".
            if (realName.contains("(") && realName.contains(")")) {
                realName = realName.substring(0, realName.lastIndexOf('('));
            }
            realName = realName + "(" + i + ")";
            file = new File(savePath + "/" + realName + suffixName);
        }
        return file;
    }


    /**
     * save file form disk
     *
     * @param multipartFile
     * @param webRealPath
     * @return
     */

    private Attachment saveFile2Disk(MultipartFile multipartFile, String webRealPath, String plicyType, String pathName, String folderPolicy, String durationFlag, String duration) throws Exception {
        // 存储根目录的长度，其后的部分即为文件的保存路径
        int rootLength = new File(webRealPath.substring(0, webRealPath.length() - pathName.length())).getAbsolutePath().length();
        // rootLength is the length of the absolute storage root, which is webRealPath without its
        // folder part. For "/srv/app/static//img" with pathName "/img", the root
        // "/srv/app/static/" normalizes to "/srv/app/static", length 15, so a policy folder
        // "/srv/app/static/img/sub" gives pathName "/img/sub".
        File filemk = FolderPolicy.generateFolderByPolicy(folderPolicy, webRealPath);
        // Slashes are unified so the substring offset and the "/" joins below agree on every
        // platform.
        webRealPath = filemk.getAbsolutePath().replaceAll("\\\\", "/");
        pathName = webRealPath.substring(rootLength);
        Attachment att = null;
        if (!multipartFile.isEmpty()) {
            LoggerBox.DEBUG_LOGGER.info("[getOriginalFilename]-文件原名称:" + multipartFile.getOriginalFilename());
            // FileNamePolicy chooses the stored name from plicyType; only the resulting name is
            // used here.
            File newFile = FileNamePolicy.reName(new File(multipartFile.getOriginalFilename()), plicyType);

            String newName = newFile.getName();
            File file = new File(webRealPath + "/" + newName);
            // Avoids overwriting a file already in the target directory.
            file = reName(file, webRealPath);
            newName = file.getName();
            multipartFile.transferTo(file);
            String realDuration = duration;
            // Duration is measured from the saved file only when it is requested and the client
            // sent none.
            if ("1".equals(durationFlag) && StringUtils.isBlank(duration)) {
                realDuration = DurationUtil.get(file);
            }

            // Size is the length of the written file as text; pathName is relative to the storage
            // root.
            att = attachmentService.saveAttachment(getRealName(multipartFile.getOriginalFilename()), newName, pathName, file.length() + "", realDuration);
        }
        return att;
    }


    /**
     * save file from database
     *
     * @param multipartFile
     * @return 返回附件信息
     */
    private Attachment saveFile2DataBase(MultipartFile multipartFile, String durationFlag, String duration) throws Exception {
        Attachment att = null;
        if (!multipartFile.isEmpty()) {
            String name = getRealName(multipartFile.getOriginalFilename());
            String realDuration = duration;
            if ("1".equals(durationFlag) && StringUtils.isBlank(duration)) {
                // These casts assume the Commons FileUpload multipart resolver; the duration is
                // read from the upload's temporary store location.
                CommonsMultipartFile cf = (CommonsMultipartFile) multipartFile;
                DiskFileItem fi = (DiskFileItem) cf.getFileItem();
                realDuration = DurationUtil.get(fi.getStoreLocation());
            }

            // The content is handed to the service as a stream for database storage.
            att = attachmentService.saveAttachment(name, realDuration, multipartFile.getInputStream());
        }
        return att;
    }

    /**
     * save file from Minio
     */
    @Transactional
    public Attachment saveFile2Minio(MultipartFile multipartFile, String plicyType, String folder, String folderPolicy, String durationFlag, String duration) throws Exception {
        Attachment att = null;
        if (!multipartFile.isEmpty()) {
            LoggerBox.DEBUG_LOGGER.info("文件原名称:" + multipartFile.getOriginalFilename());
            // The policy path is appended to the normalized folder, which starts with "/".
            String folderPath = folder + FolderPolicy.generatePathByPolicy(folderPolicy, "");
            LoggerBox.DEBUG_LOGGER.info("文件夹路径:{}", folderPath);
            File newFile = FileNamePolicy.reName(new File(multipartFile.getOriginalFilename()), plicyType);
            String reName = newFile.getName();
            // Removes the leading slash of the folder path. For example, folder "/img" with an
            // empty policy path and name "a.jpg" gives object key "img/a.jpg".
            String objectName = folderPath.substring(1) + "/" + reName;
            LoggerBox.DEBUG_LOGGER.info("对象名称：{}", objectName);

            String realDuration = duration;
            if ("1".equals(durationFlag) && StringUtils.isBlank(duration)) {
                CommonsMultipartFile cf = (CommonsMultipartFile) multipartFile;
                DiskFileItem fi = (DiskFileItem) cf.getFileItem();
                realDuration = DurationUtil.get(fi.getStoreLocation());
            }

            String bucketName = minioUtil.getBucketName();
            long size = multipartFile.getSize();
            // The attachment record is written before the object is sent to MinIO.
            att = attachmentService.saveAttachment2Minio(getRealName(multipartFile.getOriginalFilename()), reName, bucketName, objectName, String.valueOf(size), realDuration);
            minioUtil.upload(multipartFile.getInputStream(), objectName, size, multipartFile.getContentType());
        }
        return att;
    }

    /**
     * Strips any client-side directory for both separator styles. For example, "C:\dir\a.png"
     * becomes "a.png", and a bare name is unchanged.
     */
    private String getRealName(String name) {
        name = name.replaceAll("\\\\", "/");
        if (name.lastIndexOf("/") != -1) {
            name = name.substring(name.lastIndexOf("/") + 1, name.length());
        }
        return name;
    }


    /**
     * Streams an attachment back to the client. The store it reads from is chosen by attachType:
     * database blob, disk file, MinIO object or OSS object.
     */
    public void download(String attachId, HttpServletResponse response, HttpServletRequest request) {

        response.setCharacterEncoding("utf-8");

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        // Disk files are resolved against the servlet context's real path.
        String webpath = request.getSession().getServletContext().getRealPath("/");

        // Metadata comes only from Redis; the JSON is parsed into an Attachment.
        String json = (String) redisTemplate.opsForHash().get("uploadFile", attachId);
        Attachment at = JSON.parseObject(json, Attachment.class);
        try {
            long fileLength = Long.valueOf(at.getFilesize()); // 文件大小
            // 设置响应头和下载保存的文件名
            response.setContentType("application/octet-stream;");
            // The name is encoded as GBK bytes and reread as ISO-8859-1, so the header carries
            // those GBK bytes one-to-one.
            String fileName = new String((at.getAttachName()).getBytes("GBK"), "ISO8859-1");
            response.setHeader("Content-disposition", "attachment; filename=" + fileName);
            response.setHeader("Content-Length", String.valueOf(fileLength));
            // The attachType codes match saveType in saveFiles.
            if ("0".equals(at.getAttachType())) {// 数据库存储
                bis = new BufferedInputStream(new ByteArrayInputStream(attachBlobEntityService.getById(at.getBlobEntityId()).getAttachContent()));
            } else if ("1".equals(at.getAttachType())) {
                bis = new BufferedInputStream(new FileInputStream(webpath + "/" + at.getFileName()));
            } else if ("2".equals(at.getAttachType())) {
                bis = new BufferedInputStream(minioUtil.download(at.getBucketName(), at.getFileName()));
            } else if ("3".equals(at.getAttachType())) {
                bis = new BufferedInputStream(aliyunOssUtil.download(at.getBucketName(), at.getFileName()));
            }
            bos = new BufferedOutputStream(response.getOutputStream());
            byte[] buff = new byte[2048]; // 相当于我们的缓存
            int bytesRead;
            // An unmatched attachType leaves bis null, so only headers are sent.
            if (bis != null) {
                while ((bytesRead = bis.read(buff)) > 0) {
                    bos.write(buff, 0, bytesRead);
                }
            }
        } catch (final Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("文件下载出错", e);
            // Checked failures are logged and rethrown unchecked.
            throw new RuntimeException(e);
        } finally {
            if (bis != null) try {
                bis.close();
            } catch (IOException e) {
                LoggerBox.EXCEPTION_LOGGER.record("文件下载执行异常", e);
            }
            if (bos != null) try {
                bos.close();
            } catch (IOException e) {
                LoggerBox.EXCEPTION_LOGGER.record("文件下载执行异常", e);
            }
            // The OSS client is shut down after every OSS download, whether it succeeded or
            // failed.
            if (at != null && "3".equals(at.getAttachType())) {
                if (aliyunOssUtil.getOssClient() != null)
                    aliyunOssUtil.getOssClient().shutdown();
            }
        }
    }


    /**
     * Only disk attachments (type "1") are checked for existence; any other type reports true.
     */
    public boolean check(String id, String webPath) {

        String json = (String) redisTemplate.opsForHash().get("uploadFile", id);
        Attachment at = JSON.parseObject(json, Attachment.class);
        boolean res = true;
        if ("1".equals(at.getAttachType())) {
            res = Files.exists(Paths.get(webPath + "/" + at.getFileName()));
        }
        return res;
    }


    public String getUploadSuffixWhitelist() {
        return uploadSuffixWhitelist;
    }

    public void setUploadSuffixWhitelist(String uploadSuffixWhitelist) {
        this.uploadSuffixWhitelist = uploadSuffixWhitelist;
    }

    public String getUploadFileMaxsize() {
        return uploadFileMaxsize;
    }

    public void setUploadFileMaxsize(String uploadFileMaxsize) {
        this.uploadFileMaxsize = uploadFileMaxsize;
    }

    private void checkFileSuffix(String name) {
        String suffixWhitelist = getUploadSuffixWhitelist(); // 允许上传的类型
        if (StringUtils.isNotBlank(suffixWhitelist)) {
            suffixWhitelist = suffixWhitelist.toLowerCase();
            name = name.toLowerCase();
            // The extension is the text after the last dot, lower-cased; a name without a dot
            // gives null, which no list entry matches.
            String ext = name.lastIndexOf(".") < 0 ? null : name.substring(name.lastIndexOf(".") + 1);
            // The split drops spaces around commas. For example, whitelist "JPG, png" becomes
            // ["jpg","png"], so "photo.PNG" passes.
            if (!Arrays.asList(suffixWhitelist.trim().split("\\s*,\\s*")).contains(ext))
                throw new RuntimeException("无法上传的文件类型：" + suffixWhitelist);
        }
    }

    private void checkFileSize(long fileSize) {
        String maxSize = getUploadFileMaxsize();
        if (StringUtils.isNotBlank(maxSize)) {
            // A maxSize value that is not numeric makes Long.valueOf throw NumberFormatException.
            long maxSizeLng = Long.valueOf(maxSize);
            if (fileSize > maxSizeLng)
                throw new RuntimeException("文件超出最大文件大小：" + maxSize);
        }
    }

    /**
     * save file from Oss
     */
    @Transactional
    public Attachment saveFile2Oss(MultipartFile multipartFile, String plicyType, String folder, String folderPolicy, String durationFlag, String duration) throws Exception {
        Attachment att = null;
        if (!multipartFile.isEmpty()) {
            LoggerBox.DEBUG_LOGGER.info("文件原名称:" + multipartFile.getOriginalFilename());
            // Builds the folder path and object key the same way as saveFile2Minio.
            String folderPath = folder + FolderPolicy.generatePathByPolicy(folderPolicy, "");
            LoggerBox.DEBUG_LOGGER.info("文件夹路径:{}", folderPath);
            File newFile = FileNamePolicy.reName(new File(multipartFile.getOriginalFilename()), plicyType);
            String reName = newFile.getName();
            String objectName = folderPath.substring(1) + "/" + reName;
            LoggerBox.DEBUG_LOGGER.info("对象名称：{}", objectName);

            String realDuration = duration;
            if ("1".equals(durationFlag) && StringUtils.isBlank(duration)) {
                CommonsMultipartFile cf = (CommonsMultipartFile) multipartFile;
                DiskFileItem fi = (DiskFileItem) cf.getFileItem();
                realDuration = DurationUtil.get(fi.getStoreLocation());
            }

            String bucketName = aliyunOssUtil.getBucketName();
            long size = multipartFile.getSize();
            // As with MinIO, the record is saved before the upload.
            att = attachmentService.saveAttachment2Oss(getRealName(multipartFile.getOriginalFilename()), reName, bucketName, objectName, String.valueOf(size), realDuration);
            // Unlike the MinIO upload, no size or content type is passed.
            aliyunOssUtil.upload(multipartFile.getInputStream(), objectName);
        }
        return att;
    }


    /**
     * 根据文件流获取文件的类型
     *
     * @param is
     * @param filename
     */
    public void checkFileHeader(InputStream is, String filename) {
        // The suffix is checked first, so a rejected extension never reaches the header read.
        checkFileSuffix(filename);
        String fileTypeCode = getFileHeader(is);
        LoggerBox.DEBUG_LOGGER.info("{}  {} ", filename, fileTypeCode);

        // The hex header is looked up in Constant.fileTypeCode; an unlisted code, or the null
        // returned when the read failed, is rejected.
        if (Constant.fileTypeCode.get(fileTypeCode) == null) {
            throw new RuntimeException("您上传的文件类型有误！！请重新上传！！");
        }
    }

    /**
     * 根据文件流获取文件前四位字节码
     *
     * @param is
     * @return
     */
    public String getFileHeader(InputStream is) {

        String value = null;
        try {
            byte[] b = new byte[4];

            // The return value of read is ignored: a file shorter than four bytes leaves zero
            // bytes at the end of the array, and these show up as "00" in the hex.
            is.read(b, 0, b.length);
            value = bytesToHexString(b);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("获取上传文件的头信息异常！", e);
        } finally {
            // The stream is closed here in every case, which is why callers must not reuse it.
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e1) {
                    LoggerBox.EXCEPTION_LOGGER.record("获取上传文件的头信息异常！", e1);
                }
            }
        }
        return value;
    }

    /**
     * 将字节码转换成字符码
     *
     * @param src
     * @return
     */
    private String bytesToHexString(byte[] src) {

        StringBuilder builder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking gives the unsigned value 0–255, so a negative byte such as -1 becomes "FF"
            // and not a sign-extended int.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v).toUpperCase();
            // Single-digit values are padded, so the bytes {0x0A, 0xFF} give "0AFF", two
            // characters per byte.
            if (hv.length() < 2) {
                builder.append(0);
            }
            builder.append(hv);
        }

        return builder.toString();
    }


}
