/*
 * Integer codes for a user's relation to a game, from none (-1) through wanna, ongoing, played and
 * cancel.
 */
package me.weltator.android.bean.type;

public class UserGameType {

	/**
	 * 用户游戏状态
	 */

	public static final int norelation = -1;
	
	//想玩
	public static final int wanna = 0;

	//正在玩
	public static final int ongoing = 1;

	//玩过
	public static final int played = 2;

	//放弃
	public static final int cancel = 3;

	public static final int deleted = 3;

	/**
	 * True only for 0 to 2 (wanna, ongoing, played); -1 and 3 give false.
	 */
	public static boolean hasAttented(int type) {
		return type >= wanna && type <= played;
	}
}
