/*
 * Stand-in for the app's backend server: the actions of /api/?do=ACTION (see Backend.java), one
 * method each, working on State. Replies have the shape the app reads: result, msg, data,
 * count_data, add_points and each screen's keys. Many screens run the whole reply through
 * .replace("[]","{}") before fastjson, so maps keyed by id are objects and empty lists other than
 * data are left out. Errors are result false with a msg.
 */
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import server.State.Car;
import server.State.Entry;
import server.State.Favor;
import server.State.Follow;
import server.State.Letter;
import server.State.Post;
import server.State.Reply;
import server.State.Request;
import server.State.TReply;
import server.State.User;

/**
 * Answers the app's backend actions by name against one shared State, which it reads and changes.
 * The constructor maps each action name to a handler. call() holds the State's lock, runs the
 * matching handler, or fails with an unknown-action message, and then adds count_data for the user
 * that viewer() picks. Handlers read parameters through str, num and dbl, which give "" or 0 for a
 * missing or unparsable value, and build their replies with obj, ok and fail, which keep keys in
 * insertion order. Reads such as get_pm_info, get_car_info, timeline, list_friend_pending and the
 * letter lists mark items as seen, and the count_data of that same reply already reflects it,
 * because counts are taken after the handler runs.
 */
final class Api {
	private static final String[] TRIPS = { "", "步行", "骑自行车", "自驾", "乘坐公共交通", "打车", "飞机", "火车", "地铁",
			"轮船" };
	private static final int LOGIN_POINTS = 5, POST_POINTS = 10, VOICE_POINTS = 10, PHOTO_POINTS = 5,
			POSITION_POINTS = 5, REPLY_POINTS = 2, TRIP_POINTS = 2;

	private final State s;
	private final Map<String, Function<Map<String, String>, JSONObject>> actions = new LinkedHashMap<>();

	Api(State s) {
		this.s = s;
		actions.put("launch", this::launch);
		actions.put("upgrade_info", this::upgradeInfo);
		actions.put("reg_auth", this::regAuth);
		actions.put("register_web", this::registerWeb);
		actions.put("forget_password", this::forgetPassword);
		actions.put("login", this::login);
		actions.put("thirdparty_login", this::thirdpartyLogin);
		actions.put("get_user_info", this::getUserInfo);
		actions.put("update_user_info", this::updateUserInfo);
		actions.put("update_city", this::updateCity);
		actions.put("list_user_car", this::listUserCar);
		actions.put("add_user_car", this::addUserCar);
		actions.put("update_user_car", this::updateUserCar);
		actions.put("remove_user_car", this::removeUserCar);
		actions.put("get_car_info", this::getCarInfo);
		actions.put("get_follow_info", this::getFollowInfo);
		actions.put("list_che_life2", this::listCheLife);
		actions.put("add_pm", this::addPm);
		actions.put("get_pm_info", this::getPmInfo);
		actions.put("list_all_pm", this::listAllPm);
		actions.put("list_pm", this::listPm);
		actions.put("quick_search", this::quickSearch);
		actions.put("list_pm_reply", this::listPmReply);
		actions.put("reply_pm", this::replyPm);
		actions.put("zan_chepin", p -> zanChepin(p, true));
		actions.put("unzan_chepin", p -> zanChepin(p, false));
		actions.put("rank_pm", this::rankPm);
		actions.put("follow_car", this::followCar);
		actions.put("user_add_favor", this::userAddFavor);
		actions.put("list_my_favor", this::listMyFavor);
		actions.put("list_my_follow", this::listMyFollow);
		actions.put("timeline", this::timeline);
		actions.put("zan_timeline", p -> zanTimeline(p, true));
		actions.put("unzan_timeline", p -> zanTimeline(p, false));
		actions.put("reply_timeline", this::replyTimeline);
		actions.put("set_trip", this::setTrip);
		actions.put("report_my_position", this::reportMyPosition);
		actions.put("update_user_location", this::updateUserLocation);
		actions.put("list_near_user", this::listNearUser);
		actions.put("post_photo", this::postPhoto);
		actions.put("upload_voice", this::uploadVoice);
		actions.put("list_user_friend", this::listUserFriend);
		actions.put("list_friend_pending", this::listFriendPending);
		actions.put("friend_search", this::friendSearch);
		actions.put("friend_add", this::friendAdd);
		actions.put("friend_confirm", p -> friendAnswer(p, "C"));
		actions.put("friend_reject", p -> friendAnswer(p, "R"));
		actions.put("ask_user_location", this::askUserLocation);
		actions.put("list_my_letter", this::listMyLetter);
		actions.put("list_user_letter", p -> listLetters(p, false));
		actions.put("list_recent_letter", p -> listLetters(p, true));
		actions.put("send_letter", this::sendLetter);
	}

	/** Runs one action and adds the caller's unread counts. */
	JSONObject call(String action, Map<String, String> p) {
		synchronized (s) {
			Function<Map<String, String>, JSONObject> f = actions.get(action);
			JSONObject reply = f == null ? fail("未知的操作") : f.apply(p);
			reply.put("count_data", countData(viewer(action, p)));
			return reply;
		}
	}

	/** Whose unread counts go with the reply: the user the call is made for, else the device's user. */
	private int viewer(String action, Map<String, String> p) {
		Integer device = s.devices.get(str(p, "imei"));
		if (p.containsKey("visitorid"))
			return num(p, "visitorid");
		if (action.equals("get_user_info") && device != null) // its userid is the user looked at
			return device;
		int uid = num(p, "userid");
		return uid <= 0 && device != null ? device : uid;
	}

