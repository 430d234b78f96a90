/*
 * Tests for job search and the history list. A search is started through the keyboard's search
 * action, its results are paged, and loading past the last page shows a delayed toast. An empty
 * keyword is refused on refresh. The history screen must show the server's page 0 and open the job
 * of a clicked row.
 */
package com.elberio.qmdg.client;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.elberio.qmdg.R;
import com.elberio.qmdg.TestSupport;
import com.elberio.qmdg.custom.RefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.elberio.qmdg.client.ClientAccountTest.started;
import static com.elberio.qmdg.client.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Search (paged, nothing found, no keyword) and the history jobs. */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

    @Test
    public void searchFindsJobsOpensOneAndStopsAtTheLastPage() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText word = search.findViewById(R.id.et_search);
        shadowOf(search).setCurrentFocus(word); // Robolectric keeps the focus it reports apart
        word.setText("保洁");
        // The search runs on the keyboard's search action, not on each change to the text.
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = search.findViewById(R.id.lv_search_result);
        rows(list, 1);
        // The first result's item id is 9, and the same id is used for the click below.
        assertEquals(9, list.getAdapter().getItemId(0));
        // onLoad is called directly, as a pull-up to load more would call it. The last-page toast
        // is posted later, so delayedToast advances the clock 300 ms before waiting.
        assertEquals("已经是最后一页", delayedToast(search::onLoad));
        clickRow(list, 9);
        assertEquals(9, started(search, ActiveDetailActivity.class).getIntExtra("activeId", 0));

        word.setText("火星");
        // A keyword with no match gives a toast and the empty page.
        assertEquals("未查询到匹配的任务", toastAfter(() -> word.onEditorAction(EditorInfo.IME_ACTION_SEARCH)));
        TestSupport.waitFor("empty page", () -> shown(search.findViewById(R.id.empty_page)));
        assertEquals(0, list.getAdapter().getCount()); // the earlier results are gone

        word.setText("");
        RefreshLayout spinner = search.findViewById(R.id.swipe_container);
        // The spinner is set to refreshing first, so the test can see that refusing an empty
        // keyword also stops it.
        spinner.setRefreshing(true);
        assertEquals("请先输入关键字", toastAfter(search::onRefresh));
        assertFalse(spinner.isRefreshing());
    }

    @Test
    public void historyListsThePastJobs() throws Exception {
        String token = TestSupport.loginAs("13800000001", "client").getToken();
        // The server's page 0 of the history is read first; it gives both the row count and the
        // first id to expect.
        JSONObject server = TestSupport.post("/active/history", "token", token, "page", "0").getJSONObject("data");
        HistoryActiveActivity history = Robolectric.buildActivity(HistoryActiveActivity.class).setup().get();
        ListView list = history.findViewById(R.id.lv_history_active);
        rows(list, server.getJSONArray("list").length());
        long first = server.getJSONArray("list").getJSONObject(0).getLong("id");
        assertEquals(first, list.getAdapter().getItemId(0));
        // A single page of history means loading more only gives the last-page toast.
        assertEquals("已经是最后一页", delayedToast(history::onLoad));
        clickRow(list, first);
        // The detail screen receives the clicked row's id as the int extra "activeId".
        assertEquals(first, started(history, ActiveDetailActivity.class).getIntExtra("activeId", 0));
    }
}
