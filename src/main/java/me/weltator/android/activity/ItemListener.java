package me.weltator.android.activity;

/**
 * 页面列表更新回调
 *
 */
public interface ItemListener {

    /**
     * 页面添加回调
     */
    void onItemAdded(BaseLifecycleActivity c);

    /**
     * 页面移除回调
     */
    void onItemRemoved(BaseLifecycleActivity c);

    /**
     * 页面内容变更回调
     */
    void onItemChanged(BaseLifecycleActivity c);

    /**
     * 页面被选中
     */
    void onItemSelected(BaseLifecycleActivity c);

}