	// ---- parameters and replies

	static String str(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	static int num(Map<String, String> p, String key) {
		try {
			return Integer.parseInt(str(p, key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static double dbl(Map<String, String> p, String key) {
		try {
			return Double.parseDouble(str(p, key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** An object from keys and values, in that order. */
	static JSONObject obj(Object... keysAndValues) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < keysAndValues.length; i += 2)
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	static JSONObject ok() {
		return obj("result", true, "msg", "");
	}

	static JSONObject ok(String key, Object value) {
		return ok().fluentPut(key, value);
	}

	static JSONObject fail(String msg) {
		return obj("result", false, "msg", msg);
	}

	private User user(Map<String, String> p, String key) {
		return s.users.get(num(p, key));
	}

	private static JSONObject notLoggedIn() {
		return fail("请先登录");
	}

	// ---- JSON of the state

	private JSONObject countData(int uid) {
		int circle = 0, square = 0, replies = 0, favors = 0, followed = 0, letters = 0, friends = 0, violations = 0;
		JSONObject replyMap = new JSONObject(true), favorMap = new JSONObject(true), letterMap = new JSONObject(true),
				carnoMap = new JSONObject(true), violationMap = new JSONObject(true);
		User u = s.users.get(uid);
		if (u != null) {
			for (Entry e : s.entries.values()) {
				if (e.userId == uid)
					continue;
				if (e.id > u.readCircle && s.inCircle(e, uid))
					circle++;
				if (e.id > u.readPublic && s.inSquare(e))
					square++;
			}
			for (Post p : s.posts.values()) {
				int n = p.userId == uid ? State.unreadReplies(p, p.ownerSeen, uid) : 0;
				if (n > 0)
					replyMap.put("" + p.id, n);
				replies += n;
			}
			for (Favor f : s.favors) {
				int n = f.userId == uid ? State.unreadReplies(s.posts.get(f.postId), f.seen, uid) : 0;
				if (n > 0)
					favorMap.put("" + f.id, n);
				favors += n;
			}
			for (Follow f : s.follows)
				if (f.userId == uid)
					followed += s.unreadPosts(f.carNo, f.seen, uid);
			for (Car c : s.cars.values()) {
				int n = c.userId == uid ? s.unreadPosts(c.carNo, c.seenPost, uid) : 0;
				if (n > 0)
					carnoMap.put(c.carNo, n);
				n = c.userId == uid ? c.violations.size() - c.seenViolations : 0;
				if (n > 0)
					violationMap.put(c.carNo, n);
				violations += n;
			}
			for (Letter l : s.letters)
				if (l.to == uid && !l.read) {
					letters++;
					letterMap.put("" + l.from, letterMap.getIntValue("" + l.from) + 1);
				}
			for (Request r : s.requests.values())
				if (r.to == uid && "W".equals(r.status) && !r.seen)
					friends++;
		}
		return obj("timeline_unread_count", circle, "public_unread_count", square, "my_reply_unread", replies,
				"my_favor_unread", favors, "my_follow_unread", followed, "letter_unread_count", letters,
				"my_friend_unread", friends, "setting_unread_count", 0, "violation_unread_count", violations,
				"letter_user_unread", letterMap, "chepin_unread_reply", replyMap, "my_favor_unread_list", favorMap,
				"chepin_carno_unread", carnoMap, "violation_car_unread", violationMap);
	}

	/** A user as lists show them. */
	private JSONObject brief(int uid) {
		User u = s.users.get(uid);
		return obj("id", uid, "nickname", u == null ? "" : u.nickname, "avatar", u == null ? "" : u.avatar, "gender",
				u == null ? 1 : u.gender);
	}

	/** A user's profile as a viewer sees it (viewer 0: no friendship). */
	private JSONObject profile(User u, int viewer) {
		int age = u.birthday.matches("[1-9]\\d{3}-.*")
				? Integer.parseInt(State.today().substring(0, 4)) - Integer.parseInt(u.birthday.substring(0, 4)) : 0;
		JSONObject o = brief(u.id).fluentPut("birthday", u.birthday).fluentPut("intro", u.intro)
				.fluentPut("cityCode", u.cityCode).fluentPut("mobile", u.username).fluentPut("age", age)
				.fluentPut("chepin_count", s.posts.values().stream().filter(p -> p.userId == u.id).count())
				.fluentPut("friend_count", s.friends(u.id).size())
				.fluentPut("msg_count", s.entries.values().stream().filter(e -> e.userId == u.id).count())
				.fluentPut("points", u.points).fluentPut("is_friend", s.friends(viewer).contains(u.id));
		if (u.city.length() > 0)
			o.put("city", u.city);
		JSONArray cars = carsOf(u.id);
		if (!cars.isEmpty())
			o.put("cars", cars);
		return o;
	}

	private JSONArray carsOf(int uid) {
		JSONArray a = new JSONArray();
		for (Car c : s.cars.values())
			if (c.userId == uid)
				a.add(car(c));
		return a;
	}

	private JSONObject car(Car c) {
		int about = s.postsAbout(c.carNo).size();
		return obj("id", c.id, "user_id", c.userId, "car_no", c.carNo, "car_code", c.carCode, "engine_code", c.engineCode,
				"signup_date", c.signupDate, "car_brand", c.brand, "car_model", c.model, "brand_id", c.brand, "model_id",
				c.model, "status", c.status, "dateadd", c.added, "nickname", c.nickname, "region", c.region,
				"chepin_count", about, "pcnt", about, "chepin_unread_count", s.unreadPosts(c.carNo, c.seenPost, c.userId),
				"violation_count", c.violations.size(), "vcnt", c.violations.size(), "violation_unread_count",
				c.violations.size() - c.seenViolations, "violation_total_count", c.violations.size(),
				"violation_handled_count", handled(c), "follower_count", s.followers(c.carNo));
	}

	private static long handled(Car c) {
		return c.violations.stream().filter(v -> !"0".equals(String.valueOf(v.get("handled")))).count();
	}

	/** A followed plate that no user has added: only what the posts tell. */
	private JSONObject plate(String carNo) {
		Car c = s.carByPlate(carNo);
		if (c != null)
			return car(c);
		return obj("id", 0, "car_no", carNo, "status", "U", "nickname", "", "chepin_count", s.postsAbout(carNo).size(),
				"follower_count", s.followers(carNo));
	}

	private JSONObject carDetail(String carNo, JSONObject car) {
		List<Post> about = s.postsAbout(carNo);
		Car c = s.carByPlate(carNo);
		JSONObject d = obj("car", car, "violation_total_count", c == null ? 0 : c.violations.size(),
				"violation_handled_count", c == null ? 0 : handled(c), "chepin_count", about.size());
		if (!about.isEmpty())
			d.put("chepin", posts(about));
		if (c != null && !c.violations.isEmpty())
			d.put("violation", new JSONArray(new ArrayList<Object>(c.violations)));
		return d;
	}

	private JSONObject post(Post p) {
		User a = s.users.get(p.userId);
		// status: no review here, a post passes at once
		JSONObject o = obj("id", p.id, "chepin_id", p.id, "user_id", p.userId, "nickname", a == null ? "" : a.nickname,
				"avatar", a == null ? "" : a.avatar, "car_no", p.carNo, "car_type", p.carType, "car_color", p.carColor,
				"car_info", p.carInfo, "brand_id", p.brandId, "type", p.type, "detail", p.detail, "address", p.address,
				"city", p.area, "lat", p.lat, "lot", p.lng, "status", "C", "event_date", p.eventDate, "dateadd", p.added,
				"evidence", p.evidence, "zan_cnt", p.zans.size(), "reply_cnt", p.replies.size(), "rank",
				(int) p.ranks.stream().mapToInt(Integer::intValue).average().orElse(0));
		if (!p.zans.isEmpty()) {
			JSONObject zans = new JSONObject(true);
			for (int uid : p.zans)
				zans.put("" + uid, s.nick(uid));
			o.put("zans", zans);
		}
		return o;
	}

	private JSONArray posts(List<Post> list) {
		JSONArray a = new JSONArray();
		for (Post p : list)
			a.add(post(p));
		return a;
	}

	private JSONObject reply(Reply r) {
		return brief(r.userId).fluentPut("id", r.id).fluentPut("user_id", r.userId).fluentPut("content", r.content)
				.fluentPut("dateadd", r.added);
	}

	/** The replies of a post, newest first, older than start (0: from the newest). */
	private JSONArray replies(Post p, int start, int size) {
		JSONArray a = new JSONArray();
		for (int i = p.replies.size() - 1; i >= 0 && a.size() < size; i--)
			if (start <= 0 || p.replies.get(i).id < start)
				a.add(reply(p.replies.get(i)));
		return a;
	}

	/** A page of posts, newest first, with ids below start (0: from the newest). */
	private static List<Post> page(List<Post> newestFirst, int start, int size) {
		List<Post> list = new ArrayList<Post>();
		for (Post p : newestFirst)
			if ((start <= 0 || p.id < start) && list.size() < size)
				list.add(p);
		return list;
	}

	private List<Post> allPosts() {
		List<Post> list = new ArrayList<Post>(s.posts.values());
		Collections.reverse(list);
		return list;
	}

	private JSONObject entry(Entry e, Set<Integer> uids) {
		JSONObject o = obj("id", e.id, "userId", e.userId, "chepmId", e.chepmId, "type", e.type, "dateAdd", e.time,
				"content", e.content, "address", e.address);
		if (e.detail.length() > 0)
			o.put("type_detail", e.detail);
		Post p = s.posts.get(e.chepmId);
		o.put("data", e.chepmId != 0 && p != null ? post(p) : e.data);
		uids.add(e.userId);
		if (!e.zans.isEmpty()) {
			o.put("zans", new ArrayList<Integer>(e.zans));
			uids.addAll(e.zans);
		}
		if (!e.replys.isEmpty()) {
			JSONArray a = new JSONArray();
			for (TReply r : e.replys) {
				a.add(obj("id", r.id, "msg_id", r.msgId, "user_id", r.userId, "target_user_id", r.target, "content",
						r.content, "dateadd", r.added));
				uids.add(r.userId);
				if (r.target != 0)
					uids.add(r.target);
			}
			o.put("replys", a);
		}
		return o;
	}

	private JSONObject letter(Letter l, int shown) {
		return brief(shown).fluentPut("id", l.id).fluentPut("from_user_id", l.from).fluentPut("to_user_id", l.to)
				.fluentPut("content", l.content).fluentPut("dateadd", l.added);
	}

	// ---- start, accounts and profiles

	private JSONObject launch(Map<String, String> p) {
		User u = user(p, "userid");
		s.devices.put(str(p, "imei"), u == null ? 0 : u.id);
		JSONObject o = ok("show_last_carno", s.showLastCarno);
		if (u != null && !State.today().equals(u.loginDay)) { // daily login points, once a day
			u.loginDay = State.today();
			o.put("add_points", s.points(u, LOGIN_POINTS));
		}
		return o;
	}

	private JSONObject upgradeInfo(Map<String, String> p) {
		boolean newer = compareVersions(s.latestVersion, str(p, "version")) > 0;
		JSONObject o = ok("upgrade", newer);
		if (newer)
			o.put("data", obj("version", s.latestVersion, "download_link", s.downloadLink));
		return o;
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = part(x, i) - part(y, i);
			if (d != 0)
				return d;
		}
		return 0;
	}

	private static int part(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D", "")) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private JSONObject regAuth(Map<String, String> p) {
		String phone = str(p, "username").trim();
		if (!phone.matches("1\\d{10}"))
			return fail("手机号码格式不正确");
		if (s.findLogin(phone) != null)
			return fail("该手机号已注册");
		s.sendCode(phone);
		return ok();
	}

	private JSONObject registerWeb(Map<String, String> p) {
		String phone = str(p, "username").trim(), password = str(p, "password");
		if (s.findLogin(phone) != null)
			return fail("该手机号已注册");
		String code = s.smsCodes.get(phone);
		if (code == null || !code.equals(str(p, "authcode").trim()))
			return fail("验证码错误");
		if (password.isEmpty())
			return fail("请填写密码");
		s.smsCodes.remove(phone);
		User u = s.addUser();
		u.username = phone;
		u.password = password;
		u.nickname = str(p, "nickname").trim();
		s.devices.put(str(p, "imei"), u.id);
		return ok("user_id", u.id);
	}

	/** Sends a recovery code; with authcode and password it sets the new password. */
	private JSONObject forgetPassword(Map<String, String> p) {
		String phone = str(p, "username").trim();
		User u = s.findLogin(phone);
		if (u == null || !u.username.equals(phone))
			return fail("该手机号未注册");
		if (!p.containsKey("authcode")) {
			s.sendCode(phone);
			return ok();
		}
		if (!str(p, "authcode").trim().equals(s.smsCodes.get(phone)))
			return fail("验证码错误");
		if (str(p, "password").isEmpty())
			return fail("请填写密码");
		s.smsCodes.remove(phone);
		u.password = str(p, "password");
		return ok();
	}

	private JSONObject login(Map<String, String> p) {
		String name = str(p, "username").trim();
		if (name.isEmpty() || str(p, "password").isEmpty())
			return fail("请输入用户名和密码");
		User u = s.findLogin(name);
		if (u == null || u.password.isEmpty() || !u.password.equals(str(p, "password")))
			return fail("用户名或密码错误");
		s.devices.put(str(p, "imei"), u.id);
		return ok("user_id", u.id).fluentPut("userinfo", profile(u, u.id));
	}

	private JSONObject thirdpartyLogin(Map<String, String> p) {
		String site = str(p, "site"), id = str(p, "id");
		if (site.isEmpty() || id.isEmpty())
			return fail("授权失败");
		User u = null;
		for (User x : s.users.values())
			if (x.site.equals(site) && x.siteId.equals(id))
				u = x;
		boolean isNew = u == null;
		if (isNew) {
			u = s.addUser();
			u.site = site;
			u.siteId = id;
		}
		s.devices.put(str(p, "imei"), u.id);
		return ok("user_id", u.id).fluentPut("is_new", isNew).fluentPut("userinfo", profile(u, u.id));
	}

	private JSONObject getUserInfo(Map<String, String> p) {
		User u = user(p, "userid");
		if (u == null)
			return fail("用户不存在");
		return ok("data", profile(u, num(p, "visitorid")));
	}

	private JSONObject updateUserInfo(Map<String, String> p) {
		User u = user(p, "userid");
		if (u == null)
			return notLoggedIn();
		if (p.containsKey("nickname")) {
			String nick = str(p, "nickname").trim();
			User other = s.findLogin(nick);
			if (other != null && other != u)
				return fail("该昵称已被使用");
			u.nickname = nick;
		}
		if (p.containsKey("intro"))
			u.intro = str(p, "intro");
		if (p.containsKey("gender"))
			u.gender = str(p, "gender").matches("1|m|男") ? 1 : 0;
		if (p.containsKey("birthday"))
			u.birthday = str(p, "birthday");
		if (p.containsKey("avatar"))
			u.avatar = str(p, "avatar");
		return ok("msg", "更新成功");
	}

	private JSONObject updateCity(Map<String, String> p) {
		User u = user(p, "userid");
		if (u == null)
			return notLoggedIn();
		if (num(p, "citycode") == 0)
			return fail("请选择城市");
		u.cityCode = num(p, "citycode");
		return ok("msg", "更新成功");
	}

	// ---- cars

	private JSONObject listUserCar(Map<String, String> p) {
		if (user(p, "userid") == null)
			return fail("用户不存在");
		return ok("data", carsOf(num(p, "userid")));
	}

	private JSONObject addUserCar(Map<String, String> p) {
		User u = user(p, "userid");
		if (u == null)
			return notLoggedIn();
		String carNo = str(p, "carno").trim().toUpperCase();
		if (carNo.length() < 7)
			return fail("请填写完整的车牌号");
		if (s.carByPlate(carNo) != null)
			return fail("该车辆已被添加");
		Car c = s.addCar(u.id, carNo);
		fillCar(c, p);
		return ok("id", c.id);
	}

	private static void fillCar(Car c, Map<String, String> p) {
		c.carCode = str(p, "carcode").trim();
		c.engineCode = str(p, "engine_code").trim();
		c.model = num(p, "car_model");
		c.brand = num(p, "car_brand");
		c.signupDate = str(p, "signup_date").trim();
		c.nickname = str(p, "nickname").trim();
		if (p.containsKey("region"))
			c.region = str(p, "region");
	}

	private JSONObject updateUserCar(Map<String, String> p) {
		Car c = s.cars.get(num(p, "carid"));
		if (c == null || c.userId != num(p, "userid"))
			return fail("车辆不存在");
		fillCar(c, p);
		return ok("msg", "更新成功");
	}

	private JSONObject removeUserCar(Map<String, String> p) {
		Car c = s.cars.get(num(p, "id"));
		if (c == null || c.userId != num(p, "userid"))
			return fail("车辆不存在");
		s.cars.remove(c.id);
		return ok();
	}

	private JSONObject getCarInfo(Map<String, String> p) {
		Car c = s.cars.get(num(p, "id"));
		if (c == null)
			return fail("车辆不存在");
		JSONObject car = car(c);
		if (c.userId == num(p, "visitorid")) { // the owner has now seen the posts and violations of the car
			c.seenPost = s.lastItem();
			c.seenViolations = c.violations.size();
		}
		return ok("data", carDetail(c.carNo, car));
	}

	private JSONObject getFollowInfo(Map<String, String> p) {
		String carNo = str(p, "carno").trim();
		if (carNo.isEmpty())
			return fail("车辆不存在");
		JSONObject car = plate(carNo);
		for (Follow f : s.follows)
			if (f.userId == num(p, "visitorid") && f.carNo.equalsIgnoreCase(carNo))
				f.seen = s.lastItem();
		return ok("data", carDetail(carNo, car));
	}

	/** 车生活: weather and traffic are outside services, so the city's values as a run set them; the trip text is the user's. */
	private JSONObject listCheLife(Map<String, String> p) {
		User u = user(p, "userid");
		double lat = u != null && u.located ? u.lat : 39.9087, lng = u != null && u.located ? u.lng : 116.3975;
		String trip = u != null && u.tripMode > 0 ? "我正在" + TRIPS[u.tripMode] + "，预计" + (u.tripSeconds / 3600)
				+ "小时" + (u.tripSeconds % 3600 / 60) + "分钟" : "设置你的出行方式";
		Map<String, Object> city = s.carLives.get(str(p, "citycode"));
		JSONObject d = obj("traffic_bg",
				"http://restapi.amap.com/v3/staticmap?location=" + lng + "," + lat + "&zoom=10&size=720*540&traffic=1",
				"traffic_bg_size", 720, "traffic_action", "http://service.example/webapp/traffic", "violation_action",
				"http://service.example/webapp/violation", "myway_text", trip, "myway_action",
				"http://service.example/webapp/myway", "show_summary", city != null, "show_traffic", city != null,
				"show_violation", city != null, "show_myway", city != null);
		if (city != null)
			d.putAll(city);
		return ok("data", d);
	}

	// ---- 车品 (posts)

	private JSONObject addPm(Map<String, String> p) {
		User u = user(p, "userid");
		if (u == null)
			return notLoggedIn();
		String carNo = str(p, "carno").trim().toUpperCase();
		if (carNo.length() < 5)
			return fail("请填写车牌号");
		Post post = s.addPost(u.id);
		post.carNo = carNo;
		post.detail = str(p, p.containsKey("detail") ? "detail" : "chePM_describe");
		post.address = str(p, "address");
		post.brandId = num(p, "brand_id");
		post.evidence = str(p, "evidence");
		post.area = "null".equals(str(p, "area")) ? "" : str(p, "area");
		post.lat = dbl(p, "lat");
		post.lng = dbl(p, "lng");
		post.pub = !"0".equals(str(p, "public"));
		post.eventDate = str(p, "eventdate").isEmpty() ? post.added : str(p, "eventdate");
		post.type = str(p, "type");
		post.carType = str(p, "cartype");
		post.carColor = str(p, "carcolor");
		post.carInfo = str(p, "carinfo");
		pinEntry(post, "pin");
		return ok("id", post.id).fluentPut("status", "C").fluentPut("add_points", s.points(u, POST_POINTS));
	}

	private void pinEntry(Post post, String type) {
		Entry e = s.addEntry(post.id, post.userId, type, post.pub, 0, post.detail);
		e.chepmId = post.id;
		e.address = post.address;
	}

	private JSONObject getPmInfo(Map<String, String> p) {
		Post post = s.posts.get(num(p, "id"));
		if (post == null)
			return fail("车品不存在");
		JSONObject o = post(post);
		JSONArray replies = replies(post, 0, Integer.MAX_VALUE);
		if (!replies.isEmpty())
			o.put("replys", replies);
		int uid = num(p, "userid"); // the reader has now seen its replies
		if (post.userId == uid)
			post.ownerSeen = lastReply(post);
		for (Favor f : s.favors)
			if (f.userId == uid && f.postId == post.id)
				f.seen = lastReply(post);
		return ok("data", o);
	}

	private static int lastReply(Post p) {
		return p.replies.isEmpty() ? 0 : p.replies.get(p.replies.size() - 1).id;
	}

	private JSONObject listAllPm(Map<String, String> p) {
		String area = str(p, "area").trim();
		List<Post> list = new ArrayList<Post>();
		for (Post post : allPosts())
			if (post.pub && (area.isEmpty() || area.equals(post.area)))
				list.add(post);
		return ok("data", posts(page(list, num(p, "start"), 10)));
	}

	private JSONObject listPm(Map<String, String> p) {
		int uid = num(p, "userid");
		List<Post> list = new ArrayList<Post>();
		for (Post post : allPosts())
			if (post.userId == uid)
				list.add(post);
		return ok("data", posts(page(list, num(p, "start"), 20)));
	}

	private JSONObject quickSearch(Map<String, String> p) {
		String key = str(p, "key").trim().toUpperCase();
		if (key.isEmpty())
			return fail("请输入车牌号");
		List<Post> list = new ArrayList<Post>();
		for (Post post : allPosts())
			if (post.carNo.contains(key))
				list.add(post);
		if (list.isEmpty())
			return fail("没有找到该车牌的车品");
		return ok("data", posts(page(list, num(p, "start"), 20)));
	}

	private JSONObject listPmReply(Map<String, String> p) {
		Post post = s.posts.get(num(p, "pmid"));
		if (post == null)
			return fail("车品不存在");
		return ok("data", replies(post, num(p, "start"), 10));
	}

	private JSONObject replyPm(Map<String, String> p) {
		User u = user(p, "userid");
		Post post = s.posts.get(num(p, "pmid"));
		if (u == null)
			return notLoggedIn();
		if (post == null)
			return fail("车品不存在");
		String content = str(p, "content").trim();
		if (content.isEmpty())
			return fail("评论内容不能为空");
		Reply r = s.addReply(post, u.id, content);
		Entry e = s.addEntry(0, u.id, "reply", post.pub, 0, content);
		e.chepmId = post.id;
		e.address = post.address;
		return ok("id", r.id).fluentPut("add_points", s.points(u, REPLY_POINTS));
	}

	private JSONObject zanChepin(Map<String, String> p, boolean zan) {
		User u = user(p, "userid");
		Post post = s.posts.get(num(p, "pmid"));
		if (u == null)
			return notLoggedIn();
		if (post == null)
			return fail("车品不存在");
		if (zan)
			post.zans.add(u.id);
		else
			post.zans.remove(u.id);
		return ok();
	}

	/** The app drops userid here (an Integer in RequestParams), so a rank is counted without a user. */
	private JSONObject rankPm(Map<String, String> p) {
		Post post = s.posts.get(num(p, "pmid"));
		if (post == null)
			return fail("车品不存在");
		if (!p.containsKey("rank"))
			return fail("请选择评分");
		post.ranks.add(num(p, "rank"));
		return ok();
	}

	private JSONObject followCar(Map<String, String> p) {
		User u = user(p, "userid");
		String carNo = str(p, "carno").trim().toUpperCase();
		if (u == null)
			return notLoggedIn();
		if (carNo.isEmpty())
			return fail("车辆不存在");
		for (Follow f : s.follows)
			if (f.userId == u.id && f.carNo.equalsIgnoreCase(carNo))
				return fail("你已关注该车辆");
		Follow f = new Follow();
		f.userId = u.id;
		f.carNo = carNo;
		f.seen = s.lastItem();
		s.follows.add(f);
		return ok("car_exist", false); // the app reads car_exist true here as "no such car"
	}

	private JSONObject userAddFavor(Map<String, String> p) {
		User u = user(p, "userid");
		Post post = s.posts.get(num(p, "chepinid"));
		if (u == null)
			return notLoggedIn();
		if (post == null)
			return fail("车品不存在");
		for (Favor f : s.favors)
			if (f.userId == u.id && f.postId == post.id)
				return fail("你已收藏该车品");
		s.addFavor(u.id, post);
		return ok("car_exist", true); // and here as "saved"
	}

	private JSONObject listMyFavor(Map<String, String> p) {
		JSONArray a = new JSONArray();
		for (int i = s.favors.size() - 1; i >= 0; i--) {
			Favor f = s.favors.get(i);
			if (f.userId == num(p, "userid")) {
				JSONObject o = post(s.posts.get(f.postId));
				o.put("id", f.id);
				a.add(o);
			}
		}
		return ok("data", a);
	}

	private JSONObject listMyFollow(Map<String, String> p) {
		int uid = num(p, "userid");
		JSONArray a = new JSONArray();
		for (Follow f : s.follows)
			if (f.userId == uid) {
				JSONObject o = plate(f.carNo);
				o.put("chepin_unread_count", s.unreadPosts(f.carNo, f.seen, uid));
				a.add(o);
			}
		return ok("data", a);
	}

	// ---- timeline

	private JSONObject timeline(Map<String, String> p) {
		int uid = num(p, "userid");
		long start = (long) dbl(p, "start");
		boolean square = !"0".equals(str(p, "public"));
		User u = s.users.get(uid);
		if (!square && u == null)
			return fail("请登录查看圈子内容");
		JSONArray data = new JSONArray();
		Set<Integer> uids = new LinkedHashSet<Integer>();
		for (Entry e : s.feed(square, uid))
			if ((start <= 0 || e.time < start) && data.size() < 10)
				data.add(entry(e, uids));
		if (u != null && start <= 0) { // the feed is read
			if (square)
				u.readPublic = s.lastItem();
			else
				u.readCircle = s.lastItem();
		}
		JSONObject o = ok("data", data);
		if (u != null && !data.isEmpty()) // the viewer too: the rows show the viewer's own likes and replies
			uids.add(u.id);
		if (!uids.isEmpty()) {
			JSONObject users = new JSONObject(true);
			for (int id : uids)
				users.put("" + id, brief(id));
			o.put("users", users);
		}
		return o;
	}

	private JSONObject zanTimeline(Map<String, String> p, boolean zan) {
		User u = user(p, "userid");
		Entry e = s.entries.get(num(p, "msgid"));
		if (u == null)
			return notLoggedIn();
		if (e == null)
			return fail("内容不存在");
		if (zan)
			e.zans.add(u.id);
		else
			e.zans.remove(u.id);
		return ok();
	}

	private JSONObject replyTimeline(Map<String, String> p) {
		User u = user(p, "userid");
		Entry e = s.entries.get(num(p, "msgid"));
		if (u == null)
			return notLoggedIn();
		if (e == null)
			return fail("内容不存在");
		String content = str(p, "content").trim();
		if (content.isEmpty())
			return fail("评论内容不能为空");
		TReply r = s.addTReply(e, u.id, num(p, "targetuserid"), content);
		return ok("id", r.id).fluentPut("add_points", s.points(u, REPLY_POINTS));
	}

	/** The user's trip: its row replaces the earlier one; points once a day. */
	private JSONObject setTrip(Map<String, String> p) {
		User u = user(p, "userid");
		int mode = num(p, "mode"), seconds = num(p, "seconds");
		if (u == null)
			return notLoggedIn();
		if (mode < 1 || mode >= TRIPS.length)
			return fail("请选择出行方式");
		if (seconds <= 0)
			return fail("请选择出行时间");
		boolean first = s.entries.values().stream().noneMatch(
				e -> e.userId == u.id && e.type.equals("trip") && State.date(e.time).startsWith(State.today()));
		u.tripMode = mode;
		u.tripSeconds = seconds;
		s.removeEntries(u.id, "trip", 0);
		Entry e = s.addEntry(0, u.id, "trip", true, 0, TRIPS[mode]);
		e.data = obj("mode", mode, "seconds", seconds);
		JSONObject o = ok("id", e.id);
		if (first)
			o.put("add_points", s.points(u, TRIP_POINTS));
		return o;
	}

	private static void locate(User u, double lat, double lng, String address) {
		u.located = true;
		u.lat = lat;
		u.lng = lng;
		u.address = address;
	}

	private JSONObject reportMyPosition(Map<String, String> p) {
		User u = user(p, "userid");
		if (u == null)
			return notLoggedIn();
		String addr = str(p, "addr"), msg = str(p, "msg");
		if (addr.isEmpty() && msg.isEmpty())
			return fail("无法获取位置");
		locate(u, dbl(p, "lat"), dbl(p, "lot"), addr);
		Entry e = s.addEntry(0, u.id, "pos", !"0".equals(str(p, "public")), 0, msg + " - " + addr);
		e.address = addr;
		e.data = obj("lat", u.lat, "lot", u.lng, "msg", msg, "addr", addr);
		return ok("id", e.id).fluentPut("add_points", s.points(u, POSITION_POINTS));
	}

	private JSONObject updateUserLocation(Map<String, String> p) {
		User u = user(p, "userid");
		if (u == null)
			return notLoggedIn();
		locate(u, dbl(p, "lat"), dbl(p, "lng"), str(p, "address"));
		return ok();
	}

	/** Users with a last reported position, other than the caller, nearest first (km). */
	private JSONObject listNearUser(Map<String, String> p) {
		if (!p.containsKey("lat") || !p.containsKey("lng"))
			return fail("暂时无法定位，请稍后再试");
		double lat = dbl(p, "lat"), lng = dbl(p, "lng");
		JSONArray a = new JSONArray();
		for (User u : s.users.values())
			if (u.located && u.id != num(p, "userid"))
				a.add(obj("user_id", u.id, "gender", u.gender, "avatar", u.avatar, "nickname", u.nickname, "distance",
						Math.round(km(lat, lng, u.lat, u.lng) * 100) / 100.0));
		a.sort(Comparator.comparingDouble(o -> ((JSONObject) o).getDoubleValue("distance")));
		return ok("data", a);
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private JSONObject postPhoto(Map<String, String> p) {
		User u = user(p, "userid");
		if (u == null)
			return notLoggedIn();
		String keys = str(p, "keys").trim();
		if (keys.isEmpty())
			return fail("请选择图片");
		for (String key : keys.split(","))
			if (!s.files.containsKey(key))
				return fail("图片不存在");
		Entry e = s.addEntry(0, u.id, "photo", !"0".equals(str(p, "public")), 0, str(p, "message"));
		e.address = str(p, "address");
		e.data = obj("message", str(p, "message"), "content", keys, "address", e.address);
		return ok("id", e.id).fluentPut("keys", keys).fluentPut("add_points", s.points(u, PHOTO_POINTS));
	}

	/** A voice report becomes a voice 车品 (no speech recognition here: its text says so). */
	private JSONObject uploadVoice(Map<String, String> p) {
		User u = user(p, "userid");
		if (u == null)
			return notLoggedIn();
		if (!s.files.containsKey(str(p, "voiceid")))
			return fail("语音不存在");
		Post post = s.addPost(u.id);
		post.voice = str(p, "voiceid");
		post.type = "语音车品";
		post.detail = "[语音]";
		post.eventDate = post.added;
		post.address = str(p, "address");
		post.lat = dbl(p, "lat");
		post.lng = dbl(p, "lot");
		post.pub = !"0".equals(str(p, "public"));
		pinEntry(post, "voice");
		return ok("id", post.id).fluentPut("add_points", s.points(u, VOICE_POINTS));
	}

	// ---- friends

	private JSONObject listUserFriend(Map<String, String> p) {
		int uid = num(p, "userid");
		if (s.users.get(uid) == null)
			return notLoggedIn();
		JSONArray a = new JSONArray();
		for (int id : s.friends(uid))
			a.add(profile(s.users.get(id), uid));
		return ok("data", a);
	}

	/** The requests I sent and got, newest first; the ones I got are now seen. */
	private JSONObject listFriendPending(Map<String, String> p) {
		int uid = num(p, "userid");
		if (s.users.get(uid) == null)
			return notLoggedIn();
		JSONArray a = new JSONArray();
		List<Request> list = new ArrayList<Request>(s.requests.values());
		Collections.reverse(list);
		for (Request r : list)
			if (r.from == uid || r.to == uid) {
				a.add(brief(r.from == uid ? r.to : r.from).fluentPut("id", r.id).fluentPut("request_user_id", r.from)
						.fluentPut("target_user_id", r.to).fluentPut("status", r.status).fluentPut("message", r.message));
				if (r.to == uid)
					r.seen = true;
			}
		return ok("data", a);
	}

	/** By nickname (part of it), phone or id; data is an object keyed by user id. */
	private JSONObject friendSearch(Map<String, String> p) {
		String key = str(p, "key").trim();
		Integer me = s.devices.get(str(p, "imei"));
		JSONObject found = new JSONObject(true);
		for (User u : s.users.values())
			if (!key.isEmpty() && (me == null || u.id != me)
					&& (u.nickname.contains(key) || u.username.equals(key) || ("" + u.id).equals(key)))
				found.put("" + u.id, profile(u, me == null ? 0 : me));
		if (found.isEmpty())
			return fail("未找到用户");
		return ok("data", found);
	}

	private JSONObject friendAdd(Map<String, String> p) {
		User from = user(p, "requestuserid"), to = user(p, "targetuserid");
		if (from == null)
			return notLoggedIn();
		if (to == null)
			return fail("用户不存在");
		if (from == to)
			return fail("不能添加自己为好友");
		if (s.friends(from.id).contains(to.id))
			return fail("你们已经是好友了");
		if (s.pending(from.id, to.id) != null)
			return fail("已发送过好友请求，请等待验证");
		Request r = s.addRequest(from.id, to.id, str(p, "message"));
		Entry e = s.addEntry(0, from.id, "friend", false, to.id, "请求添加你为好友");
		e.data = obj("type", "add", "message", r.message);
		return ok("msg", "好友请求已发送");
	}

	private JSONObject friendAnswer(Map<String, String> p, String status) {
		Request r = s.requests.get(num(p, "id"));
		if (r == null || !"W".equals(r.status))
			return fail("好友请求不存在");
		r.status = status;
		r.seen = true;
		if (status.equals("C")) {
			Entry e = s.addEntry(0, r.to, "friend", false, r.from, "通过了你的好友请求");
			e.data = obj("type", "confirm", "message", "");
		}
		return ok();
	}

	private JSONObject askUserLocation(Map<String, String> p) {
		User from = user(p, "fromuserid"), to = user(p, "touserid");
		if (from == null)
			return notLoggedIn();
		if (to == null || to == from)
			return fail("用户不存在");
		s.removeEntries(from.id, "asklocation", to.id);
		Entry e = s.addEntry(0, from.id, "asklocation", false, to.id, "想知道你在哪里");
		e.data = obj("from_user_id", from.id, "user_id", from.id);
		return ok();
	}

	// ---- letters

	/** One row per conversation (its latest letter, with the other user), newest first. */
	private JSONObject listMyLetter(Map<String, String> p) {
		int uid = num(p, "userid");
		Map<Integer, Letter> latest = new LinkedHashMap<Integer, Letter>();
		JSONObject unread = new JSONObject(true);
		for (int i = s.letters.size() - 1; i >= 0; i--) {
			Letter l = s.letters.get(i);
			if (l.from != uid && l.to != uid)
				continue;
			int other = l.from == uid ? l.to : l.from;
			latest.putIfAbsent(other, l);
			if (l.to == uid && !l.read)
				unread.put("" + other, unread.getIntValue("" + other) + 1);
		}
		JSONArray a = new JSONArray();
		for (Map.Entry<Integer, Letter> e : latest.entrySet())
			a.add(letter(e.getValue(), e.getKey()));
		return ok("data", a).fluentPut("unread", obj("data", unread));
	}

	/** The letters with a friend, oldest first (recent: newer than starttime); they are now read. */
	private JSONObject listLetters(Map<String, String> p, boolean recent) {
		int uid = num(p, "userid"), friend = num(p, "friendid");
		long after = recent ? (long) dbl(p, "starttime") : 0;
		JSONArray a = new JSONArray();
		for (Letter l : s.conversation(uid, friend)) {
			if (l.added > after)
				a.add(letter(l, l.from));
			if (l.to == uid)
				l.read = true;
		}
		while (a.size() > 50) // the latest 50
			a.remove(0);
		return ok("data", a);
	}

	private JSONObject sendLetter(Map<String, String> p) {
		User u = user(p, "userid"), to = user(p, "friendid");
		if (u == null)
			return notLoggedIn();
		if (to == null || to == u)
			return fail("用户不存在");
		String content = str(p, "content").trim();
		if (content.isEmpty())
			return fail("内容不能为空");
		Letter l = s.addLetter(u.id, to.id, content);
		s.removeEntries(u.id, "letter", to.id);
		Entry e = s.addEntry(0, u.id, "letter", false, to.id, "给你发了一封私信");
		e.data = obj("from_user_id", u.id, "user_id", u.id);
		return ok("id", l.id);
	}
}
