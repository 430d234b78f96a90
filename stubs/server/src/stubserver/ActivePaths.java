// Stand-in for the app's backend: the worker's side of tasks ("actives"): cities and areas, lists and search,
// detail, sign-up and cancel, work start/end, follows, the worker's own tasks and calendar, ratings;
// companies (detail, follow, followed list).
// Sign-up states (bean ActiveState): 1 applied, 2 refused, 3 hired, 7 working, 8 work ended, 9 paid (to rate),
// 10 rated (done), 11 not paid, 13 another job that day. Task status (ActiveStatus): 4 recruiting, 7 working,
// 9 to pay, 10 to rate, 11 finished.
package stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubserver.StubServer.Route;
import stubserver.StubServer.Req;
import stubserver.Store.Job;
import stubserver.Store.Sign;
import stubserver.Store.User;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.m;
import static stubserver.StubServer.ok;

class ActivePaths {

    static void register(Map<String, Route> r) {
        r.put("/active/city", q -> ok("获取成功", q.st.cities));
        r.put("/active/area", q -> {
            int city = q.i("city_id");
            List<Map<String, Object>> list = q.st.areas.stream().filter(a -> a.city_id == city)
                    .map(a -> m("area_id", a.area_id, "area_name", a.area_name)).collect(Collectors.toList());
            if (list.isEmpty()) throw fail("1002", "该城市暂无区域");
            return ok("获取成功", list);
        });
        r.put("/active/activelist", q -> {
            int city = q.i("city_id");
            return ok("获取成功", views(q, recruiting(q.st).filter(j -> j.city_id == city).sorted(newest()).limit(10)));
        });
        r.put("/active/findjob", ActivePaths::findJob);
        r.put("/active/search", q -> {
            String word = q.need("search");
            Stream<Job> found = recruiting(q.st).filter(j -> Stream.of(j.title, j.work_address, j.info, q.st.category(j.at_id),
                    q.st.company(j.cid) == null ? null : q.st.company(j.cid).cname).anyMatch(t -> t != null && t.contains(word)));
            return ok("获取成功", Store.page(views(q, found.sorted(newest())), q.i("page", 0), "未查询到匹配的任务"));
        });
        r.put("/active/activedetail", q -> {
            Job j = q.st.jobOrFail(q.i("id"));
            Map<String, Object> v = q.st.activeView(j, q.optUser());
            v.put("signs", q.st.signsOf(j, s -> true).stream().map(q.st::signView).collect(Collectors.toList()));
            return ok("获取成功", v);
        });
        r.put("/active/sign", ActivePaths::sign);
        r.put("/active/cancel", q -> {
            User u = q.client();
            Job j = q.st.jobOrFail(q.i("id"));
            Sign s = q.st.sign(j.id, u.uid);
            if (s == null) throw fail("1002", "您未报名该任务");
            if (s.state != 1) throw fail("1003", "当前状态不能取消报名");
            q.st.signs.remove(s);
            return ok("取消成功", null);
        });
        r.put("/active/workstart", q -> work(q, 3, 7));
        r.put("/active/workover", q -> work(q, 7, 8));
        r.put("/active/follow", q -> {
            User u = q.client();
            Job j = q.st.jobOrFail(q.i("id"));
            if (u.follows.contains(j.id)) throw fail("1003", "已关注该任务");
            u.follows.add(j.id);
            return ok("关注成功", null);
        });
        r.put("/active/followcancel", q -> {
            User u = q.client();
            Job j = q.st.jobOrFail(q.i("id"));
            if (!u.follows.remove((Integer) j.id)) throw fail("1003", "未关注该任务");
            return ok("已取消关注", null);
        });
        r.put("/active/followaction", q -> {
            User u = q.client();
            List<Map<String, Object>> list = views(q, u.follows.stream().map(q.st::job).filter(j -> j != null));
            if (list.isEmpty()) throw fail("1002", "暂无关注的任务");
            return ok("获取成功", list);
        });
        r.put("/active/myactive", q -> {
            int type = q.i("type");
            Predicate<Sign> which = type == 1 ? s -> s.state == 1 : type == 2 ? s -> s.state == 3 || s.state == 7
                    : type == 3 ? s -> s.state == 8 : s -> s.state == 9;
            return ok("获取成功", Store.page(mine(q, which), q.i("page", 0), "暂无任务"));
        });
        r.put("/active/history", q -> ok("获取成功",
                Store.page(mine(q, s -> s.state == 2 || s.state == 10 || s.state == 11 || s.state == 13), q.i("page", 0), "暂无历史任务")));
        r.put("/active/posts", ActivePaths::posts);
        r.put("/active/activerated", q -> {
            Job j = q.st.jobOrFail(q.i("aid"));
            return ok("获取成功", q.st.signsOf(j, s -> Store.hired(s) && !s.praise.equals("0")).stream().map(s -> {
                User w = q.st.user(s.uid);
                boolean praised = s.praise.equals("1");
                return m("uid", w.uid, "rated", praised ? 1 : 2, "level", w.level, "content", praised ? "" : s.praise,
                        "avatar", w.icon, "nick", w.nick, "integral", w.integral);
            }).collect(Collectors.toList()));
        });

        r.put("/company/detail", q -> {
            Store.Company c = q.st.company(q.i("cid"));
            if (c == null) throw fail("1002", "商家不存在");
            User u = q.optUser();
            return ok("获取成功", m("companyinfo", q.st.companyView(c, u),
                    "active", views(q, q.st.jobs.stream().filter(j -> j.cid == c.cid && j.status != 11).sorted(newest()))));
        });
        r.put("/company/focus", q -> {
            User u = q.client();
            Store.Company c = q.st.company(q.i("cid"));
            if (c == null) throw fail("1003", "商家不存在");
            if (u.focus.contains(c.cid)) throw fail("1004", "已关注该商家");
            u.focus.add(c.cid);
            return ok("关注成功", null);
        });
        r.put("/company/cancel", q -> {
            User u = q.client();
            Store.Company c = q.st.company(q.i("cid"));
            if (c == null) throw fail("1003", "商家不存在");
            if (!u.focus.remove((Integer) c.cid)) throw fail("1004", "未关注该商家");
            return ok("已取消关注", null);
        });
        r.put("/company/focuslist", q -> {
            User u = q.client();
            List<Map<String, Object>> list = u.focus.stream().map(q.st::company).filter(c -> c != null).map(c -> q.st.companyView(c, u)).collect(Collectors.toList());
            if (list.isEmpty()) throw fail("1002", "暂无关注的商家");
            return ok("获取成功", list);
        });
    }

