// Stand-in for the app's backend: /app (config, report), /user (login, SMS codes, password, info,
// updateinfo, query), /comm (communities, cities), /file (uploads) and the /page web pages.
package com.alterex.stubserver;

import com.alterex.stubserver.StubServer.Fail;
import com.alterex.stubserver.StubServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

class UserApi {

	private static final Random RANDOM = new Random();

	static void register(StubServer s) {
		s.openRoute("user/login", UserApi::login);
		s.openRoute("user/sendcode", UserApi::sendcode);
		s.openRoute("user/verifycode", UserApi::verifycode);
		s.route("user/modifypwd", UserApi::modifypwd);
		s.route("user/info", UserApi::info);
		s.route("user/updateinfo", UserApi::updateinfo);
		s.route("user/query", UserApi::query);
		s.route("app/config", UserApi::config);
		s.route("app/report", UserApi::report);
		s.route("comm/nearby", UserApi::commNearby);
		s.route("comm/query", UserApi::commQuery);
		s.route("comm/city", UserApi::commCity);
		s.route("file/upload", UserApi::upload);
		s.route("file/uploadicon", UserApi::uploadicon);
	}

	// ---- user ----

	static State.User byMobile(State st, String mobile) {
		for (State.User u : st.users.values()) {
			if (!u.guest && mobile != null && mobile.equals(u.mobile)) {
				return u;
			}
		}
		return null;
	}

	static JsonObject loginReply(Req r, State.User u) {
		JsonObject o = StubServer.ok();
		o.addProperty("uid", u.uid);
		o.addProperty("access_token", r.st.token(u));
		o.addProperty("api", r.base() + "/api/");
		o.add("urllist", urllist(r));
		JsonObject im = new JsonObject();
		im.addProperty("orgname", "alterex");
		im.addProperty("appname", "ailink");
		o.add("im", im);
		return o;
	}

	static JsonObject login(Req r) {
		State st = r.st;
		State.User u;
		if (r.q("guest_token") != null) {
			u = null;
			for (State.User g : st.users.values()) {
				if (g.guest && r.q("guest_token").equals(g.guest_token)) {
					u = g;
				}
			}
			if (u == null) {
				u = st.newUser();
				u.guest = true;
				u.guest_token = r.q("guest_token");
				u.nickname = "游客";
			}
			if (r.b("client_token") != null) {
				u.client_token = r.b("client_token");
			}
		} else if (r.q("code") != null) {
			String code = st.codes.get(r.q("mobile"));
			if (code == null || !code.equals(r.q("code"))) {
				throw new Fail(1, "验证码错误");
			}
			st.codes.remove(r.q("mobile"));
			u = byMobile(st, r.q("mobile"));
			if (u == null) {
				u = st.newUser();
				u.mobile = r.q("mobile");
				u.nickname = "邻居" + u.mobile.substring(Math.max(0, u.mobile.length() - 4));
			}
		} else {
			u = byMobile(st, r.q("mobile"));
			if (u == null) {
				throw new Fail(1, "该手机号未注册");
			}
			if (u.secret == null || !u.secret.equalsIgnoreCase(String.valueOf(r.q("secret")))) {
				throw new Fail(1, "手机号或密码错误");
			}
		}
		if (r.has("lng") && r.has("lat")) {
			u.lng = r.obj().get("lng").getAsDouble();
			u.lat = r.obj().get("lat").getAsDouble();
		}
		return loginReply(r, u);
	}

	static JsonObject sendcode(Req r) {
		String mobile = r.q("mobile");
		if (mobile == null || !mobile.matches("1\\d{10}")) {
			throw new Fail(1, "手机号格式不正确");
		}
		if ("forgot".equals(r.q("from")) && byMobile(r.st, mobile) == null) {
			throw new Fail(1, "该手机号未注册");
		}
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		r.st.codes.put(mobile, code);
		JsonObject o = StubServer.ok();
		o.addProperty("errmsg", "验证码已发送：" + code);
		o.addProperty("api", r.base() + "/api/");
		return o;
	}

