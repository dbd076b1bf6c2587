/*
 * Saves an attachment record in one transaction, letting each AbstractAttachBusiness bean act on
 * it just before and just after the insert, then returns the same object.
 */
package com.bellerex.upload.utils.operation;

import com.bellerex.core.util.SpringContextHolder;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.upload.domain.Attachment;

import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FinalOperationService extends BaseService{

	/**
	 * 1.保存附件信息
	 * 2.处理业务回调
	 * @param att 附件信息
	 */
	@Transactional
	public Attachment handle(Attachment att) {
		Map<String, AbstractAttachBusiness> beanMap = SpringContextHolder.getBeans(AbstractAttachBusiness.class);
		// When the map is null, no insert happens and att is returned unsaved.
		if(beanMap!=null) {
			beanMap.forEach((k,v)->v.preAttachSave(att));
			baseDao.insert(att);//保存附件信息
			// These hooks run inside the same transaction, so an unchecked exception from any hook
			// rolls back the insert.
			beanMap.forEach((k,v)->v.afterAttachSave(att));
		}
		return att;
	}
}
