// Stand-in for the app's web service (catalogue, accounts, promo codes, push texts, subscriptions, purchase
// and read records, book files), and for the newsletter's mailing-list service (its subscribe request at
// /lists/subscribe, the app's mc_api_url), on the JDK's own HTTP server; state in memory, data from stubs/data.
// Paths, keys, host and port (127.0.0.1:8089) are read from src/main/res/values/strings_webservice.xml.
// Run from the project root: java -cp target/classes server.StoryServer [dataDir] (classes from mvn compile, or javac -d).
// From a test in-process: StoryServer.start() (once per JVM, it waits up to a minute for the port) and StoryServer.stop().
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class StoryServer implements HttpHandler {
	private static final String[] ENDPOINTS = {"products", "products_parent", "products_identifier",
			"login_user", "create_user", "change_password", "forgot_password",
			"promo_code_validation", "download_tracker", "push_notifications", "record_book_read",
			"record_rev_share", "record_subscription_transaction", "record_tapjoy_purchase",
			"cancel_subscription", "subscription_for_transaction", "validate_receipt", "subscriptions_page"};
	// Product URL key -> file name, in the product's folder and on the device alike.
	private static final String[][] THUMBS = {{"detail_thumbnail_url", "detail_thumbnail.png"},
			{"featured_store_thumbnail_url", "featured_thumbnail.png"},
			{"library_thumbnail_url", "library_thumbnail.png"}, {"store_thumbnail_url", "store_thumbnail.png"}};
	// Resolutions offered (the app's EvtetecResolution api strings); images are stored at the first.
	private static final List<String> RESOLUTIONS = Arrays.asList("1024x768", "2048x1536");
	private static final List<String> PURCHASE_METHODS = Arrays.asList("DEBUG_BYPASS", "PURCHASE_GOOGLE",
			"PURCHASE_AMAZON", "PURCHASE_FUHU", "SUBSCRIPTION", "PROMO_CODE", "TAPJOY");

	private static final String KEEPER = "StoryServer-keeper";
	private static boolean verbose;

	private final File dataDir;
	private final File books;
	private final Map<String, String> names = new HashMap<String, String>();
	private final Map<String, String> pathToEndpoint = new HashMap<String, String>();
	private String host;
	private HttpServer http;
	private ExecutorService pool;

	private final Map<String, Map<String, Object>> products = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> users = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, Set<String>> owned = new HashMap<String, Set<String>>();
	private final Map<String, Map<String, Object>> promoCodes = new HashMap<String, Map<String, Object>>();
	private final Map<String, Integer> promoUses = new HashMap<String, Integer>();
	private final Map<String, Map<String, Object>> pushes = new HashMap<String, Map<String, Object>>();
	private Map<String, Object> subscriptionPage;
	private List<Object> subscriptionItems;
	private final Map<String, Map<String, Object>> transactions = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, Object> bookReads = new LinkedHashMap<String, Object>();
	private final List<Object> records = new ArrayList<Object>();
	private final Map<String, byte[]> zips = new ConcurrentHashMap<String, byte[]>();
	private String listKey;
	// Mailing list id -> the addresses on it.
	private final Map<String, Set<String>> lists = new HashMap<String, Set<String>>();

	public static void main(String[] args) throws Exception {
		verbose = true;
		File data = new File(args.length > 0 ? args[0] : "stubs/data");
		start(data);
		System.out.println("StoryServer running (data " + data + "); Ctrl-C stops it");
	}

	public static void start() throws IOException {
		start(new File(System.getProperty("storyserver.data", "stubs/data")));
	}

	// Once per JVM, across class loaders too (Robolectric loads test classes once per sandbox): the
	// running server is owned by a daemon thread of a fixed name, which stops it when interrupted.
	public static void start(File dataDir) throws IOException {
		synchronized (System.getProperties()) {
			if (keeper() != null) {
				return;
			}
			StoryServer s = new StoryServer(dataDir);
			s.bind();
			Thread keeper = new Thread(() -> {
				try {
					Thread.sleep(Long.MAX_VALUE);
				} catch (InterruptedException e) {
					s.http.stop(0);
					s.pool.shutdownNow();
				}
			}, KEEPER);
			keeper.setDaemon(true);
			keeper.start();
		}
	}

	public static void stop() {
		synchronized (System.getProperties()) {
			Thread keeper = keeper();
			if (keeper != null) {
				keeper.interrupt();
				try {
					keeper.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	private static Thread keeper() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals(KEEPER) && t.isAlive()) {
				return t;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private StoryServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		this.books = new File(dataDir, "books");
		readNames(new File(System.getProperty("storyserver.strings",
				new File(dataDir, "../../src/main/res/values/strings_webservice.xml").getPath())));
		host = names.get("server_host");
		for (String e : ENDPOINTS) {
			pathToEndpoint.put(names.get(e), e);
		}
		Map<String, Object> cat = load("catalogue.json");
		for (Object o : (List<Object>) cat.get("products")) {
			Map<String, Object> p = (Map<String, Object>) o;
			products.put((String) p.get("id"), p);
		}
		for (Object o : (List<Object>) load("users.json").get("users")) {
			Map<String, Object> u = new LinkedHashMap<String, Object>((Map<String, Object>) o);
			List<Object> have = (List<Object>) u.remove("owned");
			users.put(((String) u.get("email")).toLowerCase(), u);
			Set<String> set = ownedBy((String) u.get("uuid"));
			for (Object id : have == null ? new ArrayList<Object>() : have) {
				set.add((String) id);
			}
		}
		for (Object o : (List<Object>) load("promo_codes.json").get("codes")) {
			Map<String, Object> c = (Map<String, Object>) o;
			promoCodes.put(((String) c.get("code")).toUpperCase(), c);
		}
		for (Object o : (List<Object>) load("push_notifications.json").get("notifications")) {
			Map<String, Object> n = (Map<String, Object>) o;
			pushes.put(String.valueOf(n.get("id")), n);
		}
		Map<String, Object> subs = load("subscriptions.json");
		subscriptionPage = (Map<String, Object>) subs.get("page");
		subscriptionItems = (List<Object>) subs.get("subscriptions");
		Map<String, Object> newsletter = load("newsletter.json");
		listKey = (String) newsletter.get("api_key");
		for (Object id : (List<Object>) newsletter.get("lists")) {
			lists.put((String) id, new LinkedHashSet<String>());
		}
	}

	private void readNames(File strings) throws IOException {
		Matcher m = Pattern.compile("<string name=\"library_webservice_(\\w+)\">([^<]*)</string>")
				.matcher(new String(Files.readAllBytes(strings.toPath()), StandardCharsets.UTF_8));
		while (m.find()) {
			names.put(m.group(1), m.group(2).trim());
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> load(String file) throws IOException {
		return (Map<String, Object>) Json.parse(new String(Files.readAllBytes(new File(dataDir, file).toPath()),
				StandardCharsets.UTF_8));
	}

	private void bind() throws IOException {
		URI uri = URI.create(host);
		int port = uri.getPort() < 0 ? 80 : uri.getPort();
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			try {
				http = HttpServer.create(new InetSocketAddress(uri.getHost(), port), 0);
				break;
			} catch (BindException e) {
				// Another developer's test run may hold the port for a while.
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
		pool = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "StoryServer");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this);
		http.start();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				byte[] file = file(path.substring("/files/".length()));
				status = file == null ? 404 : 200;
				send(ex, status, file == null ? "text/plain" : contentType(path), file == null ? "Not found".getBytes(StandardCharsets.UTF_8) : file);
				return;
			}
			String endpoint = path.equals("/lists/subscribe") ? "list_subscribe" : null;
			for (String prefix : new String[] {names.get("prod_prefix"), names.get("dev_prefix")}) {
				if (path.startsWith(prefix)) {
					endpoint = pathToEndpoint.get(path.substring(prefix.length()));
				}
			}
			if (endpoint == null) {
				status = 404;
				send(ex, status, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, Object> req = readRequest(ex);
			Map<String, Object> resp;
			synchronized (this) {
				resp = answer(endpoint, req);
			}
			send(ex, 200, "application/json; charset=utf-8", Json.write(resp).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			status = 400;
			send(ex, status, "text/plain", ("Bad request: " + e).getBytes(StandardCharsets.UTF_8));
		} finally {
			if (verbose) {
				System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
			}
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String contentType(String path) {
		return path.endsWith(".png") ? "image/png" : path.endsWith(".zip") ? "application/zip"
				: path.endsWith(".plist") ? "text/xml; charset=utf-8" : "text/plain";
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> readRequest(HttpExchange ex) throws IOException {
		Map<String, Object> req = new LinkedHashMap<String, Object>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			// The app's GET requests end in a bare '?', which then trails the last value.
			form(query.replaceAll("\\?+$", ""), req);
		}
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
		if (body.startsWith("{")) {
			req.putAll((Map<String, Object>) Json.parse(body));
		} else if (!body.isEmpty()) {
			form(body, req);
		}
		return req;
	}

	private static void form(String text, Map<String, Object> into) {
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	// ---- the web service's answers

	@SuppressWarnings("unchecked")
	private Map<String, Object> answer(String endpoint, Map<String, Object> req) {
		long now = System.currentTimeMillis() / 1000;
		switch (endpoint) {
			case "products":
			case "products_parent":
			case "products_identifier": {
				String res = str(req, names.get("resolution_key"));
				if (res == null) {
					res = RESOLUTIONS.get(0);
				}
				if (!RESOLUTIONS.contains(res)) {
					return fail("Unsupported resolution: " + res);
				}
				String parent = str(req, "parent_uuid");
				if (parent != null && userByUuid(parent) == null) {
					return fail("Unknown parent: " + parent);
				}
				List<String> ids = new ArrayList<String>();
				Map<String, Object> r = ok();
				if (endpoint.equals("products_identifier")) {
					Object wanted = req.get("needed_product_identifiers");
					for (Object id : wanted instanceof List ? (List<Object>) wanted : new ArrayList<Object>()) {
						if (products.containsKey(id) && !ids.contains(id)) {
							ids.add((String) id);
						}
					}
					if (ids.isEmpty()) {
						r = fail("No products found for: " + wanted);
					}
				} else if (endpoint.equals("products_parent")) {
					if (parent == null) {
						return fail("parent_uuid is required.");
					}
					ids.addAll(sorted(ownedBy(parent), "sort_order"));
				} else {
					boolean featured = "1".equals(str(req, names.get("featured")));
					for (String id : sorted(products.keySet(), featured ? "featured_sort_order" : "sort_order")) {
						if (!featured || intOf(products.get(id).get("featured"), 0) != 0) {
							ids.add(id);
						}
					}
				}
				int start = Math.max(0, intOf(req.get(names.get("paging_start")), 0));
				int max = Math.max(0, intOf(req.get(names.get("paging_max")), 25));
				List<Object> page = new ArrayList<Object>();
				for (String id : ids.subList(Math.min(start, ids.size()), Math.min(start + max, ids.size()))) {
					page.add(productJson(id, res));
				}
				r.put("products", page);
				return r;
			}
			case "create_user": {
				String email = str(req, "email");
				String password = str(req, "password");
				if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
					return fail("Email address and password are required.");
				}
				email = email.trim();
				if (users.containsKey(email.toLowerCase())) {
					return fail("Email address " + email + " already exists.");
				}
				String uuid = str(req, "uuid");
				if (uuid == null || uuid.isEmpty() || uuid.equals("new")) {
					uuid = UUID.randomUUID().toString();
				} else if (userByUuid(uuid) != null) {
					return fail("Error creating user with email address " + email + ": the uuid is taken.");
				}
				Map<String, Object> u = new LinkedHashMap<String, Object>();
				u.put("name", str(req, "name") == null ? "" : str(req, "name"));
				u.put("email", email);
				u.put("uuid", uuid);
				u.put("password_sha1", password.toLowerCase());
				users.put(email.toLowerCase(), u);
				ownedBy(uuid);
				return withUser(u);
			}
			case "login_user": {
				Map<String, Object> u = user(req);
				String password = str(req, "password");
				if (u == null || password == null || !password.equalsIgnoreCase((String) u.get("password_sha1"))) {
					return fail("Invalid email address or password.");
				}
				return withUser(u);
			}
			case "forgot_password": {
				Map<String, Object> u = user(req);
				if (u == null) {
					return fail("No account exists for email address " + str(req, "email") + ".");
				}
				return record("password_reset", req);
			}
			case "change_password": {
				Map<String, Object> u = user(req);
				String oldPassword = str(req, "old_password");
				String newPassword = str(req, "new_password");
				if (u == null) {
					return fail("No account exists for email address " + str(req, "email") + ".");
				}
				if (oldPassword == null || !sha1(oldPassword).equals(u.get("password_sha1"))) {
					return fail("The old password is not correct.");
				}
				if (newPassword == null || newPassword.isEmpty()) {
					return fail("The new password must not be empty.");
				}
				u.put("password_sha1", sha1(newPassword));
				return ok();
			}
			case "promo_code_validation": {
				String code = str(req, "code");
				Map<String, Object> c = code == null ? null : promoCodes.get(code.trim().toUpperCase());
				if (c == null) {
					return fail("Invalid promo code.");
				}
				String key = code.trim().toUpperCase();
				Long expires = longOf(c.get("expires"));
				if (expires != null && expires < now) {
					return fail("This promo code has expired.");
				}
				int maxUses = intOf(c.get("max_uses"), 0);
				if (maxUses > 0 && promoUses.getOrDefault(key, 0) >= maxUses) {
					return fail("This promo code has already been used.");
				}
				List<Object> ids = (List<Object>) c.get("product_identifiers");
				String product = str(req, "product_identifier");
				List<String> granted = new ArrayList<String>();
				for (Object id : ids) {
					if (!"*".equals(id)) {
						granted.add((String) id);
					} else if (product != null && products.containsKey(product)) {
						granted.add(product);
					}
				}
				// "*" without a book to apply to grants nothing, so the use is not counted.
				if (!granted.isEmpty()) {
					promoUses.put(key, promoUses.getOrDefault(key, 0) + 1);
					String user = str(req, "user_uuid");
					if (user != null && userByUuid(user) != null) {
						ownedBy(user).addAll(granted);
					}
				}
				Map<String, Object> r = ok();
				r.put("applicable_product_identifiers", ids);
				return r;
			}
			case "push_notifications": {
				String id = str(req, "notification_id");
				Map<String, Object> n = pushes.get(id);
				if (n == null) {
					return fail("Push notification " + id + " not found.");
				}
				Map<String, Object> out = new LinkedHashMap<String, Object>();
				for (Map.Entry<String, Object> e : n.entrySet()) {
					Object v = e.getValue();
					out.put(e.getKey(), v instanceof String ? ((String) v).replace("{host}", host) : v);
				}
				Map<String, Object> r = ok();
				r.put("evtetec", out);
				return r;
			}
			case "subscriptions_page": {
				Map<String, Object> payload = new LinkedHashMap<String, Object>(subscriptionPage);
				payload.put("subscriptions", subscriptionItems);
				Map<String, Object> r = ok();
				r.put("payload", payload);
				return r;
			}
			case "record_subscription_transaction": {
				String tx = str(req, "transaction_identifier");
				String sku = str(req, "subscription_identifier");
				if (tx == null || tx.isEmpty()) {
					return fail("transaction_identifier is required.");
				}
				if (subscriptionItem(sku) == null) {
					return fail("Unknown subscription: " + sku);
				}
				if (longOf(req.get("purchase_date")) == null || longOf(req.get("expiration_date")) == null) {
					return fail("purchase_date and expiration_date are required.");
				}
				transactions.put(tx, req);
				return ok();
			}
			case "subscription_for_transaction": {
				String tx = str(req, "transaction_identifier");
				Map<String, Object> t = transactions.get(tx);
				if (t == null) {
					return fail("No subscription found for transaction " + tx + ".");
				}
				Map<String, Object> r = ok();
				r.put("subscription", subscriptionItem(str(t, "subscription_identifier")));
				return r;
			}
			case "validate_receipt": {
				String receipt = str(req, "receipt");
				Map<String, Object> found = null;
				for (Map<String, Object> t : transactions.values()) {
					if (receipt != null && receipt.equals(str(t, "receipt"))) {
						found = t;
					}
				}
				if (found == null) {
					return fail("Receipt not recognised.");
				}
				if (longOf(found.get("expiration_date")) <= now) {
					return fail("Subscription expired.");
				}
				Map<String, Object> r = ok();
				r.put("subscription_identifier", found.get("subscription_identifier"));
				r.put("expiration_date", longOf(found.get("expiration_date")));
				return r;
			}
			case "cancel_subscription": {
				Object reasons = req.get("reasons");
				if (!(reasons instanceof List) || ((List<Object>) reasons).isEmpty()) {
					return fail("Please give at least one reason.");
				}
				for (Object reason : (List<Object>) reasons) {
					int n = intOf(reason, 0);
					if (n < 1 || n > 6) {
						return fail("Unknown reason: " + reason);
					}
				}
				return record("cancel_subscription", req);
			}
			case "record_book_read": {
				Object reads = req.get("reads");
				if (!(reads instanceof List)) {
					return fail("reads is required.");
				}
				List<String> done = new ArrayList<String>();
				for (Object o : (List<Object>) reads) {
					Map<String, Object> read = o instanceof Map ? (Map<String, Object>) o : new HashMap<String, Object>();
					String uuid = str(read, "uuid");
					if (uuid != null && !uuid.isEmpty() && products.containsKey(str(read, "identifier"))) {
						bookReads.putIfAbsent(uuid, read);
						done.add(uuid);
					}
				}
				Map<String, Object> r = ok();
				r.put("successful_uuids", done);
				return r;
			}
			case "record_rev_share": {
				String sku = str(req, "sku");
				String method = str(req, "purchase_method");
				if (!PURCHASE_METHODS.contains(method)) {
					return fail("Unknown purchase method: " + method);
				}
				if (!products.containsKey(sku) && subscriptionItem(sku) == null) {
					return fail("Unknown sku: " + sku);
				}
				grant(str(req, "parent_uuid"), sku);
				return record("rev_share", req);
			}
			case "record_tapjoy_purchase": {
				String id = str(req, "product_identifier");
				if (!products.containsKey(id)) {
					return fail("Unknown product: " + id);
				}
				if (intOf(req.get("points"), -1) < intOf(products.get(id).get("tapjoy_points"), 299)) {
					return fail("Not enough points for " + id + ".");
				}
				grant(str(req, "parent_uuid"), id);
				return record("tapjoy_purchase", req);
			}
			case "download_tracker": {
				String id = str(req, "product_identifier");
				String parent = str(req, "parent_uuid");
				if (!products.containsKey(id)) {
					return fail("Unknown product: " + id);
				}
				if (parent == null || userByUuid(parent) == null) {
					return fail("Unknown parent: " + parent);
				}
				// A book read through a subscription is recorded, not owned.
				if (!"1".equals(str(req, "from_subscription"))) {
					grant(parent, id);
				}
				return record("download", req);
			}
			case "list_subscribe": {
				Set<String> list = lists.get(str(req, "id"));
				String email = str(req, "email_address");
				if (!listKey.equals(str(req, "apikey"))) {
					return fail("Invalid API key.");
				}
				if (list == null) {
					return fail("No mailing list " + str(req, "id") + ".");
				}
				if (!list.add(email.trim().toLowerCase())) {
					return fail(email + " is already on the mailing list.");
				}
				return ok();
			}
			default:
				return fail("Unknown request.");
		}
	}

	private static Map<String, Object> ok() {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("message", "success");
		r.put("code", 0);
		return r;
	}

	private static Map<String, Object> fail(String message) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("message", message);
		r.put("code", 1);
		return r;
	}

	private Map<String, Object> record(String kind, Map<String, Object> req) {
		Map<String, Object> rec = new LinkedHashMap<String, Object>(req);
		rec.put("kind", kind);
		rec.put("time", System.currentTimeMillis() / 1000);
		records.add(rec);
		return ok();
	}

	private static Map<String, Object> withUser(Map<String, Object> u) {
		Map<String, Object> pub = new LinkedHashMap<String, Object>();
		pub.put("name", u.get("name"));
		pub.put("email", u.get("email"));
		pub.put("uuid", u.get("uuid"));
		Map<String, Object> r = ok();
		r.put("user", pub);
		return r;
	}

	private Map<String, Object> user(Map<String, Object> req) {
		String email = str(req, "email");
		return email == null ? null : users.get(email.trim().toLowerCase());
	}

	private Map<String, Object> userByUuid(String uuid) {
		for (Map<String, Object> u : users.values()) {
			if (uuid.equals(u.get("uuid"))) {
				return u;
			}
		}
		return null;
	}

	private Set<String> ownedBy(String uuid) {
		return owned.computeIfAbsent(uuid, k -> new LinkedHashSet<String>());
	}

	private void grant(String parent, String id) {
		if (parent != null && userByUuid(parent) != null && products.containsKey(id)) {
			ownedBy(parent).add(id);
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> subscriptionItem(String sku) {
		for (Object o : subscriptionItems) {
			if (((Map<String, Object>) o).get("subscription_identifier").equals(sku)) {
				return (Map<String, Object>) o;
			}
		}
		return null;
	}

	private List<String> sorted(Set<String> ids, String orderKey) {
		List<String> list = new ArrayList<String>();
		for (String id : ids) {
			if (products.containsKey(id)) {
				list.add(id);
			}
		}
		list.sort((a, b) -> {
			int d = Integer.compare(intOf(products.get(a).get(orderKey), 9999), intOf(products.get(b).get(orderKey), 9999));
			return d != 0 ? d : a.compareTo(b);
		});
		return list;
	}

	private static String str(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v == null ? null : v instanceof Double && (Double) v == Math.floor((Double) v)
				? String.valueOf(((Double) v).longValue()) : v.toString();
	}

	private static int intOf(Object v, int fallback) {
		Long l = longOf(v);
		return l == null ? fallback : l.intValue();
	}

	private static Long longOf(Object v) {
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		try {
			return v == null ? null : (long) Double.parseDouble(v.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static String sha1(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- products and their files

	private Map<String, Object> productJson(String id, String res) {
		Map<String, Object> p = new LinkedHashMap<String, Object>(products.get(id));
		p.remove("files_from");
		String base = host + "/files/" + id + "/";
		for (String[] t : THUMBS) {
			if (new File(books, id + "/" + t[1]).isFile()) {
				p.put(t[0], base + t[1]);
			}
		}
		for (String kind : new String[] {"full", "preview"}) {
			File dir = content(id, kind);
			if (dir == null || (kind.equals("preview") && intOf(p.get("preview_available"), 0) == 0)) {
				continue;
			}
			String pre = kind.equals("preview") ? "preview_" : "";
			p.put(pre + "asset_url", base + kind + "/images-" + res + ".zip");
			p.put(pre + "plist_url", base + kind + "/book.plist");
			if (media(id, kind, "audio") != null) {
				p.put(pre + "audio_url", base + kind + "/audio.zip");
			}
		}
		return p;
	}

	// The folder with the book.plist of a product's full book or preview, its own or the one it shares.
	private File content(String id, String kind) {
		for (Object owner : new Object[] {id, products.get(id).get("files_from")}) {
			File dir = new File(books, owner + "/" + kind);
			if (owner != null && new File(dir, "book.plist").isFile()) {
				return dir;
			}
		}
		return null;
	}

	// images/ or audio/ beside the plist; a preview without its own takes the full book's.
	private File media(String id, String kind, String what) {
		File dir = content(id, kind);
		if (dir != null && new File(dir, what).isDirectory()) {
			return new File(dir, what);
		}
		return kind.equals("preview") ? media(id, "full", what) : null;
	}

	private byte[] file(String rest) throws IOException {
		String[] part = rest.split("/");
		if (part.length < 2 || !products.containsKey(part[0])) {
			return null;
		}
		String id = part[0];
		if (part.length == 2) {
			for (String[] t : THUMBS) {
				File f = new File(books, id + "/" + t[1]);
				if (t[1].equals(part[1]) && f.isFile()) {
					return Files.readAllBytes(f.toPath());
				}
			}
			return null;
		}
		String kind = part[1];
		if (part.length != 3 || !(kind.equals("full") || kind.equals("preview")) || content(id, kind) == null
				|| (kind.equals("preview") && intOf(products.get(id).get("preview_available"), 0) == 0)) {
			return null;
		}
		if (part[2].equals("book.plist")) {
			return Files.readAllBytes(new File(content(id, kind), "book.plist").toPath());
		}
		if (part[2].equals("audio.zip")) {
			File dir = media(id, kind, "audio");
			return dir == null ? null : zip(dir, 1);
		}
		for (String res : RESOLUTIONS) {
			File dir = media(id, kind, "images");
			if (part[2].equals("images-" + res + ".zip") && dir != null) {
				int factor = Integer.parseInt(res.split("x")[0]) / Integer.parseInt(RESOLUTIONS.get(0).split("x")[0]);
				return zip(dir, factor);
			}
		}
		return null;
	}

	// A ZIP of the folder's files under their bare names, images scaled up for larger resolutions.
	private byte[] zip(File dir, int factor) throws IOException {
		String key = dir.getPath() + "@" + factor;
		byte[] done = zips.get(key);
		if (done != null) {
			return done;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			if (f.isFile()) {
				zip.putNextEntry(new ZipEntry(f.getName()));
				zip.write(factor == 1 || !f.getName().endsWith(".png") ? Files.readAllBytes(f.toPath()) : scale(f, factor));
				zip.closeEntry();
			}
		}
		zip.close();
		zips.put(key, bytes.toByteArray());
		return bytes.toByteArray();
	}

	private static byte[] scale(File png, int factor) throws IOException {
		System.setProperty("java.awt.headless", "true");
		BufferedImage src = ImageIO.read(png);
		BufferedImage dst = new BufferedImage(src.getWidth() * factor, src.getHeight() * factor, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, dst.getWidth(), dst.getHeight(), null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(dst, "png", out);
		return out.toByteArray();
	}
}
