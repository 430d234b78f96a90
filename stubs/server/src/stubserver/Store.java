// Stand-in for the app's backend (state part): the in-memory data of the stand-in server, loaded from
// stubs/server/seed.json, and the rules shared by the path groups (views of records as the app's beans
// read them, paging, money, points, messages, task status). Nothing is written back to disk.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.m;

public class Store {
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    static final int PAGE_SIZE = 10;
    static final String[] STATUS_NAMES = {"", "", "", "", "招募中", "", "", "进行中", "", "待支付", "待评价", "已完成"};

    // ---- records (field names = JSON keys of the seed and, mostly, of the app's beans) ----
    static class User {
        int uid; String kind; String phone, password, token, nick, icon, account = "0.00", cash_password;
        int verify, integral, level = 1; Integer add_time; boolean banned; int cid;
        String flowers_name, flowers_content, name, id_card, rid, address; double lat, lng;
        List<Integer> follows = new ArrayList<>(), focus = new ArrayList<>();
    }
    static class Company { int cid; String cname, address, intro, icon, phone, contact, authentication = "0"; double lat, lng; Integer add_time; }
    static class City { int id; String name; City(int id, String name) { this.id = id; this.name = name; } }
    static class Area { int area_id, city_id; String area_name; }
    static class Category { int at_id; String name; }
    static class Job {
        int id, cid, gid, length, at_id, city_id, area_id, status = 4, lock, quota, box;
        String title, wt_name, work_address, icon, info, settlement, content;
        double wage, lat, lng, scope = 1; List<String> ret = new ArrayList<>(); List<Integer> r_id = new ArrayList<>(), label = new ArrayList<>();
        Integer evaluate; long work_time, work_over, sign_end, add_time;
    }
    static class Sign {
        int aid, uid, state; long times; Long star_time, end_time; int star_address_status, end_address_status;
        String praise = "0"; Double lat, lng; String address;
    }
    static class Banner { String img, title, href; }
    static class Bank { int id; String name; }
    static class Branch { int id, city_id, bank_id; String address; }
    static class Flower { int id; String name, content; }
    static class Label { int id; String label_name; }
    static class Account { int id, uid, bankorzfb, tacitly, bank_id, city_id, branch_id; String account_name, account_number, user_name; }
    static class Message { int id, uid, push_type, status; String title, content; long ctime; }
    static class Finance { int uid, type, money; String title; long add_time; }
    static class Point { int uid, point; String title; long time; }
    static class Feedback { int uid, type; String content; long time; }

    List<User> users = new ArrayList<>(); List<Company> companies = new ArrayList<>(); List<City> cities = new ArrayList<>();
    List<Area> areas = new ArrayList<>(); List<Category> categories = new ArrayList<>(); List<Job> jobs = new ArrayList<>();
    List<Sign> signs = new ArrayList<>(); List<Banner> banners = new ArrayList<>(); List<Bank> banks = new ArrayList<>();
    LinkedHashMap<String, List<City>> bank_cities = new LinkedHashMap<>(); String bank_alert = "";
    List<Branch> branches = new ArrayList<>(); List<Flower> flowers = new ArrayList<>(); List<Label> labels = new ArrayList<>();
    List<Account> accounts = new ArrayList<>(); List<Message> messages = new ArrayList<>(); List<Finance> finance = new ArrayList<>();
    List<Point> points = new ArrayList<>(); Map<String, String> version = new LinkedHashMap<>();
    int feedback_per_day = 3;
    transient List<Feedback> feedbacks = new ArrayList<>();
    transient Map<String, String[]> sms = new HashMap<>(); // phone|type -> {code, expiry seconds}
    transient Random random = new Random();

    // ---- seed ----
    /** Seed times may be Unix seconds, "yyyy-MM-dd HH:mm", "+Nd HH:mm" / "-Nd HH:mm" (days from today) or "sat HH:mm" / "sun HH:mm" (the coming one). */
    static Store load(Path seed) throws Exception {
        JsonElement tree = JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
        convertTimes(tree);
        Store st = new Gson().fromJson(tree, Store.class);
        st.feedbacks = new ArrayList<>(); st.sms = new HashMap<>(); st.random = new Random();
        for (User u : st.users) u.level = levelOf(u.integral);
        return st;
    }

