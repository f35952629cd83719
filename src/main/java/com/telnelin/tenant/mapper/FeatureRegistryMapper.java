package com.telnelin.tenant.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.tenant.entity.FeatureRegistryRow;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis-Plus base mapper for FeatureRegistryRow; all CRUD comes from BaseMapper.
 */
@Mapper
public interface FeatureRegistryMapper extends BaseMapper<FeatureRegistryRow> {}
