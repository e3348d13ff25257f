/*
 * Plain data holder for one phone contact, carrying the contact's number and name plus profile
 * fields.
 */
package com.alterex.options.mine.friends;

/**
 * 手机联系人
 */
public class MobileFriend {
    public String mobile; //手机号码
    public String nickname; //用户昵称
    public String name; //姓名
    public String alias; //用户备注名
    public String is_blacked; //黑名单状态
    public String hobby; //爱好
    public String job; //工作
    public String follow_type;
    public String need_confirm;
    public String py; //拼音索引
    public String sex; //性别
    public String uid;
    public String uname;

    /**
     * Sets only mobile and name; every other field stays null.
     */
    public MobileFriend(String number, String name) {
        this.mobile = number;
        this.name = name;
    }
}
