/*
 * Integer codes telling whether a favour targets content or a comment.
 */
package me.weltator.android.bean.type;

public class FavourType {

	/**
	 * 赞类型
	 */

	//攻略
	public static final int CONTENT = 0;

	//评论
	public static final int COMMENT = 1;

}
