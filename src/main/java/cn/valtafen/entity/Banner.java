/*
 * Serializable type for a home-page banner; it declares no fields.
 */
package cn.valtafen.entity;

import java.io.Serializable;

/**
 * 首页广告（App.banners）
 */
public class Banner implements Serializable {

	private static final long serialVersionUID = 1L;

}
