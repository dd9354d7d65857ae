package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

/** Stand-in for the WeChat SDK's response base: error code 0 is success, -2 a cancel. */
public abstract class BaseResp {
    public int errCode;
    public String errStr;
    public String transaction;
    public String openId;

    public void toBundle(Bundle bundle) {
        bundle.putInt("errCode", errCode);
        bundle.putString("errStr", errStr);
        bundle.putString("transaction", transaction);
        bundle.putString("openId", openId);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("errCode");
        errStr = bundle.getString("errStr");
        transaction = bundle.getString("transaction");
        openId = bundle.getString("openId");
    }
}
