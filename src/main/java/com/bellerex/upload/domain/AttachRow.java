/*
 * Entity stored in sys_project that links one attachment id to a business record. The record is
 * identified by its entity class name, the attachment field name and its record id.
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
 * 业务附件关联表
 */
@Entity
@Table("sys_project")
@TableComment("业务附件关联表")
@Data
public class AttachRow {
    /**
     * 主键
     */
    @IsKey
    @ColumnComment("主键")
    @IsNotNull
    @Column(name = "id", length = 32)
    private String id;

    @ColumnComment("附件ID")
    @Column(name = "attachmentid", length = 32)
    private String attachmentId;

    /**
     * Holds Class.getName() of the business entity, so lookups made with a renamed or moved class
     * no longer match older rows.
     */
    @ColumnComment("业务实体类名")
    @Column(name = "classname", length = 500)
    private String className;

    @ColumnComment("附件字段名")
    @Column(name = "filedname")
    private String filedName;

    /**
     * Business record id; with className and filedName it forms the key that AttachRowService uses
     * for lookups.
     */
    @ColumnComment("业务实体ID")
    @Column(name = "recordid")
    private String recordId;
}
