// Stand-in for the app's backend: /group (create, members, join requests, transfer, alias, rename,
// quit, dissolve; each membership change is passed on to the IM stand-in's server side,
// com.easemob.chat.EMServerGroups), /share and /pay (orders for the Alipay/WeChat stand-ins).
package com.alterex.stubserver;

import com.alterex.stubserver.StubServer.Fail;
import com.alterex.stubserver.StubServer.Req;
import com.easemob.chat.EMServerGroups;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

class GroupApi {

	static void register(StubServer s) {
		s.route("group/add", GroupApi::add);
		s.route("group/homepage", GroupApi::homepage);
		s.route("group/user", GroupApi::user);
		s.route("group/adduser", GroupApi::adduser);
		s.route("group/deluser", GroupApi::deluser);
		s.route("group/join", GroupApi::join);
		s.route("group/newuser", GroupApi::newuser);
		s.route("group/dealjoin", GroupApi::dealjoin);
		s.route("group/transfer", GroupApi::transfer);
		s.route("group/setalias", GroupApi::setalias);
		s.route("group/updateinfo", GroupApi::updateinfo);
		s.route("group/del", GroupApi::del);
		s.route("share", GroupApi::share);
		s.route("pay/alipay_gen_trade", r -> genTrade(r, "支付宝"));
		s.route("pay/wxpay_gen_trade", r -> genTrade(r, "微信支付"));
		s.route("pay/tradeinfo", GroupApi::tradeinfo);
	}

	static State.Group group(Req r) {
		String gid = r.has("gid") ? r.b("gid") : r.q("gid");
		State.Group g = gid == null ? null : r.st.groups.get(gid);
		if (g == null) {
			throw new Fail(3, "群不存在");
		}
		return g;
	}

	static State.Member member(Req r, State.Group g) {
		State.Member m = g.members.get(r.me().uid);
		if (m == null) {
			throw new Fail(4, "你不是群成员");
		}
		return m;
	}

	static void manager(Req r, State.Group g) {
		if (g.manager != r.me().uid) {
			throw new Fail(4, "只有群主可以操作");
		}
	}

	static void addMember(Req r, State.Group g, int uid) {
		if (r.st.users.get(uid) == null) {
			throw new Fail(2, "用户不存在");
		}
		g.members.putIfAbsent(uid, new State.Member());
		g.requests.remove(uid);
	}

	static List<Integer> uids(Req r) {
		List<Integer> list = new ArrayList<>();
		if (r.body != null && r.body.isJsonArray()) {
			for (JsonElement e : r.body.getAsJsonArray()) {
				list.add(StubServer.num(StubServer.str(e)));
			}
		}
		return list;
	}

	static JsonObject add(Req r) {
		State st = r.st;
		State.User me = r.me();
		if (me.guest) {
			throw new Fail(1, "请先登录");
		}
		State.Group g = new State.Group();
		g.gid = String.valueOf(st.nextGid++);
		g.type = "public".equals(r.b("type")) ? "public" : "common";
		g.nickname = r.b("nickname") == null ? "" : r.b("nickname");
		g.cid = r.b("cid") == null ? "" : r.b("cid");
		g.desc = r.b("desc") == null ? "" : r.b("desc");
		g.creator = g.manager = me.uid;
		g.createtime = State.time(State.now());
		g.members.put(me.uid, new State.Member());
		if (r.obj().has("userlist")) {
			for (JsonElement e : r.obj().getAsJsonArray("userlist")) {
				addMember(r, g, StubServer.num(StubServer.str(e)));
			}
		}
		st.groups.put(g.gid, g);
		EMServerGroups.createGroup(g.gid, g.nickname, String.valueOf(me.uid), st.memberIds(g));
		JsonObject o = StubServer.ok();
		o.addProperty("gid", g.gid);
		o.addProperty("im_gid", g.gid);
		return o;
	}

	static JsonObject homepage(Req r) {
		State.Group g = group(r);
		JsonObject o = StubServer.ok();
		o.add("groupinfo", r.st.group(g, r.me()));
		o.addProperty("newuser_count", String.valueOf(g.requests.size()));
		o.add("userlist", StubServer.GSON.toJsonTree(r.st.memberIds(g)));
		return o;
	}

	static JsonObject user(Req r) {
		State st = r.st;
		State.Group g = group(r);
		List<JsonObject> list = new ArrayList<>();
		for (java.util.Map.Entry<Integer, State.Member> e : g.members.entrySet()) {
			JsonObject u = st.userItem(st.users.get(e.getKey()), r.me());
			u.addProperty("alias", e.getValue().alias);
			list.add(u);
		}
		JsonObject o = StubServer.ok();
		o.add("userlist", StubServer.GSON.toJsonTree(list));
		return o;
	}

