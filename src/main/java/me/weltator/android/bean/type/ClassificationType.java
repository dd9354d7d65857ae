/*
 * Integer codes marking whether a classification node is a leaf.
 */
package me.weltator.android.bean.type;

public class ClassificationType {

    /**
     * 分类层级类型
     */

    // 叶子节点（最底层）
    public static final int LEAF = 0;
    // 非叶子节点
    public static final int NONE_LEAF = 1;

}
