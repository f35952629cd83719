package com.telnelin.tenant.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.tenant.entity.SubscriptionRow;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis-Plus base mapper for SubscriptionRow; all CRUD comes from BaseMapper.
 */
@Mapper
public interface SubscriptionMapper extends BaseMapper<SubscriptionRow> {}
