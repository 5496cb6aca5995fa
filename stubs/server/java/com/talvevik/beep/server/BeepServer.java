/*
 * A small in-memory replacement of the Beep API server and the image upload host, for tests and
 * the README's start command. start() binds both to 127.0.0.1 on free ports and publishes their
 * base URLs in the System properties "beep.server" and "beep.upload", which Config reads. It
 * answers every call of BeepAPI and ImageAPI from what was sent to it before; nothing is stored on
 * disk. The enterprises and the billing plans come from enterprises.json and plans.json on the
 * class path.
 */
package com.talvevik.beep.server;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

public class BeepServer {
	private static final Object LOCK = new Object();
	private static final ObjectMapper JSON = new ObjectMapper()
			.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	private static final DateTimeFormatter ISO =
			DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	private static final Random RANDOM = new Random();

	private static HttpServer api;
	private static HttpServer upload;
	private static String apiBase;
	private static String uploadBase;
	private static List<Map<String, Object>> enterprises;
	private static List<Map<String, Object>> plans;

	// Settings; reset() puts them back to these defaults.
	private static int androidVersion;
	private static String noticeUrl;
	private static String docsUrl;
	private static int freeMaxCount;
	private static final List<Promo> promos = new ArrayList<>();

	// State. One id sequence serves every kind of record.
	private static int seq;
	private static final Map<String, Account> logins = new HashMap<>();
	private static final Map<Integer, Account> accounts = new HashMap<>();
	private static final Map<String, Integer> sessions = new HashMap<>();
	private static final Map<Integer, Team> teams = new LinkedHashMap<>();
	private static final Map<String, Integer> invites = new HashMap<>();
	private static final Map<Integer, byte[]> images = new HashMap<>();

	static {
		reset();
	}

	private static class Account {
		int id;
		String login;
		String name;
		String profileImg;
		String pushToken;
	}

	/**
	 * role: 0 admin, 1 member, 2 viewer. The push settings are per member, as the team's push
	 * call sets them.
	 */
	private static class Member {
		Account account;
		int role;
		boolean push = true;
		List<Integer> times = new ArrayList<>(Collections.singletonList(9));
	}

	private static class Category {
		int id;
		String name;
		int dayOffset = 7;
	}

	/**
	 * A deleted item keeps its place in Team.items with deletedBy and deletedAt set.
	 */
	private static class Item {
		int id;
		int categoryId;
		String name;
		String barcode;
		String photo;
		String memo;
		String expiration;
		String deletedBy;
		Instant deletedAt;
	}

	private static class Promo {
		int id;
		String title;
		String description;
		int days;
	}

	/**
	 * categories holds the live ones in rank order; allCategories also keeps deleted ones, whose
	 * names deleted items still show.
	 */
	private static class Team {
		int id;
		String name;
		String tz;
		int tzOffset;
		Integer version;
		Instant created = Instant.now();
		boolean paid;
		Instant subscription;
		Integer enterprise;
		Map<Integer, Member> members = new LinkedHashMap<>();
		List<Category> categories = new ArrayList<>();
		Map<Integer, Category> allCategories = new HashMap<>();
		Map<Integer, Item> items = new LinkedHashMap<>();
		Set<Integer> usedPromos = new HashSet<>();
		Map<String, String> payments = new LinkedHashMap<>();
	}

	/**
	 * A refused call: status, code, msg and the field errors, as API.APICallback reads them.
	 */
	@SuppressWarnings("serial")
	private static class Refusal extends RuntimeException {
		final int status;
		final String code;
		final Map<String, String> errors = new LinkedHashMap<>();

		Refusal(int status, String code, String msg) {
			super(msg);
			this.status = status;
			this.code = code;
		}
	}

	private static Refusal refuse(int status, String code, String msg) {
		return new Refusal(status, code, msg);
	}

	private static Refusal fieldError(String field, String msg) {
		Refusal r = new Refusal(400, "invalid", msg);
		r.errors.put(field, msg);
		return r;
	}

