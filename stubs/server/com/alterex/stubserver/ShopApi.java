// Stand-in for the app's backend: /shop (types, open/edit, info, homepage, query, news, comments,
// hearts, staff, duty, clients, discounts, dial, close).
package com.alterex.stubserver;

import com.alterex.stubserver.StubServer.Fail;
import com.alterex.stubserver.StubServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class ShopApi {

	static void register(StubServer s) {
		s.route("shop/type", ShopApi::type);
		s.route("shop/info", ShopApi::info);
		s.route("shop/updateinfo", ShopApi::updateinfo);
		s.route("shop/query", ShopApi::query);
		s.route("shop/homepage", ShopApi::homepage);
		s.route("shop/news", ShopApi::news);
		s.route("shop/querycomment", ShopApi::querycomment);
		s.route("shop/querynews", ShopApi::querynews);
		s.route("shop/publish", ShopApi::publish);
		s.route("shop/delnews", ShopApi::delnews);
		s.route("shop/addcomment", ShopApi::addcomment);
		s.route("shop/delcomment", ShopApi::delcomment);
		s.route("shop/addheart", r -> heart(r, true));
		s.route("shop/delheart", r -> heart(r, false));
		s.route("shop/staff", ShopApi::staff);
		s.route("shop/updatestaff", ShopApi::updatestaff);
		s.route("shop/updateduty", ShopApi::updateduty);
		s.route("shop/client", ShopApi::client);
		s.route("shop/addclient", ShopApi::addclient);
		s.route("shop/delclient", ShopApi::delclient);
		s.route("shop/discountlist", ShopApi::discountlist);
		s.route("shop/adddial", ShopApi::adddial);
		s.route("shop/del", ShopApi::del);
	}

	static State.Shop shop(Req r, String sid) {
		State.Shop s = sid == null ? null : r.st.shops.get(StubServer.num(sid));
		if (s == null) {
			throw new Fail(3, "店铺不存在");
		}
		return s;
	}

	static State.News newsItem(Req r) {
		State.News n = r.st.news.get(r.qi("id"));
		if (n == null) {
			throw new Fail(3, "内容不存在");
		}
		return n;
	}

	static void editor(Req r, State.Shop s) {
		if (!r.st.isEditor(s, r.me())) {
			throw new Fail(4, "没有权限");
		}
	}

	static boolean worksIn(State st, State.Shop s, State.User u) {
		return st.myShops(u).contains(s);
	}

	static JsonObject type(Req r) {
		JsonObject o = StubServer.ok();
		o.add("typelist", StubServer.GSON.toJsonTree(r.st.shopTypes));
		return o;
	}

	static JsonObject info(Req r) {
		State.User me = r.me();
		State.Shop s = shop(r, r.q("sid"));
		JsonObject o = StubServer.ok();
		o.add("shopinfo", r.st.shop(s, me, me.lng, me.lat));
		o.addProperty("is_heart", r.st.hearts.contains("shop:" + s.sid + ":" + me.uid));
		return o;
	}

	static JsonObject updateinfo(Req r) {
		State st = r.st;
		State.User me = r.me();
		String sid = r.has("sid") ? r.b("sid") : r.q("sid");
		State.Shop s;
		JsonObject o = StubServer.ok();
		if (sid == null || sid.isEmpty() || "0".equals(sid)) {
			if (me.guest) {
				throw new Fail(1, "请先登录");
			}
			if (!me.shop.isEmpty()) {
				throw new Fail(1, "您已经有店铺了");
			}
			s = new State.Shop();
			s.sid = st.nextSid++;
			s.sname = "zjsid" + s.sid;
			s.creator = String.valueOf(me.uid);
			s.unixtime = State.now();
			st.shops.put(s.sid, s);
			State.Staff boss = new State.Staff();
			boss.uid = me.uid;
			boss.role = "长";
			boss.title = "店长";
			st.staffOf(s.sid).add(boss);
			me.shop = String.valueOf(s.sid);
			o.addProperty("sid", String.valueOf(s.sid));
		} else {
			s = shop(r, sid);
			editor(r, s);
			if (r.has("sname") && !r.b("sname").equals(s.sname)) {
				if (!s.sname.startsWith("zjsid") || r.b("sname").startsWith("zjsid") || r.b("sname").isEmpty()) {
					throw new Fail(1, "邻客号不能修改");
				}
				for (State.Shop other : st.shops.values()) {
					if (r.b("sname").equals(other.sname)) {
						throw new Fail(1, "邻客号已存在");
					}
				}
				s.sname = r.b("sname");
			}
		}
		s.name = r.has("name") ? r.b("name") : s.name;
		s.desc = r.has("desc") ? r.b("desc") : s.desc;
		s.type = r.has("type") ? r.b("type") : s.type;
		s.address = r.has("address") ? r.b("address") : s.address;
		s.comm = r.has("comm") ? r.b("comm") : s.comm;
		s.phone = r.has("phone") ? r.b("phone") : s.phone;
		s.opentime = r.has("opentime") ? r.b("opentime") : s.opentime;
		s.closetime = r.has("closetime") ? r.b("closetime") : s.closetime;
		s.led = r.has("led") ? r.b("led") : s.led;
		s.is_deliver = r.has("is_deliver") ? "true".equals(r.b("is_deliver")) : s.is_deliver;
		if (r.has("fid")) {
			List<String> fids = new ArrayList<>();
			for (String f : r.b("fid").split(",")) {
				if (!f.trim().isEmpty()) {
					fids.add(String.valueOf(StubServer.num(f)));
				}
			}
			s.fid = String.join(",", fids);
		}
		return o;
	}

	static JsonObject query(Req r) {
		State.User me = r.me();
		double lng = UserApi.parse(r.q("lng")), lat = UserApi.parse(r.q("lat"));
		String k = r.q("k") == null ? "" : r.q("k").trim();
		List<JsonObject> list = new ArrayList<>();
		for (State.Shop s : r.st.shops.values()) {
			if ("shop".equals(s.stype) && (s.name.contains(k) || s.sname.equals(k) || s.type.contains(k))) {
				list.add(r.st.shop(s, me, lng, lat));
			}
		}
		list.sort(Comparator.comparingDouble(o -> UserApi.parse(o.get("distance").getAsString())));
		JsonObject o = StubServer.ok();
		o.add("shoplist", StubServer.GSON.toJsonTree(list));
		return o;
	}

	static List<State.News> newsOf(State st, int sid, String type) {
		List<State.News> list = new ArrayList<>();
		for (State.News n : st.news.values()) {
			if ((sid == 0 || n.sid == sid) && (type == null || type.equals(n.type))) {
				list.add(n);
			}
		}
		Collections.reverse(list);
		return list;
	}

	static JsonArray stafflist(State st, State.Shop s) {
		JsonArray a = new JsonArray();
		for (State.Staff x : st.staffOf(s.sid)) {
			a.add(st.staffItem(x));
		}
		return a;
	}

	static JsonObject homepage(Req r) {
		State st = r.st;
		State.User me = r.me();
		State.Shop s = shop(r, r.q("sid"));
		JsonObject o = StubServer.ok();
		o.add("shopinfo", st.shop(s, me, me.lng, me.lat));
		o.add("stafflist", stafflist(st, s));
		o.addProperty("is_creator", s.creator.equals(String.valueOf(me.uid)));
		o.addProperty("is_editor", st.isEditor(s, me));
		List<JsonObject> list = new ArrayList<>();
		for (State.News n : newsOf(st, s.sid, null)) {
			list.add(st.news(n, me));
		}
		StubServer.page(o, "newslist", list, r.q("cursor"), 10, "news_cursor");
		return o;
	}

	static List<JsonObject> commentsOf(State st, int news) {
		List<JsonObject> list = new ArrayList<>();
		for (State.Comment c : st.comments.values()) {
			if (c.news == news) {
				list.add(st.comment(c));
			}
		}
		return list;
	}

	static JsonObject news(Req r) {
		State.News n = newsItem(r);
		JsonObject o = StubServer.ok();
		o.add("news", r.st.news(n, r.me()));
		StubServer.page(o, "commentlist", commentsOf(r.st, n.id), r.q("cursor"), 20, "comment_cursor");
		return o;
	}

	static JsonObject querycomment(Req r) {
		r.me();
		State.News n = newsItem(r);
		JsonObject o = StubServer.ok();
		StubServer.page(o, "commentlist", commentsOf(r.st, n.id), r.q("cursor"), 20, "comment_cursor");
		return o;
	}

	static JsonObject querynews(Req r) {
		State st = r.st;
		State.User me = r.me();
		String k = r.q("k") == null ? "" : r.q("k");
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		List<JsonObject> list = new ArrayList<>();
		for (State.News n : newsOf(st, 0, r.q("type"))) {
			// discounts that have ended are no longer listed
			boolean ended = "discount".equals(n.type) && n.end_time.compareTo(today) < 0;
			if (!ended && (n.title.contains(k) || n.detail.contains(k))) {
				JsonObject item = new JsonObject();
				item.add("news", st.news(n, me));
				item.add("commentlist", StubServer.GSON.toJsonTree(commentsOf(st, n.id)));
				list.add(item);
			}
		}
		JsonObject o = StubServer.ok();
		StubServer.page(o, "newslist", list, r.q("cursor"), 10, "cursor");
		return o;
	}

	static JsonObject publish(Req r) {
		State st = r.st;
		State.Shop s = shop(r, r.q("sid"));
		editor(r, s);
		String type = r.b("type") == null ? "news" : r.b("type");
		if ("discount".equals(type) && (r.b("begin_time") == null || r.b("end_time") == null)) {
			throw new Fail(1, "请填写优惠时间");
		}
		State.News n = new State.News();
		n.id = st.nextNews++;
		n.sid = s.sid;
		n.uid = r.me().uid;
		n.type = type;
		n.title = r.b("title") == null ? "" : r.b("title");
		n.detail = r.b("detail") == null ? "" : r.b("detail");
		n.begin_time = r.b("begin_time") == null ? "" : r.b("begin_time");
		n.end_time = r.b("end_time") == null ? "" : r.b("end_time");
		n.fid = r.b("fid") == null ? "" : r.b("fid");
		n.unixtime = State.now();
		n.createtime = State.time(n.unixtime);
		st.news.put(n.id, n);
		s.last_news = n.title.isEmpty() ? n.detail : n.title;
		s.unixtime = n.unixtime;
		return StubServer.ok();
	}

	static void removeNews(State st, State.News n) {
		st.news.remove(n.id);
		st.comments.values().removeIf(c -> c.news == n.id);
		st.hearts.removeIf(h -> h.startsWith("news:" + n.id + ":"));
	}

	static JsonObject delnews(Req r) {
		State.News n = newsItem(r);
		if (n.uid != r.me().uid) {
			editor(r, shop(r, String.valueOf(n.sid)));
		}
		removeNews(r.st, n);
		State.Shop s = r.st.shops.get(n.sid);
		List<State.News> left = newsOf(r.st, n.sid, null);
		s.last_news = left.isEmpty() ? "" : left.get(0).title.isEmpty() ? left.get(0).detail : left.get(0).title;
		return StubServer.ok();
	}

	static JsonObject addcomment(Req r) {
		State st = r.st;
		State.News n = newsItem(r);
		String detail = r.b("detail");
		if (detail == null || detail.trim().isEmpty()) {
			throw new Fail(1, "评论内容不能为空");
		}
		State.Comment c = new State.Comment();
		c.id = st.nextComment++;
		c.news = n.id;
		c.uid = r.me().uid;
		c.detail = detail;
		String to = r.b("to_uid");
		c.to_uid = to == null || to.isEmpty() ? 0 : StubServer.num(to);
		c.timestamp = State.time(State.now());
		st.comments.put(c.id, c);
		return StubServer.ok();
	}

	static JsonObject delcomment(Req r) {
		State.Comment c = r.st.comments.get(r.qi("id"));
		if (c == null) {
			throw new Fail(3, "评论不存在");
		}
		if (c.uid != r.me().uid) {
			State.News n = r.st.news.get(c.news);
			editor(r, shop(r, String.valueOf(n.sid)));
		}
		r.st.comments.remove(c.id);
		return StubServer.ok();
	}

	static JsonObject heart(Req r, boolean add) {
		State.User me = r.me();
		String type = r.q("type"), id = r.q("id");
		if ("shop".equals(type)) {
			shop(r, id);
		} else if ("news".equals(type)) {
			newsItem(r);
		} else {
			throw new Fail(2, "参数错误");
		}
		String key = type + ":" + id + ":" + me.uid;
		if (add) {
			r.st.hearts.add(key);
		} else {
			r.st.hearts.remove(key);
		}
		JsonObject o = StubServer.ok();
		o.addProperty("num_heart", String.valueOf(r.st.heartCount(type, id)));
		return o;
	}

	static JsonObject staff(Req r) {
		r.me();
		State.Shop s = shop(r, r.q("sid"));
		JsonObject o = StubServer.ok();
		o.add("stafflist", stafflist(r.st, s));
		return o;
	}

	static JsonObject updatestaff(Req r) {
		State st = r.st;
		State.Shop s = shop(r, r.q("sid"));
		editor(r, s);
		List<State.Staff> old = st.staffOf(s.sid), list = new ArrayList<>();
		for (JsonElement e : r.obj().getAsJsonArray("stafflist")) {
			JsonObject x = e.getAsJsonObject();
			State.Staff n = new State.Staff();
			n.uid = StubServer.num(StubServer.str(x.get("uid")));
			n.role = StubServer.str(x.get("role"));
			n.title = x.has("title") && !x.get("title").isJsonNull() ? StubServer.str(x.get("title")) : "";
			State.User u = st.users.get(n.uid);
			if (u == null) {
				throw new Fail(2, "用户不存在");
			}
			if (!u.shop.isEmpty() && !u.shop.equals(String.valueOf(s.sid))) {
				throw new Fail(1, u.nickname + "已经开店或已是其它店铺的店员");
			}
			for (State.Staff o : old) {
				n.is_duty |= o.uid == n.uid && o.is_duty;
			}
			list.add(n);
		}
		for (State.Staff o : old) {
			State.User u = st.users.get(o.uid);
			if (u != null && u.shop.equals(String.valueOf(s.sid)) && !s.creator.equals(String.valueOf(o.uid))) {
				u.shop = "";
			}
		}
		for (State.Staff n : list) {
			st.users.get(n.uid).shop = String.valueOf(s.sid);
		}
		st.staff.put(s.sid, list);
		return StubServer.ok();
	}

	static JsonObject updateduty(Req r) {
		State.User me = r.me();
		State.Shop s = shop(r, r.q("sid"));
		int uid = r.qi("uid");
		if (uid != me.uid) {
			editor(r, s);
		}
		boolean found = false;
		for (State.Staff x : r.st.staffOf(s.sid)) {
			if (x.uid == uid) {
				x.is_duty = "true".equals(r.q("is_duty"));
				found = true;
			}
		}
		if (!found) {
			throw new Fail(1, "不是本店店员");
		}
		return StubServer.ok();
	}

	static JsonObject client(Req r) {
		State st = r.st;
		State.User me = r.me();
		State.Shop s = shop(r, r.q("sid"));
		if (!worksIn(st, s, me)) {
			throw new Fail(4, "没有权限");
		}
		JsonArray list = new JsonArray();
		for (Integer uid : st.clientsOf(s.sid)) {
			list.add(st.userItem(st.users.get(uid), me));
		}
		JsonObject o = StubServer.ok();
		o.add("clientlist", list);
		return o;
	}

	static JsonObject addclient(Req r) {
		State st = r.st;
		State.Shop s = shop(r, r.q("sid"));
		if (!worksIn(st, s, r.me())) {
			throw new Fail(4, "没有权限");
		}
		int uid = r.qi("uid");
		if (st.users.get(uid) == null) {
			throw new Fail(2, "用户不存在");
		}
		if (!st.clientsOf(s.sid).add(uid)) {
			throw new Fail(1, "已经是本店会员");
		}
		st.clientTimes.put(s.sid, State.now());
		return StubServer.ok();
	}

	static JsonObject delclient(Req r) {
		State st = r.st;
		State.Shop s = shop(r, r.q("sid"));
		if (!worksIn(st, s, r.me())) {
			throw new Fail(4, "没有权限");
		}
		st.clientsOf(s.sid).remove(r.qi("uid"));
		return StubServer.ok();
	}

	static JsonObject discountlist(Req r) {
		State.User me = r.me();
		State.Shop s = shop(r, r.q("sid"));
		List<JsonObject> list = new ArrayList<>();
		for (State.News n : newsOf(r.st, s.sid, "discount")) {
			JsonObject item = r.st.news(n, me);
			item.remove("timestamp");
			list.add(item);
		}
		JsonObject o = StubServer.ok();
		StubServer.page(o, "newslist", list, r.q("cursor"), 10, "cursor");
		return o;
	}

	static JsonObject adddial(Req r) {
		r.me();
		shop(r, r.q("sid")).num_dial++;
		return StubServer.ok();
	}

	static JsonObject del(Req r) {
		State st = r.st;
		State.Shop s = shop(r, r.q("sid"));
		if (!s.creator.equals(String.valueOf(r.me().uid))) {
			throw new Fail(4, "只有店长可以关闭店铺");
		}
		String sid = String.valueOf(s.sid);
		st.shops.remove(s.sid);
		for (State.User u : st.users.values()) {
			u.shop = sid.equals(u.shop) ? "" : u.shop;
		}
		st.staff.remove(s.sid);
		st.clients.remove(s.sid);
		for (java.util.Set<Integer> f : st.shopFollows.values()) {
			f.remove(s.sid);
		}
		st.hearts.removeIf(h -> h.startsWith("shop:" + sid + ":"));
		for (State.News n : newsOf(st, s.sid, null)) {
			removeNews(st, n);
		}
		return StubServer.ok();
	}
}
