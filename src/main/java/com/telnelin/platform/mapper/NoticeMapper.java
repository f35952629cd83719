/*
 * MyBatis-Plus mapper exposing the inherited BaseMapper CRUD methods for NoticeRow records.
 */
package com.telnelin.platform.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telnelin.platform.entity.NoticeRow;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface NoticeMapper extends BaseMapper<NoticeRow> {}
