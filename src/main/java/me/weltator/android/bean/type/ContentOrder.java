/*
 * Integer codes choosing the content sort order: by time or by evaluation.
 */
package me.weltator.android.bean.type;

public class ContentOrder {
	
	/**
	 * 排序类型（时间，评分）
	 */
	
	public static final int time = 1;
	
	public static final int evaluate = 2;

}
