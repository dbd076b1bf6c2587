/*
 * Keeps the sys_project relation rows that tie attachments to one field of a business record, and
 * reads attachments through those rows. Saving inserts one row per attachment id. Updating clears
 * the rows for a class, field and record triple and then saves again. Deleting works either by
 * attachment id or by record, and can also remove the attachment rows. All SQL goes through the
 * inherited baseDao.
 */
package com.bellerex.upload.service;

import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.upload.domain.AttachRow;
import com.bellerex.upload.domain.Attachment;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service("attachRowService")
public class AttachRowService extends BaseService {
    
    /**
     * 保存实体和附件的关系
     * @param entityClass 实体类型
     * @param filedName 对应字段名
     * @param entityId 实体ID
     * @param attachIdArr 附件ID
     */
    public void saveAttachRelation(Class<?> entityClass, String filedName, String entityId, String[] attachIdArr) {
        // A null array saves nothing, and an empty array inserts no rows.
        if (attachIdArr != null) {
            final Optional<String[]> opt = Optional.of(attachIdArr);
            opt.ifPresent(arr->Arrays.asList(arr).stream().forEach(id->{
                    AttachRow arc = new AttachRow();
                    arc.setAttachmentId(id);
                    arc.setClassName(entityClass.getName());
                    arc.setFiledName(filedName);
                    arc.setRecordId(entityId);
                    // The relation id is left null, so BaseDao.insert assigns a new 32-character
                    // key. An attachment id that appears twice in the array produces two rows.
                    baseDao.insert(arc);
            }));
        }
    }
    
    /**
     * 返回与数据相关的附件列表数据
     * @param className 数据实体类名
     * @param filedName 附件对应字段
     * @param entityId 数据实体ID
     * @return 返回附件对象数组
     */
    public List<Attachment> getAttachmentList(String className, String filedName, String entityId) {
        // The where conditions on ar drop attachments that have no matching relation row, so only
        // linked attachments are returned, with the newest uploadtime first.
        String sql = "select a.* from sys_attachment a left join sys_project ar on a.id=ar.attachmentid where ar.classname=? and ar.filedname=? and ar.recordid=? order by a.uploadtime desc ";
        return baseDao.findBySql2Entity(Attachment.class, sql, new Object[]{ className, filedName, entityId });
    }

    /**
     * 返回与数据相关的附件列表数据
     * @param entityClass 数据实体类型
     * @param filedName 附件对应字段
     * @param entityId 数据实体ID
     * @return 返回Attachment 对象数组
     */
    public List<Attachment> getAttachmentList(Class<?> entityClass, String filedName, String entityId) {
        return getAttachmentList(entityClass.getName(), filedName, entityId);
    }
    
    /**
     * 删除sys_project表中与指定附件关联的记录
     * @param atttachIdArr 附件ID
     */
    protected void deleteAttachmentRow(String[] atttachIdArr) {
        // Optional.of throws NullPointerException for a null array. Rows are removed for each
        // attachment id, whichever record they belong to.
        Optional.of(atttachIdArr).ifPresent(arr->Arrays.asList(arr).forEach(id->{
                String deleteSQL = "delete from sys_project where attachmentid = ?";
                baseDao.execNoResultSql(deleteSQL, new Object[] { id });
        }));
    }   
    /**
     * 删除实体对应的附件关系记录
     * @param entityIdArr 检索ID
     * @param clazz 实体类型
     * @param filedName 附件字段
     * @param isDelAttach 是否同时删除附件记录
     */
    public void deleteAttachmentRow(String[] entityIdArr, Class<?> clazz, String filedName, boolean isDelAttach) {
        Optional.of(entityIdArr).ifPresent(arr->Arrays.asList(arr).forEach(id->{
                String sql = "select ar.* from sys_project ar where ar.recordid=? and ar.classname=? and ar.filedname=?";
                // The class is matched by Class.getName(), the same value that saveAttachRelation
                // stores.
                List<AttachRow> ars = baseDao.findBySql2Entity(AttachRow.class, sql, new Object[] { id, clazz.getName(), filedName });
                ars.forEach(ar->{
                    // With isDelAttach set, only the sys_attachment row is deleted here, using the
                    // attachment id held in the relation row.
                    if (isDelAttach) baseDao.execNoResultSql("delete from sys_attachment where id=?",new Object[]{ar.getAttachmentId()});
                    // Removes the relation row by its own key through BaseDao.delete.
                    baseDao.delete(ar);
                });
        }));
    }
    
    /**
     * 新的附件的对应关系表
     * @param clazz 实体类
     * @param filedName 附件字段
     * @param entityId 实体ID
     * @param attachIdArr 附件ID
     */
    public void updateAttachmentRow(Class<?> clazz, String filedName, String entityId, String[] attachIdArr) {
        String deleteSQL = "delete from sys_project where classname=? and recordid = ? and filedname=? ";
        // Existing links for the triple are removed first. A null attachIdArr therefore leaves the
        // record with no attachments, and a non-null array replaces the old set.
        baseDao.execNoResultSql(deleteSQL, new Object[] { clazz.getName(), entityId, filedName });
        if (attachIdArr != null) {
            final Optional<String[]> opt = Optional.of(attachIdArr);
            opt.ifPresent(arr-> saveAttachRelation(clazz, filedName, entityId, attachIdArr));
        }
    }

    /**
     * 根据主键检索附件数据
     * @param id 附件主键
     * @return 返回附件数据
     */
    public Attachment getAttachmentById(final String id){
        // Returns null when no attachment has this id.
        return this.baseDao.get(Attachment.class,id);
    }

}
