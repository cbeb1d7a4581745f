/*
 * Shows football matches for an eight-day strip of dates by fetching a match-center web page,
 * parsing its HTML with Jsoup into string maps, and handing those maps to a RecyclerView adapter.
 * Selecting a day either shows that date's cached list or starts a MatchScraperTask, which fetches
 * and parses the page off the main thread and caches any non-empty result in matchesByDate. A
 * Timer re-fetches the selected date every 30 seconds and posts each refresh to the main thread
 * through a Handler; onDestroyView stops both. Every fetch path first calls
 * shouldBlockNetworkRequest, which uses the host BaseActivity's policy when there is one and
 * otherwise checks whether the active network uses a VPN transport; a blocked request shows a
 * toast instead of loading.
 */
package com.pridevio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Fragment with two lists: a horizontal day picker and the matches for the chosen day. onAttach
 * runs before onCreateView in the fragment lifecycle, so securityManager is already set when the
 * first fetch starts.
 */
public class MatchFragmentActivity extends Fragment {

    private RecyclerView matchRecyclerView;
    private RecyclerView daysRecyclerView;
    private MatchAdapter matchAdapter;
    private DaysAdapter daysAdapter;
    /**
     * Given to MatchAdapter at construction; later content reaches the adapter through updateData
     * calls, not by editing this list.
     */
    private ArrayList<HashMap<String, String>> matchList = new ArrayList<>();
    /**
     * Day entries, each a map with title, date in yyyy-MM-dd form, display_date and is_selected as
     * the string "true" or "false"; DaysAdapter reads this same list, so any change needs
     * notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> daysList = new ArrayList<>();
    /**
     * API date of the highlighted day, empty until setupDaysList picks today; finished tasks
     * compare their date against it before redrawing.
     */
    private String currentSelectedDate = "";

    // متغيرات للحماية من VPN والأمان
    private NetworkSecurityManager securityManager;

    /**
     * Cache from API date to parsed matches. Only non-empty results are stored, and a later fetch
     * for the same date, live or not, replaces the entry.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> matchesByDate = new HashMap<>();

    /**
     * Period between live refreshes in milliseconds: 30000 ms is 30 seconds.
     */
    private static final long LIVE_UPDATE_INTERVAL = 30000;

    private Timer liveUpdateTimer;
    /**
     * Bound to the looper of the thread that calls startLiveUpdates, which is the main thread
     * because the call comes from onCreateView.
     */
    private Handler liveUpdateHandler;

    /**
     * One toast slot shared by loading and message toasts, so showing any toast cancels the
     * previous one, and hideLoadingToast cancels whichever toast is current.
     */
    private Toast loadingToast;