	static JsonObject adduser(Req r) {
		State.Group g = group(r);
		member(r, g);
		for (int uid : uids(r)) {
			addMember(r, g, uid);
		}
		EMServerGroups.setMembers(g.gid, r.st.memberIds(g));
		return StubServer.ok();
	}

	static JsonObject deluser(Req r) {
		State.Group g = group(r);
		List<Integer> uids = uids(r);
		if (!(uids.size() == 1 && uids.get(0) == r.me().uid)) {
			manager(r, g);
		}
		for (int uid : uids) {
			if (uid == g.manager && uid != r.me().uid) {
				throw new Fail(1, "不能移除群主");
			}
			g.members.remove(uid);
		}
		if (!g.members.containsKey(g.manager) && !g.members.isEmpty()) {
			g.manager = g.members.keySet().iterator().next();
		}
		EMServerGroups.setMembers(g.gid, r.st.memberIds(g));
		return StubServer.ok();
	}

	static JsonObject join(Req r) {
		State.Group g = group(r);
		State.User me = r.me();
		JsonObject o = StubServer.ok();
		if (g.members.containsKey(me.uid)) {
			o.addProperty("need_confirm", false);
		} else if ("public".equals(g.type)) {
			addMember(r, g, me.uid);
			EMServerGroups.setMembers(g.gid, r.st.memberIds(g));
			o.addProperty("need_confirm", false);
		} else {
			g.requests.put(me.uid, r.b("reason") == null ? "" : r.b("reason"));
			o.addProperty("need_confirm", true);
		}
		return o;
	}

	static JsonObject newuser(Req r) {
		State st = r.st;
		State.Group g = group(r);
		manager(r, g);
		JsonArray list = new JsonArray();
		for (java.util.Map.Entry<Integer, String> e : g.requests.entrySet()) {
			JsonObject u = st.userItem(st.users.get(e.getKey()), r.me());
			u.addProperty("reason", e.getValue());
			list.add(u);
		}
		JsonObject o = StubServer.ok();
		o.add("userlist", list);
		return o;
	}

	static JsonObject dealjoin(Req r) {
		State.Group g = group(r);
		manager(r, g);
		int uid = r.qi("uid");
		if (!g.requests.containsKey(uid)) {
			throw new Fail(1, "没有该入群申请");
		}
		g.requests.remove(uid);
		if ("accept".equals(r.q("action"))) {
			addMember(r, g, uid);
			EMServerGroups.setMembers(g.gid, r.st.memberIds(g));
		}
		return StubServer.ok();
	}

	static JsonObject transfer(Req r) {
		State.Group g = group(r);
		manager(r, g);
		int to = r.qi("to");
		if (!g.members.containsKey(to)) {
			throw new Fail(1, "对方不是群成员");
		}
		g.manager = to;
		return StubServer.ok();
	}

	static JsonObject setalias(Req r) {
		State.Group g = group(r);
		member(r, g);
		State.Member m = g.members.get(r.qi("uid"));
		if (m == null) {
			throw new Fail(1, "对方不是群成员");
		}
		m.alias = r.q("alias") == null || "null".equals(r.q("alias")) ? "" : r.q("alias");
		return StubServer.ok();
	}

	static JsonObject updateinfo(Req r) {
		State.Group g = group(r);
		manager(r, g);
		g.nickname = r.has("nickname") ? r.b("nickname") : g.nickname;
		g.desc = r.has("desc") ? r.b("desc") : g.desc;
		return StubServer.ok();
	}

	static JsonObject del(Req r) {
		State.Group g = group(r);
		manager(r, g);
		r.st.groups.remove(g.gid);
		EMServerGroups.removeGroup(g.gid);
		return StubServer.ok();
	}

	/** /follow/delgroup: leave a group; the next member becomes manager, the last one out dissolves it. */
	static JsonObject out(Req r) {
		State.Group g = group(r);
		member(r, g);
		g.members.remove(r.me().uid);
		if (g.members.isEmpty()) {
			r.st.groups.remove(g.gid);
			EMServerGroups.removeGroup(g.gid);
		} else {
			if (g.manager == r.me().uid) {
				g.manager = g.members.keySet().iterator().next();
			}
			EMServerGroups.setMembers(g.gid, r.st.memberIds(g));
		}
		return StubServer.ok();
	}

	// ---- share ----

