/*
 * Integer codes for a user's gender, with 0 meaning not filled in.
 */
package me.weltator.android.bean.type;

public class UserGenderType {

	/**
	 * 用户性别类型
	 */

	//未填
	public static final int unknown = 0;

	//男
	public static final int male = 1;

	//女
	public static final int female = 2;

}
