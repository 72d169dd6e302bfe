/*
 * Serializable record for one template that links optional text, image and resource parts and a
 * nested MixTemplate, along with category, ordering and display fields. Every field is public and
 * starts at zero, false or null.
 */
package cn.valtafen.build.entity.template;

import java.io.Serializable;

public class Template implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;

	public int category;

	public int channel;

	public TextTemplate text;

	public ImageTemplate image;

	public ResourcesTemplate resources;

	public boolean cover;

	public int degrees;

	public long timeLimit;

	public boolean auto;

	public int hidden;

	public int type;
	public int sort;

	public MixTemplate mixTemplate;
	public String categoryName;

	/**
	 * Runs the superclass finalize first, then drops the references to the nested parts.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		mixTemplate = null;
		text = null;
		image = null;
		resources = null;
	}
}
