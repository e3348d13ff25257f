/*
 * A vertical letter index A to Z plus '#' that draws each letter in an equal slot and, on touch,
 * scrolls a linked ListView to the section for the letter under the finger. The section lookup
 * goes through the list adapter's SectionIndexer; without a linked list or an indexer a touch only
 * changes the background.
 */
package com.alterex.util.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * 字母索引条：按下某个字母，列表滚到该字母的分组
 */
public class Sidebar extends View {
	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView mListView;

	public Sidebar(Context context) {
		this(context, null);
	}

	public Sidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xFF666666);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void setListView(ListView listView) {
		mListView = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 27 letters share the height: a 540 px view gives 20 px slots.
		float slot = (float) getHeight() / LETTERS.length;
		float x = getWidth() / 2f;
		for (int i = 0; i < LETTERS.length; i++) {
			// ascent is negative, so this moves the baseline to centre each glyph in its slot;
			// slot 2 is centred at 50 px.
			canvas.drawText(LETTERS[i], x, slot * i + slot / 2 - (paint.ascent() + paint.descent()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			setBackgroundColor(0x22000000);
			// With 540 px height, y = 45 gives 45 / 540 * 27 = 2.25, index 2, "C".
			int index = (int) (event.getY() / getHeight() * LETTERS.length);
			// A drag beyond the view's ends still picks the first or last letter.
			index = Math.max(0, Math.min(LETTERS.length - 1, index));
			scrollToLetter(LETTERS[index]);
			break;
		default:
			setBackgroundColor(Color.TRANSPARENT);
			break;
		}
		// Claims the whole gesture so MOVE and UP events keep arriving.
		return true;
	}

	/**
	 * Finds the letter in the adapter's sections and moves the list to that section's first row.
	 * With a sections array the letter's index in it is the section; an adapter whose getSections
	 * returns null is asked with the letter's char itself and answers -1 when it has none.
	 */
	public void scrollToLetter(String letter) {
		if (mListView == null)
			return;
		ListAdapter adapter = mListView.getAdapter();
		// A ListView with headers or footers wraps its adapter, so the indexer is on the wrapped
		// one.
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		if (!(adapter instanceof SectionIndexer))
			return;
		SectionIndexer indexer = (SectionIndexer) adapter;
		Object[] sections = indexer.getSections();
		int position = -1;
		if (sections == null) {
			position = indexer.getPositionForSection(letter.charAt(0));
		} else {
			// Searches from the end, so the last section equal to the letter wins.
			for (int i = sections.length - 1; i >= 0; i--) {
				if (letter.equals(sections[i])) {
					position = indexer.getPositionForSection(i);
					break;
				}
			}
		}
		// Indexer positions exclude headers: section start 5 with one header selects row 6.
		if (position >= 0)
			mListView.setSelection(position + mListView.getHeaderViewsCount());
	}
}
