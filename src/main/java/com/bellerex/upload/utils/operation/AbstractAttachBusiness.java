package com.bellerex.upload.utils.operation;

import com.bellerex.upload.domain.Attachment;

/**
 * 业务操作（所有模块必须实现），事务执行，文件执行完毕后有需要对数据进行其他操作时执行
 * <p>
 */
public interface AbstractAttachBusiness {
    /**
     * 执行业务逻辑（文件保存之前）
     *
     * @param att
     * @return
     */
    Attachment saveBefore(Attachment att);

    /**
     * 执行业务逻辑（文件保存之后）
     *
     * @param att
     * @return
     */
    Attachment saveAfter(Attachment att);
}
