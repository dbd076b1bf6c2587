package com.bellerex.upload.service;

import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.upload.domain.AttachBlobEntity;
import com.bellerex.upload.mapper.AttachBlobEntityMapper;

import org.springframework.stereotype.Service;

/**
 * 附件Blob Service
 */
@Service("attachBlobEntityService")
public class AttachBlobEntityService
		extends BaseService<AttachBlobEntityMapper, AttachBlobEntity> {
}
