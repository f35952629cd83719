package com.telnelin.tenant.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.tenant.entity.FeatureGrantLogRow;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis-Plus base mapper for FeatureGrantLogRow; all CRUD comes from BaseMapper.
 */
@Mapper
public interface FeatureGrantLogMapper extends BaseMapper<FeatureGrantLogRow> {}
