package com.bellerex.mybatis.ty.service;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 服务基类，提供数据访问对象 baseDao
 * @param <M> 实体 Mapper
 * @param <T> 实体类型
 */
public abstract class BaseService<M extends IBaseMapper<T>, T> {

    @Autowired
    protected BaseDao baseDao;
}
