/*
 * Shows a home screen with up to ten featured channels, the matches currently live on a
 * match-centre page and the latest items from a sports news listing, and opens a player or other
 * screens from them. onCreateView inflates the layout and builds the three RecyclerViews over list
 * fields that the adapters keep referencing. It then posts initializeLogic, which after a further
 * delay starts the channel load through DataManager and two AsyncTask scrapers. Each scraper
 * fetches HTML with OkHttp on a worker thread, parses it with Jsoup into maps or NewsItem objects,
 * and in onPostExecute refills the shared list and notifies its adapter. Nearly every entry point
 * first asks shouldBlockNetworkRequest and quietly returns when it is true, while isFirstLoad and
 * isDataLoaded decide whether loading toasts appear and whether the channel cache is reused.
 */
package com.pridevio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import com.pridevio.NewsActivity.NewsItem;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Each on-screen list is backed by a field list that its adapter was built with, so the load paths
 * change those lists in place or hand them back to the adapter rather than swapping in unrelated
 * instances.
 */
public class HomeFragmentActivity extends Fragment {

    private View rootView;
    /**
     * Taken from the shared DataManager instance in initialize; it supplies channels through a
     * callback and holds the cache that loadChannels reuses when it is still fresh.
     */
    private DataManager dataManager;

    private RecyclerView channelRecyclerView;
    private HorizontalChannelAdapter channelAdapter;

    private RecyclerView liveMatchesRecyclerView;
    private MatchAdapter liveMatchAdapter;
    private View containerLive;

    private RecyclerView newsRecyclerView;
    private NewsAdapter newsAdapter;
    /**
     * After initialize this is the same object the NewsAdapter holds; NewsScraperTask clears and
     * refills it, so replacing it with a new list would leave the adapter showing the old one.
     */
    private ArrayList<NewsItem> newsList = new ArrayList<>();

    /**
     * Holds at most ten channels, filled by updateChannelsUI and handed to the channel adapter.
     */
    private List<Channel> channels = new ArrayList<>();
    /**
     * Each entry is one live match keyed by names such as team1, team2, logo1, logo2, time,
     * status, status_text, score1, score2, league and match_date; MatchScraperTask.onPostExecute
     * replaces the contents as a whole.
     */
    private ArrayList<HashMap<String, String>> liveMatchesList = new ArrayList<>();
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so it is ready
     * before any request can be made.
     */
    private NetworkSecurityManager securityManager;

    // Loading state tracking
    private boolean isDataLoaded = false;
    /**
     * Stays true until the first scraper task of either kind reaches onPostExecute, which clears
     * it and hides the loading toast; until then each load method and each scraper's onPreExecute
     * shows a loading toast. isDataLoaded, just above, turns true only after a successful channel
     * fetch and lets loadChannels reuse the DataManager cache.
     */
    private boolean isFirstLoad = true;

