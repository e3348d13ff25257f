package com.alterex.util.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 角标：盖在target上的数字，target被包进一个FrameLayout
 */
public class BadgeView extends TextView {
	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;
	public static final int POSITION_CENTER = 5;

	private int badgePosition = POSITION_TOP_RIGHT;

	public BadgeView(Context context, View target) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.RED);
		bg.setCornerRadius(8 * density);
		setBackgroundDrawable(bg);
		setTextColor(Color.WHITE);
		int pad = (int) (4 * density);
		setPadding(pad, 0, pad, 0);
		setVisibility(View.GONE);
		applyPosition();

		// The target's place in its parent goes to a FrameLayout holding the target and the badge.
		ViewGroup parent = (ViewGroup) target.getParent();
		if (parent != null) {
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			parent.removeView(target);
			FrameLayout container = new FrameLayout(context);
			parent.addView(container, index, lp);
			container.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			container.addView(this);
		}
	}

	public void setBadgePosition(int position) {
		badgePosition = position;
		applyPosition();
	}

	private void applyPosition() {
		int gravity;
		switch (badgePosition) {
		case POSITION_TOP_LEFT:
			gravity = Gravity.LEFT | Gravity.TOP;
			break;
		case POSITION_BOTTOM_LEFT:
			gravity = Gravity.LEFT | Gravity.BOTTOM;
			break;
		case POSITION_BOTTOM_RIGHT:
			gravity = Gravity.RIGHT | Gravity.BOTTOM;
			break;
		case POSITION_CENTER:
			gravity = Gravity.CENTER;
			break;
		default:
			gravity = Gravity.RIGHT | Gravity.TOP;
			break;
		}
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
