/*
 * Robolectric tests of the start path: Splash, then Guide on the first run, then the Index
 * chooser, and how a stored session changes that route. Each test builds screens in order and uses
 * started to check which screen each one launched. Choices made along the way are carried between
 * screens by shared UserHolder state: the open flag, the user type, the login user and the login
 * state. Tests that seed the open flag with the installed versionName go from Splash straight to
 * Index. One test runs UpdateService against the server and expects it to stop without showing a
 * message.
 */
package com.elberio.qmdg;

import android.view.View;

import com.elberio.qmdg.bean.User;
import com.elberio.qmdg.business.BusinessLoginActivity;
import com.elberio.qmdg.client.ClientMainActivity;
import com.elberio.qmdg.services.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.elberio.qmdg.client.ClientAccountTest.started;
import static org.robolectric.Shadows.shadowOf;

/** The start path, Splash → Guide (first run) → chooser, and the stored-session routes. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    /**
     * Returns the installed package's versionName. Storing it with setIsHaveOpen makes Splash skip
     * the guide, as the tests that call this rely on.
     */
    private static String version() throws Exception {
        return RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("com.elberio.qmdg", 0).versionName;
    }

    @Test
    public void firstRunShowsGuideOnceThenChooser() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        started(splash, GuideActivity.class);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.findViewById(R.id.bt_start).performClick();
        started(guide, IndexActivity.class);
        assertTrue(guide.isFinishing());

        // A second Splash in the same test goes straight to Index, so the first pass through Guide
        // must have recorded that the guide was seen.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        started(again, IndexActivity.class);
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        assertEquals(View.VISIBLE, index.findViewById(R.id.tv_client_entry).getVisibility());
        // Picking the client entry sets the user type to client before ClientMainActivity is
        // started.
        index.findViewById(R.id.tv_client_entry).performClick();
        assertEquals("client", UserHolder.getInstance().getUserType());
        started(index, ClientMainActivity.class);
    }

    @Test
    public void updateCheckStopsWithoutNoticeWhenCurrent() throws Exception {
        UpdateService service = Robolectric.buildService(UpdateService.class).create().startCommand(0, 1).get();
        // The check runs asynchronously, so waitFor keeps idling the main looper until the service
        // has stopped itself.
        TestSupport.waitFor("the check to end", () -> shadowOf(service).isStoppedBySelf());
        assertEquals(0, ShadowToast.shownToastCount()); // the server's version is this one
    }

    @Test
    public void storedClientIsRefreshedAndSkipsChooser() throws Exception {
        UserHolder.getInstance().setIsHaveOpen(version());
        // Logs in over HTTP, so the stored token is one the server accepts, and Splash's refresh
        // then keeps the user logged in.
        TestSupport.loginAs("13800000001", "client");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        started(splash, IndexActivity.class);
        assertTrue(UserHolder.getInstance().isLogined());
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // With a client already logged in, Index forwards to ClientMainActivity and finishes
        // itself.
        started(index, ClientMainActivity.class);
        assertTrue(index.isFinishing());
    }

    @Test
    public void storedBusinessLoggedOutOpensLoginOverTheChooser() throws Exception {
        // Only the user type is stored, with no login, so Index opens the merchant login on top of
        // itself and stays alive underneath.
        UserHolder.getInstance().setUserType("business");
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        started(index, BusinessLoginActivity.class);
        assertFalse(index.isFinishing());
        assertEquals(View.VISIBLE, index.findViewById(R.id.tv_client_entry).getVisibility()); // back on login shows the chooser
    }

    @Test
    public void refusedTokenOnSplashLogsOut() throws Exception {
        UserHolder.getInstance().setIsHaveOpen(version());
        // The token is unknown to the server, so Splash's refresh is refused and both the login
        // state and the stored user must end up cleared.
        User user = new com.google.gson.Gson().fromJson("{\"token\":\"no-such-token\",\"phone\":\"13800000001\"}", User.class);
        UserHolder.getInstance().setUserType("client");
        UserHolder.getInstance().setLoginUser(user);
        UserHolder.getInstance().setLoginState(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        started(splash, IndexActivity.class);
        assertFalse(UserHolder.getInstance().isLogined());
        assertEquals(null, UserHolder.getInstance().getLoginUser());
    }
}
