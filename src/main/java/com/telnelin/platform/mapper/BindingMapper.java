/*
 * MyBatis-Plus mapper exposing the inherited BaseMapper CRUD methods for BindingRow records.
 */
package com.telnelin.platform.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.platform.entity.BindingRow;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BindingMapper extends BaseMapper<BindingRow> {}
