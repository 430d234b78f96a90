// Stand-in for the app's backend: the merchant's side of tasks: task lists, detail, applicants, hiring
// (short: select; long: lengthselect, lock), workers at work, paying or refusing to pay, rating the task and
// its workers, complaints, the merchant's home list and company info.
package stubserver;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stubserver.StubServer.Route;
import stubserver.StubServer.Req;
import stubserver.Store.Job;
import stubserver.Store.Sign;
import stubserver.Store.User;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.m;
import static stubserver.StubServer.ok;

class BusinessPaths {

    static void register(Map<String, Route> r) {
        r.put("/company/company", q -> ok("获取成功", q.st.companyView(q.st.company(q.merchant().cid), null)));
        // type 1 签到核验: tasks at work (7); type 2 任务运营: recruiting, to pay, to rate (4, 9, 10)
        r.put("/active/merchant", q -> {
            int type = q.i("type");
            return ok("获取成功", Store.page(tasks(q, j -> type == 1 ? j.status == 7 : j.status == 4 || j.status == 9 || j.status == 10), q.i("page", 0), "暂无任务"));
        });
        r.put("/active/historyactive", q -> ok("获取成功", Store.page(tasks(q, j -> j.status == 11), q.i("page", 0), "暂无历史任务")));
        r.put("/active/choice", BusinessPaths::choice);
        r.put("/active/show", q -> {
            Job j = q.st.ownJob(q.merchant(), q.i("id"));
            return ok("获取成功", m("status", j.status, "evaluate", j.evaluate == null ? 0 : j.evaluate, "box", String.valueOf(j.box),
                    "lat", j.lat, "lng", j.lng, "work_address", j.work_address, "icon", q.st.taskView(j).get("icon"),
                    "settlement", j.settlement, "info", j.info, "work_time", j.work_time, "work_over", j.work_over, "label", q.st.labelViews(j)));
        });
        r.put("/active/signs", q -> {
            Job j = q.st.ownJob(q.merchant(), q.i("id"));
            List<Map<String, Object>> list = applicants(q.st, j);
            if (list.isEmpty()) throw fail("1002", "暂无报名", m("quota", j.quota, "signs", list));
            return ok("获取成功", m("quota", j.quota, "signs", list));
        });
        r.put("/active/select", BusinessPaths::select);
        r.put("/active/work", q -> {
            Job j = q.st.ownJob(q.merchant(), q.i("aid"));
            return ok("获取成功", workers(q.st, j));
        });
        r.put("/active/paymentall", q -> {
            Job j = q.st.ownJob(q.merchant(), q.i("aid"));
            User merchant = q.merchant();
            boolean left = false;
            for (Sign s : q.st.signsOf(j, Store::hired)) {
                Map<String, Object> e = q.st.employeeView(s);
                if (s.state < 8) settle(q.st, merchant, j, s, false);
                else if (s.state == 8 && (int) e.get("statu") == 4) settle(q.st, merchant, j, s, true);
                else if (s.state == 8) left = true;
            }
            q.st.advance(j);
            Map<String, Object> data = workers(q.st, j);
            return left ? StubServer.m("code", "1005", "msg", "已为正常完成的雇员支付薪酬，异常雇员请单独处理", "data", data) : ok("支付成功", data);
        });
        r.put("/active/payment", q -> {
            User merchant = q.merchant();
            Job j = q.st.ownJob(merchant, q.i("aid"));
            Sign s = q.st.sign(j.id, q.i("uid"));
            if (s.state != 8) throw fail("1004", s.state > 8 ? "该雇员已处理" : "该雇员尚未完成工作");
            int type = q.i("type");
            settle(q.st, merchant, j, s, type == 1);
            q.st.advance(j);
            return ok(type == 1 ? "支付成功" : "已暂不支付", workers(q.st, j));
        });
        r.put("/active/lengthsigns", q -> {
            Job j = q.st.ownJob(q.merchant(), q.i("id"));
            if (q.i("type", 1) == 2) {
                List<Map<String, Object>> list = q.st.signsOf(j, s -> s.state == 3).stream().map(q.st::signView).collect(Collectors.toList());
                if (list.isEmpty()) throw fail("1002", "暂无录用雇员", m("signs", list));
                return ok("获取成功", m("signs", list));
            }
            return longSigns(q.st, j, "获取成功", "暂无报名");
        });
        r.put("/active/lengthselect", BusinessPaths::lengthSelect);
        r.put("/active/lock", q -> {
            Job j = q.st.ownJob(q.merchant(), q.i("id"));
            int type = q.i("type"), lock = type == 2 ? 1 : 0;
            if (j.lock == lock) return ok(lock == 1 ? "任务已是锁定状态" : "任务未锁定", m("type", 2));
            j.lock = lock;
            return ok(lock == 1 ? "锁定成功" : "解锁成功", m("type", 1));
        });
        r.put("/active/evaluate", q -> ok("获取成功", evaluation(q.st, q.st.ownJob(q.merchant(), q.i("aid")))));
        r.put("/active/credit", BusinessPaths::credit);
        r.put("/feedback/complaint", q -> {
            Job j = q.st.ownJob(q.merchant(), q.i("aid"));
            q.st.sign(j.id, q.i("uid")).praise = q.need("content");
            return ok("投诉已提交", evaluation(q.st, j));
        });
    }

