// Stand-in for the app's backend: accounts and sessions of workers (/user/...) and merchants (/admin/...),
// SMS codes (/sms/send, /sms/adminsend), real-name check, flower names, version check.
package stubserver;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stubserver.StubServer.Route;
import stubserver.StubServer.Req;
import stubserver.Store.User;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.m;
import static stubserver.StubServer.ok;

class UserPaths {

    static void register(Map<String, Route> r) {
        r.put("/user/login", q -> login(q, "client"));
        r.put("/admin/login", q -> login(q, "business"));
        r.put("/user/refresh", q -> ok("获取成功", q.st.userView(q.client())));
        r.put("/admin/refresh", q -> ok("获取成功", q.st.userView(q.merchant())));
        r.put("/user/retrieve", q -> retrieve(q, "client"));
        r.put("/admin/retrieve", q -> retrieve(q, "business"));
        r.put("/user/reset", q -> reset(q, q.client()));
        r.put("/admin/reset", q -> reset(q, q.merchant()));
        r.put("/sms/send", UserPaths::smsSend);
        r.put("/sms/adminsend", UserPaths::smsAdminSend);
        r.put("/user/checkverify", q -> {
            if (!q.st.smsOk(q.need("tel"), "4", q.need("code"), false)) throw fail("1002", "验证码错误或已过期");
            return ok("验证成功", null);
        });
        r.put("/user/reg", UserPaths::reg);
        r.put("/admin/reg", UserPaths::adminReg);
        r.put("/user/jpush", q -> {
            User u = q.optUser();
            if (u == null) throw fail("2001", "登录信息失效");
            u.rid = q.need("rid");
            return ok("推送注册成功", null);
        });
        r.put("/user/location", UserPaths::location);
        r.put("/user/newflowers", UserPaths::newFlower);
        r.put("/user/changeflowers", q -> {
            User u = q.client();
            int id = q.i("id");
            Store.Flower f = q.st.flowers.stream().filter(x -> x.id == id).findFirst().orElseThrow(() -> fail("1002", "花名不存在"));
            u.flowers_name = f.name;
            u.flowers_content = f.content;
            return ok("更换花名成功", null);
        });
        r.put("/user/certification", UserPaths::certification);
        r.put("/user/version", q -> ok("获取成功", q.st.version));
    }

    static Map<String, Object> login(Req q, String kind) {
        User u = q.st.userByPhone(q.need("phone"), kind);
        if (u == null) throw fail("1002", "账号不存在");
        if (!u.password.equals(q.need("password"))) throw fail("1003", "密码错误");
        if (u.banned) throw fail("1004", "账号已被禁用");
        return ok("登录成功", q.st.userView(u));
    }

    static Map<String, Object> retrieve(Req q, String kind) {
        String phone = q.need("phone");
        User u = q.st.userByPhone(phone, kind);
        if (u == null) throw fail("1003", "账号不存在");
        if (!q.st.smsOk(phone, "4", q.need("verify"), true)) throw fail("1002", "验证码错误或已过期");
        u.password = q.need("password");
        return ok("密码已重置", null);
    }

    static Map<String, Object> reset(Req q, User u) {
        if (!u.password.equals(q.need("password"))) throw fail("1002", "原密码错误");
        u.password = q.need("npassword");
        return ok("修改成功", null);
    }

    static String phone(Req q) {
        String phone = q.need("phone");
        if (!phone.matches("1\\d{10}")) throw fail("1002", "手机号格式不正确");
        return phone;
    }

    /** type 3 register, 4 find password (worker or merchant), 12 set / 13 find the cash password. */
    static Map<String, Object> smsSend(Req q) {
        String phone = phone(q), type = q.need("type");
        switch (type) {
            case "3": if (q.st.userByPhone(phone, "client") != null) throw fail("1003", "该手机号已注册"); break;
            case "4": if (q.st.userByPhone(phone, null) == null) throw fail("1003", "该手机号未注册"); break;
            case "12": case "13": if (q.st.userByPhone(phone, "client") == null) throw fail("1003", "该手机号未注册"); break;
            default: throw fail("1004", "验证码类型错误");
        }
        return ok("验证码已发送", m("vcode", q.st.sendSms(phone, type, type)));
    }

