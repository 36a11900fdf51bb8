/*
 * Stand-in for the app's backend server: its data, kept in memory (accounts, cars, posts, the
 * timeline, friends, letters, positions, uploaded files). Backend.java serves it over HTTP and
 * Api.java holds the actions. Every access happens under the lock of this object.
 */
package server;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class State {

	static class User {
		int id, gender = 1, cityCode, points;
		String username = "", password = "", nickname = "", avatar = "", intro = "",
				birthday = "0000-00-00", city = "", site = "", siteId = "", loginDay = "";
		boolean located;
		double lat, lng;
		String address = "";
		int tripMode, tripSeconds;
		int readCircle, readPublic; // the last timeline entry id seen in each feed
	}

	static class Car {
		int id, userId, brand, model, seenPost;
		String carNo, carCode = "", engineCode = "", signupDate = "", nickname = "", region = "",
				status = "U", added;
		final List<Map<String, Object>> violations = new ArrayList<Map<String, Object>>();
		int seenViolations; // how many of them the owner has seen
	}

	static class Post {
		int id, userId, brandId, ownerSeen; // ownerSeen: the last reply id its author has read
		String carNo = "", carType = "", carColor = "", carInfo = "", type = "", detail = "",
				address = "", area = "", evidence = "", eventDate = "", added, voice;
		double lat, lng;
		boolean pub = true;
		final Set<Integer> zans = new LinkedHashSet<Integer>();
		final List<Reply> replies = new ArrayList<Reply>();
		final List<Integer> ranks = new ArrayList<Integer>();
	}

	static class Reply {
		int id, userId;
		String content;
		long added;
	}

	/** A timeline row. to != 0: addressed to that user only (friend request, letter, ask-location). */
	static class Entry {
		int id, userId, to, chepmId;
		String type, content = "", address = "", detail = "";
		boolean pub;
		long time;
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		final Set<Integer> zans = new LinkedHashSet<Integer>();
		final List<TReply> replys = new ArrayList<TReply>();
	}

	static class TReply {
		int id, msgId, userId, target;
		String content;
		long added;
	}

	static class Favor {
		int id, userId, postId, seen;
	}

	static class Follow {
		int userId, seen;
		String carNo;
	}

	static class Request {
		int id, from, to;
		String message = "", status = "W";
		boolean seen;
	}

	static class Letter {
		int id, from, to;
		String content;
		long added;
		boolean read;
	}

	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<Integer, Car> cars = new LinkedHashMap<Integer, Car>();
	final Map<Integer, Post> posts = new LinkedHashMap<Integer, Post>();
	final Map<Integer, Entry> entries = new LinkedHashMap<Integer, Entry>();
	final List<Favor> favors = new ArrayList<Favor>();
	final List<Follow> follows = new ArrayList<Follow>();
	final Map<Integer, Request> requests = new LinkedHashMap<Integer, Request>();
	final List<Letter> letters = new ArrayList<Letter>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>(); // pictures and voices by key
	final Map<String, String> smsCodes = new HashMap<String, String>(); // phone -> code
	final Map<String, Integer> devices = new HashMap<String, Integer>(); // imei -> user id (0 = guest)
	final List<Map<String, String>> crashes = new ArrayList<Map<String, String>>();
	final Map<String, Map<String, Object>> carLives = new HashMap<String, Map<String, Object>>(); // city code -> 车生活 values
	final Set<String> cleartextCalls = new LinkedHashSet<String>(); // /api/ actions that came over plain HTTP

	/** The newest app version and where to get it (upgrade_info offers it to older versions). */
	public String latestVersion = "1.0";
	public String downloadLink = "http://service.example/download/chepm.apk";
	/** What launch tells the app about masking the last character of plates. */
	public boolean showLastCarno = false;

	private int userSeq, carSeq, itemSeq, replySeq, fileSeq, requestSeq, letterSeq, favorSeq;
	private long lastStamp;
	private final SecureRandom random = new SecureRandom();
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
			.withZone(ZoneId.systemDefault());

	/** The last SMS code "sent" to this phone, or null. */
	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	/** The /api/ actions that have come over plain HTTP (port 80) instead of TLS. */
	public synchronized Set<String> cleartextCalls() {
		return new LinkedHashSet<String>(cleartextCalls);
	}

	/**
	 * Records a violation of an added car, as the traffic police's data would bring it (keys date, area,
	 * act, handled, money, fen, lat, lng); false when no user has added that plate.
	 */
	public synchronized boolean addViolation(String carNo, Map<String, Object> violation) {
		Car c = carByPlate(carNo);
		if (c == null)
			return false;
		c.violations.add(new LinkedHashMap<String, Object>(violation));
		return true;
	}

	/**
	 * Sets a city's 车生活 values, as the weather and traffic services would bring them (keys weather_code, weather,
	 * temperature, air_condition, car_wash, car_disallow); list_che_life2 shows every part for such a city, none for
	 * a city with nothing set.
	 */
	public synchronized void setCarLife(String cityCode, Map<String, Object> values) {
		carLives.put(cityCode, new LinkedHashMap<String, Object>(values));
	}

	/** Puts an activity row (type "more", as the operators post them) on the square. */
	public synchronized int addMore(int userId, String title, String url, String content, String pic) {
		Entry e = addEntry(0, userId, "more", true, 0, content);
		e.detail = title;
		e.data.put("title", title);
		e.data.put("url", url);
		e.data.put("content", content);
		e.data.put("pic", pic);
		return e.id;
	}

	// ---- time and ids

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String date(long seconds) {
		return DATE.format(Instant.ofEpochSecond(seconds));
	}

	static String today() {
		return date(now()).substring(0, 10);
	}

	String sendCode(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone, code);
		System.out.println("SMS code for " + phone + ": " + code);
		return code;
	}

	String newFile(String prefix, byte[] bytes) {
		String key = prefix + (++fileSeq);
		files.put(key, bytes);
		return key;
	}

	// ---- users

	User addUser() {
		User u = new User();
		u.id = ++userSeq;
		u.readCircle = u.readPublic = itemSeq;
		users.put(u.id, u);
		return u;
	}

	User findLogin(String name) {
		for (User u : users.values())
			if (u.username.length() > 0 && u.username.equals(name) || u.nickname.length() > 0 && u.nickname.equals(name))
				return u;
		return null;
	}

	String nick(int uid) {
		User u = users.get(uid);
		return u == null ? "" : u.nickname;
	}

	Set<Integer> friends(int uid) {
		Set<Integer> f = new LinkedHashSet<Integer>();
		for (Request r : requests.values())
			if ("C".equals(r.status) && (r.from == uid || r.to == uid))
				f.add(r.from == uid ? r.to : r.from);
		return f;
	}

	int points(User u, int n) {
		u.points += n;
		return n;
	}

	// ---- cars and posts

	Car carByPlate(String carNo) {
		for (Car c : cars.values())
			if (c.carNo.equalsIgnoreCase(carNo))
				return c;
		return null;
	}

	Car addCar(int userId, String carNo) {
		Car c = new Car();
		c.id = ++carSeq;
		c.userId = userId;
		c.carNo = carNo;
		c.added = date(now());
		c.seenPost = itemSeq;
		cars.put(c.id, c);
		return c;
	}

	/** The posts about this plate, newest first. */
	List<Post> postsAbout(String carNo) {
		List<Post> list = new ArrayList<Post>();
		for (Post p : posts.values())
			if (carNo != null && p.carNo.equalsIgnoreCase(carNo))
				list.add(0, p);
		return list;
	}

	int followers(String carNo) {
		int n = 0;
		for (Follow f : follows)
			if (f.carNo.equalsIgnoreCase(carNo))
				n++;
		return n;
	}

	/** Posts about a plate newer than a seen id, by others than uid. */
	int unreadPosts(String carNo, int seen, int uid) {
		int n = 0;
		for (Post p : postsAbout(carNo))
			if (p.id > seen && p.userId != uid)
				n++;
		return n;
	}

	static int unreadReplies(Post p, int seen, int uid) {
		int n = 0;
		for (Reply r : p.replies)
			if (r.id > seen && r.userId != uid)
				n++;
		return n;
	}

	/** A post and its timeline row share one id. */
	Post addPost(int userId) {
		Post p = new Post();
		p.id = ++itemSeq;
		p.userId = userId;
		p.added = date(now());
		posts.put(p.id, p);
		return p;
	}

	Reply addReply(Post p, int userId, String content) {
		Reply r = new Reply();
		r.id = ++replySeq;
		r.userId = userId;
		r.content = content;
		r.added = now();
		p.replies.add(r);
		return r;
	}

	Favor addFavor(int userId, Post p) {
		Favor f = new Favor();
		f.id = ++favorSeq;
		f.userId = userId;
		f.postId = p.id;
		f.seen = replySeq;
		favors.add(f);
		return f;
	}

	// ---- timeline

	/** Adds a row; id 0 takes a new id. Times are unique seconds, so the paging cursor is exact. */
	Entry addEntry(int id, int userId, String type, boolean pub, int to, String content) {
		Entry e = new Entry();
		e.id = id == 0 ? ++itemSeq : id;
		e.userId = userId;
		e.type = type;
		e.pub = pub;
		e.to = to;
		e.content = content;
		lastStamp = Math.max(now(), lastStamp + 1);
		e.time = lastStamp;
		entries.put(e.id, e);
		return e;
	}

	/** Removes a user's earlier row of one type (to one user), so it holds only the latest. */
	void removeEntries(int userId, String type, int to) {
		entries.values().removeIf(e -> e.userId == userId && e.type.equals(type) && e.to == to);
	}

	boolean inSquare(Entry e) {
		return e.pub && e.to == 0;
	}

	boolean inCircle(Entry e, int uid) {
		if (e.to != 0)
			return e.to == uid;
		return e.userId == uid || friends(uid).contains(e.userId);
	}

	/** The rows of one feed, newest first. */
	List<Entry> feed(boolean square, int uid) {
		List<Entry> list = new ArrayList<Entry>();
		for (Entry e : entries.values())
			if (square ? inSquare(e) : inCircle(e, uid))
				list.add(e);
		Collections.reverse(list);
		return list;
	}

	int lastItem() {
		return itemSeq;
	}

	TReply addTReply(Entry e, int userId, int target, String content) {
		TReply r = new TReply();
		r.id = ++replySeq;
		r.msgId = e.id;
		r.userId = userId;
		r.target = target;
		r.content = content;
		r.added = now();
		e.replys.add(r);
		return r;
	}

	// ---- friends and letters

	Request addRequest(int from, int to, String message) {
		Request r = new Request();
		r.id = ++requestSeq;
		r.from = from;
		r.to = to;
		r.message = message;
		requests.put(r.id, r);
		return r;
	}

	Request pending(int a, int b) {
		for (Request r : requests.values())
			if ("W".equals(r.status) && (r.from == a && r.to == b || r.from == b && r.to == a))
				return r;
		return null;
	}

	Letter addLetter(int from, int to, String content) {
		Letter l = new Letter();
		l.id = ++letterSeq;
		l.from = from;
		l.to = to;
		l.content = content;
		l.added = now();
		letters.add(l);
		return l;
	}

	/** The letters between two users, oldest first. */
	List<Letter> conversation(int a, int b) {
		List<Letter> list = new ArrayList<Letter>();
		for (Letter l : letters)
			if (l.from == a && l.to == b || l.from == b && l.to == a)
				list.add(l);
		return list;
	}
}
