// Stand-in for the app's remote servers: one HTTP server on the loopback address that answers every endpoint
// the app calls, computed from each request and from the data files under stubs/data.
package sollerix.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The app's request for http(s)://HOST[:PORT]/PATH?QUERY arrives here as /HOST[:PORT]/PATH?QUERY, so the
 * first path segment names the original server. GET and POST are answered alike.
 * Run: java -cp target/test-classes sollerix.stubs.StubServer [port] (default 8089; -Dstubs.data=DIR
 * names another data folder).
 */
public class StubServer {

	private static HttpServer server;
	private static ExecutorService executor;
	private static Path data;
	/** Accounts by lower-case mail: password, firstName, lastName, token, position. */
	private static final Map<String, Map<String, Object>> accounts = new ConcurrentHashMap<>();
	/** Registered devices by lower-case account id ("empty" without an account), then device id. */
	private static final Map<String, Map<String, Object>> devices = new ConcurrentHashMap<>();
	private static final Map<String, byte[]> archives = new ConcurrentHashMap<>();
	private static final SecureRandom random = new SecureRandom();
	private static final double EARTH_RADIUS = 6371000;
	/** Per route type in RouteType order: profile tag, speed in km/h, detour over the straight line. */
	private static final String[] ROUTE_TAGS = { "FASTEST", "SHORTEST", "SUV", "4X4", "EXTREME", "HIKING" };
	private static final double[] ROUTE_SPEEDS = { 60, 45, 40, 30, 20, 4.5 };
	private static final double[] ROUTE_DETOURS = { 1.3, 1.2, 1.25, 1.15, 1.1, 1.05 };
	private static final Set<String> DETAIL_KEYS = Set.of("track", "header", "fotos", "activities", "arcs", "nodes",
			"speed");
	private static final Pattern TILE_PATH = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.(png|jpe?g)");

