/*
 * Creates attachment records for four storage kinds, marked by attachType: "1" a file under the
 * web folder, "0" bytes kept in a separate blob entity, "2" a MinIO object and "3" an Aliyun OSS
 * object. Each save builds an Attachment and hands it to FinalOperationService.handle.
 * delAttachment reads the record from the Redis hash "uploadFile". It removes the stored content
 * for that type, the sys_attachment row, the cache field and the relation rows through
 * AttachRowService. setServletContext must be called before a type "1" attachment is deleted.
 */
package com.bellerex.upload.service;

import com.alibaba.fastjson.JSON;
import com.bellerex.core.logger.LoggerBox;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.upload.domain.AttachBlobEntity;
import com.bellerex.upload.domain.Attachment;
import com.bellerex.upload.mapper.AttachmentMapper;
import com.bellerex.upload.utils.aliyun.AliyunOssUtil;
import com.bellerex.upload.utils.minio.MinioUtil;
import com.bellerex.upload.utils.operation.FinalOperationService;

import java.io.File;
import java.io.InputStream;

import javax.annotation.Resource;
import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 附件服务
 *
 */
@Service("attachmentService")
public class AttachmentService extends BaseService<AttachmentMapper, Attachment>{
	
	@Autowired
	private AttachRowService attachRowImgService;		
	@Autowired
	private FinalOperationService operationService;
	@Autowired
	private AttachBlobEntityService attachBlobEntityService;
	@Autowired
	private MinioUtil minioUtil;
	@Autowired
	private AliyunOssUtil aliyunOssUtil;
	
	@Resource(name = "redisTemplate")
    private RedisTemplate<String, Object> redisTemplate;
	

	/**
	 * Set only through setServletContext; delAttachment uses it to find the web root for type "1"
	 * files.
	 */
	private ServletContext sc;

	/**
	 * 保存服务器目录下的附件信息
	 * @return
	 */
	public Attachment saveAttachment(String attachName,String physicalName,String floder,String size,String duration){
		Attachment attach = new Attachment();
		attach.setAttachName(attachName);
		attach.setAttachType("1");
		// The regex matches a single backslash, so a folder given as up\img is joined as
		// up/img/name.
		floder = floder.replaceAll("\\\\", "/");
		attach.setPhysicalName(physicalName);
		// Stored relative to the web root; delAttachment later prefixes that root.
		attach.setFileName(floder+"/"+physicalName);
		attach.setFilesize(size);
		attach.setDuration(duration);
		operationService.handle(attach);
		return attach;
	}
	
	
	/**
	 * 保存数据库下的附件信息
	 * @param attachName
	 * @param duration
	 * @param input
	 * @return
	 */
	public Attachment saveAttachment(String attachName,String duration,InputStream input){
		byte[] fileblob = null;
		Attachment attach = new Attachment();
		try {
			// 将输入流内容读入缓冲区
			fileblob = input.readAllBytes();
			// Size is the byte count written as a decimal string.
			attach.setFilesize(fileblob.length+"");
		} catch (Exception e) {
			// A read failure is logged and rethrown unchecked, so neither blob nor attachment is
			// saved.
			LoggerBox.EXCEPTION_LOGGER.record("\u4fdd\u5b58\u9644\u4ef6\u51fa\u9519", e);
			throw new RuntimeException(e);
		}
		attach.setDuration(duration);
		attach.setAttachName(attachName);
		attach.setAttachType("0");
		AttachBlobEntity abe = new AttachBlobEntity();
		abe.setAttachContent(fileblob);
		// The blob is saved before the attachment so that abe.getId() can be read afterwards and
		// stored as blobEntityId.
		attachBlobEntityService.save(abe);
		attach.setBlobEntityId(abe.getId());	
		operationService.handle(attach);
		return attach;
	}
	/**
	 * 保存Minio的附件信息
	 * @param origName
	 * @param reName
	 * @param bucketName
	 * @param objectName
	 * @param size
	 * @param duration
	 * @return
	 */
	public Attachment saveAttachment2Minio(String origName,String reName,String bucketName,String objectName,String size,String duration){
		Attachment attach = new Attachment();
		attach.setAttachName(origName);
		attach.setPhysicalName(reName);
		attach.setBucketName(bucketName);
		// Type "2" makes delAttachment remove the object from MinIO by bucketName and fileName.
		attach.setAttachType("2");
		attach.setFileName(objectName);
		attach.setFilesize(size);
		attach.setDuration(duration);
		operationService.handle(attach);
		return attach;
	}
	
	/**
	 * 保存阿里云OSS的附件信息
	 * @param origName
	 * @param reName
	 * @param bucketName
	 * @param objectName
	 * @param size
	 * @param duration
	 * @return
	 */
	public Attachment saveAttachment2Oss(String origName,String reName,String bucketName,String objectName,String size,String duration) {
		Attachment attach = new Attachment();
		attach.setAttachName(origName);
		attach.setPhysicalName(reName);
		attach.setBucketName(bucketName);
		// Type "3" makes delAttachment remove the object from OSS by bucketName and fileName.
		attach.setAttachType("3");
		attach.setFileName(objectName);
		attach.setFilesize(size);
		attach.setDuration(duration);
		operationService.handle(attach);
		return attach;
	}
	
	/**
	 * 将同时删除附件及表单的关系
	 * @param attachId
	 * @return
	 */
	@Transactional
	public boolean delAttachment(String attachId){
		// success is never changed, so the method returns true even when nothing was found.
		boolean success = true;
		String json = (String) redisTemplate.opsForHash().get("uploadFile",attachId);
		Attachment attach = JSON.parseObject(json,Attachment.class);
		// The lookup uses only the cache, so an id with no uploadFile entry deletes nothing, not
		// even its database row.
		if(attach!=null){
			String absolute = attach.getFileName();
			// A blank fileName skips file removal. Web root "/srv/web" with fileName "up/a.png"
			// gives "/srv/web/up/a.png", and the result of File.delete is ignored.
			if("1".equals(attach.getAttachType())&&absolute!=null&&!"".equals(absolute)){
				String webpath = sc.getRealPath("/");
				absolute = webpath.replaceAll("\\\\", "/")+"/"+absolute;
 				new File(absolute).delete();	
			}	
			// The cache field is removed by the stored record's id, while the SQL below uses the
			// argument.
			redisTemplate.opsForHash().delete("uploadFile", attach.getId());
			execNoResultSql("delete from sys_attachment where id=?", new Object[]{attachId});
			if("0".equals(attach.getAttachType())){
				if(StringUtils.isNotBlank(attach.getBlobEntityId())){
					// Type "0" content lives in sys_attachment_blobentity, so that row goes too
					// when a blob id is set.
					execNoResultSql("delete from sys_attachment_blobentity where id=? ", new Object[]{attach.getBlobEntityId()});
				}
			}
			// The protected overload is reachable because both services share a package; it
			// deletes relation rows by attachment id.
			attachRowImgService.deleteAttachmentRow(new String[]{attachId});  
			// The Redis delete and file removal above are not part of the @Transactional database
			// work, so a failure here cannot restore them.
			if("2".equals(attach.getAttachType())){
				if(StringUtils.isNotBlank(attach.getBucketName())){	
					minioUtil.delete(attach.getBucketName(), attach.getFileName());	
				}
			}
			if("3".equals(attach.getAttachType())) {
				if(StringUtils.isNotBlank(attach.getBucketName())){	
					aliyunOssUtil.delete(attach.getBucketName(), attach.getFileName());	
				}
			}
		}
		return success;
	}
	public void setServletContext(ServletContext s){
		this.sc = s;
	}
}