    static Map<String, Object> smsAdminSend(Req q) {
        String phone = phone(q), type = q.need("type");
        if (!type.equals("3")) throw fail("1004", "验证码类型错误");
        if (q.st.userByPhone(phone, "business") != null) throw fail("1003", "该手机号已注册");
        return ok("验证码已发送", m("vcode", q.st.sendSms(phone, type, "admin3")));
    }

    static User newUser(Store st, String kind, String phone, String password) {
        User u = new User();
        u.uid = Store.nextId(st.users, x -> x.uid);
        u.kind = kind;
        u.phone = phone;
        u.password = password;
        u.token = kind + "-token-" + u.uid + "-" + Integer.toHexString(st.random.nextInt());
        u.add_time = (int) Store.now();
        st.users.add(u);
        return u;
    }

    static Map<String, Object> reg(Req q) {
        String phone = phone(q);
        if (q.st.userByPhone(phone, "client") != null) throw fail("1003", "该手机号已注册");
        if (!q.st.smsOk(phone, "3", q.need("verify"), true)) throw fail("1002", "验证码错误或已过期");
        User u = newUser(q.st, "client", phone, q.need("password"));
        u.nick = "用户" + phone.substring(7);
        return ok("注册成功", q.st.userView(u));
    }

    /** Merchant sign-up (PerfectBusinessInfoActivity): a company waiting for review and its merchant account. */
    static Map<String, Object> adminReg(Req q) {
        String phone = phone(q);
        if (q.st.userByPhone(phone, "business") != null) throw fail("1003", "该手机号已注册");
        if (!q.st.smsOk(phone, "admin3", q.need("vcode"), true)) throw fail("1002", "验证码错误或已过期");
        Store.Company c = new Store.Company();
        c.cid = Store.nextId(q.st.companies, x -> x.cid);
        c.cname = q.need("cname");
        c.contact = q.need("contact");
        c.address = q.need("address");
        c.intro = q.s("intro");
        c.phone = phone;
        c.add_time = (int) Store.now();
        q.st.companies.add(c);
        User u = newUser(q.st, "business", phone, q.need("upass"));
        u.nick = c.contact;
        u.cid = c.cid;
        u.verify = 1;
        q.st.message(u, 3, "注册资料已提交", "您的商家注册信息已提交，我们将尽快审核并与您联系。");
        return ok("提交成功", q.st.userView(u));
    }

    /** Worker's position; when it is now inside the task's range, the task's place exceptions are cleared. */
    static Map<String, Object> location(Req q) {
        User u = q.client();
        u.lat = q.d("lat");
        u.lng = q.d("lng");
        u.address = q.s("address");
        if (q.s("aid") == null) return ok("位置已更新", null);
        Store.Sign s = q.st.sign(q.i("aid"), u.uid);
        if (s == null || !Store.hired(s)) throw fail("1003", "您不是该任务的雇员");
        if (!Store.inRange(q.st.jobOrFail(s.aid), u.lat, u.lng)) throw fail("1002", "您的位置不在工作范围内");
        s.lat = u.lat;
        s.lng = u.lng;
        s.address = u.address;
        s.star_address_status = 0;
        s.end_address_status = 0;
        return ok("位置已更新", null);
    }

    static Map<String, Object> newFlower(Req q) {
        User u = q.client();
        List<Store.Flower> others = q.st.flowers.stream().filter(f -> !f.name.equals(u.flowers_name)).collect(Collectors.toList());
        if (others.isEmpty()) throw fail("1002", "暂无可用花名");
        Store.Flower f = others.get(q.st.random.nextInt(others.size()));
        return ok("获取成功", m("id", f.id, "name", f.name, "content", f.content));
    }

    static Map<String, Object> certification(Req q) {
        User u = q.client();
        String name = q.need("name"), idCard = q.need("id_card");
        if (u.verify == 3) throw fail("1002", "您已通过实名认证");
        if (u.verify == 1) throw fail("1003", "实名认证审核中");
        if (!idCard.matches("\\d{17}[\\dXx]")) throw fail("1004", "身份证号码格式不正确");
        u.name = name;
        u.id_card = idCard;
        u.verify = 1;
        return ok("提交成功，请等待审核", q.st.userView(u));
    }
}
