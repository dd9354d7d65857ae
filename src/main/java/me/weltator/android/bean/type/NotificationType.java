/*
 * Integer codes 1 through 4 for notification kinds: comments, replies, new fans and private
 * messages.
 */
package me.weltator.android.bean.type;

public class NotificationType {

	/**
	 * 通知类型
	 */

	//攻略评论
	public static final int COMMENT = 1;

	//评论的评论
	public static final int COMMENT_REPLY = 2;

	//获得新粉丝
	public static final int NEW_FAN = 3;

	//私信
	public static final int PRIVATE_MESSAGE = 4;

}
