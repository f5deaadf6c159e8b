/*
 * Stand-in for the courier's server, which the app reaches through its native client library.
 *
 * One HTTP path per terminal (POST /AppUser, /SendIdentifyCode, ...); each reads the request JSON
 * into the app's own org.dordarix.customer request class and answers {"code","message","data"},
 * code 1000 with message "成功" on success. Users, identify codes, addresses, orders and
 * complaints live in memory. Service sites, tracking events, transit times and the newest app
 * version (with its apk file, served under /apk/) are read from the data folder named by the
 * system property or environment variable TTKD_DATA (default stubs/server/data). The SMS gateway
 * is stood in for by printing "SMS to <mobile>: <code>" on System.out.
 * The address is the environment variable TTKD_SERVER ("host:port", default 127.0.0.1:8088).
 */
package ttkdserver;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.dordarix.customer.*;

public class CourierServer {
	static final int OK = 1000, BAD_REQUEST = 8001, EXISTS = 8002, WRONG_CODE = 8003,
			NO_USER = 8004, WRONG_PASSWORD = 8005, NOT_FOUND = 8006, BAD_OPTYPE = 8007;

	private static HttpServer running;
	private static final Gson GSON = new Gson();
	private static final SecureRandom RANDOM = new SecureRandom();

	// In-memory state, guarded by CourierServer.class.
	private static final Map<String, AppUser> users = new HashMap<>();
	private static final Map<String, String> codes = new HashMap<>();
	private static final Map<String, AddressBook> addresses = new LinkedHashMap<>();
	private static final List<AppOrder> orders = new ArrayList<>();
	private static final List<ComplaintReq> complaints = new ArrayList<>();
	private static long lastAddressId;

	/** A reply for the terminals that have no *Res class of their own. */
	static class Reply extends BaseRes {
		Object data;
	}

	/** The newest app version, as version.json holds it; serviceurl is filled by the server. */
	static class VersionInfo {
		int versionCode;
		String version, updateType, serviceurl, servicename;
	}

	/** One row of aging.json: the transit time between two cities, either way. */
	static class Aging {
		String fromProvince, fromCity, toProvince, toCity, aging;
	}

	interface Terminal {
		BaseRes answer(String json) throws IOException;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Courier server on http://" + address() + "/, data in " + dataDir().toAbsolutePath());
		Thread.currentThread().join();
	}

