/*
 * Builds the request URLs the app sends to its server, each as a string made of a base address, a
 * path and query parameters. There are two bases. The fixed entry base linkin serves register,
 * appconfig, sendcode, verifycode, login, newLogin and guestLogin, and every other builder takes
 * its base from getNewBase, which loads it lazily. Every builder except register, sendcode,
 * verifycode, login, newLogin and guestLogin first makes sure the shared static token is loaded,
 * reading the stored access token through SPUtil with mcontext when it is empty, and then appends
 * it as access_token. Several builders also fill an empty uid from storage, and some cursor,
 * keyword and alias values go through encode before they are appended. The int request codes sit
 * alongside, and no builder in this class reads them.
 */
package com.alterex.util.net;

import android.content.Context;
import android.util.Log;

import com.alterex.util.CheckUtil;
import com.alterex.util.SPUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.net.URLEncoder;

/**
 * 所有链接的实例类
 */
public class NetURL {
    /**
     * Context handed to SPUtil for the token, uid and api-base lookups. It must be assigned before
     * the first builder that needs one of those lookups, and builders whose fields are already
     * filled never touch it.
     */
    public static Context mcontext;
    /**
     * Cached access token shared by all token builders. Once it is non-empty it is reused as is
     * and never read from storage again, so any code that stores a new token or removes one must
     * also assign or clear this field, or later URLs will carry the old value.
     */
    public static String token;
    /**
     * Plain int request codes, kept next to the builders but never read by them. The list is not
     * in numeric order: USERUPDATEINFO = 10005 appears after the icon codes, FOLLOWGROUP = 10602
     * sits among the follow codes and SHOPSTAFF = 10217 sits among the 102xx shop codes. Scan the
     * whole list before choosing a new value, so that codes stay distinct.
     */
    public final static int REGISTER = 10000; //注册
    public final static int SENDCODE = 10001; // 发送验证码
    public final static int VERIFYCODE = 10002; // 验证验证码
    public final static int LOGIN = 10003; // 登陆
    public final static int MODIFYPWD = 10004; // 修改密码
    public final static int USERINFO = 10006; // 用户信息
    public final static int USERNEARBY = 10007; // 附近的人
    public final static int USERQUERY = 10008; // 用户查询
    public final static int USERSHOP = 10009; // 用户所对应的商家
    public final static int SEARCHALL = 10010; // 搜索（商家、人脉、群、广场）
    public final static int USERMOBILEINFO = 10011; // 修改手机里的信息
    public final static int GUESTLOGIN = 10012; // 游客登陆
    public final static int APPCONFIG = 10013; // 配置信息
    public final static int NEWLOGIN = 10014; // 新的登陆，输入新的验证码

    public final static int UPLOADICON = 10301; // 上传图标
    public final static int ICON = 10302; // 获取 图标 接口（用户信息）

    public final static int USERUPDATEINFO = 10005; // 修改个人信息

    public final static int FILEGET = 10303; // 获取文件
    public final static int FILEUPLOAD = 10304; // 上传文件

    public final static int COMMQUERY = 10100; // 查询城市
    public final static int COMMNEARBY = 10101; // 附近商家
    public final static int COMMCITY = 10102; // 城市查询


    public final static int SHOPINFO = 10201; // 商家信息
    public final static int SHOPSTAFF = 10217; // 商家员工
    public final static int SHOPUPDATEINFO = 10202; // 修改商家信息
    public final static int SHOPQUERY = 10203; // 商家查询接口
    public final static int SHOPTYPE = 10204; // 商家类型
    public final static int SHOPHOMEPAGE = 10205; // 商家active
    /**
     * Each six-digit code adds one digit to a five-digit code from the same block (102051 after
     * SHOPHOMEPAGE 10205, 102031 after SHOPQUERY 10203). Because of the extra digit, these codes
     * can never equal any five-digit code.
     */
    public final static int SHOPHOMEPAGEMORE = 102051; // 商家active---更多
    public final static int SHOPQUERYMORE = 102031; // 商家聚合查询---更多
    public final static int SHOPNEWS = 10206; // 商家内容
    public final static int SHOPNEWSMORE = 102061; // 商家内容
    public final static int SHOPQUERYNEWS = 10207; // 商家查询搜索到的某类内容
    public final static int SHOPADDCOMMENT = 10208; // 添加评论，可针对店铺News添加评论，也可针对商家评论
    public final static int SHOPUPDATESTAFF = 10209; // 添加主管或修改主管
    public final static int SHOPPUBLISH = 10210; //发布新信息
    public final static int SHOPADDHEART = 10211; //添加小心心
    public final static int SHOPUPDATEDUTY = 10212; // 商家员工上下班
    public final static int SHOPDEL = 10213; // 删除商家
    public final static int SHOPDELNEWS = 10214; // 删除商家内容
    public final static int SHOPDELCOMMENT = 10215; // 删除商家评论
    public final static int SHOPDELHEART = 10216; // 删除商家的小心心


