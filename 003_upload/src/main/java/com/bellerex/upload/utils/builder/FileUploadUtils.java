/*
 * Accepts multipart upload requests, checks every file part, picks one file part and stores it in
 * one of four back ends (a database blob through AttachmentService, a folder under the working
 * directory, a MinIO bucket or an Aliyun OSS bucket), recording it as an Attachment. upload calls
 * saveFiles, which parses the request, runs header, suffix and size checks, reads the form fields
 * and dispatches on saveType to one saveFile2* method. download and check read attachment metadata
 * as JSON from the Redis hash "uploadFile" and act on its attachType, which uses the same codes
 * "0" to "3" as saveType. The suffix whitelist and size limit come from configuration, and the
 * bean is refresh-scoped.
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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Refresh scope lets refreshed values of upload_suffix_whitelist and upload_file_maxsize reach a
 * new bean instance without a restart.
 */
@RefreshScope
@Service
public class FileUploadUtils
{
    /**
     * 注入attachmentService
     */
    @Autowired
    private AttachmentService attachmentService;
    /**
     * Supplies the bucket name for new objects and streams objects back for attachType "2"
     * downloads.
     */
    @Autowired
    private MinioUtil minioUtil;
    
    /**
     * Used for attachType "3" uploads and downloads; its client is shut down in download's finally
     * block after each OSS download.
     */
    @Autowired
    private AliyunOssUtil aliyunOssUtil;
    /**
     * Looked up only by download, to fetch the stored bytes of attachType "0" attachments.
     */
    @Autowired
    private AttachBlobEntityService attachBlobEntityService;
    
    /**
     * Read by download and check: each hash field is an attachment id and each value a JSON
     * Attachment parsed with fastjson.
     */
    @Resource(name = "redisTemplate")
    private RedisTemplate<String, Object> redisTemplate;

     /**
     * 不允许被上传的文件后缀默认为空
     */
    public final static String PROPERTIES_NOTUPLOADSUFFIX = "upload_not_suffix";
    
    /**
     * 被允许上传的文件后缀默认为空
     */
    public final static String PROPERTIES_UPLOADSUFFIX_WHITELIST = "upload_suffix_whitelist";
    
    /**
     * 上传文件允许的最大大小
     */
    public final static String PROPERTIES_UPLOADFILE_MAXSIZE = "upload_file_maxsize";


    /**
     * 读取配置信息被允许上传的文件后缀
     **/
    @Value("${"+PROPERTIES_UPLOADSUFFIX_WHITELIST+":}")
    private String uploadSuffixWhitelist;
    
    /**
     * Compared with FileItem.getSize(), so it is a byte count; a blank value disables the size
     * check, and a non-numeric one makes Long.valueOf throw on the first file checked.
     */
    @Value("${"+PROPERTIES_UPLOADFILE_MAXSIZE+":}")
    private String uploadFileMaxsize;
    
    /**
     * Runs saveFiles inside a transaction; the result is null when no file part passes the filters
     * in saveFiles.
     */
    @Transactional
    public Attachment upload(HttpServletRequest request) throws Exception {
       
        Attachment attach = saveFiles(request);

        return attach;

    }

    /**
     * Splits on commas without trimming: "a1,b2" deletes a1 then b2, while "a1, b2" passes " b2"
     * with its leading space.
     */
    @Transactional
    public void cancelFileUpload(String dbids){
        String[] idArr=dbids.split(",");
        List<String> ids= Arrays.asList(idArr);
        ids.stream().forEach(s->attachmentService.delAttachment(s) );
    }

