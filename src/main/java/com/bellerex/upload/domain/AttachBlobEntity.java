/*
 * Entity for the table that holds attachment content as bytes, keyed by a string id of up to 32
 * characters. Lombok @Data generates its accessors.
 */
package com.bellerex.upload.domain;

import com.gitee.sunchenbin.mybatis.actable.annotation.Column;
import com.gitee.sunchenbin.mybatis.actable.annotation.ColumnComment;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsKey;
import com.gitee.sunchenbin.mybatis.actable.annotation.IsNotNull;
import com.gitee.sunchenbin.mybatis.actable.annotation.Table;
import com.gitee.sunchenbin.mybatis.actable.annotation.TableComment;

import javax.persistence.Entity;

import lombok.Data;

/**
 * 附件二进制存储表
 */
@Entity
@Table("sys_attachment_blobentity")
@TableComment("附件二进制存储表")
@Data
public class AttachBlobEntity {
    /**
     * 主键
     */
    @IsKey
    @ColumnComment("主键")
    @IsNotNull
    @Column(name = "id", length = 32)
    private String id;

    /**
     * Raw file content. BaseDao writes it as a byte array parameter and reads it back with
     * getResultSetValue, using byte[] as the target type.
     */
    @ColumnComment("附件内容")
    @Column(name = "attachcontent")
    private byte[] attachContent;
}