    static Stream<Job> recruiting(Store st) { return st.jobs.stream().filter(j -> j.status == 4); }
    static Comparator<Job> newest() { return Comparator.comparingLong((Job j) -> j.add_time).thenComparingInt(j -> j.id).reversed(); }
    static List<Map<String, Object>> views(Req q, Stream<Job> jobs) { User u = q.optUser(); return jobs.map(j -> q.st.activeView(j, u)).collect(Collectors.toList()); }

    /** The worker's own tasks whose sign-up state passes the filter, latest work first. */
    static List<Map<String, Object>> mine(Req q, Predicate<Sign> which) {
        User u = q.client();
        return views(q, q.st.signs.stream().filter(s -> s.uid == u.uid && which.test(s)).map(s -> q.st.job(s.aid))
                .sorted(Comparator.comparingLong((Job j) -> j.work_time).reversed()));
    }

    /** city_id, at_id (0 all), order_id (0 default, 1 wage, 2 nearest, 3 weekend, 4 newest), [area_id], [lat, lng], [r_id "1,3"]. */
    static Map<String, Object> findJob(Req q) {
        int city = q.i("city_id"), at = q.i("at_id", 0), order = q.i("order_id", 0), area = q.i("area_id", 0);
        List<Integer> conditions = q.ids("r_id");
        double lat = q.d("lat"), lng = q.d("lng");
        Stream<Job> jobs = recruiting(q.st).filter(j -> j.city_id == city && (at == 0 || j.at_id == at) && (area == 0 || j.area_id == area)
                && j.r_id.containsAll(conditions));
        if (order == 3) jobs = jobs.filter(j -> Store.day(j.work_time).getDayOfWeek().getValue() >= 6);
        Comparator<Job> sort = order == 1 ? Comparator.comparingDouble((Job j) -> -j.wage)
                : order == 2 && lat != 0 && lng != 0 ? Comparator.comparingDouble((Job j) -> Math.hypot(j.lat - lat, (j.lng - lng) * Math.cos(Math.toRadians(lat))))
                : order == 3 ? Comparator.comparingLong((Job j) -> j.work_time) : newest();
        return ok("获取成功", Store.page(views(q, jobs.sorted(sort)), q.i("page", 0), "暂无符合条件的任务"));
    }