	static JsonObject verifycode(Req r) {
		String code = r.st.codes.get(r.q("mobile"));
		if (code == null || !code.equals(r.q("code"))) {
			throw new Fail(1, "验证码错误");
		}
		State.User u = byMobile(r.st, r.q("mobile"));
		if (u == null) {
			throw new Fail(1, "该手机号未注册");
		}
		r.st.codes.remove(r.q("mobile"));
		return loginReply(r, u);
	}

	static JsonObject modifypwd(Req r) {
		State.User me = r.me();
		if (me.guest) {
			throw new Fail(1, "请先登录");
		}
		if (r.q("secret") == null || r.q("secret").isEmpty()) {
			throw new Fail(1, "密码不能为空");
		}
		me.secret = r.q("secret");
		return StubServer.ok();
	}

	static JsonObject info(Req r) {
		State.User me = r.me();
		String uid = r.q("uid");
		State.User u = uid == null || uid.isEmpty() || "0".equals(uid) ? me : r.st.users.get(StubServer.num(uid));
		if (u == null) {
			throw new Fail(2, "用户不存在");
		}
		JsonObject o = StubServer.ok();
		o.add("userinfo", r.st.userInfo(u, me));
		return o;
	}

	static JsonObject updateinfo(Req r) {
		State st = r.st;
		State.User me = r.me();
		if (r.has("uname")) {
			String uname = r.b("uname");
			if (!uname.equals(me.uname)) {
				if (uname.startsWith("zjuid") || uname.isEmpty()) {
					throw new Fail(1, "邻客号不合法");
				}
				for (State.User u : st.users.values()) {
					if (uname.equals(u.uname)) {
						throw new Fail(1, "邻客号已存在");
					}
				}
				me.uname = uname;
			}
		}
		if (r.has("comm")) {
			List<State.Addr> list = new ArrayList<>();
			for (String cid : r.b("comm").split(",")) {
				String address = "";
				for (State.Addr a : me.addresslist) {
					address = a.cid.equals(cid.trim()) ? a.address : address;
				}
				State.Addr a = st.addr(cid.trim(), address);
				if (a != null) {
					list.add(a);
				}
			}
			me.addresslist = list;
		}
		if (r.has("addresslist")) {
			List<State.Addr> list = new ArrayList<>();
			for (JsonElement e : r.obj().getAsJsonArray("addresslist")) {
				JsonObject c = e.getAsJsonObject();
				State.Addr a = st.addr(StubServer.str(c.get("cid")), StubServer.str(c.get("address")));
				if (a != null) {
					list.add(a);
				}
			}
			me.addresslist = list;
		}
		me.nickname = r.has("nickname") ? r.b("nickname") : me.nickname;
		me.sex = r.has("sex") ? r.b("sex") : me.sex;
		me.signature = r.has("signature") ? r.b("signature") : me.signature;
		me.hobby = r.has("hobby") ? r.b("hobby") : me.hobby;
		me.job = r.has("job") ? r.b("job") : me.job;
		me.need_confirm = r.has("need_confirm") ? r.b("need_confirm") : me.need_confirm;
		me.cfg_query_by_uname = r.has("cfg_query_by_uname") ? r.b("cfg_query_by_uname") : me.cfg_query_by_uname;
		me.cfg_query_by_mobile = r.has("cfg_query_by_mobile") ? r.b("cfg_query_by_mobile") : me.cfg_query_by_mobile;
		me.client_token = r.has("client_token") ? r.b("client_token") : me.client_token;
		me.secret = r.has("secret") ? r.b("secret") : me.secret;
		return StubServer.ok();
	}

