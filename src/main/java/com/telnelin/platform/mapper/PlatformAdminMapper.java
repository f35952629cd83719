/*
 * MyBatis-Plus mapper exposing the inherited BaseMapper CRUD methods for PlatformAdminRow records.
 */
package com.telnelin.platform.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.platform.entity.PlatformAdminRow;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface PlatformAdminMapper extends BaseMapper<PlatformAdminRow> {}
