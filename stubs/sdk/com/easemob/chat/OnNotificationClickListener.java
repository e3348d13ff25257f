// Stand-in for Easemob IM 2.x (com.easemob.chat): gives the Intent a chat notification opens.
package com.easemob.chat;

import android.content.Intent;

public interface OnNotificationClickListener {

	Intent onNotificationClick(EMMessage message);
}