	static JsonObject query(Req r) {
		State.User me = r.me();
		String k = r.q("k") == null ? "" : r.q("k").trim();
		JsonArray list = new JsonArray();
		if (!k.isEmpty()) {
			for (State.User u : r.st.users.values()) {
				if (u.guest || u == me) {
					continue;
				}
				if ("1".equals(u.cfg_query_by_uname) && k.equals(u.uname) || "1".equals(u.cfg_query_by_mobile) && k.equals(u.mobile)
						|| u.nickname.contains(k)) {
					list.add(r.st.userItem(u, me));
				}
			}
		}
		JsonObject o = StubServer.ok();
		o.add("userlist", list);
		return o;
	}

	// ---- app ----

	static JsonObject urllist(Req r) {
		JsonObject o = new JsonObject();
		for (String name : new String[] { "ad", "mycard", "myserve", "mybill", "mypay", "mba", "baike", "discount", "active" }) {
			o.addProperty("url_" + name, r.base() + "/page/" + name + "?from=app");
		}
		return o;
	}

	private static JsonObject func(Req r, String id, String name, String page) {
		JsonObject o = new JsonObject();
		o.addProperty("id", id);
		o.addProperty("name", name);
		o.addProperty("thumb_url", r.base() + "/api/file/icon?type=func&id=" + id);
		o.addProperty("type", page == null ? "app" : "url");
		o.addProperty("url", page == null ? "" : r.base() + "/page/" + page + "?from=app");
		return o;
	}

	private static JsonArray rows(JsonObject... items) {
		JsonArray a = new JsonArray();
		for (JsonObject o : items) {
			a.add(o);
		}
		return a;
	}

	static JsonObject config(Req r) {
		r.me();
		JsonObject o = StubServer.ok();
		JsonArray discover = new JsonArray();
		discover.add(rows(func(r, "discount", "优惠", null), func(r, "scan", "扫一扫", null)));
		discover.add(rows(func(r, "url_baike", "生活百科", "baike"), func(r, "communication", "聊天", null)));
		o.add("func_discover_list", discover);
		JsonArray my = new JsonArray();
		my.add(rows(func(r, "contacts", "通讯录", null), func(r, "myshop", "我的店铺", null)));
		my.add(rows(func(r, "url_mycard", "我的卡包", "mycard"), func(r, "url_mybill", "我的账单", "mybill")));
		my.add(rows(func(r, "setting", "设置", null), func(r, "suggestion", "意见反馈", null)));
		o.add("func_my_list", my);
		JsonArray myshop = new JsonArray();
		myshop.add(rows(func(r, "client_center", "客户中心", null), func(r, "url_myservice", "售后服务", "myserve"),
				func(r, "sale_center", "营销中心", null), func(r, "sale_clerk", "店员管理", null)));
		myshop.add(rows(func(r, "setting", "设置", null), func(r, "suggestion", "意见反馈", null)));
		o.add("func_myshop_list", myshop);
		JsonObject prompt = new JsonObject();
		prompt.addProperty("openshop_after", "店铺已开通，快去发布第一条动态吧！");
		o.add("promptlist", prompt);
		o.add("urllist", urllist(r));
		JsonObject ver = new JsonObject();
		for (String k : new String[] { "config_ver", "func_discover_ver", "func_my_ver", "func_myshop_ver" }) {
			ver.addProperty(k, "1");
		}
		o.add("ver", ver);
		JsonObject login = new JsonObject();
		login.addProperty("bulletin", r.base() + "/page/bulletin?from=app");
		o.add("login", login);
		JsonObject config = new JsonObject();
		config.addProperty("guest_choose_comm", "1");
		config.addProperty("display_type_list", "0");
		config.addProperty("ad_height", "0");
		o.add("config", config);
		JsonObject pay = new JsonObject();
		JsonObject on = new JsonObject();
		on.addProperty("enabled", "1");
		pay.add("alipay", on);
		pay.add("wxpay", on);
		o.add("paylist", pay);
		JsonObject im = new JsonObject();
		im.addProperty("orgname", "alterex");
		im.addProperty("appname", "ailink");
		o.add("im", im);
		return o;
	}