    private static void convertTimes(JsonElement e) {
        if (e.isJsonArray()) e.getAsJsonArray().forEach(Store::convertTimes);
        if (!e.isJsonObject()) return;
        JsonObject o = e.getAsJsonObject();
        for (Map.Entry<String, JsonElement> en : o.entrySet()) {
            JsonElement v = en.getValue();
            if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && en.getKey().matches("work_time|work_over|sign_end|add_time|time|ctime|times|star_time|end_time")) {
                en.setValue(new JsonPrimitive(parseTime(v.getAsString())));
            } else convertTimes(v);
        }
    }

    static long parseTime(String s) {
        String[] p = s.trim().split(" ");
        LocalTime t = LocalTime.parse(p[1]);
        LocalDate today = LocalDate.now(ZONE), d;
        if (p[0].startsWith("+") || p[0].startsWith("-")) d = today.plusDays(Long.parseLong(p[0].substring(0, p[0].length() - 1)));
        else if (p[0].equals("sat") || p[0].equals("sun")) {
            DayOfWeek w = p[0].equals("sat") ? DayOfWeek.SATURDAY : DayOfWeek.SUNDAY;
            d = today; while (d.getDayOfWeek() != w) d = d.plusDays(1);
        } else d = LocalDate.parse(p[0]);
        return LocalDateTime.of(d, t).atZone(ZONE).toEpochSecond();
    }

    // ---- look-ups ----
    static long now() { return System.currentTimeMillis() / 1000; }
    User userByToken(String token) { return token == null ? null : users.stream().filter(u -> token.equals(u.token)).findFirst().orElse(null); }
    User user(int uid) { return users.stream().filter(u -> u.uid == uid).findFirst().orElse(null); }
    User userByPhone(String phone, String kind) { return users.stream().filter(u -> u.phone.equals(phone) && (kind == null || u.kind.equals(kind))).findFirst().orElse(null); }
    Company company(int cid) { return companies.stream().filter(c -> c.cid == cid).findFirst().orElse(null); }
    Job job(int id) { return jobs.stream().filter(j -> j.id == id).findFirst().orElse(null); }
    Job jobOrFail(int id) { Job j = job(id); if (j == null) throw fail("1002", "任务不存在"); return j; }
    Job ownJob(User merchant, int id) { Job j = jobOrFail(id); if (j.cid != merchant.cid) throw fail("1003", "无权操作该任务"); return j; }
    Sign sign(int aid, int uid) { return signs.stream().filter(s -> s.aid == aid && s.uid == uid).findFirst().orElse(null); }
    List<Sign> signsOf(Job j, Predicate<Sign> p) { return signs.stream().filter(s -> s.aid == j.id && p.test(s)).collect(Collectors.toList()); }
    static boolean hired(Sign s) { return s.state == 3 || s.state >= 7 && s.state <= 11; }
    String category(Integer at_id) { return categories.stream().filter(c -> at_id != null && c.at_id == at_id).map(c -> c.name).findFirst().orElse(""); }
    static <T> int nextId(List<T> list, java.util.function.ToIntFunction<T> id) { return list.stream().mapToInt(id).max().orElse(0) + 1; }

    // ---- SMS codes (printed as "SMS <phone> <type> <code>") ----
    String sendSms(String phone, String type, String key) {
        int digits = type.equals("12") || type.equals("13") ? 4 : 6; // the cash password screen takes 4 digits only
        String code = String.format("%0" + digits + "d", random.nextInt((int) Math.pow(10, digits)));
        sms.put(phone + "|" + key, new String[]{code, String.valueOf(now() + 600)});
        StubServer.log("SMS " + phone + " " + type + " " + code);
        return code;
    }
    boolean smsOk(String phone, String key, String code, boolean consume) {
        String[] c = sms.get(phone + "|" + key);
        boolean ok = c != null && c[0].equals(code) && Long.parseLong(c[1]) >= now();
        if (ok && consume) sms.remove(phone + "|" + key);
        return ok;
    }

    // ---- money, points, messages ----
    static String money(BigDecimal v) { return v.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString(); }
    static void addMoney(User u, long yuan) { u.account = money(new BigDecimal(u.account).add(BigDecimal.valueOf(yuan))); }
    void financeEntry(User u, String title, int type, long yuan) {
        Finance f = new Finance(); f.uid = u.uid; f.title = title; f.type = type; f.money = (int) yuan; f.add_time = now(); finance.add(f);
    }
    static int levelOf(int integral) { return Math.min(6, 1 + integral / 100); }
    void addPoints(User u, String title, int point) {
        Point p = new Point(); p.uid = u.uid; p.title = title; p.point = point; p.time = now(); points.add(p);
        u.integral += point; u.level = levelOf(u.integral);
    }
    void message(User u, int pushType, String title, String content) {
        Message msg = new Message(); msg.id = nextId(messages, x -> x.id); msg.uid = u.uid; msg.push_type = pushType;
        msg.title = title; msg.content = content; msg.ctime = now(); messages.add(msg);
    }

    // ---- paging: page 0-based, data {list, page {page, page_count}}; nothing at all → 1002 ----
    static Map<String, Object> page(List<?> all, int page, String emptyMsg) {
        if (all.isEmpty()) throw fail("1002", emptyMsg);
        int count = (all.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        List<?> list = page < 0 || page >= count ? List.of() : all.subList(page * PAGE_SIZE, Math.min(all.size(), (page + 1) * PAGE_SIZE));
        return m("list", list, "page", m("page", page, "page_count", count));
    }

    // ---- task rules ----
    /** Distance check as the app's: no fixed place (box 1) or within scope km of the work place. */
    static boolean inRange(Job j, double lat, double lng) {
        if (j.box == 1) return true;
        if (lat <= 0 || lng <= 0) return false;
        double dLat = Math.toRadians(lat - j.lat), dLng = Math.toRadians(lng - j.lng);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(j.lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h))) < j.scope * 1000;
    }
    static LocalDate day(long sec) { return java.time.Instant.ofEpochSecond(sec).atZone(ZONE).toLocalDate(); }
    static boolean overlap(Job a, Job b) { return !day(a.work_over).isBefore(day(b.work_time)) && !day(b.work_over).isBefore(day(a.work_time)); }

    /** Wage for one worker: per day (天), per hour of the daily shift (小时), else once. */
    static long pay(Job j) {
        long days = java.time.temporal.ChronoUnit.DAYS.between(day(j.work_time), day(j.work_over)) + 1;
        double units = j.wt_name != null && j.wt_name.contains("天") ? days
                : j.wt_name != null && j.wt_name.contains("小时") ? days * (((j.work_over - j.work_time) % 86400 + 86400) % 86400) / 3600.0 : 1;
        return Math.round(j.wage * units);
    }

    /** Short task moves on by itself: working (7) → wait pay (9) once every worker ended or the work time is over; 9 → wait comment (10) once every worker is paid or refused. */
    void advance(Job j) {
        if (j.length != 0) return;
        List<Sign> workers = signsOf(j, Store::hired);
        if (j.status == 7 && !workers.isEmpty() && (workers.stream().allMatch(s -> s.state >= 8) || now() > j.work_over)) j.status = 9;
        if (j.status == 9 && workers.stream().allMatch(s -> s.state >= 9)) j.status = 10;
    }

    // ---- views (JSON objects as the app's beans read them) ----
    Map<String, Object> userView(User u) {
        Map<String, Object> v = m("uid", u.uid, "token", u.token, "phone", u.phone, "account", u.account, "nick", u.nick, "icon", u.icon,
                "verify", u.verify, "integral", u.integral, "level", u.level, "add_time", u.add_time,
                "flowers_name", u.flowers_name, "flowers_content", u.flowers_content, "cash_password", u.cash_password);
        if (u.kind.equals("client")) v.put("password", u.password);
        else {
            Company c = company(u.cid);
            v.put("upass", u.password); v.put("cid", u.cid);
            v.put("cname", c == null ? "" : c.cname); v.put("authentication", c == null ? "0" : c.authentication);
            v.put("count", String.valueOf(jobs.stream().filter(j -> j.cid == u.cid).count()));
        }
        return v;
    }

    Map<String, Object> companyView(Company c, User viewer) {
        return m("cid", c.cid, "cname", c.cname, "address", c.address, "intro", c.intro, "icon", c.icon, "phone", c.phone,
                "authentication", c.authentication, "focus", viewer != null && viewer.focus.contains(c.cid) ? 1 : 0,
                "lat", c.lat, "lng", c.lng, "add_time", c.add_time, "count", jobs.stream().filter(j -> j.cid == c.cid).count());
    }

    /** Active bean: the task as a worker sees it (state, follow, adrstatus are the viewer's). */
    Map<String, Object> activeView(Job j, User viewer) {
        Company c = company(j.cid);
        Sign s = viewer == null ? null : sign(j.id, viewer.uid);
        Map<String, Object> v = m("id", j.id, "cid", j.cid, "gid", j.gid, "sign", signsOf(j, x -> true).size(), "quota", j.quota,
                "title", j.title, "keyword", category(j.at_id), "wt_name", j.wt_name, "work_address", j.work_address,
                "icon", j.icon != null ? j.icon : c == null ? null : c.icon, "phone", c == null ? null : c.phone, "info", j.info,
                "content", j.content, "length", j.length, "wage", j.wage, "ret", j.ret, "evaluate", j.evaluate,
                "evaluate_label", labelNames(j), "work_time", j.work_time, "work_over", j.work_over, "box", j.box,
                "lat", j.lat, "lng", j.lng, "scope", j.scope, "status", j.status, "state", s == null ? 0 : s.state, "lock", j.lock,
                "servertime", now(), "sign_end", j.sign_end, "follow", viewer != null && viewer.follows.contains(j.id) ? 1 : 0,
                "at_id", j.at_id);
        if (s != null) v.put("adrstatus", s.star_address_status + 2 * s.end_address_status);
        return v;
    }

    /** NewTask bean: the task as its merchant sees it. */
    Map<String, Object> taskView(Job j) {
        Company c = company(j.cid);
        return m("id", j.id, "title", j.title, "keyword", category(j.at_id), "wt_name", j.wt_name, "work_address", j.work_address,
                "icon", j.icon != null ? j.icon : c == null ? null : c.icon, "length", j.length, "at_id", j.at_id, "status", j.status,
                "lock", j.lock, "quota", j.quota, "lat", j.lat, "lng", j.lng, "work_time", j.work_time, "work_over", j.work_over,
                "ret", j.ret, "wage", j.wage);
    }

    List<String> labelNames(Job j) { return labels.stream().filter(l -> j.label.contains(l.id)).map(l -> l.label_name).collect(Collectors.toList()); }
    List<Map<String, Object>> labelViews(Job j) {
        return labels.stream().map(l -> m("id", l.id, "label_name", l.label_name, "labstatus", j.label.contains(l.id) ? 1 : 0)).collect(Collectors.toList());
    }

    /** Sign bean (and ActiveSign: status = the sign's state). */
    Map<String, Object> signView(Sign s) {
        User u = user(s.uid);
        return m("uid", u.uid, "nick", u.nick, "avatar", u.icon, "level", u.level, "integral", u.integral, "times", s.times, "status", s.state);
    }

    /** Employee bean: a hired worker with his check-in/out times and places. A time is off when missing or outside the task's hours (one hour leeway). */
    Map<String, Object> employeeView(Sign s) {
        User u = user(s.uid);
        Job j = job(s.aid);
        Predicate<Long> off = t -> t == null || t < j.work_time - 3600 || t > j.work_over + 3600;
        int startTimeStatus = off.test(s.star_time) ? 1 : 0, endTimeStatus = off.test(s.end_time) ? 1 : 0;
        boolean timeEx = (s.star_time != null || s.state >= 8) && startTimeStatus == 1 || (s.end_time != null || s.state >= 8) && endTimeStatus == 1;
        boolean addressEx = s.star_address_status + s.end_address_status > 0;
        Map<String, Object> v = m("uid", u.uid, "nick", u.nick, "avatar", u.icon, "level", u.level, "integral", u.integral,
                "praise", s.praise, "status", s.state, "timestatus", s.state >= 7 ? 1 : 0,
                "statu", addressEx && timeEx ? 3 : timeEx ? 2 : addressEx ? 1 : 4,
                "star_time_status", startTimeStatus, "end_time_status", endTimeStatus,
                "star_address_status", s.star_address_status, "end_address_status", s.end_address_status,
                "star_time", s.star_time, "end_time", s.end_time);
        if (s.lat != null) v.put("location", m("address", s.address, "lat", String.valueOf(s.lat), "lng", String.valueOf(s.lng), "uri", u.icon));
        return v;
    }
}
