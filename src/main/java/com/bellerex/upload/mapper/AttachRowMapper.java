package com.bellerex.upload.mapper;

import com.bellerex.mybatis.ty.service.IBaseMapper;
import com.bellerex.upload.domain.AttachRow;

/**
 * 业务附件关联表Mapper
 */
public interface AttachRowMapper extends IBaseMapper<AttachRow> {
}
