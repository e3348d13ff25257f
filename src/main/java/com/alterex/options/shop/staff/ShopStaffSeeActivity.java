/*
 * Shows a shop's staff list for the shop id passed in the intent, and lets only the shop's creator
 * reorder rows and open the staff editor. initialized reads the "sid" and "creator" extras,
 * compares the creator with the logged-in uid, sets up the edit button and dragging, then requests
 * the list. onResponse dispatches on the request code, either building the drag adapter or
 * reporting a duty toggle. Each switch flip in a row sends its own duty update through
 * staffStateListener. Whenever a duty update or an edit succeeds, the activity sets RESULT_OK so
 * its caller can refresh.
 */
package com.alterex.options.shop.staff;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.mine.friends.User;
import com.alterex.options.shop.homepage.ShopHomepageJB;
import com.alterex.options.shop.homepage.ShopStaff;
import com.alterex.options.shop.homepage.ShopStaffDragAdapter;
import com.alterex.util.CheckUtil;
import com.alterex.util.SPUtil;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.view.DragListView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ShopStaffSeeActivity extends ParentActivity implements IRequest {

    @ViewInject(R.id.btn_right)
    Button btn_right;

    @ViewInject(R.id.listview_staff)
    DragListView listview_staff;
    List<User> list = new ArrayList<User>();
    List<ShopStaff> staffList = new ArrayList<ShopStaff>();

    /**
     * Shop id from the intent, reused by the list request, the edit screen and every duty update.
     */
    String sid;
    String creator;

    ShopStaffDragAdapter staffAdapter;

    List<ShopStaff> staffList2 = new ArrayList<ShopStaff>();

    @Override
    protected int getLayoutId() {
        return R.layout.shop_home_see_staff;
    }

    @Override
    protected void setupViews() {
        setTitle("店员信息");
    }

    @Override
    protected void initialized() {
        sid = getIntent().getStringExtra("sid");
        creator = getIntent().getStringExtra("creator");

        // The cached uid is restored from preferences with "0" as default; the caller must supply
        // the "creator" extra, because a null creator makes the equals call below throw.
        if (CheckUtil.isEmpty(StaticInfo.uid)) StaticInfo.uid = SPUtil.getString(ShopStaffSeeActivity.this, "uid", "0");

        if (creator.equals(StaticInfo.uid)) {

            //是创建者
            btn_right.setVisibility(View.VISIBLE);
            btn_right.setOnClickListener(editstafflistner);
            btn_right.setText("编辑");

            //是创建者可以拖动
            listview_staff.setCanDrag(true);
        } else {
            //不是创建者隐藏编辑按钮
            btn_right.setVisibility(View.GONE);

            //不是创建者不能拖动
            listview_staff.setCanDrag(false);
        }
        // The list request goes out only after the buttons and drag mode are set, and its answer
        // arrives in onResponse under SHOPSTAFF.
        getStaffList(sid);
    }

    private void getStaffList(String sid) {
        // The response is parsed into ShopHomepageJB and handed back through this activity's
        // onResponse, keyed by SHOPSTAFF.
        NetUtils.stringRequestGet(NetURL.SHOPSTAFF, this, NetURL.shopStaff(sid),
                ShopHomepageJB.class);
    }

    private View.OnClickListener editstafflistner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Request code 0 is never checked; onActivityResult reacts to the result code alone.
            startActivityForResult(new Intent(ShopStaffSeeActivity.this, ShopStaffEditActivity.class).putExtra("sid", sid),
                    0);
        }
    };

    private CompoundButton.OnCheckedChangeListener staffStateListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // The uid is read from the TextView with id uid next to the switch, so the row layout
            // must keep both under the same parent. The flag is sent as the text "true" or
            // "false".
            TextView uid = (TextView) ((View) buttonView.getParent()).findViewById(R.id.uid);
            NetUtils.stringRequestGet(NetURL.SHOPUPDATEDUTY, ShopStaffSeeActivity.this,
                    NetURL.shopUpdateduty(sid, uid.getText().toString(), isChecked + ""), BaseJB.class);
        }
    };

    @Override
    public <T> void onResponse(int requestCode, T response) {

        switch (requestCode) {

            case NetURL.SHOPUPDATEDUTY://开启或关闭店员职责
                BaseJB dutyResult = (BaseJB) response;
                // An errcode of 0 is success, a positive one shows the server's message, and a
                // negative one is ignored without a toast.
                if (dutyResult.errcode == 0) {
                    showToast("更新成功");
                    // Marks this screen's result as changed so the page that opened it reloads its
                    // staff data.
                    setResult(Activity.RESULT_OK);
                } else if (dutyResult.errcode > 0) {
                    showToast(dutyResult.errmsg);
                }
                break;
            case NetURL.SHOPSTAFF://店员列表
                ShopHomepageJB b = (ShopHomepageJB) response;
                if (b.errcode == 0) {
                    shopHomepageFinish(b);
                } else if (b.errcode > 0) {
                    showToast(b.errmsg);
                }
                break;
        }
    }

    private void shopHomepageFinish(ShopHomepageJB b) {

        // A null stafflist leaves the rows already shown in place; otherwise a fresh adapter is
        // built over the refilled list, carrying the duty listener and shop id.
        if (b.stafflist != null) {
            staffList.clear();
            staffList.addAll(b.stafflist);
            staffAdapter = new ShopStaffDragAdapter(ShopStaffSeeActivity.this, staffList, staffStateListener, sid);
            listview_staff.setAdapter(staffAdapter);
        }

    }

    //编辑店员后刷新数据
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a successful edit the list is fetched again, and RESULT_OK is passed on so the
        // caller refreshes too.
        if (resultCode == Activity.RESULT_OK) {
            getStaffList(sid);
            setResult(Activity.RESULT_OK);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page tracking starts here and is closed under the same page name in onPause.
        MobclickAgent.onPageStart("查看店员页面"); //统计页面
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("查看店员页面");
        MobclickAgent.onPause(this);
    }
}
