// Stand-in for the app's backend: messages per user (push_type 3 system, 2 account), marking them read or
// deleting them, feedback, share texts, home banners.
package stubserver;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stubserver.StubServer.Route;
import stubserver.StubServer.Req;
import stubserver.Store.Message;
import stubserver.Store.User;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.m;
import static stubserver.StubServer.ok;

class MessagePaths {

    static void register(Map<String, Route> r) {
        r.put("/sms/notice", MessagePaths::notice);
        r.put("/sms/mark", MessagePaths::mark);
        r.put("/sms/share", MessagePaths::share);
        r.put("/feedback/send", MessagePaths::feedback);
        r.put("/banner/get", q -> ok("获取成功", q.st.banners));
    }

    static User anyUser(Req q) {
        User u = q.optUser();
        if (u == null) throw fail("2001", "登录信息失效");
        return u;
    }

    static Map<String, Object> notice(Req q) {
        User u = anyUser(q);
        int pushType = q.i("push_type");
        List<Map<String, Object>> list = q.st.messages.stream().filter(x -> x.uid == u.uid && x.push_type == pushType)
                .sorted(Comparator.comparingLong((Message x) -> x.ctime).reversed())
                .map(x -> m("id", x.id, "title", x.title, "content", x.content, "status", x.status, "ctime", x.ctime)).collect(Collectors.toList());
        if (list.isEmpty()) throw fail("1002", "暂无消息");
        return ok("获取成功", list);
    }

    /** id: one id or comma-joined ids; operator 1 mark read, 2 delete. */
    static Map<String, Object> mark(Req q) {
        User u = anyUser(q);
        List<Integer> ids = q.ids("id");
        int operator = q.i("operator");
        List<Message> mine = q.st.messages.stream().filter(x -> x.uid == u.uid && ids.contains(x.id)).collect(Collectors.toList());
        if (mine.isEmpty()) throw fail("1002", "消息不存在");
        if (operator == 1) mine.forEach(x -> x.status = 1);
        else q.st.messages.removeAll(mine);
        return ok(operator == 1 ? "已标记为已读" : "删除成功", null);
    }

    /** client 1 worker app / 2 merchant app; type 2 the app, 1 a task (id). */
    static Map<String, Object> share(Req q) {
        int client = q.i("client", 1), type = q.i("type");
        String from = client == 2 ? "business" : "client";
        if (type == 2) {
            return ok("获取成功", m("title", "全民打工 - 找兼职，就上全民打工", "content", "海量靠谱兼职，日结工资，实名认证更放心。",
                    "url", "http://wap.jobapp.example/download?from=" + from));
        }
        Store.Job j = q.st.jobOrFail(q.i("id"));
        Store.Company c = q.st.company(j.cid);
        String date = Store.day(j.work_time).toString();
        return ok("获取成功", m("title", j.title + "（" + (c == null ? "" : c.cname) + "）",
                "content", Store.money(java.math.BigDecimal.valueOf(j.wage)).replace(".00", "") + j.wt_name + "，" + date + "，" + j.work_address + "，招募" + j.quota + "人",
                "url", "http://wap.jobapp.example/wechat/active?id=" + j.id + "&from=" + from));
    }

    static Map<String, Object> feedback(Req q) {
        User u = anyUser(q);
        String content = q.s("content");
        if (content == null || content.trim().isEmpty()) throw fail("1002", "提交失败");
        java.time.LocalDate today = java.time.LocalDate.now(Store.ZONE);
        long count = q.st.feedbacks.stream().filter(f -> f.uid == u.uid && Store.day(f.time).equals(today)).count();
        if (count >= q.st.feedback_per_day) throw fail("1003", "反馈次数过多");
        Store.Feedback f = new Store.Feedback();
        f.uid = u.uid;
        f.type = q.i("type", u.kind.equals("client") ? 1 : 0);
        f.content = content;
        f.time = Store.now();
        q.st.feedbacks.add(f);
        return ok("提交成功", null);
    }
}