	/**
	 * Starts both servers once and sets "beep.server" and "beep.upload". Later calls only set the
	 * properties again.
	 */
	public static void start() {
		synchronized (LOCK) {
			if (api == null) {
				try {
					api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
					upload = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
					enterprises = readList("/enterprises.json");
					plans = readList("/plans.json");
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				api.createContext("/", ex -> serve(ex, true));
				upload.createContext("/", ex -> serve(ex, false));
				api.setExecutor(Executors.newFixedThreadPool(4, r -> {
					Thread t = new Thread(r, "beep-server");
					t.setDaemon(true);
					return t;
				}));
				upload.setExecutor(api.getExecutor());
				// The dispatcher threads take their daemon flag from the thread that starts them, so
				// a daemon starter keeps the servers from holding the JVM open after the tests.
				Thread starter = new Thread(() -> {
					api.start();
					upload.start();
				});
				starter.setDaemon(true);
				starter.start();
				try {
					starter.join();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				apiBase = "http://127.0.0.1:" + api.getAddress().getPort();
				uploadBase = "http://127.0.0.1:" + upload.getAddress().getPort();
			}
			System.setProperty("beep.server", apiBase);
			System.setProperty("beep.upload", uploadBase);
		}
	}

	/**
	 * Forgets every account, session, team, invite, image and promo, and puts the settings back to
	 * their defaults: android version 67, no notice or docs URL, 30 free items.
	 */
	public static void reset() {
		synchronized (LOCK) {
			androidVersion = 67;
			noticeUrl = null;
			docsUrl = null;
			freeMaxCount = 30;
			promos.clear();
			seq = 0;
			logins.clear();
			accounts.clear();
			sessions.clear();
			teams.clear();
			invites.clear();
			images.clear();
		}
	}

	// ---- Settings

	/** The newest Android version code that the version call reports. */
	public static void setAndroidVersion(int version) {
		synchronized (LOCK) {
			androidVersion = version;
		}
	}

	/** The notice page every team info carries; null for none. */
	public static void setNoticeUrl(String url) {
		synchronized (LOCK) {
			noticeUrl = url;
		}
	}

	/** The help page every team info carries; null for none. */
	public static void setDocsUrl(String url) {
		synchronized (LOCK) {
			docsUrl = url;
		}
	}

	/** How many items a free team may hold, as team info reports it. */
	public static void setFreeMaxCount(int count) {
		synchronized (LOCK) {
			freeMaxCount = count;
		}
	}

	/**
	 * Offers a promo to every team that has not used it yet; using it extends the team's
	 * subscription by the given days. Returns the promo's id.
	 */
	public static int addPromo(String title, String description, int days) {
		synchronized (LOCK) {
			Promo p = new Promo();
			p.id = ++seq;
			p.title = title;
			p.description = description;
			p.days = days;
			promos.add(p);
			return p.id;
		}
	}

	/** Marks the team paid, with its subscription ending at end. */
	public static void setPaidUntil(int teamId, Instant end) {
		synchronized (LOCK) {
			teams.get(teamId).paid = true;
			teams.get(teamId).subscription = end;
		}
	}

	/** Puts the team in the enterprise with this id from enterprises.json; null takes it out. */
	public static void setEnterprise(int teamId, Integer enterpriseId) {
		synchronized (LOCK) {
			teams.get(teamId).enterprise = enterpriseId;
		}
	}

	// ---- State helpers, also used by the calls below

	/**
	 * The account for a provider ("google", "kakao" or "fb") and its token, created named
	 * "User <id>" on first use. Returns its id.
	 */
	public static int createAccount(String provider, String token) {
		synchronized (LOCK) {
			Account a = logins.get(provider + ":" + token);
			if (a == null) {
				a = new Account();
				a.id = ++seq;
				a.login = provider + ":" + token;
				a.name = "User " + a.id;
				logins.put(a.login, a);
				accounts.put(a.id, a);
			}
			return a.id;
		}
	}

	/** A new session for the account, to send in the "session" request header. */
	public static String newSession(int accountId) {
		synchronized (LOCK) {
			String s = UUID.randomUUID().toString().replace("-", "");
			sessions.put(s, accountId);
			return s;
		}
	}

	/** A new version 2 team in UTC with the account as its admin. Returns its id. */
	public static int createTeam(int adminId, String name) {
		return createTeam(adminId, name, "UTC", 0, 2);
	}

	/** A new team with the account as its admin; version 1 is an old team. Returns its id. */
	public static int createTeam(int adminId, String name, String tz, int tzOffset, Integer version) {
		synchronized (LOCK) {
			Team t = new Team();
			t.id = ++seq;
			t.name = name;
			t.tz = tz;
			t.tzOffset = tzOffset;
			t.version = version;
			teams.put(t.id, t);
			addMember(t.id, adminId, 0);
			return t.id;
		}
	}

	/** Adds the account to the team with the role (0 admin, 1 member, 2 viewer), or sets its role. */
	public static void addMember(int teamId, int accountId, int roleType) {
		synchronized (LOCK) {
			Team t = teams.get(teamId);
			Member m = t.members.get(accountId);
			if (m == null) {
				m = new Member();
				m.account = accounts.get(accountId);
				t.members.put(accountId, m);
			}
			m.role = roleType;
		}
	}

	/** Adds a category last in the team's rank order. Returns its id. */
	public static int addCategory(int teamId, String name, int dayOffset) {
		synchronized (LOCK) {
			Team t = teams.get(teamId);
			Category c = new Category();
			c.id = ++seq;
			c.name = name;
			c.dayOffset = dayOffset;
			t.categories.add(c);
			t.allCategories.put(c.id, c);
			return c.id;
		}
	}

	/** Adds an item; expiration is "YYYY-MM-DD". Returns its id. */
	public static int addItem(int teamId, int categoryId, String name, String barcode, String expiration) {
		return addItem(teamId, categoryId, name, barcode, null, expiration);
	}

	private static int addItem(int teamId, int categoryId, String name, String barcode, String photo,
			String expiration) {
		synchronized (LOCK) {
			Item i = new Item();
			i.id = ++seq;
			i.categoryId = categoryId;
			i.name = name;
			i.barcode = barcode == null ? "" : barcode;
			i.photo = photo;
			i.expiration = expiration;
			teams.get(teamId).items.put(i.id, i);
			return i.id;
		}
	}

	/** The push token the account registered last, or null. */
	public static String pushToken(int accountId) {
		synchronized (LOCK) {
			Account a = accounts.get(accountId);
			return a == null ? null : a.pushToken;
		}
	}

	// ---- HTTP

	private static void serve(HttpExchange ex, boolean isApi) throws IOException {
		int status = 200;
		Object reply;
		String type = "application/json; charset=utf-8";
		try {
			synchronized (LOCK) {
				reply = isApi ? route(ex) : uploadRoute(ex);
			}
		} catch (Refusal r) {
			status = r.status;
			reply = map("code", r.code, "msg", r.getMessage(), "errors", r.errors);
		} catch (RuntimeException e) {
			status = 500;
			reply = map("code", "error", "msg", String.valueOf(e), "errors", new HashMap<>());
		}
		byte[] body;
		if (reply instanceof byte[]) {
			body = (byte[]) reply;
			type = isApi ? XLSX : "image/jpeg";
		} else {
			body = JSON.writeValueAsBytes(reply);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static Object uploadRoute(HttpExchange ex) {
		String path = ex.getRequestURI().getPath();
		if (ex.getRequestMethod().equals("POST") && path.equals("/")) {
			byte[] bytes = readBody(ex);
			if (bytes.length == 0) throw refuse(400, "empty-image", "No image was sent");
			int id = ++seq;
			images.put(id, bytes);
			return map("url", uploadBase + "/img/" + id + ".jpg");
		}
		if (ex.getRequestMethod().equals("GET") && path.matches("/img/\\d+\\.jpg")) {
			byte[] bytes = images.get(Integer.valueOf(path.substring(5, path.length() - 4)));
			if (bytes != null) return bytes;
		}
		throw refuse(404, "not-found", "Not found");
	}

	/**
	 * The call's key is the method and the path after /api with each number replaced by #, e.g.
	 * "PUT #/item/#/restore"; the numbers go to n in order.
	 */
	private static Object route(HttpExchange ex) {
		String[] parts = ex.getRequestURI().getRawPath().split("/");
		if (parts.length < 3 || !parts[1].equals("api")) throw refuse(404, "not-found", "Not found");
		List<Integer> n = new ArrayList<>();
		StringBuilder k = new StringBuilder(ex.getRequestMethod());
		for (int i = 2; i < parts.length; i++) {
			String s = parts[i];
			if (s.matches("\\d+")) {
				n.add(Integer.valueOf(s));
				s = "#";
			}
			k.append(i == 2 ? " " : "/").append(s);
		}
		String key = k.toString();
		Map<String, String> f = form(ex);

		if (key.equals("GET version")) return map("android", androidVersion);
		if (key.matches("POST user/login/(google|kakao|fb)")) {
			String token = need(f, "token");
			Account a = accounts.get(createAccount(parts[4], token));
			ex.getResponseHeaders().set("session", newSession(a.id));
			return map("teams", teamsOf(a));
		}

		Integer accountId = sessions.get(ex.getRequestHeaders().getFirst("session"));
		Account me = accountId == null ? null : accounts.get(accountId);
		if (me == null) throw refuse(401, "login-required", "Please sign in again");

		switch (key) {
			case "GET team":
				return map("items", teamsOf(me));
			case "POST team":
				return map("id", createTeam(me.id, need(f, "name"), f.get("tz"),
						num(f, "tz_offset", 0), num(f, "version", null)));
			case "POST team/join": {
				Integer teamId = invites.get(need(f, "code"));
				if (teamId == null || !teams.containsKey(teamId)) {
					throw fieldError("code", "This invitation code is not valid");
				}
				if (!teams.get(teamId).members.containsKey(me.id)) addMember(teamId, me.id, 1);
				return map("team_id", teamId);
			}
			case "PUT user":
				me.name = need(f, "name");
				return map();
			case "PUT user/profile":
				me.profileImg = f.get("profile_img");
				return map();
			case "DELETE user":
				accounts.remove(me.id);
				logins.remove(me.login);
				sessions.values().removeIf(id -> id == me.id);
				for (Team t : teams.values()) t.members.remove(me.id);
				return map();
			case "POST push/token":
				me.pushToken = need(f, "token");
				return map();
			case "GET enterprise": {
				List<Object> list = new ArrayList<>();
				for (Map<String, Object> e : enterprises) list.add(map("id", e.get("id"), "name", e.get("name")));
				return map("items", list);
			}
		}
		if (!key.matches("\\w+ #.*")) throw refuse(404, "not-found", "Not found");

		Team t = teams.get(n.get(0));
		if (t == null || !t.members.containsKey(me.id)) {
			throw refuse(403, "no-access-team", "You are not a member of this team");
		}
		switch (key) {
			case "GET #":
				return teamInfo(t, me);
			case "PUT #/name":
				t.name = need(f, "name");
				return map();
			case "PUT #/tz":
				t.tz = need(f, "tz");
				t.tzOffset = num(f, "tz_offset", t.tzOffset);
				return map();
			case "PUT #/version":
				t.version = num(f, "version", t.version);
				return map();
			case "PUT #/push": {
				Member m = t.members.get(me.id);
				m.push = num(f, "push", m.push ? 1 : 0) != 0;
				if (f.get("time_offsets") != null) m.times = intList(f, "time_offsets");
				return map();
			}
			case "PUT #/enterprise": {
				Integer id = num(f, "enterprise_id", null);
				for (Map<String, Object> e : enterprises) {
					if (e.get("id").equals(id)) {
						if (!e.get("join_code").equals(f.get("join_code"))) {
							throw fieldError("join_code", "The join code is wrong");
						}
						t.enterprise = id;
						return map();
					}
				}
				throw fieldError("enterprise_id", "No such enterprise");
			}
			case "POST #/member/invite": {
				String code;
				do {
					code = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
				} while (invites.containsKey(code));
				invites.put(code, t.id);
				return map("msg", me.name + " invites you to the team \"" + t.name + "\". Join here: "
						+ apiBase + "/?invite_code=" + code);
			}
			case "DELETE #/member/#":
				member(t, n.get(1));
				t.members.remove(n.get(1));
				return map();
			case "PUT #/member/role/#": {
				int role = num(f, "role_type", -1);
				if (role < 0 || role > 2) throw fieldError("role_type", "Choose a role");
				member(t, n.get(1)).role = role;
				return map();
			}
			case "POST #/category":
				return map("id", addCategory(t.id, need(f, "name"), 7));
			case "PUT #/category/rank": {
				List<Category> ranked = new ArrayList<>();
				for (Integer id : intList(f, "data")) {
					Category c = category(t, id);
					if (!ranked.contains(c)) ranked.add(c);
				}
				for (Category c : t.categories) {
					if (!ranked.contains(c)) ranked.add(c);
				}
				t.categories = ranked;
				return map();
			}
			case "PUT #/category/#": {
				Category c = category(t, n.get(1));
				if (f.get("name") != null) c.name = need(f, "name");
				c.dayOffset = num(f, "day_offset", c.dayOffset);
				return map();
			}
			case "DELETE #/category/#": {
				Category c = category(t, n.get(1));
				for (Item i : t.items.values()) {
					if (i.categoryId == c.id && i.deletedAt == null) delete(i, me);
				}
				t.categories.remove(c);
				return map();
			}
			case "POST #/item/add-single": {
				List<Map<String, Object>> entries = jsonList(f, "data");
				List<Object> ids = new ArrayList<>();
				for (Map<String, Object> e : entries) {
					category(t, e.get("category_id") instanceof Integer ? (Integer) e.get("category_id") : null);
					date("expiration", String.valueOf(e.get("expiration")));
				}
				for (Map<String, Object> e : entries) {
					ids.add(addItem(t.id, (Integer) e.get("category_id"), f.get("name"), f.get("barcode"),
							f.get("photo_url"), (String) e.get("expiration")));
				}
				return map("ids", ids);
			}
			case "PUT #/item/name": {
				String barcode = need(f, "barcode");
				String name = need(f, "name");
				for (Item i : t.items.values()) {
					if (i.barcode.equals(barcode)) i.name = name;
				}
				return map();
			}
			case "POST #/item/delete": {
				List<Item> gone = new ArrayList<>();
				for (Integer id : intList(f, "ids")) gone.add(item(t, id, false));
				for (Item i : gone) delete(i, me);
				return map();
			}
			case "GET #/item/deleted": {
				List<Item> deleted = new ArrayList<>();
				for (Item i : t.items.values()) {
					if (i.deletedAt != null) deleted.add(i);
				}
				deleted.sort(Comparator.comparing((Item i) -> i.deletedAt).reversed());
				List<Object> list = new ArrayList<>();
				for (Item i : deleted) list.add(itemJson(t, i));
				return map("items", list);
			}
			case "PUT #/item/#/restore": {
				Item i = item(t, n.get(1), true);
				if (!t.categories.contains(t.allCategories.get(i.categoryId))) {
					if (t.categories.isEmpty()) throw refuse(400, "no-category", "Add a category first");
					i.categoryId = t.categories.get(0).id;
				}
				i.deletedAt = null;
				i.deletedBy = null;
				return map();
			}
			case "PUT #/item/#": {
				Item i = item(t, n.get(1), false);
				if (f.get("category_id") != null) i.categoryId = category(t, num(f, "category_id", null)).id;
				if (f.get("expiration") != null) i.expiration = date("expiration", f.get("expiration"));
				if (f.get("name") != null) i.name = f.get("name");
				if (f.get("photo_url") != null) i.photo = f.get("photo_url");
				if (f.get("memo") != null) i.memo = f.get("memo");
				return map();
			}
			case "GET #/item/excel":
				return excel(t);
			case "GET #/barcode": {
				String barcode = need(f, "barcode");
				List<Item> found = new ArrayList<>(t.items.values());
				Collections.reverse(found);
				Set<String> seen = new HashSet<>();
				List<Object> list = new ArrayList<>();
				for (Item i : found) {
					if (i.barcode.equals(barcode) && seen.add(i.name + "\n" + i.photo)) {
						list.add(map("name", i.name, "photo_url", i.photo));
					}
				}
				return map("items", list);
			}
			case "GET #/billing": {
				List<Object> list = new ArrayList<>();
				for (Map<String, Object> p : plans) {
					list.add(map("sku", p.get("sku"), "name", p.get("name"), "price", p.get("price"),
							"months", p.get("months")));
				}
				return map("items", list, "paid", t.paid, "subscription", time(t.subscription));
			}
			case "POST #/billing/promo": {
				Integer id = num(f, "promo_id", null);
				for (Promo p : promos) {
					if (Integer.valueOf(p.id).equals(id) && t.usedPromos.add(p.id)) {
						extend(t, 0, p.days);
						return map();
					}
				}
				throw refuse(400, "invalid-promo", "This coupon cannot be used");
			}
			case "POST #/billing/android": {
				String sku = need(f, "sku");
				String token = need(f, "token");
				for (Map<String, Object> p : plans) {
					if (p.get("sku").equals(sku)) {
						if (!t.payments.containsKey(token)) {
							t.payments.put(token, f.get("package_name") + " " + sku);
							t.paid = true;
							extend(t, (Integer) p.get("months"), 0);
						}
						return map();
					}
				}
				throw fieldError("sku", "Unknown product");
			}
		}
		throw refuse(404, "not-found", "Not found");
	}

	// ---- Answers

	private static List<Object> teamsOf(Account a) {
		List<Object> list = new ArrayList<>();
		for (Team t : teams.values()) {
			if (t.members.containsKey(a.id)) list.add(teamJson(t));
		}
		return list;
	}

	private static Map<String, Object> teamJson(Team t) {
		return map("id", t.id, "name", t.name, "created_time", time(t.created),
				"category_count", t.categories.size(), "item_count", live(t).size(),
				"member_count", t.members.size(), "version", t.version, "tz_offset", t.tzOffset,
				"paid", t.paid, "subscription", time(t.subscription));
	}

	private static Map<String, Object> teamInfo(Team t, Account me) {
		Member mine = t.members.get(me.id);
		List<Object> categories = new ArrayList<>();
		for (Category c : t.categories) {
			categories.add(map("id", c.id, "name", c.name, "push_day_offset", c.dayOffset));
		}
		List<Object> items = new ArrayList<>();
		for (Item i : live(t)) items.add(itemJson(t, i));
		List<Object> members = new ArrayList<>();
		for (Member m : t.members.values()) {
			members.add(map("id", m.account.id, "name", m.account.name,
					"profile_img", m.account.profileImg, "role_type", m.role));
		}
		List<Object> offered = new ArrayList<>();
		for (Promo p : promos) {
			if (!t.usedPromos.contains(p.id)) {
				offered.add(map("id", p.id, "title", p.title, "description", p.description));
			}
		}
		Object enterprise = null;
		for (Map<String, Object> e : enterprises) {
			if (e.get("id").equals(t.enterprise)) enterprise = map("id", e.get("id"), "name", e.get("name"));
		}
		return map("team", teamJson(t),
				"user", map("id", me.id, "name", me.name, "profile_img", me.profileImg,
						"push", mine.push, "push_time_offsets", mine.times),
				"categories", categories, "items", items, "members", members, "promos", offered,
				"free_max_count", freeMaxCount, "enterprise", enterprise,
				"notice_url", noticeUrl, "docs_url", docsUrl);
	}

	/**
	 * The live items, soonest expiration first.
	 */
	private static List<Item> live(Team t) {
		List<Item> list = new ArrayList<>();
		for (Item i : t.items.values()) {
			if (i.deletedAt == null) list.add(i);
		}
		list.sort(Comparator.comparing((Item i) -> i.expiration).thenComparing(i -> i.id));
		return list;
	}

	private static Map<String, Object> itemJson(Team t, Item i) {
		Map<String, Object> m = map("id", i.id, "category_id", i.categoryId,
				"category_name", t.allCategories.get(i.categoryId).name, "name", i.name,
				"barcode", i.barcode, "photo_url", i.photo, "memo", i.memo, "expiration", i.expiration);
		if (i.deletedAt != null) {
			m.put("deleted_time", time(i.deletedAt));
			m.put("deleted_user_name", i.deletedBy);
		}
		return m;
	}

	private static byte[] excel(Team t) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Workbook wb = new Workbook(out, "Beep", "1.0");
			Worksheet ws = wb.newWorksheet("Items");
			String[] head = {"Name", "Category", "Expiration", "Memo", "Barcode"};
			for (int c = 0; c < head.length; c++) ws.value(0, c, head[c]);
			int r = 1;
			for (Item i : live(t)) {
				String[] row = {i.name, t.allCategories.get(i.categoryId).name, i.expiration, i.memo, i.barcode};
				for (int c = 0; c < row.length; c++) ws.value(r, c, row[c]);
				r++;
			}
			wb.finish();
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// ---- Changes

	private static void delete(Item i, Account by) {
		i.deletedAt = Instant.now();
		i.deletedBy = by.name;
	}

	/**
	 * Moves the subscription's end from now, or from its current end if later.
	 */
	private static void extend(Team t, int months, int days) {
		Instant from = t.subscription != null && t.subscription.isAfter(Instant.now())
				? t.subscription : Instant.now();
		t.subscription = from.atZone(ZoneOffset.UTC).plusMonths(months).plusDays(days).toInstant();
	}

	// ---- Lookups within a team

	private static Member member(Team t, Integer accountId) {
		Member m = t.members.get(accountId);
		if (m == null) throw refuse(404, "no-member", "No such member");
		return m;
	}

	private static Category category(Team t, Integer id) {
		Category c = t.allCategories.get(id);
		if (c == null || !t.categories.contains(c)) throw fieldError("category_id", "No such category");
		return c;
	}

	private static Item item(Team t, Integer id, boolean deleted) {
		Item i = t.items.get(id);
		if (i == null || (i.deletedAt != null) != deleted) throw refuse(404, "no-item", "No such item");
		return i;
	}

	// ---- Reading requests

	private static byte[] readBody(HttpExchange ex) {
		try (InputStream in = ex.getRequestBody()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int len; (len = in.read(buf)) > 0; ) out.write(buf, 0, len);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The query parameters and the url-encoded form body in one map.
	 */
	private static Map<String, String> form(HttpExchange ex) {
		Map<String, String> f = new HashMap<>();
		String body = new String(readBody(ex), StandardCharsets.UTF_8);
		String query = ex.getRequestURI().getRawQuery();
		for (String s : ((query == null ? "" : query) + "&" + body).split("&")) {
			if (s.isEmpty()) continue;
			String[] kv = s.split("=", 2);
			try {
				f.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return f;
	}

	private static String need(Map<String, String> f, String name) {
		String v = f.get(name);
		if (v == null || v.trim().isEmpty()) throw fieldError(name, "Enter the " + name.replace('_', ' '));
		return v;
	}

	private static Integer num(Map<String, String> f, String name, Integer otherwise) {
		String v = f.get(name);
		if (v == null) return otherwise;
		try {
			return Integer.valueOf(v.trim());
		} catch (NumberFormatException e) {
			throw fieldError(name, "The " + name.replace('_', ' ') + " must be a number");
		}
	}

	private static List<Integer> intList(Map<String, String> f, String name) {
		try {
			return new ArrayList<>(Arrays.asList(JSON.readValue(need(f, name), Integer[].class)));
		} catch (IOException e) {
			throw fieldError(name, "The " + name.replace('_', ' ') + " must be a list of numbers");
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> jsonList(Map<String, String> f, String name) {
		try {
			return JSON.readValue(need(f, name), List.class);
		} catch (IOException | ClassCastException e) {
			throw fieldError(name, "The " + name + " is not valid");
		}
	}

	private static String date(String field, String value) {
		try {
			return LocalDate.parse(value).toString();
		} catch (RuntimeException e) {
			throw fieldError(field, "Enter the date as YYYY-MM-DD");
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> readList(String resource) throws IOException {
		try (InputStream in = BeepServer.class.getResourceAsStream(resource)) {
			if (in == null) throw new IOException("Missing " + resource + " on the class path");
			return JSON.readValue(in, List.class);
		}
	}

	// ---- Writing answers

	private static String time(Instant t) {
		return t == null ? null : ISO.format(t);
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}
}
