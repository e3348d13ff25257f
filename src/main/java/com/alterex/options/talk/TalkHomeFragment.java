/*
 * Shows the activity page in a pull-to-refresh web view, loading a URL saved in preferences with
 * the access token appended. Links inside the page are never loaded in place. A link containing
 * tel: opens the dialer, and any other link opens in a separate web activity, with the token added
 * when it shares the saved URL's host. initialized relies on mWebView having already been set by
 * setupViews. Page visits are reported to the analytics agent on resume and pause.
 */
package com.alterex.options.talk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentFragment;
import com.alterex.options.common.web.TwoLevelShareWebActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.CommonUtils;
import com.alterex.util.SPUtil;
import com.alterex.util.net.NetURL;
import com.alterex.util.view.ProgressWebView;
import com.alterex.util.view.refreshview.PullToRefreshBase;
import com.alterex.util.view.refreshview.PullToRefreshWebView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

public class TalkHomeFragment extends ParentFragment {


    /**
     * Created on the first getInstance call and reused afterwards; the field is public, so other
     * code can also read or replace it.
     */
    public static TalkHomeFragment instance = null;

    public static TalkHomeFragment getInstance() {
        if (instance == null)
            instance = new TalkHomeFragment();
        return instance;
    }


    private static String TAG = "TalkHomeFragment";


    @ViewInject(R.id.btn_add)
    ImageButton btn_add;


    // 声明变量
    private PullToRefreshWebView pullweb;
    /**
     * Static, so it is shared across instances of this fragment; it is set in setupViews and used
     * by initialized and the refresh listener.
     */
    protected static ProgressWebView mWebView;

    /**
     * Saved activity URL with access_token appended. It stays empty when no URL is stored, in
     * which case nothing loads, refresh reloads nothing useful, and isActiveHost returns false.
     */
    String url;

    @Override
    protected int getLayoutId() {
        return R.layout.talk_home;
    }

    @Override
    protected void setupViews(View parentView) {
        setTitle("活动");
        btn_add.setVisibility(View.GONE);

        pullweb = (PullToRefreshWebView) parentView.findViewById(R.id.baseweb_webview);
        mWebView = pullweb.getRefreshableView();
        mWebView.getSettings().setJavaScriptEnabled(true);


        url = SPUtil.getString(
                getActivity(), "url_active", "");
        if (!CheckUtil.isEmpty(url)) {
            // The token is read from preferences only when the in-memory NetURL.token is empty,
            // and the result is cached back into it for later calls.
            if (CheckUtil.isEmpty(NetURL.token))
                NetURL.token = SPUtil.getString(
                        getActivity(), NetURL.SP_ACCESSTOKEN, "");
            url = url.trim() + "&access_token="+NetURL.token;
            if (CommonUtils.isNetWorkConnected(getActivity())) {
                mWebView.loadUrl(url);
            } else {
                showToast("当前网络不可用,请检查");
            }

        }

        pullweb.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ProgressWebView>() {

            @Override
            public void onPullDownToRefresh(
                    PullToRefreshBase<ProgressWebView> refreshView) {
                // url already carries the token from setupViews.
                // Without a network connection only a toast is shown, the refresh header closes
                // and the current page stays as it is.
                if (CommonUtils.isNetWorkConnected(getActivity())) {
                    mWebView.loadUrl(url);
                } else {
                    showToast("当前网络不可用,请检查");
                    pullweb.onPullDownRefreshComplete();
                }
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ProgressWebView> refreshView) {
            }


        });

    }

    @Override
    protected void initialized() {
        // Every navigation goes through shouldOverrideUrlLoading, which returns true, so the web
        // view never loads the link itself and the tab keeps its page.
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    String url) {
                //contact跳转拨打电话
                if (url.contains("tel:")) {
                    // The match is a substring test, so any URL containing tel: goes to the
                    // dialer, not only URLs that start with that scheme.
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse(url));
                    startActivity(intent);
                } else {
                    if (isActiveHost(url) && Uri.parse(url.trim()).getQueryParameter("access_token") == null) {
                        if (CheckUtil.isEmpty(NetURL.token))
                            NetURL.token = SPUtil.getString(
                                    getActivity(), NetURL.SP_ACCESSTOKEN, "");
                        url = url.trim() + (url.contains("?") ? "&" : "?") + "access_token="+NetURL.token;
                    }
                    //自定义可返回上层的webView
                    Intent intent = new Intent(getActivity(), TwoLevelShareWebActivity.class);
                    intent.putExtra("type", "active");
                    // The link is handed over with or without a token, depending on the host check
                    // above.
                    intent.putExtra("url", url);

                    getActivity().startActivity(intent);

                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // 证书无效时取消加载
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }


            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
            }


        });
    }

    @Override
    public void updateView() {
        Log.i(TAG, "updateView");

    }

    /**
     * Compares hosts case-insensitively between the field url (the loaded page) and the link. It
     * returns false if either string is empty or either parses without a host, as with a relative
     * link.
     */
    private boolean isActiveHost(String link) {
        if (CheckUtil.isEmpty(url) || CheckUtil.isEmpty(link))
            return false;
        String activeHost = Uri.parse(url.trim()).getHost();
        String linkHost = Uri.parse(link.trim()).getHost();
        return activeHost != null && linkHost != null
                && activeHost.equalsIgnoreCase(linkHost);
    }


    // 统计
    @Override
    public void onResume() {
        super.onResume();
        // onPageStart here and onPageEnd in onPause bracket the time this screen is shown for the
        // analytics agent.
        MobclickAgent.onPageStart("活动页面");
        MobclickAgent.onResume(getActivity());
    }

    // 统计
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("活动页面");
        MobclickAgent.onPause(getActivity());
    }


}
