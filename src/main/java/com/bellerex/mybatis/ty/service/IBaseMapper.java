package com.bellerex.mybatis.ty.service;

/**
 * 实体 Mapper 的公共接口
 * @param <T> 实体类型
 */
public interface IBaseMapper<T> {
}
