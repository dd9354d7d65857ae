package me.weltator.android.bean.type;

/**
 * Each constant names one tracked user action; order fixes ordinal().
 */
public enum UserJobAction {
	/**
	 * 查看游戏详情页面
	 */
	clickGame,
	/**
	 * 关注游戏
	 */
	attentGame,
	/**
	 * 填写游戏攻略
	 */
	postGame,
	/**
	 * 编辑攻略的游戏
	 */
	addPostGame,
	/**
	 * 编辑攻略拖动段落
	 */
	dragPostSegment,
	/**
	 * 编辑攻略添加图片
	 */
	addPostMedia,
	
	readPost
}
