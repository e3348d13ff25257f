/*
 * One share target, a user or a group, as listed for selection.
 */
package com.alterex.options.share;

/**
 * 分享对象实体
 */
public class ShareEntity {

    public String uid;
    public String nickname;
    public String uname;
}