    /**
     * Parses the request, validates all file parts, collects the form fields, resolves the base
     * directory, picks one file part and hands it to the back end named by saveType.
     */
    private Attachment saveFiles(HttpServletRequest request) throws Exception {
      
        // Parts larger than 1024 bytes are buffered in temporary files rather than in memory.
        DiskFileItemFactory factory = new DiskFileItemFactory();
        // 设置内存缓冲区，超过后写入临时文件
        factory.setSizeThreshold(1024);
        ServletFileUpload sfu = new ServletFileUpload(factory);
        List<FileItem> fileItems = sfu.parseRequest(request);
        //首先进行第一次循环判断是否有非法文件上传且一次性上传
        Iterator<FileItem> it = fileItems.iterator();
        FileItem fileItem = null;
        while (it.hasNext()) {
            fileItem = it.next();
            if (!fileItem.isFormField() && fileItem.getName().length() > 0) {//判断是否为文件
            	checkFileHeader(fileItem.getInputStream(),fileItem.getName());
            }
        }
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two form fields
        // with the same name fail the request.
        Map<String, String> param = fileItems.stream()
                                             .filter(item->{return item.isFormField() && (item.getFieldName() != null);})
                                             .collect(Collectors.toMap(s->{return s.getFieldName();}, s->{return s.getString();}));
    
        String folder = StringUtils.defaultString(param.get("folder"));//保存的文件夹，未传时为保存根目录 
        String plicyType = param.get("plicyType");//保存名称策略
        String saveType = param.get("saveType");//文件保存类型
        //saveType=0保存到数据库 saveType=1保存到磁盘服务器 saveType=2保存到minio服务器 saveType=3保存到阿里云OSS
        String folderPolicy = param.get("folderPolicy");//文件夹名称策略
        // Optional comma-separated extension list; when set, only a file part with one of these
        // extensions can be chosen.
        String fileExt=param.get("fileExt");
        // When durationFlag is "1" and duration is blank, each back end asks DurationUtil for the
        // duration.
        String durationFlag=param.get("durationFlag");
        String duration=param.get("duration");

        //获取项目实际运行的路径
        String path = System.getProperty("user.dir");
        // Worked example: "jar:file:/opt/app/x.jar!/y" splits on the regex ".jar" to
        // "jar:file:/opt/app/x", is cut at the last slash to "jar:file:/opt/app", gets "/static/"
        // appended, and the "file:" step below leaves "/opt/app/static/".
        if(path.startsWith("jar:")){
            String temp = path.split(".jar")[0];
            path=temp.substring(0,temp.lastIndexOf("/"));
        }
        // A path already ending in "/" gets no "static/" segment; "/opt/app" becomes
        // "/opt/app/static/".
        if(!path.endsWith("/")){
          path = path + "/static/";
        }  
        int findex=path.indexOf("file:");
        if(findex>=0){
            //去掉file:及其之前的部分
            path=path.substring(findex+5);
        }
        
        // This directory is the base that checkFolderInsideBase compares disk targets against.
        File dir = new File(path);
        if (!dir.exists()) {
            //不存在在创建
            dir.mkdirs();
        }
        Attachment att = null;
       
        //获取上传的文件对象
        final String fileExtF=fileExt;
        // Suffix and size checks throw from inside the filter; because findFirst stops at the
        // first match, they run only on file parts up to the chosen one.
        Optional<FileItem> itemOptional = fileItems.stream().filter(item->{
            boolean  formField=item.isFormField();
            if(!formField){
                //判断是否是文件
                //检查后缀文件合法性
                int index=-1;
                //判断后缀名是否合法
                checkFileSuffix(item.getName());
                //判断文件大小是否合法
                checkFileSize(item.getSize());
                // With no fileExt the index is forced to 1, so any named file part qualifies.
                if(StringUtils.isBlank(fileExtF)){
                    index=1;
                }else{
                    final String fileName=item.getName();
                    // The extension is upper-cased and compared with the upper-cased fileExt list:
                    // "a.Png" against "jpg, png" gives index 1; a name with no dot gives null,
                    // index -1, and the part is skipped.
                    String ext=fileName.lastIndexOf(".") < 0 ? null : item.getName().substring(fileName.lastIndexOf(".") + 1).toUpperCase();
                    final String extF=fileExtF.toUpperCase();
                    index=Arrays.asList(extF.trim().split("\\s*,\\s*")).indexOf(ext);
                }
                // The blank-name test also skips file inputs submitted without a file.
                return (!item.isFormField()) && StringUtils.isNotBlank(item.getName()) && (index!=-1);
            }

            return false;
        }).findFirst();
        // Normalises the folder to a leading-slash form: "a\b" becomes "/a/b" and an empty folder
        // becomes "/".
        folder=folder.replaceAll("\\\\","/");//将所有反斜杠\替换成斜杠/
        folder=folder.startsWith("/")?folder:("/"+folder);

        // Only the disk branch confines folder to the base: with base "/opt/app/static", a folder
        // "/../x" resolves to "/opt/app/x" and is rejected.
        if("1".equals(saveType)){ //保存到硬盘路径
            LoggerBox.DEBUG_LOGGER.info("文件保存路径为："+path);
            checkFolderInsideBase(dir, path+folder);
            att = saveFile2Disk(itemOptional, path+folder, plicyType,folder,folderPolicy,durationFlag,duration);
        }else if("0".equals(saveType)){
            att = saveFile2DataBase(itemOptional,durationFlag,duration);
        }else if("2".equals(saveType)){//保存minio服务器
            
            att = saveFile2Minio(itemOptional, plicyType,folder,folderPolicy,durationFlag,duration);//指定保存
        }else if("3".equals(saveType)){//保存阿里云OSS存储
            att = saveFile2Oss(itemOptional, plicyType,folder,folderPolicy,durationFlag,duration);//指定保存
        }else{
            // A missing or unknown saveType fails after all file checks passed, before anything is
            // stored.
            throw new RuntimeException("无效的保存类型，参数saveType。");
        }
        return att;

    }

