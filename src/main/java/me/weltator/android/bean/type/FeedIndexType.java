/*
 * Integer codes 0 through 4 choosing which discovery feed to show: new or favoured content,
 * attended or hot games, new players.
 */
package me.weltator.android.bean.type;

public class FeedIndexType {

	/**
	 * 发现类型
	 */

	//最新攻略
	public static final int NEW_CONTENT = 0;

	//最赞攻略
	public static final int FAVOUR_CONTENT = 1;

	//关注游戏
	public static final int ATTENT_GAME = 2;

	//热门游戏
	public static final int HOT_CONTENT = 3;

	//最新玩家
	public static final int NEW_FRIEND = 4;

}
