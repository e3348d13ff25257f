package com.alterex.options.common.jsonbean;

import com.alterex.base.BaseJB;

import java.util.List;

//用户信息
public class UserInfoJB extends BaseJB
{
    public UserInfo userinfo;
    
    /**
     * Every flag is a String, and the flags do not share one convention. The cfg_voice,
     * cfg_vibrate and cfg_silent fields use "0" for allowed. The cfg_query_* fields use "1" for
     * allowed.
     */
    public class UserInfo
    {
        public String uid;
        public String uname;
        /** 昵称 */
        public String nickname;
        /** 手机号码 */
        public String mobile;
        /** 男 0 女 1 */
        public String sex;
        public String signature; // 个性签名
        public String hobby;
        public String job;
        
        public String qrdata;
        
        public String last_login_time;
        /** 客人申请 1同意 0不同意*/
        public String need_confirm;
        /**允许最多店铺数*/
        public String max_shop;
        
        /**口令查询*/
        public String code;
        
        //提醒
        /** 消息提醒：声音 0允许 1不允许 */
        public String cfg_voice;
        /** 消息提醒：震动 0允许 1不允许 */
        public String cfg_vibrate;
        //消息通知， 允许发送消息
        public String cfg_notify;
        /** 悄悄提醒： 0允许 1不允许 */
        public String cfg_silent;
        
        //隐私
        /** 允许搜索到我：通过昵称搜索 0 不允许 1允许  */
        public String cfg_query_by_uname;
        /** 允许搜索到我：通过手机号码搜索  0 不允许 1允许 */
        public String cfg_query_by_mobile;
        
        /** 拼音 简化汉字  */
        public String py;
        /** 默认小区信息  */
        public List<Community> addresslist;
        
        /**关注信息*/
        public FollowInfo followinfo;
        public String shop;
    }
    
    /**
     * Here cfg_silent uses "1" for "remind", which is the opposite of UserInfo.cfg_silent, where
     * "0" means allowed.
     */
    public class FollowInfo
    {
        public String alias;
        /**拉黑， 0 不加黑 1 加黑*/
        public String is_blacked;
        /**悄悄提醒， 0不提醒 1提醒*/
        public String cfg_silent;
        public String top_time;
        public String follow_type;
    }
}
