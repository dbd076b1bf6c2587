package com.bellerex.upload.mapper;

import com.bellerex.mybatis.ty.service.IBaseMapper;
import com.bellerex.upload.domain.AttachBlobEntity;

/**
 * 附件二进制Mapper
 */
public interface AttachBlobEntityMapper extends IBaseMapper<AttachBlobEntity> {
}