	private record Reply(int status, String type, byte[] body) {
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8089));
	}

	/** Starts listening on 127.0.0.1:port (0 takes a free port) and returns the base URL. */
	public static synchronized String start(int port) throws IOException {
		stop();
		data = dataDirectory();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", StubServer::handle);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server == null)
			return;
		server.stop(0);
		executor.shutdownNow();
		server = null;
	}

	/** -Dstubs.data, else stubs/data beside target/test-classes, else stubs/data under the working folder. */
	private static Path dataDirectory() {
		String configured = System.getProperty("stubs.data");
		if (configured != null)
			return Paths.get(configured);
		try {
			Path classes = Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			Path beside = classes.resolve("../../stubs/data").normalize();
			if (Files.isDirectory(beside))
				return beside;
		} catch (Exception e) {
		}
		return Paths.get("stubs/data");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			URI uri = exchange.getRequestURI();
			String[] parts = uri.getPath().substring(1).split("/", 2);
			String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			reply = route(parts[0].toLowerCase(Locale.ROOT), "/" + (parts.length > 1 ? parts[1] : ""),
					query(uri.getRawQuery()), body);
		} catch (Exception e) {
			reply = text(500, e.toString());
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private static Reply route(String host, String path, Map<String, String> q, String body) throws Exception {
		String name = path.substring(path.lastIndexOf('/') + 1);
		String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
		switch (host) {
		case "data.example":
			if (path.equals("/wms/mobileApps/dataVersion.php"))
				return versions(q.get("tag"));
			break;
		case "adventure-maps.example":
			if (path.equals("/guide/php/get_adventures_by_tag_android.php"))
				return adventureList(q.get("tag"));
			if (path.equals("/guide/php/read_adventure.php"))
				return details(q.get("name"));
			break;
		case "maps.example":
			if (path.equals("/topoguidemap/php/read_adventure.php"))
				return details(q.get("name"));
			if (path.startsWith("/files/"))
				return vectorFile(name);
			break;
		case "www.maps.example":
			if (path.startsWith("/map_zip/") && ext.equals("map"))
				return tileArchive(name);
			break;
		case "maps-server.example":
			if (path.startsWith("/topoguide_apps/") && ext.equals("dat"))
				return infoFile(path.substring("/topoguide_apps/".length()));
			break;
		case "203.0.113.10":
			switch (path) {
			case "/wms/mobileApps/getPoisOfPath.php":
				return poisOfPath(body);
			case "/wms/wmsolv3xyz2.php":
				return tile(q.get("z"), q.get("x"), q.get("y"), "256", "terrain", "png"); // t is the map id (15, 16)
			case "/wms/mobileApps/maps.php":
				return vectorInfo(q.get("type"), q.get("region"));
			case "/navtest/nav_length.php":
				return routeLengths(q);
			case "/navtest/nav.php":
				return routeTml(q);
			}
			break;
		case "203.0.113.10:15083":
			if (path.equals("/login"))
				return tokenLogin(body);
			break;
		case "203.0.113.10:15084":
			if (path.startsWith("/api/"))
				return downloadKey(path.substring("/api/".length()));
			break;
		case "mapsvendor.example":
			return account(body);
		case "www.yournavigation.org":
			if (path.equals("/api/1.0/gosmore.php"))
				return routeKml(q);
			break;
		case "openls.geog.uni-heidelberg.de":
			if (path.equals("/route"))
				return routeXls(q);
			break;
		case "assets.example":
			if (ext.equals("svg"))
				return new Reply(200, "image/svg+xml", Generated.svgIcon(name.substring(0, name.length() - 4)));
			break;
		}
		// Any host ending in .tiles.virtualearth.net answers an r, a or h quadkey tile with a
		// picture generated from the tile's zoom and position, not with Bing's imagery; only the
		// style changes with the letter.
		if (host.endsWith(".tiles.virtualearth.net") && path.matches("/tiles/[rah][0-3]+\\.jpeg"))
			return bingTile(name.charAt(0), name.substring(1, name.length() - 5));
		// Wikimapia overlay tiles are generated images too, built from the zoom, x and y
		// parameters alone rather than from the service's map data.
		if (host.endsWith("wikimapia.org") && q.containsKey("zoom"))
			return tile(q.get("zoom"), q.get("x"), q.get("y"), "256", "overlay", "png");
		// A /z/x/y.png or .jpg path on any remaining host, the scheme OpenStreetMap-style tile
		// servers use, gets a generated road-style tile rather than a rendered map.
		Matcher m = TILE_PATH.matcher(path);
		if (m.matches())
			return tile(m.group(1), m.group(2), m.group(3), "256", "road", m.group(4).equals("png") ? "png" : "jpeg");
		if (Set.of("jpg", "jpeg", "png", "gif").contains(ext))
			return new Reply(200, "image/" + (ext.equals("jpg") ? "jpeg" : ext),
					Generated.photo(name, ext.equals("jpg") ? "jpeg" : ext));
		if (ext.equals("pdf"))
			return new Reply(200, "application/pdf", Generated.pdf(name));
		return notFound(host + path);
	}

	// --- #1 versions, #2 adventure list, #7 adventure details, #3 download key ---

	private static Reply versions(String tag) throws IOException {
		Map<String, Object> site = site(tag);
		if (site == null)
			return notFound("tag " + tag);
		Map<String, Object> versions = map(site.get("versions"));
		// map.size is the archive's size in KB (UpdateDialog shows it as such)
		map(versions.get("map")).put("size", (archive(tag, 256).length + 1023) / 1024);
		return json(versions);
	}

	private static Reply adventureList(String tag) throws IOException {
		if (site(tag) == null)
			return notFound("tag " + tag);
		Map<String, Object> content = Json.object(read(data.resolve(tag).resolve("data.json")));
		List<Map<String, Object>> adventures = adventures(tag);
		List<Object> summaries = new ArrayList<>();
		List<double[]> all = new ArrayList<>();
		for (Map<String, Object> adventure : adventures) {
			summaries.add(summary(adventure));
			all.addAll(track(adventure));
		}
		for (Object poi : list(content.get("pois")))
			all.add(new double[] { number(map(poi).get("x")), number(map(poi).get("y")) });
		double[] box = box(all);
		Map<String, Object> root = new LinkedHashMap<>();
		root.put("advs", keyed(summaries));
		root.put("extent", Map.of("minx", box[0], "miny", box[1], "maxx", box[2], "maxy", box[3]));
		root.put("poi_groups", keyed(list(content.get("poi_groups"))));
		root.put("pois", keyed(list(content.get("pois"))));
		root.put("apps", keyed(list(content.get("apps"))));
		Map<String, Object> userData = map(content.get("user_data"));
		userData.put("pdf", keyed(list(userData.get("pdf"))));
		root.put("user_data", userData);
		return json(root);
	}

	/** The adventure list entry: the file's own fields plus those computed from its track. */
	private static Map<String, Object> summary(Map<String, Object> adventure) {
		Map<String, Object> s = new LinkedHashMap<>();
		adventure.forEach((k, v) -> {
			if (!DETAIL_KEYS.contains(k))
				s.put(k, v);
		});
		List<double[]> track = track(adventure);
		double length = length(track, 0, track.size() - 1);
		double ascent = 0, descent = 0, max = -1e9, min = 1e9;
		for (int i = 0; i < track.size(); i++) {
			double z = track.get(i)[2];
			max = Math.max(max, z);
			min = Math.min(min, z);
			if (i > 0) {
				double dz = z - track.get(i - 1)[2];
				ascent += Math.max(dz, 0);
				descent += Math.max(-dz, 0);
			}
		}
		double[] box = box(track);
		double hours = length / 1000 / number(adventure.getOrDefault("speed", 4.0));
		s.put("length", Math.round(length));
		s.put("ascent", Math.round(ascent));
		s.put("descent", Math.round(descent));
		s.put("maxelev", Math.round(max));
		s.put("minelev", Math.round(min));
		// minutes, one more hour per 400 m climbed
		s.put("ascent_time", Math.round((hours + ascent / 400) * 60));
		s.put("descent_time", Math.round((hours + descent / 400) * 60));
		s.put("x", round6((box[0] + box[2]) / 2));
		s.put("y", round6((box[1] + box[3]) / 2));
		s.put("bbox", String.format(Locale.ROOT, "BOX(%.6f %.6f,%.6f %.6f)", box[1], box[0], box[3], box[2]));
		s.put("millestones", milestones(track));
		List<double[]> reversed = new ArrayList<>(track);
		Collections.reverse(reversed);
		s.put("revmillestones", milestones(reversed));
		// length per arc category: "category#metres,..."
		Map<Long, Long> categories = new LinkedHashMap<>();
		for (Object arc : list(adventure.get("arcs")))
			categories.merge((long) number(map(arc).get("category")), arcLength(map(arc), track), Long::sum);
		s.put("cat_length", categories.entrySet().stream().map(e -> e.getKey() + "#" + e.getValue())
				.collect(Collectors.joining(",")));
		return s;
	}

	/** "index,x,y" at every full kilometre along the track, joined by "#". */
	private static String milestones(List<double[]> track) {
		StringBuilder b = new StringBuilder();
		double walked = 0;
		int next = 1;
		for (int i = 1; i < track.size(); i++) {
			double[] a = track.get(i - 1), c = track.get(i);
			double step = distance(a, c);
			while (step > 0 && walked + step >= next * 1000.0) {
				double f = (next * 1000.0 - walked) / step;
				b.append(b.length() > 0 ? "#" : "").append(next).append(',')
						.append(round6(a[0] + f * (c[0] - a[0]))).append(',').append(round6(a[1] + f * (c[1] - a[1])));
				next++;
			}
			walked += step;
		}
		return b.toString();
	}

	private static Reply details(String path) throws IOException {
		if (path == null)
			return notFound("adventure");
		for (String tag : tags())
			for (Map<String, Object> adventure : adventures(tag))
				if (path.equals(adventure.get("path")))
					return json(detail(adventure, adventures(tag)));
		return notFound("adventure " + path);
	}

	private static Map<String, Object> detail(Map<String, Object> adventure, List<Map<String, Object>> siblings) {
		List<double[]> track = track(adventure);
		double[] box = box(track);
		Map<String, Object> d = new LinkedHashMap<>();
		d.put("header", adventure.get("header"));
		d.put("extent", Map.of("top", box[3], "bottom", box[1], "left", box[0], "right", box[2]));
		for (String lang : new String[] { "gr", "en", "fr" })
			d.put("detail_" + lang, Map.of("text", adventure.getOrDefault("detail_" + lang, "")));
		List<Object> fotos = new ArrayList<>();
		for (Object item : list(adventure.get("fotos")))
			fotos.add(placed(map(item), track));
		d.put("fotos", keyed(fotos));
		List<Object> activities = new ArrayList<>();
		for (Object item : list(adventure.get("activities"))) {
			Map<String, Object> activity = new LinkedHashMap<>(map(item));
			List<Object> pois = list(activity.remove("pois"));
			// one keyed POI map per language, each POI under the same key, its name in "n"
			for (String lang : new String[] { "GR", "EN", "FR", "DE" }) {
				List<Object> named = new ArrayList<>();
				for (Object poi : pois) {
					Map<String, Object> p = placed(map(poi), track);
					p.put("n", p.getOrDefault(lang, p.getOrDefault("EN", "")));
					p.keySet().removeAll(Set.of("GR", "EN", "FR", "DE"));
					named.add(p);
				}
				activity.put(lang, keyed(named));
			}
			activities.add(activity);
		}
		d.put("activities", keyed(activities));
		List<Object> coor = new ArrayList<>();
		double walked = 0, speed = number(adventure.getOrDefault("speed", 4.0)) / 3.6;
		for (int i = 0; i < track.size(); i++) {
			double[] p = track.get(i);
			walked += i > 0 ? distance(track.get(i - 1), p) : 0;
			// d: seconds from the start at the adventure's speed
			coor.add(Map.of("x", p[0], "y", p[1], "z", p[2], "d", Math.round(walked / speed)));
		}
		List<Object> arcs = new ArrayList<>();
		for (Object item : list(adventure.get("arcs"))) {
			Map<String, Object> arc = new LinkedHashMap<>(map(item));
			arc.put("arc_length", arcLength(arc, track));
			arcs.add(arc);
		}
		List<Object> nodes = new ArrayList<>();
		for (Object item : list(adventure.get("nodes"))) {
			Map<String, Object> node = placed(map(item), track);
			node.put("id", nodes.size() + 1);
			nodes.add(node);
		}
		d.put("data", Map.of("coor", keyed(coor), "arcs", keyed(arcs), "nodes", keyed(nodes)));
		// related: the other adventures of the tag that come within 300 m of this one
		List<Object> related = new ArrayList<>();
		for (Map<String, Object> other : siblings)
			if (!other.get("path").equals(adventure.get("path")) && nearest(track, track(other)) < 300)
				related.add(Map.of("r_adv", other.get("path")));
		d.put("related", keyed(related));
		return d;
	}

	/** A copy of item with x, y and z taken from its 1-based track index arr_id, unless it has its own. */
	private static Map<String, Object> placed(Map<String, Object> item, List<double[]> track) {
		Map<String, Object> p = new LinkedHashMap<>(item);
		int index = (int) number(p.getOrDefault("arr_id", 0L)) - 1;
		if (!p.containsKey("x") && index >= 0 && index < track.size()) {
			p.put("x", track.get(index)[0]);
			p.put("y", track.get(index)[1]);
			p.put("z", track.get(index)[2]);
		}
		return p;
	}

	/** Length in metres of the arc's track stretch llb..lub (1-based indexes). */
	private static long arcLength(Map<String, Object> arc, List<double[]> track) {
		int from = Math.max(0, (int) number(arc.get("llb")) - 1);
		int to = Math.min(track.size() - 1, (int) number(arc.get("lub")) - 1);
		return Math.round(length(track, from, to));
	}

	private static Reply downloadKey(String path) throws Exception {
		// {tag}/{displayName}/ios/register/{deviceId}
		String[] parts = path.split("/", 5);
		if (parts.length != 5 || !parts[2].equals("ios") || !parts[3].equals("register") || site(parts[0]) == null)
			return notFound("register " + path);
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(path.getBytes(UTF_8));
		StringBuilder ck = new StringBuilder();
		for (int i = 0; i < 16; i++)
			ck.append(String.format("%02x", hash[i]));
		return json(Map.of("ck", ck.toString()));
	}

	// --- #4 info files, #5 user manual ---

	/** {tag}/{tag}_{version}_{size}_{lang}.dat or user_manual/user_manual_{lang}.dat */
	private static Reply infoFile(String path) throws IOException {
		Matcher manual = Pattern.compile("user_manual/user_manual_([a-z]{2})\\.dat").matcher(path);
		if (manual.matches()) {
			Path html = data.resolve("manual_" + manual.group(1) + ".html");
			return Files.exists(html) ? new Reply(200, "application/octet-stream", xorFile(read(html)))
					: notFound(path);
		}
		Matcher info = Pattern.compile("([a-z0-9_]+)/\\1_\\d+_.*_([a-z]{2})\\.dat").matcher(path);
		if (!info.matches() || site(info.group(1)) == null)
			return notFound(path);
		Path html = data.resolve(info.group(1)).resolve("info_" + info.group(2) + ".html");
		if (!Files.exists(html))
			return notFound(path);
		String text = read(html);
		// the images the pages use, listed after the data, each behind "-----"
		Set<String> images = new LinkedHashSet<>();
		Matcher src = Pattern.compile("src=\"([^\":]+)\"").matcher(text);
		while (src.find())
			images.add(src.group(1));
		StringBuilder trailer = new StringBuilder();
		for (String image : images)
			trailer.append("-----").append(image);
		byte[] file = xorFile(text);
		byte[] tail = trailer.toString().getBytes(UTF_8);
		byte[] all = new byte[file.length + tail.length];
		System.arraycopy(file, 0, all, 0, file.length);
		System.arraycopy(tail, 0, all, file.length, tail.length);
		return new Reply(200, "application/octet-stream", all);
	}

	/** 4 random key bytes, then the UTF-8 text XOR key[i % 4]; a key that would make "-----" is drawn again. */
	private static byte[] xorFile(String text) {
		byte[] plain = text.getBytes(UTF_8);
		byte[] out = new byte[plain.length + 4];
		do {
			random.nextBytes(out);
			for (int i = 0; i < plain.length; i++)
				out[4 + i] = (byte) (plain[i] ^ out[i % 4]);
		} while (new String(out, java.nio.charset.StandardCharsets.ISO_8859_1).contains("-----"));
		return out;
	}

	// --- #8 POIs along a path ---

	private static Reply poisOfPath(String body) throws IOException {
		String text = body.startsWith("data=") ? body.substring(5) : body;
		if (!text.startsWith("{"))
			text = URLDecoder.decode(text, UTF_8);
		Map<String, Object> request = Json.object(text);
		double radius = number(request.getOrDefault("radius", 0.001));
		List<double[]> path = new ArrayList<>();
		for (Object c : list(request.get("coordinates")))
			path.add(new double[] { number(list(c).get(0)), number(list(c).get(1)) });
		Map<String, Object> exclude = map(map(request.get("exclude")).get("points"));
		Set<String> excluded = new HashSet<>();
		for (String key : new String[] { "type", "osm_type" })
			for (Object value : list(exclude.get(key)))
				excluded.add(key + "=" + Json.write(value).replace("\"", ""));
		Map<String, Object> known = Json.object(read(data.resolve("extpois.json")));
		Map<String, Object> result = new LinkedHashMap<>();
		for (String group : new String[] { "places", "pois" }) {
			List<Object> found = new ArrayList<>();
			for (Object item : list(known.get(group))) {
				Map<String, Object> poi = map(item);
				double[] p = { number(poi.get("x")), number(poi.get("y")) };
				if (excluded.contains("type=" + Json.write(poi.get("type")).replace("\"", ""))
						|| excluded.contains("osm_type=" + poi.get("osm_type")) || distanceToPath(p, path) > radius)
					continue;
				found.add(Map.of("x", p[0], "y", p[1], "name", poi.get("name"), "type", poi.get("type")));
			}
			result.put(group, found);
		}
		return json(result);
	}

	/** Distance in degrees (as the request's radius) from p to the polyline. */
	private static double distanceToPath(double[] p, List<double[]> path) {
		double best = Double.MAX_VALUE;
		for (int i = 0; i < path.size(); i++) {
			double[] a = path.get(i), b = path.get(Math.min(i + 1, path.size() - 1));
			double dx = b[0] - a[0], dy = b[1] - a[1], len = dx * dx + dy * dy;
			double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / len));
			best = Math.min(best, Math.hypot(p[0] - a[0] - t * dx, p[1] - a[1] - t * dy));
		}
		return best;
	}

	// --- #9 account server, #10 token login ---

	private static Reply account(String body) {
		Map<String, Object> request = Json.object(body);
		String key = String.valueOf(request.getOrDefault("id", "")).trim().toLowerCase(Locale.ROOT);
		Map<String, String> in = new LinkedHashMap<>();
		map(request.get("data")).forEach((k, v) -> in.put(k, v instanceof String ? decode((String) v) : String.valueOf(v)));
		Map<String, Object> user = accounts.get(key);
		String command = String.valueOf(request.get("command"));
		switch (command) {
		case "register":
			if (!key.contains("@"))
				return accountReply("error", "A valid mail address is needed", null);
			if (in.getOrDefault("password", "").isEmpty())
				return accountReply("error", "A password is needed", null);
			Map<String, Object> created = new ConcurrentHashMap<>(Map.of("password", in.get("password"),
					"firstName", in.getOrDefault("firstName", ""), "lastName", in.getOrDefault("lastName", "")));
			if (accounts.putIfAbsent(key, created) != null)
				return accountReply("error", "This mail address is already registered", null);
			return accountReply("ok", "", names(created));
		case "login":
			if (user == null || !user.get("password").equals(in.get("password")))
				return accountReply("error", "Wrong mail address or password", null);
			user.put("token", newToken());
			Map<String, Object> reply = names(user);
			reply.put("token", encode((String) user.get("token")));
			return accountReply("ok", "", reply);
		case "addDevice":
		case "removeDevice":
			String deviceId = in.getOrDefault("deviceId", "");
			if (deviceId.isEmpty())
				return accountReply("error", "A device id is needed", null);
			if (user == null && !key.equals("empty"))
				return accountReply("error", "Unknown account", null);
			Map<String, Object> own = devices.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
			if (command.equals("addDevice"))
				own.put(deviceId, in);
			else if (own.remove(deviceId) == null)
				return accountReply("error", "Unknown device", null);
			return accountReply("ok", "", null);
		case "userPosition":
			if (user == null)
				return accountReply("error", "Unknown account", null);
			user.put("position", in);
			return accountReply("ok", "", null);
		default:
			return accountReply("error", "Unknown command " + command, null);
		}
	}

	private static Map<String, Object> names(Map<String, Object> user) {
		Map<String, Object> names = new LinkedHashMap<>();
		names.put("firstName", encode((String) user.get("firstName")));
		names.put("lastName", encode((String) user.get("lastName")));
		return names;
	}

	private static Reply accountReply(String response, String message, Map<String, Object> data) {
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("response", response);
		reply.put("message", message);
		reply.put("data", data == null ? Map.of() : data);
		return json(reply);
	}

	/** {"u","p","a"} against the accounts registered through #9. */
	private static Reply tokenLogin(String body) {
		Map<String, Object> request = Json.object(body);
		String user = String.valueOf(request.getOrDefault("u", "")).trim();
		Map<String, Object> account = accounts.get(user.toLowerCase(Locale.ROOT));
		if (account == null || !account.get("password").equals(request.get("p")))
			return json(Map.of("auth", false, "message", "Wrong user name or password"));
		account.put("token", newToken());
		return json(Map.of("username", user, "exp", System.currentTimeMillis() + 86_400_000L, "token",
				account.get("token")));
	}

	private static String newToken() {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	// --- #11 tile archive, #12-#14 tiles ---

	private static Reply tileArchive(String name) throws IOException {
		Matcher m = Pattern.compile("([a-z0-9_]+)_(\\d+)\\.map").matcher(name);
		if (!m.matches() || site(m.group(1)) == null)
			return notFound(name);
		// the number is the map's id (15, 16), as the tile URL's t; its tiles are 256 px
		return new Reply(200, "application/octet-stream", archive(m.group(1), 256));
	}

	private static byte[] archive(String tag, int tileSize) {
		return archives.computeIfAbsent(tag + "_" + tileSize, k -> {
			try {
				Map<String, Object> map = map(site(tag).get("map"));
				return Generated.tileArchive(String.valueOf(map.get("name")), bounds(map.get("bbox")),
						(int) number(map.get("minZoom")), (int) number(map.get("maxZoom")), tileSize);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}

	private static Reply tile(String z, String x, String y, String size, String style, String format)
			throws IOException {
		int zoom, tx, ty, pixels;
		try {
			zoom = Integer.parseInt(z);
			tx = Integer.parseInt(x);
			ty = Integer.parseInt(y);
			pixels = Integer.parseInt(size);
		} catch (NumberFormatException e) {
			return notFound("tile " + z + "/" + x + "/" + y);
		}
		if (zoom < 0 || zoom > 22 || tx < 0 || ty < 0 || tx >= 1 << zoom || ty >= 1 << zoom || pixels < 64
				|| pixels > 1024)
			return notFound("tile " + z + "/" + x + "/" + y);
		List<double[]> islands = new ArrayList<>();
		for (String tag : tags())
			islands.add(bounds(map(site(tag).get("map")).get("bbox")));
		return new Reply(200, "image/" + format, Generated.tile(zoom, tx, ty, pixels, style, format, islands));
	}

	/** Bing: r (road), a (aerial) or h (hybrid) and the quadkey of the tile. */
	private static Reply bingTile(char kind, String quadKey) throws IOException {
		int x = 0, y = 0;
		for (char digit : quadKey.toCharArray()) {
			x = x * 2 + ((digit - '0') & 1);
			y = y * 2 + ((digit - '0') >> 1);
		}
		return tile(String.valueOf(quadKey.length()), String.valueOf(x), String.valueOf(y), "256",
				kind == 'r' ? "road" : kind == 'a' ? "aerial" : "hybrid", "jpeg");
	}

	// --- #15, #16 vector maps ---

	/** The newest entry of vector/maps.json for the type and region. */
	private static Reply vectorInfo(String type, String region) throws IOException {
		Map<String, Object> best = null;
		for (Object item : list(Json.parse(read(data.resolve("vector").resolve("maps.json"))))) {
			Map<String, Object> entry = map(item);
			if (entry.get("type").equals(type) && entry.get("region").equals(region)
					&& (best == null || number(entry.get("version")) > number(best.get("version"))))
				best = entry;
		}
		if (best == null)
			return notFound("vector map " + type + "-" + region);
		return json(Map.of("version", (long) number(best.get("version")), "file", vectorFileName(best)));
	}

	private static String vectorFileName(Map<String, Object> entry) {
		return entry.get("type") + "-" + entry.get("region") + "-" + (long) number(entry.get("version")) + ".map";
	}

	private static Reply vectorFile(String name) throws IOException {
		for (Object item : list(Json.parse(read(data.resolve("vector").resolve("maps.json"))))) {
			Map<String, Object> entry = map(item);
			if (vectorFileName(entry).equals(name))
				return new Reply(200, "application/octet-stream", Generated.emptyVectorMap(bounds(entry.get("bbox")),
						LocalDate.parse(String.valueOf(entry.get("date"))).atStartOfDay().toInstant(ZoneOffset.UTC)
								.toEpochMilli()));
		}
		return notFound("vector map " + name);
	}

	// --- #17 route lengths, #18 routes ---

	/** [[lon1, lat1], [lon2, lat2]] from the named parameters, or null. */
	private static double[][] endpoints(Map<String, String> q, String lon1, String lat1, String lon2, String lat2) {
		try {
			return new double[][] { { Double.parseDouble(q.get(lon1)), Double.parseDouble(q.get(lat1)) },
					{ Double.parseDouble(q.get(lon2)), Double.parseDouble(q.get(lat2)) } };
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static double[][] endpoints(Map<String, String> q) {
		return endpoints(q, "lon1", "lat1", "lon2", "lat2");
	}

	/** "length-duration" in metres and seconds per route type (the routes #18 gives), comma separated. */
	private static Reply routeLengths(Map<String, String> q) {
		double[][] ends = endpoints(q);
		if (ends == null)
			return text(400, "lon1, lat1, lon2 and lat2 are needed");
		List<String> items = new ArrayList<>();
		for (int i = 0; i < ROUTE_TAGS.length; i++) {
			double length = routeLength(routePoints(ends, i));
			items.add(Math.round(length) + "-" + Math.round(length / (ROUTE_SPEEDS[i] / 3.6)));
		}
		return text(200, String.join(",", items));
	}

	/**
	 * The route of a profile in 1e-5 degree units: a gentle arc between the two ends whose bulge gives
	 * about the profile's detour over the straight line, a point every 100 m or so.
	 */
	private static List<long[]> routePoints(double[][] ends, int type) {
		int steps = (int) Math.max(2, Math.min(100, distance(ends[0], ends[1]) / 100));
		double bulge = Math.sqrt(Math.max(0, ROUTE_DETOURS[type] * ROUTE_DETOURS[type] - 1)) / 2;
		double dx = ends[1][0] - ends[0][0], dy = ends[1][1] - ends[0][1];
		List<long[]> points = new ArrayList<>();
		for (int i = 0; i <= steps; i++) {
			double t = (double) i / steps, off = bulge * Math.sin(Math.PI * t);
			points.add(new long[] { Math.round((ends[0][0] + t * dx - off * dy) * 1e5),
					Math.round((ends[0][1] + t * dy + off * dx) * 1e5) });
		}
		return points;
	}

	private static double routeLength(List<long[]> points) {
		double length = 0;
		for (int i = 1; i < points.size(); i++)
			length += distance(new double[] { points.get(i - 1)[0] / 1e5, points.get(i - 1)[1] / 1e5 },
					new double[] { points.get(i)[0] / 1e5, points.get(i)[1] / 1e5 });
		return length;
	}

	/** TML route: length, duration, extent, multiplier 1e-5 and XYZM (a first "lon#lat", then deltas). */
	private static Reply routeTml(Map<String, String> q) {
		double[][] ends = endpoints(q);
		int type = List.of(ROUTE_TAGS).indexOf(String.valueOf(q.get("profile")).toUpperCase(Locale.ROOT));
		if (ends == null || type < 0)
			return text(400, "profile, lon1, lat1, lon2 and lat2 are needed");
		List<long[]> points = routePoints(ends, type);
		long[] min = { Long.MAX_VALUE, Long.MAX_VALUE }, max = { Long.MIN_VALUE, Long.MIN_VALUE };
		StringBuilder xyzm = new StringBuilder();
		for (int i = 0; i < points.size(); i++) {
			long[] p = points.get(i);
			for (int k = 0; k < 2; k++) {
				min[k] = Math.min(min[k], p[k]);
				max[k] = Math.max(max[k], p[k]);
			}
			if (i == 0)
				xyzm.append(String.format(Locale.ROOT, "%.5f#%.5f", p[0] / 1e5, p[1] / 1e5));
			else
				xyzm.append(' ').append(p[0] - points.get(i - 1)[0]).append('#').append(p[1] - points.get(i - 1)[1]);
		}
		double length = routeLength(points);
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tml xmlns=\"http://maps.example/tml/1.0\">\n"
				+ "<route profile=\"" + ROUTE_TAGS[type] + "\">\n"
				+ String.format(Locale.ROOT, "<length>%d</length>\n<duration>%d</duration>\n", Math.round(length),
						Math.round(length / (ROUTE_SPEEDS[type] / 3.6)))
				+ String.format(Locale.ROOT,
						"<extentleft>%.5f</extentleft>\n<extentright>%.5f</extentright>\n"
								+ "<extenttop>%.5f</extenttop>\n<extentbottom>%.5f</extentbottom>\n",
						min[0] / 1e5, max[0] / 1e5, max[1] / 1e5, min[1] / 1e5)
				+ "<multiplier>0.00001</multiplier>\n<XYZM>" + xyzm + "</XYZM>\n</route>\n</tml>\n";
		return new Reply(200, "text/xml; charset=utf-8", xml.getBytes(UTF_8));
	}

	/** KML as yournavigation.org gives it: distance in km, traveltime in s, "lon,lat" coordinates. */
	private static Reply routeKml(Map<String, String> q) {
		// Unlike yournavigation.org, which routes over OpenStreetMap roads, the answer is the
		// computed arc that routePoints draws between the two ends; only v=foot (walking profile)
		// and fast=0 (shortest) are read, so any other vehicle, such as v=bicycle, gets the
		// fastest profile unless fast=0.
		double[][] ends = endpoints(q, "flon", "flat", "tlon", "tlat");
		if (ends == null)
			return text(400, "flat, flon, tlat and tlon are needed");
		int type = "foot".equals(q.get("v")) ? 5 : "0".equals(q.get("fast")) ? 1 : 0;
		List<long[]> points = routePoints(ends, type);
		double length = routeLength(points);
		StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<kml xmlns=\"http://earth.google.com/kml/2.0\"><Document>\n");
		kml.append(String.format(Locale.ROOT, "<distance>%.3f</distance>\n<traveltime>%d</traveltime>\n",
				length / 1000, Math.round(length / (ROUTE_SPEEDS[type] / 3.6))));
		kml.append("<Folder><Placemark><LineString><coordinates>\n");
		for (long[] p : points)
			kml.append(String.format(Locale.ROOT, "%.5f,%.5f\n", p[0] / 1e5, p[1] / 1e5));
		kml.append("</coordinates></LineString></Placemark></Folder></Document></kml>\n");
		return new Reply(200, "application/vnd.google-earth.kml+xml", kml.toString().getBytes(UTF_8));
	}

	/** OpenLS route answer: TotalTime (ISO 8601), TotalDistance in m, BoundingBox and RouteGeometry "lon lat". */
	private static Reply routeXls(Map<String, String> q) {
		// As with the KML route, this OpenLS answer follows a computed arc rather than the road
		// network that service routes over, and only routepref=Pedestrian and weighting=Shortest
		// change the profile; start and end must each be one "lon,lat" pair, or the reply is a
		// 400.
		String[] start = q.getOrDefault("start", "").split(","), end = q.getOrDefault("end", "").split(",");
		Map<String, String> ends = new LinkedHashMap<>();
		if (start.length == 2 && end.length == 2)
			ends.putAll(Map.of("lon1", start[0], "lat1", start[1], "lon2", end[0], "lat2", end[1]));
		double[][] from = endpoints(ends);
		if (from == null)
			return text(400, "start and end are needed");
		int type = "Pedestrian".equals(q.get("routepref")) ? 5 : "Shortest".equals(q.get("weighting")) ? 1 : 0;
		List<long[]> points = routePoints(from, type);
		double length = routeLength(points);
		long seconds = Math.round(length / (ROUTE_SPEEDS[type] / 3.6));
		long[] min = { Long.MAX_VALUE, Long.MAX_VALUE }, max = { Long.MIN_VALUE, Long.MIN_VALUE };
		StringBuilder line = new StringBuilder();
		for (long[] p : points) {
			for (int k = 0; k < 2; k++) {
				min[k] = Math.min(min[k], p[k]);
				max[k] = Math.max(max[k], p[k]);
			}
			line.append(String.format(Locale.ROOT, "<gml:pos>%.5f %.5f</gml:pos>", p[0] / 1e5, p[1] / 1e5));
		}
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xls:XLS xmlns:xls=\"http://www.opengis.net/xls\" "
				+ "xmlns:gml=\"http://www.opengis.net/gml\" version=\"1.1\"><xls:Response><xls:DetermineRouteResponse>"
				+ String.format(Locale.ROOT, "<xls:RouteSummary><xls:TotalTime>PT%dH%dM%dS</xls:TotalTime>"
						+ "<xls:TotalDistance uom=\"M\" value=\"%d\"/><xls:BoundingBox srsName=\"EPSG:4326\">"
						+ "<gml:pos>%.5f %.5f</gml:pos><gml:pos>%.5f %.5f</gml:pos></xls:BoundingBox></xls:RouteSummary>",
						seconds / 3600, seconds / 60 % 60, seconds % 60, Math.round(length), min[0] / 1e5, min[1] / 1e5,
						max[0] / 1e5, max[1] / 1e5)
				+ "<xls:RouteGeometry><gml:LineString srsName=\"EPSG:4326\">" + line
				+ "</gml:LineString></xls:RouteGeometry></xls:DetermineRouteResponse></xls:Response></xls:XLS>\n";
		return new Reply(200, "text/xml; charset=utf-8", xml.getBytes(UTF_8));
	}

	// --- data files ---

	private static List<String> tags() throws IOException {
		try (Stream<Path> files = Files.list(data)) {
			return files.filter(p -> Files.exists(p.resolve("site.json"))).map(p -> p.getFileName().toString())
					.sorted().collect(Collectors.toList());
		}
	}

	/** data/{tag}/site.json (versions and the map box), or null for an unknown tag. */
	private static Map<String, Object> site(String tag) throws IOException {
		if (tag == null || !tag.matches("[a-z0-9_]+"))
			return null;
		Path file = data.resolve(tag).resolve("site.json");
		return Files.exists(file) ? Json.object(read(file)) : null;
	}

	private static List<Map<String, Object>> adventures(String tag) throws IOException {
		List<Map<String, Object>> result = new ArrayList<>();
		try (Stream<Path> files = Files.list(data.resolve(tag).resolve("adventures"))) {
			for (Path file : files.filter(p -> p.toString().endsWith(".json")).sorted().collect(Collectors.toList()))
				result.add(Json.object(read(file)));
		}
		return result;
	}

	/** The track as [lon, lat, elevation] points. */
	private static List<double[]> track(Map<String, Object> adventure) {
		List<double[]> track = new ArrayList<>();
		for (Object p : list(adventure.get("track")))
			track.add(new double[] { number(list(p).get(0)), number(list(p).get(1)), number(list(p).get(2)) });
		return track;
	}

	private static String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file), UTF_8);
	}

	// --- helpers ---

	/** A list as a JSON object keyed "0", "1", ... (JsonKeys reads keys as numbers). */
	private static Map<String, Object> keyed(List<Object> items) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (Object item : items)
			map.put(Integer.toString(map.size()), item);
		return map;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object value) {
		return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object value) {
		return value instanceof List ? (List<Object>) value : new ArrayList<>();
	}

	private static double number(Object value) {
		return value instanceof Number ? ((Number) value).doubleValue() : 0;
	}

	private static double[] bounds(Object box) {
		List<Object> values = list(box);
		return new double[] { number(values.get(0)), number(values.get(1)), number(values.get(2)),
				number(values.get(3)) };
	}

	/** {minLon, minLat, maxLon, maxLat} of the points. */
	private static double[] box(List<double[]> points) {
		double[] box = { 180, 90, -180, -90 };
		for (double[] p : points) {
			box[0] = Math.min(box[0], p[0]);
			box[1] = Math.min(box[1], p[1]);
			box[2] = Math.max(box[2], p[0]);
			box[3] = Math.max(box[3], p[1]);
		}
		return box;
	}

	/** Great-circle distance in metres between [lon, lat] points. */
	private static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[1] - a[1]), dLon = Math.toRadians(b[0] - a[0]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
	}

	private static double length(List<double[]> track, int from, int to) {
		double length = 0;
		for (int i = from + 1; i <= to; i++)
			length += distance(track.get(i - 1), track.get(i));
		return length;
	}

	/** The smallest distance in metres between a point of one track and a point of the other. */
	private static double nearest(List<double[]> a, List<double[]> b) {
		double best = Double.MAX_VALUE;
		for (double[] p : a)
			for (double[] o : b)
				best = Math.min(best, distance(p, o));
		return best;
	}

	private static double round6(double value) {
		return Math.round(value * 1e6) / 1e6;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		return q;
	}

	private static String decode(String value) {
		return URLDecoder.decode(value, UTF_8);
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, UTF_8);
	}

	private static Reply json(Object value) {
		return new Reply(200, "application/json; charset=utf-8", Json.write(value).getBytes(UTF_8));
	}

	private static Reply text(int status, String body) {
		return new Reply(status, "text/plain; charset=utf-8", body.getBytes(UTF_8));
	}

	private static Reply notFound(String what) {
		return text(404, "not found: " + what);
	}
}
