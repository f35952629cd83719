package com.telnelin.license.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.license.entity.LicenseCard;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis-Plus base mapper for LicenseCard; all CRUD comes from BaseMapper.
 */
@Mapper
public interface LicenseCardMapper extends BaseMapper<LicenseCard> {}
