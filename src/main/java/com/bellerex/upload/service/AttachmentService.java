/*
 * Creates attachment records for four kinds of storage and removes them again. Each save method
 * fills an Attachment with its name, size, duration and a storage type code, then passes it to
 * operationService.handle. Code "0" keeps the bytes in a blob row, "1" points at a file under a
 * folder, "2" at a MinIO object and "3" at an OSS object. delAttachment reads the type code back
 * to decide what to remove besides the sys_attachment row, and uses the injected ServletContext to
 * resolve disk paths.
 */
package com.bellerex.upload.service;

import com.bellerex.core.logger.LoggerBox;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.upload.domain.AttachBlobEntity;
import com.bellerex.upload.domain.Attachment;
import com.bellerex.upload.utils.aliyun.AliyunOssUtil;
import com.bellerex.upload.utils.minio.MinioUtil;
import com.bellerex.upload.utils.operation.FinalOperationService;

import java.io.File;
import java.io.InputStream;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.ServletContextAware;

/**
 * 附件服务
 */
@Service("attachmentService")
public class AttachmentService extends BaseService implements ServletContextAware{

    /**
     * Used to drop the sys_project relation rows of a deleted attachment.
     */
    @Autowired
    private AttachRowService attachRowImgService;
    @Autowired
    private FinalOperationService operationService;
    @Autowired
    private MinioUtil minioUtil;
    @Autowired
    private AliyunOssUtil aliyunOssUtil;
    /**
     * Set through setServletContext; type "1" deletion needs it to find the web root on disk.
     */
    private ServletContext sc;
    
    
    /**
     * 保存磁盘附件
     * @param attachName
     * @param physicalName
     * @param floder
     * @param size
     * @param duration
     * @return Attachment domain
     */
    public Attachment saveAttachment(String attachName,String physicalName,String floder,String size,String duration) {
        Attachment attach=new Attachment();
        attach.setAttachName(attachName);
        attach.setAttachType("1");
        // Backslashes become forward slashes, so folder "upload\img" with physicalName "a.png"
        // gives fileName "upload/img/a.png".
        floder=floder.replaceAll("\\\\", "/");
        attach.setPhysicalName(physicalName);
        attach.setFileName(floder+"/"+physicalName);
        attach.setSize(size);
        attach.setDuration(duration);
        operationService.handle(attach);
        return attach;
    }


    /**
     * 保存到数据库
     * @param attachName
     * @param duration
     * @param input
     * @return Attachment domain
     */
    public Attachment saveAttachment(final String attachName,final String duration,final InputStream input) {
        byte[] fileblob = null;
        Attachment attach=new Attachment();
        try {
            // readAllBytes reads to the end of the stream, so a stream joined from several parts
            // is stored whole. The size is the byte count written as text.
            fileblob = input.readAllBytes();
            attach.setSize(fileblob.length + "");
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("保存附件出错", e);
            // A read failure is logged and rethrown unchecked, before any blob row is written.
            throw new RuntimeException(e);
        }
        attach.setDuration(duration);
        attach.setAttachName(attachName);
        attach.setAttachType("0");
        AttachBlobEntity abe=new AttachBlobEntity();
        abe.setAttachContent(fileblob);
        // The blob row is inserted first because insert assigns its generated key, which is then
        // copied into blobEntityId.
        baseDao.insert(abe);
        attach.setBlobEntityId(abe.getId());
        operationService.handle(attach);
        return attach;
    }

    /**
     * 保存到Minio服务器
     * @param origName 上传的文件原名称
     * @param reName 重命名
     * @param bucketName bucketName
     * @param objectName 保存到minio服务器上的路径（包含文件名）
     * @param size 文件大小
     * @param duration 附件时长
     * @return Attachment domain
     */
    public Attachment saveAttachment2Minio(final String origName, final String reName, final String bucketName, final String objectName, final String size, final String duration) {
        Attachment attach=new Attachment();
        attach.setAttachName(origName);
        attach.setPhysicalName(reName);
        attach.setBucketName(bucketName);
        attach.setAttachType("2");
        attach.setFileName(objectName);
        attach.setSize(size);
        attach.setDuration(duration);
        operationService.handle(attach);
        return attach;
    }

    /**
     * 保存到Aliyun.Oss服务器
     * @param origName 上传的文件原名称
     * @param reName 重命名
     * @param bucketName bucketName
     * @param objectName 保存到oss服务器上的路径（包含文件名）
     * @param size 文件大小
     * @param duration 附件时长
     * @return Attachment domain
     */
    public Attachment saveAttachment2Oss(final String origName, final String reName, final String bucketName, final String objectName, final String size, final String duration) {
        Attachment attach=new Attachment();
        attach.setAttachName(origName);
        attach.setPhysicalName(reName);
        attach.setBucketName(bucketName);
        attach.setAttachType("3");
        attach.setFileName(objectName);
        attach.setSize(size);
        attach.setDuration(duration);
        operationService.handle(attach);
        return attach;
    }

    /**
     * 通过附件ID删除附件
     * @param attachId 附件主键
     * @return 删除成功
     */
    @Transactional
    public boolean delAttachment(String attachId) {
        boolean success=true;
        Attachment attach=this.baseDao.get(Attachment.class, attachId);
        if(attach!=null){
            String absolute=attach.getFileName();
            if("1".equals(attach.getAttachType()) && absolute!=null && !"".equals(absolute)){
                // getRealPath("/") gives the web root on disk. Its backslashes are turned into
                // slashes, then a slash and the stored fileName are appended.
                String webpath=sc.getRealPath("/");
                absolute=webpath.replaceAll("\\\\", "/")+"/"+absolute;
                new File(absolute).delete();
            }
            // Runs inside the method's transaction, so a RuntimeException from the MinIO or OSS
            // delete below rolls back this and the other database deletions.
            this.baseDao.delete(attach);
            // Type "0" keeps its content in a separate row referenced by blobEntityId; that row is
            // removed only when the id is not blank.
            if("0".equals(attach.getAttachType()) && StringUtils.isNotBlank(attach.getBlobEntityId())){
                this.baseDao.execNoResultSql("delete from sys_attachment_blobentity where id=? ",new Object[]{attach.getBlobEntityId()});
            }
            // Relation rows are removed by attachment id, whichever record they link to.
            this.attachRowImgService.deleteAttachmentRow(new String[] { attachId });
            if("2".equals(attach.getAttachType()) && StringUtils.isNotBlank(attach.getBucketName())){
                // For remote storage, the stored fileName is the object name inside the bucket.
                minioUtil.delete(attach.getBucketName(),attach.getFileName());
            }
            if("3".equals(attach.getAttachType()) && StringUtils.isNotBlank(attach.getBucketName())){
                aliyunOssUtil.delete(attach.getBucketName(),attach.getFileName());
            }

        }
        // Also returns true when no attachment has attachId and nothing was deleted.
        return success;
    }

    /**
     * 让框架注入ServletContext
     * @param sc ServletContext
     */
    @Override
    public void setServletContext(ServletContext sc) {
        this.sc = sc;
    }
}
