/*
 * Response body extending BaseListJB with a userlist of phone contacts.
 */
package com.alterex.options.mine.friends;

import com.alterex.base.BaseListJB;

import java.util.List;

/**
 * 手机联系人JB
 */
public class MobileFriendJB extends BaseListJB {
    public List<MobileFriend> userlist; //手机联系人List
}
