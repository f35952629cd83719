/*
 * MyBatis-Plus mapper exposing the inherited BaseMapper CRUD methods for InstanceRow records.
 */
package com.telnelin.platform.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.platform.entity.InstanceRow;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface InstanceMapper extends BaseMapper<InstanceRow> {}