    /**
     * Compares canonical paths so ".." and symbolic links are resolved first; appending the
     * separator keeps "/base2" from counting as inside "/base".
     */
    private void checkFolderInsideBase(File base, String target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = new File(target).getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new RuntimeException("无效的文件夹，参数folder。");
        }
    }

    /**
     * Appends "(n)" until the name is free: if "a.txt" exists it tries "a(1).txt", then strips
     * from the last "(" and tries "a(2).txt"; a name already holding parentheses, such as
     * "b(x).txt", loses that part on the first pass and becomes "b(1).txt". A name without a dot
     * gets an empty suffix.
     */
    private File reName(File file,String savePath) {

        String fileName = file.getName();

        int dot = fileName.lastIndexOf('.') < 0 ? fileName.length() : fileName.lastIndexOf('.');

        String realName = fileName.substring(0, dot);

        String suffixName = fileName.substring(dot);

        int i = 1;
        while (file.exists()) {
            if(realName.contains("(") && realName.contains(")")) {
                realName = realName.substring(0,realName.lastIndexOf('('));
            }
            realName = realName + "("+i+")";
            i++;
            file = new File(savePath+"/"+realName+suffixName);
        }
        return file;
    }

    /**
     * 文件的真实保存形式：根据policyType、
     * @param itemOptional
     * @param webRealPath
     * @param plicyType
     * @return
     * @throws Exception
     */
    private Attachment saveFile2Disk(Optional<FileItem> itemOptional, String webRealPath, String plicyType, String pathName,String folderPolicy,String durationFlag,String duration) throws Exception {
        //保存根目录的长度，其后的部分即为文件的保存路径
        int rootLength = new File(webRealPath.substring(0, webRealPath.length() - pathName.length())).getAbsolutePath().length();
        // rootLength is the absolute length of the base (webRealPath minus the folder); after
        // FolderPolicy picks the folder, the text past rootLength is stored as the relative path,
        // so a folder resolving to "/opt/app/static/a/x" is stored as "/a/x".
        File filemk = FolderPolicy.generateFolderByPolicy(folderPolicy, webRealPath);

        // Backslashes become slashes so the stored path and the substring cut use the same
        // separator on every platform.
        webRealPath=filemk.getAbsolutePath().replaceAll("\\\\","/");//获取真实的文件保存路径

        pathName=webRealPath.substring(rootLength);//作为文件的保存路径持久化到
        
        Attachment att = null;

        // Nothing is written and null is returned when no file part was chosen.
        if(itemOptional.isPresent()){
            FileItem item=itemOptional.get();            
            // FileNamePolicy derives the name from the client's file name; reName then keeps an
            // existing file from being overwritten.
            File newFile = FileNamePolicy.reName(new File(item.getName()),plicyType);//改名策略
            String newName=newFile.getName();
            File file = new File(webRealPath + "/" + newName);
            file = reName(file, webRealPath);//重名处理
            newName =file.getName();
            itemOptional.get().write(file);

            String realDuration=duration;
            if("1".equals(durationFlag) && StringUtils.isBlank(duration)){
                realDuration=DurationUtil.get(file);
            }

            // The stored size is the on-disk length, and the stored name is the client name
            // without any directory part.
            att = attachmentService.saveAttachment(getRealName(item.getName()),newName,pathName, "" + file.length(),realDuration);

        }

       
        return att;
    }

    /**
     * 保存到数据库里
     * @param itemOptional
     * @return
     * @throws Exception
     */
    private Attachment saveFile2DataBase(Optional<FileItem> itemOptional,String durationFlag,String duration) throws Exception {
       
        // The content goes to attachmentService as a stream; no folder or name policy applies to
        // database storage.
        Attachment att=null;

        if(itemOptional.isPresent()){
            String name=getRealName(itemOptional.get().getName());
            String realDuration=duration;
            if("1".equals(durationFlag) && StringUtils.isBlank(duration)){
                // The duration is taken from the upload item itself, since no file is written
                // here.
                realDuration=DurationUtil.get(itemOptional);
            }
            att = attachmentService.saveAttachment(name, realDuration,itemOptional.get().getInputStream());
        }

        return att;

    }

    /**
     * 保存到minio存储服务器
     * @param itemOptional
     * @return
     * @throws Exception
     */
    @Transactional
    public Attachment saveFile2Minio(Optional<FileItem> itemOptional, String plicyType,String folder,String folderPolicy,String durationFlag,String duration) throws Exception {
       

        // The object key is folder plus the policy path, with the leading slash saveFiles added
        // removed: folder "/docs" and an empty policy path give "docs/<name>", while folder "/"
        // gives "/<name>".
        Attachment att=null;

        if(itemOptional.isPresent()) {
            
            //真实存储的文件名
            FileItem item=itemOptional.get();
            String originName=item.getName();
            //获取文件的文件名称
            File file = new File(originName);
            LoggerBox.DEBUG_LOGGER.info("文件原名称:" + originName);
            //获取文件夹路径
            String folderPath=folder+
            FolderPolicy.generatePathByPolicy(folderPolicy,"");
            LoggerBox.DEBUG_LOGGER.info("文件夹路径:{}",folderPath);
            File newFile = FileNamePolicy.reName(file, plicyType);
            String reName=newFile.getName();//重命名后的文件名

            String objectName=folderPath.substring(1)+ "/" + reName;
            LoggerBox.DEBUG_LOGGER.info("对象名称：{}",objectName);
            String realDuration=duration;
            if("1".equals(durationFlag) && StringUtils.isBlank(duration)){
                realDuration=DurationUtil.get(itemOptional);
            }
            // The database row is saved before the object is uploaded, so a runtime exception from
            // the upload rolls the row back with the enclosing transaction.
            String bucketName= minioUtil.getBucketName();//桶名

            long size=item.getSize();
            att=attachmentService.saveAttachment2Minio(getRealName(originName), reName, bucketName, objectName,String.valueOf(size), realDuration);//保存文件路径到DB          
            minioUtil.upload(item.getInputStream(),  objectName, size, item.getContentType());

        }
        return att;
    }

    /**
     * Keeps only the last path segment, since some clients send full paths: "C:\dir\a.txt" becomes
     * "a.txt".
     */
    private String getRealName(String name) {
        name=name.replaceAll("\\\\","/");
        if(name.lastIndexOf("/") != -1)
            name = name.substring(name.lastIndexOf("/")+1, name.length());
        return name;
    }


    /**
     * Looks up the attachment's metadata, sends download headers, opens a source stream chosen by
     * attachType and copies it to the response; any failure, including a missing Redis entry, is
     * logged and rethrown as a RuntimeException.
     */
    public void download(String attachId, HttpServletResponse response, HttpServletRequest request) {
        response.setCharacterEncoding("utf-8");
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        // Disk attachments are read relative to the servlet context's real root path.
        String webpath = request.getSession().getServletContext().getRealPath("/");
        String json=(String) redisTemplate.opsForHash().get("uploadFile", attachId);
        Attachment at=JSON.parseObject(json,Attachment.class);
        try {
            long fileLength =Long.valueOf(at.getFilesize());
            response.setContentType("application/octet-stream;");     //设置响应内容的类型为文件的类型
            
            // The GBK bytes of the name are reinterpreted as ISO-8859-1 so the header carries them
            // unchanged; an ASCII name comes out identical.
            String fileName = new String(at.getAttachName().getBytes("GBK"), "ISO8859-1");
            response.setHeader("Content-disposition", "attachment; filename=" + fileName);
            
            // The length comes from the stored filesize string; a non-numeric value fails at
            // Long.valueOf above and lands in the catch block.
            response.setHeader("Content-Length", String.valueOf(fileLength));

            // An attachType outside "0" to "3" leaves bis null, so the headers are sent with an
            // empty body.
            if ("0".equals(at.getAttachType())) {
                //从数据库读取
                bis = new BufferedInputStream(new ByteArrayInputStream(attachBlobEntityService.getById(at.getBlobEntityId()).getAttachContent()));
            } else if ("1".equals(at.getAttachType())) {
                bis = new BufferedInputStream(new FileInputStream(webpath +"/"+ at.getFileName()));
            }else if ("2".equals(at.getAttachType())) {//从minio中读取文件流
                bis = new BufferedInputStream(minioUtil.download(at.getBucketName(),at.getFileName()));
            }else if ("3".equals(at.getAttachType())) {//从oss中读取文件流
                bis = new BufferedInputStream(aliyunOssUtil.download(at.getBucketName(),at.getFileName()));
            }

            bos = new BufferedOutputStream(response.getOutputStream());
            // Copies in 2048-byte chunks until read returns -1 at end of stream.
            byte[] buff = new byte[2048];
            int bytesRead;
            if (bis != null) {
                while ((bytesRead = bis.read(buff)) > 0) {
                    bos.write(buff, 0, bytesRead);
                }
            }
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("文件下载出错",e);
            throw new RuntimeException(e);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
            // 关闭客户端
            //释放 aliyunOssUtil 中 ossClient 客户端的连接
            if(at != null && "3".equals(at.getAttachType()) && aliyunOssUtil.getOssClient()!= null){
                // Runs for every attachType "3" download, including failed ones, once both streams
                // are closed.
                aliyunOssUtil.getOssClient().shutdown();
            }
        }
    }

    /**
     * Only disk attachments are checked for existence under the caller's webPath; every other type
     * returns true.
     */
    public boolean check(String id, String webPath) {
        String json=(String) redisTemplate.opsForHash().get("uploadFile", id);
        Attachment at=JSON.parseObject(json,Attachment.class);
        boolean res=true;
        if ("1".equals(at.getAttachType())) {//磁盘保存的文件需检查是否存在
            res= Files.exists(Paths.get(webPath+"/"+at.getFileName()));
        }
        return res;
        
    }
    public String getUploadSuffixWhitelist() {
        return uploadSuffixWhitelist;
    }
    /**
     * The setters change the limits on this instance directly, without a configuration refresh.
     */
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
     * The match ignores case: whitelist "JPG, png" accepts "a.PNG", takes "gz" from "a.tar.gz",
     * and rejects "a" because a missing extension gives null. The error message lists the whole
     * whitelist.
     */
    private void checkFileSuffix(String name){
        String suffixWhitelist=getUploadSuffixWhitelist();
        if(StringUtils.isNotBlank(suffixWhitelist)){
            suffixWhitelist=suffixWhitelist.toLowerCase();
            name=name.toLowerCase();
            String ext =name.lastIndexOf(".") < 0 ? null : name.substring(name.lastIndexOf(".") + 1);
            int index=Arrays.asList(suffixWhitelist.trim().split("\\s*,\\s*")).indexOf(ext);
            if(index<0){
                throw new RuntimeException("无法上传的文件类型："+suffixWhitelist);
            }
        }
    }

    /**
     * The limit is inclusive: with "1048576", a file of 1048576 bytes passes and 1048577 bytes
     * throws.
     */
    private void checkFileSize(long fileSize){
        String maxSize=getUploadFileMaxsize();
        if(StringUtils.isNotBlank(maxSize)){
            long maxSizeLng=Long.valueOf(maxSize);
            if(fileSize > maxSizeLng){
                throw new RuntimeException("文件超出最大文件大小："+maxSize);
            }
        }
    }

    /**
     * 保存到阿里云oss存储服务器
     * @param itemOptional
     * @return
     * @throws Exception
     */
    @Transactional
    public Attachment saveFile2Oss(Optional<FileItem> itemOptional, String plicyType,String folder,String folderPolicy,String durationFlag,String duration) throws Exception {
       

        // Uses the same object-key scheme as saveFile2Minio; the OSS upload passes no size or
        // content type, and the row is again saved first.
        Attachment att=null;

        if(itemOptional.isPresent()) {
            
            //真实存储的文件名
            FileItem item=itemOptional.get();
            String originName=item.getName();
            //获取文件的文件名称
            File file = new File(originName);
            LoggerBox.DEBUG_LOGGER.info("文件原名称:" + originName);
            //获取文件夹路径
            String folderPath=folder+
            FolderPolicy.generatePathByPolicy(folderPolicy,"");
            LoggerBox.DEBUG_LOGGER.info("文件夹路径:{}",folderPath);
            File newFile = FileNamePolicy.reName(file, plicyType);
            String reName=newFile.getName();//重命名后的文件名

            String objectName=folderPath.substring(1)+ "/" + reName;
            LoggerBox.DEBUG_LOGGER.info("对象名称：{}",objectName);
            String realDuration=duration;
            if("1".equals(durationFlag) && StringUtils.isBlank(duration)){
                realDuration=DurationUtil.get(itemOptional);
            }
            String bucketName= aliyunOssUtil.getBucketName();//桶名

            long size=item.getSize();
            att=attachmentService.saveAttachment2Oss(getRealName(originName), reName, bucketName, objectName,String.valueOf(size), realDuration);//保存文件路径到DB
            aliyunOssUtil.upload(item.getInputStream(), objectName);
        }
        return att;
    }


    /**
     * Runs the suffix check, then requires the file's first four bytes, as eight hex characters,
     * to be a key in Constant.fileTypeCode; the stream is closed by getFileHeader.
     */
    public void checkFileHeader(InputStream is, String filename){
    	checkFileSuffix(filename);
        String fileTypeCode=getFileHeader(is);
        if(Constant.fileTypeCode.get(fileTypeCode)==null){
            throw new RuntimeException("您上传的文件类型有误！！请重新上传！！");
        }
    }

    /**
     * A single read call fills what it returns; any byte it leaves unfilled stays zero and is
     * still encoded. If reading throws, the error is logged and null is returned.
     */
    public String getFileHeader(InputStream is) { 
        String value = null; 
        try {         
            byte[] b = new byte[4]; 
             
            is.read(b, 0, b.length); 
            value = bytesToHexString(b); 
        } catch (Exception e) { 
            LoggerBox.EXCEPTION_LOGGER.record("获取上传文件的头信息异常！",e);
        } finally {      
            if (null != is) {
                try {                 
                    is.close();                
                } catch (IOException e) { 
                    LoggerBox.EXCEPTION_LOGGER.record("获取上传文件的头信息异常！",e);
                } 
            } 
        } 
        return value; 
    }

    /**
     * Masking with 0xFF stops sign extension, and one-digit values get a leading zero: byte -1
     * becomes "FF" and 10 becomes "0A", so four bytes give eight characters.
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder(); 
        if (src == null || src.length <= 0) { 
            return null; 
        } 
        for (int i = 0; i < src.length; i++) { 
            int v = src[i] & 0xFF; 
            String hv = Integer.toHexString(v).toUpperCase(); 
            if (hv.length() < 2) { 
                stringBuilder.append(0); 
            } 
            stringBuilder.append(hv); 
        } 
        return stringBuilder.toString(); 
    }

}
