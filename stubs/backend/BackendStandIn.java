// Stand-in for the app's remote servers (feed, api, auth, shop, articles, PIS and blog hosts) in tests: one local
// HTTPS server on 127.0.0.1:443 that computes every answer from the request and catalogue.json beside this file.
// Tests reach it through -Djdk.net.hosts.file=stubs/backend/hosts and the trust store stubs/backend/truststore.p12.
// It also serves the web pages the app's WebViews load from the store (chatbot) and book club hosts.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStandIn {

	private static final String FEED = "https://feed.readhub.example";
	private static final String API = "https://api.readhub.example";
	private static final String RUNNING = "backend.standin.server";
	private static final String OPEN_END = "4102444800";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Gson GSON = new Gson();
	private static BackendStandIn instance;

	private final JsonObject cat;
	private final ServerSocket server;
	private final Account guest = new Account(new JsonObject());
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Account> sessions = new ConcurrentHashMap<>();
	private final Map<String, Account> authTokens = new ConcurrentHashMap<>();
	private final Map<String, Account> tickets = new ConcurrentHashMap<>();
	private final Map<String, byte[]> images = new ConcurrentHashMap<>();
	private final Set<String> refusals = ConcurrentHashMap.newKeySet(); // books whose next download is refused once
	private final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>(); // books whose downloads wait for release

	/** What the stand-in keeps per account: rented packages, sign-ins, exchanges, downloads and last-read rows. */
	private static final class Account {
		final JsonObject data;
		final List<JsonObject> packages = new ArrayList<>();
		final List<String[]> signIns = new ArrayList<>(); // {mission id, date-time}
		final List<JsonObject> exchanges = new ArrayList<>();
		final Map<String, Long> downloads = new LinkedHashMap<>();
		final Map<String, JsonObject> progress = new LinkedHashMap<>();
		final Map<String, JsonObject> favorites = new LinkedHashMap<>();
		final List<JsonObject> receipts = new ArrayList<>();
		final List<JsonObject> pushed = new ArrayList<>();
		final Map<String, JsonObject> notes = new LinkedHashMap<>();
		final Map<String, Long> pkgChanged = new ConcurrentHashMap<>(); // package id: when the account gained or lost it

		Account(JsonObject data) {
			this.data = data;
		}

		String id() {
			return data.has("user_id") ? data.get("user_id").getAsString() : "";
		}

		boolean owns(String bookId) {
			return data.has("owned") && data.getAsJsonArray("owned").contains(new JsonPrimitive(bookId));
		}

		boolean rents(JsonObject book) {
			long now = System.currentTimeMillis() / 1000;
			for (JsonObject p : packages) {
				if ("rent".equals(p.get("type").getAsString()) && Long.parseLong(p.get("enddate_t").getAsString()) > now
						&& book.getAsJsonArray("packages").contains(p.get("pkgid"))) return true;
			}
			return false;
		}

		/** The account gains the package row: the package's books count as modified now. */
		void add(JsonObject row) {
			packages.add(row);
			pkgChanged.put(row.get("pkgid").getAsString(), System.currentTimeMillis() / 1000);
		}

		/** When the book last changed for the account: its own change, or the account's gaining or losing one of its packages. */
		long modified(JsonObject book) {
			long m = book.get("modified").getAsLong();
			for (JsonElement p : book.getAsJsonArray("packages")) m = Math.max(m, pkgChanged.getOrDefault(p.getAsString(), 0L));
			return m;
		}
	}

	private BackendStandIn(File dir) throws Exception {
		cat = JsonParser.parseString(new String(Files.readAllBytes(new File(dir, "catalogue.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement a : cat.getAsJsonArray("accounts")) {
			accounts.put(a.getAsJsonObject().get("account").getAsString(), new Account(a.getAsJsonObject()));
			accountPackages(accounts.get(a.getAsJsonObject().get("account").getAsString()));
		}
		// the guest's own rows: the default (free, unpaid) package the app compares an account's packages with
		for (Map.Entry<String, JsonElement> e : cat.getAsJsonObject("guest").entrySet()) guest.data.add(e.getKey(), e.getValue());
		accountPackages(guest);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, "standin.p12"))) {
			ks.load(in, "standin".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "standin".toCharArray());
		// Conscrypt's TLS where it is on the class path (Robolectric puts it first among the providers, and the JDK's
		// own TLS server then fails its handshakes); the JDK's elsewhere.
		Provider conscrypt = Security.getProvider("Conscrypt");
		if (conscrypt == null) {
			try {
				conscrypt = (Provider) Class.forName("org.conscrypt.OpenSSLProvider").getConstructor().newInstance();
			} catch (ClassNotFoundException e) {
				conscrypt = null;
			}
		}
		SSLContext ssl = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
	}

	/** One request per connection (Connection: close); header names are written as given ("Set-Cookie"), as the app's lookups need. */
	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			String[] line = readLine(in).split(" ");
			if (line.length < 3) return;
			Ex ex = new Ex();
			ex.method = line[0];
			int q = line[1].indexOf('?');
			ex.path = q < 0 ? line[1] : line[1].substring(0, q);
			ex.query = q < 0 ? null : line[1].substring(q + 1);
			for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
				int c = h.indexOf(':');
				// A header sent twice keeps only its last value here, whereas HTTP lets a
				// recipient treat repeated fields of one name as a single comma-joined list.
				if (c > 0) ex.in.put(h.substring(0, c).trim(), h.substring(c + 1).trim());
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if ("chunked".equalsIgnoreCase(ex.header("Transfer-Encoding"))) {
				for (int n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); n > 0; n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
					body.write(in.readNBytes(n));
					readLine(in);
				}
			} else if (ex.header("Content-Length") != null) {
				body.write(in.readNBytes(Integer.parseInt(ex.header("Content-Length"))));
			}
			ex.body = body.toByteArray();
			ex.out = s.getOutputStream();
			handle(ex);
		} catch (Exception ignored) {
		}
	}

	/** A line of the request head, read as UTF-8 (the app sends some query values unencoded, e.g. a search keyword). */
	private static String readLine(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) if (c != '\r') b.write(c);
		return b.toString(StandardCharsets.UTF_8);
	}

	/** One request and its answer. */
	private static final class Ex {
		String method, path, query;
		byte[] body;
		OutputStream out;
		final Map<String, String> in = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		final List<String[]> headers = new ArrayList<>();

		String header(String name) {
			return in.get(name);
		}

		void set(String name, String value) {
			headers.removeIf(h -> h[0].equalsIgnoreCase(name));
			add(name, value);
		}

		void add(String name, String value) {
			headers.add(new String[]{name, value});
		}
	}

	/**
	 * Starts the stand-in (once per class loader). A copy started by another class loader (another Robolectric
	 * sandbox) is stopped first, so the port is free and the state belongs to the caller's copy.
	 */
	public static synchronized BackendStandIn start() throws Exception {
		if (instance != null) return instance;
		Object old = System.getProperties().get(RUNNING);
		if (old instanceof ServerSocket) ((ServerSocket) old).close();
		BackendStandIn s = new BackendStandIn(new File(System.getProperty("backend.dir", "stubs/backend")));
		Thread accept = new Thread(() -> {
			while (!s.server.isClosed()) {
				try {
					Socket c = s.server.accept();
					Thread t = new Thread(() -> s.serve(c), "backend-stand-in");
					t.setDaemon(true);
					t.start();
				} catch (Throwable e) {
					if (!s.server.isClosed()) e.printStackTrace();
				}
			}
		}, "backend-stand-in-accept");
		accept.setDaemon(true);
		accept.start();
		System.getProperties().put(RUNNING, s.server);
		instance = s;
		return s;
	}

	public static synchronized void stop() throws Exception {
		if (instance == null) return;
		instance.server.close();
		System.getProperties().remove(RUNNING);
		instance = null;
	}

	/** A test's own call: gives the catalogue account a package (itemType "paid" makes a paid user), valid for days. */
	public static void rent(String account, String pkgid, String itemType, int days) {
		Account a = instance.accounts.get(account);
		JsonObject p = instance.pkg(pkgid);
		long now = System.currentTimeMillis() / 1000;
		a.add(packageRow(p, itemType, now, now + days * 86400L));
	}

	/** A test's own call: the account signed in to the daily mission once on each of the given number of days before today. */
	public static void signedInBefore(String account, int days) {
		Account a = instance.accounts.get(account);
		String id = instance.cat.getAsJsonArray("missions").get(0).getAsJsonObject().get("mission_id").getAsString();
		for (int d = 1; d <= days; d++) a.signIns.add(0, new String[] {id, date(System.currentTimeMillis() / 1000 - d * 86400L)});
	}

	/** A test's own call: the family's owner removes the catalogue account from its family (family/check refuses it from now on). */
	public static void leaveFamily(String account) {
		Account a = instance.accounts.get(account);
		a.data.remove("family_id");
		for (JsonObject p : a.packages) if (p.get("is_family").getAsBoolean()) a.pkgChanged.put(p.get("pkgid").getAsString(), System.currentTimeMillis() / 1000);
	}

	/** A test's own call: the store publishes a version of the app (the preference's latest), which the app suggests updating to once started again. */
	public static void publish(float latest) {
		instance.cat.getAsJsonObject("preference").addProperty("latest", latest);
	}

	/** A test's own call: the next download of the book is refused once (503), as by a busy server. */
	public static void refuseOnce(String bookId) {
		instance.refusals.add(bookId);
	}

	/** A test's own call: the book's downloads get their files only once release(bookId) is called, as from a slow server. */
	public static void hold(String bookId) {
		instance.holds.put(bookId, new CountDownLatch(1));
	}

	/** A test's own call: the book's held downloads get their files. */
	public static void release(String bookId) {
		instance.holds.remove(bookId).countDown();
	}

	/** What the web login form does: checks the password and returns the finish URL the login page redirects to. */
	public static String signIn(String account, String password) {
		Account a = instance.accounts.get(account);
		if (a == null || !a.data.has("password") || !a.data.get("password").getAsString().equals(password)) return null;
		String code = token();
		instance.tickets.put(code, a);
		return FEED + "/LoginFinish?resultCode=0&code=" + code;
	}

	// ------------------------------------------------------------------ dispatch

	private void handle(Ex ex) {
		try {
			Map<String, String> q = params(ex);
			String host = String.valueOf(ex.header("Host")).replaceAll(":\\d+$", "");
			String path = ex.path.replaceFirst("^/(api/v1|feedapi)/", "/").replaceFirst("^/", "");
			String[] seg = path.split("/");
			boolean post = !"GET".equals(ex.method);
			if (host.startsWith("app.blog.")) {
				blogPage(ex, q.get("p"));
				return;
			}
			switch (seg[0]) {
				case "covers": cover(ex, seg[1].replace(".png", "")); return;
				case "audio-stream": audioStream(ex, seg[1], seg[2]); return;
				case "users":
					if (path.startsWith("users/loginFromWeb")) { loginPage(ex, q, post && path.endsWith("/submit")); return; }
					if (path.equals("users/rent")) { usersRent(ex, q.get("sessionKey")); return; }
					if (path.equals("users/download")) { userDownloads(ex, q.get("sessionKey")); return; }
					if (path.equals("users/sessionKey2OTP")) { sessionKey2Otp(ex, q.get("sessionKey")); return; }
					break;
				case "LoginFinish": loginFinish(ex, q.get("code")); return;
				case "B2C": b2c(ex, path, q); return;
				case "TPULoginFinish": loginFinish(ex, q.get("code")); return;
				case "iap": iap(ex, seg, q); return;
				case "favorite": api(ex, a -> favorite(a, seg[1], q)); return;
				case "family": json(ex, familyCheck(session(q.get("session_key")), q)); return; // the app sends no tokens here: the session key names the member
				case "infos":
					if (path.equals("infos/getCurrentVersion")) {
						json(ex, o("resultCode", "0", "version", str("version"), "bookListVersion", str("bookListVersion"),
								"serverTime", String.valueOf(System.currentTimeMillis() / 1000), "articleLimit", str("articleLimit")));
						return;
					}
					break;
				case "pushs":
					if (seg.length == 1) { feed(ex, q, a -> pushMessages(a, q.get("lastUpdate"))); return; }
					if ("savetoken".equals(seg[1])) { feed(ex, q, a -> o("resultCode", "0")); return; }
					if ("click_log".equals(seg[1])) { json(ex, o("resultCode", 0)); return; }
					break;
				case "books50":
					if ("pkgCategory".equals(seg[1])) { feed(ex, q, this::pkgCategory); return; }
					if ("bookList".equals(seg[1])) { feed(ex, q, a -> bookListV5(a, q)); return; }
					if ("getBookInfo".equals(seg[1])) { json(ex, bookInfo(q.get("book_id"), q.get("chapter"))); return; }
					if ("suggest_books".equals(seg[1])) { feed(ex, q, this::suggestBooks); return; }
					break;
				case "books40":
					if ("lists".equals(seg[1])) { feed(ex, q, a -> lists40(a, q)); return; }
					if ("getBookRecommendKeyword".equals(seg[1])) { json(ex, keywords(q.getOrDefault("amount", "10"))); return; }
					break;
				case "months50": feed(ex, q, a -> recommendBooks(a, q.get("pkgid"))); return;
				case "download": download(ex, q, q.get("book_id")); return;
				case "books":
					if (path.equals("books/chapters/download")) { download(ex, q, q.get("bookID")); return; }
					if (path.startsWith("books/selections/recommend/")) { feed(ex, q, a -> recommend(seg[3], (int) parseLong(q.getOrDefault("startIndex", "0")))); return; }
					if (path.startsWith("books/selections/")) {
						JsonObject article = selection(seg[2]);
						if (seg.length == 3 && article.getAsJsonArray("chapters").size() == 0 && session(q.get("sessionKey")) != null) send(ex, 404, "application/json", bytes(article)); // no such article
						else feed(ex, q, a -> article);
						return;
					}
					if (path.equals("books/tts_link")) { feed(ex, q, a -> ttsLink(a, q)); return; }
					if (path.equals("books/buy/recommend")) { feed(ex, q, this::buyRecommend); return; }
					break;
				case "Savelogs": feed(ex, q, a -> o("resultCode", "0")); return;
				case "wordpress_blog":
					if ("categories".equals(seg[1])) { json(ex, o("code", 200, "data", cat.get("blogCategories"))); return; }
					if ("wpBlog".equals(seg[1])) { json(ex, o("code", 200, "data", blogCategoryPosts(q.get("category_id")))); return; }
					break;
				case "recommender":
					if ("search".equals(seg[1])) { api(ex, a -> search(a, q.get("keyword"))); return; }
					api(ex, a -> o("code", 200, "data", posts(null, seg[1])));
					return;
				case "special-zone": json(ex, o("code", 200, "msg", "ok", "data", new JsonArray())); return; // the app sends no tokens here
				case "mobileHome":
					if (seg.length == 1) { api(ex, this::home); return; }
					if ("favorite".equals(seg[1])) { api(ex, a -> o("code", 200, "data", favoriteList(a))); return; }
					break;
				case "member": member(ex, seg, post, q); return;
				case "missions": api(ex, a -> seg.length == 1 ? missions(a) : missionContent(a, seg[1])); return;
				case "awards": api(ex, a -> seg.length == 1 ? awards(a) : awardContent(seg[1])); return;
				case "pointExchangeMonth":
					if ("list".equals(seg[1])) { api(ex, a -> o("code", 200, "data", cat.get("exchanges"))); return; }
					api(ex, a -> exchange(a, seg[2]));
					return;
				case "audio": api(ex, a -> audio(seg[1], q)); return;
				case "AR": api(ex, a -> companyArData(a, q.get("branch_id"))); return;
				case "userDownloads":
				case "backfill":
					api(ex, a -> o("code", "200", "msg", "ok"));
					return;
				case "api2": json(ex, o("icon", FEED + "/covers/chatbot.png", "title", cat.getAsJsonObject("chatbot").get("title"))); return;
				case "omia-api": omia(ex); return;
				case "preference": json(ex, o("returnCode", 0, "preference", cat.get("preference"))); return;
				case "pis": pis(ex, seg, q); return;
				case "api": if (seg.length > 1 && "summary".equals(seg[1])) { summary(ex, q); return; } break;
				case "tts-stream": ttsStream(ex, seg[1], seg[2]); return;
				case "ChatBot": chatBotPage(ex, q.get("chatbot-token")); return;
				case "BookClub": bookClubPage(ex); return;
				case "Analysis": analysisPage(ex, session(q.get("sessionKey"))); return;
				default:
					break;
			}
			send(ex, 404, "application/json", bytes(o("code", 404, "resultCode", "-2", "msg", "not served: " + path)));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "application/json", bytes(o("code", 500, "resultCode", "-2", "msg", String.valueOf(e))));
			} catch (Exception ignored) {
			}
		}
	}

	private interface Answer {
		JsonObject of(Account a) throws Exception;
	}

	/** Feed host: the session key decides the account; an unknown one answers resultCode "-1". */
	private void feed(Ex ex, Map<String, String> q, Answer answer) throws Exception {
		Account a = session(q.get("sessionKey"));
		json(ex, a == null ? o("resultCode", "-1", "errorMessage", "sessionKey invalid") : answer.of(a));
	}

	/** API host: the X-AUTH-TOKEN from member/auth decides the account; without one the answer is code 401. */
	private void api(Ex ex, Answer answer) throws Exception {
		Account a = authTokens.get(String.valueOf(ex.header("X-AUTH-TOKEN")));
		json(ex, a == null ? o("code", 401, "msg", "auth token invalid") : answer.of(a));
	}

	private Account session(String sk) {
		if (sk == null || sk.isEmpty() || "guest".equals(sk)) return guest;
		return sessions.get(sk);
	}

	// ------------------------------------------------------------------ login and packages

	private void loginPage(Ex ex, Map<String, String> q, boolean submit) throws Exception {
		String error = "";
		if (submit) {
			String finish = signIn(String.valueOf(q.get("account")), String.valueOf(q.get("password")));
			if (finish != null) {
				ex.set("Location", finish);
				send(ex, 302, "text/html", new byte[0]);
				return;
			}
			error = "<p>Wrong account or password.</p>";
		}
		String html = "<html><body><h1>Sign in</h1>" + error + "<form method=\"post\" action=\"/users/loginFromWeb/submit\">"
				+ "<input name=\"account\"><input name=\"password\" type=\"password\"><button type=\"submit\">Sign in</button></form></body></html>";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private void loginFinish(Ex ex, String code) throws Exception {
		Account a = code == null ? null : tickets.remove(code);
		if (a == null) {
			json(ex, o("resultCode", "1", "resultMsg", "login ticket invalid"));
			return;
		}
		String sk = token();
		sessions.put(sk, a);
		json(ex, accountLogin(a, o("resultCode", "0", "sessionKey", sk, "user_id", a.id(), "account", a.data.get("account"), "nickAccount", a.data.get("account"),
				"nickname", a.data.get("nickname"), "msisdn", "", "tpa", "", "email", a.data.get("account"), "tpa_id", 1, "email_status", 1,
				"serverTimestamp", String.valueOf(System.currentTimeMillis() / 1000), "is_clear_book", "0", "is_update_book40", "0",
				"is_423_contest", "0", "privacy_confirm", true, "is_chatbot_activate", flag(a, "is_chatbot_activate"), "is_bookclub_activate", flag(a, "is_bookclub_activate"), "firstLogin", "0")));
	}

	private void usersRent(Ex ex, String sk) throws Exception {
		Account a = session(sk);
		if (a == null) {
			send(ex, 403, "application/json", bytes(o("resultCode", "-1", "errorMessage", "sessionKey invalid")));
			return;
		}
		long now = System.currentTimeMillis() / 1000;
		JsonArray rows = new JsonArray();
		for (JsonObject p : a.packages) { // a lapsed plan is listed as no longer rented
			JsonObject row = p.deepCopy();
			if (Long.parseLong(p.get("lastdate_t").getAsString()) <= now) row.addProperty("type", "expired");
			rows.add(row);
		}
		json(ex, o("resultCode", "0", "msisdn", "", "packages", rows, "isRentHistory", !a.packages.isEmpty(), "days_show_new_book", 7,
				"last_time_bought_book", a.data.has("bought_at") ? a.data.get("bought_at").getAsString() : ""));
	}

	private static JsonObject packageRow(JsonObject p, String itemType, long start, long end) {
		return o("pkgid", p.get("pkgid"), "pkg_name", p.get("pkg_name"), "type", "rent", "item_type", itemType, "planid", p.get("planid"),
				"plan_name", p.get("plan_name"), "main_title", p.get("main_title"), "sub_title", p.get("sub_title"), "id", p.get("pkgid"),
				"startdate_t", String.valueOf(start), "enddate_t", String.valueOf(end), "lastdate_t", String.valueOf(end),
				"startdate", date(start), "enddate", date(end), "lastdate", date(end), "is_family", false, "family_id", "");
	}

	/** The book's packages, and those the catalogue recommends it in ("recommended") to an account that doesn't pay for them now (the guest's free package, a lapsed plan). */
	private static JsonArray packagesFor(Account a, JsonObject b) {
		JsonArray in = b.getAsJsonArray("packages").deepCopy();
		long now = System.currentTimeMillis() / 1000;
		for (JsonElement r : b.has("recommended") ? b.getAsJsonArray("recommended") : new JsonArray()) {
			boolean pays = false;
			for (JsonObject p : a.packages) pays |= r.equals(p.get("pkgid")) && "paid".equals(p.get("item_type").getAsString()) && Long.parseLong(p.get("enddate_t").getAsString()) > now;
			if (!pays) in.add(r);
		}
		return in;
	}

	private JsonObject pkgCategory(Account a) {
		JsonObject pkgs = new JsonObject();
		JsonObject userBook = new JsonObject();
		for (JsonObject b : books()) {
			JsonObject c = o("id", b.get("category"), "name", categoryName(b));
			for (JsonElement p : packagesFor(a, b)) {
				if (!pkgs.has(p.getAsString())) pkgs.add(p.getAsString(), new JsonObject());
				pkgs.getAsJsonObject(p.getAsString()).add(b.get("category").getAsString(), c);
			}
			if (a.owns(id(b))) userBook.add(b.get("category").getAsString(), c);
		}
		return o("resultCode", "0", "pkg", pkgs, "UserBook", userBook, "msisdn", "", "platform", "1");
	}

	// ------------------------------------------------------------------ books

	private List<JsonObject> books() {
		List<JsonObject> l = new ArrayList<>();
		for (JsonElement e : cat.getAsJsonArray("books")) l.add(e.getAsJsonObject());
		return l;
	}

	private JsonObject book(String bookId) {
		for (JsonObject b : books()) if (id(b).equals(bookId)) return b;
		return null;
	}

	private JsonObject pkg(String pkgid) {
		for (JsonElement e : cat.getAsJsonArray("packages")) if (e.getAsJsonObject().get("pkgid").getAsString().equals(pkgid)) return e.getAsJsonObject();
		throw new IllegalArgumentException("no package " + pkgid);
	}

	private String categoryName(JsonObject b) {
		for (JsonElement c : cat.getAsJsonArray("categories")) {
			if (c.getAsJsonObject().get("id").equals(b.get("category"))) return c.getAsJsonObject().get("name").getAsString();
		}
		return "";
	}

	private static final android.icu.text.Transliterator PINYIN = android.icu.text.Transliterator.getInstance("Han-Latin; Latin-ASCII");

	/** The toneless pinyin of a text, lower case, as the app's PinyinManager makes its search key. */
	private static synchronized String pinyin(JsonElement text) {
		return PINYIN.transliterate(text.getAsString()).toLowerCase(Locale.ROOT).trim();
	}

	/** serverBook as the account's lists give it: a book the account owns or rents is no trial, it reads the whole book. */
	private JsonObject serverBook(Account a, JsonObject b, boolean owned) {
		JsonObject s = serverBook(b, owned);
		if (a.owns(id(b)) || a.rents(b)) s.addProperty("book_isTrial", "0");
		return s;
	}

	/** A ServerBook entry; owned books carry no package data, so the app files them as bought (orderType 0). */
	private JsonObject serverBook(JsonObject b, boolean owned) {
		String cover = FEED + "/covers/" + id(b) + ".png";
		String released = b.get("released").getAsString();
		JsonObject s = o("bookdata_id", id(b), "book_id", id(b), "book_name", b.get("name"), "book_author", b.get("author"),
				"book_ISBN", b.get("isbn"), "book_isbn_name", b.get("name"), "book_cp", b.get("cp"), "book_price", "0",
				"book_isTrial", owned ? "0" : b.get("trial").getAsString(), "book_canPreview", b.get("trial"), "book_status", "1", "book_orderTime", date(b.get("released").getAsLong()), "book_orderTime_t", released,
				"book_releaseTime_t", released, "book_start_time", released, "book_end_time", OPEN_END, "book_cover", cover,
				"book_cover_large", cover, "book_cover_huge", cover, "book_cover_giant", cover, "book_category", b.get("category"),
				"book_category_name", categoryName(b), "format", b.get("format"), "allformat", b.get("format"), "book_version", "1",
				"filesize", String.valueOf(content(b, false).length), "ttsflag", "2", "desc", b.get("desc"),
				"modified_date_t", b.get("modified").getAsString(), "book_product_name_pinyin", pinyin(b.get("name")), "book_author_pinyin", pinyin(b.get("author")),
				"book_cp_pinyin", pinyin(b.get("cp")), "layer_1_seq", 0, "layer_2_seq", 0);
		s.addProperty("summary_flag", flag(b, "summary_flag"));
		s.addProperty("tts_audio_flag", flag(b, "tts_audio_flag"));
		if (owned) return s;
		JsonArray ex = new JsonArray(); // the app files a book as a package book only with both lists
		for (JsonElement p : b.getAsJsonArray("packages")) ex.add(o("id", p, "start_time", released, "end_time", OPEN_END));
		s.add("book_pkg_id", b.get("packages"));
		s.add("book_pkg_ex", ex);
		return s;
	}

	private JsonObject bookListV5(Account a, Map<String, String> q) {
		String pkg = q.getOrDefault("pkg", "books");
		String category = q.getOrDefault("category", "");
		List<String> ids = q.containsKey("bookid") ? List.of(q.get("bookid").split(",")) : null;
		long since = parseLong(q.get("lastUpdate"));
		JsonArray list = new JsonArray();
		for (JsonObject b : books()) {
			boolean owned = a.owns(id(b));
			if (ids != null ? !ids.contains(id(b))
					: q.containsKey("isbn") ? !b.get("isbn").getAsString().equals(q.get("isbn"))
					: "books".equals(pkg) ? !owned : !b.getAsJsonArray("packages").contains(new JsonPrimitive(pkg))) continue;
			if (ids == null && isCategory(category) && !category.equals(b.get("category").getAsString())) continue;
			if (since > 0 && a.modified(b) < since) continue; // also a change in the very second of the last list
			list.add(serverBook(a, b, owned && (ids != null || "books".equals(pkg))));
		}
		int page = Math.max(1, (int) parseLong(q.getOrDefault("startIndex", "1")));
		int max = Math.max(1, (int) parseLong(q.getOrDefault("maxResult", "10000")));
		JsonArray slice = new JsonArray();
		for (int i = (page - 1) * max; i < Math.min(list.size(), page * max); i++) slice.add(list.get(i));
		String pages = String.valueOf(Math.max(1, (list.size() + max - 1) / max));
		JsonArray cats = new JsonArray();
		cats.add(category);
		return o("resultCode", "0", "startIndex", String.valueOf(page), "maxResult", String.valueOf(max), "category", cats,
				"lastUpdate", String.valueOf(System.currentTimeMillis() / 1000), "pkg", pkg, "totalBook", String.valueOf(list.size()),
				"totalPage", pages, "default", o("totalBook", String.valueOf(list.size()), "totalPage", pages), "book_lists", slice,
				"msisdn", "", "platform", "1");
	}

	private boolean isCategory(String id) {
		for (JsonElement c : cat.getAsJsonArray("categories")) if (c.getAsJsonObject().get("id").getAsString().equals(id)) return true;
		return false;
	}

	/** books40/getBookRecommendKeyword: search's keyword cloud, the names of the catalogue's books, as many as amount asks (the app's URL names none: its 10). */
	private JsonObject keywords(String amount) {
		JsonArray names = new JsonArray();
		for (JsonObject b : books()) if (names.size() < parseLong(amount)) names.add(b.get("name"));
		return o("resultCode", "0", "books", names);
	}

	/** books40/lists: "default" holds the account's own books, "pkg" every package book; paged by startIndex/maxResult. */
	private JsonObject lists40(Account a, Map<String, String> q) {
		int page = Math.max(1, (int) parseLong(q.getOrDefault("startIndex", "1")));
		int max = Math.max(1, (int) parseLong(q.getOrDefault("maxResult", "10000")));
		List<JsonObject> own = new ArrayList<>();
		List<JsonObject> pkg = new ArrayList<>();
		for (JsonObject b : books()) {
			if (a.owns(id(b))) own.add(serverBook(b, true));
			pkg.add(serverBook(a, b, false));
		}
		return o("resultCode", "0", "msisdn", "", "lastModifiedTime", String.valueOf(System.currentTimeMillis() / 1000),
				"allResult", q.getOrDefault("allResult", "0"), "maxResult", String.valueOf(max), "startIndex", String.valueOf(page),
				"default", pageOf(own, page, max), "pkg", pageOf(pkg, page, max));
	}

	private static JsonObject pageOf(List<JsonObject> all, int page, int max) {
		JsonArray b = new JsonArray();
		for (int i = (page - 1) * max; i < Math.min(all.size(), page * max); i++) b.add(all.get(i));
		return o("totalPage", String.valueOf(Math.max(1, (all.size() + max - 1) / max)), "totalBook", String.valueOf(all.size()), "book", b);
	}

	private JsonObject bookInfo(String bookId, String chapter) {
		JsonObject b = book(bookId);
		if (b == null) return o("resultCode", "-2", "books", new JsonArray());
		JsonObject s = serverBook(b, true);
		JsonObject info = new JsonObject();
		for (String k : new String[]{"book_id", "bookdata_id", "book_name", "desc", "book_version", "book_author", "book_cp", "book_isbn_name",
				"format", "book_cover", "book_cover_large", "book_cover_huge", "book_cover_giant", "book_product_name_pinyin", "book_author_pinyin",
				"book_cp_pinyin", "modified_date_t"}) info.add(k, s.get(k));
		info.addProperty("ISBN", b.get("isbn").getAsString());
		info.addProperty("modified_date", date(b.get("modified").getAsLong()));
		info.addProperty("has_ar_images", "0");
		info.addProperty("summary_flag", String.valueOf(flag(b, "summary_flag")));
		info.addProperty("tts_audio_flag", String.valueOf(flag(b, "tts_audio_flag")));
		JsonArray chapters = new JsonArray();
		JsonArray mask = new JsonArray();
		int n = 0, page = 0;
		for (JsonElement e : b.getAsJsonArray("chapters")) {
			JsonObject c = e.getAsJsonObject();
			String order = String.valueOf(++n);
			List<String> in = new ArrayList<>(); // the book's pages that lie in the chapter
			for (String t : pageTexts(c)) in.add(String.valueOf(++page));
			chapters.add(o("serial_no", order, "chapter_name", c.get("name"), "chapter_page_in_chapter", String.join(",", in), "chapter_order", order,
					"chpater_modified_date", date(b.get("modified").getAsLong()), "chapter_modified_date_t", b.get("modified").getAsString(),
					"trial_chapter", c.get("trial"), "trial_pages", "1".equals(c.get("trial").getAsString()) ? "1" : "0",
					"pdfImg", "0".equals(chapter) ? "" : FEED + "/covers/" + bookId + ".png"));
			mask.add(o("chapter_order", order, "available_time_t", b.get("released").getAsString()));
		}
		info.add("book_chapter", chapters);
		info.add("chapter_mask", mask);
		JsonArray list = new JsonArray();
		list.add(info);
		return o("resultCode", "0", "books", list);
	}

	private JsonObject suggestBooks(Account a) {
		JsonArray l = new JsonArray();
		for (JsonObject b : books()) {
			if (a.owns(id(b)) || a.rents(b)) continue;
			JsonObject s = serverBook(b, false);
			s.remove("book_pkg_id");
			s.remove("book_pkg_ex");
			s.addProperty("book_isTrial", Integer.parseInt(b.get("trial").getAsString()));
			s.add("book_pkg", o("id", b.getAsJsonArray("packages").get(0), "start_time", s.get("book_start_time"), "end_time", OPEN_END));
			l.add(s);
		}
		return o("resultCode", "0", "data", o("starIndex", 1, "maxResult", l.size(), "totalBook", l.size(), "totalPage", 1, "platform", 1, "books", l));
	}

	/** feedapi/books/buy/recommend: the catalogue books the account has not bought, for all devices (device "0"). */
	private JsonObject buyRecommend(Account a) {
		JsonArray l = new JsonArray();
		for (JsonObject b : books()) {
			if (a.owns(id(b))) continue;
			l.add(o("id", id(b), "book_id", id(b), "book_name", b.get("name"), "book_author", b.get("author"),
					"pc_link", "https://www.bookshop.example/book/" + id(b), "platform", "1", "start_time", b.get("released").getAsString(),
					"end_time", OPEN_END, "book_cover_large", FEED + "/covers/" + id(b) + ".png", "device", "0", "active", "1"));
		}
		return o("resultCode", "0", "data", l);
	}

	/** months50/recommendBook: the trial books of the asked package, as the account sees its packages (packagesFor); "1" when it has none. */
	private JsonObject recommendBooks(Account a, String pkgid) {
		JsonArray l = new JsonArray();
		for (JsonObject b : books()) {
			JsonArray in = packagesFor(a, b);
			if (!"1".equals(b.get("trial").getAsString()) || !in.contains(new JsonPrimitive(String.valueOf(pkgid)))) continue;
			b = b.deepCopy();
			b.add("packages", in); // filed under the packages it is recommended in too
			JsonArray info = new JsonArray(), pages = new JsonArray();
			info.add(serverBook(b, false));
			int first = pageTexts(b.getAsJsonArray("chapters").get(0).getAsJsonObject()).size(); // a PDF's trial pages: those of the chapter named, by which its reader ends the trial
			for (int page = 1; page <= first; page++) pages.add(String.valueOf(page));
			l.add(o("bookId", id(b), "bookName", b.get("name"), "author", b.get("author"), "pic", FEED + "/covers/" + id(b) + ".png",
					"startTime", b.get("released").getAsString(), "endTime", OPEN_END, "picWidth", "120", "picHeight", "160",
					"color", b.get("color"), "chapter", "1", "page", "5".equals(b.get("format").getAsString()) ? pages : null, "pkgId", b.get("packages"), "bookInfo", info));
		}
		return o("resultCode", l.size() == 0 ? "1" : "0", "books", l);
	}

	private JsonObject search(Account a, String keyword) {
		String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
		JsonArray user = new JsonArray(), rent = new JsonArray(), single = new JsonArray();
		for (JsonObject b : books()) {
			String text = (b.get("name") + " " + b.get("author") + " " + b.get("cp") + " " + b.get("isbn")).toLowerCase(Locale.ROOT);
			if (k.isEmpty() || !text.contains(k)) continue;
			JsonObject r = o("book_id", id(b), "book_name", b.get("name"), "book_author", b.get("author"), "cp", b.get("cp"),
					"format", b.get("format"), "store_page", "https://www.bookshop.example/book/" + id(b), "cover_path", FEED + "/covers/" + id(b) + ".png");
			(a.owns(id(b)) ? user : a.rents(b) ? rent : single).add(r);
		}
		if (user.size() + rent.size() + single.size() == 0) return o("code", 404, "msg", "no result");
		return o("code", 200, "msg", "ok", "data", o("user_books", user, "rent_books", rent, "single_books", single));
	}

	private JsonObject home(Account a) {
		List<JsonObject> all = books();
		all.sort((x, y) -> Long.compare(y.get("released").getAsLong(), x.get("released").getAsLong()));
		JsonArray newest = new JsonArray(), popular = new JsonArray(), similar = new JsonArray(), banner = new JsonArray();
		for (JsonObject b : all) {
			JsonObject s = serverBook(a, b, a.owns(id(b)));
			newest.add(s);
			if ("1".equals(b.get("trial").getAsString())) popular.add(s);
			for (JsonObject own : all) if (a.owns(id(own)) && own != b && own.get("category").equals(b.get("category"))) similar.add(s);
		}
		for (JsonElement p : cat.getAsJsonArray("packages")) {
			JsonObject pk = p.getAsJsonObject();
			banner.add(o("id", pk.get("pkgid"), "url", "https://www.bookshop.example/package/" + pk.get("pkgid").getAsString(),
					"title", pk.get("main_title"), "device", "all", "image", FEED + "/covers/" + pk.get("pkgid").getAsString() + ".png"));
		}
		JsonArray optional = new JsonArray();
		int priority = 0;
		for (JsonElement c : cat.getAsJsonArray("categories")) {
			JsonArray cb = new JsonArray(), ca = new JsonArray();
			for (JsonObject b : all) if (b.get("category").equals(c.getAsJsonObject().get("id"))) cb.add(serverBook(a, b, a.owns(id(b))));
			optional.add(o("cat_id", c.getAsJsonObject().get("id"), "name", c.getAsJsonObject().get("name"), "priority", String.valueOf(++priority),
					"data", o("books", cb, "audios", ca, "omias", new JsonArray())));
		}
		return o("code", 200, "msg", "ok", "data", o("banner", banner, "new_release", o("books", newest, "audios", audios(null, 0), "omias", new JsonArray()),
				"popular", o("books", popular, "audios", new JsonArray(), "omias", new JsonArray()),
				"similar_titles", o("books", similar, "audios", new JsonArray(), "omias", new JsonArray()), "optional_categories", optional));
	}

	// ------------------------------------------------------------------ download

	/**
	 * The book's zip, or {"resultCode":"1"} (application/json) when the account may not have it: not bought, no live
	 * rented package holding it, and no trial asked for a trial book. An unknown session key answers "-1". A chapter
	 * that the catalogue lists as an article comes alone, also to an account renting one of the article's packages.
	 */
	private void download(Ex ex, Map<String, String> q, String bookId) throws Exception {
		Account a = session(q.get("sessionKey"));
		JsonObject b = book(bookId);
		boolean trial = "1".equals(q.get("isTrial"));
		JsonObject article = article(bookId, q.get("chapterId"));
		boolean asArticle = a != null && article != null && !trial && (a.owns(bookId) || a.rents(b) || a.rents(article));
		String refusal = a == null ? "-1" : b == null ? "-2"
				: trial ? ("1".equals(b.get("trial").getAsString()) ? null : "1")
				: (a.owns(bookId) || a.rents(b) || asArticle) ? null : "1";
		if (refusal != null) {
			send(ex, 200, "application/json", bytes(o("resultCode", refusal, "errorMessage", "1".equals(refusal) ? "not ordered" : "refused")));
			return;
		}
		if (refusals.remove(bookId)) {
			send(ex, 503, "application/json", bytes(o("resultCode", "999", "errorMessage", "busy")));
			return;
		}
		CountDownLatch hold = holds.get(bookId);
		if (hold != null) hold.await();
		if (!trial && !asArticle) a.downloads.put(bookId, System.currentTimeMillis() / 1000);
		byte[] zip = content(b, trial, asArticle ? article.get("chapter").getAsInt() : 0);
		String range = ex.header("Range");
		int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
		if (from > 0 && from < zip.length) {
			ex.set("Content-Range", "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
			byte[] rest = new byte[zip.length - from];
			System.arraycopy(zip, from, rest, 0, rest.length);
			send(ex, 206, "application/zip", rest);
		} else {
			send(ex, 200, "application/zip", zip);
		}
	}

	private byte[] content(JsonObject b, boolean trial) {
		return content(b, trial, 0);
	}

	/** The download zip: an EPUB's own tree for EPUB formats (format 6 a fixed-layout EPUB 3, a page per chapter), {bookId}.pdf for PDF formats (a page per chapter's page); a trial keeps only trial chapters' text; only > 0 keeps that chapter alone. */
	private byte[] content(JsonObject b, boolean trial, int only) {
		List<String[]> chapters = new ArrayList<>();
		int order = 0;
		for (JsonElement e : b.getAsJsonArray("chapters")) {
			JsonObject c = e.getAsJsonObject();
			if (only > 0 && ++order != only) continue;
			boolean in = !trial || "1".equals(c.get("trial").getAsString());
			for (String t : pageTexts(c)) chapters.add(new String[]{c.get("name").getAsString(), in ? t : "This chapter is not part of the trial."});
		}
		Map<String, byte[]> files = new LinkedHashMap<>();
		if ("5".equals(b.get("format").getAsString()) || "2".equals(b.get("format").getAsString()) || "3".equals(b.get("format").getAsString())) {
			files.put(id(b) + ".pdf", pdf(chapters));
		} else {
			String title = esc(b.get("name").getAsString());
			boolean fixed = "6".equals(b.get("format").getAsString());
			StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder(), toc = new StringBuilder();
			files.put("mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII));
			files.put("META-INF/container.xml", ("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>").getBytes(StandardCharsets.UTF_8));
			for (int i = 0; i < chapters.size(); i++) {
				String n = "ch" + (i + 1), name = esc(chapters.get(i)[0]);
				files.put("OEBPS/" + n + ".xhtml", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + name
						+ "</title>" + (fixed ? "<meta name=\"viewport\" content=\"width=600, height=800\"/>" : "") + "</head><body><h2>" + name + "</h2><p>" + esc(chapters.get(i)[1]) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
				manifest.append("<item id=\"").append(n).append("\" href=\"").append(n).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
				spine.append("<itemref idref=\"").append(n).append("\"/>");
				nav.append("<navPoint id=\"").append(n).append("\" playOrder=\"").append(i + 1).append("\"><navLabel><text>").append(name)
						.append("</text></navLabel><content src=\"").append(n).append(".xhtml\"/></navPoint>");
				toc.append("<li><a href=\"").append(n).append(".xhtml\">").append(name).append("</a></li>");
			}
			files.put("OEBPS/content.opf", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"" + (fixed ? "3.0" : "2.0") + "\" unique-identifier=\"id\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>" + esc(b.get("author").getAsString())
					+ "</dc:creator><dc:identifier id=\"id\">" + b.get("isbn").getAsString() + "</dc:identifier><dc:language>en</dc:language>"
					+ (fixed ? "<meta property=\"rendition:layout\">pre-paginated</meta>" : "") + "</metadata><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
					+ (fixed ? "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>" : "") + manifest + "</manifest>"
					+ "<spine toc=\"ncx\"" + (fixed ? " page-progression-direction=\"ltr\"" : "") + ">" + spine + "</spine></package>").getBytes(StandardCharsets.UTF_8));
			files.put("OEBPS/toc.ncx", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
					+ "<head><meta name=\"dtb:uid\" content=\"" + b.get("isbn").getAsString() + "\"/></head><docTitle><text>" + title + "</text></docTitle><navMap>"
					+ nav + "</navMap></ncx>").getBytes(StandardCharsets.UTF_8));
			if (fixed) files.put("OEBPS/nav.xhtml", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">"
					+ "<head><title>" + title + "</title></head><body><nav epub:type=\"toc\"><ol>" + toc + "</ol></nav></body></html>").getBytes(StandardCharsets.UTF_8));
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(out)) {
				for (Map.Entry<String, byte[]> f : files.entrySet()) {
					ZipEntry e = new ZipEntry(f.getKey());
					if (f.getKey().equals("mimetype")) {
						CRC32 crc = new CRC32();
						crc.update(f.getValue());
						e.setMethod(ZipEntry.STORED);
						e.setSize(f.getValue().length);
						e.setCrc(crc.getValue());
					}
					zip.putNextEntry(e);
					zip.write(f.getValue());
					zip.closeEntry();
				}
			}
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A chapter's page texts: its pages (a PDF's chapter may have several), or its text as its one page. */
	private static List<String> pageTexts(JsonObject c) {
		List<String> l = new ArrayList<>();
		if (!c.has("pages")) l.add(c.get("text").getAsString());
		else for (JsonElement e : c.getAsJsonArray("pages")) l.add(e.getAsString());
		return l;
	}

	/** A plain PDF with one page per chapter's page (its chapter's title and its text in Helvetica). */
	private static byte[] pdf(List<String[]> chapters) {
		List<String> objs = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		objs.add("<< /Type /Catalog /Pages 2 0 R >>");
		objs.add(null);
		objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		for (String[] c : chapters) {
			String stream = "BT /F1 18 Tf 40 780 Td (" + pdfEsc(c[0]) + ") Tj /F1 12 Tf 0 -30 Td (" + pdfEsc(c[1]) + ") Tj ET";
			int page = objs.size() + 1;
			objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (page + 1) + " 0 R >>");
			objs.add("<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream");
			kids.append(page).append(" 0 R ");
		}
		objs.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + chapters.size() + " >>");
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < objs.size(); i++) {
			offsets.add(pdf.length());
			pdf.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets) pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", off));
		pdf.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private void userDownloads(Ex ex, String sk) throws Exception {
		Account a = session(sk);
		JsonArray l = new JsonArray();
		if (a != null) {
			for (Map.Entry<String, Long> d : a.downloads.entrySet()) {
				JsonObject b = book(d.getKey());
				l.add(o("book_id", id(b), "ISBN", b.get("isbn"), "book_name", b.get("name"), "book_author", b.get("author"), "book_cp", b.get("cp"),
						"book_category", b.get("category"), "book_category_name", categoryName(b), "book_cover_huge", FEED + "/covers/" + id(b) + ".png",
						"book_cover_larage", FEED + "/covers/" + id(b) + ".png", "format", b.get("format"), "desc", b.get("desc"),
						"downloadtime", String.valueOf(d.getValue()), "fix_category", b.get("category"), "fix_category_name", categoryName(b)));
			}
		}
		json(ex, o("books", l));
	}

	// ------------------------------------------------------------------ audio

	private JsonArray audios(String categories, long since) {
		JsonArray l = new JsonArray();
		for (JsonElement e : cat.getAsJsonArray("audios")) {
			JsonObject a = e.getAsJsonObject();
			if (categories != null && !List.of(categories.split(",")).contains(a.get("cat_id").getAsString())) continue;
			if (a.get("released").getAsLong() <= since) continue;
			l.add(o("product_id", a.get("product_id"), "product_name", a.get("product_name"), "cover_path", FEED + "/covers/" + a.get("product_id").getAsString() + ".png",
					"cat_id", a.get("cat_id"), "author", a.get("author"), "author_ori", a.get("author"), "cp", a.get("cp"), "cp_ori", a.get("cp"),
					"desc", a.get("desc"), "online_date", a.get("released"), "offline_date", Long.parseLong(OPEN_END), "released", a.get("released"),
					"layer_1_seq", 0, "layer_2_seq", 0));
		}
		return l;
	}

	private JsonObject audio(String what, Map<String, String> q) {
		switch (what) {
			case "pkgCategory": {
				JsonObject cats = new JsonObject();
				for (JsonElement c : cat.getAsJsonArray("audioCategories")) cats.add(c.getAsJsonObject().get("id").getAsString(), c);
				JsonObject pkg = new JsonObject();
				pkg.add(cat.get("audioPackage").getAsString(), cats);
				return o("code", 200, "data", o("pkg", pkg));
			}
			case "audioList":
				return o("code", 200, "data", o("audios", audios(q.get("category"), parseLong(q.get("lastUpdate")))));
			case "audioInfo": {
				JsonArray l = new JsonArray();
				for (JsonElement e : audios(null, 0)) {
					JsonObject a = e.getAsJsonObject();
					if (!a.get("product_id").getAsString().equals(q.get("audio_id"))) continue;
					a.add("audio_tracks", tracks(a.get("product_id").getAsString()));
					l.add(a);
				}
				return o("code", l.size() == 0 ? 404 : 200, "data", o("audios", l));
			}
			case "getListenBooksList": {
				JsonObject d = o("newest", new JsonArray(), "commute", new JsonArray(), "bedtime", new JsonArray());
				JsonArray all = audios(null, 0);
				for (int i = 0; i < all.size(); i++) {
					String list = cat.getAsJsonArray("audios").get(i).getAsJsonObject().get("list").getAsString();
					d.getAsJsonArray(list).add(all.get(i));
				}
				return o("code", 200, "msg", "ok", "data", d);
			}
			default:
				return o("code", 404, "msg", "not served");
		}
	}

	private JsonArray tracks(String productId) {
		JsonArray l = new JsonArray();
		for (JsonElement e : cat.getAsJsonArray("audios")) {
			if (!e.getAsJsonObject().get("product_id").getAsString().equals(productId)) continue;
			int p = 0;
			for (JsonElement t : e.getAsJsonObject().getAsJsonArray("tracks")) {
				JsonObject tr = t.getAsJsonObject();
				l.add(o("id", tr.get("id"), "priority", ++p, "name", tr.get("name"), "content", tr.get("text"),
						"url", API + "/audio-stream/" + productId + "/" + tr.get("id").getAsString() + ".m3u8",
						"file_length", tr.get("seconds").getAsString()));
			}
		}
		return l;
	}

	/** HLS for a track: the playlist names one MP3 segment of silent frames as long as the catalogue says. */
	private void audioStream(Ex ex, String productId, String file) throws Exception {
		String trackId = file.replaceAll("\\..*$", "");
		for (JsonElement t : tracks(productId)) {
			if (!t.getAsJsonObject().get("id").getAsString().equals(trackId)) continue;
			int seconds = 0;
			for (JsonElement e : cat.getAsJsonArray("audios")) {
				for (JsonElement tr : e.getAsJsonObject().getAsJsonArray("tracks")) {
					if (tr.getAsJsonObject().get("id").getAsString().equals(trackId)) seconds = tr.getAsJsonObject().get("seconds").getAsInt();
				}
			}
			if (file.endsWith(".m3u8")) {
				String m3u8 = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + seconds + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:" + seconds + ".0,\n"
						+ trackId + ".mp3\n#EXT-X-ENDLIST\n";
				send(ex, 200, "application/vnd.apple.mpegurl", m3u8.getBytes(StandardCharsets.US_ASCII));
			} else {
				send(ex, 200, "audio/mpeg", silentMp3(seconds));
			}
			return;
		}
		send(ex, 404, "text/plain", "no such track".getBytes(StandardCharsets.US_ASCII));
	}

	/** MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz, all side info zero (silence); 417 bytes per 1152 samples. */
	private static byte[] silentMp3(int seconds) {
		int frames = (int) Math.ceil(seconds * 44100 / 1152.0);
		byte[] out = new byte[frames * 417];
		for (int i = 0; i < frames; i++) {
			out[i * 417] = (byte) 0xFF;
			out[i * 417 + 1] = (byte) 0xFB;
			out[i * 417 + 2] = (byte) 0x90;
			out[i * 417 + 3] = (byte) 0x44;
		}
		return out;
	}

	// ------------------------------------------------------------------ blog and articles

	private JsonArray posts(String categoryId, String exceptPostId) {
		JsonArray l = new JsonArray();
		for (JsonElement e : cat.getAsJsonArray("posts")) {
			JsonObject p = e.getAsJsonObject();
			if (categoryId != null && !p.get("category_id").getAsString().equals(categoryId)) continue;
			if (exceptPostId != null && p.get("id").getAsString().equals(exceptPostId)) continue;
			l.add(o("id", exceptPostId != null ? (Object) p.get("id").getAsInt() : p.get("id"), "post_title", p.get("post_title"),
					"post_excerpt", p.get("post_excerpt"), "pic", FEED + "/covers/" + p.get("id").getAsString() + ".png",
					"guid", "https://app.blog.bookapp.example/?p=" + p.get("id").getAsString(), "book_id", p.get("book_id")));
		}
		return l;
	}

	private void blogPage(Ex ex, String postId) throws Exception {
		for (JsonElement e : cat.getAsJsonArray("posts")) {
			JsonObject p = e.getAsJsonObject();
			if (!p.get("id").getAsString().equals(postId)) continue;
			String html = "<html><head><title>" + esc(p.get("post_title").getAsString()) + "</title></head><body><h1>" + esc(p.get("post_title").getAsString())
					+ "</h1><p>" + esc(p.get("body").getAsString()) + "</p></body></html>";
			send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 404, "text/html", "<html><body>No such post.</body></html>".getBytes(StandardCharsets.UTF_8));
	}

	/** OMIA event articles, made from the blog posts; paid readers (header order: true) are not offered the free flag. */
	private void omia(Ex ex) throws Exception {
		JsonArray l = new JsonArray();
		int i = 0;
		for (JsonElement e : posts(null, null)) {
			JsonObject p = e.getAsJsonObject();
			l.add(o("project_title", "Blog", "project_and_article_title", p.get("post_title"), "author_name", "", "author_title", "",
					"author_name_and_title", "", "article_title", p.get("post_title"), "image_url", p.get("pic"), "index", String.valueOf(++i),
					"book_id", p.get("book_id"), "url", p.get("guid"), "project_tag_title", "", "article_id", p.get("id"), "project_tag_id", "",
					"mission", "", "layer_1_seq", 0, "layer_2_seq", 0));
		}
		boolean paid = "true".equals(ex.header("order"));
		json(ex, o("code", "200", "resultCode", 0, "msg", "ok", "data", o("is_free", !paid, "new_list", o("count", l.size(), "data", l),
				"rand_list", o("count", l.size(), "data", l))));
	}

	// ------------------------------------------------------------------ missions

	private void member(Ex ex, String[] seg, boolean post, Map<String, String> q) throws Exception {
		switch (seg[1]) {
			case "auth": {
				Account a = session(seg.length > 2 ? seg[2] : null);
				if (a == null) {
					send(ex, 401, "application/json", bytes(o("code", 401, "msg", "sessionKey invalid")));
					return;
				}
				String csrf = token(), auth = token();
				authTokens.put(auth, a);
				ex.add("Set-Cookie", "XSRF-TOKEN=" + csrf + "; Path=/");
				ex.add("Set-Cookie", "hami_missions=" + token() + "; Path=/; HttpOnly");
				json(ex, o("_token", csrf, "auth_token", auth));
				return;
			}
			case "logout": {
				Account a = authTokens.remove(String.valueOf(ex.header("X-AUTH-TOKEN")));
				json(ex, o("status", a != null));
				return;
			}
			case "pointsAccount":
				api(ex, a -> o("code", 200, "msg", "ok", "data", o("member_id", a.id(), "nickAccount", a.data.get("nickname"),
						"updated_at", date(System.currentTimeMillis() / 1000), "points",
						list(o("type", 1, "settlement", points(a), "expiration_date", Long.parseLong(OPEN_END), "expiring_points", 0)))));
				return;
			case "SignIns":
				api(ex, a -> {
					String id = seg.length > 2 ? seg[2] : "", now = date(System.currentTimeMillis() / 1000);
					if (post && signedIn(a, id, now.substring(0, 10))) return o("code", 409, "msg", "already signed in today"); // one sign-in a day
					if (post && !id.isEmpty()) a.signIns.add(new String[] {id, now});
					JsonArray l = new JsonArray();
					for (String[] d : a.signIns) if (d[0].equals(id)) l.add(o("created_at", d[1]));
					return o("code", 200, "msg", "ok", "data", l);
				});
				return;
			case "Records":
				api(ex, a -> {
					JsonArray l = new JsonArray(); // points: every change of points; experience: the point exchanges; coupon: those that give a serial number
					if ("points".equals(seg[2])) {
						for (String[] d : a.signIns) l.add(o("item_name", "Sign in", "created_at", d[1], "points", signInPoints()));
					}
					for (JsonObject x : a.exchanges) {
						if (!"coupon".equals(seg[2]) || x.has("serial_no")) l.add(o("item_name", x.get("main_title"), "created_at", x.get("created_at"), "points", -x.get("point").getAsInt()));
					}
					return o("code", 200, "msg", "ok", "data", l);
				});
				return;
			case "privacyConfirmation":
				json(ex, o("code", session(q.get("sessionKey")) == null ? "-1" : "200"));
				return;
			case "getOTP":
				api(ex, a -> o("code", 200, "data", o("OTP", String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000)))));
				return;
			default:
				send(ex, 404, "application/json", bytes(o("code", 404, "msg", "not served")));
		}
	}

	/** Whether the account signed in to the mission on the day (yyyy-MM-dd). */
	private static boolean signedIn(Account a, String missionId, String day) {
		for (String[] d : a.signIns) if (d[0].equals(missionId) && d[1].startsWith(day)) return true;
		return false;
	}

	private int signInPoints() {
		return cat.getAsJsonArray("missions").get(0).getAsJsonObject().get("points").getAsInt();
	}

	private int points(Account a) {
		int p = a.signIns.size() * signInPoints();
		for (JsonObject x : a.exchanges) p -= x.get("point").getAsInt();
		return p;
	}

	private JsonObject missionData(Account a, JsonObject m) {
		boolean done = "1".equals(m.get("type").getAsString()) && signedIn(a, m.get("mission_id").getAsString(), date(System.currentTimeMillis() / 1000).substring(0, 10));
		return o("mission_id", m.get("mission_id"), "name", m.get("name"), "title", m.get("title"), "start_time", m.get("start_time"),
				"end_time", m.get("end_time"), "image_type", 1, "image_pointer", "/covers/" + m.get("mission_id").getAsString() + ".png",
				"mission_group_id", 1, "status", done ? 1 : 0, "statusMsg", done ? "done" : "open");
	}

	private JsonObject missions(Account a) {
		JsonArray main = new JsonArray();
		int priority = 0;
		for (JsonElement e : cat.getAsJsonArray("missions")) {
			JsonObject m = e.getAsJsonObject();
			JsonObject d = missionData(a, m);
			d.add("type", m.get("type"));
			d.addProperty("priority", ++priority);
			d.add("awards", list(o("type", 1, "limitation", 1, "type_name", "points", "points", m.get("points"))));
			main.add(d);
		}
		return o("code", 200, "msg", "ok", "data", o("main", main, "calculating", new JsonArray()));
	}

	private JsonObject missionContent(Account a, String id) {
		for (JsonElement e : cat.getAsJsonArray("missions")) {
			JsonObject m = e.getAsJsonObject();
			if (!m.get("mission_id").getAsString().equals(id)) continue;
			JsonObject d = missionData(a, m);
			d.addProperty("type", m.get("type").getAsInt());
			d.addProperty("type_name", m.get("name").getAsString());
			d.addProperty("book_list_flag", 0);
			d.add("content", o("description", m.get("description"), "activity_url", "", "button_label", m.get("title"), "button_action", "", "reply_status", "0"));
			d.add("conditions", new JsonArray());
			return o("code", 200, "msg", "ok", "data", d);
		}
		return o("code", 404, "msg", "no such mission");
	}

	private JsonObject awards(Account a) {
		JsonArray l = new JsonArray();
		for (JsonElement e : cat.getAsJsonArray("awards")) {
			JsonObject w = e.getAsJsonObject();
			l.add(o("id", w.get("id"), "name", w.get("name"), "title", w.get("title"), "image_type", 1, "image_pointer", "/covers/" + w.get("id").getAsString() + ".png",
					"expiration", w.get("expiration"), "resources", list(o("type", "1", "limitation", "1", "type_name", "badge", "points", w.get("points"),
							"reply_status", a.signIns.isEmpty() ? "0" : "1", "data_reply", ""))));
		}
		return o("code", 200, "msg", "ok", "data", l);
	}

	private JsonObject awardContent(String id) {
		for (JsonElement e : cat.getAsJsonArray("awards")) {
			JsonObject w = e.getAsJsonObject();
			if (!w.get("id").getAsString().equals(id)) continue;
			return o("code", 200, "msg", "ok", "data", o("id", w.get("id"), "name", w.get("name"), "title", w.get("title"), "image_type", 1,
					"image_pointer", "/covers/" + id + ".png", "expiration", w.get("expiration"),
					"info", o("description", w.get("description"), "notice", "", "action_type", 0, "action_pointer", "", "figure_label", "",
							"slogan", "", "name", w.get("name"), "button_label", ""),
					"resources", list(o("type", "1", "serial_no", id, "limitation", "1", "type_name", "badge", "data_reply", "", "reply_status", "0", "points", w.get("points")))));
		}
		return o("code", 404, "msg", "no such award");
	}

	/** pointExchangeMonth/doChange: 200 and the package for the exchange's days when the points cover it, else 201. */
	private JsonObject exchange(Account a, String pointId) {
		for (JsonElement e : cat.getAsJsonArray("exchanges")) {
			JsonObject x = e.getAsJsonObject();
			if (!x.get("point_id").getAsString().equals(pointId)) continue;
			if (a == guest || points(a) < x.get("point").getAsInt()) return o("code", 201, "msg", "not enough points");
			long now = System.currentTimeMillis() / 1000;
			JsonObject done = x.deepCopy();
			done.addProperty("created_at", date(now));
			a.exchanges.add(done);
			a.add(packageRow(pkg(x.get("pkg_id").getAsString()), "exchange", now, now + x.get("days").getAsLong() * 86400L));
			return o("code", 200, "msg", "ok");
		}
		return o("code", 202, "msg", "no such exchange");
	}

	// ------------------------------------------------------------------ accounts: packages, experience login, OTP, IAP, follows, messages, family, notes

	/** The account's own packages in the catalogue, current from the stand-in's start for the package's days; a family account's rows name its family. */
	private void accountPackages(Account a) {
		if (!a.data.has("packages")) return;
		long now = System.currentTimeMillis() / 1000;
		for (JsonElement e : a.data.getAsJsonArray("packages")) {
			JsonObject p = pkg(e.getAsJsonObject().get("pkgid").getAsString());
			long span = p.get("days").getAsLong() * 86400L, start = now - (e.getAsJsonObject().has("lapsed_days") ? span + e.getAsJsonObject().get("lapsed_days").getAsLong() * 86400L : 0); // a plan that ended that many days ago
			JsonObject row = packageRow(p, e.getAsJsonObject().get("item_type").getAsString(), start, start + span);
			if (a.data.has("family_id")) {
				row.addProperty("is_family", true);
				row.addProperty("family_id", a.data.get("family_id").getAsString());
			}
			a.add(row);
		}
	}

	/** What a login answer tells of the account: its kind (tpa_id 6: an experience account, with its deadline and branch), sub-number, privacy confirmation. */
	private JsonObject accountLogin(Account a, JsonObject r) {
		int tpa = a.data.has("tpa_id") ? a.data.get("tpa_id").getAsInt() : 1;
		r.addProperty("tpa_id", tpa);
		r.addProperty("subno", a.data.has("subno") ? a.data.get("subno").getAsString() : "N");
		r.addProperty("chtsn", "");
		r.addProperty("privacy_confirm", !a.data.has("privacy_confirm") || a.data.get("privacy_confirm").getAsBoolean());
		if (tpa == 6) {
			r.addProperty("expires", String.valueOf(System.currentTimeMillis() / 1000 + a.data.get("experience_minutes").getAsLong() * 60));
			for (String k : new String[]{"branch_id", "run_id", "use_type", "company_id", "unit_code"}) r.add(k, a.data.get(k));
		}
		return r;
	}

	/** AR/CompanyArDatas: the AR bookcase and AR book list (book ids, comma-separated) of the catalogue branch the account belongs to; resultCode 1 for any other branch. */
	private JsonObject companyArData(Account a, String branchId) {
		for (JsonElement e : cat.getAsJsonArray("branches")) {
			JsonObject b = e.getAsJsonObject();
			if (!b.get("branch_id").getAsString().equals(branchId) || !b.get("branch_id").equals(a.data.get("branch_id"))) continue;
			List<String> books = new ArrayList<>();
			for (JsonElement id : b.getAsJsonArray("ar_books")) books.add(id.getAsString());
			return o("resultCode", 0, "msg", "ok", "ar_bookcase_android", b.get("ar_bookcase_android"), "ar_bookcase_ios", b.get("ar_bookcase_ios"),
					"booklist", String.join(",", books));
		}
		return o("resultCode", 1, "msg", "no AR data for this branch");
	}

	/**
	 * The experience (B2C) login pages: QrCodeLogin and the other entries show a form for the account and the OTP a
	 * partner issued; LoginFromTPU/loginOTP checks them and sends the WebView on to TPULoginFinish (resultCode 3: OTP refused).
	 */
	private void b2c(Ex ex, String path, Map<String, String> q) throws Exception {
		if (path.startsWith("B2C/LoginFromTPU/loginOTP")) {
			String user = q.getOrDefault("username", "");
			Account a = null;
			for (Account x : accounts.values()) {
				if (x.data.has("otp") && x.data.get("otp").getAsString().equals(q.get("otp")) && x.data.get("account").getAsString().equals(user)) a = x;
			}
			String code = "";
			if (a != null) {
				code = token();
				tickets.put(code, a);
			}
			ex.set("Location", API + "/TPULoginFinish?resultCode=" + (a != null ? "0" : "3") + "&username=" + java.net.URLEncoder.encode(user, "UTF-8") + "&code=" + code);
			send(ex, 302, "text/html", new byte[0]);
			return;
		}
		String html = "<html><body><h1>Experience sign in</h1><form method=\"get\" action=\"/B2C/LoginFromTPU/loginOTP\">"
				+ "<input name=\"username\"><input name=\"otp\"><button type=\"submit\">Sign in</button></form></body></html>";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** users/sessionKey2OTP: a one-time password for the session's account (the web store signs in with it); a guest has none. */
	private void sessionKey2Otp(Ex ex, String sk) throws Exception {
		Account a = session(sk);
		if (a == null || a == guest) {
			json(ex, o("resultCode", "-1", "errorMessage", "sessionKey invalid"));
			return;
		}
		json(ex, o("resultCode", "0", "OTP", String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000))));
	}

	/** iap: the plans of the catalogue's "iap" list; iap/receipt keeps the receipt for the session's account and grants nothing (billing answers unpaid). */
	private void iap(Ex ex, String[] seg, Map<String, String> q) throws Exception {
		if (seg.length == 1) {
			JsonArray charges = new JsonArray();
			JsonArray packages = new JsonArray();
			for (JsonElement e : cat.getAsJsonArray("iap")) {
				JsonObject i = e.getAsJsonObject();
				JsonObject p = pkg(i.get("package").getAsString());
				charges.add(o("id", i.get("id"), "iap_item_id", i.get("iap_item_id"), "name", p.get("main_title"), "subtitle", p.get("sub_title"),
						"pkg_id", i.get("store_pkg_id"), "iap_pkg_id", p.get("pkgid"), "price", i.get("price"), "type", i.get("type"), "currency_code", i.get("currency_code")));
				if (!packages.contains(o("id", p.get("pkgid")))) packages.add(o("id", p.get("pkgid")));
			}
			json(ex, o("resultCode", "0", "data", o("charges", charges, "packages", packages)));
			return;
		}
		Account a = session(q.get("sessionKey"));
		if (a == null || a == guest) {
			json(ex, o("resultCode", "-1", "errorMessage", "sessionKey invalid"));
			return;
		}
		a.receipts.add(o("iap_item_id", q.get("iap_item_id"), "receipt", q.get("receipt"), "received", String.valueOf(System.currentTimeMillis() / 1000)));
		json(ex, o("resultCode", "0", "errorMessage", ""));
	}

	/** favorite/create and favorite/delete: the account follows a book (by type and book) or stops following it. */
	private JsonObject favorite(Account a, String what, Map<String, String> q) {
		if (a == guest) return o("code", 401, "msg", "login required");
		String type = q.getOrDefault("type", "0");
		String key = type + "/" + q.get("book_id");
		if ("create".equals(what)) {
			JsonObject b = book(q.get("book_id"));
			if (b == null) return o("code", 404, "msg", "no such book");
			a.favorites.put(key, o("book_id", id(b), "ISBN", b.get("isbn"), "type", type, "createDate", date(System.currentTimeMillis() / 1000),
					"article_id", "", "uniqueId", b.get("isbn"), "originBookID", id(b)));
			return o("code", 200, "msg", "ok");
		}
		return a.favorites.remove(key) != null ? o("code", 200, "msg", "ok") : o("code", 404, "msg", "not followed");
	}

	/** mobileHome/favorite: what the account follows. */
	private static JsonArray favoriteList(Account a) {
		JsonArray l = new JsonArray();
		for (JsonObject f : a.favorites.values()) l.add(f);
		return l;
	}

	/** pushs: the account's messages pushed at or after lastUpdate (all of them without one). */
	private static JsonObject pushMessages(Account a, String lastUpdate) {
		long since = parseLong(lastUpdate);
		JsonArray l = new JsonArray();
		for (JsonObject m : a.pushed) if (m.get("push_time").getAsLong() >= since) l.add(m);
		return o("resultCode", "0", "pushMessage", l);
	}

	/** A test's own call: the push server sends the account's catalogue message now; returns the data the device receives. */
	public static Map<String, String> push(String account, String messageId) {
		Account a = instance.accounts.get(account);
		for (JsonElement e : a.data.getAsJsonArray("messages")) {
			JsonObject m = e.getAsJsonObject().deepCopy();
			if (!m.get("id").getAsString().equals(messageId)) continue;
			m.addProperty("push_time", String.valueOf(System.currentTimeMillis() / 1000));
			a.pushed.add(m);
			Map<String, String> data = new LinkedHashMap<>();
			data.put("message", m.get("content").getAsString());
			data.put("pid", messageId);
			if ("2".equals(m.get("push_type").getAsString())) data.put("book_id", m.get("data").getAsString());
			return data;
		}
		throw new IllegalArgumentException("no message " + messageId);
	}

	/** family/check: code 200 while the member's account is in that family and the check code is the MD5 of member, session key, family and the app's salt. */
	private JsonObject familyCheck(Account a, Map<String, String> q) throws Exception {
		String family = a != null && a.data.has("family_id") ? a.data.get("family_id").getAsString() : null;
		StringBuilder md5 = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest((q.get("member_id") + q.get("session_key") + q.get("family_id")
				+ str("familyCheckSalt")).getBytes(StandardCharsets.UTF_8))) md5.append(String.format("%02x", b & 0xff));
		boolean ok = family != null && family.equals(q.get("family_id")) && a.id().equals(q.get("member_id")) && sessions.get(q.get("session_key")) == a
				&& md5.toString().equalsIgnoreCase(q.get("check_code"));
		return o("code", ok ? 200 : 403, "msg", ok ? "ok" : "not a family member");
	}

	/**
	 * pis/knote: GET lists the account's notes changed since "since" by kind; POST pis/knote/KIND/ keeps a note and answers
	 * its id (and image address when one was sent), PUT pis/knote/KIND/ID changes it, DELETE removes it (404 when gone);
	 * pis/knote/image/ID serves a kept image.
	 */
	private void knote(Ex ex, Account a, String[] seg, Map<String, String> q, String now) throws Exception {
		if (seg.length == 2) {
			long since = parseLong(q.get("since"));
			JsonObject lists = o("bookmark", new JsonArray(), "cropping", new JsonArray(), "annotation", new JsonArray(), "draw", new JsonArray());
			for (JsonObject n : a.notes.values()) {
				if (n.get("modified").getAsLong() >= since && lists.has(n.get("kind").getAsString())) lists.getAsJsonArray(n.get("kind").getAsString()).add(n);
			}
			ex.set("Last-Modified", now);
			json(ex, lists);
			return;
		}
		if ("image".equals(seg[2]) && seg.length > 3 && images.containsKey("note-" + seg[3])) {
			send(ex, 200, "image/png", images.get("note-" + seg[3]));
			return;
		}
		Map<String, String> form = new HashMap<>(q);
		byte[] image = multipart(ex, form);
		JsonObject n = seg.length > 3 ? a.notes.get(seg[3]) : null;
		if ("DELETE".equals(ex.method)) {
			if (n == null || a.notes.remove(seg[3]) == null) send(ex, 404, "application/json", bytes(o("returnCode", "300")));
			else json(ex, o("returnCode", "0", "id", seg[3]));
			return;
		}
		if (n == null) {
			if (seg.length > 3) {
				send(ex, 404, "application/json", bytes(o("returnCode", "300")));
				return;
			}
			n = o("id", token(), "kind", seg[2]);
		}
		for (Map.Entry<String, String> f : form.entrySet()) n.addProperty(f.getKey(), f.getValue());
		n.addProperty("syncId", n.get("id").getAsString());
		n.addProperty("modified", now);
		if (image != null) {
			images.put("note-" + n.get("id").getAsString(), image);
			n.addProperty("image", "https://api.example/pis/knote/image/" + n.get("id").getAsString());
		}
		a.notes.put(n.get("id").getAsString(), n);
		json(ex, n);
	}

	/** The text parts of a multipart/form-data body go into form; the file part's bytes are returned (null when none). */
	private static byte[] multipart(Ex ex, Map<String, String> form) {
		String type = String.valueOf(ex.header("Content-Type"));
		if (!type.startsWith("multipart/form-data")) return null;
		byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
		String body = new String(ex.body, StandardCharsets.ISO_8859_1);
		String sep = new String(delimiter, StandardCharsets.ISO_8859_1);
		byte[] file = null;
		for (String part : body.split(java.util.regex.Pattern.quote(sep))) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head < 0 || name < 0 || name > head) continue;
			String key = part.substring(name + 6, part.indexOf('"', name + 6));
			String value = part.substring(head + 4);
			value = value.replaceFirst("(\r\n)+$", "");
			if (part.substring(0, head).contains("filename=")) file = value.getBytes(StandardCharsets.ISO_8859_1);
			else form.put(key, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return file;
	}

	// ------------------------------------------------------------------ PIS

	private void pis(Ex ex, String[] seg, Map<String, String> q) throws Exception {
		Account a = guest;
		for (Account x : accounts.values()) if (x.id().equals(ex.header("Pis-Acct"))) a = x;
		String now = String.valueOf(System.currentTimeMillis() / 1000);
		String what = seg.length > 1 ? seg[1] : "";
		if ("upgrade".equals(what)) {
			json(ex, o("oldAccount", q.getOrDefault("oldAccount", ""), "sheId", a.id()));
		} else if ("reading".equals(what) && seg.length > 2) {
			JsonArray in = q.containsKey("data") ? JsonParser.parseString(q.get("data")).getAsJsonArray() : new JsonArray();
			if (q.containsKey("bookId")) in.add(GSON.toJsonTree(q));
			for (JsonElement e : in) {
				JsonObject r = e.getAsJsonObject();
				// reset=1, or a row that carries only its book, asks for the stored row
				if (a.progress.containsKey(r.get("bookId").getAsString()) && (q.containsKey("reset") || !r.has("chapId"))) continue;
				r.addProperty("id", r.get("bookId").getAsString());
				r.addProperty("syncId", now);
				a.progress.put(r.get("bookId").getAsString(), r);
			}
			if (q.containsKey("bookId")) {
				ex.set("Last-Modified", now);
				json(ex, a.progress.get(q.get("bookId")));
				return;
			}
			JsonArray l = new JsonArray();
			for (JsonObject r : a.progress.values()) l.add(r);
			ex.set("Last-Modified", now);
			send(ex, 200, "application/json", bytes(l));
		} else if ("reading".equals(what) && !"GET".equals(ex.method) && !q.containsKey("sync")) {
			json(ex, o("returnCode", "0", "reading", o("updateTime", now)));
		} else if ("reading".equals(what)) {
			JsonObject t = o("categories", new JsonArray(), "favorites", new JsonArray(), "stats", o("avg", 0, "books", a.progress.size(), "chaps", 0, "time", 0, "type", 0));
			JsonObject report = o("returnCode", "0", "week", t, "month", t, "total", t, "updateTime", now);
			json(ex, q.containsKey("sync") ? o("returnCode", "0", "updateTime", now, "stat", report) : report);
		} else if ("knote".equals(what)) {
			knote(ex, a, seg, q, now);
		} else {
			json(ex, o("returnCode", "0"));
		}
	}

	// ------------------------------------------------------------------ images

	/** A plain PNG in the catalogue colour of the book, audio book or package (grey for other ids). */
	private void cover(Ex ex, String key) throws Exception {
		byte[] png = images.computeIfAbsent(key, k -> {
			String color = "#909090";
			for (String list : new String[]{"books", "audios"}) {
				for (JsonElement e : cat.getAsJsonArray(list)) {
					JsonObject x = e.getAsJsonObject();
					if (k.equals(x.has("book_id") ? id(x) : x.get("product_id").getAsString())) color = x.get("color").getAsString();
				}
			}
			BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
			int rgb = Integer.parseInt(color.substring(1), 16);
			for (int y = 0; y < 160; y++) for (int x = 0; x < 120; x++) img.setRGB(x, y, y > 110 && y < 130 ? 0xF0F0F0 : rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, "png", out);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return out.toByteArray();
		});
		send(ex, 200, "image/png", png);
	}

	// ------------------------------------------------------------------ content: articles, summaries, read-aloud, blog home, chatbot

	/** A 0/1 flag of a catalogue entry (book or account); absent means 0. */
	private static int flag(JsonObject x, String key) {
		return x.has(key) ? x.get(key).getAsInt() : 0;
	}

	private static int flag(Account a, String key) {
		return flag(a.data, key);
	}

	/** books/selections/{id}: the article as a ServerChapter (one chapter of a catalogue book, in the article's packages); its file comes from books/chapters/download. */
	private JsonObject selection(String articleId) {
		JsonArray l = new JsonArray();
		for (JsonElement e : cat.getAsJsonArray("articles")) {
			JsonObject r = e.getAsJsonObject();
			if (!r.get("id").getAsString().equals(articleId)) continue;
			JsonObject b = book(r.get("book_id").getAsString());
			int order = r.get("chapter").getAsInt();
			JsonObject c = b.getAsJsonArray("chapters").get(order - 1).getAsJsonObject();
			l.add(o("id", articleId, "bookId", id(b), "bookName", b.get("name"), "title", c.get("name"), "chapterOrder", String.valueOf(order),
					"pic", FEED + "/covers/" + id(b) + ".png", "picWidth", "120", "picHeight", "160", "logoPic", FEED + "/covers/" + id(b) + ".png",
					"startTime", b.get("released").getAsString(), "endTime", OPEN_END, "content", c.get("text"), "color", b.get("color"), "top", "0",
					"priority", "1", "likeCount", "0", "readLaterCount", "0", "readCount", "0", "ppdf_id", id(b), "category", b.get("category"),
					"pkgId", r.get("packages")));
		}
		return o("resultCode", l.size() == 0 ? "1" : "0", "chapters", l);
	}

	/** books/selections/recommend/{id}: the other catalogue articles sharing a package with the article, as books/selections/{id} gives them, ten from startIndex. */
	private JsonObject recommend(String articleId, int startIndex) {
		JsonArray all = new JsonArray(), l = new JsonArray();
		for (JsonElement e : cat.getAsJsonArray("articles")) {
			if (!e.getAsJsonObject().get("id").getAsString().equals(articleId)) continue;
			for (JsonElement f : cat.getAsJsonArray("articles")) {
				JsonObject r = f.getAsJsonObject();
				boolean shared = false;
				for (JsonElement p : r.getAsJsonArray("packages")) shared |= e.getAsJsonObject().getAsJsonArray("packages").contains(p);
				if (shared && !r.get("id").getAsString().equals(articleId)) all.addAll(selection(r.get("id").getAsString()).getAsJsonArray("chapters"));
			}
		}
		for (int i = Math.max(0, startIndex); i < Math.min(all.size(), startIndex + 10); i++) l.add(all.get(i));
		return o("resultCode", l.size() == 0 ? "1" : "0", "chapters", l);
	}

	/** The catalogue article that is the book's chapter (its order as text), or null. */
	private JsonObject article(String bookId, String chapter) {
		for (JsonElement e : cat.getAsJsonArray("articles")) {
			JsonObject r = e.getAsJsonObject();
			if (r.get("book_id").getAsString().equals(bookId) && r.get("chapter").getAsString().equals(chapter)) return r;
		}
		return null;
	}

	/** api/summary: token1 is base64 of userId_sessionKey[0..8]_timestamp_bookId; the book's summary when it has one and the session matches. */
	private void summary(Ex ex, Map<String, String> q) throws Exception {
		String[] t = new String(java.util.Base64.getDecoder().decode(String.valueOf(q.get("token1")).replace(' ', '+')), StandardCharsets.UTF_8).split("_"); // the app sends it unencoded
		Account a = null;
		if (t.length == 4 && t[2].equals(q.get("token2"))) {
			for (Map.Entry<String, Account> s : sessions.entrySet()) if (s.getKey().startsWith(t[1]) && s.getValue().id().equals(t[0])) a = s.getValue();
		}
		JsonObject b = t.length == 4 ? book(t[3]) : null;
		if (a == null || b == null || flag(b, "summary_flag") != 1) {
			json(ex, o("resultCode", a == null ? "-1" : "1", "data", null));
			return;
		}
		JsonObject sum = b.getAsJsonObject("summary");
		JsonArray chapters = new JsonArray();
		int n = 0;
		for (JsonElement e : sum.getAsJsonArray("chapters")) {
			chapters.add(o("chapter_no", String.valueOf(n + 1), "title", b.getAsJsonArray("chapters").get(n).getAsJsonObject().get("name"), "content", e));
			n++;
		}
		json(ex, o("resultCode", "0", "data", o("guide", o("content", sum.get("guide")), "book", o("content", b.get("desc"), "chapters", chapters))));
	}

	/** books/tts_link: an HLS address per chapter and voice (type: the app's 女聲, 男聲, 童聲) for a book with tts_audio_flag, for an account that may read it. */
	private JsonObject ttsLink(Account a, Map<String, String> q) {
		JsonObject b = book(q.get("book_id"));
		if (b == null || flag(b, "tts_audio_flag") != 1) return o("resultCode", 1, "data", new JsonArray());
		JsonArray l = new JsonArray();
		int n = 0;
		for (JsonElement e : b.getAsJsonArray("chapters")) {
			n++;
			boolean open = a.owns(id(b)) || a.rents(b) || "1".equals(e.getAsJsonObject().get("trial").getAsString());
			if (!open || (q.containsKey("chapter_id") && !q.get("chapter_id").equals(String.valueOf(n)))) continue;
			for (int type = 1; type <= 3; type++) {
				if (q.containsKey("type") && !q.get("type").equals(String.valueOf(type))) continue;
				l.add(o("lang", 1, "type", type, "chapter_no", n, "stream_url", FEED + "/tts-stream/" + id(b) + "/" + n + "_" + type + ".m3u8"));
			}
		}
		return o("resultCode", 0, "data", l);
	}

	/** HLS of a chapter read aloud: silent MP3 frames, one second per ten characters of the chapter's text. */
	private void ttsStream(Ex ex, String bookId, String file) throws Exception {
		JsonObject b = book(bookId);
		String[] part = file.replaceAll("\\..*$", "").split("_");
		int n = (int) parseLong(part[0]);
		if (b == null || n < 1 || n > b.getAsJsonArray("chapters").size()) {
			send(ex, 404, "text/plain", "no such chapter".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		int seconds = Math.max(1, b.getAsJsonArray("chapters").get(n - 1).getAsJsonObject().get("text").getAsString().length() / 10);
		if (file.endsWith(".m3u8")) {
			String m3u8 = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + seconds + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:" + seconds + ".0,\n"
					+ file.replace(".m3u8", ".mp3") + "\n#EXT-X-ENDLIST\n";
			send(ex, 200, "application/vnd.apple.mpegurl", m3u8.getBytes(StandardCharsets.US_ASCII));
		} else {
			send(ex, 200, "audio/mpeg", silentMp3(seconds));
		}
	}

	/** wpBlog: a catalogue category's posts; "top10" is the ten newest posts of all categories. */
	private JsonArray blogCategoryPosts(String categoryId) {
		if (!"top10".equals(categoryId)) return posts(categoryId, null);
		JsonArray all = posts(null, null), l = new JsonArray();
		for (int i = all.size() - 1; i >= 0 && l.size() < 10; i--) l.add(all.get(i));
		return l;
	}

	/** The chatbot's page (www.bookstore.example/ChatBot): greets the account the base64 token app_{userId}_{sessionKey[0..8]} names, or the guest. */
	private void chatBotPage(Ex ex, String token) throws Exception {
		String who = "guest";
		try {
			String t = new String(java.util.Base64.getDecoder().decode(String.valueOf(token)), StandardCharsets.UTF_8);
			String[] p = t.split("_");
			for (Map.Entry<String, Account> s : sessions.entrySet()) {
				if (p.length == 3 && s.getKey().startsWith(p[2]) && s.getValue().id().equals(p[1])) who = s.getValue().data.get("nickname").getAsString();
			}
		} catch (IllegalArgumentException ignored) {
		}
		String title = esc(cat.getAsJsonObject("chatbot").get("title").getAsString());
		String html = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>Hello, " + esc(who)
				+ ". Ask me about a book.</p><form><input name=\"query\"><button type=\"submit\">Ask</button></form></body></html>";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** The book club's page (api.bookclub.example/BookClub): the catalogue books as the club's reading list. */
	private void bookClubPage(Ex ex) throws Exception {
		StringBuilder l = new StringBuilder();
		for (JsonObject b : books()) l.append("<li>").append(esc(b.get("name").getAsString())).append(" - ").append(esc(b.get("author").getAsString())).append("</li>");
		String html = "<html><head><title>Book club</title></head><body><h1>Book club</h1><ul>" + l + "</ul></body></html>";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** The reading analysis page (api.readhub.example/Analysis/reading_analysis?sessionKey=): the books the session's member has downloaded; a guest or unknown session is asked to sign in. */
	private void analysisPage(Ex ex, Account a) throws Exception {
		if (a == null || a == guest) {
			send(ex, 403, "text/html; charset=utf-8", "<html><body><p>Please sign in.</p></body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		StringBuilder l = new StringBuilder();
		for (String id : a.downloads.keySet()) l.append("<li>").append(esc(book(id).get("name").getAsString())).append("</li>");
		String html = "<html><head><title>Reading analysis</title></head><body><h1>" + esc(a.data.get("nickname").getAsString()) + "'s reading</h1><p>"
				+ a.downloads.size() + " books downloaded</p><ul>" + l + "</ul></body></html>";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	// ------------------------------------------------------------------ helpers

	private static Map<String, String> params(Ex ex) throws Exception {
		Map<String, String> q = new HashMap<>();
		addParams(q, ex.query);
		String type = ex.header("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) addParams(q, new String(ex.body, StandardCharsets.UTF_8));
		return q;
	}

	private static void addParams(Map<String, String> q, String s) {
		if (s == null) return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			q.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static JsonObject o(Object... kv) {
		JsonObject j = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			j.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
		}
		return j;
	}

	private static JsonArray list(JsonObject... items) {
		JsonArray a = new JsonArray();
		for (JsonObject i : items) a.add(i);
		return a;
	}

	private String str(String key) {
		return cat.get(key).getAsString();
	}

	private static String id(JsonObject b) {
		return b.get("book_id").getAsString();
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return 0;
		}
	}

	private static String date(long epochSeconds) {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new java.util.Date(epochSeconds * 1000));
	}

	private static String token() {
		return new java.math.BigInteger(128, RANDOM).toString(36);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String pdfEsc(String s) {
		return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
	}

	private static byte[] bytes(JsonElement j) {
		return j.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void json(Ex ex, JsonElement j) throws Exception {
		send(ex, 200, "application/json", bytes(j));
	}

	private static void send(Ex ex, int status, String type, byte[] body) throws Exception {
		ex.set("Content-Type", type);
		ex.set("Content-Length", String.valueOf(body.length));
		ex.set("Connection", "close");
		// The reason phrase follows only the status range: any status below 300 reads "OK", so 206
		// does too. From 300 to 399 it reads "Found", and from 400 up, including 404 and 503, it
		// reads "Error". HTTP/1.1 has its own phrase for each code, such as "Partial Content",
		// "Not Found" and "Service Unavailable".
		StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status < 300 ? " OK" : status < 400 ? " Found" : " Error") + "\r\n");
		for (String[] h : ex.headers) head.append(h[0]).append(": ").append(h[1]).append("\r\n");
		ex.out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
		ex.out.write(body);
		ex.out.flush();
	}
}
