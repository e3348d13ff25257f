/*
 * Shows the first shop's marketing news as a list. initialized sends one GET request, and
 * onResponse appends the returned newslist to the list that the adapter also holds. Tapping a row
 * opens ShopNewsActivity for that entry. Umeng page tracking runs from onResume to onPause.
 */
package com.alterex.options.mine.marketing;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.com.alterex.ailink.R;

import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.shop.news.ShopNewsActivity;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MarketingCenterActivity extends ParentActivity implements IRequest{

    @ViewInject(R.id.btn_right)
    Button           btn_right;
    @ViewInject(R.id.listview)
    ListView                    listview;
    MarketingCenterAdapter      adapter;
    /**
     * Self reference set in setupViews; initialized and the click listener pass it as the Context.
     */
    MarketingCenterActivity      instance;
    /**
     * Shared with the adapter by reference, so rows change by mutating this list and then
     * notifying the adapter.
     */
    List<MyShopNews>  list = new ArrayList<MyShopNews>();

    @Override
    protected int getLayoutId() {
        return R.layout.marketing_center;
    }

    @Override
    protected void setupViews() {
        instance = this;
        super.setTitle(getResources().getString(R.string.sale_center));
        btn_right.setVisibility(View.GONE);
    }

    @Override
    protected void initialized() {
        // Precondition: StaticInfo.myShopList must hold at least one shop, or get(0) throws; only
        // the first shop's sid is used, for both the request and the row icons.
        String sid = StaticInfo.myShopList.get(0).sid;
        NetUtils.stringRequestGet(NetURL.MARKETINGCENTER, instance, NetURL.marketingCenter(sid,""), MarketingDiscountListJB.class);
        adapter = new MarketingCenterAdapter(instance,list,sid);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(privilegeDetailListener);
    }

    @Override
    public <T> void onResponse(int key, T jb) {
        switch (key) {
            case NetURL.MARKETINGCENTER:
                MarketingDiscountListJB marketingDiscountListJB = (MarketingDiscountListJB) jb;
                // Zero shows the data, a positive code toasts errmsg, and a negative code is
                // dropped with the list unchanged.
                if(marketingDiscountListJB.errcode ==0){
                    shopQuerynewsFinish(marketingDiscountListJB);
                }else if(marketingDiscountListJB.errcode > 0){
                    showToast(marketingDiscountListJB.errmsg);
                }

                break;
            default:
                break;
        }
    }

    private void shopQuerynewsFinish(MarketingDiscountListJB marketingDiscountListJB) {
        // Appends rather than replaces, so each successful response adds to the rows already
        // shown.
        list.addAll(marketingDiscountListJB.newslist);
        adapter.notifyDataSetChanged();
    }

    private AdapterView.OnItemClickListener privilegeDetailListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes list directly; the entry id and the fixed "find" source go to
            // ShopNewsActivity as extras.
            String  newsId = list.get(position).id;
            startActivity(new Intent(instance, ShopNewsActivity.class).putExtra("newsId", newsId).putExtra("from","find"));
        }

    };

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("营销中心页面");
        MobclickAgent.onResume(this); // 统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The name matches the one passed to onPageStart, so the page session closes.
        MobclickAgent.onPageEnd("营销中心页面");
        MobclickAgent.onPause(this);
    }
}
