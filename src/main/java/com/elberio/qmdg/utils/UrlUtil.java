/*
 * Holds the backend endpoint addresses that the app's requests go to, as public static final
 * String constants. Apart from register and sendFeedback, every endpoint is built by appending a
 * path to serverUrl. Each initializer joins string literals only, so each is a compile-time
 * constant that Java copies into any class that reads it. After changing a value here, those
 * classes must be recompiled too, or they keep the old address. No method runs, and no state
 * changes after the class is loaded.
 */
package com.elberio.qmdg.utils;

public class UrlUtil {
    /**
     * Base that the derived endpoints start from. It has no trailing slash, so every path appended
     * below begins with "/" and the joined result contains exactly one separator.
     */
    public static final String serverUrl = "https://api.parttime.example";
    /**
     * Kept as two separate strings. No initializer in this class reads either one, so changing
     * them does not alter any endpoint below.
     */
    public static final String serverIP = "192.168.18.115";
    public static final String serverPort = "80";

    /**
     * These two are written out in full instead of being built from serverUrl. A change to the
     * base does not reach them, and they must be edited by hand to stay on the same host.
     */
    public static final String register = "https://api.parttime.example/user/reg";
    public static final String sendFeedback = "https://api.parttime.example/feedback/send";
    /**
     * From here on, each constant is serverUrl plus a path. For example, login is the base
     * followed by "/user/login". Renaming a path only changes the one constant that holds it.
     */
    public static final String login = serverUrl + "/user/login";
    public static final String getServerTime = serverUrl + "/sms/date";
    public static final String sendVerifyCode = serverUrl + "/sms/send";
    public static final String sendJpushId = serverUrl + "/user/jpush";
    public static final String findPassword = serverUrl + "/user/retrieve";
    public static final String userCity = serverUrl + "/user/city";
    public static final String userCertification = serverUrl + "/user/certification";
    public static final String checkVerify = serverUrl + "/user/checkverify";
    public static final String getNotification = serverUrl + "/sms/notice";
    public static final String companyFocus = serverUrl + "/company/focus";
    public static final String companyCancelFocus = serverUrl + "/company/cancel";
    public static final String companyCancelAllFocus = serverUrl + "/company/cancelall";
    public static final String companyFocusList = serverUrl + "/company/focuslist";
    public static final String modifyPassword = serverUrl + "/user/reset";
    public static final String activeFocusList = serverUrl + "/active/followaction";
    public static final String refreshUser = serverUrl + "/user/refresh";
    public static final String getCompanyDetail = serverUrl + "/company/detail";
    public static final String getBanner = serverUrl + "/banner/get";
    public static final String sendUserLocation = serverUrl + "/user/location";
    public static final String businessInfo = serverUrl + "/company/company";
    public static final String userCredit = serverUrl + "/user/credit";
    public static final String getShare = serverUrl + "/sms/share";
    public static final String activeHomepage = serverUrl + "/active/choice";
    public static final String getCityList = serverUrl + "/active/city";
    public static final String getArea = serverUrl + "/active/area";
    public static final String searchActive = serverUrl + "/active/search";
    /**
     * The account and cash endpoints, from bank card lookup through withdrawal and finance
     * history, all sit under the /user prefix. The exception is bankList, which uses /bank.
     */
    public static final String getBankCard = serverUrl + "/user/bank";
    public static final String createOrFindCashPwd = serverUrl + "/user/createpw";
    public static final String editCashPwd = serverUrl + "/user/changepw";
    public static final String withDrawCash = serverUrl + "/user/cash";
    public static final String journalAccount = serverUrl + "/user/finance";
    public static final String bankList = serverUrl + "/bank/list";

    /**
     * Endpoints for activities under the /active prefix. The caller chooses which operation runs,
     * such as detail, job search or sign-up, by picking the constant. The base stays the same.
     */
    public static final String getIndexActive = serverUrl + "/active/index";
    public static final String getActiveDetail = serverUrl + "/active/activedetail";
    public static final String findJob = serverUrl + "/active/findjob";
    public static final String deleteBankCard = serverUrl + "/user/bankdel";

    public static final String historyActive = serverUrl + "/active/history";
    public static final String myActive = serverUrl + "/active/myactive";
    public static final String applyActive = serverUrl + "/active/sign";