    /**
     * Reports whether the active network carries the VPN transport. With no ConnectivityManager,
     * no active network, no capabilities, or any exception (including the one thrown when
     * getActivity is null because the fragment is detached), the answer is false.
     */
    private boolean isVpnActive() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;

            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
                return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            }
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    /**
     * Uses the hosting BaseActivity's own rule when the host is one, and otherwise falls back to
     * the local VPN check; every caller treats true as "do nothing".
     */
    private boolean shouldBlockNetworkRequest() {
        if (getActivity() instanceof BaseActivity) {
            return ((BaseActivity) getActivity()).shouldBlockNetworkRequest();
        }
        return isVpnActive();
    }

    /**
     * Views and adapters are wired synchronously so the layout appears at once with empty lists.
     * Loading is posted 100 ms later, and initializeLogic waits another 500 ms, so the first
     * fetches start roughly 600 ms after the view is created.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.home_fragment, container, false);
        initialize();

        // Defer data loading so the UI is shown first
        new Handler().postDelayed(this::initializeLogic, 100);

        return rootView;
    }

    /**
     * Runs before onCreateView, so securityManager is available to getSecureOkHttpClient and
     * isNetworkAllowed by the time any request path runs.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        securityManager = NetworkSecurityManager.getInstance(context);
    }

    /**
     * A null securityManager counts as not allowed; otherwise a BaseActivity host decides, and any
     * other host falls back to the manager's canMakeNetworkRequest.
     */
    private boolean isNetworkAllowed() {
        if (securityManager == null) return false;
        if (getActivity() instanceof BaseActivity) {
            return ((BaseActivity) getActivity()).isNetworkAllowed();
        } else {
            return securityManager.canMakeNetworkRequest();
        }
    }

    /**
     * Fresh lists have to be assigned before the setup methods run, because each adapter is
     * constructed around the list object current at that moment and later loads mutate those same
     * objects.
     */
    private void initialize() {
        dataManager = DataManager.getInstance(requireContext());
        channels = new ArrayList<>();
        liveMatchesList = new ArrayList<>();
        newsList = new ArrayList<>();

        setupRecyclerView();
        setupLiveMatchesRecyclerView();
        setupNewsRecyclerView();
        applyTheme();
        setupClickListeners();
    }

    /**
     * Horizontal strip of featured channels whose taps go straight to openPlayer. If the layout
     * lacks the view, channelAdapter stays null and updateChannelsUI only fills the backing list.
     */
    private void setupRecyclerView() {
        channelRecyclerView = rootView.findViewById(R.id.recycler_view_channel);
        if (channelRecyclerView != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            channelRecyclerView.setLayoutManager(layoutManager);

            channelAdapter = new HorizontalChannelAdapter(channels, new HorizontalChannelAdapter.OnChannelClickListener() {
                @Override
                public void onChannelClick(Channel channel) {
                    openPlayer(channel);
                }
            });
            channelRecyclerView.setAdapter(channelAdapter);
        }
    }

    /**
     * containerLive is looked up apart from the list because MatchScraperTask toggles its
     * visibility to hide the whole live section when nothing is live.
     */
    private void setupLiveMatchesRecyclerView() {
        containerLive = rootView.findViewById(R.id.containerLive);

        liveMatchesRecyclerView = rootView.findViewById(R.id.recycler_view_live_matches);
        if (liveMatchesRecyclerView != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            liveMatchesRecyclerView.setLayoutManager(layoutManager);
            liveMatchAdapter = new MatchAdapter(liveMatchesList, getContext());
            liveMatchesRecyclerView.setAdapter(liveMatchAdapter);
        }
    }

    /**
     * Vertical news list; NewsScraperTask later fills newsList in place and calls
     * notifyDataSetChanged on this adapter.
     */
    private void setupNewsRecyclerView() {
        newsRecyclerView = rootView.findViewById(R.id.recycler_view_this_news);
        if (newsRecyclerView != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            newsRecyclerView.setLayoutManager(layoutManager);
            newsAdapter = new NewsAdapter(newsList, getContext());
            newsRecyclerView.setAdapter(newsAdapter);
        }
    }

    /**
     * Gives each section title its fixed text, primary text colour, size and bold face. A title
     * missing from the layout is skipped, and any exception is only logged, so the screen still
     * shows with the layout's own values.
     */
    private void applyTheme() {
        try {
            TextView featuredTitle = rootView.findViewById(R.id.featured_channels_title);
            if (featuredTitle != null) {
                featuredTitle.setText("\u0627\u0644\u0642\u0646\u0648\u0627\u062a \u0627\u0644\u0645\u0645\u064a\u0632\u0629");
                featuredTitle.setTextColor(AppTheme.TEXT_PRIMARY);
                // setTextSize(float) uses sp units, so this is 18 sp.
                featuredTitle.setTextSize(18);
                featuredTitle.setTypeface(null, Typeface.BOLD);
            }

            TextView liveMatchesTitle = rootView.findViewById(R.id.live_matches_title);
            if (liveMatchesTitle != null) {
                liveMatchesTitle.setText("\u0645\u0628\u0627\u0631\u064a\u0627\u062a \u0645\u0628\u0627\u0634\u0631\u0629");
                liveMatchesTitle.setTextColor(AppTheme.TEXT_PRIMARY);
                liveMatchesTitle.setTextSize(18);
                liveMatchesTitle.setTypeface(null, Typeface.BOLD);
            }

            TextView newsTitle = rootView.findViewById(R.id.news_title);
            if (newsTitle != null) {
                newsTitle.setText("\u0622\u062e\u0631 \u0627\u0644\u0623\u062e\u0628\u0627\u0631");
                newsTitle.setTextColor(AppTheme.TEXT_PRIMARY);
                newsTitle.setTextSize(18);
                newsTitle.setTypeface(null, Typeface.BOLD);
            }
        } catch (Exception e) {
            Log.e("HomeFragment", "Error applying theme");
        }
    }

    /**
     * Two views lead to the channels screen and two to the news screen, while the matches tab is
     * the only route to the match screen here; each listener is attached only when its view
     * exists.
     */
    private void setupClickListeners() {
        View liveMatchesTab = rootView.findViewById(R.id.live_matches_tab);
        if (liveMatchesTab != null) {
            liveMatchesTab.setOnClickListener(v -> navigateToMatches());
        }

        View channelTab = rootView.findViewById(R.id.channel_matches_tab);
        if (channelTab != null) {
            channelTab.setOnClickListener(v -> navigateToChannels());
        }

        TextView viewAllText = rootView.findViewById(R.id.view_all_text);
        if (viewAllText != null) {
            viewAllText.setOnClickListener(v -> navigateToChannels());
        }

        View newsTab = rootView.findViewById(R.id.linear36);
        if (newsTab != null) {
            newsTab.setOnClickListener(v -> navigateToNews());
        }

        TextView viewAllNews = rootView.findViewById(R.id.view_all_news);
        if (viewAllNews != null) {
            viewAllNews.setOnClickListener(v -> navigateToNews());
        }
    }

    /**
     * Starts NewsActivity with a right-to-left slide. While requests are blocked the tap does
     * nothing, and a failure to start the activity is reported with a toast.
     */
    private void navigateToNews() {
        try {
            if (shouldBlockNetworkRequest()) {
                return;
            }

            Intent i = new Intent(getActivity(), NewsActivity.class);
            startActivity(i);
            if (getActivity() != null) {
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        } catch (Exception e) {
            showToast("\u062e\u0637\u0623 \u0641\u064a \u0641\u062a\u062d \u0627\u0644\u0623\u062e\u0628\u0627\u0631");
        }
    }

    /**
     * Swaps in the host's match fragment under the tag "match"; when the host is not a
     * JetpackActivity, or it blocks requests, the tap is ignored.
     */
    private void navigateToMatches() {
        if (getActivity() instanceof JetpackActivity) {
            JetpackActivity activity = (JetpackActivity) getActivity();
            if (activity != null && !activity.shouldBlockNetworkRequest()) {
                activity.showFragment(activity.getMatchFragment(), "match");
            }
        }
    }

    /**
     * Same as navigateToMatches, but for the channel fragment under the tag "chanl".
     */
    private void navigateToChannels() {
        if (getActivity() instanceof JetpackActivity) {
            JetpackActivity activity = (JetpackActivity) getActivity();
            if (activity != null && !activity.shouldBlockNetworkRequest()) {
                activity.showFragment(activity.getChanlFragment(), "chanl");
            }
        }
    }

    /**
     * After one successful fetch, and while DataManager still judges its cache fresh, the cached
     * channels are shown without a request and without a loading toast.
     */
    private void loadChannels() {
        if (shouldBlockNetworkRequest()) {
            return;
        }

        // Reuse the DataManager cache when it is still fresh
        if (isDataLoaded && dataManager.isDataFresh()) {
            updateChannelsUI(dataManager.cachedChannels);
            return;
        }

        // Loading toast only on the first load
        if (isFirstLoad) {
            String loadingMessage = "\u062c\u0627\u0631\u064a \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0642\u0646\u0648\u0627\u062a...";
            CustomToast.showLoadingToast(getActivity(), loadingMessage, true);
        }

        // The callback may arrive off the main thread, so both outcomes post their UI work through
        // runOnUiThread, and a detached fragment (null activity) simply drops the result.
        dataManager.getChannels(new DataManager.DataCallback<List<Channel>>() {
            @Override
            public void onSuccess(List<Channel> data) {
                // Checked again because the network state can change while the fetch is in flight;
                // a block here discards the data and leaves isDataLoaded false, so the next
                // onResume tries again.
                if (shouldBlockNetworkRequest()) {
                    return;
                }

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        try {
                            // Marked loaded before the UI update, so a later onResume skips
                            // loadChannels and a later loadChannels can take the cache path.
                            isDataLoaded = true;
                            updateChannelsUI(data);
                        } catch (Exception e) {
                            showToast("\u062e\u0637\u0623 \u0641\u064a \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0642\u0646\u0648\u0627\u062a");
                        }
                    });
                }
            }

            @Override
            public void onError(String error) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> showToast("\u0641\u0634\u0644 \u0641\u064a \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0642\u0646\u0648\u0627\u062a"));
                }
            }
        });
    }

    /**
     * Copies at most the first ten entries into channels; for example, 25 fetched channels give
     * positions 0 to 9, and null or empty data leaves the list empty. The list is cleared first,
     * so old and new channels never mix.
     */
    private void updateChannelsUI(List<Channel> data) {
        try {
            channels.clear();
            if (data != null && !data.isEmpty()) {
                int limit = Math.min(data.size(), 10);
                for (int i = 0; i < limit; i++) {
                    channels.add(data.get(i));
                }
            }

            if (channelAdapter != null) {
                channelAdapter.setChannels(channels);
            }
        } catch (Exception e) {
            Log.e("HomeFragment", "Error updating channels UI");
        }
    }

    /**
     * The match scraper's onPreExecute shows the same loading toast under the same isFirstLoad
     * check, so on the first load the toast is requested twice.
     */
    private void loadLiveMatches() {
        if (shouldBlockNetworkRequest()) {
            return;
        }

        if (isFirstLoad) {
            String loadingMessage = "\u062c\u0627\u0631\u064a \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0645\u0628\u0627\u0631\u064a\u0627\u062a...";
            CustomToast.showLoadingToast(getActivity(), loadingMessage, true);
        }

        // AsyncTask.execute runs tasks one after another on a shared serial executor, so this
        // scrape and the news scrape do not run at the same time.
        new MatchScraperTask().execute();
    }

    /**
     * Same pattern as loadLiveMatches, but for the news scraper.
     */
    private void loadLatestNews() {
        if (shouldBlockNetworkRequest()) {
            return;
        }

        if (isFirstLoad) {
            String loadingMessage = "\u062c\u0627\u0631\u064a \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0623\u062e\u0628\u0627\u0631...";
            CustomToast.showLoadingToast(getActivity(), loadingMessage, true);
        }

        new NewsScraperTask().execute();
    }

    /**
     * Null, empty and the literal text "null" are returned as they are. Otherwise the "HH:mm" text
     * is read as a Cairo wall-clock time and formatted in Riyadh time; with Cairo at UTC+2 and
     * Riyadh at UTC+3, "20:00" becomes "21:00". Text that does not parse is logged and returned
     * unchanged.
     */
    private String convertEgyptTimeToSaudi(String egyptTime) {
        if (egyptTime == null || egyptTime.isEmpty() || egyptTime.equals("null")) {
            return egyptTime;
        }

        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            inputFormat.setTimeZone(TimeZone.getTimeZone("Africa/Cairo"));

            // The parsed Date holds only hours and minutes, so the zone offsets applied are those
            // of the default day SimpleDateFormat fills in, not those of the match day.
            Date egyptDate = inputFormat.parse(egyptTime);

            if (egyptDate != null) {
                SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                outputFormat.setTimeZone(TimeZone.getTimeZone("Asia/Riyadh"));
                return outputFormat.format(egyptDate);
            }

            return egyptTime;

        } catch (ParseException e) {
            Log.e("TimeConvert", "Error converting time: " + e.getMessage());
            return egyptTime;
        }
    }

    // Opens the player with all stream details of the channel
    private void openPlayer(Channel channel) {
        try {
            // A channel without a primary URL is rejected with a toast before the block check is
            // made. Optional extras are added only when non-empty, so PlayerActivity finds a
            // missing key rather than an empty string.
            if (channel != null && channel.getPrimaryUrl() != null) {
                if (shouldBlockNetworkRequest()) {
                    showToast("\u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u063a\u064a\u0631 \u0622\u0645\u0646");
                    return;
                }

                Intent intent = new Intent(getActivity(), PlayerActivity.class);

                intent.putExtra("VIDEO_URL", channel.getPrimaryUrl());
                intent.putExtra("VIDEO_TITLE", channel.getName());

                if (channel.getBackupUrl() != null && !channel.getBackupUrl().isEmpty())
                    intent.putExtra("BACKUP_URL", channel.getBackupUrl());

                if (channel.getQuality() != null && !channel.getQuality().isEmpty())
                    intent.putExtra("VIDEO_QUALITY", channel.getQuality());

                // DRM and request header data
                if (channel.getUserAgent() != null && !channel.getUserAgent().isEmpty())
                    intent.putExtra("USER_AGENT", channel.getUserAgent());

                if (channel.getDrmKey() != null && !channel.getDrmKey().isEmpty())
                    intent.putExtra("DRM_KEY", channel.getDrmKey());

                if (channel.getCookie() != null && !channel.getCookie().isEmpty())
                    intent.putExtra("COOKIE", channel.getCookie());

                if (channel.getReferer() != null && !channel.getReferer().isEmpty())
                    intent.putExtra("REFERER", channel.getReferer());

                if (channel.getOrigin() != null && !channel.getOrigin().isEmpty())
                    intent.putExtra("ORIGIN", channel.getOrigin());

                // If startActivity throws, for example with no activity attached, the catch logs
                // the error and shows a toast.
                startActivity(intent);
                if (getActivity() != null) {
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            } else {
                showToast("\u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u0642\u0646\u0627\u0629 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d\u0629");
            }
        } catch (Exception e) {
            Log.e("HomeFragmentActivity", "\u274c Error opening player: " + e.getMessage());
            showToast("\u062e\u0637\u0623 \u0641\u064a \u0641\u062a\u062d \u0627\u0644\u0645\u0634\u063a\u0644");
        }
    }

    /**
     * Posts to the UI thread, so background callbacks can call it directly; with no activity
     * attached, the message is dropped.
     */
    private void showToast(String message) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * If requests are blocked at this moment, nothing is loaded from this path. Otherwise the 500
     * ms post starts all three loaders in order, although the two scrapers finish asynchronously.
     */
    private void initializeLogic() {
        if (shouldBlockNetworkRequest()) {
            return;
        }

        new Handler().postDelayed(() -> {
            loadChannels();
            loadLiveMatches();
            loadLatestNews();
        }, 500);
    }

    /**
     * Channels are loaded here only until a fetch has succeeded, while matches and news are
     * re-scraped 300 ms after every resume, checking the block again because it can change during
     * the delay. On first display this runs alongside the posts from onCreateView, so channels and
     * both scrapers can be started from both paths.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (shouldBlockNetworkRequest()) {
            return;
        }

        if (!isDataLoaded) {
            loadChannels();
        }

        // Refresh matches and news shortly after resuming
        new Handler().postDelayed(() -> {
            if (shouldBlockNetworkRequest()) {
                return;
            }
            new MatchScraperTask().execute();
            new NewsScraperTask().execute();
        }, 300);
    }

    /**
     * Picks the client in this order: the BaseActivity host's client, then one built by
     * securityManager, then a plain client whose interceptor throws an IOException for each
     * request made while shouldBlockNetworkRequest is true. That exception reaches the scrapers'
     * catch blocks, which log it and return the list they hold, empty at that point.
     */
    private OkHttpClient getSecureOkHttpClient() {
        if (getActivity() instanceof BaseActivity) {
            return ((BaseActivity) getActivity()).getSecureOkHttpClient();
        } else if (securityManager != null) {
            return securityManager.createSecureOkHttpClient();
        } else {
            return new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            if (shouldBlockNetworkRequest()) {
                                throw new IOException("VPN detected - request blocked");
                            }
                            return chain.proceed(chain.request());
                        }
                    })
                    .build();
        }
    }

    // Scrapes today's live matches from Yallakora
    private class MatchScraperTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

        /**
         * Runs on the main thread before doInBackground. Calling cancel here stops doInBackground
         * from running, and AsyncTask then calls onCancelled instead of onPostExecute, so this
         * task does not clear isFirstLoad.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (shouldBlockNetworkRequest()) {
                cancel(true);
                return;
            }

            if (isFirstLoad) {
                String loadingMessage = "\u062c\u0627\u0631\u064a \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0645\u0628\u0627\u0631\u064a\u0627\u062a...";
                CustomToast.showLoadingToast(getActivity(), loadingMessage, true);
            }
        }

        /**
         * Runs on a worker thread. The URL carries today's date as yyyy-MM-dd formatted with
         * Locale.US, so the digits stay ASCII whatever the device locale. An exception before
         * parsing leaves the empty list, and an unsuccessful HTTP status skips parsing but still
         * closes the response.
         */
        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... voids) {
            if (shouldBlockNetworkRequest()) {
                return new ArrayList<>();
            }

            ArrayList<HashMap<String, String>> matchesList = new ArrayList<>();

            try {
                String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        .format(Calendar.getInstance().getTime());

                String url = "https://www.yallakora.com/match-center?date=" + currentDate;

                OkHttpClient secureClient = getSecureOkHttpClient();

                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36")
                        .build();

                Response response = secureClient.newCall(request).execute();

                if (response.isSuccessful()) {
                    String html = response.body().string();
                    Document doc = Jsoup.parse(html, url);

                    Log.d("Jsoup", "Successfully connected to Yallakora for date: " + currentDate);

                    matchesList = extractMatchesFromYallakora(doc, currentDate);

                    Log.d("Jsoup", "Found " + matchesList.size() + " matches for date: " + currentDate);
                }

                response.close();

            } catch (Exception e) {
                Log.e("JsoupError", "Error fetching data from Yallakora: " + e.getMessage());
                e.printStackTrace();
            }

            return matchesList;
        }

        /**
         * Walks each competition card, reads its league name and logo once, then builds one map
         * per match row and stamps the league fields and the date onto it. Only rows whose
         * status_text equals the live value and that pass isValidMatch are kept, and a row that
         * throws is logged and skipped without stopping the rest.
         */
        private ArrayList<HashMap<String, String>> extractMatchesFromYallakora(Document doc, String currentDate) {
            ArrayList<HashMap<String, String>> matchesList = new ArrayList<>();

            try {
                Elements matchCards = doc.select(".matchCard");

                for (Element matchCard : matchCards) {
                    String leagueName = matchCard.select(".tourTitle h2").text();
                    String leagueLogo = fixImageUrl(matchCard.select(".tourTitle .imgCntnr img").attr("src"));

                    Elements matchItems = matchCard.select(".liItem");

                    for (Element matchItem : matchItems) {
                        try {
                            HashMap<String, String> match = extractMatchFromYallakoraElement(matchItem);

                            match.put("league", leagueName);
                            match.put("league_logo", leagueLogo);
                            match.put("match_date", currentDate);

                            // Times on the site are Cairo time; show them in Riyadh time
                            String egyptTime = match.get("time");
                            if (egyptTime != null && !egyptTime.isEmpty()) {
                                String saudiTime = convertEgyptTimeToSaudi(egyptTime);
                                match.put("time", saudiTime);
                            }

                            // Keep only live matches
                            if ("\u0645\u0628\u0627\u0634\u0631".equals(match.get("status_text"))) {
                                if (isValidMatch(match)) {
                                    matchesList.add(match);
                                }
                            }

                        } catch (Exception e) {
                            Log.e("JsoupError", "Error parsing match: " + e.getMessage());
                        }
                    }
                }

            } catch (Exception e) {
                Log.e("JsoupError", "Error extracting matches from Yallakora: " + e.getMessage());
            }

            return matchesList;
        }

        /**
         * Fills the map key by key, so a part missing from the markup just leaves its key out, and
         * an exception part-way keeps whatever was already put. score1 and score2 are set on every
         * path that gets that far, as "0" when absent.
         */
        private HashMap<String, String> extractMatchFromYallakoraElement(Element matchElement) {
            HashMap<String, String> match = new HashMap<>();

            try {
                // Team A's and team B's name paragraphs are selected together in document order,
                // so index 0 is team A and index 1 is team B. With fewer than two, no team keys
                // are set and isValidMatch later drops the row.
                Elements teamElements = matchElement.select(".teams.teamA p, .teams.teamB p");
                if (teamElements.size() >= 2) {
                    match.put("team1", teamElements.get(0).text().trim());
                    match.put("team2", teamElements.get(1).text().trim());
                }

                Elements logoElements = matchElement.select(".teams.teamA img, .teams.teamB img");
                if (logoElements.size() >= 2) {
                    String logo1 = logoElements.get(0).attr("src");
                    String logo2 = logoElements.get(1).attr("src");

                    logo1 = fixImageUrl(logo1);
                    logo2 = fixImageUrl(logo2);

                    match.put("logo1", logo1);
                    match.put("logo2", logo2);
                }

                Element timeElement = matchElement.select(".MResult .time").first();
                if (timeElement != null) {
                    match.put("time", timeElement.text().trim());
                }

                Element statusElement = matchElement.select(".matchStatus span").first();
                if (statusElement != null) {
                    String status = statusElement.text().trim();
                    match.put("status", status);

                    // Either substring marks the match live, setting status_text to the same
                    // string the caller's live filter compares against. An exact match on the next
                    // tested string gives a second value, and anything else, empty text included,
                    // gives a third.
                    if (status.contains("\u0645\u0628\u0627\u0634\u0631") || status.contains("\u0627\u0644\u0634\u0648\u0637")) {
                        match.put("status_text", "\u0645\u0628\u0627\u0634\u0631");
                        // Extract the current minute or half for live matches
                        if (status.contains("'")) {
                            // Keeps the first run of digits followed by an apostrophe; for
                            // example, a status containing 67' yields "67'". The pattern has to
                            // match the whole status, and when no digit comes before the
                            // apostrophe it does not, so live_time receives the full status text.
                            String minute = status.replaceAll(".*?(\\d+').*", "$1");
                            match.put("live_time", minute);
                        } else if (status.contains("\u0627\u0644\u0634\u0648\u0637 \u0627\u0644\u0623\u0648\u0644")) {
                            match.put("live_time", "\u0627\u0644\u0634\u0648\u0637 \u0627\u0644\u0623\u0648\u0644");
                        } else if (status.contains("\u0627\u0644\u0634\u0648\u0637 \u0627\u0644\u062b\u0627\u0646\u064a")) {
                            match.put("live_time", "\u0627\u0644\u0634\u0648\u0637 \u0627\u0644\u062b\u0627\u0646\u064a");
                        }
                    } else if (status.equals("\u0644\u0645 \u062a\u0628\u062f\u0623")) {
                        match.put("status_text", "\u0642\u0627\u062f\u0645");
                    } else {
                        match.put("status_text", "\u0645\u0646\u062a\u0647\u064a");
                    }
                }

                // Both scores must be non-empty and not "-"; otherwise both are stored as "0", so
                // a score with only one side filled also becomes 0-0.
                Elements scoreElements = matchElement.select(".MResult .score");
                if (scoreElements.size() >= 2) {
                    String score1 = scoreElements.get(0).text().trim();
                    String score2 = scoreElements.get(1).text().trim();

                    if (!score1.isEmpty() && !score2.isEmpty() && !score1.equals("-") && !score2.equals("-")) {
                        match.put("score1", score1);
                        match.put("score2", score2);
                    } else {
                        match.put("score1", "0");
                        match.put("score2", "0");
                    }
                } else {
                    match.put("score1", "0");
                    match.put("score2", "0");
                }

                // The same trimmed text is stored under two keys, channel and
                // broadcasting_channel.
                Element channelElement = matchElement.select(".channel").first();
                if (channelElement != null) {
                    match.put("channel", channelElement.text().trim());
                    match.put("broadcasting_channel", channelElement.text().trim());
                }

                Element commentatorsElement = matchElement.select(".commentators").first();
                if (commentatorsElement != null) {
                    match.put("commentators_name", commentatorsElement.text().trim());
                } else {
                    // Fall back to the first div that mentions a commentator
                    Elements allDivs = matchElement.select("div");
                    // select("div") walks in document order and includes matchElement itself when
                    // it is a div, so an outer div whose combined text contains a keyword is
                    // chosen before its inner divs.
                    for (Element div : allDivs) {
                        String text = div.text();
                        if (text.contains("\u062a\u0639\u0644\u064a\u0642") || text.contains("\u0645\u0639\u0644\u0642")) {
                            match.put("commentators_name", text.trim());
                            break;
                        }
                    }
                }

            } catch (Exception e) {
                Log.e("ExtractError", "Error extracting match element from Yallakora: " + e.getMessage());
            }

            return match;
        }

        private String fixImageUrl(String imgUrl) {
            if (imgUrl == null || imgUrl.isEmpty() || imgUrl.equals("null")) {
                return "";
            }

            try {
                // URLDecoder also turns '+' into a space, so a plus sign in a path becomes a
                // space.
                imgUrl = URLDecoder.decode(imgUrl, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            imgUrl = imgUrl.replace('\\', '/');

            // Make protocol-relative and site-relative URLs absolute
            if (imgUrl.startsWith("//")) {
                imgUrl = "https:" + imgUrl;
            }

            else if (imgUrl.startsWith("/")) {
                imgUrl = "https://www.yallakora.com" + imgUrl;
            }

            else if (!imgUrl.startsWith("http") && !imgUrl.startsWith("data:")) {
                imgUrl = "https://www.yallakora.com/" + imgUrl;
            }

            // Request png instead of webp
            if (imgUrl.contains(".webp")) {
                imgUrl = imgUrl.replace(".webp", ".png");
            }

            Log.d("ImageFix", "Fixed URL: " + imgUrl);

            return imgUrl;
        }

        /**
         * Requires non-empty team1 and team2 and a status key. The get calls after containsKey
         * cannot return null here, because the extractor only puts non-null strings.
         */
        private boolean isValidMatch(HashMap<String, String> match) {
            boolean hasTeam1 = match.containsKey("team1") && !match.get("team1").isEmpty();
            boolean hasTeam2 = match.containsKey("team2") && !match.get("team2").isEmpty();
            boolean hasStatus = match.containsKey("status");

            return hasTeam1 && hasTeam2 && hasStatus;
        }

        /**
         * Runs on the main thread after doInBackground. The first task of either kind to get here
         * clears isFirstLoad and hides the toast, before the block check, so the toast goes away
         * even when the result is discarded. A non-empty result replaces liveMatchesList and shows
         * the section, while an empty one hides the section and leaves the old list as it was.
         */
        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
            // Hide the loading toast after the first load
            if (isFirstLoad) {
                isFirstLoad = false;
                CustomToast.hideLoadingToast();
            }

            if (shouldBlockNetworkRequest()) {
                return;
            }

            if (result != null && !result.isEmpty()) {
                liveMatchesList.clear();
                liveMatchesList.addAll(result);

                if (liveMatchAdapter != null) {
                    liveMatchAdapter.updateData(liveMatchesList);
                }

                if (containerLive != null) {
                    containerLive.setVisibility(View.VISIBLE);
                }

                Log.d("LiveMatches", "Displaying " + result.size() + " live matches");
            } else {
                if (containerLive != null) {
                    containerLive.setVisibility(View.GONE);
                }
                Log.d("LiveMatches", "No live matches found");
            }
        }
    }

    // Scrapes the latest news from Btolat
    private class NewsScraperTask extends AsyncTask<Void, Void, ArrayList<NewsItem>> {

        /**
         * Same guard and first-load toast as the match task's onPreExecute, with the same effect
         * of cancel on onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (shouldBlockNetworkRequest()) {
                cancel(true);
                return;
            }

            if (isFirstLoad) {
                String loadingMessage = "\u062c\u0627\u0631\u064a \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0623\u062e\u0628\u0627\u0631...";
                CustomToast.showLoadingToast(getActivity(), loadingMessage, true);
            }
        }

        @Override
        protected ArrayList<NewsItem> doInBackground(Void... voids) {
            if (shouldBlockNetworkRequest()) {
                return new ArrayList<>();
            }

            ArrayList<NewsItem> allNews = new ArrayList<>();

            try {
                String url = "https://www.btolat.com/news?p=1";

                OkHttpClient secureClient = getSecureOkHttpClient();

                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                        .build();

                Response response = secureClient.newCall(request).execute();

                if (response.isSuccessful()) {
                    String html = response.body().string();
                    Document doc = Jsoup.parse(html, url);

                    Log.d("NewsScraper", "Successfully connected to Btolat for news");

                    allNews = extractNewsFromBtolat(doc);

                    // Keep only the first 8 items
                    if (allNews.size() > 8) {
                        // subList is a view backed by allNews, so it is copied into a new
                        // ArrayList that holds only the eight kept items.
                        allNews = new ArrayList<>(allNews.subList(0, 8));
                    }

                    Log.d("NewsScraper", "Found " + allNews.size() + " news items");
                }

                response.close();

            } catch (Exception e) {
                Log.e("NewsScraper", "Error fetching news from Btolat: " + e.getMessage());
                e.printStackTrace();
            }

            return allNews;
        }

        /**
         * One NewsItem is built per matched card; items failing isValidNewsItem are dropped, and a
         * card that throws is skipped.
         */
        private ArrayList<NewsItem> extractNewsFromBtolat(Document doc) {
            ArrayList<NewsItem> newsList = new ArrayList<>();

            try {
                Elements newsCards = doc.select(".card.xrow");

                for (Element newsCard : newsCards) {
                    try {
                        NewsItem news = extractNewsItemFromBtolat(newsCard);
                        if (isValidNewsItem(news)) {
                            newsList.add(news);
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }

            } catch (Exception e) {
                Log.e("NewsScraper", "Error extracting news from Btolat: " + e.getMessage());
            }

            return newsList;
        }

        /**
         * The link becomes absolute by prefixing the site origin when it does not start with http,
         * and the image from data-src is prefixed with "https:" under the same test, which suits
         * protocol-relative values. Category and date fall back to a fixed text and an empty
         * string. On an exception, the partly filled item is returned and isValidNewsItem decides
         * whether it is kept.
         */
        private NewsItem extractNewsItemFromBtolat(Element newsCard) {
            NewsItem newsItem = new NewsItem();

            try {
                Element linkElement = newsCard.selectFirst("a[href]");
                if (linkElement != null) {
                    String href = linkElement.attr("href");
                    if (!href.startsWith("http")) {
                        href = "https://www.btolat.com" + href;
                    }
                    newsItem.setLink(href);

                    // The title is only looked for inside the card's first link, so when that link
                    // has no h3 the item gets no title and is later dropped as invalid.
                    Element titleElement = linkElement.selectFirst("h3");
                    if (titleElement != null) {
                        newsItem.setTitle(titleElement.text().trim());
                    }
                }

                Element imgElement = newsCard.selectFirst("img[data-src]");
                if (imgElement != null) {
                    String imageUrl = imgElement.attr("data-src");
                    if (!imageUrl.startsWith("http")) {
                        imageUrl = "https:" + imageUrl;
                    }
                    newsItem.setImageUrl(imageUrl);
                }

                Element categoryElement = newsCard.selectFirst("a.category");
                if (categoryElement != null) {
                    newsItem.setCategory(categoryElement.text().trim());
                } else {
                    newsItem.setCategory("\u0631\u064a\u0627\u0636\u0629");
                }

                Element timeElement = newsCard.selectFirst(".newsFooter .time");
                if (timeElement != null) {
                    newsItem.setDate(timeElement.text().trim());
                } else {
                    newsItem.setDate("");
                }

                // Content is the title, shortened to 80 characters
                if (newsItem.getTitle() != null) {
                    String title = newsItem.getTitle();
                    // For example, a 100-character title keeps its first 80 characters plus "...",
                    // 83 in all, while a title of 80 or fewer stays whole.
                    if (title.length() > 80) {
                        title = title.substring(0, 80) + "...";
                    }
                    newsItem.setContent(title);
                }

                newsItem.setSource("\u0628\u0637\u0648\u0644\u0627\u062a");

                return newsItem;

            } catch (Exception e) {
                Log.e("NewsScraper", "Error extracting news item: " + e.getMessage());
                return newsItem;
            }
        }

        /**
         * Rejects items missing a title or link, and titles of ten characters or fewer.
         */
        private boolean isValidNewsItem(NewsItem newsItem) {
            return newsItem.getTitle() != null &&
                    newsItem.getLink() != null &&
                    newsItem.getTitle().length() > 10;
        }

        @Override
        protected void onPostExecute(ArrayList<NewsItem> result) {
            // Hide the loading toast after the first load
            if (isFirstLoad) {
                // The first of the two scraper tasks to finish clears the flag, so after that
                // neither task nor any load method shows a loading toast again.
                isFirstLoad = false;
                CustomToast.hideLoadingToast();
            }

            if (shouldBlockNetworkRequest()) {
                return;
            }

            // newsList is the same instance the adapter was built with, so it is filled in place
            // and then only a change notification is needed. An empty result leaves the earlier
            // items in place and shows the empty-state text, which a later non-empty result hides.
            if (result != null && !result.isEmpty()) {
                newsList.clear();
                newsList.addAll(result);

                if (newsAdapter != null) {
                    newsAdapter.notifyDataSetChanged();
                }

                TextView noNewsText = rootView.findViewById(R.id.no_news_text);
                if (noNewsText != null) {
                    noNewsText.setVisibility(View.GONE);
                }

                Log.d("NewsScraper", "Displaying " + result.size() + " news items");
            } else {
                Log.d("NewsScraper", "No news items found");

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        TextView noNewsText = rootView.findViewById(R.id.no_news_text);
                        if (noNewsText != null) {
                            noNewsText.setVisibility(View.VISIBLE);
                            noNewsText.setText("\u0644\u0627 \u062a\u0648\u062c\u062f \u0623\u062e\u0628\u0627\u0631 \u0645\u062a\u0627\u062d\u0629 \u062d\u0627\u0644\u064a\u0627\u064b");
                        }
                    });
                }
            }
        }
    }
}
