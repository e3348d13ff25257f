/*
 * Binds share targets to rows showing nickname, uid, avatar and a checkbox, and records what the
 * user checks for the activity to read. In multi mode cidList keeps "uid#nickname" strings in
 * check order and checkState marks checked positions. In single mode positionChecked holds the
 * last checked position, and each check change redraws the whole list so every other row is bound
 * unchecked. The list it renders is owned and filled by the caller.
 */
package com.alterex.options.share;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.ParentBaseAdapter;
import com.alterex.options.common.bitmap.RoundedBitmapLoadCallBack;
import com.alterex.util.net.NetURL;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectShareFriendsAdapter extends ParentBaseAdapter<ShareEntity> implements SectionIndexer {

    /**
     * Read by the activity on confirm; contains() guards against duplicates, and unchecking
     * removes the matching string.
     */
    public List<String> cidList = new ArrayList<String>();
    /**
     * Keys are row positions; only true is ever stored, and unchecking removes the key, so
     * presence alone means checked.
     */
    Map<Integer, Boolean> checkState = new HashMap<Integer, Boolean>();

    public SelectShareFriendsAdapter(Context context, List<ShareEntity> list, boolean singleCheck) {
        this.list = list;
        this.context = context;
        bitmapUtils = new BitmapUtils(context);
        this.singleCheck = singleCheck;
    }

    boolean singleCheck = false;

    /**
     * Set only on a check, never cleared by an uncheck, so in single mode an unchecked row is
     * checked again on the next redraw.
     */
    public int positionChecked = -1;

    @Override
    public View getView(final int position, View v, ViewGroup arg2) {
        final ShareEntity user = list.get(position);

        Holder holder = null;
        if (v == null) {
            // Inflated without a parent; the Holder is cached in the view's tag so recycled rows
            // skip findViewById.
            v = LayoutInflater.from(context).inflate(R.layout.select_share_friends_item, null);
            holder = new Holder();
            holder.nickname = (TextView) v.findViewById(R.id.nickname);
            holder.uid = (TextView) v.findViewById(R.id.uid);
            holder.avatars = (ImageView) v.findViewById(R.id.avatars);
            holder.checkbox = (CheckBox) v.findViewById(R.id.checkbox);
            holder.ll_selectfriend = (LinearLayout) v.findViewById(R.id.ll_selectfriend);
            v.setTag(holder);
        } else {
            holder = (Holder) v.getTag();
        }
        holder.nickname.setText(user.nickname);
        holder.uid.setText(user.uid);

        // The avatar URL is built with kind "user" for every row, group rows included, using the
        // row's uid.
        bitmapUtils.display(holder.avatars, NetURL.icon("user", user.uid), new RoundedBitmapLoadCallBack());

        // The listener is replaced on every bind, before the checked state is restored below.
        // Those setChecked calls therefore run this listener for the current position, so an
        // entry already in cidList is not added again.
        holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!cidList.contains(user.uid + "#" + user.nickname)) {
                        cidList.add(user.uid + "#" + user.nickname);
                    }
                    checkState.put(position, isChecked);

                } else {
                    cidList.remove(user.uid + "#" + user.nickname);
                    checkState.remove(position);
                }
                if (singleCheck) {
                    if (isChecked) {
                        positionChecked = position;
                    }
                    // Redrawing rebinds each row from positionChecked, which unchecks the
                    // previously chosen row.
                    notifyDataSetChanged();
                }

            }
        });

        if (singleCheck) {
            // Only the row matching positionChecked is checked; for example after checking row 3,
            // rows 0–2 and 4 onward bind unchecked.
            if (positionChecked == position) {
                holder.checkbox.setChecked(true);
            } else {
                holder.checkbox.setChecked(false);
            }
        } else {
            // Positions present in checkState are set checked, the others unchecked.
            if (checkState.get(position) != null) {
                holder.checkbox.setChecked(true);
            } else {
                holder.checkbox.setChecked(false);
            }
        }
        return v;
    }

    private SparseIntArray positionOfSection;
    private SparseIntArray sectionOfPosition;

    @Override
    public int getPositionForSection(int section) {
        return positionOfSection.get(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return sectionOfPosition.get(position);
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    class Holder {
        TextView nickname;
        TextView uid;
        ImageView avatars;
        LinearLayout ll_selectfriend;
        CheckBox checkbox;
    }

}