	static JsonObject share(Req r) {
		State st = r.st;
		r.me();
		String type = r.p("type"), id = r.p("id");
		JsonObject o = StubServer.ok();
		String title = r.p("title") == null ? "" : r.p("title"), content = r.p("content") == null ? "" : r.p("content");
		String thumb = r.base() + "/api/file/icon?type=shop&id=0", url = r.p("url");
		if ("info".equals(type) || "shop".equals(type)) {
			State.Shop s = ShopApi.shop(r, id);
			title = s.name;
			content = s.desc;
			thumb = r.base() + "/api/file/icon?type=shop&id=" + s.sid;
		} else if (!"url".equals(type) && id != null && !"0".equals(id)) {
			State.News n = st.news.get(StubServer.num(id));
			if (n == null) {
				throw new Fail(3, "内容不存在");
			}
			n.num_share++;
			State.Shop s = st.shops.get(n.sid);
			title = n.title.isEmpty() ? s.name : n.title;
			content = n.detail;
			String fid = n.fid.split(",")[0];
			thumb = fid.isEmpty() ? r.base() + "/api/file/icon?type=shop&id=" + n.sid : r.base() + "/api/file/get?fid=" + fid + "&type=thumb";
		}
		if (url == null || url.isEmpty()) {
			url = r.base() + "/page/share?type=" + type + "&id=" + id + "&title=" + java.net.URLEncoder.encode(title, java.nio.charset.StandardCharsets.UTF_8);
		}
		o.addProperty("title", title);
		o.addProperty("content", content);
		o.addProperty("thumb", thumb);
		o.addProperty("url", url);
		return o;
	}

	// ---- pay ----

	static JsonObject genTrade(Req r, String payType) {
		State st = r.st;
		State.User me = r.me();
		String card = r.q("card_id");
		State.Shop shop = null;
		for (State.Shop s : st.shops.values()) {
			if (s.serviceinfo != null) {
				for (JsonElement e : s.serviceinfo.getAsJsonArray("cardlist")) {
					shop = String.valueOf(card).equals(StubServer.str(e.getAsJsonObject().get("id"))) ? s : shop;
				}
			}
		}
		if (shop == null) {
			throw new Fail(3, "会员卡不存在");
		}
		BigDecimal fee;
		try {
			fee = new BigDecimal(r.b("total_fee"));
		} catch (Exception e) {
			throw new Fail(1, "金额不正确");
		}
		if (fee.signum() <= 0) {
			throw new Fail(1, "支付金额不能为0");
		}
		State.Trade t = new State.Trade();
		t.out_trade_no = String.format("T%d%04d", State.now(), st.nextTrade++);
		t.card_id = card;
		t.uid = me.uid;
		t.sid = shop.sid;
		t.pay_type = payType;
		t.total_fee = fee.toPlainString();
		t.subject = r.b("subject") == null ? shop.name : r.b("subject");
		t.unixtime = State.now();
		st.trades.put(t.out_trade_no, t);
		String sign = State.sha1(t.out_trade_no + "&" + t.total_fee + "&" + t.subject);
		JsonObject o = StubServer.ok();
		o.addProperty("out_trade_no", t.out_trade_no);
		o.addProperty("sign", sign);
		o.addProperty("notify_url", r.base() + "/api/pay/notify?out_trade_no=" + t.out_trade_no);
		o.addProperty("orderinfo", "out_trade_no=\"" + t.out_trade_no + "\"&total_fee=\"" + t.total_fee + "\"");
		o.addProperty("appid", "stub");
		o.addProperty("partnerid", "stub");
		o.addProperty("prepayid", "wx" + t.out_trade_no);
		o.addProperty("wxpackage", "Sign=WXPay");
		o.addProperty("noncestr", sign.substring(0, 16));
		o.addProperty("timestamp", String.valueOf(t.unixtime));
		return o;
	}

	static State.Trade trade(Req r) {
		State.Trade t = r.st.trades.get(r.q("out_trade_no"));
		if (t == null) {
			throw new Fail(3, "订单不存在");
		}
		return t;
	}

	static JsonObject tradeinfo(Req r) {
		State.Trade t = trade(r);
		if (t.uid != r.me().uid) {
			throw new Fail(4, "没有权限");
		}
		JsonObject info = new JsonObject();
		info.addProperty("out_trade_no", t.out_trade_no);
		info.addProperty("pay_time", t.pay_time);
		info.addProperty("pay_type", t.pay_type);
		info.addProperty("pay_state", t.pay_state);
		info.addProperty("point", t.pay_time.isEmpty() ? "0" : String.valueOf(new BigDecimal(t.total_fee).intValue()));
		info.addProperty("comment_url", r.base() + "/page/comment?out_trade_no=" + t.out_trade_no);
		JsonObject o = StubServer.ok();
		o.add("tradeinfo", info);
		return o;
	}
}
