/*
 * Finishes an upload in one transaction: it runs the before hook of every AbstractAttachBusiness
 * bean in the Spring context, saves the attachment, caches it as JSON in the Redis hash
 * "uploadFile" under its id, and then runs each bean's after hook.
 */
package com.bellerex.upload.utils.operation;

import com.alibaba.fastjson.JSON;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.upload.domain.Attachment;
import com.bellerex.upload.mapper.AttachmentMapper;
import com.bellerex.util.utils.SpringContextHolder;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 文件上传最终步骤
 *
 */

@Service
public class FinalOperationService extends BaseService<AttachmentMapper, Attachment> {

    @Resource(name = "redisTemplate")
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * 文件最终操作
     *
     * @param att
     * @return Attachment
     */
    @Transactional
    public Attachment handle(Attachment att) {
        Map<String, AbstractAttachBusiness> beanMap = SpringContextHolder.getBeans(AbstractAttachBusiness.class);
        // If no bean map is returned, nothing is saved or cached, and att comes back unchanged.
        if (beanMap != null) {
            //before
            beanMap.forEach((k, v) -> v.before(att));
            // Saving comes after every before hook, so changes the hooks make to att are stored.
            save(att);//保存附件
            redisTemplate.opsForHash().put("uploadFile", att.getId(), JSON.toJSONString(att));
            //after
            beanMap.forEach((k, v) -> v.after(att));
        }
        // The same instance is returned, with any changes the hooks made.
        return att;
    }
}
