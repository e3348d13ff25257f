package com.alterex.options.shop.homepage;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.BaseJB;
import com.alterex.base.IRequest;
import com.alterex.base.ParentBaseAdapter;
import com.alterex.options.talk.chat.ChatActivity;
import com.alterex.util.ImageTools;
import com.alterex.util.StaticInfo;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.alterex.util.view.ToastUtil;
import com.alterex.util.widget.SwitchButton;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a shop's staff rows; sends the whole reordered staff list to the server after an insert,
 * and reports the result on key 10209.
 */
public class ShopStaffDragAdapter extends ParentBaseAdapter<ShopStaff> implements IRequest {

    private CompoundButton.OnCheckedChangeListener listener;

    private String shopid;

    /**
     * The adapter keeps the caller's list object until the first insert, which replaces it with a
     * new list.
     */
    public ShopStaffDragAdapter(Context context, List<ShopStaff> list, CompoundButton.OnCheckedChangeListener listener, String sid) {
        this.list = list;
        this.context = context;
        this.listener = listener;
        this.shopid = sid;
        bitmapUtils = new BitmapUtils(context);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        Holder holder;
        final ShopStaff staff = list.get(position);
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.shop_home_stafflist_dragitem, null);
            holder = new Holder();
            holder.avatars = (ImageView) v.findViewById(R.id.avatars);
            holder.staff_state_in = (ImageView) v.findViewById(R.id.staff_state_in);
            holder.staff_state_out = (ImageView) v.findViewById(R.id.staff_state_out);
            holder.staff_state_text = (TextView) v.findViewById(R.id.staff_state_text);
            holder.nickname = (TextView) v.findViewById(R.id.nickname);
            holder.uid = (TextView) v.findViewById(R.id.uid);
            holder.title = (TextView) v.findViewById(R.id.title);
            holder.is_duty = (SwitchButton) v.findViewById(R.id.is_duty);
            holder.ll_staff = (LinearLayout) v.findViewById(R.id.ll_staff);
            v.setTag(holder);
        } else {
            holder = (Holder) v.getTag();
        }
        holder.nickname.setText(staff.nickname);
        // Rows whose role matches this value get a fixed label; all others show their own title.
        if("长".equals(staff.role)){
        	holder.title.setText("店长：");
        }else{
        	holder.title.setText(staff.title+"：");
        }
        
        holder.uid.setText(staff.uid);
        // Only the signed-in user's own row gets the duty switch; other rows get the read-only
        // in-shop or out-of-shop indicator. A reused row hides what the other kind of row showed.
        if(staff.uid.equals(StaticInfo.uid))
        {
            holder.is_duty.setVisibility(View.VISIBLE);
            holder.staff_state_text.setVisibility(View.GONE);
            holder.staff_state_in.setVisibility(View.GONE);
            holder.staff_state_out.setVisibility(View.GONE);
            // a reused switch keeps its listener, which must not send the row's stored state back
            holder.is_duty.setOnCheckedChangeListener(null);
            if(staff.is_duty){
                holder.is_duty.setChecked(true);
            }else {
                holder.is_duty.setChecked(false);
            }
            // The listener is set after setChecked, so filling the row does not fire it with the
            // row's stored state.
            holder.is_duty.setOnCheckedChangeListener(listener);
        }else{
            holder.is_duty.setVisibility(View.GONE);
            holder.staff_state_text.setVisibility(View.VISIBLE);
            if(staff.is_duty)
            {
                holder.staff_state_in.setVisibility(View.VISIBLE);
                holder.staff_state_out.setVisibility(View.GONE);
                holder.staff_state_text.setText("在店");
                holder.staff_state_text.setTextColor(context.getResources().getColor(R.color.black));
            }
            else {
                holder.staff_state_out.setVisibility(View.VISIBLE);
                holder.staff_state_in.setVisibility(View.GONE);
                holder.staff_state_text.setText("离店");
                holder.staff_state_text.setTextColor(context.getResources().getColor(R.color.grey_circle_stroke));
            }
        }
        bitmapUtils.display(holder.avatars,NetURL.icon("user", staff.uid), new BitmapLoadCallBack<ImageView>() {

            @Override
            public void onLoadFailed(ImageView container, String uri, Drawable drawable) {

            }

            @Override
            public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
                                        BitmapLoadFrom from) {
                // Corners are rounded only after a successful load; a failed load leaves the view
                // as it is.
                Bitmap roundbitmap = ImageTools.getRoundedCornerBitmap(bitmap);
                container.setImageBitmap(roundbitmap);
            }
        });

        holder.avatars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening a chat with oneself is refused here and in the row click below.
                if(StaticInfo.uid.equals(staff.uid)){
                    ToastUtil.showShort(context, "不能和自己聊天");
                }else {
                    context.startActivity(new Intent(context,ChatActivity.class)
                            .putExtra("chatId", staff.uid)
                            .putExtra("chatType", ChatActivity.CHATTYPE_SINGLE)
                            .putExtra("shopid", shopid)
                            .putExtra("chatName", staff.nickname));
                }
            }
        });
        holder.ll_staff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(StaticInfo.uid.equals(staff.uid)){
                    ToastUtil.showShort(context, "不能和自己聊天");
                }else {
                    context.startActivity(new Intent(context,ChatActivity.class)
                            .putExtra("chatId", staff.uid)
                            .putExtra("chatType", ChatActivity.CHATTYPE_SINGLE)
                            .putExtra("shopid", shopid)
                            .putExtra("chatName", staff.nickname));
                }
            }
        });
        return v;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // A null observer never reaches the parent's unregister.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }
    class Holder {
        ImageView avatars;
        ImageView staff_state_in;
        ImageView staff_state_out;
        TextView staff_state_text;
        TextView nickname;
        TextView uid;
        TextView title;
        SwitchButton is_duty;
        LinearLayout ll_staff;
    }

    /**
     * Changes only the local list. There is no refresh and no server call; the next insert sends
     * the result.
     */
    public void remove(ShopStaff item){
        list.remove(item);
    }

    /**
     * Builds a new list with the item at position, then sends the full order to the server. For a
     * list of 3 and position 1: old[0], item, old[1], old[2]. Position equal to the size appends.
     * A position past the end or below zero never matches, so the item is not added.
     */
    public void insert(ShopStaff item, int position){
        List<ShopStaff> newlist = new ArrayList<ShopStaff>();
        boolean isfindposition = false;
        if(position == list.size())
        {
            newlist.addAll(list);
            newlist.add(item);
        }
        else {
            for (int j = 0; j < list.size(); j++) {
                if(j == position&&!isfindposition){
                    newlist.add(item);
                    isfindposition = true;
                    // Stepping back makes the next pass add old[j], so the element at the insert
                    // point is shifted rather than skipped.
                    j--;
                }else{
                    newlist.add(list.get(j));
                }
            }
        }
        // The local list changes before the server answers. notifyDataSetChanged is called only on
        // success.
        list = newlist;

        List<Staff> stafflist = new ArrayList<Staff>();
        for(ShopStaff st :newlist){
            // Integer.parseInt throws NumberFormatException if a uid is not numeric, and then no
            // request is sent.
            stafflist.add(new Staff(Integer.parseInt(st.uid),st.role,st.title));
        }
        updateStaffList(stafflist);
    }

    private void updateStaffList(List<Staff> list){
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("stafflist",list);
        // The key 10209 must match the case in onResponse.
        NetUtils.jsonObjectRequestPost(NetURL.SHOPUPDATESTAFF,this, NetURL.shopUpdatestaff(shopid),BaseJB.class,map);
    }

    @Override
    public <T> void onResponse(int key, T t) {
        BaseJB b;
        switch (key){
            case NetURL.SHOPUPDATESTAFF:
                b = (BaseJB)t;
                // On success the rows are redrawn and a "staffposition" broadcast goes out. A
                // positive errcode is shown as a toast; a negative one is ignored.
                if(b.errcode==0){
                    ToastUtil.showShort(context,"调换成功");
                    notifyDataSetChanged();
                    Intent mIntent = new Intent("staffposition");
                    context.sendBroadcast(mIntent);
                }else if(b.errcode>0){
                    ToastUtil.showShort(context,b.errcode);
                }
                break;
        }
    }

    class Staff{
        int uid;
        String role;
        String title;
        Staff(int uid, String role, String title) {
            this.uid = uid;
            this.role = role;
            this.title = title;
        }
    }
}
