/*
 * MyBatis-Plus mapper exposing the inherited BaseMapper CRUD methods for OpLogRow records.
 */
package com.telnelin.platform.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.platform.entity.OpLogRow;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OpLogMapper extends BaseMapper<OpLogRow> {}