	static JsonObject report(Req r) {
		State.Report rep = new State.Report();
		rep.uid = r.me().uid;
		rep.object = r.b("object");
		rep.type = r.b("type");
		rep.id = r.b("id");
		rep.content = r.b("content");
		rep.fid = r.b("fid");
		rep.time = State.time(State.now());
		if ("app".equals(rep.object)) {
			r.st.suggestions.add(rep);
		} else {
			r.st.reports.add(rep);
		}
		return StubServer.ok();
	}

	// ---- comm ----

	static JsonObject comm(State.Comm c) {
		JsonObject o = new JsonObject();
		o.addProperty("cid", c.cid);
		o.addProperty("cname", c.cname);
		o.addProperty("address", c.address);
		return o;
	}

	static JsonObject commNearby(Req r) {
		double lng = parse(r.q("lng")), lat = parse(r.q("lat"));
		List<State.Comm> all = new ArrayList<>(r.st.comms.values());
		all.sort(Comparator.comparingDouble(c -> State.distance(lng, lat, c.lng, c.lat)));
		List<JsonObject> list = new ArrayList<>();
		for (State.Comm c : all) {
			list.add(comm(c));
		}
		JsonObject o = StubServer.ok();
		o.addProperty("city", all.isEmpty() ? "" : all.get(0).city);
		StubServer.page(o, "commlist", list, r.q("cursor"), 10, "cursor");
		return o;
	}

	static JsonObject commQuery(Req r) {
		String city = r.q("city"), k = r.q("k");
		List<JsonObject> list = new ArrayList<>();
		for (State.Comm c : r.st.comms.values()) {
			if ((city == null || city.isEmpty() || city.equals(c.city)) && (k == null || c.cname.contains(k) || c.address.contains(k))) {
				list.add(comm(c));
			}
		}
		JsonObject o = StubServer.ok();
		o.addProperty("city", city);
		StubServer.page(o, "commlist", list, r.q("cursor"), 10, "cursor");
		return o;
	}

	static JsonObject commCity(Req r) {
		JsonArray all = new JsonArray(), hot = new JsonArray();
		for (State.City c : r.st.cities) {
			JsonObject o = new JsonObject();
			o.addProperty("id", c.id);
			o.addProperty("name", c.name);
			o.addProperty("py", c.py);
			all.add(o);
			if (c.hot) {
				hot.add(o);
			}
		}
		JsonObject o = StubServer.ok();
		o.add("citylist", all);
		o.add("hot_citylist", hot);
		return o;
	}

	static double parse(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}

	// ---- file ----

	static JsonObject upload(Req r) {
		r.me();
		State.FileRec f = StubServer.upload(r);
		if (f == null) {
			throw new Fail(1, "没有上传文件");
		}
		int fid = r.st.nextFid++;
		r.st.files.put(fid, f);
		JsonObject o = StubServer.ok();
		o.addProperty("fid", String.valueOf(fid));
		return o;
	}

	static JsonObject uploadicon(Req r) {
		State.User me = r.me();
		String type = String.valueOf(r.q("type")).replace("_big", ""), id = r.q("id");
		if ("user".equals(type) && !String.valueOf(me.uid).equals(id)) {
			throw new Fail(1, "只能修改自己的头像");
		}
		if ("shop".equals(type)) {
			State.Shop s = r.st.shops.get(StubServer.num(id));
			if (s == null || !r.st.isEditor(s, me)) {
				throw new Fail(1, "没有权限");
			}
		}
		State.FileRec f = StubServer.upload(r);
		if (f == null) {
			throw new Fail(1, "没有上传文件");
		}
		r.st.icons.put(type + ":" + id, f);
		return StubServer.ok();
	}

	// ---- pages ----