    public static final String activeMerchant = serverUrl + "/active/merchant";
    public static final String activeShow = serverUrl + "/active/show";
    public static final String activeSelect = serverUrl + "/active/select";
    public static final String activeWork = serverUrl + "/active/work";
    public static final String userPoint = serverUrl + "/user/point";

    public static final String workCalendar = serverUrl + "/active/posts";
    public static final String getActiveList = serverUrl + "/active/activelist";
    /**
     * follow and followcancel are separate paths rather than one endpoint with a flag. Callers
     * pick the constant according to the action the user took.
     */
    public static final String followActive = serverUrl + "/active/follow";// 关注
    public static final String followCancelActive = serverUrl + "/active/followcancel";// 取消关注

    /**
     * Uses an upper-case name, unlike its neighbours, but is built the same way as the rest:
     * serverUrl plus a /user path.
     */
    public static final String SYSTEM_CHECKUPGRADE = serverUrl + "/user/version";// 版本检测

    /**
     * The bankandzfb constants and defaultAccount share the /user prefix with the earlier bank
     * card endpoints. Each one is still its own path.
     */
    public static final String bankandzfb = serverUrl + "/user/bankandzfb";
    public static final String bankAndZfbDel = serverUrl + "/user/bankandzfbdel";
    public static final String defaultAccount = serverUrl + "/user/defaultaccount";

    public static final String activeCredit = serverUrl + "/active/credit";
    public static final String activePayment = serverUrl + "/active/payment";
    public static final String activePaymentall = serverUrl + "/active/paymentall";
    public static final String activeEvaluate = serverUrl + "/active/evaluate";

    /**
     * Resolves to exactly the same string as getIndexActive, so callers using either name reach
     * the same endpoint.
     */
    public static final String getActiveIndex = serverUrl + "/active/index";
    public static final String getCrf = serverUrl + "/user/crf";
    public static final String smsAdminSend = serverUrl + "/sms/adminsend";
    public static final String getEvaluateList = serverUrl + "/active/activerated";
    public static final String updateNotification = serverUrl + "/sms/mark";
    public static final String newflowers = serverUrl + "/user/newflowers";
    public static final String changeflowers = serverUrl + "/user/changeflowers";
    public static final String addBank = serverUrl + "/bank/add";
    /**
     * bankCity and bankBranch sit under /bank next to addBank. addBankCard, by contrast, is a
     * /user path.
     */
    public static final String bankCity= serverUrl + "/bank/city";
    public static final String bankBranch = serverUrl + "/bank/branch";
    public static final String addBankCard = serverUrl + "/user/bankset";
    public static final String addZfb = serverUrl + "/user/zfb";
    public static final String feedbackComplaint = serverUrl + "/feedback/complaint";
 /*   商家端:*/

    public static final String adminReg = serverUrl + "/admin/reg";// 注册

    /**
     * The merchant-side account endpoints use the /admin prefix, parallel to the /user ones above.
     * For example, adminLogin matches login with only the prefix changed.
     */
    public static final String adminRefresh = serverUrl + "/admin/refresh";// 更新用户信息
    public static final String adminLogin = serverUrl + "/admin/login";// 登录
    public static final String adminFindPassword = serverUrl + "/admin/retrieve";// 找回密码
    public static final String adminResetPassword = serverUrl + "/admin/reset";// 修改密码
    public static final String adminFinance = serverUrl + "/admin/finance";
    /**
     * Although grouped with the merchant section, these job and sign-up endpoints live under
     * /active, the same prefix as the worker-side activity calls.
     */
    public static final String lengthSigns = serverUrl + "/active/lengthsigns";
    public static final String activeSigns  =serverUrl + "/active/signs";
   public static final String SubmitLengthSelected = serverUrl + "/active/lengthselect";
    public static final String autoWorkStart = serverUrl + "/active/workstart";
    public static final String autoWorkOver = serverUrl + "/active/workover";
    public static final String SubmitLock = serverUrl + "/active/lock";
    public static final String BusinessHistoryActive = serverUrl + "/active/historyactive";
    public static final String applyWork = serverUrl + "/active/applywork";
    public static final String applyCancelActive = serverUrl + "/active/cancel";
    public static final String applyWorkOver = serverUrl + "/active/applyover";
    /**
     * Avatar change and generic image upload are separate paths: one under /user and one under
     * /upload.
     */
    public static final String changeUserAvatar = serverUrl + "/user/avatar";
    public static final String uploadImg = serverUrl + "/upload/img";
}
