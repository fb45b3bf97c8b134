// Stand-in for the app's backend: the signed router API, the OSS bucket and the translation API, in memory on 127.0.0.1.
package com.tellator.buyplus.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.mobileim.IMServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tellator.buyplus.http.AsyncHttpHelp;
import com.tellator.buyplus.utils.Md5Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Tests call start(port) and stop(); start begins with empty data. Requests are served one at a
 * time, so the data needs no further locking than the class lock the accessors take.
 */
public class BackendServer {
	public static final String ROUTER = "/forward/api/rest/router";
	public static final String BUCKET = "buyplus";
	public static final int PAGE_SIZE = 10;
	// id, dialling code, name
	private static final String[][] COUNTRIES = { { "1", "+86", "China" }, { "2", "+1", "United States" },
			{ "3", "+44", "United Kingdom" }, { "4", "+852", "Hong Kong" } };

	private static HttpServer server;
	private static String base;
	private static final Random random = new Random();
	private static final Map<String, String> codes = new HashMap<>();
	private static final Map<String, Account> accounts = new LinkedHashMap<>();
	private static final List<Post> posts = new ArrayList<>();
	private static final Map<String, byte[]> objects = new HashMap<>();
	private static final Map<String, String> objectTypes = new HashMap<>();
	private static int nextId;

	static class Account {
		String userID, aliUserid, aliPassword, phone, countryId, nickName, headurl = "", token;
		Set<Account> friends = new HashSet<>();
		Map<String, String> remarks = new HashMap<>();
	}

	static class Post {
		int id;
		Account author;
		String content, attachments;
		int width, height;
		List<Account> likes = new ArrayList<>();
		List<JSONObject> comments = new ArrayList<>();
	}

