/*
 * Binds each MyShopNews in the shared list to a reused row view that shows the title, shortened
 * validity dates, a relative publish time and the shop icon. getView inflates a row only when no
 * recycled view is given, and caches the row's child views in a Holder tag. It then rebinds every
 * text and color from the item at that position. Text colors follow the code that
 * Tools.nowToEndTimes returns for end_time.
 */
package com.alterex.options.mine.marketing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;
import com.alterex.util.Tools;
import com.alterex.util.net.NetURL;
import com.alterex.util.widget.RoundedDrawable;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.util.List;

public class MarketingCenterAdapter extends ParentBaseAdapter<MyShopNews>{


   /**
    * Shop id used for the icon URL of every row, so all rows show the same shop image.
    */
   private String sid;

    /**
     * context, list and bitmapUtils are inherited fields; list is kept by reference, so the
     * activity's appends appear after notifyDataSetChanged.
     */
    public MarketingCenterAdapter(Context context,List<MyShopNews> list,String sid){
        this.context = context;
        this.list = list;
        this.sid = sid;
        bitmapUtils = new BitmapUtils(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        // A recycled convertView already carries its Holder as its tag, so findViewById runs only
        // once per inflated row.
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.find_privilege_item, null);
            holder = new Holder();
            holder.avatars = (ImageView) convertView.findViewById(R.id.avatars);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.valid_period = (TextView) convertView.findViewById(R.id.valid_period);
            holder.begin_time = (TextView) convertView.findViewById(R.id.begin_time);
            holder.btoe = (TextView) convertView.findViewById(R.id.btoe);
            holder.end_time = (TextView) convertView.findViewById(R.id.end_time);
            holder.publish_time = (TextView) convertView.findViewById(R.id.publishdate);
            convertView.setTag(holder);
        }else{
            holder = (Holder) convertView.getTag();
        }

        MyShopNews  discountItembean = list.get(position);
        // A loaded bitmap is wrapped in a RoundedDrawable before display; a failed load leaves the
        // view as it was.
        bitmapUtils.display(holder.avatars, NetURL.icon("shop",sid), new BitmapLoadCallBack<ImageView>() {

            @Override
            public void onLoadCompleted(ImageView container,String uri,Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
                container.setImageDrawable(new RoundedDrawable(bitmap, 10, 0));
            }

            @Override
            public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
            }
        });

        holder.title.setText(discountItembean.title);
        // Drops the first two characters and turns dashes into dots, so a value shaped YYYY-MM-DD
        // shows as YY.MM.DD; a null value or one shorter than two characters throws here.
        holder.begin_time.setText(discountItembean.begin_time.substring(2).replace("-", "."));
        holder.end_time.setText(discountItembean.end_time.substring(2).replace("-", "."));
        holder.publish_time.setText(Tools.friendly_time(discountItembean.createtime));
        // Every branch below sets all five text colors, so a recycled row never keeps colors from
        // its previous item. Code 1 keeps the title black and turns the validity texts orange-red,
        // code 2 greys everything, and any other code makes everything black.
        int endState = Tools.nowToEndTimes(discountItembean.end_time);
        if (endState==1) {
            holder.title.setTextColor(context.getResources().getColor(R.color.black));
            holder.valid_period.setTextColor(context.getResources().getColor(R.color.orange_red));
            holder.begin_time.setTextColor(context.getResources().getColor(R.color.orange_red));
            holder.btoe.setTextColor(context.getResources().getColor(R.color.orange_red));
            holder.end_time.setTextColor(context.getResources().getColor(R.color.orange_red));
        }else if(endState==2){
            holder.title.setTextColor(context.getResources().getColor(R.color.grey));
            holder.valid_period.setTextColor(context.getResources().getColor(R.color.grey));
            holder.begin_time.setTextColor(context.getResources().getColor(R.color.grey));
            holder.btoe.setTextColor(context.getResources().getColor(R.color.grey));
            holder.end_time.setTextColor(context.getResources().getColor(R.color.grey));
        }else{
            holder.title.setTextColor(context.getResources().getColor(R.color.black));
            holder.valid_period.setTextColor(context.getResources().getColor(R.color.black));
            holder.begin_time.setTextColor(context.getResources().getColor(R.color.black));
            holder.btoe.setTextColor(context.getResources().getColor(R.color.black));
            holder.end_time.setTextColor(context.getResources().getColor(R.color.black));
        }
        return convertView;
    }

    /**
     * Caches a row's child views; btoe is only recolored and is given no text here.
     */
    class Holder{
        ImageView   avatars;
        TextView    title, valid_period, end_time,btoe,begin_time, publish_time;
    }

}
