/*
 * Shows short toasts, and turns a request's Meta into the text shown for a failure. A null Meta
 * gives a network-error message, and a code matching one of the listed ResultCode values gets a
 * fixed message. Any other code shows the server's description, or a generic message with the code
 * when that is blank.
 */
package me.weltator.android.util;

import android.content.Context;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;

import me.weltator.android.net.error.Meta;
import me.weltator.android.net.error.ResultCode;

public class ToastUtil {

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Tells the user why a request failed. A null meta means no usable answer came back.
     */
    public static void showError(Context context, Meta meta) {
        show(context, errorText(meta));
    }

    static String errorText(Meta meta) {
        if (meta == null) {
            return "网络错误";
        }
        // Scans all ResultCode values for one whose numeric code equals the meta's; a match
        // without its own case hits the default and the scan goes on.
        for (ResultCode resultCode : ResultCode.values()) {
            if (resultCode.getCode() == meta.getCode()) {
                switch (resultCode) {
                    case LoginFailed:
                        return "登录失败";
                    case UserBlocked:
                        return "该用户已被封禁";
                    case UserAlreadyRegistered:
                        return "该用户已注册";
                    case WeiboTokenInvalid:
                        return "微博授权已失效，请重新授权";
                    case WechatTokenInvalid:
                        return "微信授权已失效，请重新授权";
                    case NoCredit:
                        return "积分不足";
                    case UserNotExist:
                        return "用户不存在";
                    case WeiboTokenAlreadyBind:
                        return "该微博账号已绑定其他用户";
                    case WechatTokenAlreadyBind:
                        return "该微信账号已绑定其他用户";
                    case TimeOut:
                        return "请求超时，请重试";
                    default:
                        break;
                }
            }
        }
        // Blank per isBlank means null, empty or only whitespace; e.g. code 500 with no
        // description gives "操作失败 500".
        return StringUtils.isBlank(meta.getDesc()) ? "操作失败 " + meta.getCode() : meta.getDesc();
    }
}