    public final static int CUSTOMERCENTER = 10218; // 客户中心
    public final static int MARKETINGCENTER = 10219; // 营销中心
    public final static int ADDTOBECUSTOMER = 10220; // 添加到会员
    public final static int DELETECUSTOMER = 10221; // 从会员列表中删除
    public final static int ISCUSTOMER = 10222; // 是否是会员
    public final static int ISSTAFF = 10223; // 是否是员工


    public final static int SHOPPHOTOUPDATEINFO = 20222; // 商家图文修改信息


    public final static int SQUAREQUERYNEWS = 10401; //查询广场内容 /square/querynews
    public final static int SQUAREQUERYCOMMENT = 10402; //查询广场评论 /square/querycomment
    public final static int SQUAREPUBLISH = 10403; //发布广场信息 /square/publish
    public final static int SQUAREADDCOMMENT = 10404; //广场评论接口 /square/addcomment
    public final static int SQUAREDELNEWS = 10405; //删除广场内容 /square/delnews
    public final static int SQUAREDELCOMMENT = 10406; //删除广场评论 /square/delcomment
    public final static int SQUAREADDHEART = 10407; //添加广场小心心 /square/addheart
    public final static int SQUAREDELHEART = 10408; //删除广场小心心 /square/delheart
    public final static int SQUAREMYNEWS = 10409; //我的广场内容 /square/mynews


    public final static int SHARE = 10701; //分享 /share
    public final static int FAVORITE = 107011; // 添加到收藏夹
    public final static int APPREPORT = 10702; //提交应用错误报告 /app/report
    public final static int APPSUGGESTION = 10703; //提交应用的建议


    public final static int DOFOLLOWSHOP = 10501; //关注一家商家
    public final static int DOFOLLOWSHOPCANCEL = 10502; //取消关注一家商家
    public final static int DOFOLLOWUSER = 10503; //关注一个用户
    public final static int DOFOLLOWUSERCANCEL = 10504; //取消关注一个用户


    public final static int FOLLOWUSER = 10505; //获取我的人脉
    public final static int FOLLOWBLACKUSER = 10506; //加入黑名单
    public final static int FOLLOWWHITEUSER = 10507; //移除黑名单
    public final static int FOLLOWBLACKLIST = 10508; //查看黑名单
    public final static int FOLLOWNEWUSER = 10509; //新用户(加我或者对我关注)
    public final static int FOLLOWCONFIRM = 10510; //处理新用户关注
    public final static int FOLLOWTOPSHOP = 10511; //置顶商家
    public final static int FOLLOWUNTOPSHOP = 10512; //取消置顶商家
    public final static int FOLLOWSHOP = 10513; //获取我的所有关注
    public final static int FOLLOWMYSHOP = 10514; //获取我的所有关注
    public final static int FOLLOWSHOPS = 10515; //获取我的所有特别关注
    public final static int FOLLOWMORESHOP = 10516; //获取全部关注的商家
    public final static int FOLLOWUSERSETALIAS = 10517; //修改备注信息
    public final static int FOLLOWUSERUPDATE = 10518; // 更新用户的备注信息
    public final static int FOLLOWGROUPUPDATE = 10519; // 更新群的信息
    /**
     * FOLLOWGOODSHOP = 105141 follows the same six-digit pattern on FOLLOWMYSHOP = 10514, and
     * followGoodshop builds its URL.
     */
    public final static int FOLLOWGOODSHOP = 105141; // 获取我的所有关注
    public final static int FOLLOWGROUP = 10602; //该用户的群组

