// Stand-in for the app's backend: /follow (followed shops and the shop lists, friends and friend
// requests, aliases, blacklist, my groups, per-contact settings, favorites). Ending a friendship tells the IM side
// (com.easemob.chat.EMServerContacts).
package com.alterex.stubserver;

import com.alterex.stubserver.StubServer.Fail;
import com.alterex.stubserver.StubServer.Req;
import com.easemob.chat.EMServerContacts;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class FollowApi {

	static void register(StubServer s) {
		s.route("follow/myshop_simple", FollowApi::myshopSimple);
		s.route("follow/addshop", FollowApi::addshop);
		s.route("follow/delshop", FollowApi::delshop);
		s.route("follow/shop", FollowApi::shop);
		s.route("follow/myshop", FollowApi::myshop);
		s.route("follow/goodshop", FollowApi::goodshop);
		s.route("follow/followshop", FollowApi::followshop);
		s.route("follow/adduser", FollowApi::adduser);
		s.route("follow/deluser", FollowApi::deluser);
		s.route("follow/user", FollowApi::user);
		s.route("follow/newuser", FollowApi::newuser);
		s.route("follow/confirm", FollowApi::confirm);
		s.route("follow/setalias", FollowApi::setalias);
		s.route("follow/blackuser", FollowApi::blackuser);
		s.route("follow/whiteuser", FollowApi::whiteuser);
		s.route("follow/blacklist", FollowApi::blacklist);
		s.route("follow/updateuser", FollowApi::updateuser);
		s.route("follow/updategroup", FollowApi::updategroup);
		s.route("follow/group", FollowApi::group);
		s.route("follow/delgroup", GroupApi::out);
		s.route("follow/addfavorite", FollowApi::addfavorite);
	}

	// ---- shops ----

	static JsonArray shops(Req r, Iterable<State.Shop> list) {
		State.User me = r.me();
		JsonArray a = new JsonArray();
		for (State.Shop s : list) {
			a.add(r.st.shop(s, me, me.lng, me.lat));
		}
		return a;
	}

	static List<State.Shop> followed(Req r) {
		List<State.Shop> list = new ArrayList<>();
		for (Integer sid : r.st.shopFollows.getOrDefault(r.me().uid, Set.of())) {
			list.add(r.st.shops.get(sid));
		}
		return list;
	}

	static JsonObject myshopSimple(Req r) {
		JsonObject o = StubServer.ok();
		o.add("shoplist", shops(r, r.st.myShops(r.me())));
		return o;
	}

	static JsonObject addshop(Req r) {
		State.Shop s = ShopApi.shop(r, r.q("sid"));
		r.st.shopFollows.computeIfAbsent(r.me().uid, k -> new LinkedHashSet<>()).add(s.sid);
		return StubServer.ok();
	}

	static JsonObject delshop(Req r) {
		State.Shop s = ShopApi.shop(r, r.q("sid"));
		r.st.shopFollows.getOrDefault(r.me().uid, new LinkedHashSet<>()).remove(s.sid);
		return StubServer.ok();
	}

	private static JsonObject push(long unixtime) {
		JsonObject o = new JsonObject();
		o.addProperty("last_unixtime", String.valueOf(unixtime));
		return o;
	}

	/** The shop tab: system rows, my own shops, then followed shops; with categories, ads and red-dot times. */
	static JsonObject shop(Req r) {
		State st = r.st;
		State.User me = r.me();
		Set<State.Shop> list = new LinkedHashSet<>();
		for (State.Shop s : st.shops.values()) {
			if (s.sid <= 100) {
				list.add(s);
			}
		}
		list.addAll(st.myShops(me));
		list.addAll(followed(r));
		JsonObject o = StubServer.ok();
		o.add("shoplist", shops(r, list));
		JsonArray cats = new JsonArray();
		JsonObject all = new JsonObject();
		all.addProperty("id", "0");
		all.addProperty("name", "全部");
		cats.add(all);
		for (State.ShopType t : st.shopTypes) {
			JsonObject c = new JsonObject();
			c.addProperty("id", t.id);
			c.addProperty("name", t.name);
			cats.add(c);
		}
		o.add("catlist", cats);
		o.add("adlist", StubServer.GSON.toJsonTree(st.ads));
		long active = st.startTime, mybill = 0, myservice = 0;
		for (State.News n : st.news.values()) {
			active = Math.max(active, n.unixtime);
		}
		for (State.Trade t : st.trades.values()) {
			mybill = t.uid == me.uid ? Math.max(mybill, t.unixtime) : mybill;
			myservice = me.shop.equals(String.valueOf(t.sid)) ? Math.max(myservice, t.unixtime) : myservice;
		}
		JsonObject pushlist = new JsonObject();
		pushlist.add("active", push(active));
		pushlist.add("baike", push(st.startTime));
		pushlist.add("mycard", push(st.startTime));
		pushlist.add("mybill", push(mybill));
		pushlist.add("myservice", push(myservice));
		pushlist.add("clientcenter", push(me.shop.isEmpty() ? 0 : st.clientTimes.getOrDefault(Integer.parseInt(me.shop), 0L)));
		o.add("pushlist", pushlist);
		o.add("urllist", UserApi.urllist(r));
		return o;
	}

	static JsonObject myshop(Req r) {
		List<JsonObject> list = new ArrayList<>();
		for (com.google.gson.JsonElement e : shops(r, followed(r))) {
			list.add(e.getAsJsonObject());
		}
		JsonObject o = StubServer.ok();
		StubServer.page(o, "shoplist", list, r.q("cursor"), 20, "cursor");
		return o;
	}

	static JsonObject goodshop(Req r) {
		String k = r.q("k") == null ? "" : r.q("k");
		List<State.Shop> shops = new ArrayList<>();
		for (State.Shop s : r.st.shops.values()) {
			if ("shop".equals(s.stype) && (s.name.contains(k) || s.type.contains(k))) {
				shops.add(s);
			}
		}
		shops.sort(Comparator.comparingLong((State.Shop s) -> s.unixtime).reversed());
		List<JsonObject> list = new ArrayList<>();
		for (com.google.gson.JsonElement e : shops(r, shops)) {
			list.add(e.getAsJsonObject());
		}
		JsonObject o = StubServer.ok();
		StubServer.page(o, "shoplist", list, r.q("cursor"), 10, "cursor");
		return o;
	}

	static JsonObject followshop(Req r) {
		JsonObject o = StubServer.ok();
		o.add("shoplist", shops(r, followed(r)));
		return o;
	}

	// ---- users ----

	static State.User target(Req r, String uid) {
		State.User u = uid == null ? null : r.st.users.get(StubServer.num(uid));
		if (u == null) {
			throw new Fail(2, "用户不存在");
		}
		if (u == r.me()) {
			throw new Fail(1, "不能对自己操作");
		}
		return u;
	}

	static void befriend(State st, int a, int b) {
		st.makeFollow(a, b).blacked = false;
		st.makeFollow(b, a);
		st.friendRequests.removeIf(x -> x.from == a && x.to == b || x.from == b && x.to == a);
	}

	static JsonObject adduser(Req r) {
		State st = r.st;
		State.User me = r.me();
		if (me.guest) {
			throw new Fail(1, "请先登录");
		}
		State.User u = target(r, r.b("uid"));
		State.Follow back = st.follow(u.uid, me.uid);
		if (back != null && back.blacked) {
			throw new Fail(1, "对方拒绝添加");
		}
		JsonObject o = StubServer.ok();
		if ("1".equals(u.need_confirm) && !st.isFriend(me.uid, u.uid)) {
			State.FriendRequest req = st.request(me.uid, u.uid);
			if (req == null) {
				req = new State.FriendRequest();
				req.from = me.uid;
				req.to = u.uid;
				st.friendRequests.add(req);
			}
			req.reason = r.b("reason") == null ? "" : r.b("reason");
			o.addProperty("need_confirm", true);
		} else {
			befriend(st, me.uid, u.uid);
			o.addProperty("need_confirm", false);
		}
		return o;
	}

	static JsonObject deluser(Req r) {
		State st = r.st;
		int me = r.me().uid, uid = target(r, r.q("uid")).uid;
		st.follows.getOrDefault(me, Map.of()).remove(uid);
		st.follows.getOrDefault(uid, Map.of()).remove(me);
		st.friendRequests.removeIf(x -> x.from == me && x.to == uid || x.from == uid && x.to == me);
		EMServerContacts.deleteContact(String.valueOf(me), String.valueOf(uid));
		return StubServer.ok();
	}

	static JsonObject userlist(Req r, boolean blacked) {
		State st = r.st;
		State.User me = r.me();
		List<JsonObject> list = new ArrayList<>();
		for (Map.Entry<Integer, State.Follow> e : st.follows.getOrDefault(me.uid, Map.of()).entrySet()) {
			if (e.getValue().blacked == blacked) {
				list.add(st.userItem(st.users.get(e.getKey()), me));
			}
		}
		list.sort(Comparator.comparing(o -> o.get("py").getAsString()));
		JsonObject o = StubServer.ok();
		o.add("userlist", StubServer.GSON.toJsonTree(list));
		return o;
	}

	static JsonObject user(Req r) {
		return userlist(r, false);
	}

	static JsonObject blacklist(Req r) {
		return userlist(r, true);
	}

	static JsonObject newuser(Req r) {
		State st = r.st;
		State.User me = r.me();
		JsonArray list = new JsonArray();
		for (State.FriendRequest req : st.friendRequests) {
			if (req.to == me.uid) {
				JsonObject o = st.userItem(st.users.get(req.from), me);
				o.addProperty("reason", req.reason);
				o.addProperty("follow_type", "waiting");
				list.add(o);
			}
		}
		JsonObject o = StubServer.ok();
		o.add("userlist", list);
		return o;
	}

	static JsonObject confirm(Req r) {
		State st = r.st;
		State.User me = r.me();
		State.User u = target(r, r.q("id"));
		State.FriendRequest req = st.request(u.uid, me.uid);
		if (req == null) {
			throw new Fail(1, "没有该好友请求");
		}
		st.friendRequests.remove(req);
		if ("accept".equals(r.q("action"))) {
			befriend(st, me.uid, u.uid);
		}
		return StubServer.ok();
	}

	static State.Follow friend(Req r, String uid) {
		State.Follow f = r.st.follow(r.me().uid, target(r, uid).uid);
		if (f == null) {
			throw new Fail(1, "对方不是你的好友");
		}
		return f;
	}

	static JsonObject setalias(Req r) {
		friend(r, r.q("uid")).alias = r.q("alias") == null || "null".equals(r.q("alias")) ? "" : r.q("alias");
		return StubServer.ok();
	}

	static JsonObject blackuser(Req r) {
		r.st.makeFollow(r.me().uid, target(r, r.q("uid")).uid).blacked = true;
		return StubServer.ok();
	}

	static JsonObject whiteuser(Req r) {
		State.User u = target(r, r.q("uid"));
		friend(r, r.q("uid")).blacked = false;
		JsonArray list = new JsonArray();
		list.add(r.st.userItem(u, r.me()));
		JsonObject o = StubServer.ok();
		o.add("userlist", list);
		return o;
	}

	static JsonObject updateuser(Req r) {
		State.Follow f = friend(r, r.q("uid"));
		f.cfg_silent = r.has("cfg_silent") ? r.b("cfg_silent") : f.cfg_silent;
		f.top_time = r.has("top_time") ? r.b("top_time") : f.top_time;
		return StubServer.ok();
	}

	// ---- groups ----

	static JsonObject updategroup(Req r) {
		State.Group g = GroupApi.group(r);
		State.Member m = GroupApi.member(r, g);
		m.cfg_silent = r.has("cfg_silent") ? r.b("cfg_silent") : m.cfg_silent;
		m.top_time = r.has("top_time") ? r.b("top_time") : m.top_time;
		return StubServer.ok();
	}

	static JsonObject group(Req r) {
		State.User me = r.me();
		JsonArray mine = new JsonArray(), nearby = new JsonArray();
		for (State.Group g : r.st.groups.values()) {
			if (g.members.containsKey(me.uid)) {
				mine.add(r.st.group(g, me));
			} else if ("public".equals(g.type)) {
				nearby.add(r.st.group(g, me));
			}
		}
		JsonObject o = StubServer.ok();
		o.add("grouplist", mine);
		o.add("nearby_grouplist", nearby);
		return o;
	}

	static JsonObject addfavorite(Req r) {
		String fav = r.me().uid + ":" + r.q("type") + ":" + r.q("id");
		if (!r.st.favorites.contains(fav)) {
			r.st.favorites.add(fav);
		}
		return StubServer.ok();
	}
}