    /**
     * True only when the active network carries the VPN transport. A missing connectivity service,
     * no active network, missing capabilities, or any exception (for example a null activity after
     * detach) all give false.
     */
    private boolean isVpnActive() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm == null) return false;

            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
                return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // دالة مساعدة للحصول على حالة VPN من الأكتيفيتي الرئيسية
    private boolean shouldBlockNetworkRequest() {
        // A host BaseActivity's own policy takes precedence; other hosts fall back to the local
        // VPN check.
        if (getActivity() instanceof BaseActivity) {
            return ((BaseActivity) getActivity()).shouldBlockNetworkRequest();
        }
        return isVpnActive();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.match_fragment, container, false);

        // initializeViews must run before setupDaysList, which calls notifyDataSetChanged on the
        // daysAdapter created there.
        initializeViews(view);
        setupDaysList();

        // فحص الأمان قبل تحميل البيانات
        if (!shouldBlockNetworkRequest()) {
            // Uses currentSelectedDate, which setupDaysList has just set to today.
            fetchMatchesForCurrentDay();
            // Live updates start only when this first check passes; a blocked start creates no
            // timer, so no later refresh happens in this view.
            startLiveUpdates();
        } else {
            showCustomToast("الاتصال غير آمن");
        }

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Obtained here, before onCreateView, so getSecureOkHttpClient can fall back to it when
        // the host is not a BaseActivity.
        securityManager = NetworkSecurityManager.getInstance(context);
    }

    // دالة لفحص أمان الشبكة
    private boolean isNetworkAllowed() {
        if (securityManager == null) return false;

        if (getActivity() instanceof BaseActivity) {
            return ((BaseActivity) getActivity()).isNetworkAllowed();
        }

        return securityManager.canMakeNetworkRequest();
    }

    private void initializeViews(View view) {
        matchRecyclerView = view.findViewById(R.id.matchList);
        daysRecyclerView = view.findViewById(R.id.departmentRecyclerView);

        matchRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        matchAdapter = new MatchAdapter(matchList, getContext());
        matchRecyclerView.setAdapter(matchAdapter);

        daysRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        // Clicks are passed on by adapter position; onDaySelected checks the range itself.
        daysAdapter = new DaysAdapter(daysList, new DaysAdapter.OnDayClickListener() {
            @Override
            public void onDayClick(int position) {
                onDaySelected(position);
            }
        });
        daysRecyclerView.setAdapter(daysAdapter);
    }

    private void setupDaysList() {
        // Clearing first lets the list be rebuilt without duplicate days.
        daysList.clear();

        // Display format uses the Arabic locale; the API format below uses Locale.US so the query
        // string keeps ASCII digits.
        SimpleDateFormat arabicFormat = new SimpleDateFormat("EEE dd/MM", new Locale("ar", "SA"));
        SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // API dates are computed in the Riyadh time zone, so "today" changes at that zone's
        // midnight, not the device's.
        apiDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Riyadh"));

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Riyadh"));

        // The calendar starts one day back and moves forward one day per entry: yesterday, today,
        // then six more days, eight entries in all, with today at index 1.
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        HashMap<String, String> yesterdayMap = new HashMap<>();
        yesterdayMap.put("title", "أمس");
        yesterdayMap.put("date", apiDateFormat.format(calendar.getTime()));
        yesterdayMap.put("display_date", arabicFormat.format(calendar.getTime()));
        yesterdayMap.put("is_selected", "false");
        daysList.add(yesterdayMap);

        calendar.add(Calendar.DAY_OF_YEAR, 1);
        HashMap<String, String> todayMap = new HashMap<>();
        todayMap.put("title", "اليوم");
        todayMap.put("date", apiDateFormat.format(calendar.getTime()));
        todayMap.put("display_date", arabicFormat.format(calendar.getTime()));
        todayMap.put("is_selected", "true");
        daysList.add(todayMap);

        // Today starts as the selected day, matching its is_selected "true".
        currentSelectedDate = todayMap.get("date");

        // i = 1 is tomorrow and gets its own title; i = 2 to 6 are titled with their formatted
        // weekday and date.
        for (int i = 1; i < 7; i++) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);

            HashMap<String, String> dayMap = new HashMap<>();
            if (i == 1) {
                dayMap.put("title", "غداً");
            } else {
                dayMap.put("title", arabicFormat.format(calendar.getTime()));
            }
            dayMap.put("date", apiDateFormat.format(calendar.getTime()));
            dayMap.put("display_date", arabicFormat.format(calendar.getTime()));
            dayMap.put("is_selected", "false");

            daysList.add(dayMap);
        }

        daysAdapter.notifyDataSetChanged();
    }

    private void onDaySelected(int position) {
        // فحص الأمان
        if (shouldBlockNetworkRequest()) {
            showCustomToast("الاتصال غير آمن");
            return;
        }

        // Out-of-range positions are ignored with no toast and no change.
        if (position >= 0 && position < daysList.size()) {
            // Exactly one entry ends with is_selected "true".
            for (int i = 0; i < daysList.size(); i++) {
                daysList.get(i).put("is_selected", i == position ? "true" : "false");
            }

            String selectedDate = daysList.get(position).get("date");
            // Set before any fetch so that onPostExecute treats this date as the one on screen; if
            // the user switches days while a fetch runs, the older result is cached but not drawn.
            currentSelectedDate = selectedDate;

            daysAdapter.notifyDataSetChanged();

            // A cached day is shown at once with no network request.
            if (matchesByDate.containsKey(selectedDate)) {
                displayMatchesForDate(selectedDate);
            } else {
                fetchMatchesForDate(selectedDate);
            }

            // execute runs onPreExecute synchronously on this thread, so when a fetch starts, this
            // toast replaces the loading toast it has just shown.
            showCustomToast("عرض مباريات: " + daysList.get(position).get("title"));
        }
    }

    private void displayMatchesForDate(String date) {
        // null means there is no cache entry for the date, and an empty list is shown instead.
        ArrayList<HashMap<String, String>> matches = matchesByDate.get(date);
        if (matches != null) {
            matchAdapter.updateData(matches);
        } else {
            matchAdapter.updateData(new ArrayList<>());
        }

        // Checked after updateData so the count reflects the new list.
        if (matchAdapter.getItemCount() == 0) {
            showCustomToast("لا توجد مباريات في هذا التاريخ");
        }
    }

    private void fetchMatchesForCurrentDay() {
        if (shouldBlockNetworkRequest()) {
            showCustomToast("الاتصال غير آمن");
            return;
        }
        // isLive is false, so the loading toast and the result toasts are shown.
        new MatchScraperTask(currentSelectedDate, false).execute();
    }

    private void fetchMatchesForDate(String date) {
        if (shouldBlockNetworkRequest()) {
            showCustomToast("الاتصال غير آمن");
            return;
        }
        new MatchScraperTask(date, false).execute();
    }

    // AsyncTask لجلب البيانات من يلاكورة
    private class MatchScraperTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
        /**
         * Date this task fetches; compared with currentSelectedDate at the end because the user
         * may have switched days in the meantime.
         */
        private String targetDate;
        /**
         * True for timer refreshes: no loading toast, no count toast, and an empty or failed
         * result leaves the screen unchanged.
         */
        private boolean isLiveUpdate;

        public MatchScraperTask(String date, boolean isLive) {
            this.targetDate = date;
            this.isLiveUpdate = isLive;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // فحص الأمان في بداية المهمة
            if (shouldBlockNetworkRequest()) {
                // A task cancelled here goes to onCancelled instead of onPostExecute, so no toast
                // or list update follows.
                cancel(true);
                return;
            }
            if (!isLiveUpdate) {
                showLoadingToast("جاري تحميل المباريات...");
            }
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... voids) {
            // فحص الأمان في بداية doInBackground
            if (shouldBlockNetworkRequest()) {
                // A null result is reported by onPostExecute as a failed load.
                return null;
            }

            ArrayList<HashMap<String, String>> matches = new ArrayList<>();

            try {
                // targetDate is sent as the page's date query parameter in yyyy-MM-dd form.
                String yallaUrl = "https://www.yallakora.com/match-center?date=" + targetDate;

                // استخدام OkHttpClient الآمن
                OkHttpClient client = getSecureOkHttpClient();

                // Sends a desktop browser User-Agent header with the request.
                Request request = new Request.Builder()
                        .url(yallaUrl)
                        .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36")
                        .build();

                // A non-2xx status, or any exception including the IOException thrown by the
                // blocking interceptor below, gives null: a failed load, not an empty day.
                Response response = client.newCall(request).execute();

                if (response.isSuccessful()) {
                    // Reads the whole page into memory; the body is read only for a successful
                    // status.
                    String htmlContent = response.body().string();
                    // The page URL is passed as the base URI, but the extractors below still fix
                    // image src values themselves.
                    Document doc = Jsoup.parse(htmlContent, yallaUrl);

                    Log.d("Jsoup", "Successfully connected to Yallakora for date: " + targetDate);
                    // An empty list here means the page was parsed but contained no valid match
                    // rows.
                    matches = extractMatchesFromYallakora(doc, targetDate);
                    Log.d("Jsoup", "Found " + matches.size() + " matches for date: " + targetDate);
                } else {
                    matches = null;
                }

                response.close();

            } catch (Exception e) {
                Log.e("JsoupError", "Error fetching data from Yallakora for date " + targetDate + ": " + e.getMessage());
                e.printStackTrace();
                matches = null;
            }

            return matches;
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> matches) {
            super.onPostExecute(matches);

            // Hidden first so any message below starts from an empty toast slot.
            hideLoadingToast();

            // فحص الأمان قبل عرض البيانات
            if (shouldBlockNetworkRequest()) {
                // If blocked at this point, the results are discarded without being cached or
                // shown.
                return;
            }

            // Empty or failed results are never cached, so such a day is fetched again each time
            // it is selected. During live updates an empty or failed fetch leaves the current list
            // on screen.
            if (matches != null && !matches.isEmpty()) {
                matchesByDate.put(targetDate, matches);

                // Results for other dates are cached silently and appear only when that day is
                // selected.
                if (targetDate.equals(currentSelectedDate)) {
                    displayMatchesForDate(targetDate);
                }

                if (!isLiveUpdate) {
                    showCustomToast("تم تحميل " + matches.size() + " مباراة");
                }
            } else {
                // For a user-triggered fetch of the day on screen, a null result reads as a load
                // failure, an empty list as a day with no matches, and the list is cleared in both
                // cases.
                if (targetDate.equals(currentSelectedDate) && !isLiveUpdate) {
                    showCustomToast(matches == null ? "تعذر تحميل المباريات" : "لا توجد مباريات في هذا التاريخ");
                    matchAdapter.updateData(new ArrayList<>());
                }
            }
        }

        private OkHttpClient getSecureOkHttpClient() {
            // الحصول على OkHttpClient الآمن من الأكتيفيتي الرئيسية
            if (getActivity() instanceof BaseActivity) {
                // Client sources are tried in order: the host BaseActivity, then the security
                // manager from onAttach, then a plain client with a blocking interceptor.
                return ((BaseActivity) getActivity()).getSecureOkHttpClient();
            }

            // بديل في حالة عدم وجود BaseActivity
            if (securityManager != null) {
                return securityManager.createSecureOkHttpClient();
            }

            // fallback نهائي
            return new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        // Checks when each request is made, not when the client is built; the
                        // thrown IOException is caught in doInBackground and becomes a null
                        // result.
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

        /**
         * استخراج المباريات من يلاكورة
         */
        private ArrayList<HashMap<String, String>> extractMatchesFromYallakora(Document doc, String matchDate) {
            // Each .matchCard holds a league header and .liItem rows; every row is tagged with the
            // league name, league logo and the requested date. A failing row is logged and
            // skipped, and a failure outside the rows returns whatever was collected up to that
            // point.
            ArrayList<HashMap<String, String>> matches = new ArrayList<>();

            try {
                Elements matchCards = doc.select(".matchCard");

                for (Element card : matchCards) {
                    String leagueName = card.select(".tourTitle h2").text();
                    String leagueLogo = "";

                    Element leagueLogoElement = card.select(".tourTitle .imgCntnr img").first();
                    if (leagueLogoElement != null) {
                        leagueLogo = leagueLogoElement.attr("src");
                        // A league logo path starting with // gets the https scheme, and other
                        // relative paths get the site origin; .webp is then replaced with .png.
                        // Unlike fixImageUrl, no URL decoding or backslash handling is done here.
                        if (!leagueLogo.startsWith("http")) {
                            if (leagueLogo.startsWith("//")) {
                                leagueLogo = "https:" + leagueLogo;
                            } else {
                                leagueLogo = "https://www.yallakora.com" + leagueLogo;
                            }
                        }
                        if (leagueLogo.contains(".webp")) {
                            leagueLogo = leagueLogo.replace(".webp", ".png");
                        }
                    }

                    Elements matchItems = card.select(".liItem");

                    for (Element matchItem : matchItems) {
                        try {
                            // The map can be partial if parsing stopped midway; isValidMatch drops
                            // rows without both team names or a status.
                            HashMap<String, String> match = extractMatchFromYallakoraElement(matchItem);
                            match.put("league", leagueName);
                            match.put("league_logo", leagueLogo);
                            match.put("match_date", matchDate);

                            if (isValidMatch(match)) {
                                matches.add(match);
                            }
                        } catch (Exception e) {
                            Log.e("JsoupError", "Error parsing match: " + e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("JsoupError", "Error extracting matches from Yallakora: " + e.getMessage());
            }

            return matches;
        }

        /**
         * استخراج بيانات المباراة من عنصر يلاكورة
         */
        private HashMap<String, String> extractMatchFromYallakoraElement(Element matchElement) {
            // Keys are set only when their element is found, so a missing key means missing data;
            // the scores are the exception and default to "0". An exception midway returns the
            // keys set before it.
            HashMap<String, String> match = new HashMap<>();

            try {
                Elements teamElements = matchElement.select(".teams p");
                // Usual layout: the first two .teams p elements give the home and away names.
                if (teamElements.size() >= 2) {
                    String team1 = teamElements.get(0).text().trim();
                    String team2 = teamElements.get(1).text().trim();
                    match.put("team1", team1);
                    match.put("team2", team2);
                } else {
                    // Fallback for rows whose team blocks carry the teamA and teamB classes.
                    Elements teamAElements = matchElement.select(".teams.teamA p, .teams.teamB p");
                    if (teamAElements.size() >= 2) {
                        match.put("team1", teamAElements.get(0).text().trim());
                        match.put("team2", teamAElements.get(1).text().trim());
                    }
                }

                Elements teamImages = matchElement.select(".teams img");
                if (teamImages.size() >= 2) {
                    String logo1 = fixImageUrl(teamImages.get(0).attr("src"));
                    String logo2 = fixImageUrl(teamImages.get(1).attr("src"));
                    match.put("logo1", logo1);
                    match.put("logo2", logo2);
                } else if (teamImages.size() == 1) {
                    String singleLogo = fixImageUrl(teamImages.get(0).attr("src"));
                    match.put("logo1", singleLogo);
                    match.put("logo2", singleLogo);
                }

                Element timeElement = matchElement.select(".MResult .time").first();
                if (timeElement != null) {
                    String time = timeElement.text().trim();

                    try {
                        // Only H:MM or HH:MM text is shifted; any other text is stored as shown.
                        if (time.matches("\\d{1,2}:\\d{2}")) {
                            String[] parts = time.split(":");
                            int hours = Integer.parseInt(parts[0]);
                            int minutes = Integer.parseInt(parts[1]);

                            // Adds one hour and wraps at midnight: 21:30 becomes 22:30 and 23:15
                            // becomes 00:15, with no change to match_date when it wraps.
                            hours = (hours + 1) % 24;

                            String adjustedTime = String.format(Locale.getDefault(), "%02d:%02d", hours, minutes);
                            match.put("time", adjustedTime);
                        } else {
                            match.put("time", time);
                        }
                    } catch (Exception e) {
                        match.put("time", time);
                    }
                }

                Element statusElement = matchElement.select(".matchStatus span").first();
                if (statusElement != null) {
                    String status = statusElement.text().trim();
                    match.put("status", status);

                    if (status.contains("مباشر") || status.contains("الشوط")) {
                        match.put("status_text", "مباشر");
                        if (status.contains("'")) {
                            // Keeps the first run of digits followed by an apostrophe, so a status
                            // ending in 67' gives 67'; if no digits come before the apostrophe,
                            // the regex does not match and the whole status text is kept.
                            String minute = status.replaceAll(".*?(\\d+').*", "$1");
                            match.put("live_time", minute);
                        } else if (status.contains("الشوط الأول")) {
                            match.put("live_time", "الشوط الأول");
                        } else if (status.contains("الشوط الثاني")) {
                            match.put("live_time", "الشوط الثاني");
                        }
                    } else if (status.equals("لم تبدأ")) {
                        match.put("status_text", "قادم");
                    } else {
                        match.put("status_text", "منتهي");
                    }
                }

                Elements scoreElements = matchElement.select(".MResult .score");
                if (scoreElements.size() >= 2) {
                    String score1 = scoreElements.get(0).text().trim();
                    String score2 = scoreElements.get(1).text().trim();
                    // A dash or blank score is treated as not played and stored as 0-0, the same
                    // as when the score elements are missing.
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

                Element channelElement = matchElement.select(".channel").first();
                if (channelElement != null) {
                    match.put("channel", channelElement.text().trim());
                    // The channel text is stored under two keys, channel and broadcasting_channel.
                    match.put("broadcasting_channel", channelElement.text().trim());
                }

                Element commentatorsElement = matchElement.select(".commentators").first();
                if (commentatorsElement != null) {
                    match.put("commentators_name", commentatorsElement.text().trim());
                }

            } catch (Exception e) {
                Log.e("ExtractError", "Error extracting match element from Yallakora: " + e.getMessage());
                e.printStackTrace();
            }

            return match;
        }

        /**
         * تصحيح روابط الصور
         */
        private String fixImageUrl(String url) {
            // null, empty or the literal text "null" give an empty string rather than a built URL.
            if (url == null || url.isEmpty() || url.equals("null")) {
                return "";
            }

            try {
                // Decoding turns percent escapes back into characters and also turns '+' into a
                // space; a malformed escape throws, is caught, and leaves the URL undecoded.
                url = URLDecoder.decode(url, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Backslashes become slashes before the prefix checks, so a value such as \img\a.webp
            // is handled as the site-relative path /img/a.webp.
            String fixedUrl = url.replace('\\', '/');

            // A protocol-relative URL gets https:, a root-relative path gets the site origin, and
            // a bare relative path gets the origin plus a slash; http(s) and data: URLs pass
            // through unchanged.
            if (fixedUrl.startsWith("//")) {
                fixedUrl = "https:" + fixedUrl;
            } else if (fixedUrl.startsWith("/")) {
                fixedUrl = "https://www.yallakora.com" + fixedUrl;
            } else if (!fixedUrl.startsWith("http") && !fixedUrl.startsWith("data:")) {
                fixedUrl = "https://www.yallakora.com/" + fixedUrl;
            }

            // Every occurrence of .webp in the string is rewritten, not only a trailing extension.
            if (fixedUrl.contains(".webp")) {
                fixedUrl = fixedUrl.replace(".webp", ".png");
            }

            Log.d("ImageFix", "Fixed URL: " + fixedUrl);
            return fixedUrl;
        }

        /**
         * التحقق من صحة بيانات المباراة
         */
        private boolean isValidMatch(HashMap<String, String> match) {
            // The status key must exist but may hold empty text; a row without a .matchStatus span
            // is dropped.
            boolean hasTeam1 = match.containsKey("team1") && !match.get("team1").isEmpty();
            boolean hasTeam2 = match.containsKey("team2") && !match.get("team2").isEmpty();
            boolean hasStatus = match.containsKey("status");

            return hasTeam1 && hasTeam2 && hasStatus;
        }
    }

    private void startLiveUpdates() {
        // فحص الأمان قبل بدء التحديثات
        if (shouldBlockNetworkRequest()) return;

        liveUpdateHandler = new Handler();
        liveUpdateTimer = new Timer();

        // With a delay of 0 the first tick fires immediately, alongside the initial fetch from
        // onCreateView, and later ticks follow every LIVE_UPDATE_INTERVAL ms, each measured from
        // when the previous tick actually ran.
        liveUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // فحص الأمان في كل دورة
                if (shouldBlockNetworkRequest()) return;

                // TimerTask runs on the Timer's own thread. The work is posted to the main looper
                // because starting an AsyncTask and touching the adapters must happen on the main
                // thread, through the handler that onDestroyView clears.
                liveUpdateHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateLiveMatches();
                    }
                });
            }
        }, 0, LIVE_UPDATE_INTERVAL);
    }

    /**
     * Each refresh targets whichever day is selected when the tick runs, with isLive set to true.
     */
    private void updateLiveMatches() {
        // فحص الأمان قبل التحديث
        if (shouldBlockNetworkRequest()) return;

        if (hasLiveMatches()) {
            // execute uses AsyncTask's default serial executor, so a slow fetch delays any tasks
            // queued behind it, including user-triggered ones.
            new MatchScraperTask(currentSelectedDate, true).execute();
        }
    }

    private boolean hasLiveMatches() {
        return true;
    }

    /**
     * Replaces any current toast with a short centered message inflated from the custom toast
     * layout.
     */
    private void showCustomToast(String message) {
        // A task may finish after the fragment is detached, when it has no inflater.
        if (!isAdded()) return;
        if (loadingToast != null) {
            loadingToast.cancel();
        }

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast, null);

        TextView text = layout.findViewById(R.id.error);
        text.setText(message);

        loadingToast = new Toast(getContext());
        loadingToast.setGravity(Gravity.CENTER, 0, 0);
        loadingToast.setDuration(Toast.LENGTH_SHORT);
        loadingToast.setView(layout);
        loadingToast.show();
    }

    /**
     * Built the same way as showCustomToast but with LENGTH_LONG; onPreExecute calls it on the
     * main thread when a user-triggered fetch starts.
     */
    private void showLoadingToast(String message) {
        if (loadingToast != null) {
            loadingToast.cancel();
        }

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast, null);

        TextView text = layout.findViewById(R.id.error);
        text.setText(message);

        loadingToast = new Toast(getContext());
        loadingToast.setGravity(Gravity.CENTER, 0, 0);
        loadingToast.setDuration(Toast.LENGTH_LONG);
        loadingToast.setView(layout);
        loadingToast.show();
    }

    /**
     * Cancels whatever toast is in the slot, including a message toast.
     */
    private void hideLoadingToast() {
        if (loadingToast != null) {
            loadingToast.cancel();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer is cancelled first so no new ticks are posted; pending posts are then removed
        // so updateLiveMatches does not run after the view is gone. Tasks already running still
        // reach onPostExecute.
        if (liveUpdateTimer != null) {
            liveUpdateTimer.cancel();
        }
        if (liveUpdateHandler != null) {
            liveUpdateHandler.removeCallbacksAndMessages(null);
        }
        hideLoadingToast();
    }
}
