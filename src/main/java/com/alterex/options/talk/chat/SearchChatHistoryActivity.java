/*
 * Searches the text messages of one conversation on the device and lists the hits. setupViews
 * reads the chat id, name and type from the intent and binds an adapter to the shared list. It
 * then loads up to 500 older messages from the database into memory so the search also covers
 * them. Each edit of the search box runs getSearchResult, which filters and sorts matches newest
 * first and refills that same list in place. Tapping a hit opens ChatActivity at the message's
 * position in the conversation.
 */
package com.alterex.options.talk.chat;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import cn.com.alterex.ailink.R;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.alterex.base.ParentActivity;
import com.alterex.util.CheckUtil;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchChatHistoryActivity extends ParentActivity {


	SearchChatHistoryAdapter adapter;
	@ViewInject(R.id.et_search)
	EditText et_search;
	@ViewInject(R.id.listview)
	ListView listview;

	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.ib_search_clear)
	ImageButton ib_search_clear;

	/**
	 * The adapter holds this same list object, so results must be written into it with clear and
	 * addAll. If the field were pointed at a new list, the adapter would keep showing the old one.
	 */
	List<EMMessage> list = new ArrayList<EMMessage>();
	/**
	 * Set in setupViews and used as the Context for the adapter, the result intent and the focus
	 * lookup.
	 */
	public static SearchChatHistoryActivity instance;
	String chatId = "";
	String chatName = "";
	int chatType ;
	EMConversation con;

	@Override
	protected int getLayoutId() {
		return R.layout.search_chat_history;
	}

	@Override
	protected void setupViews() {
		instance = this;
		chatId = getIntent().getStringExtra("chatId");
		chatName = getIntent().getStringExtra("chatName");
		// chatType defaults to 0 when the extra is missing and is passed on unchanged to
		// ChatActivity.
		chatType = getIntent().getIntExtra("chatType", 0);
		btn_right.setVisibility(View.GONE);
		setTitle(getResources().getString(R.string.search_chat_history));

		adapter = new SearchChatHistoryAdapter(instance, list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(searchItemListener);
		ib_search_clear.setOnClickListener(searchClearclickListener);
		
		// The watcher is attached only when there is a chat id, so without one, typing never
		// triggers a search.
		if (!CheckUtil.isEmpty(chatId)) {
			et_search.addTextChangedListener(textChangeListener);
		}
		
		// Load older messages from the local database so they can be searched
		con = EMChatManager.getInstance().getConversation(chatId);
		con.getAllMsgCount();
		// The first in-memory message is the anchor for loading up to 500 more from the database
		// (none after the history was cleared). Group and single chats need different load calls.
		if (con.getMsgCount() > 0) {
			String msgId = con.getMessage(0).getMsgId();
			if (con.isGroup()) {
				con.loadMoreGroupMsgFromDB(msgId, 500);
			} else {
				con.loadMoreMsgFromDB(msgId, 500);
			}
		}
	}
	
	@Override
	protected void initialized() {
	}

	private AdapterView.OnItemClickListener searchItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Row positions map straight into list because the adapter is backed by the same list.
			EMMessage msg = list.get(position);
			EMConversation con = EMChatManager.getInstance().getConversation(chatId);
			// This is the message's index among the conversation's messages in memory, which
			// ChatActivity receives together with searchtype "search".
			int searchPosition = con.getMessagePosition(msg);
			Intent intent = new Intent(SearchChatHistoryActivity.instance, ChatActivity.class);
			intent.putExtra("searchtype", "search");
			intent.putExtra("position", searchPosition);
			intent.putExtra("chatId", chatId);
			intent.putExtra("chatName", chatName);
			intent.putExtra("chatType", chatType);
			startActivity(intent);
		}
	};

	private View.OnClickListener searchClearclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clearing the text also fires onTextChanged with length 0. That hides the clear
			// button and empties the results before the keyboard is hidden.
			et_search.getText().clear();
			InputMethodManager imm = (InputMethodManager) SearchChatHistoryActivity.this.getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(SearchChatHistoryActivity.instance.getCurrentFocus().getWindowToken(), 0);
		}
	};

	private TextWatcher textChangeListener = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The length is checked before trimming, so input of only spaces searches with "".
			// Since contains("") is true, that matches every text message.
			if (s.length() > 0) {
				String key = s.toString().trim();
				getSearchResult(key);
				ib_search_clear.setVisibility(View.VISIBLE);
			} else {
				ib_search_clear.setVisibility(View.INVISIBLE);
				list.clear();
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Holds the key from the latest search. It is static, so all instances of the activity share
	 * it.
	 */
	static String keyWord = "";

	private void getSearchResult(String key) {
		keyWord = key;
		List<EMMessage> searchResultList = new ArrayList<EMMessage>();
		// With no conversation or no messages, the method returns early and the previous results
		// stay on screen.
		if (con == null || con.getMsgCount() <= 0) {
			return;
		} else {
			for (EMMessage msg : con.getAllMessages()) {
				// Only TXT messages are examined, which keeps the TextMessageBody cast valid.
				if (EMMessage.Type.TXT.equals(msg.getType())) {
					TextMessageBody txtBody = (TextMessageBody) msg.getBody();
					// Both sides are lowercased, so the key "Hi" matches the text "oh hi there".
					if (txtBody.getMessage().toLowerCase().contains(key.toLowerCase())) {
						searchResultList.add(msg);
					}
				}
			}
			sortByTime(searchResultList);
			list.clear();
			list.addAll(searchResultList);
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * The sort is newest first. For times 100 and 200, compare(msg100, msg200) returns 1, so the
	 * message at 200 comes first. Equal times return 0, and because Collections.sort is stable
	 * they keep their original order.
	 */
	private static void sortByTime(List<EMMessage> list) {
		Collections.sort(list, new Comparator<EMMessage>() {
			@Override
			public int compare(EMMessage arg0, EMMessage arg1) {
				Long time1 = arg0.getMsgTime();
				Long time2 = arg1.getMsgTime();
				if (time1.equals(time2)) {
					return 0;
				}
				return time2 > time1 ? 1 : -1;
			}
		});
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
    	MobclickAgent.onPageStart("查找聊天记录页面");
		MobclickAgent.onResume(this);
	}
    
	@Override
    protected void onPause() {
		super.onPause();
    	MobclickAgent.onPageEnd("查找聊天记录页面");
    	MobclickAgent.onPause(this);
	}

}
