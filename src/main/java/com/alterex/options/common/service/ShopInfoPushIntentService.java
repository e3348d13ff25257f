/*
 * Umeng push intent service that counts pushed messages per shop in a local xUtils database.
 * onMessage parses the intent's body extra as a UMessage, takes its custom text as the shop id,
 * then either inserts a ShopInfo row with total 1 or increments the existing row's total. Failures
 * inside the try block are caught and logged, with no retry.
 */
package com.alterex.options.common.service;

import android.content.Context;
import android.content.Intent;

import com.alterex.base.dbmodel.ShopInfo;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.umeng.common.message.Log;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class ShopInfoPushIntentService extends UmengBaseIntentService
{
    private static final String TAG = ShopInfoPushIntentService.class.getName();
    
    @Override
    protected void onMessage(Context context, Intent intent)
    {
        super.onMessage(context, intent);
        try
        {
            String message = intent.getStringExtra("body");
            UMessage msg = new UMessage(new JSONObject(message));
            String sid = msg.custom;
            DbUtils dbutils = DbUtils.create(this);
            // Looks the row up by the sid string as received, before it is parsed to an int for a
            // new row.
            ShopInfo shopinfo = dbutils.findFirst(Selector.from(ShopInfo.class).where("sid", "=", sid));
            if(shopinfo == null){
                ShopInfo shopinfo1 = new ShopInfo();
                // sid must be a decimal integer here; a non-numeric custom value throws
                // NumberFormatException, caught below, and no row is saved. Example: custom "42"
                // with no row gives sid 42 and total 1.
                shopinfo1.setSid(Integer.parseInt(sid));
                shopinfo1.setTotal(1);
                dbutils.saveBindingId(shopinfo1);
            }else {
                // Example: a row with total 3 becomes 4; update writes only the sid and total
                // columns.
                int total = shopinfo.getTotal();
                total++;
                shopinfo.setTotal(total);
                dbutils.update(shopinfo, "sid", "total");
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());
        }
    }
}
