package com.telnelin.tenant.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.tenant.entity.TenantIndustryRow;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis-Plus base mapper for TenantIndustryRow; all CRUD comes from BaseMapper.
 */
@Mapper
public interface TenantIndustryMapper extends BaseMapper<TenantIndustryRow> {}
