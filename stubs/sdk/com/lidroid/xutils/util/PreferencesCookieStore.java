// Stand-in for xUtils 2 (com.lidroid.xutils): PreferencesCookieStore, only named as a field type by the app.
package com.lidroid.xutils.util;

public class PreferencesCookieStore {
}
