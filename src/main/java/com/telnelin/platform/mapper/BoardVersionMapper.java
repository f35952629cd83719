/*
 * MyBatis-Plus mapper exposing the inherited BaseMapper CRUD methods for BoardVersionRow records.
 */
package com.telnelin.platform.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.platform.entity.BoardVersionRow;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BoardVersionMapper extends BaseMapper<BoardVersionRow> {}
