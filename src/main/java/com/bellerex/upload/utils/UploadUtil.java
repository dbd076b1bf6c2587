package com.bellerex.upload.utils;

import com.bellerex.core.util.SpringContextHolder;
import com.bellerex.upload.domain.Attachment;
import com.bellerex.upload.service.AttachRowService;

import java.util.List;

/**
 * 文件上传相关工具类
 */
public class UploadUtil {

    /**
     * 保存实体和附件的关系
     * @param entityClass 实体类型
     * @param filedName 对应字段名
     * @param entityId 实体ID
     * @param attachIdArr 附件ID
     */
    public static void saveAttachRelation(Class<?> entityClass, String filedName, String entityId, String[] attachIdArr) {
        AttachRowService bean = SpringContextHolder.getBean(AttachRowService.class);
        bean.saveAttachRelation(entityClass, filedName, entityId, attachIdArr);
    }
    
    /**
     * 返回与数据相关的附件列表数据
     * @param className 数据实体类名
     * @param filedName 附件对应字段
     * @param entityId 数据实体ID
     * @return List 类型
     */
    public static List<Attachment> getAttachmentList(String className, String filedName, String entityId) {
        AttachRowService bean = SpringContextHolder.getBean(AttachRowService.class);
        return bean.getAttachmentList(className, filedName, entityId);
    }

    /**
     * 返回与数据相关的附件列表数据
     * @param entityClass 数据实体类型
     * @param filedName 附件对应字段
     * @param entityId 数据实体ID
     * @return List 类型
     */
    public static List<Attachment> getAttachmentList(Class<?> entityClass, String filedName, String entityId) {
        AttachRowService bean = SpringContextHolder.getBean(AttachRowService.class);
        return bean.getAttachmentList(entityClass, filedName, entityId);
    }
    
    /**
     * 根据传入的实体ID删除附件相关记录
     * @param entityIdArr 实体ID数组
     * @param clazz 实体类型
     * @param filedName 实体对应的字段名称
     * @param isDelAttach 是否删除连带的附件
     */
    public static void deleteAttachmentRow(String[] entityIdArr, Class<?> clazz, String filedName, boolean isDelAttach) {
        AttachRowService bean = SpringContextHolder.getBean(AttachRowService.class);
        bean.deleteAttachmentRow(entityIdArr, clazz, filedName, isDelAttach);
    }

    /**
     * 将一对多的表单上的附件设置到附件关联表中<br>
     * <b>如果数据为修改的数据，会先将旧的附件关系记录删除，在添加新的附件</b>
     * @param clazz 实体类型
     * @param filedName 实体对应字段
     * @param entityId 实体ID
     * @param attachIdArr 附件ID
     */
    public static void updateAttachmentRow(Class<?> clazz, String filedName, String entityId, String[] attachIdArr){
        AttachRowService bean = SpringContextHolder.getBean(AttachRowService.class);
        bean.updateAttachmentRow(clazz, filedName, entityId, attachIdArr);
    }

}
