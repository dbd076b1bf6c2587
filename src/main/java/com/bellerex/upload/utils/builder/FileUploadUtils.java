/*
 * Parses a multipart request with Commons FileUpload and stores the first acceptable file part by
 * the saveType field: on disk under the web root, in the database, on Minio or on OSS. Form fields
 * are gathered into a map first, then file parts are screened by the configured suffix whitelist,
 * the size limit and the request's own fileExt list before one is written and recorded through
 * AttachmentService. download reads a stored attachment back, and check tests that a disk file
 * exists. Both use the same 0 to 3 type codes that upload writes.
 */
package com.bellerex.upload.utils.builder;

import com.bellerex.core.logger.LoggerBox;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.upload.domain.Attachment;
import com.bellerex.upload.service.AttachmentService;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@RefreshScope
@Service
public class FileUploadUtils extends BaseService {
    @Autowired
    private AttachmentService attachmentService;
    @Autowired
    private MinioUtil minioUtil;
    @Autowired
    private AliyunOssUtil aliyunOssUtil;
    /** 不允许上传的文件名后缀 */
    public static final String PROPERTIES_NOTUPLOADSUFFIX = "upload_not_suffix";
    /** 允许上传的文件名后缀白名单，不区分大小写 */
    public static final String PROPERTIES_UPLOADSUFFIX_WHITELIST = "upload_suffix_whitelist";
    /** 最大允许上传的文件大小，单位字节 */
    public static final String PROPERTIES_UPLOADFILE_MAXSIZE = "upload_file_maxsize";
    /**
     * Defaults to empty, and a blank value turns off the suffix check in checkFileSuffix.
     */
    @Value("${upload_suffix_whitelist:}")
    private String uploadSuffixWhitelist;
    /**
     * Defaults to empty, and a blank value turns off the size check; any other value must parse as
     * a long byte count or checkFileSize throws NumberFormatException.
     */
    @Value("${upload_file_maxsize:}")
    private String uploadFileMaxsize;

    /**
     * 使用配置项里面指定的参数附件上传到固定位置<br>
     * 请求中的参数<br>
     * <b>saveType:表示保存文件类型，0:数据库，1：磁盘，2：Minio，3：OSS</b><br>
     * <b>folder:保存到磁盘时，folder表示在Web根目录下的子目录；保存到Minio或OSS服务器时，folder是对象名称的路径前缀，<br>
     * 例如：#{webRootPath}/upload/file,则返回的路径是/upload/file</b><br>
     * <b>plicyType:表示重命名策略</b><br>
     * <b>folderPolicy:自动创建文件夹策略</b><br>
     * <b>fileExt:允许上传的文件类型扩展名，不区分大小写，为空时不限制</b><br>
     * <b>durationFlag表示语音或视频类型的附件是否获取播放时长，不需要可以不传</b><br>
     * <b>duration表示播放时长，如果durationFlag为1且未传递该参数，则自动获取</b><br>
     * @param request 客户端请求，参数见方法说明
     * @return 返回文件实体信息
     * @throws Exception
     */
    @Transactional
    public Attachment upload(HttpServletRequest request) throws Exception {
        // All parsing, validation and storage happen in saveFiles; this public method only adds
        // the transaction boundary.
        return saveFiles(request);
    }

    /**
     * 取消文件上传，删除已上传但有错误的的文件。
     * @param dbids
     */
    @Transactional
    public void cancelFileUpload(String dbids) {
        // A null dbids throws NullPointerException, and an input such as "a,,b" passes an empty id
        // to delAttachment for the middle entry.
        String[] idArr = dbids.split(",");
        // 在循环执行中文件会自动删除
        Arrays.asList(idArr).stream().forEach((s) -> attachmentService.delAttachment(s));
    }

