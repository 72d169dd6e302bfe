package cn.valtafen.entity;

import cn.valtafen.entity.basic.BasicEntity;

/**
 * 只有 code 和 msg 的回复
 */
public class Result extends BasicEntity {

	private static final long serialVersionUID = 1L;

}
