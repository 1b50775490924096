/*
 * Describes one immutable contact row: its type, title, text and optional logo, all fixed at
 * construction.
 */
package com.weldaza.fma.model.views;

/**
 * One row of the contact screen. The type picks the row's layout.
 */
public class ContactInfo {

	/**
	 * The type constants are plain ints; a value outside 0 to 4 matches no layout.
	 */
	public static final int TYPE_PLAIN = 0;
	/**
	 * The info is an address, shown with a map.
	 */
	public static final int TYPE_MAP = 1;
	/**
	 * The info is a URL opened by a button titled with the title.
	 */
	public static final int TYPE_LINK = 2;
	public static final int TYPE_LOGO = 3;
	/**
	 * The row shows the business name.
	 */
	public static final int TYPE_BUSINESS_NAME = 4;

	private final int type;
	private final String title;
	private final String info;
	/**
	 * A value of 0 means no logo; for link, logo and business-name rows it is not shown beside the
	 * text.
	 */
	private final int logo;

	/**
	 * @param logo a drawable resource id shown beside a plain or map row, 0 for none
	 */
	public ContactInfo(int type, String title, String info, int logo) {
		this.type = type;
		this.title = title;
		this.info = info;
		this.logo = logo;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getInfo() {
		return info;
	}

	public int getLogo() {
		return logo;
	}
}