    /**
     * 保存文件
     * @param request 请求对象
     * @return 返回Attachment实体
     */
    @SuppressWarnings("unchecked")
    private Attachment saveFiles(HttpServletRequest request) throws Exception {

        // A size threshold of 1024 bytes keeps parts up to 1 KB in memory, and larger parts are
        // buffered in temporary files.
        DiskFileItemFactory factory = new DiskFileItemFactory();
        factory.setSizeThreshold(1024);
        ServletFileUpload sfu = new ServletFileUpload(factory);
        // The boolean result is discarded, so this line performs no check.
        ServletFileUpload.isMultipartContent(request);
        List<FileItem> fileItems = sfu.parseRequest(request);

        // Only form fields go into the map; a field name sent twice makes Collectors.toMap throw
        // IllegalStateException and fails the whole upload.
        Map<String, String> param = fileItems.stream().filter(item -> {
            return item.isFormField() && item.getFieldName() != null;
        }).collect(Collectors.toMap((s) -> {
            return s.getFieldName();
        }, (s) -> {
            return s.getString();
        }));
        // folder defaults to an empty string so the slash normalisation below cannot hit null; the
        // other parameters stay null when absent.
        String folder = StringUtils.defaultString(param.get("folder"));
        String plicyType = param.get("plicyType");
        String saveType = param.get("saveType");
        String folderPolicy = param.get("folderPolicy");
        String fileExt = param.get("fileExt");
        String durationFlag = param.get("durationFlag");
        String duration = param.get("duration");
        // 文件存储根路径
        String webRealPath = request.getSession().getServletContext().getRealPath("/").replaceAll("\\\\", "/");
        // 由于返回Web路径时需要截取文件在服务器中的路径，所以路径末尾不能有斜杠
        webRealPath = webRealPath.substring(0, webRealPath.length() - 1);
        Attachment att = null;
        // findFirst stops at the first matching part, so only file parts up to that one are
        // screened. A suffix or size failure throws and aborts the request instead of skipping the
        // part. Form fields always yield false.
        Optional<FileItem> itemOptional = fileItems.stream().filter(item -> {
            boolean formField = item.isFormField();
            if (!formField) {
                int index = -1;
                checkFileSuffix(item.getName());
                checkFileSize(item.getSize());
                // With no fileExt, index is set to 1 only as a value other than -1, meaning every
                // extension is accepted.
                if (StringUtils.isBlank(fileExt)) {
                    index = 1;
                } else {
                    // The extension is uppercased and matched against the uppercased, comma-split
                    // list, so fileExt "jpg, png" becomes [JPG, PNG] and "a.Png" gives index 1. A
                    // name without a dot yields null, which matches nothing.
                    String ext = item.getName().lastIndexOf(".") < 0 ? null : item.getName().substring(item.getName().lastIndexOf(".") + 1).toUpperCase();
                    // 将所有扩展名转换成大写，与逗号分隔的每一项比较
                    index = Arrays.asList(fileExt.toUpperCase().trim().split("\\s*,\\s*")).indexOf(ext);
                }
                // Parts with a blank name, such as an empty file input, are not chosen.
                return !item.isFormField() && StringUtils.isNotBlank(item.getName()) && index != -1;
            }
            return false;
        }).findFirst();
        // 文件夹路径，将反斜杠全部换成正斜杠
        folder = folder.replaceAll("\\\\", "/");
        // 如果folder没有以/开头，则进行处理
        folder = folder.startsWith("/") ? folder : "/" + folder;
        // After normalisation a folder of "upload\file" becomes "/upload/file". For disk storage
        // it is first checked so that it cannot leave the web root, and the disk target is the web
        // root followed by that folder.
        if ("1".equals(saveType)) {
            // 保存文件到磁盘上
            checkFolderInWebRoot(webRealPath, folder);
            att = saveFile2Disk(itemOptional, webRealPath + folder, plicyType, folder, folderPolicy, durationFlag, duration);
        } else if ("0".equals(saveType)) {
            // 保存文件到数据库上
            att = saveFile2DataBase(itemOptional, durationFlag, duration);
        } else if ("2".equals(saveType)) {
            // 保存文件到Minio服务器
            att = saveFile2Minio(itemOptional, plicyType, folder, folderPolicy, durationFlag, duration);
        } else if("3".equals(saveType)){
            // 保存文件到Oss服务器
            att = saveFile2Oss(itemOptional, plicyType, folder, folderPolicy, durationFlag, duration);
        } else {
            // A missing saveType also lands here, because it is null and matches none of the
            // codes.
            throw new RuntimeException("无效的保存类型，参数saveType。");
        }
        // Stays null when no file part passed the filter, whatever the storage type.
        return att;
    }

