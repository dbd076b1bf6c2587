/*
 * Saves an Attachment in one transaction, surrounded by hooks from every AbstractAttachBusiness
 * bean. All saveBefore hooks run first, then baseDao.insert, then all saveAfter hooks. A runtime
 * exception from any step rolls back the insert under Spring's default rules.
 */
package com.bellerex.upload.utils.operation;

import com.bellerex.core.util.SpringContextHolder;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.upload.domain.Attachment;

import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 文件上传公共业务类， 在文件保存时，自动执行相应的业务，以实现解耦
 * <p>
 */
@Service
public class FinalOperationService extends BaseService {

    /**
     * 在执行文件保存之前和之后，依次调用业务实现类的方法，并在事务中执行
     *
     * @param att
     * @return
     */
    @Transactional
    public Attachment handle(Attachment att) {
        Map<String, AbstractAttachBusiness> beanMap = SpringContextHolder.getBeans(AbstractAttachBusiness.class);
        // When getBeans returns null, the attachment is returned without being inserted.
        if (beanMap != null) {
            beanMap.forEach((k, v) -> {
                // The hooks' return values are ignored, so a hook affects the saved record only by
                // changing att itself.
                v.saveBefore(att);
            });
            baseDao.insert(att);
            beanMap.forEach((k, v) -> {
                v.saveAfter(att);
            });
        }
        return att;
    }
}
