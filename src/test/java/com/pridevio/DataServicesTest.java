/*
 * Exercises the table services and DataManager against StubServer, which is started before each
 * test. Each CRUD test creates a row, reads it back, updates it, deletes it, and then checks the
 * full table size. The DataManager test turns the callback API into blocking calls through await.
 * It then follows the cache through fresh reads, a forced refresh and a clear.
 */
package com.pridevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.pridevio.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DataServicesTest {
    private final Gson gson = new Gson();

    @Before
    public void startBackend() throws Exception {
        StubServer.start();
    }

    private <T> T row(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    @Test
    public void channelServiceCrud() throws Exception {
        ChannelService service = new ChannelService();
        assertTrue(service.createChannel(row("{\"id\":\"50\",\"name\":\"Test TV\",\"department_id\":\"2\"}", Channel.class)));
        assertEquals("Test TV", service.getChannelById("50").getName());
        // Every returned row carries department 2 and the new row 50 is among them, so the filter
        // both narrows the list and includes fresh inserts.
        List<Channel> news = service.getChannelsByDepartment("2");
        assertTrue(news.stream().allMatch(c -> "2".equals(c.getDepartmentId())));
        assertTrue(news.stream().anyMatch(c -> "50".equals(c.getId())));
        assertTrue(service.updateChannel("50", row("{\"id\":\"50\",\"name\":\"Test TV 2\"}", Channel.class)));
        assertEquals("Test TV 2", service.getChannelById("50").getName());
        assertTrue(service.deleteChannel("50"));
        assertNull(service.getChannelById("50"));
        // After the delete the full listing is back at 11 rows, the same count the DataManager
        // test starts from.
        assertEquals(11, service.getAllChannels().size());
    }

    @Test
    public void departmentServiceCrud() throws Exception {
        DepartmentService service = new DepartmentService();
        Department department = new Department();
        department.setId("9");
        department.setName("وثائقي");
        assertTrue(service.createDepartment(department));
        assertEquals("وثائقي", service.getDepartmentById("9").getName());
        department.setName("وثائقيات");
        assertTrue(service.updateDepartment("9", department));
        assertEquals("وثائقيات", service.getDepartmentById("9").getName());
        assertTrue(service.deleteDepartment("9"));
        assertNull(service.getDepartmentById("9"));
        assertEquals(3, service.getAllDepartments().size());
    }

    @Test
    public void leagueServiceCrud() throws Exception {
        LeagueService service = new LeagueService();
        // The league is sent without an id and then read back as id 3, so the stub assigns ids to
        // rows that arrive without one.
        assertTrue(service.createLeague(row("{\"name\":\"كأس مصر\"}", League.class)));
        assertEquals("3", service.getLeagueById("3").getId());
        assertTrue(service.updateLeague("3", row("{\"id\":\"3\",\"name\":\"كأس\"}", League.class)));
        assertTrue(service.deleteLeague("3"));
        assertNull(service.getLeagueById("3"));
        assertEquals(2, service.getAllLeagues().size());
    }

    @Test
    public void newsServiceCrud() throws Exception {
        NewsService service = new NewsService();
        assertTrue(service.createNews(row("{\"id\":\"7\",\"title\":\"خبر\"}", News.class)));
        assertEquals("7", service.getNewsById("7").getId());
        assertTrue(service.updateNews("7", row("{\"id\":\"7\",\"title\":\"خبر جديد\"}", News.class)));
        assertTrue(service.deleteNews("7"));
        assertNull(service.getNewsById("7"));
        assertEquals(2, service.getAllNews().size());
    }

    @Test
    public void matchServiceCrudAndScores() throws Exception {
        MatchService service = new MatchService();
        assertTrue(service.createMatch(row("{\"id\":\"5\",\"league_id\":\"1\",\"status\":\"SCHEDULED\"}", Match.class)));
        // League 1 already holds one match, so the new match 5 makes two, and one existing match
        // is already FINISHED.
        assertEquals(2, service.getMatchesByLeague("1").size());
        assertEquals(1, service.getMatchesByStatus("FINISHED").size());
        assertTrue(service.updateMatchStatus("5", Match.MatchStatus.FINISHED));
        assertEquals(2, service.getMatchesByStatus("FINISHED").size());

        // A goal makes the match live; a goalless score leaves the status alone.
        assertTrue(service.updateMatchScore("1", 0, 0));
        assertTrue(service.getMatchesByStatus("LIVE").isEmpty());
        assertTrue(service.updateMatchScore("1", 1, 0));
        assertEquals("1", service.getMatchesByStatus("LIVE").get(0).getId());
        // Correcting a finished match's score keeps it finished.
        assertTrue(service.updateMatchScore("2", 3, 1));
        assertEquals(Match.MatchStatus.FINISHED, service.getMatchById("2").getStatus());
        // Both updates report false for an id that has no row.
        assertFalse(service.updateMatchScore("404", 1, 0));
        assertFalse(service.updateMatchStatus("404", Match.MatchStatus.LIVE));

        assertTrue(service.deleteMatch("5"));
        assertNull(service.getMatchById("5"));
        assertEquals(2, service.getAllMatches().size());
    }

    /**
     * Adapts DataManager's callback methods to a blocking call. onSuccess completes the future and
     * onError fails it with the message. get waits up to 20 seconds, so a callback that never
     * fires fails the test with a TimeoutException, while an error arrives as an
     * ExecutionException whose cause carries the message.
     */
    private static <T> T await(java.util.function.Consumer<DataManager.DataCallback<T>> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        call.accept(new DataManager.DataCallback<T>() {
            @Override
            public void onSuccess(T data) {
                result.complete(data);
            }

            @Override
            public void onError(String error) {
                result.completeExceptionally(new IllegalStateException(error));
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void dataManagerCachesRefreshesAndClears() throws Exception {
        DataManager manager = DataManager.getInstance(RuntimeEnvironment.getApplication());
        // getInstance may return an instance that earlier tests filled, so the cache is cleared
        // first to keep their data from answering.
        manager.clearCache();
        List<Department> departments = await(manager::getDepartments);
        assertEquals(3, departments.size());
        assertEquals(11, DataServicesTest.<List<Channel>>await(manager::getChannels).size());
        // These lookups answer synchronously from what getChannels just cached: department 1 holds
        // 5 channels, and id 5 is Cinema.
        assertEquals(5, manager.getChannelsByDepartment("1").size());
        assertEquals("Cinema", manager.getChannelById(5).getName());
        assertTrue(manager.isDataFresh());

        // The server changes, the fresh cache is served until a refresh is asked for.
        new ChannelService().deleteChannel("5");
        // Still 11 after the server-side delete of channel 5, which proves the answer came from
        // the cache. The forced refresh then fetches the 10 remaining rows.
        assertEquals(11, DataServicesTest.<List<Channel>>await(manager::getChannels).size());
        manager.setForceRefreshNextTime();
        assertEquals(10, DataServicesTest.<List<Channel>>await(manager::getChannels).size());

        manager.clearCache();
        // After clearCache the synchronous lookups see nothing: the count is 0 and a known id
        // gives null.
        assertEquals(0, manager.getChannelsCount());
        assertNull(manager.getChannelById(4));

        // With no rows on the server and nothing cached, the caller gets an error.
        for (Channel channel : new ChannelService().getAllChannels()) {
            new ChannelService().deleteChannel(channel.getId());
        }
        try {
            DataServicesTest.<List<Channel>>await(manager::getChannels);
            throw new AssertionError("expected an error");
        } catch (java.util.concurrent.ExecutionException e) {
            assertEquals("No channels available", e.getCause().getMessage());
        }
    }
}