    /**
     * 重命名
     * @param file
     * @param savePath
     * @return 返回重命名以后的File
     */
    private File reName(File file, String savePath) {
        // Finds a free name in savePath by adding a counter in parentheses before the extension,
        // and returns the input file unchanged if it does not exist.
        String fileName = file.getName();
        // With no dot the whole name is the base and the suffix is empty.
        int dot = fileName.lastIndexOf('.') < 0 ? fileName.length() : fileName.lastIndexOf('.');
        String realName = fileName.substring(0, dot);
        String suffixName = fileName.substring(dot);
        int i = 1;
        while (file.exists()) {
            // Any earlier "(n)" is cut away before the next counter is added. With a.txt and
            // a(1).txt taken, the result is a(2).txt. A base that already had parentheses, such as
            // b(x).txt, loses them on the first pass and becomes b(1).txt.
            if (realName.contains("(") && realName.contains(")")) {
                realName = realName.substring(0, realName.lastIndexOf('('));
            }
            realName = realName + "(" + i + ")";
            file = new File(savePath + '/' + realName + suffixName);
            i++;
        }
        return file;
    }

    /**
     * 文件保存到磁盘上
     * @param itemOptional fileItem
     * @param webRealPath 文件保存的磁盘目录
     * @param plicyType 重命名策略
     * @param pathName 文件Web可访问路径，也就是存放在Web根目录之下的路径
     * @param folderPolicy 创建文件夹策略
     * @param durationFlag 带附件时长标识
     * @param duration 附件时长
     * @return 返回Attachment实体
     * @throws Exception
     */
    private Attachment saveFile2Disk(Optional<FileItem> itemOptional, String webRealPath, String plicyType, String pathName, String folderPolicy, String durationFlag, String duration) throws Exception {
        // Web根目录的长度，其后的部分即为Web可访问路径
        int rootLength = webRealPath.length() - pathName.length();
        // The folder policy may create and return a deeper directory, so the real target path and
        // its web path are recomputed from its absolute path.
        File filemk = FolderPolicy.generateFolderByPolicy(folderPolicy, webRealPath);
        webRealPath = filemk.getAbsolutePath().replaceAll("\\\\", "/");
        // rootLength is the length of the web root, so cutting it off leaves the web path. For
        // example, root "/srv/app" with pathName "/upload" gives 8, and a policy folder
        // "/srv/app/upload/sub" yields "/upload/sub".
        pathName = webRealPath.substring(rootLength);
        Attachment att = null;
        if (itemOptional.isPresent()) {
            FileItem item = itemOptional.get();
            // The naming policy runs first, and reName then makes the chosen name unique inside
            // the target directory.
            File newFile = FileNamePolicy.reName(new File(item.getName()), plicyType);
            String newName = newFile.getName();
            File file = new File(webRealPath + '/' + newName);
            file = reName(file, webRealPath);
            newName = file.getName();
            // The file is written before the duration is read, because DurationUtil measures the
            // written file.
            itemOptional.get().write(file);
            String realDuration = duration;
            if ("1".equals(durationFlag) && StringUtils.isBlank(duration)) {
                realDuration = DurationUtil.get(file);
            }
            // The size recorded is the length of the written file, and the original name is stored
            // without any client-side path.
            att = attachmentService.saveAttachment(getRealName(item.getName()), newName, pathName, file.length() + "", realDuration);
        }
        return att;
    }

    /**
     * 保存附件至数据库
     * @param itemOptional
     * @param durationFlag 带附件时长标识
     * @param duration 附件时长
     * @return 返回attachment对象
     * @throws Exception
     */
    private Attachment saveFile2DataBase(Optional<FileItem> itemOptional, String durationFlag, String duration) throws Exception {
        Attachment att = null;
        if (itemOptional.isPresent()) {
            // The database path writes no file, so the duration is taken from the upload item and
            // the bytes go to AttachmentService as a stream.
            String name = getRealName(itemOptional.get().getName());
            String realDuration = duration;
            if ("1".equals(durationFlag) && StringUtils.isBlank(duration)) {
                realDuration = DurationUtil.get(itemOptional);
            }
            att = attachmentService.saveAttachment(name, realDuration, itemOptional.get().getInputStream());
        }
        return att;
    }

