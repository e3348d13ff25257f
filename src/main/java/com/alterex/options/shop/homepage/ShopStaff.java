/*
 * Holds one staff member's id, name, title, role and duty flags.
 */
package com.alterex.options.shop.homepage;

public class ShopStaff {
	public String uid;
	public String nickname;
	public String title;
	public String role;
	public boolean enable;
	public boolean is_duty;
}
