// Stand-in for xUtils 2 (com.lidroid.xutils): ViewUtils binds @ViewInject fields by findViewById.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;

public class ViewUtils {

	public static void inject(Activity activity) {
		inject(activity, activity, null);
	}

	public static void inject(Object handler, View view) {
		inject(handler, null, view);
	}

	/**
	 * Sets every @ViewInject field of the handler's class and of its app superclasses (up to the
	 * first android.* or java.* class), static ones too. A field is left as it is when the view is
	 * not found or does not fit the field's type.
	 */
	private static void inject(Object handler, Activity activity, View root) {
		for (Class<?> c = handler.getClass(); c != null; c = c.getSuperclass()) {
			String name = c.getName();
			if (name.startsWith("android.") || name.startsWith("java.")) {
				break;
			}
			for (Field field : c.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject == null) {
					continue;
				}
				View view = activity != null ? activity.findViewById(inject.value()) : root.findViewById(inject.value());
				if (view == null || !field.getType().isInstance(view)) {
					continue;
				}
				try {
					field.setAccessible(true);
					field.set(handler, view);
				} catch (Exception e) {
					// a final field stays as it is
				}
			}
		}
	}
}
