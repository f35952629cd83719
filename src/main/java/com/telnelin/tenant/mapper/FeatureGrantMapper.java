package com.telnelin.tenant.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.tenant.entity.FeatureGrantRow;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis-Plus base mapper for FeatureGrantRow; all CRUD comes from BaseMapper.
 */
@Mapper
public interface FeatureGrantMapper extends BaseMapper<FeatureGrantRow> {}
