/*
 * Shows one shop post (a plain message or an offer) with its pictures, like count and a paged
 * comment list, and lets the user like it, comment, reply, delete their own comments, open the
 * shop and share it. Every server call goes through NetUtils with this activity as the IRequest,
 * and onResponse uses the NetURL key to decide whether to update the header, the comment list or
 * the like state. The post id from the launching intent drives the first load, and the loaded post
 * is kept in news; the share controls stay disabled until it arrives. Sharing is a chain: a share
 * request fetches ShareInfoJB, its response opens the share panel, and picking friends there comes
 * back through onActivityResult, which sends a chat message to each one.
 */
package com.alterex.options.shop.news;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alterex.ailink.R;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.common.Comment;
import com.alterex.options.common.CommentAdapter;
import com.alterex.options.common.bitmap.FitBitmapLoadCallBack;
import com.alterex.options.common.jsonbean.AddHeartJB;
import com.alterex.options.common.jsonbean.ShopNewsExtJB;
import com.alterex.options.share.SelectShareFriendsActivity;
import com.alterex.options.share.ShareInfoJB;
import com.alterex.options.shop.detail.ImagePagerActivity;
import com.alterex.options.shop.homepage.ShopHomepageActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.Tools;
import com.alterex.util.net.GsonUtils;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.view.PopupWindowCommon;
import com.alterex.util.view.refreshview.PullToRefreshBase;
import com.alterex.util.view.refreshview.PullToRefreshListView;
import com.alterex.util.widget.EditTextPreIme;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopNewsActivity extends ParentActivity implements IRequest {

    @ViewInject(R.id.btn_right)
    Button btn_right;

    @ViewInject(R.id.btn_send)
    Button btn_send;

    @ViewInject(R.id.comment_detail)
    EditTextPreIme comment_detail;
    @ViewInject(R.id.common_send_comment)
    LinearLayout common_send_comment;

    @ViewInject(R.id.listview)
    PullToRefreshListView ptrlv;


    @ViewInject(R.id.root)
    LinearLayout root;

    /**
     * These header views come from the header layout inflated by hand, not from injection, so
     * setupViews looks each one up itself.
     */
    LinearLayout experiedtime2;
    ImageView heart;
    TextView news_time;
    TextView num_heart;
    /**
     * The inner list of ptrlv. Its header sits at position 0, so both click handlers skip that
     * position.
     */
    private ListView listview;
    CommentAdapter adapter;
    View view;
    LinearLayout ll_addheart;
    LinearLayout ll_share;
    LinearLayout ll_reply;

    PopupWindowCommon popWindow;
    /**
     * A full load in shopnewsFinish replaces this list, and each further page appends to it. The
     * adapter is handed the current reference through update.
     */
    List<Comment> list = new ArrayList<Comment>();
    ShopNews news;
    /**
     * Mirrors the server's like state. It decides which request addheartListener sends and which
     * icon updateHeart shows.
     */
    boolean is_heart = false;
    ShopNewsActivity instance;

    /**
     * Paging token from the last response that carried one. Each pull-up request sends it, and it
     * stays unchanged when a response ends the paging.
     */
    private String cursor;
    /**
     * Uid of the comment author being replied to; empty means a plain comment on the post. Tapping
     * a comment sets it, and a successful send or a back press on an empty input clears it.
     */
    String to_uid = "";
    /**
     * Tracks whether the comment input bar is visible, so replyListener can toggle it.
     */
    boolean is_reply = false;
    String newsId;
    /**
     * Taken from the launch intent and placed in the shared chat message content.
     */
    String creator;
    /**
     * The value "find" turns the title-bar button from sharing into opening the shop.
     */
    String from;

    @Override
    protected int getLayoutId() {
        return R.layout.shop_news_detail;
    }

    @Override
    protected void setupViews() {
        instance = this;
        from = getIntent().getStringExtra("from");

        //设置标题
        super.setTitle("优惠详情");

        // The input bar starts hidden and appears through the reply button or a tap on a comment.
        common_send_comment.setVisibility(View.GONE);

        // The right button is hidden and disabled until the post loads, because shareListener
        // reads news, which is null before then.
        btn_right.setVisibility(View.GONE);
        btn_right.setOnClickListener(shareListener);
        btn_right.setEnabled(false);

        btn_send.setOnClickListener(sendCommentListener);

        view = LayoutInflater.from(this).inflate(R.layout.shop_news_detail_header, null);

        heart = (ImageView) view.findViewById(R.id.heart);
        experiedtime2 = (LinearLayout) view.findViewById(R.id.experiedtime2);
        news_time = (TextView) view.findViewById(R.id.news_time);
        num_heart = (TextView) view.findViewById(R.id.num_heart);


        // Only pull-up paging is used. Pull-down is off, so onPullDownToRefresh stays empty.
        listview = ptrlv.getRefreshableView();
        ptrlv.setPullRefreshEnabled(false);
        ptrlv.setPullLoadEnabled(true);

        ptrlv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            // Asks for the next comment page using the stored cursor. The SHOPNEWSMORE key routes
            // the answer to shopNewsCommentMoreFinish.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                //加载下一页
                NetUtils.stringRequestGet(NetURL.SHOPNEWSMORE, ShopNewsActivity.this,
                        NetURL.shopNewsCommentQuery(newsId, cursor), ShopNewsJB.class);
            }
        });


        // Added before setAdapter, which older platform versions require for header views. The
        // header takes position 0.
        listview.addHeaderView(view);

        adapter = new CommentAdapter(this, list);
        listview.setAdapter(adapter);

        ll_addheart = (LinearLayout) view.findViewById(R.id.ll_addheart);
        ll_addheart.setOnClickListener(addheartListener);

        ll_share = (LinearLayout) view.findViewById(R.id.ll_share);
        ll_share.setOnClickListener(shareListener);
        // Disabled until shopnewsFinish stores news, since the share request reads news.type.
        ll_share.setEnabled(false);

        ll_reply = (LinearLayout) view.findViewById(R.id.ll_reply);
        ll_reply.setOnClickListener(replyListener);

        listview.setOnItemClickListener(commentItemClickListener);
        listview.setOnItemLongClickListener(longClickListener);

        // With from set to "find", the right button shows text without icons and opens the shop
        // instead of sharing. Its listener checks for news still being null.
        if ("find".equals(from)) {
            btn_right.setText("进入店铺");
            btn_right.setEnabled(true);
            btn_right.setVisibility(View.VISIBLE);
            btn_right.setCompoundDrawables(null, null, null, null);
            btn_right.setOnClickListener(btn_rightListener);
        }

        // A back press on an empty input drops the reply target, so the next send is a plain
        // comment again.
        comment_detail.setListener(new EditTextPreIme.KeyBackListener() {

            @Override
            public void onKeyBack() {
                if (comment_detail.getText().toString().length() == 0) {
                    to_uid = "";
                    comment_detail.setHint("");
                }
            }
        });

    }

    @Override
    protected void initialized() {
        // Post id and creator come from the launching intent. A null id means no request is made
        // and the page stays empty.
        newsId = getIntent().getStringExtra("newsId");
        creator = getIntent().getStringExtra("creator");
        getShopnews(newsId);
    }

    private void getShopnews(String id) {
        // Also reused to reload the whole page after a comment is added or deleted. That fetches
        // the first comment page again and resets paging.
        if (id == null) return;
        NetUtils.stringRequestGet(NetURL.SHOPNEWS, this, NetURL.shopnews(id, ""), ShopNewsJB.class);
    }

    //点赞/取消赞
    private View.OnClickListener addheartListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The current state picks add or remove. The new count and state are applied in
            // onResponse only on success, so a failed request leaves the icon unchanged.
            if (is_heart) {
                NetUtils.stringRequestGet(NetURL.SHOPDELHEART, ShopNewsActivity.this, NetURL.shopDelheart(newsId, "news"), AddHeartJB.class);
            } else {
                NetUtils.stringRequestGet(NetURL.SHOPADDHEART, ShopNewsActivity.this, NetURL.shopAddheart(newsId, "news"), AddHeartJB.class);
            }

        }
    };

    //回复
    private View.OnClickListener replyListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Toggles the input bar. It does not clear to_uid, so a reply target chosen earlier
            // stays in effect.
            if (!is_reply) {
                common_send_comment.setVisibility(View.VISIBLE);
                is_reply = true;
            } else {
                common_send_comment.setVisibility(View.GONE);
                is_reply = false;
            }
        }
    };

    //提交评论
    private View.OnClickListener sendCommentListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // checkNull returns true when the input is empty, and then nothing is sent. Otherwise
            // the trimmed text is posted along with to_uid.
            if (checkNull(comment_detail, "内容")) return;
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("detail", comment_detail.getText().toString().trim());
            map.put("to_uid", to_uid);
            NetUtils.jsonObjectRequestPost(NetURL.SHOPADDCOMMENT, ShopNewsActivity.this, NetURL.shopAddcomment("news", newsId), BaseJB.class, map);
        }
    };


    /**
     * 长按删除自己的评论
     */
    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {

            // Position 0 is the header; returning true consumes the long press there.
            if (position == 0) return true;

            // Falls back to the stored uid, or "0" if none is stored, so the comparison below has
            // a value to use.
            if (CheckUtil.isEmpty(StaticInfo.uid)) {
                StaticInfo.uid = SPUtil.getString(instance, "uid", "0");
            }
            // The author uid and the comment id are read from hidden text views that
            // CommentAdapter filled in the row.
            TextView tv = (TextView) view.findViewById(R.id.uid);
            String uid = tv.getText().toString().trim();

            // Only the viewer's own comments get the delete dialog. For anyone else's comment the
            // long press is consumed and nothing is shown.
            if (StaticInfo.uid.equals(uid)) {
                TextView nickname = (TextView) view.findViewById(R.id.nickname);
                showMyDialog(nickname.getText().toString());
                showMyDialogBtn1("删除").setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TextView commentid = (TextView) view.findViewById(R.id.id);
                        // On success, onResponse reloads the whole post instead of removing the
                        // row locally.
                        NetUtils.stringRequestGet(NetURL.SHOPDELCOMMENT, ShopNewsActivity.this, NetURL.shopDelcomment(commentid.getText().toString(), "news"), BaseJB.class);
                        actionDialog.dismiss();
                    }
                });
            }
            return true;
        }
    };

    private ShareInfoJB shareinfo;

    /**
     * 点击评论，出现输入框
     */
    private AdapterView.OnItemClickListener commentItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

            // Ignores the header row.
            if (position == 0) return;

            TextView nickname = (TextView) view.findViewById(R.id.nickname);
            TextView uid = (TextView) view.findViewById(R.id.uid);
            // Takes the reply target from the tapped row and names its author in the hint, then
            // opens the input bar and asks for the soft keyboard.
            to_uid = uid.getText().toString();
            comment_detail.setHint("回复" + nickname.getText().toString());
            common_send_comment.setVisibility(View.VISIBLE);
            is_reply = true;
            InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
            imm.showSoftInput(comment_detail, 0);
        }
    };

    /**
     * Request codes for onActivityResult. SHARE_TO_FRIEND is sent from the custom entry in the
     * share panel.
     */
    private static final int SHARE_TO_FRIEND = 103;
    private static final int SHARE_TO_GROUP = 104;

    private View.OnClickListener shareListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Asks the server for this post's share details. The SHARE response stores them in
            // shareinfo and then opens the share panel, so showShare runs only after shareinfo is
            // set.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("from", NetURL.SHOP);
            map.put("to", "weixin");
            map.put("type", news.type);
            map.put("id", newsId);
            map.put("title", "");
            map.put("content", "");
            NetUtils.jsonObjectRequestPost(NetURL.SHARE, instance, NetURL.sharePost(), ShareInfoJB.class, map);
        }
    };

    /**
     * 进入店铺
     */
    private View.OnClickListener btn_rightListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (news != null) {
                startActivity(new Intent(instance, ShopHomepageActivity.class).putExtra("sid", news.sid).putExtra("creator", news.uid));
            }
        }
    };

    /**
     * Builds the share panel from shareinfo. An empty title falls back to a fixed name, the url
     * fills the title link, site and link fields, and a missing thumbnail is replaced by a fixed
     * image address.
     */
    private void showShare() {

        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        // 关闭sso授权
        oks.disableSSOWhenAuthorize();

        // 分享时Notification的图标和文字
        oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));

        oks.setTitle(CheckUtil.isEmpty(shareinfo.title) ? "优享社区" : shareinfo.title);

        // 标题的网络链接
        oks.setTitleUrl(shareinfo.url);

        // 分享文本
        oks.setText(shareinfo.content);

        String imageurl = shareinfo.thumb;
        if (CheckUtil.isEmpty(imageurl)) {
            imageurl = "http://www.shopapp.example/download/images/download_logo.png";
        }
        // 图片的网络路径
        oks.setImageUrl(imageurl);

        // 分享链接
        oks.setUrl(shareinfo.url);

        // 对这条分享的评论
        oks.setComment("优享社区");

        // 分享此内容的网站名称
        oks.setSite(getString(R.string.app_name));

        // 分享此内容的网站地址
        oks.setSiteUrl(shareinfo.url);

        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_alterex);
        BitmapFactory.decodeResource(getResources(), R.drawable.collect_icon);
        String label = "分享给朋友";
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ShopNewsActivity.this, SelectShareFriendsActivity.class).putExtra("singleCheck", true), SHARE_TO_FRIEND);
            }
        };

        // 收藏
        View.OnClickListener addFavoriteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetUtils.stringRequestGet(NetURL.FAVORITE, instance, NetURL.addFavorite(news.type, newsId), BaseJB.class);
            }
        };

        // Adds a custom entry with the app logo that opens the friend picker in single-check mode
        // for SHARE_TO_FRIEND.
        oks.setCustomerLogo(logo, null, label, listener);

        oks.show(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request codes other than the two share codes are ignored.
        switch (requestCode) {
            case SHARE_TO_FRIEND:
                if (resultCode == Activity.RESULT_OK) {
                    // uids is a comma-separated list of entries, each written as uid#nickname. For
                    // example, "u1#Ann,u2#Bob" yields two receivers with ids u1 and u2.
                    String uids = data.getStringExtra("uids");
                    if (!CheckUtil.isEmpty(uids)) {
                        String[] userids = uids.split(",");
                        // 分享内容以#分隔：标题、内容、缩略图地址、链接地址、类型、ID，之后为创建者ID或标题与链接
                        String content;
                        // The content joins fields with '#': title, content, thumbnail, link, a
                        // kind marker, the post id, then either creator or the post title and ext
                        // url. Marker 1 is for type "news", 2 for other types with empty ext, and
                        // 3 for other types with ext set.
                        if ("news".equals(news.type)) {
                            // For a "news" post with title T, content C, thumb P, url U, id 7 and
                            // creator 9, this gives T#C#P#U#1#7#9. A null field is appended as the
                            // text null.
                            content = new StringBuilder().append(shareinfo.title).append("#")
                                    .append(shareinfo.content).append("#").append(shareinfo.thumb)
                                    .append("#").append(shareinfo.url).append("#").append(1).append("#")
                                    .append(news.id).append("#").append(creator).toString();
                        } else {
                            // ext is parsed here, but its url is read only in the marker-3 branch,
                            // where ext is non-empty.
                            ShopNewsExtJB extjb = GsonUtils.json2bean(news.ext, ShopNewsExtJB.class);
                            if (CheckUtil.isEmpty(news.ext)) {
                                content = new StringBuilder().append(shareinfo.title).append("#")
                                        .append(shareinfo.content).append("#").append(shareinfo.thumb)
                                        .append("#").append(shareinfo.url).append("#").append(2).append("#")
                                        .append(news.id).append("#").append(creator).toString();
                            } else {
                                content = new StringBuilder().append(shareinfo.title).append("#")
                                        .append(shareinfo.content).append("#").append(shareinfo.thumb)
                                        .append("#").append(shareinfo.url).append("#").append(3).append("#")
                                        .append(news.id).append("#").append(news.title).append("#").append(extjb.url).toString();
                            }
                        }
                        // One message object is built. Its receiver and receiverName are set again
                        // for each picked entry before it is sent.
                        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                        TextMessageBody txtBody = new TextMessageBody(content);
                        message.addBody(txtBody);
                        message.setAttribute("web", "true");
                        for (String uidss : userids) {
                            String[] idandname = uidss.split("#");
                            String uid = idandname[0];
                            String nickname = idandname[1];
                            message.setReceipt(uid);
                            message.setAttribute("receiverName", nickname);
                            // A receiver id longer than 10 characters is sent as a group chat.
                            if (uid.length() > 10) {
                                message.setChatType(EMMessage.ChatType.GroupChat);
                            }
                            // The send callbacks are empty, so the toast below appears for each
                            // receiver whether or not the send succeeds.
                            EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(int i, String s) {
                                }

                                @Override
                                public void onProgress(int i, String s) {

                                }
                            });
                            Toast.makeText(instance, "已经分享给朋友！", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            case SHARE_TO_GROUP:
                if (resultCode == Activity.RESULT_OK) {
                    // The ids extra from the picker becomes the group target of a server share
                    // request for this post.
                    String gid = data.getStringExtra("ids");
                    NetUtils.stringRequestGet(NetURL.SHARE, this, NetURL.share(NetURL.SHOP,
                            NetURL.GROUP, news.type, newsId, "", gid), BaseJB.class);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public <T> void onResponse(int key, T response) {
        // Each case casts response to the bean type its request named. An errcode of 0 is success,
        // a positive errcode shows errmsg, and a negative errcode is passed over silently.
        switch (key) {
            case NetURL.SHOPNEWS:
                ShopNewsJB newsJb = (ShopNewsJB) response;
                if (newsJb.errcode == 0) {
                    shopnewsFinish(newsJb);
                } else if (newsJb.errcode > 0) {
                    showToast(newsJb.errmsg);
                }
                break;
            case NetURL.SHOPNEWSMORE:
                ShopNewsJB moreJb = (ShopNewsJB) response;
                if (moreJb.errcode == 0) {
                    shopNewsCommentMoreFinish(moreJb);
                } else if (moreJb.errcode > 0) {
                    showToast(moreJb.errmsg);
                }
                // A refused page or one without comments ends the loading state too.
                ptrlv.onPullUpRefreshComplete();
                break;
            case NetURL.SHOPDELCOMMENT:
                BaseJB delJb = (BaseJB) response;
                if (delJb.errcode == 0) {
                    // Reloads the post so the list, cursor and count all come from the server.
                    getShopnews(newsId);
                } else if (delJb.errcode > 0) {
                    showToast(delJb.errmsg);
                }
                break;
            case NetURL.SHOPDELHEART:
                AddHeartJB delHeartJb = (AddHeartJB) response;
                if (delHeartJb.errcode == 0) {
                    // The server returns the new like count, which is shown as given.
                    num_heart.setText(delHeartJb.num_heart);
                    is_heart = false;
                    updateHeart();
                } else if (delHeartJb.errcode > 0) {
                    showToast(delHeartJb.errmsg);
                }
                break;
            case NetURL.SHOPADDHEART:
                AddHeartJB addJb = (AddHeartJB) response;
                if (addJb.errcode == 0) {
                    num_heart.setText(addJb.num_heart);
                    is_heart = true;
                    updateHeart();
                } else if (addJb.errcode > 0) {
                    showToast(addJb.errmsg);
                }
                break;
            case NetURL.SHOPADDCOMMENT:
                BaseJB commentJb = (BaseJB) response;
                if (commentJb.errcode == 0) {
                    // Clears the input and the reply target, reloads the post, and scrolls to
                    // position 1, the first comment row below the header.
                    comment_detail.getText().clear();
                    to_uid = "";
                    comment_detail.setHint("");
                    getShopnews(newsId);

                    listview.setSelection(1);

                } else if (commentJb.errcode > 0) {
                    showToast(commentJb.errmsg);
                }
                break;
            case NetURL.SHARE:
                // Stored even on failure; showShare runs only when errcode is 0.
                shareinfo = (ShareInfoJB) response;
                if (shareinfo.errcode == 0) {
                    showShare();
                } else if (shareinfo.errcode > 0) {
                    showToast(shareinfo.errmsg);
                }
                break;
            case NetURL.FAVORITE:
                BaseJB jb = (BaseJB) response;
                if (jb.errcode == 0) {
                    showToast("收藏成功");
                } else if (jb.errcode > 0) {
                    showToast(jb.errmsg);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Appends one further page to list. A null comment_cursor marks the last page and turns
     * pull-up loading off; otherwise the cursor advances. A null commentlist leaves everything
     * unchanged.
     */
    private void shopNewsCommentMoreFinish(ShopNewsJB b) {
        if (b.commentlist != null) {
            if (b.comment_cursor == null) {
                ptrlv.setHasMoreData(false);
                ptrlv.setPullLoadEnabled(false);
            } else {
                cursor = b.comment_cursor;
            }
            list.addAll(b.commentlist);
            adapter.update(list);

            adapter.notifyDataSetChanged();

            ptrlv.onPullDownRefreshComplete();
            ptrlv.onPullUpRefreshComplete();

        }
    }

    /**
     * Applies a full load: it replaces the comment list, sets the paging state, stores news,
     * enables the share controls and fills the header.
     */
    private void shopnewsFinish(ShopNewsJB b) {
        if (b.commentlist != null) {
            // A null cursor means the server has no further comment pages, so pull-up loading is
            // switched off. Otherwise the cursor is kept for the next page request, and pull-up
            // loading is on again after an earlier last page.
            if (b.comment_cursor == null) {
                ptrlv.setHasMoreData(false);
                ptrlv.setPullLoadEnabled(false);
            } else {
                cursor = b.comment_cursor;
                ptrlv.setHasMoreData(true);
                ptrlv.setPullLoadEnabled(true);
            }
            // list now refers to the server's list, and later pages append to it.
            list = b.commentlist;
            adapter.update(list);
        }

        // news is set even when commentlist is null. The share and shop buttons depend on it from
        // here on.
        news = b.news;

        btn_right.setEnabled(true);
        ll_share.setEnabled(true);

        // Type "news" shows a relative creation time and changes the title. Other types keep the
        // validity period and hide the time.
        if ("news".equals(news.type)) {
            experiedtime2.setVisibility(View.GONE);
            news_time.setVisibility(View.VISIBLE);
            news_time.setText(Tools.friendly_time3(b.news.createtime));
            //设置标题
            super.setTitle("消息内容");
        } else {
            news_time.setVisibility(View.GONE);
        }

        TextView begin_time = (TextView) view.findViewById(R.id.begin_time);
        TextView end_time = (TextView) view.findViewById(R.id.end_time);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView detail = (TextView) view.findViewById(R.id.detail);

        begin_time.setText(b.news.begin_time);
        end_time.setText(b.news.end_time);
        title.setText(b.news.title);
        detail.setText(b.news.detail);
        num_heart.setText(b.news.num_heart);

        BitmapUtils bitmapUtils = new BitmapUtils(this);
        // RGB_565 uses half the memory per pixel of ARGB_8888 but drops transparency.
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        // fid is a comma-separated list of file ids. Every id becomes a large-image url for the
        // viewer, but at most three thumbnails are shown. For example, "a,b,c,d" gives four urls
        // and three thumbnails, and tapping the second opens the viewer at index 1 of four.
        if (!CheckUtil.isEmpty(b.news.fid)) {
            String[] fids = b.news.fid.split(",");
            final String[] urls = new String[fids.length];
            for (int i = 0; i < fids.length; i++) {
                urls[i] = NetURL.fileGet(fids[i], "big");
            }
            if (fids.length > 0) {
                ImageView news_pic01 = (ImageView) view.findViewById(R.id.news_pic01);
                bitmapUtils.display(news_pic01, NetURL.fileGet(fids[0], "big"), new FitBitmapLoadCallBack());
                news_pic01.setVisibility(View.VISIBLE);
                news_pic01.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        imageBrower(0, urls);
                    }
                });
            }
            if (fids.length > 1) {
                ImageView news_pic02 = (ImageView) view.findViewById(R.id.news_pic02);
                bitmapUtils.display(news_pic02, NetURL.fileGet(fids[1], "big"), new FitBitmapLoadCallBack());
                news_pic02.setVisibility(View.VISIBLE);
                news_pic02.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        imageBrower(1, urls);
                    }
                });
            }
            if (fids.length > 2) {
                ImageView news_pic03 = (ImageView) view.findViewById(R.id.news_pic03);
                bitmapUtils.display(news_pic03, NetURL.fileGet(fids[2], "big"), new FitBitmapLoadCallBack());
                news_pic03.setVisibility(View.VISIBLE);
                news_pic03.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        imageBrower(2, urls);
                    }
                });
            }
        }

        // Refreshes the list, then makes the like icon follow the server's is_heart.
        adapter.notifyDataSetChanged();
        is_heart = b.news.is_heart;
        updateHeart();
    }

    /**
     * 更新点赞状态
     */
    private void updateHeart() {
        // A liked post shows the filled icon and an orange count; otherwise it shows the outline
        // icon and a gray count. This runs after every state change so the icon and the flag
        // agree.
        if (is_heart) {
            heart.setImageResource(R.drawable.like_article);
            num_heart.setTextColor(getResources().getColor(R.color.text_color_orange));
        } else {
            heart.setImageResource(R.drawable.un_like_article);
            num_heart.setTextColor(getResources().getColor(R.color.gray_normal));
        }
    }

    /**
     * 图片浏览
     */
    private void imageBrower(int position, String[] urls) {
        // The viewer receives every url and the index to start from.
        Intent intent = new Intent(this, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start and end are paired in onResume and onPause, so each visible span counts as
        // one page view in the analytics.
        MobclickAgent.onPageStart("消息优惠页面");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("消息优惠页面");
        MobclickAgent.onPause(this);
    }
}
