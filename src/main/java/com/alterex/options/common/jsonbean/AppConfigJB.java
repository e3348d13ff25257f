/*
 * Configuration bean extending BaseJB that gathers app settings into nested holder classes:
 * grouped function lists, a prompt, the URL set, version strings, login text, config flags,
 * payment switches and im names. Each nested class is a non-static inner class, so every instance
 * belongs to an enclosing AppConfigJB object.
 */
package com.alterex.options.common.jsonbean;

import com.alterex.base.BaseJB;

import java.util.List;

public class AppConfigJB extends BaseJB
{
    /**
     * Each function list is a list of lists of funcListInfo, so entries sit in nested groups; the
     * discover, my and myshop lists share this shape.
     */
    public List<List<funcListInfo>> func_discover_list;
    public List<List<funcListInfo>> func_my_list;
    public List<List<funcListInfo>> func_myshop_list;
    public Promp promptlist;
    public URLListJB urllist;
    public VerInfo ver;
    public loginInfo login;
    public Config config;
    
    public PayList paylist;
    
    public Im im;
    
    public class funcListInfo
    {
        // 功能列表
        public String id;
        public String name;
        public String thumb_url;
        public String type;
        public String url;
    }
    
    public class VerInfo // 存储配置版本信息。
    {
        /**
         * Each version string pairs with one list or config block above: config_ver with config,
         * and the func_*_ver strings with the matching func_*_list.
         */
        public String config_ver;
        public String func_discover_ver;
        public String func_my_ver;
        public String func_myshop_ver;
    }
    
    public class loginInfo // 存储登录相关的配置。
    {
        public String bulletin;
        
    }
    
    public class Promp
    {
        public String openshop_after;
        
    }
    
    public class Config
    {
        public String guest_choose_comm;// 后台“选择小区”功能点开关
        public String display_type_list;
        public String ad_height;
        
    }
    
    public class Im
    {
        /**
         * These two fields have no access modifier, unlike the rest, so only code in this package
         * can read them directly.
         */
        String orgname;
        String appname;
        
    }
    
    public class PayList
    {
        public PayStatus alipay;
        public PayStatus wxpay;
        
    }
    
    public class PayStatus
    {
        public String enabled;// 是否可以使用
        
    }
}
