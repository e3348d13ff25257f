// Stand-in for the WeChat SDK (com.tencent.mm.sdk.modelbase): base of requests to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
