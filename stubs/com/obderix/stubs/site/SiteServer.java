/*
 * Serves a made-up video catalog over HTTP for an app under test. handle records each request,
 * reads its body, parses the catalog file anew and passes both to route, which picks a builder by
 * the first path segment. Pages builds the full XML screens, Lists builds the poster, episode and
 * word lists those screens include, and Media builds placeholder PNGs, HLS playlists and segments,
 * and the update zip. Film order everywhere comes from sort, so each film's catalog rank sets
 * popularity order. The running instance, the catalog override and the two logs kept in system
 * properties are shared static state; start must run before requests arrive, and stop frees the
 * port.
 */
package com.obderix.stubs.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the video site HiTV reads, which cannot be had. One HTTP server on 127.0.0.1
 * (port 80, because the app's URLs carry none) answers every host name the app uses; stubs/hosts
 * maps those names here. Every answer is computed from the catalog file (stubs/site-catalog.txt,
 * or the file named by the system property {@value #CATALOG_PROPERTY} or {@link #setCatalogFile})
 * and the request; the catalog is read again for each request.
 *
 * <p>URLs (all GET unless noted; page, list and image links are relative, playlist and APK links
 * absolute on the request's Host):
 * <pre>
 * /?ver=&amp;mac=&amp;pid=                  home page (View content)
 * /movie/CAT.xml                    category page (View movie)
 * /info/FILM.xml                    film page (View info); a query such as ?rr=1 is ignored
 * /popular.xml                      popular page (View popular)
 * /cate/CAT/[area/AREA/]ps/N/p/M.xml[?o=0|1|2]  poster list; CAT may be "all"; o: 0 popularity
 *                                   rank, 1 newest year first, 2 title; none = popularity
 * /similar/FILM.xml                 up to 4 similar titles (a poster list)
 * /series/FILM/hd.xml, sd.xml       episode list of one source
 * /search/hot.xml                   hot words;   /search/tips/c/KEY   tips for a typed key
 * /search/c/KEY/page/N/ps/S         search results (a poster list)
 * /img/.../NAME.png                 plain placeholder PNG
 * /hls/FILM/EP/RATE.m3u8            HLS playlist (GET or POST); segments RATE_I.ts beside it
 * /apk/HiTV_mvc-VERSION.apk         the update package
 * POST /                            update check (JSON), on update.vendor.example
 * POST /st/error                    error report (form), kept; GET /st/errors lists them
 * </pre>
 */
public final class SiteServer {
	/** System property naming the catalog file. */
	public static final String CATALOG_PROPERTY = "hitv.site.catalog";
	/** System property for the port (default 80). */
	public static final String PORT_PROPERTY = "hitv.site.port";
	/**
	 * Resolved against the working directory, and used only when neither the override nor the
	 * system property is set.
	 */
	public static final String DEFAULT_CATALOG = "stubs/site-catalog.txt";
	/** Host name used when a request has no Host header. */
	static final String DEFAULT_HOST = "v.media.example";

	/**
	 * Sent as the logo attribute of the content, movie and info views.
	 */
	static final String LOGO = "content://com.obderix.hitv.activity/logo/obderix";
	/**
	 * Each row is {key, label}: the key goes into URLs and type attributes, and the label into
	 * rate attributes and the rates list. The first row is the source used for inline episodes.
	 */
	static final String[][] RATES = { { "hd", "高清" }, { "sd", "标清" } };
	/** Films with more episodes than this get their episodes from include lists. */
	static final int INLINE_EPISODES = 6;
	/** Page size of the lists on a category page. */
	static final int MOVIE_PAGE_SIZE = 6;
	/**
	 * Each playlist lists SEGMENTS segments of SEGMENT_SECONDS, so every episode lasts 3 × 4 = 12
	 * seconds. Each segment is SEGMENT_PACKETS packets, 16 × 188 = 3008 bytes.
	 */
	static final int SEGMENTS = 3, SEGMENT_SECONDS = 4, SEGMENT_PACKETS = 16;

	/**
	 * The server this copy of the class started; start and stop guard it with the class lock.
	 */
	private static SiteServer running;
	/**
	 * Set by setCatalogFile; while it is non-null it wins over the system property.
	 */
	private static Path catalogOverride;
	// Each Robolectric sandbox of a JVM loads this class anew, and only the first copy's server
	// answers; the logs are kept in the JVM's properties, so every copy reads the same ones.
	private static final List<Map<String, String>> errorReports = sharedList("hitv.site.errorReports");
	/**
	 * handle adds to this log before routing, so 404 and 500 requests are recorded too.
	 */
	private static final List<String> requests = sharedList("hitv.site.requests");

	@SuppressWarnings("unchecked")
	private static <T> List<T> sharedList(String key) {
		// computeIfAbsent on Properties lets the first caller create the list and hands every
		// later caller, other class copies included, the same object. The cast assumes nothing
		// else stored a different object under the key.
		return (List<T>) System.getProperties().computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>()));
	}

	private final HttpServer http;
	private final ExecutorService pool;

	private SiteServer(int port) throws IOException {
		// Binds to the loopback address only, and a backlog of 0 leaves the system default. A port
		// already in use throws BindException, which start turns into null.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// A cached pool gives each concurrent exchange a thread, and daemon threads don't keep the
		// JVM alive.
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "site-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		// Started from a daemon thread, so the dispatcher thread is a daemon too and a JVM that
		// never calls stop() can still exit.
		Thread starter = new Thread(http::start);
		starter.setDaemon(true);
		starter.start();
		try {
			// Waiting for start to return means the server accepts requests as soon as the
			// constructor ends.
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---------------------------------------------------------------- static API

	/** Starts the server on 127.0.0.1 (once; later calls return the running instance, or null where another copy serves). */
	public static synchronized SiteServer start() {
		if (running == null) {
			try {
				// Integer.getInteger gives 80 when the property is absent or not a number, e.g.
				// -Dhitv.site.port=8080 gives 8080.
				running = new SiteServer(Integer.getInteger(PORT_PROPERTY, 80));
			} catch (java.net.BindException e) {
				return null; // already served: each Robolectric sandbox of a JVM loads this class anew
			} catch (IOException e) {
				throw new UncheckedIOException("site server cannot listen", e);
			}
		}
		return running;
	}

	/** Stops the server if it runs. */
	public static synchronized void stop() {
		if (running != null) {
			// stop(0) closes at once without waiting for open exchanges, and shutdownNow
			// interrupts the handler threads. Clearing running lets a later start bind again.
			running.http.stop(0);
			running.pool.shutdownNow();
			running = null;
		}
	}

	/** Chooses the catalog file; null goes back to the system property or the default. */
	public static synchronized void setCatalogFile(Path file) {
		// Takes effect on the next request, because every request loads the catalog again.
		catalogOverride = file;
	}

	/** The catalog file answers are computed from. */
	public static synchronized Path catalogFile() {
		if (catalogOverride != null)
			return catalogOverride;
		return Paths.get(System.getProperty(CATALOG_PROPERTY, DEFAULT_CATALOG));
	}

	/** Error reports received so far, oldest first: the decoded form fields (url, mac, error, dev, ver). */
	public static List<Map<String, String>> errorReports() {
		// Iterating a synchronized list needs its own lock, so the copy is taken under it; callers
		// get a snapshot that later reports don't change.
		synchronized (errorReports) {
			return new ArrayList<>(errorReports);
		}
	}

	public static void clearErrorReports() {
		errorReports.clear();
	}

	/** Requests received so far, oldest first, as "METHOD host /path?query". */
	public static List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	public static void clearRequests() {
		requests.clear();
	}

	public int port() {
		// The port actually bound, which differs from the requested one only when 0 let the system
		// pick.
		return http.getAddress().getPort();
	}

	/** Runs the server until killed: java [-Dhitv.site.catalog=FILE] ... SiteServer [CATALOG]. */
	public static void main(String[] args) throws InterruptedException {
		if (args.length > 0)
			setCatalogFile(Paths.get(args[0]));
		SiteServer s = start();
		System.out.println("site server on 127.0.0.1:" + s.port() + ", catalog " + catalogFile().toAbsolutePath());
		// Joining the current thread never returns, which keeps main alive while the daemon
		// threads serve.
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- dispatch

	private static final class Answer {
		/**
		 * The Content-Type header value, sent unchanged.
		 */
		final String type;
		final byte[] body;

		Answer(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		// The host decides the absolute playlist and APK URLs, so those links lead back to the
		// name the client used.
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null || host.isEmpty())
			host = DEFAULT_HOST;
		String rawPath = ex.getRequestURI().getRawPath();
		String query = ex.getRequestURI().getRawQuery();
		requests.add(ex.getRequestMethod() + " " + host + " " + rawPath + (query == null ? "" : "?" + query));
		int status = 200;
		Answer a;
		try {
			// The body is read for every method, but only the POST routes use it.
			byte[] body = ex.getRequestBody().readAllBytes();
			// Because the catalog is loaded per request, file edits show on the next request. A
			// parse error becomes a 500 whose body is the exception text.
			a = route(ex.getRequestMethod(), rawPath, query == null ? "" : query, host, body,
					Catalog.load(catalogFile()));
			// Builders return null for an unknown path shape, film or category, and that null
			// becomes a 404 here.
			if (a == null) {
				status = 404;
				a = new Answer("text/plain", ("not found: " + rawPath + "\n").getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			status = 500;
			a = new Answer("text/plain", (e + "\n").getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", a.type);
		// The exact body length is sent up front. An empty body (GET /st/errors with no reports)
		// passes 0, which HttpServer takes as chunked encoding, and it still delivers an empty
		// body.
		ex.sendResponseHeaders(status, a.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(a.body);
		}
	}

	private static Answer route(String method, String rawPath, String query, String host, byte[] body, Catalog c)
			throws IOException {
		// Path segments, each URL-decoded (so an encoded search key may hold any character).
		String[] s = rawPath.equals("/") ? new String[0] : rawPath.substring(1).split("/", -1);
		// Example: /search/c/a%20b/page/1/ps/16 gives [search, c, a b, page, 1, ps, 16].
		// URLDecoder also turns '+' into a space. The -1 limit keeps a trailing empty segment, so
		// /movie/ gives [movie, ""].
		for (int i = 0; i < s.length; i++)
			s[i] = URLDecoder.decode(s[i], StandardCharsets.UTF_8);
		String first = s.length > 0 ? s[0] : "";

		// POST is accepted only at the root (update check), at /st/error, and under /hls, which
		// then routes like GET. Any other POST, and any method other than GET or POST, gives 404.
		if (method.equals("POST")) {
			// ISO-8859-1 maps every byte to one char, and the update regex looks only for ASCII
			// digits.
			if (s.length == 0)
				return updateCheck(c, host, new String(body, StandardCharsets.ISO_8859_1));
			if (rawPath.equals("/st/error"))
				return errorReport(new String(body, StandardCharsets.ISO_8859_1));
			if (!first.equals("hls"))
				return null;
		} else if (!method.equals("GET")) {
			return null;
		}

		// Each case checks the segment count, so extra or missing parts give 404.
		switch (first) {
		case "":
			// Only "/" itself has no segments; "//" gives ["", ""], which has first segment "" and
			// so gets 404.
			return s.length == 0 ? xml(Pages.home(c)) : null;
		case "popular.xml":
			return xml(Pages.popular(c));
		case "movie":
			// stripXml lets both /movie/CAT.xml and /movie/CAT work, and an unknown category makes
			// Pages.movie return null.
			return s.length == 2 ? xml(Pages.movie(c, c.category(stripXml(s[1])))) : null;
		case "info":
			return s.length == 2 ? xml(Pages.info(c, c.film(stripXml(s[1])), host)) : null;
		case "cate":
			return xml(posterList(c, s, query));
		case "similar":
			return s.length == 2 ? xml(Lists.similar(c, c.film(stripXml(s[1])))) : null;
		case "series":
			// The film id is used as is, while the rate segment loses its .xml, e.g.
			// /series/f1/hd.xml gives film f1 and the {hd, …} row.
			return s.length == 3 ? xml(Lists.episodes(c.film(s[1]), rate(stripXml(s[2])), host)) : null;
		case "search":
			return xml(search(c, s));
		case "img":
			// Any .png path under /img with at least one more segment gets a generated image; the
			// catalog is never consulted.
			return s.length >= 2 && rawPath.endsWith(".png") ? new Answer("image/png", Media.png(rawPath)) : null;
		case "hls":
			// Needs exactly /hls/FILM/EP/NAME; Media.hls checks the rest.
			return s.length == 4 ? Media.hls(c, s[1], s[2], s[3]) : null;
		case "apk":
			// Only the current version's package name is served, so a link to any other version
			// gives 404.
			return s.length == 2 && s[1].equals(apkName(c.appVersion))
					? new Answer("application/vnd.android.package-archive", Media.apk(c.appVersion))
					: null;
		case "st":
			return s.length == 2 && s[1].equals("errors") ? new Answer("text/plain; charset=utf-8", listErrors()) : null;
		default:
			return null;
		}
	}

	/** /cate/CAT/[area/AREA/]ps/N/p/M.xml with ?o=MODE. */
	private static String posterList(Catalog c, String[] s, String query) {
		// The category segment is required, and the rest must pair up. Example: [cate, c1, area,
		// X, ps, 6, p, 1.xml] gives {area=X, ps=6, p=1.xml}.
		if (s.length < 2)
			return null;
		Map<String, String> kv = pairs(s, 2);
		if (kv == null)
			return null;
		String cat = s[1];
		List<Film> films = new ArrayList<>();
		for (Film f : c.films)
			if ((cat.equals("all") || f.category.equals(cat)) && (!kv.containsKey("area") || f.area.equals(kv.get("area"))))
				films.add(f);
		// cate "all" needs no category entry; any other unknown category gives 404 even when no
		// film matched.
		if (!cat.equals("all") && c.category(cat) == null)
			return null;
		// The mode comes from ?o=, e.g. ?o=1 sorts newest year first; a missing or other value
		// sorts by rank.
		sort(films, param(query, "o"));
		// Built from the decoded values and encoded again, so area names stay URL-safe in the
		// template.
		String base = "/cate/" + enc(cat) + (kv.containsKey("area") ? "/area/" + enc(kv.get("area")) : "");
		// ps defaults to 12 and p to 1 when missing or not a number. p is the last segment and
		// loses its .xml, e.g. p/3.xml gives 3. {ps} and {p} stay as literal placeholders in the
		// template.
		return Lists.posters(films, intOr(kv.get("ps"), 12), intOr(stripXml(kv.getOrDefault("p", "1")), 1),
				base + "/ps/{ps}/p/{p}.xml");
	}

	/** /search/hot.xml, /search/tips/c/KEY, /search/c/KEY/page/N/ps/S. */
	private static String search(Catalog c, String[] s) {
		if (s.length == 2 && s[1].equals("hot.xml"))
			return Lists.hotWords(c);
		if (s.length == 4 && s[1].equals("tips") && s[2].equals("c"))
			return Lists.tips(c, s[3]);
		// Pairs from index 1: /search/c/KEY/page/N/ps/S gives {c=KEY, page=N, ps=S}, with KEY
		// already URL-decoded.
		Map<String, String> kv = pairs(s, 1);
		if (kv == null || !kv.containsKey("c"))
			return null;
		String key = kv.get("c");
		List<Film> found = new ArrayList<>();
		// A blank key matches nothing, which still yields a list whose page info reports one page.
		for (Film f : c.films)
			if (!key.trim().isEmpty() && f.matches(key.trim()))
				found.add(f);
		// Results come in rank order; the search URL carries no sort mode.
		sort(found, null);
		return Lists.posters(found, intOr(kv.get("ps"), 16), intOr(kv.get("page"), 1),
				"/search/c/" + enc(key) + "/page/{p}/ps/{ps}");
	}

	private static Answer updateCheck(Catalog c, String host, String json) {
		// Accepts the number with or without quotes, so "apk_code":"12" and "apk_code": 12 both
		// give 12. No match counts as 0, so any positive catalog version is offered.
		Matcher m = Pattern.compile("\"apk_code\"\\s*:\\s*\"?(-?\\d+)").matcher(json);
		int sent = m.find() ? Integer.parseInt(m.group(1)) : 0;
		StringBuilder b = new StringBuilder("{\"status\":\"ok\"");
		// Only a strictly newer catalog version offers an update; an equal or older code gets
		// action 0 with the current code.
		if (c.appVersion > sent) {
			b.append(",\"action\":1,\"apk_name\":\"HiTV_mvc\",\"apk_code\":\"").append(c.appVersion).append('"');
			// The MD5 covers the same bytes /apk/ serves, because Media.apk builds identical bytes
			// for a given version on every call.
			b.append(",\"apk_md5\":\"").append(md5(Media.apk(c.appVersion))).append('"');
			b.append(",\"apk_url\":\"http://").append(host).append("/apk/").append(apkName(c.appVersion)).append('"');
			b.append(",\"apk_log\":\"").append(jsonEsc(c.appLog)).append('"');
		} else {
			b.append(",\"apk_name\":\"HiTV_mvc\",\"apk_code\":\"").append(c.appVersion).append("\",\"action\":0");
		}
		b.append("}");
		return new Answer("application/json; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Answer errorReport(String form) {
		Map<String, String> report = new LinkedHashMap<>();
		// Parses URL-encoded form pairs: a pair without '=' gets an empty value. A repeated key
		// keeps its last value but the first key's position.
		for (String p : form.split("&")) {
			if (p.isEmpty())
				continue;
			int eq = p.indexOf('=');
			String k = eq < 0 ? p : p.substring(0, eq);
			String v = eq < 0 ? "" : p.substring(eq + 1);
			report.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		// Every POST to /st/error is stored, and an empty body is stored as an empty map.
		errorReports.add(report);
		return new Answer("text/plain", "ok".getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] listErrors() {
		StringBuilder b = new StringBuilder();
		// Works on a snapshot so new reports can't disturb the loop; each line is the map's
		// toString, e.g. {url=…, mac=…}.
		for (Map<String, String> r : errorReports())
			b.append(r).append('\n');
		return b.toString().getBytes(StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- pages (FactoryReadXML)

	static final class Pages {
		static String home(Catalog c) {
			// Every page opens the same root carrying the catalog's app version. Xml checks no
			// nesting, so each builder must close its opens in reverse order.
			Xml x = new Xml().open("HiTV", "onReturn", "", "ver", "" + c.appVersion);
			x.open("View", "type", "content", "bg", "/img/bg/content.png", "logo", LOGO);
			x.open("ChildView", "type", "searchwidget");
			// The {c} placeholder is left as it stands, and these paths match the /search routes.
			x.text("hot", "/search/hot.xml").text("tip", "/search/tips/c/{c}");
			x.open("item").text("title", "HiTV").text("url", "/search/c/{c}/page/{p}/ps/{s}").close("item");
			x.close("ChildView");
			// Of the fixed tiles, only the first points at a server page; the others are content
			// URIs, and two have an empty pic.
			x.open("ChildView", "type", "metro_flexible").open("list", "layout", "");
			tile(x, "1", "热门", "/img/tile/popular.png", "/popular.xml");
			tile(x, "2", "播放记录", "", "content://com.obderix.hitv.databases.PlayRecProvider/rec");
			tile(x, "3", "收藏", "", "content://com.obderix.hitv.databases.PlayRecProvider/fav");
			tile(x, "4", "我的HiTV", "/img/tile/myhitv.png", "content://com.obderix.hitv.activity/myHiTV");
			x.close("list").close("ChildView");
			x.open("ChildView", "type", "metro_fix").open("list", "layout", "");
			// One item per category in catalog file order, since categories is a LinkedHashMap.
			for (Category cat : c.categories.values())
				x.open("item", "id", "c" + cat.id).text("title", cat.title).text("onSelect", "/movie/" + cat.id + ".xml").close("item");
			x.open("item", "id", "videocache").text("title", "下载").text("onSelect", "videocache").close("item");
			x.close("list").close("ChildView");
			return x.close("View").close("HiTV").toString();
		}

		private static void tile(Xml x, String id, String title, String pic, String onSelect) {
			x.open("item", "id", id).text("title", title).text("pic", pic).text("onSelect", onSelect).close("item");
		}

		static String movie(Catalog c, Category current) {
			// An unknown category id gives null, which route turns into 404.
			if (current == null)
				return null;
			Xml x = new Xml().open("HiTV", "onReturn", "", "ver", "" + c.appVersion);
			x.open("View", "type", "movie", "bg", "", "logo", LOGO);
			x.open("ChildView", "type", "menu").open("list", "layout", "");
			for (Category cat : c.categories.values()) {
				// Identity comparison works because current came from this catalog's own map.
				if (cat == current)
					x.open("item", "id", "m" + cat.id, "show", "1");
				else
					x.open("item", "id", "m" + cat.id);
				x.text("title", cat.title).text("onSelect", "/movie/" + cat.id + ".xml").close("item");
			}
			x.close("list").close("ChildView");
			// For category c1 this is /cate/c1/ps/6/p/1.xml, which is both the initial poster list
			// and the first filter.
			String first = "/cate/" + current.id + "/ps/" + MOVIE_PAGE_SIZE + "/p/1.xml";
			x.open("ChildView", "type", "poster").text("include", first).close("ChildView");
			// Filters: the whole category, each of its areas, then every category together.
			x.open("ChildView", "type", "metro_fix").open("list", "layout", "");
			filter(x, "f0", "全部", first);
			// Areas of this category's films, in order of first appearance and without duplicates.
			Set<String> areas = new LinkedHashSet<>();
			for (Film f : c.films)
				if (f.category.equals(current.id))
					areas.add(f.area);
			int i = 1;
			// Ids run f1…fN for the areas and fN+1 for the all-categories item, e.g. two areas
			// give f0, f1, f2, f3.
			for (String area : areas)
				filter(x, "f" + i++, area, "/cate/" + current.id + "/area/" + enc(area) + "/ps/" + MOVIE_PAGE_SIZE + "/p/1.xml");
			filter(x, "f" + i, "全部分类", "/cate/all/ps/" + MOVIE_PAGE_SIZE + "/p/1.xml");
			x.close("list").close("ChildView");
			return x.close("View").close("HiTV").toString();
		}

		private static void filter(Xml x, String id, String title, String list) {
			// onSelect stays empty; the list URL goes in onShow with node=Poster.
			x.open("item", "id", id).text("title", title).text("onSelect", "").text("onShow", list, "node", "Poster").close("item");
		}

		static String info(Catalog c, Film f, String host) {
			// An unknown film id gives null and so 404.
			if (f == null)
				return null;
			Xml x = new Xml().open("HiTV", "onReturn", "", "ver", "" + c.appVersion);
			x.open("View", "type", "info", "bg", "", "logo", LOGO);
			// detail must come before series: the series parser reads the detail's title.
			x.open("ChildView", "type", "detail");
			x.text("title", f.title).text("director", f.director).text("actor", f.actor).text("area", f.area);
			// The film's category must be declared in the catalog; otherwise category() gives null
			// and the request ends in a 500.
			x.text("year", f.year).text("catalog", c.category(f.category).title).text("total", "" + f.episodes);
			// update always shows every episode as available, e.g. 3/3.
			x.text("update", f.episodes + "/" + f.episodes).text("des", f.description).text("pic", "/img/poster/" + f.id + "_big.png");
			x.open("rates");
			for (String[] r : RATES)
				x.text("item", r[1]);
			x.close("rates").close("ChildView");
			x.open("ChildView", "type", "series");
			// Example: 4 episodes (at most 6) go inline as 4 items with an hd and an sd url each,
			// while 10 episodes get two include lists instead.
			if (f.episodes <= INLINE_EPISODES) {
				// One source, every episode inline with one url per rate.
				x.open("list", "title", RATES[0][1], "type", RATES[0][0], "ua", "default");
				for (int ep = 1; ep <= f.episodes; ep++) {
					x.open("item").text("title", "" + ep).open("onPlay");
					for (String[] r : RATES)
						x.text("url", playlistUrl(host, f, ep, r[0]), "rate", r[1], "local", "");
					x.close("onPlay").close("item");
				}
				x.close("list");
			} else {
				// One source per rate, each listing its episodes in an include document.
				for (String[] r : RATES)
					x.open("list", "title", r[1], "type", r[0], "ua", "default")
							.text("include", "/series/" + f.id + "/" + r[0] + ".xml").close("list");
			}
			x.close("ChildView");
			x.open("ChildView", "type", "poster").text("include", "/similar/" + f.id + ".xml").close("ChildView");
			return x.close("View").close("HiTV").toString();
		}

		static String popular(Catalog c) {
			Xml x = new Xml().open("HiTV", "onReturn", "", "ver", "" + c.appVersion);
			x.open("View", "type", "popular", "bg", "/img/bg/popular.png", "logo", "");
			// The top 20 films across all categories by rank.
			x.open("ChildView", "type", "poster2").text("include", "/cate/all/ps/20/p/1.xml").close("ChildView");
			return x.close("View").close("HiTV").toString();
		}
	}

	// ---------------------------------------------------------------- lists (ReadXML)

	static final class Lists {
		/** A poster list (readCateXML_mvc): page info and the page's films. */
		static String posters(List<Film> films, int ps, int p, String indexTemplate) {
			// A ps below 1 becomes 1, so the division below never sees zero.
			ps = Math.max(1, ps);
			// Ceiling division with at least one page: 13 films at ps 6 give (13+5)/6 = 3 pages,
			// and no films still give 1.
			int sum = Math.max(1, (films.size() + ps - 1) / ps);
			Xml x = new Xml().open("result").text("status", "OK");
			x.open("Page").text("pageSize", "" + ps).text("currentPage", "" + p).text("sumPages", "" + sum);
			if (indexTemplate != null)
				x.empty("index", "onSelect", indexTemplate);
			// Next is clamped to the last page and previous to 1…sum. For p=3 and sum=3, next is 3
			// and previous 2; for p=5 and sum=3, previous is 3.
			x.open("item").text("title", "下一页").text("c", "" + Math.min(p + 1, sum)).close("item");
			x.open("item").text("title", "上一页").text("c", "" + Math.max(1, Math.min(p - 1, sum))).close("item");
			x.close("Page").open("list");
			// Lists indexes (p-1)*ps up to p*ps, cut at the list end, e.g. p=2 and ps=6 over 8
			// films gives indexes 6 and 7. A page past the end, or p below 1, lists nothing.
			for (int i = (p - 1) * ps; p >= 1 && i < Math.min(films.size(), p * ps); i++) {
				Film f = films.get(i);
				x.open("item").text("title", f.title).text("pic", "/img/poster/" + f.id + ".png")
						.text("onSelect", "/info/" + f.id + ".xml").close("item");
			}
			return x.close("list").close("result").toString();
		}

		/** Up to 4 films: same category first, then the rest, each by popularity. */
		static String similar(Catalog c, Film f) {
			if (f == null)
				return null;
			List<Film> same = new ArrayList<>(), other = new ArrayList<>();
			// The film itself is skipped by identity.
			for (Film g : c.films)
				if (g != f)
					(g.category.equals(f.category) ? same : other).add(g);
			sort(same, null);
			sort(other, null);
			same.addAll(other);
			// At most 4 films on one page, and with no template posters writes no index element.
			return posters(same.subList(0, Math.min(4, same.size())), 4, 1, null);
		}

		/** Episode list of one source (readSearchResult). */
		static String episodes(Film f, String[] rate, String host) {
			if (f == null || rate == null)
				return null;
			Xml x = new Xml().open("list");
			for (int ep = 1; ep <= f.episodes; ep++)
				x.open("item").text("title", "" + ep).open("onPlay")
						.text("url", playlistUrl(host, f, ep, rate[0]), "rate", rate[1], "local", "").close("onPlay").close("item");
			return x.close("list").toString();
		}

		/** The six most popular titles. */
		static String hotWords(Catalog c) {
			// Sorting a copy leaves the catalog's file order unchanged.
			List<Film> films = new ArrayList<>(c.films);
			sort(films, null);
			List<String> words = new ArrayList<>();
			for (Film f : films.subList(0, Math.min(6, films.size())))
				words.add(f.title);
			return tips(words);
		}

		/** Titles, directors and actors containing the typed key, at most 10. */
		static String tips(Catalog c, String key) {
			// Comparison is case-insensitive under Locale.ROOT, and a blank key yields no words.
			String k = key.trim().toLowerCase(Locale.ROOT);
			Set<String> words = new LinkedHashSet<>();
			List<Film> films = new ArrayList<>(c.films);
			sort(films, null);
			// Films are walked in rank order so popular films' words come first. The set drops
			// repeats such as an actor in two films, and stops adding at 10 while the loop runs
			// on.
			for (Film f : films)
				for (String w : f.words())
					if (!k.isEmpty() && w.toLowerCase(Locale.ROOT).contains(k) && words.size() < 10)
						words.add(w);
			return tips(new ArrayList<>(words));
		}

		private static String tips(List<String> words) {
			// The title list holds each word as is and the link list the same word URL-encoded, in
			// the same order, so item i of one matches item i of the other.
			Xml x = new Xml().open("result").text("status", "OK").text("count", "" + words.size()).open("title");
			for (String w : words)
				x.text("item", w);
			x.close("title").open("link");
			for (String w : words)
				x.text("item", enc(w));
			return x.close("link").close("result").toString();
		}
	}

	// ---------------------------------------------------------------- images, video, apk

	static final class Media {
		/** A solid-colour PNG; the colour comes from the path, the size from its kind. */
		static byte[] png(String path) throws IOException {
			// The default is a 90×120 poster; backgrounds are 128×72, tiles 160×90 and big posters
			// 180×240. The checks run in order, so a _big.png under /img/bg/ still gets background
			// size.
			int w = 90, h = 120;
			if (path.startsWith("/img/bg/")) {
				w = 128;
				h = 72;
			} else if (path.startsWith("/img/tile/")) {
				w = 160;
				h = 90;
			} else if (path.endsWith("_big.png")) {
				w = 180;
				h = 240;
			}
			// The colour comes from the path's hash, so a path always gets the same colour. OR
			// with 0x404040 sets bit 6 of each channel, so no channel falls below 64.
			int rgb = path.hashCode() | 0x404040;
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < h; y++) {
				raw.write(0); // filter: none
				for (int i = 0; i < w; i++) {
					// write keeps the low 8 bits, so the three shifts yield the red, green and
					// blue bytes.
					raw.write(rgb >> 16);
					raw.write(rgb >> 8);
					raw.write(rgb);
				}
			}
			ByteArrayOutputStream idat = new ByteArrayOutputStream();
			// DeflaterOutputStream writes zlib format (header plus Adler checksum), which is what
			// IDAT needs. Closing it finishes the stream before idat is read.
			try (DeflaterOutputStream z = new DeflaterOutputStream(idat, new Deflater(9))) {
				raw.writeTo(z);
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			// Width and height are big-endian 32-bit with the top two bytes 0, so sizes stay below
			// 65536. Then come bit depth 8, colour type 2 (RGB) and zero compression, filter and
			// interlace.
			byte[] ihdr = { 0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 };
			chunk(png, "IHDR", ihdr);
			chunk(png, "IDAT", idat.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		}

		private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
			byte[] t = type.getBytes(StandardCharsets.US_ASCII);
			// Chunk layout is length, type, data, then a CRC-32 over the type and data only.
			writeInt(out, data.length);
			out.write(t);
			out.write(data);
			CRC32 crc = new CRC32();
			crc.update(t);
			crc.update(data);
			writeInt(out, (int) crc.getValue());
		}

		private static void writeInt(ByteArrayOutputStream out, int v) {
			// Big-endian, as PNG needs; write keeps just the low byte of each shift.
			out.write(v >>> 24);
			out.write(v >>> 16);
			out.write(v >>> 8);
			out.write(v);
		}

		/** /hls/FILM/EP/RATE.m3u8 (playlist) or /hls/FILM/EP/RATE_I.ts (segment). */
		static Answer hls(Catalog c, String film, String episode, String name) {
			Film f = c.film(film);
			// A non-numeric episode becomes 0 and fails the range check; a film with 3 episodes
			// accepts 1 to 3.
			int ep = intOr(episode, 0);
			if (f == null || ep < 1 || ep > f.episodes)
				return null;
			// The name must be exactly hd.m3u8, sd.m3u8, hd_N.ts or sd_N.ts; group 2 is null for a
			// playlist.
			Matcher m = Pattern.compile("(hd|sd)(?:\\.m3u8|_(\\d+)\\.ts)").matcher(name);
			if (!m.matches())
				return null;
			String rate = m.group(1);
			if (m.group(2) == null) {
				// Segments are listed by relative name, e.g. hd_0.ts, which resolves against the
				// playlist URL into the same /hls/FILM/EP/ path.
				StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
				b.append("#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS).append("\n#EXT-X-MEDIA-SEQUENCE:0\n");
				for (int i = 0; i < SEGMENTS; i++)
					b.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(rate).append('_').append(i).append(".ts\n");
				b.append("#EXT-X-ENDLIST\n");
				return new Answer("application/vnd.apple.mpegurl", b.toString().getBytes(StandardCharsets.US_ASCII));
			}
			int seg = Integer.parseInt(m.group(2));
			// The index must be below SEGMENTS, so with 3 segments hd_3.ts gives 404.
			if (seg >= SEGMENTS)
				return null;
			return new Answer("video/mp2t", segment(f.id + "/" + ep + "/" + rate + "_" + seg));
		}

		/** MPEG-TS null packets (188 bytes each) whose payload names the segment. */
		static byte[] segment(String label) {
			// Each 188-byte packet has sync byte 0x47, PID 0x1FFF (the null PID, which players
			// discard) and payload-only control with counter p mod 16. Its remaining 184 bytes are
			// this label text.
			byte[] text = ("HiTV stand-in segment " + label + " ").getBytes(StandardCharsets.US_ASCII);
			byte[] out = new byte[188 * SEGMENT_PACKETS];
			for (int p = 0; p < SEGMENT_PACKETS; p++) {
				int o = p * 188;
				out[o] = 0x47;
				out[o + 1] = 0x1f;
				out[o + 2] = (byte) 0xff;
				out[o + 3] = (byte) (0x10 | (p & 0x0f));
				for (int i = 4; i < 188; i++)
					out[o + i] = text[(p * 184 + i - 4) % text.length];
			}
			return out;
		}

		/** The update package: a small zip naming its version (same bytes on every call). */
		static byte[] apk(int version) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
					ZipEntry e = new ZipEntry("version.txt");
					// A fixed entry time keeps the zip bytes, and so the MD5 in the update answer,
					// identical for a version.
					e.setTime(1577836800000L);
					zip.putNextEntry(e);
					zip.write(("HiTV_mvc versionCode=" + version + "\n").getBytes(StandardCharsets.US_ASCII));
					zip.closeEntry();
				}
				return bytes.toByteArray();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	// ---------------------------------------------------------------- catalog

	static final class Category {
		/**
		 * The id comes from the [category ID] header, and the title stays empty until a title line
		 * sets it.
		 */
		String id, title = "";
	}

	static final class Film {
		String id, title = "", category = "", director = "", actor = "", area = "", year = "", description = "";
		/**
		 * episodes is at least 1, and films without a rank get MAX_VALUE, so they sort after
		 * ranked films.
		 */
		int episodes = 1, rank = Integer.MAX_VALUE;

		List<String> words() {
			List<String> w = new ArrayList<>();
			w.add(title);
			w.add(director);
			// actor is comma-separated, so "A, B" yields the words A and B.
			for (String a : actor.split(","))
				w.add(a.trim());
			return w;
		}

		boolean matches(String key) {
			// A case-insensitive substring match over the title, director and each actor.
			String k = key.toLowerCase(Locale.ROOT);
			for (String w : words())
				if (w.toLowerCase(Locale.ROOT).contains(k))
					return true;
			return false;
		}
	}

	static final class Catalog {
		int appVersion;
		String appLog = "";
		/**
		 * A repeated category id replaces the earlier value but keeps its original position.
		 */
		final Map<String, Category> categories = new LinkedHashMap<>();
		final List<Film> films = new ArrayList<>();

		Category category(String id) {
			return categories.get(id);
		}

		Film film(String id) {
			// A linear search, so with duplicate film ids the first one wins.
			for (Film f : films)
				if (f.id.equals(id))
					return f;
			return null;
		}

		/**
		 * Blank lines and # lines are skipped; [category ID] and [film ID] start blocks, and key:
		 * value lines set fields of the current block. Lines before any header may set only
		 * app_version and app_log. Unknown headers and keys throw with file:line, which becomes a
		 * 500.
		 */
		static Catalog load(Path file) throws IOException {
			Catalog c = new Catalog();
			Object block = c;
			int n = 0;
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				n++;
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				if (line.startsWith("[") && line.endsWith("]")) {
					// The header must split into exactly two words, e.g. [film f1]; [film] or
					// [film a b] throws.
					String[] h = line.substring(1, line.length() - 1).trim().split("\\s+");
					if (h.length == 2 && h[0].equals("category")) {
						Category cat = new Category();
						cat.id = h[1];
						c.categories.put(cat.id, cat);
						block = cat;
					} else if (h.length == 2 && h[0].equals("film")) {
						Film f = new Film();
						f.id = h[1];
						c.films.add(f);
						block = f;
					} else {
						throw new IOException(file + ":" + n + ": unknown block " + line);
					}
					continue;
				}
				// Only the first colon splits, so "description: a: b" gives "a: b".
				int colon = line.indexOf(':');
				if (colon < 0)
					throw new IOException(file + ":" + n + ": expected key: value");
				String k = line.substring(0, colon).trim(), v = line.substring(colon + 1).trim();
				// Once a header is read, block never returns to c, so later app_version or app_log
				// lines throw.
				if (block == c && k.equals("app_version"))
					c.appVersion = Integer.parseInt(v);
				else if (block == c && k.equals("app_log"))
					c.appLog = v;
				else if (block instanceof Category && k.equals("title"))
					((Category) block).title = v;
				else if (block instanceof Film)
					setFilm((Film) block, k, v, file + ":" + n);
				else
					throw new IOException(file + ":" + n + ": unknown key " + k);
			}
			return c;
		}

		private static void setFilm(Film f, String k, String v, String where) throws IOException {
			switch (k) {
			case "title": f.title = v; break;
			case "category": f.category = v; break;
			case "director": f.director = v; break;
			case "actor": f.actor = v; break;
			case "area": f.area = v; break;
			case "year": f.year = v; break;
			case "description": f.description = v; break;
			// Values below 1 become 1. A non-number throws NumberFormatException, which handle
			// also turns into a 500.
			case "episodes": f.episodes = Math.max(1, Integer.parseInt(v)); break;
			case "rank": f.rank = Integer.parseInt(v); break;
			default: throw new IOException(where + ": unknown film key " + k);
			}
		}
	}

	// ---------------------------------------------------------------- helpers

	/** A tiny XML writer: UTF-8, escaped text and attributes, one element per line. */
	static final class Xml {
		/**
		 * The declaration comes first, so toString always yields a whole document.
		 */
		private final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

		Xml open(String tag, String... attrs) {
			start(tag, attrs);
			b.append('\n');
			return this;
		}

		private void start(String tag, String... attrs) {
			b.append('<').append(tag);
			// Attributes are name/value pairs, and an odd trailing name is dropped. Values are
			// escaped, names are not.
			for (int i = 0; i + 1 < attrs.length; i += 2)
				b.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
			b.append('>');
		}

		Xml close(String tag) {
			b.append("</").append(tag).append(">\n");
			return this;
		}

		/**
		 * One element per line with escaped content, e.g. text("c", "a&b") gives <c>a&amp;b</c>.
		 */
		Xml text(String tag, String value, String... attrs) {
			start(tag, attrs);
			b.append(esc(value));
			return close(tag);
		}

		Xml empty(String tag, String... attrs) {
			start(tag, attrs);
			// Puts '/' before the '>' that start just wrote, turning <index …> into <index …/>.
			b.insert(b.length() - 1, '/');
			b.append('\n');
			return this;
		}

		@Override
		public String toString() {
			return b.toString();
		}

		static String esc(String s) {
			// & is replaced first so the entities added afterwards aren't escaped twice. Every
			// attribute is double-quoted, so apostrophes can stay.
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
	}

	private static Answer xml(String doc) {
		// A null document passes through as null, which route returns and handle answers with 404.
		return doc == null ? null : new Answer("text/xml; charset=utf-8", doc.getBytes(StandardCharsets.UTF_8));
	}

	static String playlistUrl(String host, Film f, int episode, String rate) {
		// host includes any port from the Host header, e.g. name:8080, so links keep the port.
		return "http://" + host + "/hls/" + f.id + "/" + episode + "/" + rate + ".m3u8";
	}

	static String apkName(int version) {
		return "HiTV_mvc-" + version + ".apk";
	}

	/** Sorts by rank mode: 1 newest year first, 2 title, anything else popularity rank. */
	static void sort(List<Film> films, String mode) {
		// List.sort is stable, so films that tie keep file order. Mode 1 compares year as a string
		// in descending order, e.g. "2010" before "2009".
		Comparator<Film> byRank = Comparator.comparingInt(f -> f.rank);
		if ("1".equals(mode))
			films.sort(Comparator.comparing((Film f) -> f.year).reversed().thenComparing(byRank));
		else if ("2".equals(mode))
			films.sort(Comparator.comparing((Film f) -> f.title.toLowerCase(Locale.ROOT)).thenComparing(byRank));
		else
			films.sort(byRank);
	}

	/**
	 * An unknown rate key gives null, so Lists.episodes returns null and the request gets 404.
	 */
	private static String[] rate(String name) {
		for (String[] r : RATES)
			if (r[0].equals(name))
				return r;
		return null;
	}

	/** Reads segments from index start as key/value pairs; null if they don't pair up. */
	private static Map<String, String> pairs(String[] s, int start) {
		// The count after start must be even: the 6 segments after cate/CAT pair up, while 5 give
		// null.
		if ((s.length - start) % 2 != 0)
			return null;
		Map<String, String> kv = new LinkedHashMap<>();
		for (int i = start; i < s.length; i += 2)
			kv.put(s[i], s[i + 1]);
		return kv;
	}

	/** The value of a query parameter (the app appends ?o= even after a "?", so split on both). */
	private static String param(String query, String name) {
		// e.g. "x=1?o=2" gives 2. The value comes back raw, not URL-decoded.
		for (String p : query.split("[&?]"))
			if (p.startsWith(name + "="))
				return p.substring(name.length() + 1);
		return null;
	}

	private static String stripXml(String s) {
		return s.endsWith(".xml") ? s.substring(0, s.length() - 4) : s;
	}

	private static int intOr(String s, int dflt) {
		try {
			// Trims before parsing, and null, empty or non-numeric text gives the default.
			return s == null ? dflt : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	static String enc(String s) {
		// Form encoding turns spaces into '+', which URLDecoder in route turns back into spaces.
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String jsonEsc(String s) {
		// Backslash is escaped first so the added backslashes aren't doubled; other control
		// characters pass unchanged.
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
