/*
 * A red, rounded, hidden-at-start label placed over a target view. The constructor replaces the
 * target in its parent with a FrameLayout at the same index and with the target's layout params.
 * It then puts the target, filling the frame, and the badge into that frame. show and hide only
 * change visibility, and the caller sets the text.
 */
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
	public BadgeView(Context context, View target) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.RED);
		// The 8dp corner radius and the 4dp side padding are scaled by density.
		bg.setCornerRadius(8 * density);
		setBackgroundDrawable(bg);
		setTextColor(Color.WHITE);
		int pad = (int) (4 * density);
		setPadding(pad, 0, pad, 0);
		setVisibility(View.GONE);
		setBadgePosition(2);

		// The target's place in its parent goes to a FrameLayout holding the target and the badge.
		ViewGroup parent = (ViewGroup) target.getParent();
		// A target with no parent gets no frame, so the badge is attached to nothing.
		if (parent != null) {
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			// The target has to leave its parent before the frame can take it, because a view has
			// only one parent.
			parent.removeView(target);
			FrameLayout container = new FrameLayout(context);
			parent.addView(container, index, lp);
			container.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			// Added after the target so it draws on top; the gravity comes from the params set in
			// setBadgePosition.
			container.addView(this);
		}
	}

	/** The badge sits at the target's top right, the one position (2) the app asks for. */
	public void setBadgePosition(int position) {
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