    public final static int GROUPADD = 10601; //添加群
    public final static int GROUPHOMEPAGE = 10603; //群基本信息
    public final static int GROUPUSER = 10604; //群成员
    public final static int GROUPDEL = 10605; //删除群
    public final static int GROUPOUT = 10606; //退出群
    public final static int GROUPADDUSER = 10607; //邀请成员进群
    public final static int GROUPDELUSER = 10608; //踢出群成员
    public final static int GROUPTRANSFER = 10609; //转让群
    public final static int GROUPJOIN = 10610; //申请加入群
    public final static int GROUPDEALJOIN = 10611; //处理新成员加入群
    public final static int GROUPNEWUSER = 10612; //新成员
    public final static int GROUPDEALTRANSFER = 10613; //转让群
    public final static int GROUPSETUSERALIAS = 10614; //设置群成员昵称
    public final static int GROUPUPDATEINFO = 10615; //设置群名称或群备注
    /**
     * PAY_INFO goes with payInfo, and PAY_ALIPAY and PAY_WECHAT go with aliPay and wechatPay, all
     * in the 108xx range.
     */
    public final static int PAY_INFO = 10888; //支付订单信息
    public final static int PAY_ALIPAY = 10801; //支付宝
    public final static int PAY_WECHAT = 10802; //微信


    /**
     * Coordinate-system tag appended as coordtype by userNearby, commNearby and shopQuery. The
     * field is not final, so reassigning it changes every location URL built afterwards.
     */
    public static String coordtype = "bd";


    /**
     * Preference key read by every token fallback. It is not final, so reassigning it would make
     * later lookups read a different stored entry.
     */
    public static String SP_ACCESSTOKEN = "sp_accesstoken";
    /**
     * Read once when the class loads, from the system property alterex.linkin or else the built-in
     * default. setNewBase does not affect it, so the seven entry builders keep this base even
     * after the API base has been switched.
     */
    private static String linkin = System.getProperty("alterex.linkin", "http://203.0.113.10/api");
    /**
     * API base for all builders outside the entry group. It stays null until getNewBase loads it
     * from storage or setNewBase assigns it.
     */
    private static String base;


    public static String SHOP = "shop";
    /**
     * Final, unlike DISCOUNT below, which holds the same text but can be reassigned. shopQuerynews
     * appends its type argument without encoding, so any value used there must be query-safe as
     * written.
     */
    public final static String SHOPQUERYNEWS_TYPE_DISCOUNT = "discount"; // 商家优惠活动入口

    public static String SQUARE = "square";

    public static String USER = "user";

    public static String GROUP = "group";

    public static String INFO = "info";

    /**
     * 评论更新类型  评论店铺或者是评论新闻，可取值：news 或 shop---商家新闻
     */
    public static String NEWS = "news";
    public static String DISCOUNT = "discount";

    /**
     * icon and uploadicon append their type argument unencoded. These values contain only letters
     * and an underscore, so they reach the query exactly as written.
     */
    public final static String ICONTYPE_USER = "user"; //用户头像
    public final static String ICONTYPE_USER_BIG = "user_big"; //用户 大尺寸 头像
    public final static String ICONTYPE_GROUP = "group"; // 群头像
    public final static String ICONTYPE_SHOP = "shop"; // 商家图标
    public final static String ICONTYPE_SHOP_BIG = "shop_big"; // 商家大尺寸图标

    /**
     * 评论的是商家或者是评论的是新闻
     */
    public final static String SHOPADDCOMMENT_TYPE_SHOP = "shop"; // 商家
    public final static String SHOPADDCOMMENT_TYPE_NEWS = "news"; // 动态


    /**
     * fileGet appends its type argument raw after fid. These three short words need no encoding.
     */
    public final static String FILETYPE_ORI = "ori"; // 原始路径
    public final static String FILETYPE_BIG = "big"; // 小控件使用尺寸
    public final static String FILETYPE_THUMB = "thumb"; // 缩略图尺寸

    public static String TEXT = "text"; // 广场信息text

    /**
     * Only assigns the field, so each builder called afterwards uses the new base, while URLs
     * already built keep the old one. Passing a value that CheckUtil.isEmpty treats as empty makes
     * the next getNewBase read the stored api value again.
     */
    public static void setNewBase(String newbase) {
        base = newbase;
    }

