package com.bellerex.upload.mapper;

import com.bellerex.mybatis.ty.service.IBaseMapper;
import com.bellerex.upload.domain.Attachment;

/**
 * 附件信息Mapper
 */
public interface AttachmentMapper extends IBaseMapper<Attachment> {
}
