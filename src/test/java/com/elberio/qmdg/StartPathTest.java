package com.elberio.qmdg;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elberio.qmdg.bean.User;
import com.elberio.qmdg.client.ClientMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 2: the start path, Splash → Guide (first run) → chooser, and the stored-session routes. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    private static Intent started(Activity from, Class<?> to) throws Exception {
        final Intent[] next = new Intent[1];
        TestSupport.waitFor(to.getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(to.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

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

        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        started(again, IndexActivity.class);
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        assertEquals(View.VISIBLE, index.findViewById(R.id.tv_client_entry).getVisibility());
        index.findViewById(R.id.tv_client_entry).performClick();
        assertEquals("client", UserHolder.getInstance().getUserType());
        started(index, ClientMainActivity.class);
    }

    @Test
    public void storedClientIsRefreshedAndSkipsChooser() throws Exception {
        UserHolder.getInstance().setIsHaveOpen(version());
        TestSupport.loginAs("13800000001", "client");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        started(splash, IndexActivity.class);
        assertEquals("小明", UserHolder.getInstance().getLoginUser().getNick());
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        started(index, ClientMainActivity.class);
        assertTrue(index.isFinishing());
    }

    @Test
    public void refusedTokenOnSplashLogsOut() throws Exception {
        UserHolder.getInstance().setIsHaveOpen(version());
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
