// Stand-in for the app's backend: money of workers and merchants: finance and point records, withdrawal
// accounts (Alipay / bank card), banks, bank cities and branches, cash password, cash withdrawal.
package stubserver;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stubserver.StubServer.Route;
import stubserver.StubServer.Req;
import stubserver.Store.Account;
import stubserver.Store.User;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.m;
import static stubserver.StubServer.ok;

class MoneyPaths {

    static void register(Map<String, Route> r) {
        r.put("/user/finance", q -> finance(q, q.client()));
        r.put("/admin/finance", q -> finance(q, q.merchant()));
        r.put("/user/point", q -> {
            User u = q.client();
            List<Map<String, Object>> list = q.st.points.stream().filter(p -> p.uid == u.uid).sorted(Comparator.comparingLong((Store.Point p) -> p.time).reversed())
                    .map(p -> m("title", p.title, "point", p.point, "time", p.time)).collect(Collectors.toList());
            return ok("获取成功", Store.page(list, q.i("page", 0), "暂无积分记录"));
        });
        r.put("/user/bankandzfb", q -> {
            List<Map<String, Object>> list = accounts(q.st, q.client()).stream().map(MoneyPaths::accountView).collect(Collectors.toList());
            if (list.isEmpty()) throw fail("1002", "暂无提现账号");
            return ok("获取成功", list);
        });
        r.put("/user/bankandzfbdel", q -> {
            User u = q.client();
            Account a = account(q, u);
            q.st.accounts.remove(a);
            List<Account> rest = accounts(q.st, u);
            if (a.tacitly == 1 && !rest.isEmpty()) rest.get(0).tacitly = 1;
            return ok("删除成功", null);
        });
        r.put("/user/defaultaccount", q -> {
            User u = q.client();
            Account a = account(q, u);
            for (Account x : accounts(q.st, u)) x.tacitly = x == a ? 1 : 0;
            return ok("设置成功", null);
        });
        r.put("/user/zfb", q -> {
            User u = q.client();
            if (accounts(q.st, u).stream().anyMatch(a -> a.bankorzfb == 1)) throw fail("1002", "已绑定支付宝账号");
            addAccount(q.st, u, 1, "支付宝", q.need("zfb_account"), q.need("zfb_name"), 0, 0, 0);
            return ok("添加成功", null);
        });
        r.put("/bank/add", MoneyPaths::bankAdd);
        r.put("/bank/list", q -> ok("获取成功", q.st.banks));
        r.put("/bank/city", q -> ok("获取成功", m("list", q.st.bank_cities, "alert", q.st.bank_alert)));
        r.put("/bank/branch", q -> {
            int bank = q.i("bank_id"), city = q.i("city_id");
            List<Store.Branch> list = q.st.branches.stream().filter(b -> b.bank_id == bank && b.city_id == city).collect(Collectors.toList());
            if (list.isEmpty()) throw fail("1002", "该城市暂无此银行的支行");
            return ok("获取成功", list);
        });
        r.put("/user/createpw", q -> {
            User u = q.client();
            String code = q.need("verify");
            if (!q.st.smsOk(u.phone, "12", code, true) && !q.st.smsOk(u.phone, "13", code, true)) throw fail("1002", "验证码错误或已过期");
            u.cash_password = q.need("cash_password");
            return ok("提现密码设置成功", null);
        });
        r.put("/user/changepw", q -> {
            User u = q.client();
            if (!q.need("old_password").equals(u.cash_password)) throw fail("1002", "当前密码错误");
            u.cash_password = q.need("new_password");
            return ok("修改成功", null);
        });
        r.put("/user/cash", MoneyPaths::cash);
    }

    static Map<String, Object> finance(Req q, User u) {
        List<Map<String, Object>> list = q.st.finance.stream().filter(f -> f.uid == u.uid).sorted(Comparator.comparingLong((Store.Finance f) -> f.add_time).reversed())
                .map(f -> m("title", f.title, "type", f.type, "add_time", f.add_time, "money", f.money)).collect(Collectors.toList());
        return ok("获取成功", Store.page(list, q.i("page", 0), "暂无收支记录"));
    }

    static List<Account> accounts(Store st, User u) { return st.accounts.stream().filter(a -> a.uid == u.uid).collect(Collectors.toList()); }

    static Account account(Req q, User u) {
        int id = q.i("id"), kind = q.i("bankorzfb");
        return accounts(q.st, u).stream().filter(a -> a.id == id && a.bankorzfb == kind).findFirst().orElseThrow(() -> fail("1002", "账号不存在"));
    }

    static Map<String, Object> accountView(Account a) {
        return m("id", a.id, "bankorzfb", a.bankorzfb, "tacitly", a.tacitly, "account_name", a.account_name,
                "account_number", a.account_number, "user_name", a.user_name, "bank_id", a.bank_id);
    }

    static void addAccount(Store st, User u, int kind, String name, String number, String userName, int bank, int city, int branch) {
        Account a = new Account();
        a.id = Store.nextId(st.accounts, x -> x.id);
        a.uid = u.uid;
        a.bankorzfb = kind;
        a.tacitly = accounts(st, u).isEmpty() ? 1 : 0;
        a.account_name = name;
        a.account_number = number;
        a.user_name = userName;
        a.bank_id = bank;
        a.city_id = city;
        a.branch_id = branch;
        st.accounts.add(a);
    }

    static Map<String, Object> bankAdd(Req q) {
        User u = q.client();
        int city = q.i("city_id"), bank = q.i("bank_id"), branch = q.i("branch_id");
        String no = q.need("bank_no").replace(" ", "");
        Store.Bank b = q.st.banks.stream().filter(x -> x.id == bank).findFirst().orElseThrow(() -> fail("1002", "银行不存在"));
        if (q.st.branches.stream().noneMatch(x -> x.id == branch && x.bank_id == bank && x.city_id == city)) throw fail("1002", "开户支行不正确");
        if (!no.matches("\\d{15,19}")) throw fail("1004", "银行卡号不正确");
        if (accounts(q.st, u).stream().anyMatch(a -> a.bankorzfb == 2)) throw fail("1003", "已绑定银行卡");
        addAccount(q.st, u, 2, b.name, no, u.name != null ? u.name : u.nick, bank, city, branch);
        return ok("添加成功", null);
    }

    /** Withdrawal to the user's Alipay (bankorzfb 1) or bank card (2, bid = its bank id). */
    static Map<String, Object> cash(Req q) {
        User u = q.client();
        int money = q.i("money"), kind = q.i("bankorzfb"), bid = q.i("bid", 0);
        Account a = accounts(q.st, u).stream().filter(x -> x.bankorzfb == kind && (kind == 1 || x.bank_id == bid)).findFirst()
                .orElseThrow(() -> fail("1002", "提现账号不存在"));
        if (new java.math.BigDecimal(u.account).compareTo(java.math.BigDecimal.valueOf(money)) < 0) throw fail("1003", "余额不足");
        Store.addMoney(u, -money);
        q.st.financeEntry(u, "提现到" + a.account_name, 3, money);
        q.st.message(u, 2, "提现申请已受理", "您申请提现" + money + "元到" + a.account_name + "（" + a.account_number + "），预计1-3个工作日到账。");
        return ok("提现申请已提交", null);
    }
}