    /**
     * 上传附件到Minio服务器
     * @param itemOptional file对象
     * @param plicyType 重命名策略
     * @param folder 文件夹路径
     * @param folderPolicy 自动创建文件夹策略
     * @param durationFlag 带附件时长标识
     * @param duration 附件时长
     * @return 返回Attachment实体
     * @throws Exception
     */
    @Transactional
    public Attachment saveFile2Minio(Optional<FileItem> itemOptional, String plicyType, String folder, String folderPolicy, String durationFlag, String duration) throws Exception {
        Attachment att = null;
        if (itemOptional.isPresent()) {
            FileItem item = itemOptional.get();
            String originName = item.getName();
            File file = new File(originName);
            LoggerBox.DEBUG_LOGGER.info("文件原名称:"+originName);
            // 计算文件夹地址
            String folderPath = folder + FolderPolicy.generatePathByPolicy(folderPolicy, "");
            // folder always starts with "/" after saveFiles, so folderPath does too.
            LoggerBox.DEBUG_LOGGER.info("文件夹路径:{}",folderPath);
            // 对上传的文件进行重命名
            File newFile = FileNamePolicy.reName(file, plicyType);
            String reName = newFile.getName();
            // 对象名称
            String objectName = folderPath.substring(1) + "/" + reName;
            LoggerBox.DEBUG_LOGGER.info("对象名称：{}",objectName);
            String realDuration = duration;
            if ("1".equals(durationFlag) && StringUtils.isBlank(duration)) {
                realDuration = DurationUtil.get(itemOptional);
            }
            // 服务器存储
            String bucketName = minioUtil.getBucketName();
            long size = item.getSize();
            // The attachment record is saved before the bytes are sent, with the size taken from
            // the upload item rather than from the stored object.
            att = attachmentService.saveAttachment2Minio(getRealName(originName), reName, bucketName, objectName, String.valueOf(size), realDuration);
            // 上传至Minio服务器
            minioUtil.upload(item.getInputStream(), objectName, size, item.getContentType());
        }
        return att;
    }

