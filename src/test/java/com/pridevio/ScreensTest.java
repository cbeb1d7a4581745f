/*
 * Runs the launcher tabs, the news list and the article screen end to end against StubServer.
 * DataManager's cache is cleared before each test so every screen loads from the stub. The tests
 * wait on adapter counts through waitFor and read bound rows after forcing layout. They also reach
 * into private fields, such as an adapter's matches list or a fragment's matchesByDate map, to
 * check state the views do not show.
 */
package com.pridevio;

import static com.pridevio.Screens.field;
import static com.pridevio.Screens.layout;
import static com.pridevio.Screens.texts;
import static com.pridevio.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pridevio.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void startStandIns() throws Exception {
        StubServer.start();
        // Cleared here because getInstance may hand back an instance that still holds channels
        // from an earlier test.
        DataManager.getInstance(RuntimeEnvironment.getApplication()).clearCache();
    }

    private static RecyclerView recycler(View root, int id) {
        RecyclerView recycler = root.findViewById(id);
        return recycler;
    }

    /**
     * Returns zero while a screen has not yet attached an adapter, so waitFor can poll before
     * loading finishes.
     */
    private static int count(View root, int id) {
        RecyclerView.Adapter<?> adapter = recycler(root, id).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /**
     * The recycler is laid out first because a view holder exists only for bound, visible
     * positions. A position outside the 1080 by 2400 frame gives null and throws here.
     */
    private static View item(View root, int id, int position) {
        RecyclerView recycler = recycler(root, id);
        layout(recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void homeShowsChannelsLiveMatchesAndNewsAndOpensThem() throws Exception {
        JetpackActivity activity = Robolectric.buildActivity(JetpackActivity.class).setup().get();
        View root = activity.findViewById(R.id.container_view);
        waitFor(() -> count(root, R.id.recycler_view_channel) == 10
                && count(root, R.id.recycler_view_live_matches) > 0 && count(root, R.id.recycler_view_this_news) == 8);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.containerLive).getVisibility());

        // Only today's live matches, with Cairo times shown in Riyadh time and fixed logo URLs.
        List<HashMap<String, String>> live = field(recycler(root, R.id.recycler_view_live_matches).getAdapter(), "matches");
        assertEquals(2, live.size());
        HashMap<String, String> first = live.get(0);
        assertEquals("21:00", first.get("time"));
        assertEquals("67'", first.get("live_time"));
        // The logo1 team logo and the league logo end up on yallakora.com image paths, while logo2
        // keeps its img.example host.
        assertEquals("https://www.yallakora.com/images/teams/الأهلي.png", first.get("logo1"));
        assertEquals("https://img.example/teams/الزمالك.png", first.get("logo2"));
        assertEquals("https://www.yallakora.com/images/leagues/egypt.png", first.get("league_logo"));
        assertEquals("Madrid", live.get(1).get("team1"));

        // Clicking the first channel starts PlayerActivity with the row's primary and backup URLs,
        // title and headers as extras. A channel without a key gets no DRM_KEY extra.
        item(root, R.id.recycler_view_channel, 0).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("https://stream.example/live/1/master.m3u8", player.getStringExtra("VIDEO_URL"));
        assertEquals("Sport 10", player.getStringExtra("VIDEO_TITLE"));
        assertEquals("https://stream.example/backup/1/master.m3u8", player.getStringExtra("BACKUP_URL"));
        assertEquals("PrideVioPlayer/1.0", player.getStringExtra("USER_AGENT"));
        assertEquals("session=abc123", player.getStringExtra("COOKIE"));
        assertFalse(player.hasExtra("DRM_KEY"));

        // A news row opens ViewNewsActivity and passes the article address as the link extra.
        item(root, R.id.recycler_view_this_news, 0).performClick();
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewNewsActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("https://www.btolat.com/news/101", article.getStringExtra("link"));

        activity.findViewById(R.id.view_all_news).performClick();
        assertEquals(NewsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // view_all_text switches to the channels tab rather than starting an activity, so the wait
        // is for the channels grid to appear.
        activity.findViewById(R.id.view_all_text).performClick();
        waitFor(() -> activity.findViewById(R.id.chanlList) != null);

        // A row rebound to news without an image keeps the default image, not the earlier item's picture.
        NewsActivity.NewsItem pictured = new NewsActivity.NewsItem();
        pictured.setImageUrl("https://img.example/news/recycled.png");
        NewsAdapter adapter = new NewsAdapter(List.of(pictured, new NewsActivity.NewsItem()), activity);
        // Two holders are bound by hand. One is rebound from the pictured item to the imageless
        // one while the other loads the picture, which proves the late load does not land on the
        // rebound row.
        NewsAdapter.NewsViewHolder recycled = adapter.onCreateViewHolder(new LinearLayout(activity), 0);
        NewsAdapter.NewsViewHolder loaded = adapter.onCreateViewHolder(new LinearLayout(activity), 0);
        adapter.onBindViewHolder(recycled, 0);
        adapter.onBindViewHolder(recycled, 1);
        adapter.onBindViewHolder(loaded, 0);
        waitFor(() -> shadowOf(loaded.newsImage.getDrawable()).getCreatedFromResId() != R.drawable.default_channel_image);
        assertEquals(R.drawable.default_channel_image, shadowOf(recycled.newsImage.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void matchesTabShowsTodayAndLoadsAnotherDay() throws Exception {
        JetpackActivity activity = Robolectric.buildActivity(JetpackActivity.class).setup().get();
        activity.findViewById(R.id.matchBotton).performClick();
        // The matches tab is ready with four matches in matchList and eight entries in the date
        // list departmentRecyclerView. count reaches matchList through the R.id.n view.
        waitFor(() -> activity.findViewById(R.id.matchList) != null && count(activity.findViewById(R.id.n), R.id.matchList) == 4);
        View root = activity.findViewById(R.id.container_view);
        assertEquals(8, count(root, R.id.departmentRecyclerView));
        layout(recycler(root, R.id.matchList));
        // Kick-off 23:15 is shown one hour later, across midnight.
        assertTrue(texts(recycler(root, R.id.matchList)).contains("00:15"));

        // The entry at index 2 loads a day with a single match whose texts include سموحة. Index 1
        // then brings back the four-match day.
        item(root, R.id.departmentRecyclerView, 2).performClick();
        waitFor(() -> count(root, R.id.matchList) == 1);
        layout(recycler(root, R.id.matchList));
        assertTrue(texts(recycler(root, R.id.matchList)).contains("سموحة"));

        item(root, R.id.departmentRecyclerView, 1).performClick();
        waitFor(() -> count(root, R.id.matchList) == 4);

        // Leaving the tab while a day loads: the reply is still cached, with no toast on the detached screen.
        Map<String, ?> cached = field(activity.getMatchFragment(), "matchesByDate");
        item(root, R.id.departmentRecyclerView, 0).performClick();
        activity.findViewById(R.id.homeBotton).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> cached.size() == 3);
    }

    @Test
    @Config(qualifiers = "ar")
    public void matchDatesAreSentInAsciiDigitsUnderAnArabicLocale() throws Exception {
        // The live matches on home are awaited first so the matches tab opens after the first
        // load. The check is the same four-match count as under the default locale, reached here
        // with the ar qualifier active.
        JetpackActivity activity = Robolectric.buildActivity(JetpackActivity.class).setup().get();
        waitFor(() -> count(activity.findViewById(R.id.container_view), R.id.recycler_view_live_matches) > 0);
        activity.findViewById(R.id.matchBotton).performClick();
        waitFor(() -> activity.findViewById(R.id.matchList) != null && count(activity.findViewById(R.id.n), R.id.matchList) == 4);
    }

    @Test
    public void channelsTabListsDepartmentsSortsAndFilters() throws Exception {
        JetpackActivity activity = Robolectric.buildActivity(JetpackActivity.class).setup().get();
        activity.findViewById(R.id.chanlBotton).performClick();
        // The channels tab is ready when the grid holds all 11 channels and the department list
        // has four entries: an all entry plus the three departments.
        waitFor(() -> activity.findViewById(R.id.chanlList) != null
                && ((GridView) activity.findViewById(R.id.chanlList)).getAdapter().getCount() == 11
                && count(activity.findViewById(R.id.departmentSection), R.id.departmentRecyclerView) == 4);
        View departments = activity.findViewById(R.id.departmentSection);
        // Each department row shows its name and its channel count in parentheses. The all row
        // counts every channel, and رياضة counts 5.
        List<String> labels = texts(item(departments, R.id.departmentRecyclerView, 0));
        assertEquals(List.of("الكل", "(11)"), labels);
        assertEquals(List.of("رياضة", "(5)"), texts(item(departments, R.id.departmentRecyclerView, 1)));

        GridView grid = activity.findViewById(R.id.chanlList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((Channel) grid.getAdapter().getItem(i)).getName());
        }
        // Numbered names sort by number, so Sport 10 follows Sport 3, and Sport Premium comes
        // after the numbered ones.
        int sport1 = names.indexOf("Sport 1");
        assertEquals(List.of("Sport 1", "Sport 2", "Sport 3", "Sport 10", "Sport Premium"), names.subList(sport1, sport1 + 5));

        // Selecting the department at index 2 filters the grid to its 2 channels. A grid click
        // then starts the player with that channel's live URL.
        item(departments, R.id.departmentRecyclerView, 2).performClick();
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getStringExtra("VIDEO_URL").startsWith("https://stream.example/live/"));
    }

    @Test
    public void newsListsPageOneThenPageTwoWithoutDuplicates() throws Exception {
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.newsList);
        // The first page holds 10 items, and scrolling to the last one leads to page two.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        layout(list);
        list.scrollToPosition(9);
        layout(list);
        // A pull to refresh while page two loads waits for it and does not empty the list under it.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, "mListener")).onRefresh();
        // Page two holds five good items, a repeated title and a title too short to keep.
        waitFor(() -> list.getAdapter().getItemCount() == 15);
        // The refresh indicator is off once page two has arrived, so the pull did not leave the
        // spinner running.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void newsReportsAFailedLoad() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the load fails, and the list shows a single item whose title is
        // the failure message.
        shadowOf(cm).setActiveNetworkInfo(null);
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.newsList);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        List<NewsActivity.NewsItem> items = field(activity, "newsItems");
        assertEquals("فشل في تحميل الأخبار", items.get(0).getTitle());
    }

    @Test
    public void newsFallsBackToGlobalSourcesWhenTheSiteIsThin() throws Exception {
        // The stub offers only 3 site items, so the screen fills up from other sources until it
        // holds 15.
        StubServer.newsAvailable = 3;
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.newsList);
        waitFor(() -> list.getAdapter().getItemCount() > 3);
        layout(list);
        waitFor(() -> list.getAdapter().getItemCount() == 15);
        list.scrollToPosition(14);
        layout(list);
        // Sky Sports appears among the texts only after scrolling to the last row, where the added
        // items sit.
        assertTrue(texts(list).contains("Sky Sports"));
        // Root-relative links join the source's host.
        List<NewsActivity.NewsItem> items = field(activity, "newsItems");
        assertTrue(items.stream().anyMatch(n -> "https://www.skysports.com/news/g1".equals(n.getLink())));
    }

    /**
     * Opens an article with the title, source and link extras that a news row passes.
     */
    private ViewNewsActivity article(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewNewsActivity.class)
                .putExtra("title", "عنوان الخبر").putExtra("source", "بطولات").putExtra("link", link);
        return Robolectric.buildActivity(ViewNewsActivity.class, intent).setup().get();
    }

    @Test
    public void articleReplacesContentOrOffersRetry() throws Exception {
        // The title is shown straight from the intent while the body is fetched. The wait ends
        // when the article's second paragraph appears in newsContent.
        ViewNewsActivity activity = article("https://www.btolat.com/news/102");
        TextView content = activity.findViewById(R.id.newsContent);
        assertEquals("عنوان الخبر", ((TextView) activity.findViewById(R.id.newsTitle)).getText().toString());
        waitFor(() -> content.getText().toString().contains("الفقرة الثانية من الخبر رقم 2"));

        // For a link the stub does not know, the content becomes an error text, and a retry Button
        // is appended as the last child of container_channel.
        ViewNewsActivity missing = article("https://www.btolat.com/news/999");
        LinearLayout container = missing.findViewById(R.id.container_channel);
        waitFor(() -> container.getChildAt(container.getChildCount() - 1) instanceof Button);
        assertTrue(((TextView) missing.findViewById(R.id.newsContent)).getText().toString().startsWith("تعذر"));
    }
}
