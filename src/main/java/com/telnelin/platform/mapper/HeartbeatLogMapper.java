/*
 * MyBatis-Plus mapper exposing the inherited BaseMapper CRUD methods for HeartbeatLogRow records.
 */
package com.telnelin.platform.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.platform.entity.HeartbeatLogRow;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface HeartbeatLogMapper extends BaseMapper<HeartbeatLogRow> {}