    /**
     * 校验文件夹位于Web根目录之下
     * @param webRealPath Web根目录
     * @param folder 子目录
     */
    private void checkFolderInWebRoot(String webRealPath, String folder) {
        // normalize resolves ".." segments, so with root /srv/app a folder of "/../etc" resolves
        // to /srv/etc, which fails the prefix test and is rejected.
        Path base = Paths.get(webRealPath).toAbsolutePath().normalize();
        Path target = Paths.get(webRealPath + folder).toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            throw new RuntimeException("无效的文件夹路径，参数folder。");
        }
    }

    /**
     * Keeps only the text after the last slash or backslash, so a client path "C:\docs\a.txt"
     * yields "a.txt".
     */
    private String getRealName(String name) {
        name = name.replaceAll("\\\\", "/");
        if (name.lastIndexOf("/") != -1) {
            name = name.substring(name.lastIndexOf("/") + 1, name.length());
        }
        return name;
    }

    /**
     * 文件下载
     * 
     * @param attachId 附件主键
     * @param response
     * @param request
     */
    public void download(String attachId, HttpServletResponse response, HttpServletRequest request) {
        response.setCharacterEncoding("utf-8");
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        String webpath = request.getSession().getServletContext().getRealPath("/");
        // A missing record leaves at null, and the first use of it inside the try throws an
        // exception that is logged and rethrown as RuntimeException.
        Attachment at = baseDao.get(Attachment.class, attachId);
        try {
            long fileLength = Long.valueOf(at.getSize());
            response.setContentType("application/octet-stream;");
            // The name is encoded as GBK bytes and read back as ISO8859-1, so each byte passes
            // one-to-one into the header value.
            String fileName = new String(at.getAttachName().getBytes("GBK"), "ISO8859-1");
            response.setHeader("Content-disposition", "attachment; filename=" + fileName);
            response.setHeader("Content-Length", String.valueOf(fileLength));
            // The attachType codes match the saveType codes used when storing. For disk files the
            // stored fileName is joined to the web root path.
            if ("0".equals(at.getAttachType())) {
                bis = new BufferedInputStream(new ByteArrayInputStream(at.getBlobEntity().getAttachContent()));
            } else if ("1".equals(at.getAttachType())) {
                bis = new BufferedInputStream(new FileInputStream(webpath + "/" + at.getFileName()));
            } else if ("2".equals(at.getAttachType())) {
                bis = new BufferedInputStream(minioUtil.download(at.getBucketName(), at.getFileName()));
            } else if("3".equals(at.getAttachType())){
                bis = new BufferedInputStream(aliyunOssUtil.download(at.getBucketName(), at.getFileName()));
            }
            bos = new BufferedOutputStream(response.getOutputStream());
            byte[] buff = new byte[2048];
            int bytesRead;
            // An unknown attachType leaves bis null, so the headers are sent with an empty body.
            if (bis != null) {
                while ((bytesRead = bis.read(buff)) > 0) {
                    bos.write(buff, 0, bytesRead);
                }
            }
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("文件下载出错", e);
            throw new RuntimeException(e);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    // 不需要处理
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    // 不需要处理
                }
            }
            // The OSS client is shut down after every OSS download, including failed ones.
            if(at != null && "3".equals(at.getAttachType()) && aliyunOssUtil.getOssClient()!=null){
                aliyunOssUtil.getOssClient().shutdown();
            }
        }
    }

    /**
     * 为了附件预览界面的播放错误检测使用
     * @param id 附件记录的id
     * @param webPath Web根路径
     * @return 如果附件存在返回true 不存在返回false
     */
    public boolean check(String id, String webPath) {
        // Only disk attachments are checked for presence; all other types return true. A missing
        // record causes a NullPointerException.
        Attachment at = baseDao.get(Attachment.class, id);
        boolean res = true;
        if ("1".equals(at.getAttachType())) {
            res = Files.exists(Paths.get(webPath + "/" + at.getFileName()));
        }
        return res;
    }

    /**
     * checkFileSuffix reads the whitelist through this getter, so a value given to the setter
     * takes effect on the next upload.
     */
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

    /**
     * 文件后缀验证
     * @param name
     */
    private void checkFileSuffix(final String name) {
        // The comparison ignores case, and the rejection message lists the whole whitelist rather
        // than the refused extension.
        String suffixWhitelist = getUploadSuffixWhitelist();
        if (StringUtils.isNotBlank(suffixWhitelist)) {
            suffixWhitelist = suffixWhitelist.toLowerCase();
            String lowerName = name.toLowerCase();
            String ext = lowerName.lastIndexOf(".") < 0 ? null : lowerName.substring(lowerName.lastIndexOf(".") + 1);
            // Whitelist "JPG, png" splits to [jpg, png], so "Photo.PNG" passes. A name without a
            // dot gives null and is rejected whenever a whitelist is set.
            if (!Arrays.asList(suffixWhitelist.trim().split("\\s*,\\s*")).contains(ext)) {
                throw new RuntimeException("无法上传的文件类型：" + suffixWhitelist);
            }
        }
    }
    
    /**
     * Compares the part size reported by FileUpload, in bytes, with the configured maximum. With a
     * maximum of 1048576, a 2000000-byte file throws and the whole upload fails.
     */
    private void checkFileSize(final long fileSize){
        String maxSize = this.getUploadFileMaxsize();
        if(StringUtils.isNotBlank(maxSize)){
            long maxSizeLng = Long.valueOf(maxSize);
            if(fileSize>maxSizeLng){
                throw new RuntimeException("文件超出最大文件大小："+maxSize);
            }
        }
    }
    
    /**
     * 文件保存到OSS上
     * @param itemOptional file对象
     * @param plicyType 重命名策略
     * @param folder 文件夹路径
     * @param folderPolicy 自动创建文件夹策略
     * @param durationFlag 带附件时长标识
     * @param duration 附件时长
     * @return 返回Attachment实体
     * @throws Exception
     */
    @Transactional
    public Attachment saveFile2Oss(Optional<FileItem> itemOptional, String plicyType, String folder, String folderPolicy, String durationFlag, String duration) throws Exception {
        // Follows the same naming, object-key and duration steps as saveFile2Minio, but uses the
        // OSS bucket and uploads without a size or content type.
        Attachment att = null;
        if (itemOptional.isPresent()) {
            FileItem item = itemOptional.get();
            String originName = item.getName();
            File file = new File(originName);
            LoggerBox.DEBUG_LOGGER.info("文件原名称:"+originName);
            String folderPath = folder + FolderPolicy.generatePathByPolicy(folderPolicy, "");
            LoggerBox.DEBUG_LOGGER.info("文件夹路径:{}",folderPath);
            // 对上传的文件进行重命名
            File newFile = FileNamePolicy.reName(file, plicyType);
            String reName = newFile.getName();
            // 对象名称
            String objectName = folderPath.substring(1) + "/" + reName;
            LoggerBox.DEBUG_LOGGER.info("对象名称：{}",objectName);
            String realDuration = duration;
            if ("1".equals(durationFlag) && StringUtils.isBlank(duration)) {
                realDuration = DurationUtil.get(itemOptional);
            }
            // 服务器存储
            String bucketName = aliyunOssUtil.getBucketName();
            long size = item.getSize();
            // The record is saved before the upload, using the item size and the object key that
            // starts without a slash.
            att = attachmentService.saveAttachment2Oss(getRealName(originName), reName, bucketName, objectName, String.valueOf(size), realDuration);
            // 上传至OSS服务器
            aliyunOssUtil.upload(item.getInputStream(), objectName);
        }
        return att;
    }
}
