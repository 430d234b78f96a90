package com.elberio.qmdg.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elberio.qmdg.TestSupport;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the client job tests. */
class Screens {

    static <T extends Fragment> T fragment(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (f.getClass() == type) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Waits until the list shows at least n rows (header rows not counted). */
    static void rows(ListView list, int n) throws Exception {
        TestSupport.waitFor(n + " rows", () -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getHeaderViewsCount() >= n);
    }

    /** How many jobs the server lists for this call now (data, or data.list when paged). */
    static int serverCount(String path, String... keyValues) throws Exception {
        JSONObject reply = TestSupport.post(path, keyValues);
        if (!reply.getString("code").equals("1001")) {
            return 0;
        }
        Object data = reply.get("data");
        return data instanceof JSONArray ? ((JSONArray) data).length() : ((JSONObject) data).getJSONArray("list").length();
    }

    /** Clicks the row whose item id is the given id. */
    static void clickRow(ListView list, long id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                list.performItemClick(null, i, id);
                return;
            }
        }
        throw new AssertionError("no row " + id);
    }

    static String toastAfter(Runnable action) throws Exception {
        final int before = ShadowToast.shownToastCount();
        action.run();
        TestSupport.waitFor("a toast", () -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The toast of a step that shows it after a delay (the code posts it 250 ms later). */
    static String delayedToast(Runnable action) throws Exception {
        return toastAfter(() -> {
            action.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        });
    }

    /** Confirms the dialog shown last and returns its message. */
    static String confirm() throws Exception {
        AlertDialog d = dialog();
        String message = shadowOf(d).getMessage().toString();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return message;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    /** The popup window shown last, once it is showing. */
    static PopupWindow popup() throws Exception {
        final PopupWindow[] pop = new PopupWindow[1];
        TestSupport.waitFor("a popup", () -> (pop[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != null
                && pop[0].isShowing());
        return pop[0];
    }

    /** The dialog (not a progress dialog) shown last, once it is showing. */
    static AlertDialog dialog() throws Exception {
        TestSupport.waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
