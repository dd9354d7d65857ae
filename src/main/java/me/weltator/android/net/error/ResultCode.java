/*
 * Lists result statuses, each tied to its own numeric code returned by getCode; every constant
 * passes a code, so the -100 field default is always replaced.
 */
package me.weltator.android.net.error;

public enum ResultCode {
    Success(1),
    Fail(-1),
    Unauthorized(401),
    LoginFailed(40000),
    UserBlocked(40001),
    UserAlreadyRegistered(40002),
    WeiboTokenInvalid(50001),
    TimeOut(60001),
    NoCredit(50002),
    UserNotExist(50003),
    WechatTokenInvalid(50004),
    WeiboTokenAlreadyBind(50005),
    WechatTokenAlreadyBind(50006);
    
    int code = -100;
    
    private ResultCode(int code){
        this.code = code;
    }
    
    public int getCode(){
        return code;
    }
}
