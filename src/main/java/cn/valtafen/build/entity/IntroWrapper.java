/*
 * Serializable pair of a file string and an int resource value, both public fields.
 */
package cn.valtafen.build.entity;

import java.io.Serializable;

public class IntroWrapper implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String file;
	
	public int res;
	
}
