/*
 * Maps one attachment record to the sys_attachment table, with column annotations describing each
 * persisted field and @Transient keeping the BLOB object out of the table. Lombok @Data supplies
 * the accessors, except that the explicit getBlobEntity loads database-stored content on first use
 * through BaseDao from the Spring context. toJSONString gives the controller's JSON view of a
 * fixed subset of fields.
 */
package com.bellerex.upload.domain;

import com.bellerex.core.logger.LoggerBox;
import com.bellerex.core.util.SpringContextHolder;
import com.bellerex.mybatis.ty.service.BaseDao;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.gitee.sunchenbin.mybatis.actable.annotation.Column;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsKey;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.Table;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Transient;

import lombok.Data;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 附件表
 */
@Entity
@Table("sys_attachment")
@TableComment("附件表")
@Data
public class Attachment implements JSONString{
    /**
     * 主键
     */
    @IsKey
    @ColumnComment("主键")
    @IsNotNull
    @Column(name = "id",length = 32)
    private String id;

    /**
     * 附件名称
     */
    @ColumnComment("附件名称")
    @Column(length = 500,name = "attachname")
    private String attachName;

    /**
     * 物理名称
     */
    @ColumnComment("物理名称")
    @Column(length = 500,name = "physicalname")
    private String physicalName;

    /**
     * 附件存储id
     */
    @ColumnComment("附件存储id")
    @Column(name = "blobentityid")
    private String blobEntityId;

    /**
     * Object-store bucket used by MinIO previews, and not included in the toJSONString output.
     */
    @ColumnComment("bucketName")
    @Column(name = "bucketname")
    private String bucketName;

    /**
     * 附件存储BLOB对象
     */
    @Transient
    @JsonIgnore
    private AttachBlobEntity blobEntity;

    /**
     * Storage kind read by the controller's preview: "0" database BLOB, "1" local file, "2" MinIO,
     * "3" Aliyun OSS.
     */
    @ColumnComment("存储类型")
    @Column(length = 10,name = "attachtype")
    private String attachType;

    /**
     * 附件相对路径
     */
    @ColumnComment("相对工程的文件路径")
    @Column(length = 500,name = "filename")
    private String fileName;

    @ColumnComment("附件大小")
    @Column(length = 30,name = "filesize")
    private String size;

    /**
     * Set when the object is constructed, as a 14-digit year-to-second string in the JVM's default
     * time zone.
     */
    @ColumnComment("上传时间")
    @Column(name = "uploadtime")
    private String uploadTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

    @ColumnComment("音视频时长(单位：秒)")
    @Column(name = "duration")
    private String duration;

    /**
     * 数据库存储的附件在首次取用时按 blobEntityId 读取BLOB对象
     * @return 附件存储BLOB对象
     */
    public AttachBlobEntity getBlobEntity() {
        // Once loaded, the entity is cached in the field, and with no blobEntityId this returns
        // null.
        if (blobEntity == null && blobEntityId != null) {
            blobEntity = SpringContextHolder.getBean(BaseDao.class).get(AttachBlobEntity.class, blobEntityId);
        }
        return blobEntity;
    }

    /**
     * 将数据存入JSON中进行输出
     * @return  返回JSONString字符串
     */
    @Override
    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            // org.json drops a key whose value is null, so unset fields are absent from the output
            // instead of appearing as null.
            json.put("id", id)
                    .put("uploadTime", uploadTime)
                    .put("attachName", attachName)
                    .put("size", size)
                    .put("physicalName", physicalName)
                    .put("fileName", fileName)
                    .put("attachType", attachType)
                    .put("duration", duration);
        } catch (JSONException e) {
            // On failure the keys already added are kept, and the partial object is still
            // returned.
            LoggerBox.EXCEPTION_LOGGER.record("附件信息转JSON发生异常。", e);
        }
        return json.toString();
    }

}