	static String page(Req r, String name) {
		State st = r.st;
		State.User me = r.user;
		String title;
		StringBuilder body = new StringBuilder();
		switch (name) {
		case "mybill":
		case "mypay":
		case "myserve":
			title = "mybill".equals(name) ? "我的账单" : "mypay".equals(name) ? "支付记录" : "服务记录";
			for (State.Trade t : st.trades.values()) {
				boolean mine = me != null && ("mybill".equals(name) ? t.uid == me.uid : me.shop.equals(String.valueOf(t.sid)));
				if (mine) {
					body.append("<p>").append(t.out_trade_no).append(' ').append(t.subject).append(' ').append(t.total_fee)
							.append("元 ").append(t.pay_state).append("</p>");
				}
			}
			if (body.length() == 0) {
				body.append("<p>暂无记录</p>");
			}
			break;
		case "service":
			State.Shop s = st.shops.get((int) parse(r.q("sid")));
			title = (s == null ? "" : s.name) + "服务";
			if (s != null && s.serviceinfo != null) {
				for (JsonElement e : s.serviceinfo.getAsJsonArray("cardlist")) {
					body.append("<p><a href=\"").append(r.base()).append("/page/card?sid=").append(s.sid).append("&id=")
							.append(StubServer.str(e.getAsJsonObject().get("id"))).append("\">")
							.append(StubServer.str(e.getAsJsonObject().get("name"))).append("</a></p>");
				}
			}
			break;
		case "card":
			// A service card with its pay link (linker_pay= and the card as JSON).
			State.Shop cs = st.shops.get((int) parse(r.q("sid")));
			title = "";
			for (JsonElement e : cs == null || cs.serviceinfo == null ? new JsonArray() : cs.serviceinfo.getAsJsonArray("cardlist")) {
				JsonObject c = e.getAsJsonObject();
				if (StubServer.str(c.get("id")).equals(r.q("id"))) {
					title = StubServer.str(c.get("name"));
					JsonObject pay = new JsonObject();
					pay.addProperty("shop_name", cs.name);
					pay.addProperty("service_id", StubServer.str(c.get("id")));
					for (String k : new String[] { "discount", "direct_minus", "direct_threshold" }) {
						pay.addProperty(k, StubServer.str(c.get(k)));
					}
					body.append("<p><a href=\"").append(r.base()).append("/page/card?sid=").append(cs.sid).append("&id=").append(r.q("id"))
							.append("&linker_pay=").append(java.net.URLEncoder.encode(pay.toString(), java.nio.charset.StandardCharsets.UTF_8))
							.append("\">").append(StubServer.str(c.get("pay_text"))).append("</a></p>");
				}
			}
			break;
		case "comment":
			State.Trade t = st.trades.get(r.q("out_trade_no"));
			title = "评价";
			body.append("<p>").append(t == null ? "订单不存在" : t.subject + " " + t.total_fee + "元").append("</p>");
			break;
		default:
			String[][] titles = { { "active", "现场活动" }, { "baike", "生活百科" }, { "mba", "店长学堂" }, { "mycard", "我的卡包" },
					{ "discount", "我的优惠" }, { "ad", "推荐" }, { "bulletin", "公告" }, { "notice", "邻里公告" }, { "share", "分享" } };
			title = "页面";
			for (String[] entry : titles) {
				title = entry[0].equals(name) ? entry[1] : title;
			}
			if (r.q("title") != null) {
				body.append("<p>").append(r.q("title")).append("</p>");
			}
			if ("active".equals(name)) {
				for (State.News n : st.news.values()) {
					body.append("<p><a href=\"").append(r.base()).append("/page/share?from=news&id=").append(n.id)
							.append("&title=").append(java.net.URLEncoder.encode(n.title, java.nio.charset.StandardCharsets.UTF_8))
							.append("&linker_share=1\">").append(n.title).append("</a></p>");
				}
			}
		}
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>"
				+ body + "</body></html>";
	}
}
