// Stand-in for the app's backend: the data it keeps (users, sessions, SMS codes, communities, shops,
// staff, follows, news, comments, hearts, groups, files, customers, pay orders, reports), in memory,
// and the JSON views of it in the shapes the app's JB classes declare.
package com.alterex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import net.sourceforge.pinyin4j.PinyinHelper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class State {

	public static class User {
		public int uid;
		public boolean guest;
		public String guest_token, mobile, secret, uname, nickname = "", sex = "", signature = "", hobby = "", job = "";
		public String need_confirm = "0", cfg_query_by_uname = "1", cfg_query_by_mobile = "1", cfg_silent = "0";
		public String shop = "", client_token = "", last_login_time = "";
		public double lng, lat;
		public List<Addr> addresslist = new ArrayList<>();
	}

	public static class Addr {
		public String cid, cname, address;
	}

	public static class City {
		public String id, name, py;
		public boolean hot;
	}

	public static class Comm {
		public String cid, cname, address, city;
		public double lng, lat;
	}

	public static class ShopType {
		public String id, name, desc;
	}

	public static class Shop {
		public int sid, num_dial;
		public String name = "", sname = "", desc = "", type = "", address = "", comm = "", phone = "", opentime = "", closetime = "",
				led = "", fid = "", creator = "0", stype = "shop", url = "", last_news = "", discount = "10", rank = "-1";
		public boolean is_deliver;
		public long unixtime;
		public JsonObject serviceinfo;
	}

	public static class Staff {
		public int uid;
		public String role, title = "";
		public boolean is_duty;
	}

	public static class News {
		public int id, sid, uid, num_share;
		public String type, title = "", detail = "", begin_time = "", end_time = "", createtime, fid = "", ext = "";
		public long unixtime;
	}

	public static class Comment {
		public int id, news, uid, to_uid;
		public String detail, timestamp;
	}

	/** One side of a user relation: owner → target. */
	public static class Follow {
		public String alias = "", cfg_silent = "0", top_time = "0";
		public boolean blacked;
	}

	public static class FriendRequest {
		public int from, to;
		public String reason;
	}

	public static class Group {
		public String gid, nickname, type, desc = "", cid = "", createtime, transfer_uid = "";
		public int creator, manager;
		public LinkedHashMap<Integer, Member> members = new LinkedHashMap<>();
		public LinkedHashMap<Integer, String> requests = new LinkedHashMap<>();
	}

	public static class Member {
		public String alias = "", cfg_silent = "0", top_time = "0";
	}

	public static class FileRec {
		public byte[] bytes;
		public String type;
	}

	public static class Trade {
		public String out_trade_no, card_id, pay_type, pay_state = "未支付", pay_time = "", total_fee, subject;
		public int uid, sid;
		public long unixtime;
	}

	/** An ad of the shop tab's banner. */
	public static class Ad {
		public String title, thumb_url, url;
	}

	public static class Report {
		public int uid;
		public String object, type, id, content, fid, time;
	}

	public final Map<Integer, User> users = new LinkedHashMap<>();
	public final Map<String, Integer> tokens = new HashMap<>();
	public final Map<String, String> codes = new HashMap<>();
	public final List<City> cities = new ArrayList<>();
	public final Map<String, Comm> comms = new LinkedHashMap<>();
	public final List<ShopType> shopTypes = new ArrayList<>();
	public final Map<Integer, Shop> shops = new LinkedHashMap<>();
	public final Map<Integer, List<Staff>> staff = new HashMap<>();
	public final Map<Integer, Set<Integer>> shopFollows = new HashMap<>();
	public final Map<Integer, Set<Integer>> clients = new HashMap<>();
	public final Map<Integer, Long> clientTimes = new HashMap<>();
	public final Set<String> hearts = new HashSet<>();
	public final Map<Integer, News> news = new LinkedHashMap<>();
	public final Map<Integer, Comment> comments = new LinkedHashMap<>();
	public final Map<Integer, Map<Integer, Follow>> follows = new HashMap<>();
	public final List<FriendRequest> friendRequests = new ArrayList<>();
	public final Map<String, Group> groups = new LinkedHashMap<>();
	public final Map<Integer, FileRec> files = new HashMap<>();
	public final Map<String, FileRec> icons = new HashMap<>();
	public final Map<String, Trade> trades = new LinkedHashMap<>();
	public final List<Report> reports = new ArrayList<>();
	public final List<Report> suggestions = new ArrayList<>();
	public final List<String> favorites = new ArrayList<>();
	public final List<Ad> ads = new ArrayList<>();
	public final long startTime = now();

	int nextUid = 1001, nextSid = 101, nextNews = 1, nextComment = 1, nextFid = 1, nextTrade = 1;
	long nextGid = 100000000001L;
	final String base;

	State(String base) {
		this.base = base;
		city("1", "北京市", "beijing", true);
		city("2", "天津市", "tianjin", false);
		comm("1", "阳光小区", "朝阳门内大街1号", "北京市", 116.402, 39.905);
		comm("2", "和平里小区", "和平里东街2号", "北京市", 116.412, 39.912);
		comm("3", "东华园", "东华门大街3号", "北京市", 116.395, 39.898);
		comm("4", "海河花园", "海河东路4号", "天津市", 117.201, 39.132);
		comm("5", "水上公园小区", "水上公园路5号", "天津市", 117.165, 39.091);
		comm("6", "鼓楼苑", "鼓楼东街6号", "天津市", 117.178, 39.143);
		type("1", "餐饮", "饭馆、小吃、外卖");
		type("2", "超市", "超市、便利店");
		type("3", "洗衣", "洗衣、干洗");
		type("4", "美发", "理发、美容");
		type("5", "维修", "家电、开锁、水电");
		type("6", "其他", "其他服务");
		// System rows of the shop list (sid <= 100): a public account and the "good shops" entry.
		Shop pub = new Shop();
		pub.sid = 1;
		pub.name = "邻里公告";
		pub.sname = "sys_notice";
		pub.stype = "pub";
		pub.url = base + "/page/notice?from=pub";
		pub.unixtime = startTime;
		shops.put(1, pub);
		Shop good = new Shop();
		good.sid = 2;
		good.name = "好店推荐";
		good.sname = "sys_goodshop";
		good.stype = "sys";
		good.unixtime = startTime;
		shops.put(2, good);
		Ad ad = new Ad();
		ad.title = "推荐";
		ad.thumb_url = base + "/api/file/icon?type=ad&id=1";
		ad.url = base + "/page/ad?from=app";
		ads.add(ad);
		// A shop owner with a shop that sells a service card (the app cannot create cards itself).
		User owner = new User();
		owner.uid = 1000;
		owner.mobile = "13800000000";
		owner.secret = sha1(owner.mobile + "^123456");
		owner.nickname = "张老板";
		owner.uname = "zjuid1000";
		owner.sex = "男";
		owner.shop = "101";
		owner.addresslist.add(addr("1", ""));
		users.put(1000, owner);
		Shop s = new Shop();
		s.sid = nextSid++;
		s.name = "阳光便利店";
		s.sname = "zjsid" + s.sid;
		s.desc = "日用百货，送货上门";
		s.type = "超市";
		s.address = "阳光小区1号楼底商";
		s.comm = "1";
		s.phone = "01012345678";
		s.opentime = "08:00";
		s.closetime = "22:00";
		s.creator = "1000";
		s.is_deliver = true;
		s.discount = "9";
		s.unixtime = startTime;
		JsonObject card = new JsonObject();
		card.addProperty("id", "1");
		card.addProperty("name", "邻客金卡");
		card.addProperty("discount", "0.9");
		card.addProperty("discount_text", "享#9#折");
		card.addProperty("direct_minus", "10");
		card.addProperty("direct_threshold", "100");
		card.addProperty("pay_text", "优惠买单");
		JsonArray cards = new JsonArray();
		cards.add(card);
		s.serviceinfo = new JsonObject();
		s.serviceinfo.addProperty("url", base + "/page/service?sid=" + s.sid);
		s.serviceinfo.addProperty("cover", base + "/api/file/icon?type=shop_big&id=" + s.sid);
		s.serviceinfo.add("cardlist", cards);
		shops.put(s.sid, s);
		Staff boss = new Staff();
		boss.uid = 1000;
		boss.role = "长";
		boss.title = "店长";
		staff.put(s.sid, new ArrayList<>(List.of(boss)));
	}

	private void city(String id, String name, String py, boolean hot) {
		City c = new City();
		c.id = id;
		c.name = name;
		c.py = py;
		c.hot = hot;
		cities.add(c);
	}

	private void comm(String cid, String cname, String address, String city, double lng, double lat) {
		Comm c = new Comm();
		c.cid = cid;
		c.cname = cname;
		c.address = address;
		c.city = city;
		c.lng = lng;
		c.lat = lat;
		comms.put(cid, c);
	}

	private void type(String id, String name, String desc) {
		ShopType t = new ShopType();
		t.id = id;
		t.name = name;
		t.desc = desc;
		shopTypes.add(t);
	}

	// ---- helpers ----

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String time(long unix) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(unix * 1000));
	}

	static String sha1(String s) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
			return String.format("%040x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String py(String name) {
		if (name != null && !name.isEmpty()) {
			char c = Character.toUpperCase(name.charAt(0));
			if (c >= 'A' && c <= 'Z') {
				return String.valueOf(c);
			}
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(name.charAt(0));
			if (pinyin != null && pinyin.length > 0) {
				return pinyin[0].substring(0, 1).toUpperCase();
			}
		}
		return "#";
	}

	static double distance(double lng1, double lat1, double lng2, double lat2) {
		double r = Math.PI / 180;
		double a = Math.sin((lat2 - lat1) * r / 2), b = Math.sin((lng2 - lng1) * r / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a * a + Math.cos(lat1 * r) * Math.cos(lat2 * r) * b * b));
	}

	Addr addr(String cid, String address) {
		Comm c = comms.get(cid);
		if (c == null) {
			return null;
		}
		Addr a = new Addr();
		a.cid = cid;
		a.cname = c.cname;
		a.address = address == null ? "" : address;
		return a;
	}

	User newUser() {
		User u = new User();
		u.uid = nextUid++;
		u.uname = "zjuid" + u.uid;
		users.put(u.uid, u);
		return u;
	}

	String token(User u) {
		String t = sha1(u.uid + ":" + System.nanoTime() + ":" + Math.random());
		tokens.put(t, u.uid);
		u.last_login_time = time(now());
		return t;
	}

	public Follow follow(int owner, int target) {
		Map<Integer, Follow> m = follows.get(owner);
		return m == null ? null : m.get(target);
	}

	Follow makeFollow(int owner, int target) {
		return follows.computeIfAbsent(owner, k -> new LinkedHashMap<>()).computeIfAbsent(target, k -> new Follow());
	}

	public boolean isFriend(int owner, int target) {
		Follow f = follow(owner, target);
		return f != null && !f.blacked;
	}

	public FriendRequest request(int from, int to) {
		for (FriendRequest r : friendRequests) {
			if (r.from == from && r.to == to) {
				return r;
			}
		}
		return null;
	}

	List<Staff> staffOf(int sid) {
		return staff.computeIfAbsent(sid, k -> new ArrayList<>());
	}

	/** Shops the user created or works in, the created one first. */
	List<Shop> myShops(User u) {
		List<Shop> list = new ArrayList<>();
		for (Shop s : shops.values()) {
			if (s.creator.equals(String.valueOf(u.uid))) {
				list.add(0, s);
			} else if (s.sid > 100) {
				for (Staff st : staffOf(s.sid)) {
					if (st.uid == u.uid && !list.contains(s)) {
						list.add(s);
					}
				}
			}
		}
		return list;
	}

	boolean isEditor(Shop s, User u) {
		if (s.creator.equals(String.valueOf(u.uid))) {
			return true;
		}
		for (Staff st : staffOf(s.sid)) {
			if (st.uid == u.uid && ("长".equals(st.role) || "副".equals(st.role) || "信".equals(st.role))) {
				return true;
			}
		}
		return false;
	}

	int heartCount(String type, String id) {
		int n = 0;
		for (String h : hearts) {
			if (h.startsWith(type + ":" + id + ":")) {
				n++;
			}
		}
		return n;
	}

	String nick(int uid) {
		User u = users.get(uid);
		return u == null ? "" : u.nickname;
	}

	// ---- JSON views ----

	JsonObject userInfo(User u, User viewer) {
		JsonObject o = new JsonObject();
		o.addProperty("uid", String.valueOf(u.uid));
		o.addProperty("uname", u.uname);
		o.addProperty("nickname", u.nickname);
		o.addProperty("mobile", u == viewer && u.mobile != null ? u.mobile : "");
		o.addProperty("sex", u.sex);
		o.addProperty("signature", u.signature);
		o.addProperty("hobby", u.hobby);
		o.addProperty("job", u.job);
		o.addProperty("qrdata", "{\"type\":\"user\",\"id\":\"" + u.uid + "\"}");
		o.addProperty("last_login_time", u.last_login_time);
		o.addProperty("need_confirm", u.need_confirm);
		o.addProperty("max_shop", "1");
		o.addProperty("code", "");
		o.addProperty("cfg_voice", "1");
		o.addProperty("cfg_vibrate", "1");
		o.addProperty("cfg_notify", "1");
		o.addProperty("cfg_silent", u.cfg_silent);
		o.addProperty("cfg_query_by_uname", u.cfg_query_by_uname);
		o.addProperty("cfg_query_by_mobile", u.cfg_query_by_mobile);
		o.addProperty("py", py(u.nickname));
		o.add("addresslist", StubServer.GSON.toJsonTree(u.addresslist));
		o.addProperty("shop", u.shop);
		if (viewer != null && viewer != u) {
			Follow f = follow(viewer.uid, u.uid);
			JsonObject fi = new JsonObject();
			fi.addProperty("alias", f == null ? "" : f.alias);
			fi.addProperty("is_blacked", f != null && f.blacked ? "true" : "false");
			fi.addProperty("cfg_silent", f == null ? "0" : f.cfg_silent);
			fi.addProperty("top_time", f == null ? "0" : f.top_time);
			fi.addProperty("follow_type", f != null ? "friend" : request(viewer.uid, u.uid) != null ? "waiting" : "stranger");
			o.add("followinfo", fi);
		}
		return o;
	}

	/** A row of a user list (com.alterex.options.mine.friends.User) as seen by viewer. */
	JsonObject userItem(User u, User viewer) {
		JsonObject o = new JsonObject();
		Follow f = viewer == null ? null : follow(viewer.uid, u.uid);
		o.addProperty("uid", String.valueOf(u.uid));
		o.addProperty("nickname", u.nickname);
		o.addProperty("uname", u.uname);
		o.addProperty("alias", f == null ? "" : f.alias);
		o.addProperty("py", py(f != null && !f.alias.isEmpty() ? f.alias : u.nickname));
		o.addProperty("sex", u.sex);
		o.addProperty("hobby", u.hobby);
		o.addProperty("job", u.job);
		o.addProperty("signature", u.signature);
		o.addProperty("need_confirm", u.need_confirm);
		o.addProperty("cfg_silent", f == null ? "0" : f.cfg_silent);
		o.addProperty("top_time", f == null ? "0" : f.top_time);
		o.addProperty("is_blacked", f != null && f.blacked ? "true" : "false");
		o.addProperty("follow_type", f != null ? "friend" : "stranger");
		o.addProperty("sid_count", u.shop.isEmpty() ? "0" : "1");
		o.addProperty("sid_list", u.shop);
		return o;
	}

	JsonObject shop(Shop s, User viewer, double lng, double lat) {
		JsonObject o = new JsonObject();
		String sid = String.valueOf(s.sid);
		StringBuilder names = new StringBuilder();
		Comm first = null;
		for (String cid : s.comm.split(",")) {
			Comm c = comms.get(cid.trim());
			if (c != null) {
				names.append(names.length() > 0 ? "," : "").append(c.cname);
				first = first == null ? c : first;
			}
		}
		List<Integer> album = new ArrayList<>();
		for (String f : s.fid.split(",")) {
			if (!f.trim().isEmpty()) {
				album.add(Integer.parseInt(f.trim()));
			}
		}
		boolean discount = false;
		for (News n : news.values()) {
			discount |= n.sid == s.sid && "discount".equals(n.type);
		}
		o.addProperty("sid", sid);
		o.addProperty("name", s.name);
		o.addProperty("sname", s.sname);
		o.addProperty("stype", s.stype);
		o.addProperty("url", s.url);
		o.addProperty("address", s.address);
		o.addProperty("opentime", s.opentime);
		o.addProperty("closetime", s.closetime);
		o.addProperty("comm", s.comm);
		o.addProperty("comm_name", names.toString());
		o.addProperty("creator", s.creator);
		o.addProperty("desc", s.desc);
		o.addProperty("discount", s.discount);
		o.addProperty("distance", first == null || lng == 0 && lat == 0 ? "" : String.valueOf(Math.round(distance(lng, lat, first.lng, first.lat))));
		o.addProperty("fid", s.fid);
		o.add("album", StubServer.GSON.toJsonTree(album));
		o.addProperty("has_service", s.serviceinfo != null ? "true" : "false");
		o.addProperty("last_news", s.last_news);
		o.addProperty("led", s.led);
		o.addProperty("num_dial", String.valueOf(s.num_dial));
		o.addProperty("num_heart", heartCount("shop", sid));
		o.addProperty("phone", s.phone);
		o.addProperty("py", py(s.name));
		o.addProperty("qrdata", "{\"type\":\"shop\",\"id\":\"" + sid + "\"}");
		o.addProperty("rank", s.rank);
		if (s.serviceinfo != null) {
			o.add("serviceinfo", s.serviceinfo);
		}
		o.addProperty("type", s.type);
		o.addProperty("unixtime", String.valueOf(s.unixtime));
		o.addProperty("is_my", viewer != null && s.creator.equals(String.valueOf(viewer.uid)));
		o.addProperty("is_deliver", s.is_deliver);
		o.addProperty("is_recommend", false);
		o.addProperty("is_top", false);
		o.addProperty("is_discount", discount);
		o.addProperty("is_follow", viewer != null && shopFollows.getOrDefault(viewer.uid, Set.of()).contains(s.sid));
		o.addProperty("is_heart", viewer != null && hearts.contains("shop:" + sid + ":" + viewer.uid));
		return o;
	}

	JsonObject news(News n, User viewer) {
		JsonObject o = new JsonObject();
		String id = String.valueOf(n.id);
		int count = 0;
		for (Comment c : comments.values()) {
			count += c.news == n.id ? 1 : 0;
		}
		o.addProperty("id", id);
		o.addProperty("uid", String.valueOf(n.uid));
		o.addProperty("sid", String.valueOf(n.sid));
		o.addProperty("type", n.type);
		o.addProperty("title", n.title);
		o.addProperty("detail", n.detail);
		o.addProperty("begin_time", n.begin_time);
		o.addProperty("end_time", n.end_time);
		o.addProperty("timestamp", n.createtime);
		o.addProperty("createtime", n.createtime);
		o.addProperty("fid", n.fid);
		o.addProperty("ext", n.ext);
		o.addProperty("nickname", nick(n.uid));
		o.addProperty("num_comment", String.valueOf(count));
		o.addProperty("num_heart", String.valueOf(heartCount("news", id)));
		o.addProperty("num_share", String.valueOf(n.num_share));
		o.addProperty("is_heart", viewer != null && hearts.contains("news:" + id + ":" + viewer.uid));
		return o;
	}

	JsonObject comment(Comment c) {
		JsonObject o = new JsonObject();
		o.addProperty("id", String.valueOf(c.id));
		o.addProperty("uid", String.valueOf(c.uid));
		o.addProperty("nickname", nick(c.uid));
		o.addProperty("detail", c.detail);
		o.addProperty("timestamp", c.timestamp);
		o.addProperty("to_nickname", c.to_uid == 0 ? "" : nick(c.to_uid));
		return o;
	}

	JsonObject staffItem(Staff st) {
		JsonObject o = new JsonObject();
		o.addProperty("uid", String.valueOf(st.uid));
		o.addProperty("nickname", nick(st.uid));
		o.addProperty("title", st.title);
		o.addProperty("role", st.role);
		o.addProperty("enable", true);
		o.addProperty("is_duty", st.is_duty);
		return o;
	}

	JsonObject group(Group g, User viewer) {
		JsonObject o = new JsonObject();
		Member m = viewer == null ? null : g.members.get(viewer.uid);
		o.addProperty("gid", g.gid);
		o.addProperty("im_gid", g.gid);
		o.addProperty("nickname", g.nickname);
		o.addProperty("gname", g.nickname);
		o.addProperty("type", g.type);
		o.addProperty("creator", String.valueOf(g.creator));
		o.addProperty("creator_name", nick(g.creator));
		o.addProperty("manager", String.valueOf(g.manager));
		o.addProperty("manager_name", nick(g.manager));
		o.addProperty("createtime", g.createtime);
		o.addProperty("cfg_silent", m == null ? "0" : m.cfg_silent);
		o.addProperty("cid", g.cid);
		o.addProperty("desc", g.desc);
		o.addProperty("transfer_uid", g.transfer_uid);
		return o;
	}

	List<String> memberIds(Group g) {
		List<String> list = new ArrayList<>();
		for (Integer uid : g.members.keySet()) {
			list.add(String.valueOf(uid));
		}
		return list;
	}

	Set<Integer> clientsOf(int sid) {
		return clients.computeIfAbsent(sid, k -> new LinkedHashSet<>());
	}
}
