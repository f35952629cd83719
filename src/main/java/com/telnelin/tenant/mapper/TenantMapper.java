package com.telnelin.tenant.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.tenant.entity.TenantRow;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis-Plus base mapper for TenantRow; all CRUD comes from BaseMapper.
 */
@Mapper
public interface TenantMapper extends BaseMapper<TenantRow> {}
