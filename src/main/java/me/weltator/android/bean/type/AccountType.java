package me.weltator.android.bean.type;

/**
 * 登录账号类型
 * <p>
 * weibo: 微博 wechat: 微信 mobile: 手机号 qq: QQ
 */

public enum AccountType {
    /**
     * Lowercase names are the text form; renaming one changes name() and valueOf().
     */
    weibo, wechat, mobile, qq
};
