package me.weltator.android.bean.type;

/**
 * 0 and 1 give the tagged kind; 2 marks a deleted tag.
 */
public class TagType {

	/**
	 * 标签类型
	 */

	//游戏
	public static final int GAME = 0;

	//攻略
	public static final int CONTENT = 1;

	//删除
	public static final int DELETED = 2;

}