    /**
     * Lazy load. The first call that finds base empty reads the preference key api, falls back to
     * the built-in default, and caches the result. Later calls return the cached value without
     * reading storage, so a stored value that changes later takes effect only through setNewBase.
     * mcontext must be set before the first load.
     */
    public static String getNewBase() {
        if (CheckUtil.isEmpty(base)) {
            base = SPUtil.getString(mcontext, "api", "http://api.server.example/zj");
        }
        return base;
    }


    /**
     * Entry-base URL with no access token. mobile and guest_token are appended unencoded, so they
     * must already be query-safe.
     */
    public static String register(String mobile, String guest_token) {
        return linkin + "/user/register?mobile=" + mobile + "&guest_token=" + guest_token;
    }

    /**
     * The only entry-base builder that needs the token, so it runs the same stored-token fallback
     * as the API builders.
     */
    public static String appconfig() {
        // The fallback used throughout this class: storage is read only while the cached token is
        // empty. The current token is passed as the default, so when nothing is stored the field
        // keeps its empty value, and the URL then ends in access_token= followed by that value,
        // which prints as null if the field is null.
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return linkin + "/app/config?access_token=" + token;
    }

    /**
     * from is appended raw after mobile; neither value goes through encode.
     */
    public static String sendcode(String mobile, String from) {
        return linkin + "/user/sendcode?mobile=" + mobile + "&from=" + from;
    }

    public static String verifycode(String mobile, String code) {
        return linkin + "/user/verifycode?mobile=" + mobile + "&code=" + code;
    }

    /**
     * secret is appended without encode, so a value containing characters such as & or + must be
     * made query-safe by the caller.
     */
    public static String login(String mobile, String secret) {
        return linkin + "/user/login?mobile=" + mobile + "&secret=" + secret;
    }

    /**
     * Same /user/login path as login, but it sends a code parameter in place of secret.
     */
    public static String newLogin(String mobile, String code) {
        return linkin + "/user/login?mobile=" + mobile + "&code=" + code;
    }

    /**
     * Same /user/login path again, carrying only guest_token and no mobile.
     */
    public static String guestLogin(String guestToken) {
        return linkin + "/user/login?guest_token=" + guestToken;
    }