	public static synchronized void start(int port) throws IOException {
		if (server != null) {
			return;
		}
		codes.clear();
		accounts.clear();
		posts.clear();
		objects.clear();
		objectTypes.clear();
		nextId = 1;
		base = "http://127.0.0.1:" + port;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(ROUTER, new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				JSONObject answer;
				synchronized (BackendServer.class) {
					try {
						answer = route(form(new String(read(ex.getRequestBody()), "UTF-8")));
					} catch (RuntimeException e) {
						answer = error("E_PARAM", "bad request: " + e);
					}
				}
				reply(ex, 200, "application/json;charset=UTF-8", answer.toJSONString().getBytes("UTF-8"));
			}
		});
		server.createContext("/" + BUCKET + "/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				oss(ex);
			}
		});
		server.createContext("/translate", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> p = form(new String(read(ex.getRequestBody()), "UTF-8"));
				String q = arg(p, "q"), to = arg(p, "to");
				// The translation here is not real: dst is only the source text with the target
				// language code in brackets before it, so q "hi" with to "en" gives "[en] hi",
				// where a real translation API returns the text translated into that language.
				JSONObject result = new JSONObject().fluentPut("src", q).fluentPut("dst", "[" + to + "] " + q);
				JSONObject answer = new JSONObject().fluentPut("from", arg(p, "from")).fluentPut("to", to)
						.fluentPut("trans_result", new JSONArray().fluentAdd(result));
				reply(ex, 200, "application/json;charset=UTF-8", answer.toJSONString().getBytes("UTF-8"));
			}
		});
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * The last SMS code issued for phone, null if none.
	 */
	public static synchronized String smsCode(String phone) {
		return codes.get(phone);
	}

	/**
	 * Test helper: the account of phone (made if new) as login answers it, with its token.
	 */
	public static synchronized JSONObject register(String phone, String nickName) {
		Account a = account(phone, "1");
		a.nickName = nickName;
		a.headurl = base + "/" + BUCKET + "/head/" + a.userID + ".png";
		toIM(a);
		return user(a, a).fluentPut("token", a.token);
	}

	/**
	 * Test helper: makes the two accounts friends.
	 */
	public static synchronized void befriend(String phone, String otherPhone) {
		accounts.get(phone).friends.add(accounts.get(otherPhone));
		accounts.get(otherPhone).friends.add(accounts.get(phone));
	}

	/**
	 * Test helper: a friend-circle post by phone's account (attachments a comma list of URLs); returns its id.
	 */
	public static synchronized String addPost(String phone, String content, String attachments) {
		Post post = new Post();
		post.id = nextId++;
		post.author = accounts.get(phone);
		post.content = content;
		post.attachments = attachments;
		posts.add(post);
		return String.valueOf(post.id);
	}

	/**
	 * Test helper: every post, newest first, as phone's account sees it.
	 */
	public static synchronized JSONArray posts(String phone) {
		JSONArray list = new JSONArray();
		for (int i = posts.size() - 1; i >= 0; i--) {
			list.add(post(posts.get(i), accounts.get(phone)));
		}
		return list;
	}

	private static JSONObject route(Map<String, String> p) {
		if (!AsyncHttpHelp.PARAM_VALUE_APP_KEY.equals(p.get("appKey")) || !sign(p).equals(p.get("sign"))) {
			return error("E_SIGN", "invalid signature");
		}
		String method = arg(p, "method");
		switch (method) {
		case "get.sms.verification.code":
			if (arg(p, "phone").isEmpty()) {
				return error("E_PHONE", "phone number missing");
			}
			codes.put(p.get("phone"), String.format("%06d", random.nextInt(1000000)));
			return ok();
		case "get.country.list.info":
			JSONArray countries = new JSONArray();
			for (String[] c : COUNTRIES) {
				countries.add(new JSONObject().fluentPut("id", c[0]).fluentPut("code", c[1]).fluentPut("name", c[2]));
			}
			return ok().fluentPut("countryInfoList", countries);
		case "user.login":
			return login(p);
		}
		Account me = null;
		for (Account a : accounts.values()) {
			if (a.token != null && a.token.equals(p.get("sessionKey"))) {
				me = a;
			}
		}
		if (me == null) {
			return error("E_SESSION", "please log in again");
		}
		Account other;
		Post post;
		switch (method) {
		case "search.user.info":
			other = find(arg(p, "keyword"));
			return other == null ? ok() : ok().fluentPut("user", user(other, me));
		case "get.user.info":
			other = find(arg(p, "aliUserid").isEmpty() ? arg(p, "userId") : arg(p, "aliUserid"));
			return other == null ? error("E_USER", "user does not exist") : ok().fluentPut("user", user(other, me));
		case "update.user.info":
			if (!arg(p, "nickName").isEmpty()) {
				me.nickName = p.get("nickName");
			}
			if (!arg(p, "headurl").isEmpty()) {
				me.headurl = p.get("headurl");
			}
			toIM(me);
			return ok().fluentPut("user", user(me, me));
		case "add.user.friend.request":
		case "add.user.friend":
		case "delete.user.friend":
			other = find(arg(p, "aliUserid"));
			if (other == null) {
				return error("E_USER", "user does not exist");
			}
			if (method.equals("add.user.friend")) {
				befriend(me.phone, other.phone);
			} else if (method.equals("delete.user.friend")) {
				me.friends.remove(other);
				other.friends.remove(me);
			}
			return ok();
		case "update.user.friend.remark":
			other = find(arg(p, "friendId"));
			if (other == null) {
				return error("E_USER", "user does not exist");
			}
			me.remarks.put(other.userID, arg(p, "remark"));
			return ok();
		case "get.register.contacts":
			JSONArray contacts = new JSONArray();
			for (String phone : new LinkedHashSet<>(Arrays.asList(arg(p, "phoneList").split(",")))) {
				other = accounts.get(phone);
				if (other != null && other != me) {
					contacts.add(new JSONObject().fluentPut("displayName", other.nickName).fluentPut("phoneNum", phone)
							.fluentPut("state", me.friends.contains(other) ? "1" : "0")
							.fluentPut("userIcon", other.headurl).fluentPut("userId", other.userID));
				}
			}
			return ok().fluentPut("contactList", contacts);
		case "get.user.friend.circle":
			// type 1: the newest page; type 2: the page after (older than) id
			int before = "2".equals(p.get("type")) && !arg(p, "id").isEmpty() ? Integer.parseInt(p.get("id")) : Integer.MAX_VALUE;
			JSONArray list = new JSONArray();
			for (int i = posts.size() - 1; i >= 0 && list.size() < PAGE_SIZE; i--) {
				post = posts.get(i);
				if (post.id < before && (post.author == me || me.friends.contains(post.author))) {
					list.add(post(post, me));
				}
			}
			return ok().fluentPut("friendCircleInfoList", list);
		case "add.user.friend.circle":
			int width = arg(p, "width").isEmpty() ? 0 : Integer.parseInt(p.get("width"));
			int height = arg(p, "height").isEmpty() ? 0 : Integer.parseInt(p.get("height"));
			post = post(addPost(me.phone, arg(p, "content"), arg(p, "attachmentList")));
			post.width = width;
			post.height = height;
			return ok().fluentPut("id", String.valueOf(post.id));
		case "update.user.friend.circle":
			post = post(arg(p, "id"));
			if (post == null) {
				return error("E_CIRCLE", "post does not exist");
			}
			if ("1".equals(p.get("type")) && !post.likes.contains(me)) {
				post.likes.add(me);
			} else if ("2".equals(p.get("type"))) {
				post.likes.remove(me);
			} else if ("3".equals(p.get("type"))) {
				if (post.author != me) {
					return error("E_CIRCLE", "not your post");
				}
				posts.remove(post);
			}
			return ok();
		case "add.user.friend.circle.comment":
			post = post(arg(p, "id"));
			if (post == null) {
				return error("E_CIRCLE", "post does not exist");
			}
			other = arg(p, "user_id").isEmpty() ? null : find(p.get("user_id"));
			JSONObject comment = new JSONObject().fluentPut("id", String.valueOf(nextId++)).fluentPut("user_id", me.userID)
					.fluentPut("nick_name", me.nickName).fluentPut("a_user_id", other == null ? null : other.userID)
					.fluentPut("a_nick_name", other == null ? null : other.nickName).fluentPut("content", arg(p, "content"))
					.fluentPut("conversation_id", String.valueOf(post.id));
			post.comments.add(comment);
			return ok().fluentPut("model", comment);
		case "delete.user.friend.circle.comment":
			for (Post each : posts) {
				for (Iterator<JSONObject> it = each.comments.iterator(); it.hasNext();) {
					if (it.next().getString("id").equals(p.get("comment_id"))) {
						it.remove();
						return ok();
					}
				}
			}
			return error("E_COMMENT", "comment does not exist");
		}
		return error("E_METHOD", "unknown method " + method);
	}

	private static JSONObject login(Map<String, String> p) {
		String phone = arg(p, "phone");
		Account a = accounts.get(phone);
		if (!arg(p, "verifyCode").isEmpty()) {
			if (phone.isEmpty() || !p.get("verifyCode").equals(codes.get(phone))) {
				return error("E_CODE", "wrong verification code");
			}
			a = account(phone, arg(p, "country_id"));
		} else if (a == null || a.token == null || !a.token.equals(p.get("token"))) {
			return error("E_TOKEN", "login expired, please log in again");
		}
		return ok().fluentPut("token", a.token).fluentPut("user", user(a, a));
	}

	/**
	 * The account of phone, made on its first login (IM id and password included); a new token.
	 */
	private static Account account(String phone, String countryId) {
		Account a = accounts.get(phone);
		if (a == null) {
			a = new Account();
			a.userID = String.valueOf(10001 + accounts.size());
			a.aliUserid = "bp" + a.userID;
			a.aliPassword = UUID.randomUUID().toString().substring(0, 8);
			a.phone = phone;
			a.nickName = phone;
			accounts.put(phone, a);
			toIM(a);
		}
		a.countryId = countryId;
		a.token = UUID.randomUUID().toString();
		return a;
	}

	/** The backend registers each account, with its profile, at the IM service. */
	private static void toIM(Account a) {
		IMServer.importUser(a.aliUserid, a.aliPassword, a.nickName, a.headurl);
	}

	private static Account find(String key) {
		for (Account a : accounts.values()) {
			if (key.equals(a.phone) || key.equals(a.userID) || key.equals(a.aliUserid)) {
				return a;
			}
		}
		return null;
	}

	private static Post post(String id) {
		for (Post post : posts) {
			if (String.valueOf(post.id).equals(id)) {
				return post;
			}
		}
		return null;
	}

	/**
	 * a as viewer sees it: viewer's remark as name, the friend flag, only one's own IM password.
	 */
	private static JSONObject user(Account a, Account viewer) {
		String region = "";
		for (String[] c : COUNTRIES) {
			if (c[0].equals(a.countryId)) {
				region = c[2];
			}
		}
		List<String> images = new ArrayList<>();
		for (int i = posts.size() - 1; i >= 0 && images.size() < 3; i--) {
			if (posts.get(i).author == a && !posts.get(i).attachments.isEmpty()) {
				for (String url : posts.get(i).attachments.split(",")) {
					if (images.size() < 3) {
						images.add(url);
					}
				}
			}
		}
		return new JSONObject().fluentPut("userID", a.userID).fluentPut("aliUserid", a.aliUserid)
				.fluentPut("aliPassword", a == viewer ? a.aliPassword : null)
				.fluentPut("nickName", viewer.remarks.containsKey(a.userID) ? viewer.remarks.get(a.userID) : a.nickName)
				.fluentPut("headurl", a.headurl).fluentPut("region", region)
				.fluentPut("friend_circle_list", String.join(",", images)).fluentPut("friend", viewer.friends.contains(a));
	}

	private static JSONObject post(Post post, Account viewer) {
		JSONArray stars = new JSONArray();
		for (Account a : post.likes) {
			stars.add(new JSONObject().fluentPut("user_id", a.userID).fluentPut("nick_name", a.nickName));
		}
		return new JSONObject().fluentPut("id", String.valueOf(post.id)).fluentPut("user_id", post.author.userID)
				.fluentPut("nick_name", post.author.nickName).fluentPut("img_url", post.author.headurl)
				.fluentPut("content", post.content).fluentPut("attachmentlist", post.attachments)
				.fluentPut("width", post.width).fluentPut("height", post.height)
				.fluentPut("star", String.valueOf(post.likes.size())).fluentPut("cmt_num", String.valueOf(post.comments.size()))
				.fluentPut("is_thumbs_up", post.likes.contains(viewer) ? "1" : "0").fluentPut("star_list", stars)
				.fluentPut("commentList", new JSONArray().fluentAddAll(post.comments));
	}

	/**
	 * OSS objects under /buyplus/: PUT stores the body, GET answers it with its type.
	 */
	private static void oss(HttpExchange ex) throws IOException {
		String key = ex.getRequestURI().getPath();
		byte[] data;
		String type;
		synchronized (BackendServer.class) {
			if ("PUT".equals(ex.getRequestMethod())) {
				data = read(ex.getRequestBody());
				type = ex.getRequestHeaders().getFirst("Content-Type");
				objects.put(key, data);
				objectTypes.put(key, type == null ? "application/octet-stream" : type);
				ex.getResponseHeaders().set("ETag", "\"" + Md5Util.makeMd5Sum(data).toUpperCase() + "\"");
				reply(ex, 200, "application/xml", new byte[0]);
				return;
			}
			data = objects.get(key);
			type = objectTypes.get(key);
		}
		if (data == null) {
			reply(ex, 404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>".getBytes("UTF-8"));
		} else {
			reply(ex, 200, type, data);
		}
	}

	private static JSONObject ok() {
		return new JSONObject().fluentPut("errInfoList", new JSONArray()).fluentPut("errorCount", 0).fluentPut("successCount", 1);
	}

	private static JSONObject error(String code, String des) {
		JSONObject err = new JSONObject().fluentPut("errorCode", code).fluentPut("errorDes", des);
		return new JSONObject().fluentPut("errInfoList", new JSONArray().fluentAdd(err)).fluentPut("errorCount", 1).fluentPut("successCount", 0);
	}

	/**
	 * As the app signs: its sign over the parameters in key order, sign itself left out.
	 */
	private static String sign(Map<String, String> p) {
		Map<String, String> sorted = new TreeMap<>(p);
		sorted.remove("sign");
		return Md5Util.md5SignatureEmptyChecked(sorted, AsyncHttpHelp.SECRET_KEY);
	}

	private static String arg(Map<String, String> p, String key) {
		return p.containsKey(key) ? p.get(key) : "";
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> p = new HashMap<>();
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				int i = pair.indexOf('=');
				p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
						i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return p;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