    static List<Map<String, Object>> tasks(Req q, java.util.function.Predicate<Job> which) {
        User u = q.merchant();
        return q.st.jobs.stream().filter(j -> j.cid == u.cid && which.test(j))
                .sorted(Comparator.comparingLong((Job j) -> j.work_time).reversed()).map(q.st::taskView).collect(Collectors.toList());
    }

    static List<Map<String, Object>> applicants(Store st, Job j) {
        return st.signsOf(j, s -> s.state == 1).stream().map(st::signView).collect(Collectors.toList());
    }

    static Map<String, Object> workers(Store st, Job j) {
        return m("status", j.status, "signs", st.signsOf(j, Store::hired).stream().map(st::employeeView).collect(Collectors.toList()));
    }

    /** Short task: hire the picked applicants (at most quota); the others are refused and the task starts (7). */
    static Map<String, Object> select(Req q) {
        Job j = q.st.ownJob(q.merchant(), q.i("aid"));
        List<Integer> uids = q.ids("uids");
        if (uids.size() > j.quota) throw fail("1003", "所选人数超出招募人数");
        for (int uid : uids) {
            Sign s = q.st.sign(j.id, uid);
            if (s == null || s.state != 1) throw fail("1004", "所选用户未报名该任务");
        }
        for (Sign s : q.st.signsOf(j, s -> s.state == 1)) {
            User w = q.st.user(s.uid);
            if (uids.contains(s.uid)) {
                hire(q.st, j, s);
            } else {
                s.state = 2;
                q.st.message(w, 3, "报名结果通知", "很遗憾，您未被选中任务「" + j.title + "」。");
            }
        }
        j.status = 7;
        return ok("录用成功", workers(q.st, j));
    }

    /** Hire one applicant; his other applications for overlapping short tasks become "another job that day" (13). */
    static void hire(Store st, Job j, Sign s) {
        s.state = 3;
        s.times = Store.now();
        st.message(st.user(s.uid), 3, "录用通知", "恭喜您被任务「" + j.title + "」录用，请按时到岗。");
        if (j.length != 0) return;
        for (Sign other : st.signs) {
            Job o = st.job(other.aid);
            if (other.uid == s.uid && other.state == 1 && o.length == 0 && o.id != j.id && Store.overlap(o, j)) other.state = 13;
        }
    }

    static Map<String, Object> longSigns(Store st, Job j, String msg, String emptyMsg) {
        List<Map<String, Object>> list = applicants(st, j);
        Map<String, Object> data = m("quota", j.quota, "selected_sign", st.signsOf(j, s -> s.state == 3).size(), "signs", list);
        if (list.isEmpty()) throw fail("1002", emptyMsg, data);
        return ok(msg, data);
    }

