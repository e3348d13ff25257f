package com.alterex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command: runs the launcher GuideActivity under Robolectric against the backend replacement and
 * prints what its screen shows. Not part of the test run (surefire picks no class of this name).
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() {
		GuideActivity guide = start(GuideActivity.class);
		System.out.println("=== " + guide.getClass().getSimpleName() + " (backend " + server.base() + ") ===");
		print(guide.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		if (!name.isEmpty() || !text.isEmpty()) {
			System.out.println(indent + view.getClass().getSimpleName() + (name.isEmpty() ? "" : " #" + name) + text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), name.isEmpty() && text.isEmpty() ? indent : indent + "  ");
			}
		}
	}
}