    static Map<String, Object> sign(Req q) {
        User u = q.client();
        Job j = q.st.jobOrFail(q.i("id"));
        if (u.verify != 3) throw fail("1003", "请先完成实名认证");
        if (q.st.sign(j.id, u.uid) != null) throw fail("1007", "您已报名该任务");
        if (j.lock == 1) throw fail("1004", "任务已锁定，暂不能报名");
        if (j.status != 4) throw fail("1006", "招募已结束");
        if (Store.now() > j.sign_end) throw fail("1005", "报名已截止");
        if (q.st.signsOf(j, Store::hired).size() >= j.quota) throw fail("1006", "招募人数已满");
        boolean busy = q.st.signs.stream().anyMatch(s -> s.uid == u.uid && (s.state == 3 || s.state == 7) && j.length == 0
                && q.st.job(s.aid).length == 0 && Store.overlap(q.st.job(s.aid), j));
        if (busy) throw fail("1008", "当天已有工作");
        Sign s = new Sign();
        s.aid = j.id;
        s.uid = u.uid;
        s.state = 1;
        s.times = Store.now();
        q.st.signs.add(s);
        return ok("报名成功", null);
    }

    /** Work start (hired 3 → 7) or end (7 → 8) of a short task; the place is checked against the task's range. */
    static Map<String, Object> work(Req q, int from, int to) {
        User u = q.client();
        Job j = q.st.jobOrFail(q.i("aid"));
        Sign s = q.st.sign(j.id, u.uid);
        if (s == null || !Store.hired(s)) throw fail("1002", "您不是该任务的雇员");
        if (j.length != 0) throw fail("1003", "长期任务无需打卡");
        if (j.status != 7) throw fail("1004", "任务不在进行中");
        if (s.state != from) throw fail("1005", from == 3 ? "您已开始工作" : "您尚未开始工作或已结束工作");
        s.lat = q.d("lat");
        s.lng = q.d("lng");
        s.address = q.s("address");
        u.lat = s.lat;
        u.lng = s.lng;
        int place = q.i("adrstatus", 0) == 1 || !Store.inRange(j, s.lat, s.lng) ? 1 : 0;
        if (to == 7) { s.star_time = Store.now(); s.star_address_status = place; }
        else { s.end_time = Store.now(); s.end_address_status = place; }
        s.state = to;
        q.st.advance(j);
        return ok(to == 7 ? "已开始工作" : "已结束工作", m("state", s.state));
    }

    /** Work calendar: one entry per working day of the worker's hired or running tasks. */
    static Map<String, Object> posts(Req q) {
        User u = q.client();
        List<Map<String, Object>> days = new ArrayList<>();
        for (Sign s : q.st.signs) {
            Job j = q.st.job(s.aid);
            if (s.uid != u.uid || s.state != 3 && s.state != 7) continue;
            LocalDate d = Store.day(j.work_time), last = Store.day(j.work_over);
            for (int n = 0; !d.isAfter(last) && n < 62; d = d.plusDays(1), n++) {
                days.add(m("id", j.id, "work_time", String.valueOf(j.work_time + 86400L * n)));
            }
        }
        if (days.isEmpty()) throw fail("1002", "暂无工作安排");
        return ok("获取成功", days);
    }
}