    /** Long task: hire picked applicants while hired ≤ quota; a full task is working (7) and its other applicants are refused. */
    static Map<String, Object> lengthSelect(Req q) {
        Job j = q.st.ownJob(q.merchant(), q.i("aid"));
        List<Integer> uids = q.ids("uids");
        int hired = q.st.signsOf(j, s -> s.state == 3).size();
        if (hired + uids.size() > j.quota) throw fail("1003", "所选人数超出招募人数");
        for (int uid : uids) {
            Sign s = q.st.sign(j.id, uid);
            if (s == null || s.state != 1) throw fail("1004", "所选用户未报名该任务");
        }
        for (int uid : uids) hire(q.st, j, q.st.sign(j.id, uid));
        if (hired + uids.size() == j.quota) {
            j.status = 7;
            for (Sign s : q.st.signsOf(j, s -> s.state == 1)) s.state = 2;
        }
        return longSigns(q.st, j, "录用成功", "录用成功，暂无其他报名");
    }

    /** Pay a worker who ended his work (9: wage into his balance, finance and points), or refuse (11). */
    static void settle(Store st, User merchant, Job j, Sign s, boolean pay) {
        User w = st.user(s.uid);
        if (!pay) {
            s.state = 11;
            st.message(w, 2, "薪酬未支付", "任务「" + j.title + "」的雇主暂未向您支付薪酬，如有疑问请联系客服。");
            return;
        }
        long wage = Store.pay(j);
        s.state = 9;
        Store.addMoney(w, wage);
        Store.addMoney(merchant, -wage);
        st.financeEntry(w, j.title + " 薪酬", 1, wage);
        st.financeEntry(merchant, "支付薪酬 " + j.title + " " + w.nick, 4, wage);
        st.addPoints(w, "完成任务 " + j.title, 10);
        st.message(w, 2, "薪酬到账", "任务「" + j.title + "」的薪酬" + wage + "元已到账。");
    }

    /** evastatus 10 open / 11 done, the task's score, comment and labels, and its workers. */
    static Map<String, Object> evaluation(Store st, Job j) {
        return m("evastatus", j.status == 11 ? 11 : 10, "point", j.evaluate == null ? 0 : j.evaluate, "content", j.content == null ? "" : j.content,
                "label", st.labelViews(j), "signs", st.signsOf(j, Store::hired).stream().map(st::employeeView).collect(Collectors.toList()));
    }

    /** Rate once: score, labels, comment; praised workers get points; paid workers' sign-ups end (10). */
    static Map<String, Object> credit(Req q) {
        Job j = q.st.ownJob(q.merchant(), q.i("aid"));
        int point = q.i("point", 0);
        List<Integer> label = q.ids("label"), praised = q.ids("uids");
        if (j.status == 11) throw fail("1004", "已经评价过了");
        j.evaluate = point;
        j.label = label;
        j.content = q.s("content") == null ? "" : q.s("content");
        for (Sign s : q.st.signsOf(j, Store::hired)) {
            if (praised.contains(s.uid) && s.praise.equals("0")) {
                s.praise = "1";
                q.st.addPoints(q.st.user(s.uid), "获得雇主好评 " + j.title, 5);
            }
            if (s.state == 9) s.state = 10;
        }
        j.status = 11;
        return ok("评价成功", evaluation(q.st, j));
    }

    /** Merchant home page: his running tasks. */
    static Map<String, Object> choice(Req q) {
        User u = q.merchant();
        return ok("获取成功", q.st.jobs.stream().filter(j -> j.cid == u.cid && j.status != 11)
                .sorted(Comparator.comparingLong((Job j) -> j.work_time))
                .map(j -> m("imgurl", q.st.taskView(j).get("icon"), "label", j.title + "（" + Store.STATUS_NAMES[j.status] + "）"))
                .collect(Collectors.toList()));
    }
}