    /**
     * Uses the API base, not linkin, even though the path is under /user. secret is appended raw,
     * as in login.
     */
    public static String modifypwd(String secret) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/user/modifypwd?access_token=" + token + "&secret=" + secret;
    }

    public static String userUpdateinfo() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/user/updateinfo?access_token=" + token;
    }

    /**
     * An empty uid means the stored uid is used. This builder alone guards against that stored
     * value also being empty.
     */
    public static String userInfo(String uid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        if (CheckUtil.isEmpty(uid)) {
            // Reads the stored uid with "0" as the default, so a missing key yields uid=0.
            uid = SPUtil.getString(mcontext, "uid", "0");
            // Catches a uid that is stored but empty. The method logs it, forces "0" and sends a
            // caught Throwable through CrashReport.postCatchedException, so the case is recorded
            // without throwing. The other uid fallbacks skip this second check, so with an empty
            // stored uid they end in "uid=" with nothing after it.
            if (CheckUtil.isEmpty(uid)) {
                Log.e("uid", "uid is null!");
                uid = "0";
                CrashReport.postCatchedException(new Throwable("uid is null!"));
            }
        }
        return getNewBase() + "/user/info?access_token=" + token + "&uid=" + uid;
    }

    /**
     * Only cursor is encoded; lng and lat go in raw. Example: cursor "a b" gives cursor=a+b, while
     * a null cursor comes back unchanged from encode and prints as cursor=null.
     */
    public static String userNearby(String lng, String lat, String cursor) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/user/nearby?access_token=" + token + "&lng=" + lng + "&lat=" + lat + "&coordtype=" + coordtype + "&cursor=" + encode(cursor);
    }

    public static String userQuery() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/user/query?access_token=" + token;
    }

    /**
     * Path /follow/myshop_simple, even though the name and code refer to the user. searchAll
     * builds the identical string.
     */
    public static String userShop() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/follow/myshop_simple?access_token=" + token;
    }

    public static String searchAll() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/follow/myshop_simple?access_token=" + token;
    }

    public static String userMobileInfo() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/user/mobileinfo?access_token=" + token;
    }

    /**
     * type comes before id. Both are unencoded, so ids must be plain query-safe text.
     */
    public static String uploadicon(String type, String id) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/file/uploadicon?access_token=" + token + "&type=" + type + "&id=" + id;
    }

    public static String icon(String type, String id) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/file/icon?access_token=" + token + "&type=" + type + "&id=" + id;
    }

    /**
     * fid and type are appended raw; type is normally one of the FILETYPE_* strings.
     */
    public static String fileGet(String fid, String type) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/file/get?access_token=" + token + "&fid=" + fid + "&type=" + type;
    }

    /**
     * Carries only the token; the upload target is not named in the URL.
     */
    public static String fileUpload() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/file/upload?access_token=" + token;
    }

    public static String commQuery() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/comm/query?access_token=" + token;
    }

    /**
     * Same shape as userNearby under /comm: raw lng and lat, coordtype, then an encoded cursor.
     */
    public static String commNearby(String lng, String lat, String cursor) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/comm/nearby?access_token=" + token + "&lng=" + lng + "&lat=" + lat + "&coordtype=" + coordtype + "&cursor=" + encode(cursor);
    }

    public static String commCity() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/comm/city?access_token=" + token;
    }

    public static String shopInfo(String sid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/shop/info?access_token=" + token + "&sid=" + sid;
    }

    public static String shopUpdateInfo(String sid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/shop/updateinfo?access_token=" + token + "&sid=" + sid;
    }

    /**
     * No cursor or paging parameter, just a location with coordtype.
     */
    public static String shopQuery(String lng, String lat) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/shop/query?access_token=" + token + "&lng=" + lng + "&lat=" + lat + "&coordtype=" + coordtype;
    }

    public static String shopType() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/shop/type?access_token=" + token;
    }

    /**
     * Unlike most paged builders, this one appends cursor without encode, so the caller must pass
     * a cursor that is already query-safe. A null cursor prints as cursor=null.
     */
    public static String shopHomepage(String sid, String cursor) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/shop/homepage?access_token=" + token + "&sid=" + sid + "&cursor=" + cursor;
    }

    /**
     * cursor is unencoded here as well, together with id.
     */
    public static String shopnews(String id, String cursor) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/shop/news?access_token=" + token + "&id=" + id + "&cursor=" + cursor;
    }

    /**
     * cursor is raw, and type is fixed to news by the literal at the end of the string.
     */
    public static String shopNewsCommentQuery(String id, String cursor) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/shop/querycomment?access_token=" + token + "&id=" + id + "&cursor=" + cursor + "&type=news";
    }

    /**
     * k and cursor are encoded and type is not. Example: k "coffee & tea" becomes
     * k=coffee+%26+tea, so the & does not split the query.
     */
    public static String shopQuerynews(String type, String k, String cursor) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/shop/querynews?access_token=" + token + "&type=" + type + "&k=" + encode(k) + "&cursor=" + encode(cursor);
    }

    /**
     * type is appended before id, both raw; the SHOPADDCOMMENT_TYPE_* strings can be used for
     * type.
     */
    public static String shopAddcomment(String type, String id) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/shop/addcomment?access_token=" + token + "&type=" + type + "&id=" + id;
    }

    public static String shopUpdatestaff(String sid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/shop/updatestaff?access_token=" + token + "&sid=" + sid;
    }

    public static String shopPublish(String sid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/shop/publish?access_token=" + token + "&sid=" + sid;
    }

    /**
     * id comes before type here, the reverse of shopAddcomment; the parameters are named, so only
     * the argument order at call sites matters.
     */
    public static String shopAddheart(String id, String type) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/shop/addheart?access_token=" + token + "&id=" + id + "&type=" + type;
    }

    /**
     * An empty uid falls back to the stored uid or "0". is_duty is appended raw, so callers pass
     * its exact wire value.
     */
    public static String shopUpdateduty(String sid, String uid, String is_duty) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        if (CheckUtil.isEmpty(uid)) {
            uid = SPUtil.getString(mcontext, "uid", "0");
        }
        return getNewBase() + "/shop/updateduty?access_token=" + token + "&sid=" + sid + "&uid=" + uid + "&is_duty=" + is_duty;
    }

    public static String shopDel(String sid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/shop/del?access_token=" + token + "&sid=" + sid;
    }

    public static String shopDelnews(String id) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/shop/delnews?access_token=" + token + "&id=" + id;
    }

    /**
     * Same id and type pair as shopDelheart and shopAddheart, appended raw.
     */
    public static String shopDelcomment(String id, String type) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/shop/delcomment?access_token=" + token + "&id=" + id + "&type=" + type;
    }

    public static String shopDelheart(String id, String type) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/shop/delheart?access_token=" + token + "&id=" + id + "&type=" + type;
    }

    public static String shopStaff(String sid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/shop/staff?access_token=" + token + "&sid=" + sid;
    }


    /**
     * Path is /shop/client, not a customercenter path.
     */
    public static String customerCenter(String sid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/shop/client?access_token=" + token + "&sid=" + sid;
    }

    /**
     * Path is /shop/discountlist; only cursor is encoded.
     */
    public static String marketingCenter(String sid, String cursor) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/shop/discountlist?access_token=" + token + "&sid=" + sid + "&cursor=" + encode(cursor);
    }

    /**
     * uid fallback with no empty-value guard: an empty argument becomes the stored uid, or "0"
     * when nothing is stored.
     */
    public static String addToBeCustomer(String sid, String uid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        if (CheckUtil.isEmpty(uid)) {
            uid = SPUtil.getString(mcontext, "uid", "0");
        }
        return getNewBase() + "/shop/addclient?access_token=" + token + "&sid=" + sid + "&uid=" + uid;
    }

    public static String deleteCustomer(String sid, String uid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        if (CheckUtil.isEmpty(uid)) {
            uid = SPUtil.getString(mcontext, "uid", "0");
        }
        return getNewBase() + "/shop/delclient?access_token=" + token + "&sid=" + sid + "&uid=" + uid;
    }

    public static String isCustomer(String sid, String uid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        if (CheckUtil.isEmpty(uid)) {
            uid = SPUtil.getString(mcontext, "uid", "0");
        }
        return getNewBase() + "/shop/isclient?access_token=" + token + "&sid=" + sid + "&uid=" + uid;
    }

    public static String isStaff(String sid, String uid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        if (CheckUtil.isEmpty(uid)) {
            uid = SPUtil.getString(mcontext, "uid", "0");
        }
        return getNewBase() + "/shop/isstaff?access_token=" + token + "&sid=" + sid + "&uid=" + uid;
    }

    /**
     * Sends only sid besides the token.
     */
    public static String addDial(String sid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/shop/adddial?access_token=" + token + "&sid=" + sid;
    }


    /**
     * Paged square feed; the cursor is encoded.
     */
    public static String squareQuerynews(String cursor) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/square/querynews?access_token=" + token + "&cursor=" + encode(cursor);
    }

    /**
     * No cursor here, so one call returns whatever the server sends for this id.
     */
    public static String squareQuerycomment(String id) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/square/querycomment?access_token=" + token + "&id=" + id;
    }

    /**
     * Carries only the token; the content to publish is not put into the URL.
     */
    public static String squarePublish() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/square/publish?access_token=" + token;
    }

    public static String squareAddcomment(String id) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/square/addcomment?access_token=" + token + "&id=" + id;
    }

    public static String squareDelnews(String id) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/square/delnews?access_token=" + token + "&id=" + id;
    }

    public static String squareDelcomment(String id) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/square/delcomment?access_token=" + token + "&id=" + id;
    }

    public static String squareAddheart(String id) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/square/addheart?access_token=" + token + "&id=" + id;
    }

    public static String squareDelheart(String id) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/square/delheart?access_token=" + token + "&id=" + id;
    }

    /**
     * Same shape as squareQuerynews on the mynews path.
     */
    public static String squareMynews(String cursor) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/square/mynews?access_token=" + token + "&cursor=" + encode(cursor);
    }

    public static String doFollowShop(String sid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/follow/addshop?access_token=" + token + "&sid=" + sid;
    }

    public static String doFollowShopCancel(String sid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/follow/delshop?access_token=" + token + "&sid=" + sid;
    }

    /**
     * Takes no uid, unlike doFollowUserCancel, so the URL names no target user.
     */
    public static String doFollowUser() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/follow/adduser?access_token=" + token;
    }

    /**
     * An empty uid falls back to the stored uid, which is the device's own stored id and not a
     * followed user's.
     */
    public static String doFollowUserCancel(String uid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        if (CheckUtil.isEmpty(uid)) {
            uid = SPUtil.getString(mcontext, "uid", "0");
        }
        return getNewBase() + "/follow/deluser?access_token=" + token + "&uid=" + uid;
    }

    /**
     * Paged list of followed users; the cursor is encoded.
     */
    public static String followUser(String cursor) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/follow/user?access_token=" + token + "&cursor=" + encode(cursor);
    }

    /**
     * alias is encoded, so spaces and non-ASCII names survive; for example, a space becomes +, and
     * 中 becomes %E4%B8%AD.
     */
    public static String followSetAlias(String uid, String alias) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        if (CheckUtil.isEmpty(uid)) {
            uid = SPUtil.getString(mcontext, "uid", "0");
        }
        return getNewBase() + "/follow/setalias?access_token=" + token + "&uid=" + uid + "&alias=" + encode(alias);
    }

    /**
     * followBlackuser and followWhiteuser share the same uid fallback and differ only in path.
     */
    public static String followBlackuser(String uid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        if (CheckUtil.isEmpty(uid)) {
            uid = SPUtil.getString(mcontext, "uid", "0");
        }
        return getNewBase() + "/follow/blackuser?access_token=" + token + "&uid=" + uid;
    }

    public static String followWhiteuser(String uid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        if (CheckUtil.isEmpty(uid)) {
            uid = SPUtil.getString(mcontext, "uid", "0");
        }
        return getNewBase() + "/follow/whiteuser?access_token=" + token + "&uid=" + uid;
    }


    public static String followBlacklist() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/follow/blacklist?access_token=" + token;
    }

    public static String followNewuser() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/follow/newuser?access_token=" + token;
    }

    /**
     * type, id and action are all raw; the server decides what each action value means.
     */
    public static String followConfirm(String type, String id, String action) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/follow/confirm?access_token=" + token + "&type=" + type + "&id=" + id + "&action=" + action;
    }

    public static String followTopshop(String sid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/follow/topshop?access_token=" + token + "&sid=" + sid;
    }

    public static String followUntopshop(String sid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/follow/untopshop?access_token=" + token + "&sid=" + sid;
    }


    /**
     * catid is appended raw before the encoded cursor.
     */
    public static String followShop(String cursor, String catid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/follow/shop?access_token=" + token + "&catid=" + catid + "&cursor=" + encode(cursor);
    }

    /**
     * Same /follow/shop path as followShop, plus a raw cid parameter placed before catid.
     */
    public static String followShopByShopID(String cid, String cursor, String catid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/follow/shop?access_token=" + token + "&cid=" + cid + "&catid=" + catid + "&cursor=" + encode(cursor);
    }

    public static String followMyshop(String cursor) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/follow/myshop?access_token=" + token + "&cursor=" + encode(cursor);
    }

    public static String followGoodshop(String cursor) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/follow/goodshop?access_token=" + token + "&cursor=" + encode(cursor);
    }

    public static String followShops() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/follow/followshop?access_token=" + token;
    }

    /**
     * Same uid fallback with no empty-value guard.
     */
    public static String followUserUpdate(String uid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        if (CheckUtil.isEmpty(uid)) {
            uid = SPUtil.getString(mcontext, "uid", "0");
        }
        return getNewBase() + "/follow/updateuser?access_token=" + token + "&uid=" + uid;
    }

    /**
     * Carries gid only, appended raw.
     */
    public static String followGroupUpdate(String gid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/follow/updategroup?access_token=" + token + "&gid=" + gid;
    }

    public static String groupAdd() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/group/add?access_token=" + token;
    }

    /**
     * Uses a /follow path even though its request code FOLLOWGROUP sits in the group range.
     */
    public static String followGroup(String cursor) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/follow/group?access_token=" + token + "&cursor=" + encode(cursor);
    }

    public static String groupHomepage(String gid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/group/homepage?access_token=" + token + "&gid=" + gid;
    }

    public static String groupUser(String gid, String cursor) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/group/user?access_token=" + token + "&gid=" + gid + "&cursor=" + encode(cursor);
    }

    public static String groupDel() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/group/del?access_token=" + token;
    }

    /**
     * Leaving a group is built on /follow/delgroup, not under /group.
     */
    public static String groupOut(String gid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/follow/delgroup?access_token=" + token + "&gid=" + gid;
    }

    /**
     * groupAdduser and groupDeluser take only gid; the users involved are not put in the URL.
     */
    public static String groupAdduser(String gid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/group/adduser?access_token=" + token + "&gid=" + gid;
    }

    public static String groupDeluser(String gid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/group/deluser?access_token=" + token + "&gid=" + gid;
    }

    /**
     * to is appended raw after gid.
     */
    public static String groupTransfer(String gid, String to) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/group/transfer?access_token=" + token + "&gid=" + gid + "&to=" + to;
    }

    public static String groupJoin() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/group/join?access_token=" + token;
    }

    /**
     * uid falls back to the stored uid when empty; action is appended raw.
     */
    public static String groupDealjoin(String gid, String uid, String action) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        if (CheckUtil.isEmpty(uid)) {
            uid = SPUtil.getString(mcontext, "uid", "0");
        }
        return getNewBase() + "/group/dealjoin?access_token=" + token + "&gid=" + gid + "&uid=" + uid + "&action=" + action;
    }

    public static String groupNewuser(String gid, String cursor) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/group/newuser?access_token=" + token + "&gid=" + gid + "&cursor=" + encode(cursor);
    }

    /**
     * gid and action only, with no uid.
     */
    public static String groupDealtransfer(String gid, String action) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/group/dealtransfer?access_token=" + token + "&gid=" + gid + "&action=" + action;
    }


    /**
     * Combines the uid fallback with an encoded alias; gid is raw.
     */
    public static String groupSetUserAlias(String gid, String uid, String alias) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        if (CheckUtil.isEmpty(uid)) {
            uid = SPUtil.getString(mcontext, "uid", "0");
        }
        return getNewBase() + "/group/setalias?access_token=" + token + "&gid=" + gid + "&uid=" + uid + "&alias=" + encode(alias);
    }

    public static String groupUpdateInfo(String gid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/group/updateinfo?access_token=" + token + "&gid=" + gid;
    }

    /**
     * Six parameters in a fixed order. Only uid has a fallback, and the rest are appended raw, so
     * a null from, to, type, id or gid prints as the text null.
     */
    public static String share(String from, String to, String type, String id, String uid, String gid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        if (CheckUtil.isEmpty(uid)) {
            uid = SPUtil.getString(mcontext, "uid", "0");
        }
        return getNewBase() + "/share?access_token=" + token + "&from=" + from + "&to=" + to + "&type=" + type + "&id=" + id + "&uid=" + uid + "&gid=" + gid;
    }

    /**
     * type and id, both raw, on /follow/addfavorite.
     */
    public static String addFavorite(String type, String id) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/follow/addfavorite?access_token=" + token + "&type=" + type + "&id=" + id;
    }

    /**
     * Same /share path as share, carrying only the token.
     */
    public static String sharePost() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/share?access_token=" + token;
    }

    public static String appReport() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/app/report?access_token=" + token;
    }

    /**
     * Builds the same /app/report URL as appReport.
     */
    public static String appSuggestion() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/app/report?access_token=" + token;
    }


    /**
     * card_id is placed before access_token. Both are raw.
     */
    public static String aliPay(String cardid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/pay/alipay_gen_trade?card_id=" + cardid + "&access_token=" + token;
    }

    /**
     * Same shape as aliPay on the wxpay_gen_trade path.
     */
    public static String wechatPay(String cardid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/pay/wxpay_gen_trade?card_id=" + cardid + "&access_token=" + token;
    }



    /**
     * out_trade_no is appended raw before the token.
     */
    public static String payInfo(String out_trade_no) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/pay/tradeinfo?out_trade_no=" + out_trade_no + "&access_token=" + token;
    }



    /**
     * Percent-encodes value as UTF-8 form data, so a space becomes + and "a b&c" becomes a+b%26c.
     * null is returned as is, and a URL built from it then prints null.
     */
    public static String encode(String value) {
        if (value != null) {
            try {
                // The input is replaced only when encoding succeeds. If it throws, the stack trace
                // is printed and the original string is returned unencoded.
                value = URLEncoder.encode(value, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }
}
