/*
 * Application subclass that, in onCreate, stores itself in a static field and then sets up the
 * image loader, map SDK, push service, preferences, channel meta-data and status-bar height. After
 * that it serves as a process-wide holder reached through getInstance. Login state, login user,
 * user type and last-opened version are persisted through PrefUtils under fixed keys. Location,
 * cities, message flags and the registration id live only in memory fields. Activities passed to
 * addActivity are kept in a list so exitApp can log out, finish them all and end the process.
 */
package com.elberio.qmdg;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.elberio.qmdg.bean.City;
import com.elberio.qmdg.bean.User;
import com.elberio.qmdg.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * ClassName: UserHolder
 * Function: 用户持有者
 */
public class UserHolder extends Application implements
		Thread.UncaughtExceptionHandler {

	/**
	 * Flurry 渠道号
	 */
	private static final String META_NAME_FLURRY_QMDG_CHANNEL = "com.flurry.QMDG_CHANNEL";
	/**
	 * 渠道号
	 */
	private String flurryChannel = "";
	/**
	 * Android设备的IMEI
	 */
	private String IMEI = "";

	/**
	 * 是否存在账户消息
	 */
	private Boolean isHaveAccountMessage = false;
	/**
	 * 是否存在系统消息
	 */
	private Boolean isHaveSystemMessage = false;
	/**
	 * 账户消息内容
	 */
	private String accountMessage = "";
	/**
	 * 系统消息内容
	 */
	private String systemMessage = "";
	/**
	 * 极光注册id
	 */
	private String REGISTRATION_ID;

	/**
	 * 本应用程序
	 * 
	 */
	private static UserHolder instance;

	/**
	 * 当前登录的用户
	 */
	private User loginUser;
	/**
	 * 当前应用程序中所有打开的Activity,方便管理,程序完全关闭的时候将这些Activity关闭,完全退出应该用
	 * 到这里保存的Activity
	 */
	private List<Activity> activities = new ArrayList<Activity>();

	/**
	 * 开关 默认为false 关状态
	 */
	private Boolean isOpen = false;

	/**
	 * Free-text address set by callers alongside latitude and longitude; it stays null until
	 * setAddress is called, unlike the string fields above, which start empty.
	 */
	private String address;

	/**
	 * 纬度
	 */
	private double latitude = 0.0;

	/**
	 * 经度
	 */
	private double longitude = 0.0;

	/**
	 * 定位的城市
	 */
	private City city;

	/**
	 * 手机的状态栏高度
	 */
	private int statusBarHeight;

	/**
	 * 城市选择切换后的城市
	 */
	private City choiceCity;

	/**
	 * PREF 当前用户
	 */
	private static final String PREF_LOGINUSER = "loginuser";

	/**
	 * PREF 登录状态
	 */
	private static final String PREF_LOGINSTATE = "isLogined";

	/**
	 * PREF 当前版本号
	 */
	private static final String PREF_CURRENTVERSION = "currentVersion";

	/**
	 * Preference key for the user type string; getUserType falls back to an empty string when
	 * nothing is stored under it.
	 */
	private static final String PREF_USER_TYPE = "userType";

	/**
	 * Candidate values for the stored user type; nothing in this class checks that setUserType
	 * receives one of them, so getUserType returns whatever string was saved.
	 */
	public static final String USER_TYPE_BUSINESS = "business";
	public static final String USER_TYPE_CLIENT = "client";

	/**
	 * 返回当前实例对象
	 * 
	 * @return {@link com.elberio.qmdg.UserHolder}
	 */
	public static UserHolder getInstance() {
		// Null until onCreate has run, since onCreate is the only place the field is assigned.
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so that anything reached during the rest of onCreate can already use
		// getInstance.
		instance = this;

		this.initImageloader();

		// 百度地图
		SDKInitializer.initialize(this);

		/**
		 * 极光推送
		 */
		JPushInterface.setDebugMode(true);
		// Init is followed straight away by stopPush, so the push service ends startup in the
		// stopped state.
		JPushInterface.init(this);
		// 极光推送停止推送服务
		JPushInterface.stopPush(this);

		PrefUtils.init(this);
		initFlurryChannel();

		// Reads the system status bar height once; getStatusBarHeight returns this cached value,
		// or 0 if the resource was not found.
		initStatusBarHeight(this);
	}
	
	

	/**
	 * @Title: addActivity @Description: 添加一个Activity @param ac @return void
	 */

	public void addActivity(Activity ac) {
		// Appends without a duplicate check, so adding the same activity twice puts it in the list
		// twice.
		activities.add(ac);
	}

	/**
	 * @Title: removeActivity @Description: 删除一个Activity @param ac @return
	 *         void
	 */

	public void removeActivity(Activity ac) {
		// List.remove drops only the first matching entry, so an activity added twice needs two
		// removals.
		activities.remove(ac);
	}

	/**
	 * @Title: exitApp @Description: 完全退出程序 @return void
	 */

	public void exitApp() {
		super.onTerminate();
		// Clears user type, login flag and saved user before any activity is finished, so the
		// stored state is reset even if finishing fails.
		UserHolder.getInstance().loginOut();
		try {
			for (Activity activity : activities) {
				activity.finish();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs in finally, so the process ends even when finishing an activity throws.
			System.exit(0);
		}
	}

	/**
	 * 当前登录用户
	 * 
	 * @return
	 */
	public User getLoginUser() {
		// The cached user is reloaded only while it is null. The saved JSON is parsed with the
		// same date pattern setLoginUser writes. A missing preference gives a null string, which
		// Gson turns into null, so in a logged-out state every call re-reads preferences.
		if (loginUser == null) {
			String userStr = PrefUtils.getString(PREF_LOGINUSER, null);
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss")
					.create();
			loginUser = gson.fromJson(userStr, User.class);
		}
		return loginUser;
	}

	/**
	 * 设置登录用户
	 * 
	 * @param user
	 */
	public void setLoginUser(User user) {
		// Serialises with the date pattern getLoginUser parses. Passing null stores Gson's JSON
		// text for null, which getLoginUser later parses back to null.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss")
				.create();
		String userStr = gson.toJson(user);
		PrefUtils.putString(PREF_LOGINUSER, userStr);
		loginUser = user;
	}

	/**
	 * 初始化IMAGELODER
	 */
	@SuppressWarnings("deprecation")
	private void initImageloader() {
		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, so a 480 by 800 bitmap takes
		// 768,000 bytes rather than 1,536,000. Power-of-two downsampling trims decode size
		// further. Placeholders cover loading, failure and empty URIs.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true) // 缓存到内存
				.cacheOnDisk(true) // 缓存到磁盘
				.considerExifParams(true)
				.considerExifParams(true) // when true ImageLoader will respect
											// special tags which stores info
											// about image orientation to
											// automatically rotate the image
				.bitmapConfig(Bitmap.Config.RGB_565)// 该图片表现在内存中采取的编码是RGB_565格式
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)// 图像缩放,后导致样本尺寸的2的幂的影像已经加载进内存
				.resetViewBeforeLoading(true)// 加载前是否重置视图
				.showImageOnLoading(R.mipmap.ic_picture_loading) // 加载中图片
				.showImageOnFail(R.mipmap.ic_picture_loadfailed) // 下载失败图片
				.showImageForEmptyUri(R.mipmap.ic_picture_loadfailed) // 图片地址为空时的图片
				.delayBeforeLoading(0)// 加载前延迟时间
				.build();
		// Global loader setup: three worker threads below normal priority, newest request served
		// first (LIFO), one cached size per image, a weak-reference memory cache, and bitmaps kept
		// in memory bounded to 480 by 800.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new WeakMemoryCache()) // 您可以通过自己的内存缓存实现
				.memoryCacheSize(2 * 1024 * 1024)
				.memoryCacheSizePercentage(13)
				.memoryCacheExtraOptions(480, 800)// 最大宽高
				.defaultDisplayImageOptions(options)
				.build();
		// Must run before any displayImage call; the adapters in this package call displayImage on
		// this same singleton.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Requests a garbage collection after the framework's own low-memory handling; System.gc is
	 * only a hint to the runtime.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}

	public String getREGISTRATION_ID() {
		return REGISTRATION_ID;
	}

	public void setREGISTRATION_ID(String rEGISTRATION_ID) {
		REGISTRATION_ID = rEGISTRATION_ID;
	}

	/**
	 * 获取纬度
	 * 
	 * @return
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * 设置纬度
	 * 
	 * @param latitude
	 *            {@link double}
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * 获取经度
	 * 
	 * @return
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * 设置经度
	 * 
	 * @param longitude
	 *            {@link double}
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * 获取定位的城市
	 * 
	 * @return
	 */
	public City getCity() {
		return city;
	}

	/**
	 * 设置定位的城市
	 * 
	 * @param city
	 */
	public void setCity(City city) {
		// Null is ignored, so once a located city is set it cannot be cleared through this setter.
		if (city != null) {
			this.city = city;
		}
	}

	/**
	 * 获取切换的城市
	 * 
	 * @return
	 */
	public City getChoiceCity() {
		return choiceCity;
	}

	/**
	 * 设置切换的城市
	 * 
	 * @param city
	 */
	public void setChoiceCity(City city) {
		// Same null guard as setCity, applied to the switched city.
		if (city != null) {
			this.choiceCity = city;
		}
	}

	/**
	 * 当前是否是登陆状态
	 * 
	 * @return
	 */
	public Boolean isLogined() {
		Boolean isLogined = false;
		try {
			// Defaults to false when the key is missing; any exception from PrefUtils is printed
			// and also yields false.
			isLogined = PrefUtils.getBoolean(PREF_LOGINSTATE, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isLogined;
	}

	public String getUserType() {
		String userType = "";
		try {
			// Empty string when nothing is stored or when reading fails.
			userType = PrefUtils.getString(PREF_USER_TYPE, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userType;
	}

	public void setUserType(String userType) {
		try {
			// Failures are printed and swallowed, so callers get no signal that the value was not
			// saved; loginOut passes null here.
			PrefUtils.putString(PREF_USER_TYPE, userType);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 注销
	 * 
	 */
	public void loginOut() {
		// Resets only the three stored login values and the cached user. In-memory fields such as
		// location, cities and message flags keep their values.
		setUserType(null);
		setLoginState(false);
		setLoginUser(null);
	}

	/**
	 * 设置当前的登陆状态
	 * 
	 * @param isLogined
	 *            {@link Boolean}
	 */
	public void setLoginState(Boolean isLogined) {
		// Flag read back by isLogined; it is stored apart from the saved user, which is why
		// loginOut resets both.
		PrefUtils.putBoolean(PREF_LOGINSTATE, isLogined);
	}

	/**
	 * 保存当前版本号,标记应用已开启过
	 * 
	 * @param currentVersion
	 */

	public void setIsHaveOpen(String currentVersion) {
		// Saves the version that getIsFristOpen compares against; after this call, getIsFristOpen
		// with the same string returns false.
		PrefUtils.putString(PREF_CURRENTVERSION, currentVersion);
	}

	/**
	 * 是否第一次开启应用
	 * 
	 * @param currentVersion
	 */
	public boolean getIsFristOpen(String currentVersion) {
		boolean result = false;
		// Example: saved 1.2.0 and current 1.3.0 differ, so the result is true. With nothing
		// saved, the fallback 0.0.0 is compared, so any current version other than 0.0.0 counts as
		// a first open.
		String preVersion = PrefUtils.getString(PREF_CURRENTVERSION, "0.0.0"); // 获取之前保存的版本号
		if (!preVersion.equals(currentVersion)) {
			result = true;
		}
		return result;
	}

	/**
	 * Any uncaught exception reaching this handler exits the whole app through exitApp; the thread
	 * and throwable are not inspected.
	 */
	@Override
	public void uncaughtException(Thread arg0, Throwable arg1) {
		exitApp();
	}

	public String getAccountMessage() {
		return accountMessage;
	}

	public void setAccountMessage(String accountMessage) {
		this.accountMessage = accountMessage;
	}

	public Boolean getHaveSystemMessage() {
		return isHaveSystemMessage;
	}

	public void setHaveSystemMessage(Boolean isHaveSystemMessage) {
		this.isHaveSystemMessage = isHaveSystemMessage;
	}

	public String getSystemMessage() {
		return systemMessage;
	}

	public void setSystemMessage(String systemMessage) {
		this.systemMessage = systemMessage;
	}

	public Boolean getHaveAccountMessage() {
		return isHaveAccountMessage;
	}

	public void setHaveAccountMessage(Boolean isHaveAccountMessage) {
		this.isHaveAccountMessage = isHaveAccountMessage;
	}

	/**
	 * 判断本程序是否在运行中的任务里(检查最近20个任务的顶部Activity)
	 * 
	 * @param context
	 * @return
	 */
	public static Boolean isBackgroud(Context context) {
		Boolean isBackground;

		// Asks for up to 20 running tasks and returns true as soon as one task's top activity has
		// this app's package name, otherwise false. For example, a match on the third task returns
		// true at index 2.
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> task_info = am.getRunningTasks(20);
		for (int i = 0; i < task_info.size(); i++) {
			if ("com.elberio.qmdg".equals(task_info.get(i).topActivity
					.getPackageName())) {
				isBackground = true;
				return isBackground;
			}
		}
		isBackground = false;
		return isBackground;
	}

	/**
	 * @return the isOpen
	 */
	public Boolean getIsOpen() {
		return isOpen;
	}

	/**
	 * @param isOpen
	 *            the isOpen to set
	 */
	public void setIsOpen(Boolean isOpen) {
		this.isOpen = isOpen;
	}

	/**
	 * 初始化渠道
	 */
	private void initFlurryChannel() {
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			// Read as a string first. When that is empty, because a purely numeric manifest value
			// is stored as an int, it is read as an int, which is 0 if the key is absent, giving
			// "0". A missing metaData bundle throws inside the try and leaves the channel empty.
			flurryChannel = ai.metaData
					.getString(META_NAME_FLURRY_QMDG_CHANNEL);
			if (TextUtils.isEmpty(flurryChannel)) {
				flurryChannel = ai.metaData
						.getInt(META_NAME_FLURRY_QMDG_CHANNEL) + "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getFlurryChannel() {
		return flurryChannel;
	}

	public void setFlurryChannel(String flurryChannel) {
		this.flurryChannel = flurryChannel;
	}

	public String getIMEI() {
		return IMEI;
	}

	public void setIMEI(String iMEI) {
		this.IMEI = iMEI;
	}

	/**
	 * @Title: initStatusBarHeight @Description: 初始化状态栏的高度 @param
	 *         context @return void
	 */
	private void initStatusBarHeight(Context context) {
		// Looks up the platform dimen by name; an id of 0 means not found and leaves the height at
		// its default of 0.
		int statusBarHeightId = context.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (statusBarHeightId > 0) {
			statusBarHeight = context.getResources().getDimensionPixelSize(
					statusBarHeightId);
		}
	}

	/**
	 * @Title: getStatusBarHeight @Description: 获取状态栏的高度 @return int
	 */
	public int getStatusBarHeight() {
		return statusBarHeight;
	}
}