	/** Starts the server once per JVM on TTKD_SERVER; later calls do nothing. */
	public static synchronized void ensureStarted() {
		if (running != null)
			return;
		// Started from a daemon thread, the server's dispatcher thread is a daemon too, so the
		// server never keeps a test JVM alive.
		IOException[] failure = new IOException[1];
		Thread starter = new Thread(() -> {
			try {
				start();
			} catch (IOException e) {
				failure[0] = e;
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null || running == null)
			throw new IllegalStateException("courier server cannot start on " + address(), failure[0]);
	}

	/** The last identify code "sent" to mobile by SMS, or null. */
	public static synchronized String lastCode(String mobile) {
		return codes.get(mobile);
	}

	/** The last complaint or feedback stored, or null. */
	public static synchronized ComplaintReq lastComplaint() {
		return complaints.isEmpty() ? null : complaints.get(complaints.size() - 1);
	}

	private static void start() throws IOException {
		String[] hostPort = address().split(":");
		HttpServer server = HttpServer.create(
				new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 0);
		server.createContext("/AppUser", ex -> terminal(ex, CourierServer::appUser));
		server.createContext("/SendIdentifyCode", ex -> terminal(ex, CourierServer::sendIdentifyCode));
		server.createContext("/CheckIdentifyCode", ex -> terminal(ex, CourierServer::checkIdentifyCode));
		server.createContext("/SenderAddressBook", ex -> terminal(ex, CourierServer::senderAddressBook));
		server.createContext("/AppOrder", ex -> terminal(ex, CourierServer::appOrder));
		server.createContext("/AppOrderQuery", ex -> terminal(ex, CourierServer::appOrderQuery));
		server.createContext("/Track", ex -> terminal(ex, CourierServer::track));
		server.createContext("/SiteQuery", ex -> terminal(ex, CourierServer::siteQuery));
		server.createContext("/ExpressAgingQuery", ex -> terminal(ex, CourierServer::expressAgingQuery));
		server.createContext("/Complaint", ex -> terminal(ex, CourierServer::complaint));
		server.createContext("/VersionUpdate", ex -> terminal(ex, CourierServer::versionUpdate));
		server.createContext("/apk/", CourierServer::apkFile);
		server.setExecutor(Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "courier-server");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		running = server;
	}

	static String address() {
		String a = System.getenv("TTKD_SERVER");
		return a == null || a.isEmpty() ? "127.0.0.1:8088" : a;
	}

	static Path dataDir() {
		String d = System.getProperty("TTKD_DATA");
		if (d == null || d.isEmpty())
			d = System.getenv("TTKD_DATA");
		return Paths.get(d == null || d.isEmpty() ? "stubs/server/data" : d);
	}

	// ---- HTTP plumbing ----

	private static void terminal(HttpExchange ex, Terminal t) throws IOException {
		try {
			if (!ex.getRequestURI().getPath().equals(ex.getHttpContext().getPath())) {
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			String json = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			BaseRes res;
			try {
				synchronized (CourierServer.class) {
					res = t.answer(json);
				}
			} catch (JsonParseException e) {
				res = fail(new Reply(), BAD_REQUEST, "请求格式错误");
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				send(ex, 500, "text/plain", new byte[0]);
				return;
			}
			send(ex, 200, "application/json; charset=utf-8", GSON.toJson(res).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void apkFile(HttpExchange ex) throws IOException {
		try {
			String name = ex.getRequestURI().getPath().substring("/apk/".length());
			Path file = dataDir().resolve("apk").resolve(name).normalize();
			if (name.isEmpty() || name.contains("/") || !Files.isRegularFile(file)) {
				send(ex, 404, "text/plain", new byte[0]);
			} else {
				send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(file));
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static <T extends BaseRes> T ok(T res) {
		res.setCode(OK);
		res.setMessage("成功");
		return res;
	}

	private static <T extends BaseRes> T fail(T res, int code, String message) {
		res.setCode(code);
		res.setMessage(message);
		return res;
	}

	private static Reply reply(Object data) {
		Reply r = ok(new Reply());
		r.data = data;
		return r;
	}

	private static <T> T parse(String json, Class<T> type) {
		T value = GSON.fromJson(json, type);
		if (value == null)
			throw new JsonParseException("empty request");
		return value;
	}

	private static <T> T readData(String file, java.lang.reflect.Type type) throws IOException {
		try (Reader in = new InputStreamReader(Files.newInputStream(dataDir().resolve(file)), StandardCharsets.UTF_8)) {
			return GSON.fromJson(in, type);
		}
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	// ---- terminals ----

	static BaseRes appUser(String json) {
		AppUserReq req = parse(json, AppUserReq.class);
		AppUser u = req.getAppUser();
		if (u == null || empty(u.getCustomer()))
			return fail(new AppUserRes(), BAD_REQUEST, "用户名不能为空");
		AppUser known = users.get(u.getCustomer());
		switch (orEmpty(req.getOpType())) {
		case "query":
			if (known == null)
				return fail(new AppUserRes(), NO_USER, "用户不存在");
			if (u.getPassword() == null || !u.getPassword().equals(known.getPassword()))
				return fail(new AppUserRes(), WRONG_PASSWORD, "密码错误");
			AppUser data = new AppUser();
			data.setCustomer(known.getCustomer());
			data.setUserName(orEmpty(known.getUserName()));
			data.setMobile(orEmpty(known.getMobile()));
			data.setEmail(orEmpty(known.getEmail()));
			AppUserRes res = ok(new AppUserRes());
			res.setData(data);
			return res;
		case "add":
			if (known != null)
				return fail(new AppUserRes(), EXISTS, "该用户已经存在");
			if (empty(u.getPassword()))
				return fail(new AppUserRes(), BAD_REQUEST, "密码不能为空");
			AppUser added = new AppUser();
			added.setCustomer(u.getCustomer());
			added.setMobile(empty(u.getMobile()) ? u.getCustomer() : u.getMobile());
			added.setPassword(u.getPassword());
			added.setUserName(u.getUserName());
			added.setEmail(u.getEmail());
			added.setRegTime(empty(u.getRegTime()) ? now() : u.getRegTime());
			users.put(added.getCustomer(), added);
			return ok(new AppUserRes());
		case "upd":
			if (known == null)
				return fail(new AppUserRes(), NO_USER, "用户不存在");
			if (u.getPassword() != null)
				known.setPassword(u.getPassword());
			if (u.getUserName() != null)
				known.setUserName(u.getUserName());
			if (u.getEmail() != null)
				known.setEmail(u.getEmail());
			return ok(new AppUserRes());
		default:
			return fail(new AppUserRes(), BAD_OPTYPE, "未知操作");
		}
	}

	static BaseRes sendIdentifyCode(String json) {
		SendIdentifyCodeReq req = parse(json, SendIdentifyCodeReq.class);
		if (empty(req.getMobile()) || !req.getMobile().matches("1\\d{10}"))
			return fail(new Reply(), BAD_REQUEST, "手机号码格式错误");
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		codes.put(req.getMobile(), code);
		System.out.println("SMS to " + req.getMobile() + ": " + code);
		return ok(new Reply());
	}

	static BaseRes checkIdentifyCode(String json) {
		CheckIdentifyCodeReq req = parse(json, CheckIdentifyCodeReq.class);
		String sent = codes.get(req.getMobile());
		if (sent == null || !sent.equals(req.getCheckcode()))
			return fail(new Reply(), WRONG_CODE, "验证码错误");
		return ok(new Reply());
	}

	static BaseRes senderAddressBook(String json) {
		SenderAddressBookReq req = parse(json, SenderAddressBookReq.class);
		String customer = req.getCustomer();
		List<AddressBook> books = req.getAddressBooks() == null
				? Collections.emptyList() : req.getAddressBooks();
		if (empty(customer))
			return fail(new Reply(), BAD_REQUEST, "用户名不能为空");
		switch (orEmpty(req.getOpType())) {
		case "query":
			List<AddressBook> mine = new ArrayList<>();
			for (AddressBook b : addresses.values())
				if (customer.equals(b.getCustomer()))
					mine.add(b);
			return reply(mine);
		case "add":
			for (AddressBook b : books)
				if (!empty(b.getId()) && addresses.containsKey(b.getId()))
					return fail(new Reply(), EXISTS, "地址已存在");
			for (AddressBook b : books) {
				AddressBook a = new AddressBook();
				a.setId(empty(b.getId()) ? newAddressId() : b.getId());
				a.setCustomer(customer);
				a.setFlag("0");
				a.setAddressType("寄件人");
				copyAddress(b, a);
				addresses.put(a.getId(), a);
			}
			return ok(new Reply());
		case "upd":
		case "del":
			for (AddressBook b : books) {
				AddressBook a = b.getId() == null ? null : addresses.get(b.getId());
				if (a == null || !customer.equals(a.getCustomer()))
					return fail(new Reply(), NOT_FOUND, "地址不存在");
			}
			for (AddressBook b : books) {
				if ("del".equals(req.getOpType())) {
					addresses.remove(b.getId());
				} else {
					AddressBook a = addresses.get(b.getId());
					copyAddress(b, a);
				}
			}
			return ok(new Reply());
		default:
			return fail(new Reply(), BAD_OPTYPE, "未知操作");
		}
	}

	/** Copies the non-null fields of from (all but id and customer) onto to; unset ones become "". */
	private static void copyAddress(AddressBook from, AddressBook to) {
		if (from.getLinkMan() != null) to.setLinkMan(from.getLinkMan());
		if (from.getProvince() != null) to.setProvince(from.getProvince());
		if (from.getCity() != null) to.setCity(from.getCity());
		if (from.getCounty() != null) to.setCounty(from.getCounty());
		if (from.getAddress() != null) to.setAddress(from.getAddress());
		if (from.getTel() != null) to.setTel(from.getTel());
		if (from.getFlag() != null) to.setFlag(from.getFlag());
		if (from.getAddressType() != null) to.setAddressType(from.getAddressType());
		to.setLinkMan(orEmpty(to.getLinkMan()));
		to.setProvince(orEmpty(to.getProvince()));
		to.setCity(orEmpty(to.getCity()));
		to.setCounty(orEmpty(to.getCounty()));
		to.setAddress(orEmpty(to.getAddress()));
		to.setTel(orEmpty(to.getTel()));
	}

	private static String newAddressId() {
		long id = Math.max(System.currentTimeMillis(), lastAddressId + 1);
		lastAddressId = id;
		return String.valueOf(id);
	}

	static BaseRes appOrder(String json) {
		AppOrderReq req = parse(json, AppOrderReq.class);
		AppOrder o = req.getAppOrder();
		if (o == null || empty(o.getCustomer()) || empty(o.getOrderno()))
			return fail(new AppOrderRes(), BAD_REQUEST, "订单信息不完整");
		for (AppOrder known : orders)
			if (known.getOrderno().equals(o.getOrderno()))
				return fail(new AppOrderRes(), EXISTS, "订单已存在");
		AddressBook a = new AddressBook();
		copyAddress(o.getAddressBook() == null ? new AddressBook() : o.getAddressBook(), a);
		AppOrder stored = new AppOrder();
		stored.setCustomer(o.getCustomer());
		stored.setOrderno(o.getOrderno());
		stored.setStatus(empty(o.getStatus()) ? "已接单" : o.getStatus());
		stored.setDatetime(now());
		stored.setAddressBook(a);
		orders.add(stored);
		return ok(new AppOrderRes());
	}

	static BaseRes appOrderQuery(String json) {
		AppOrderQueryReq req = parse(json, AppOrderQueryReq.class);
		List<AppOrder> found = new ArrayList<>();
		if (!empty(req.getOrderno())) {
			for (AppOrder o : orders)
				if (o.getOrderno().equals(req.getOrderno())
						&& (empty(req.getCustomer()) || req.getCustomer().equals(o.getCustomer())))
					found.add(o);
			if (found.isEmpty())
				return fail(new AppOrderQueryRes(), NOT_FOUND, "订单不存在");
		} else {
			if (empty(req.getCustomer()))
				return fail(new AppOrderQueryRes(), BAD_REQUEST, "用户名不能为空");
			String from = empty(req.getStartDate()) ? "" : req.getStartDate().trim() + " 00:00:00";
			String to = empty(req.getEndDate()) ? "\uffff" : req.getEndDate().trim() + " 23:59:59";
			for (AppOrder o : orders)
				if (req.getCustomer().equals(o.getCustomer())
						&& o.getDatetime().compareTo(from) >= 0 && o.getDatetime().compareTo(to) <= 0)
					found.add(0, o); // newest first
		}
		AppOrderQueryRes res = ok(new AppOrderQueryRes());
		res.setData(found);
		return res;
	}

	static BaseRes track(String json) throws IOException {
		TrackReq req = parse(json, TrackReq.class);
		TWTrackRes all = readData("tracks.json", TWTrackRes.class);
		List<TWStep> steps = new ArrayList<>();
		for (TWTrack t : all.getTracesList())
			if (t.getMailNo().equals(req.getMailNo()) && t.getTraces() != null)
				steps.addAll(t.getTraces());
		steps.sort((a, b) -> a.getTime().compareTo(b.getTime())); // oldest first
		TrackRes res = ok(new TrackRes());
		res.setData(steps);
		return res;
	}

	static BaseRes siteQuery(String json) throws IOException {
		SiteQueryReq req = parse(json, SiteQueryReq.class);
		List<SiteInfo> sites = readData("sites.json", new TypeToken<List<SiteInfo>>() {}.getType());
		List<SiteInfo> found = new ArrayList<>();
		for (SiteInfo s : sites) {
			boolean match = empty(req.getSiteNo())
					? matches(req.getProvince(), s.getProvince()) && matches(req.getCity(), s.getCity())
							&& matches(req.getCounty(), s.getCounty())
					: req.getSiteNo().trim().equals(s.getSiteNo());
			if (match)
				found.add(s);
		}
		SiteQueryRes res = ok(new SiteQueryRes());
		res.setData(found);
		return res;
	}

	/** An empty criterion matches everything; otherwise the value must equal it. */
	private static boolean matches(String wanted, String value) {
		return empty(wanted) || wanted.trim().equals(value);
	}

	static BaseRes expressAgingQuery(String json) throws IOException {
		ExpressAgingQueryReq req = parse(json, ExpressAgingQueryReq.class);
		List<Aging> rows = readData("aging.json", new TypeToken<List<Aging>>() {}.getType());
		String from = req.getSenderPorvince() + " " + req.getSenderCity();
		String to = req.getDestinationProvince() + " " + req.getDestinationCity();
		for (Aging a : rows) {
			String rowFrom = a.fromProvince + " " + a.fromCity, rowTo = a.toProvince + " " + a.toCity;
			if ((rowFrom.equals(from) && rowTo.equals(to)) || (rowFrom.equals(to) && rowTo.equals(from)))
				return reply(a.aging);
		}
		return reply("");
	}

	static BaseRes complaint(String json) {
		ComplaintReq req = parse(json, ComplaintReq.class);
		if (empty(req.getContent()))
			return fail(new ComplaintRes(), BAD_REQUEST, "内容不能为空");
		if (!"投诉".equals(req.getComplaintType()) && !"建议".equals(req.getComplaintType()))
			return fail(new ComplaintRes(), BAD_REQUEST, "未知类型");
		complaints.add(req);
		System.out.println(req.getComplaintType() + " #" + complaints.size() + " from " + req.getCustomer()
				+ " (" + req.getTel() + "): " + req.getContent());
		return ok(new ComplaintRes());
	}

	static BaseRes versionUpdate(String json) throws IOException {
		parse(json, VersionUpdateReq.class);
		VersionInfo v = readData("version.json", VersionInfo.class);
		InetSocketAddress bound = running.getAddress();
		v.serviceurl = "http://" + address().split(":")[0] + ":" + bound.getPort() + "/apk/";
		return reply(v);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
