/*
 * Shows a scrolling list of sports news scraped from web pages, with pull-to-refresh and paging as
 * the user scrolls. Each load runs on its own one-off background thread. It fetches HTML with
 * OkHttp, picks out cards or links with jsoup, turns them into NewsItem objects and drops invalid
 * or repeated ones. It then switches to the UI thread to change the list and notify the adapter.
 * The activity and NewsAdapter share one ArrayList, and the isLoading flag, the page counter and
 * the set of shown links keep loads from overlapping and items from appearing twice; the inherited
 * isNetworkAllowed and shouldBlockNetworkRequest checks are repeated before each network step and
 * again when results come back to the UI thread.
 */
package com.pridevio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Activity that owns the news list; both loaders and the adapter call the inherited gate checks
 * before touching the network.
 */
public class NewsActivity extends BaseActivity {

    private RecyclerView newsList;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Backing list shared by reference with the adapter; it is changed only on the UI thread, and
     * each change is followed by a matching notify call so the RecyclerView stays in step.
     */
    private ArrayList<NewsItem> newsItems = new ArrayList<>();
    private NewsAdapter adapter;
    /**
     * Kept so hideLoadingToast and refreshAllNews can cancel the loading toast; it is replaced
     * each time showLoadingToast builds a new one.
     */
    private Toast loadingToast;
    /**
     * True while a first-page fetch or a load-more is in flight. It is set on the UI thread before
     * work starts and cleared on the UI thread on each exit path, so the scroll listener, refresh
     * and both loaders skip while it is set.
     */
    private boolean isLoading = false;
    
    /**
     * Prefix for the paged news listing and for relative card links; it is also sent as the
     * Referer header.
     */
    private String baseUrl = "https://www.btolat.com";
    /**
     * Links of items already in the list. filterNewNews seeds its seen set from this so a later
     * batch cannot add them again; links are added on the UI thread after insertion, and
     * refreshAllNews empties the set.
     */
    private Set<String> loadedNewsUrls = new HashSet<>();
    /**
     * Page of the primary listing to request. fetchNewsFromMultipleSources uses it as it is, while
     * loadMoreNews increments it first and rolls it back when the load fails.
     */
    private int currentPage = 1;
    /**
     * Fallback pages tried in this order; the loop stops once 15 items are gathered, so later
     * entries are reached only when earlier ones give few items.
     */
    private String[] globalNewsSources = {
        "https://www.goal.com/ar/",
        "https://www.espn.com/soccer/",
        "https://www.skysports.com/football/news",
        "https://www.skysports.com/football/",
        "https://www.foxsports.com/soccer"
    };
    
    /**
     * Leaves at once when the inherited network checks fail, before any layout is set. Otherwise
     * it lays out behind the status and navigation bars and makes both bars transparent (colour 0
     * is fully transparent ARGB). It then inflates the layout and runs initialize before
     * initializeLogic, because the first load needs the adapter and refresh layout that initialize
     * sets up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isNetworkAllowed() || shouldBlockNetworkRequest()) {
            finish();
            return;
        }
        
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(0);
        getWindow().setNavigationBarColor(0);
        
        setContentView(R.layout.news);
        initialize();
        initializeLogic();
    }
    
    /**
     * Looks up the views and wires refresh and list behaviour; it must run after setContentView,
     * or findViewById finds none of these views.
     */
    private void initialize() {
        newsList = findViewById(R.id.newsList);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.TRANSPARENT);
        newsList.setBackgroundColor(AppTheme.DARK_BG);
        
        setupSwipeRefresh();
        setupRecyclerView();
    }
    
    /**
     * Sets three spinner colours and a refresh handler; when the network checks fail, the handler
     * stops the spinner at once instead of starting a load.
     */
    private void setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(
            Color.parseColor("#FF9800"),
            Color.parseColor("#4CAF50"),
            Color.parseColor("#2196F3")
        );
        
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isNetworkAllowed() || shouldBlockNetworkRequest()) {
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
                refreshAllNews();
            }
        });
    }
    
    /**
     * Builds the adapter over the shared newsItems list, a vertical linear layout, an 8-pixel gap
     * on every side of each row, and the scroll listener that pages in more items.
     */
    private void setupRecyclerView() {
        adapter = new NewsAdapter(newsItems, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        newsList.setLayoutManager(layoutManager);
        newsList.setAdapter(adapter);
        
        newsList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.top = 8;
                outRect.bottom = 8;
                outRect.left = 8;
                outRect.right = 8;
            }
        });
        
        newsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                
                // Loads the next page when the last row is on screen. Example: first visible row
                // 8, 3 rows visible and 11 in total gives 11 >= 11, and since there are at least
                // 10 rows it calls loadMoreNews. The firstVisibleItem >= 0 test skips the case
                // where no position is found, and the 10-row floor keeps a short list or a lone
                // message row from starting paging.
                if (!isLoading && !shouldBlockNetworkRequest()) {
                    if (visibleItemCount + firstVisibleItem >= totalItemCount) {
                        if (firstVisibleItem >= 0 && totalItemCount >= 10) {
                            loadMoreNews();
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Runs the first load: it shows an error toast and stops when the request gate blocks, and
     * otherwise shows the loading toast and starts fetching.
     */
    private void initializeLogic() {
        if (shouldBlockNetworkRequest()) {
            showErrorToast("الاتصال غير آمن");
            return;
        }
        showLoadingToast();
        fetchNewsFromMultipleSources();
    }

    
    /**
     * Skips the toast when the network checks fail. It first stops the pull-to-refresh spinner so
     * only one loading indicator shows, then builds a custom toast with a looping animation and
     * stores it in loadingToast so it can be cancelled later.
     */
    private void showLoadingToast() {
        if (!isNetworkAllowed() || shouldBlockNetworkRequest()) {
            return;
        }
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        
        View view = getLayoutInflater().inflate(R.layout.toast, null);
        LottieAnimationView lottie = view.findViewById(R.id.lottie);
        lottie.setAnimation(R.raw.loading);
        lottie.playAnimation();
        lottie.loop(true);
        TextView error = view.findViewById(R.id.error);
        error.setText("جاري تحميل الأخبار...");
        error.setTextColor(Color.WHITE);
        loadingToast = new Toast(getApplicationContext());
        loadingToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
        loadingToast.setDuration(Toast.LENGTH_LONG);
        loadingToast.setView(view);
        loadingToast.show();
    }
    
    /**
     * Ends both loading indicators and may be called when neither is showing; the null check
     * covers the case where showLoadingToast returned early and never set loadingToast.
     */
    private void hideLoadingToast() {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        
        if (loadingToast != null) {
            loadingToast.cancel();
        }
    }
    
    /**
     * Loads the first page of the primary site plus fallbacks and puts the new items at the top of
     * the list. It returns at once while a load is running and sets isLoading on the calling UI
     * thread before the worker starts, so a second call made in the meantime is refused; every
     * path of the worker posts back a runnable that clears the flag.
     */
    private void fetchNewsFromMultipleSources() {
        if (!isNetworkAllowed() || shouldBlockNetworkRequest() || isLoading) {
            return;
        }
        isLoading = true;
        
        // A fresh single-thread executor for each load; calling shutdown after execute lets the
        // queued task finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked again on the worker because the gate may have changed since the call;
                // the flag and indicators are reset on the UI thread because UI code shares them.
                if (!isNetworkAllowed() || shouldBlockNetworkRequest()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isLoading = false;
                            hideLoadingToast();
                        }
                    });
                    return;
                }
                try {
                    ArrayList<NewsItem> allNews = new ArrayList<>();
                    
                    // If this throws, the global sources are not tried and control goes to the
                    // outer catch, which reports the error.
                    ArrayList<NewsItem> btolatNews = scrapeBtolatNews(currentPage);
                    if (!btolatNews.isEmpty()) {
                        allNews.addAll(btolatNews);
                    }
                    
                    // Fall back to the global sources when the primary site yields too little
                    if (allNews.size() < 5 && !shouldBlockNetworkRequest()) {
                        for (String source : globalNewsSources) {
                            try {
                                ArrayList<NewsItem> globalNews = scrapeGlobalNews(source);
                                if (!globalNews.isEmpty()) {
                                    allNews.addAll(globalNews);
                                    // Example: the primary site gives 3 items (fewer than 5), the
                                    // first source adds 10 for 13, and the next adds 10 for 23,
                                    // which reaches 15 and stops the loop; each source adds up to
                                    // 10, so the total can go past 15.
                                    if (allNews.size() >= 15) {
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                continue;
                            }
                        }
                    }
                    
                    // Drops items whose link is null, has already been shown or repeats within
                    // this batch.
                    ArrayList<NewsItem> filteredNews = filterNewNews(allNews);
                    
                    // Results are applied on the UI thread because newsItems, the adapter and
                    // loadedNewsUrls are also used by UI code.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isNetworkAllowed() || shouldBlockNetworkRequest()) {
                                isLoading = false;
                                hideLoadingToast();
                                return;
                            }
                            if (!filteredNews.isEmpty()) {
                                // New items go in at position 0, so the newest batch sits above
                                // what was already there; notifyItemRangeInserted must match the
                                // index and count of this insert.
                                newsItems.addAll(0, filteredNews);
                                adapter.notifyItemRangeInserted(0, filteredNews.size());
                                
                                // Links are recorded only after insertion, so a batch dropped by
                                // the gate check above leaves them unrecorded and a later load can
                                // still take them.
                                for (NewsItem news : filteredNews) {
                                    if (news.getLink() != null) {
                                        loadedNewsUrls.add(news.getLink());
                                    }
                                }
                            }
                            
                            // Runs after insertion, so the message row appears only when both the
                            // list and this batch are empty.
                            if (newsItems.isEmpty()) {
                                addNoNewsMessage();
                            }
                            hideLoadingToast();
                            if (!filteredNews.isEmpty()) {
                                showSuccessToast("تم تحميل " + filteredNews.size() + " خبر جديد");
                            }
                            isLoading = false;
                        }
                    });
                    
                } catch (Exception e) {
                    // Error path: it toasts the failure and adds an error row only when nothing is
                    // shown yet, so a failed load leaves items already in the list in place.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingToast();
                            showErrorToast("خطأ في تحميل الأخبار");
                            if (newsItems.isEmpty()) {
                                addErrorMessage();
                            }
                            isLoading = false;
                        }
                    });
                }
            }
        });
        
        executor.shutdown();
    }
    
    /**
     * Short green toast with the success animation; each call makes a new toast that is not
     * stored, so it cannot be cancelled early.
     */
    private void showSuccessToast(String message) {
        View view = getLayoutInflater().inflate(R.layout.toast, null);
        LottieAnimationView lottie = view.findViewById(R.id.lottie);
        lottie.setAnimation(R.raw.success);
        lottie.playAnimation();
        TextView error = view.findViewById(R.id.error);
        error.setText(message);
        error.setTextColor(Color.GREEN);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }
    
    /**
     * Long red toast with the error animation, built the same way as the success toast.
     */
    private void showErrorToast(String message) {
        View view = getLayoutInflater().inflate(R.layout.toast, null);
        LottieAnimationView lottie = view.findViewById(R.id.lottie);
        lottie.setAnimation(R.raw.error);
        lottie.playAnimation();
        TextView error = view.findViewById(R.id.error);
        error.setText(message);
        error.setTextColor(Color.RED);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();
    }
    
    /**
     * Fetches one page of the primary listing and returns its parsed items. It returns an empty
     * list when the gate checks fail or the response is unsuccessful, and throws IOException when
     * no network is connected or the call fails; the callers turn that into their error paths.
     */
    private ArrayList<NewsItem> scrapeBtolatNews(int page) throws IOException {
        ArrayList<NewsItem> news = new ArrayList<>();
        
        if (!isNetworkAllowed() || shouldBlockNetworkRequest()) {
            return news;
        }
        
        try {
            // Example: page 2 requests baseUrl + "/news?p=2".
            String url = baseUrl + "/news?p=" + page;
            
            // Passed on by the catch just below, so the caller's error path runs.
            if (!isNetworkAvailable()) {
                throw new IOException("لا يوجد اتصال بالإنترنت");
            }

            OkHttpClient client = getSecureOkHttpClient();
            
            // Sends browser-style User-Agent, Accept and Arabic-first Accept-Language headers,
            // plus the site root as Referer.
            Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                .addHeader("Accept-Language", "ar,en-US;q=0.7,en;q=0.3")
                .addHeader("Connection", "keep-alive")
                .addHeader("Referer", baseUrl)
                .build();
            
            Response response = client.newCall(request).execute();
            
            if (response.isSuccessful()) {
                String html = response.body().string();
                // Passing url as the base URI lets jsoup resolve relative links in the page.
                Document doc = Jsoup.parse(html, url);
                
                news = extractNewsFromBtolatStructure(doc);
                
            }
            // Closed after the body is read, on both the successful and the unsuccessful branch.
            response.close();
            
        } catch (Exception e) {
            // The stack trace is printed and the same exception is rethrown, so the caller still
            // receives the IOException.
            e.printStackTrace();
            throw e;
        }
        
        return news;
    }
    
    /**
     * Maps each element with both the card and xrow classes to a NewsItem, skips cards that throw
     * or fail isValidNewsItem, then removes repeats by link and by normalised title.
     */
    private ArrayList<NewsItem> extractNewsFromBtolatStructure(Document doc) {
        ArrayList<NewsItem> newsItems = new ArrayList<>();
        
        Elements newsCards = doc.select(".card.xrow");
        
        for (Element card : newsCards) {
            try {
                NewsItem item = extractNewsItemFromBtolat(card);
                if (isValidNewsItem(item)) {
                    newsItems.add(item);
                }
            } catch (Exception e) {
                continue;
            }
        }
        
        return filterDuplicates(newsItems);
    }
    
    /**
     * Fills an item from one card; any field whose element is missing stays null or takes a
     * default. An exception midway is printed and the partly filled item is returned, and
     * isValidNewsItem then rejects it if the title or link is still null.
     */
    private NewsItem extractNewsItemFromBtolat(Element card) {
        NewsItem item = new NewsItem();
        
        try {
            Element linkElement = card.selectFirst("a[href]");
            if (linkElement != null) {
                String link = linkElement.attr("href");
                // Relative hrefs are joined to baseUrl, so "/news/1" becomes baseUrl + "/news/1".
                if (!link.startsWith("http")) {
                    link = baseUrl + link;
                }
                item.setLink(link);
                
                // The title comes only from an h3 inside the link; a card without one keeps a null
                // title and is dropped by validation.
                Element titleElement = linkElement.selectFirst("h3");
                if (titleElement != null) {
                    item.setTitle(titleElement.text().trim());
                }
            }
            
            Element imgElement = card.selectFirst("img[data-src]");
            
            if (imgElement != null) {
                String imgUrl = imgElement.attr("data-src");
                
                if (!imgUrl.startsWith("http")) {
                    imgUrl = "https:" + imgUrl;
                }
                item.setImageUrl(imgUrl);
            }
            
            Element categoryElement = card.selectFirst("a.category");
            if (categoryElement != null) {
                item.setCategory(categoryElement.text().trim());
            } else {
                item.setCategory("رياضة");
            }
            
            // Date text is kept as the site shows it; without it, today's date in yyyy-MM-dd form
            // is used instead.
            Element dateElement = card.selectFirst(".newsFooter .time");
            if (dateElement != null) {
                item.setDate(dateElement.text().trim());
            } else {
                item.setDate(getCurrentDate());
            }
            
            // Content is the title cut to 80 characters, with an ellipsis added when it is longer.
            if (item.getTitle() != null) {
                item.setContent(truncateContent(item.getTitle(), 80));
            }
            
            item.setSource("بطولات");
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return item;
    }
    
    /**
     * Scrapes one fallback page with a broad selector and returns up to 10 valid items. Any
     * exception, a missing connection or a failed response returns whatever was gathered so far,
     * without raising an error.
     */
    private ArrayList<NewsItem> scrapeGlobalNews(String source) {
        ArrayList<NewsItem> news = new ArrayList<>();
        
        if (!isNetworkAllowed() || shouldBlockNetworkRequest()) {
            return news;
        }
        
        try {
            if (!isNetworkAvailable()) {
                return news;
            }
            
            OkHttpClient client = getSecureOkHttpClient();
            
            Request request = new Request.Builder()
                .url(source)
                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .build();
            
            Response response = client.newCall(request).execute();
            
            if (response.isSuccessful()) {
                String html = response.body().string();
                Document doc = Jsoup.parse(html, source);
                
                // Matches links whose href contains news or article and elements whose class
                // mentions news; a match that is not a link has no href, so its link becomes null
                // and validation drops it.
                Elements newsElements = doc.select("a[href*='news'], a[href*='article'], .news-item, .article, [class*='news']");
                
                for (Element element : newsElements) {
                    try {
                        NewsItem item = extractNewsFromGlobalElement(element, source);
                        if (isValidNewsItem(item)) {
                            news.add(item);
                            // Caps each source at 10 items.
                            if (news.size() >= 10) break;
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
            response.close();
            
        } catch (Exception e) {
            // Silent error handling
        }
        
        return news;
    }
    
    /**
     * Builds an item from one matched element, resolving its link and image path against the
     * source page through processUrl.
     */
    private NewsItem extractNewsFromGlobalElement(Element element, String source) {
        NewsItem item = new NewsItem();
        
        item.setLink(processUrl(element.attr("href"), source));
        
        String title = element.text().trim();
        // When the element has no text, as with image-only links, the alt text of its first img
        // with an alt serves as the title.
        if (title.isEmpty()) {
            Element img = element.selectFirst("img[alt]");
            if (img != null) {
                title = img.attr("alt").trim();
            }
        }
        item.setTitle(title);
        
        Element imgElement = element.selectFirst("img[src]");
        if (imgElement != null) {
            item.setImageUrl(processUrl(imgElement.attr("src"), source));
        }
        
        // Content is the title cut to 60 characters; the date and category are fixed defaults
        // because these pages are not parsed for them.
        item.setContent(truncateContent(title, 60));
        item.setDate(getCurrentDate());
        item.setCategory("رياضة");
        item.setSource(getSourceName(source));
        
        return item;
    }
    
    /**
     * Works on a copy of loadedNewsUrls, which leaves the shared set unchanged; this runs on the
     * worker, and the UI thread records links only after insertion. Example: with loadedNewsUrls
     * {A}, links [A, B, B, C] give [B, C].
     */
    private ArrayList<NewsItem> filterNewNews(ArrayList<NewsItem> newNews) {
        ArrayList<NewsItem> uniqueNews = new ArrayList<>();
        Set<String> seenUrls = new HashSet<>(loadedNewsUrls);
        
        for (NewsItem item : newNews) {
            if (item.getLink() != null && seenUrls.add(item.getLink())) {
                uniqueNews.add(item);
            }
        }
        
        return uniqueNews;
    }
    
    /**
     * Keeps the first item for each link and for each normalised title, and drops items with a
     * null link or title. Example: cards titled "Goal!" and "goal" both normalise to "goal", so
     * only the first stays even if their links differ.
     */
    private ArrayList<NewsItem> filterDuplicates(ArrayList<NewsItem> newsList) {
        ArrayList<NewsItem> uniqueList = new ArrayList<>();
        Set<String> addedUrls = new HashSet<>();
        Set<String> addedTitles = new HashSet<>();

        for (NewsItem item : newsList) {
            if (item.getLink() != null && item.getTitle() != null) {
                String url = item.getLink();
                String cleanTitle = normalizeTitle(item.getTitle());
                
                if (!addedUrls.contains(url) && !addedTitles.contains(cleanTitle)) {
                    addedUrls.add(url);
                    addedTitles.add(cleanTitle);
                    uniqueList.add(item);
                }
            }
        }
        
        return uniqueList;
    }
    
    /**
     * Lowercases, removes every character that is not an Arabic-block letter, ASCII letter, digit
     * or whitespace, then collapses runs of whitespace and trims. For example, "Big  Win!" becomes
     * "big win".
     */
    private String normalizeTitle(String title) {
        return title.toLowerCase()
            .replaceAll("[^\\p{InArabic}a-zA-Z0-9\\s]", "")
            .replaceAll("\\s+", " ")
            .trim();
    }
    
    /**
     * Rejects items with a null title or link, titles that contain any listed word, titles of 10
     * characters or fewer, and two fixed placeholder titles. Matching is by substring on the
     * lowercased title, so "Final stage preview" fails because it contains "tag".
     */
    private boolean isValidNewsItem(NewsItem item) {
        if (item.getTitle() == null || item.getLink() == null) {
            return false;
        }
        
        String title = item.getTitle().toLowerCase();
        String[] invalidWords = {
            "category", "tag", "page", "author", "archive",
            "رياضات أخرى", "منوعات", "تسلية", "فن", "سياسة"
        };
        
        for (String invalid : invalidWords) {
            if (title.contains(invalid)) {
                return false;
            }
        }
        
        // Length is counted on the untrimmed title, so "Big win", with 7 characters, is rejected.
        return item.getTitle().length() > 10 && 
               !item.getTitle().equals("خبر رياضي") &&
               !item.getTitle().equals("عنوان غير متوفر");
    }
    
    /**
     * Reports whether an active network is connected; any exception while asking counts as
     * offline.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Returns null for a null or empty link. Root-relative links are joined to the source's
     * origin, other relative links to the full source URL. With source S, "/a" becomes S's scheme
     * and host + "/a" and "a" becomes S + "/a". Links starting with "http" are returned unchanged.
     */
    private String processUrl(String link, String source) {
        if (link == null || link.isEmpty()) return null;
        
        // Protocol-relative links are tested before the root-relative case because they also start
        // with "/"; they get the https: prefix instead of going to URI.resolve.
        if (link.startsWith("//")) {
            return "https:" + link;
        } else if (link.startsWith("/")) {
            // URI.create throws IllegalArgumentException on a malformed source; the per-element
            // catch in the caller's loop then skips that element.
            return URI.create(source).resolve(link).toString();
        } else if (!link.startsWith("http")) {
            return source + "/" + link;
        }
        
        return link;
    }
    
    /**
     * Example: a 100-character text with maxLength 80 returns its first 80 characters plus "...",
     * 83 characters in all; null gives an empty string.
     */
    private String truncateContent(String content, int maxLength) {
        if (content == null) return "";
        if (content.length() <= maxLength) return content;
        return content.substring(0, maxLength) + "...";
    }
    
    /**
     * Makes a new formatter on each call, because SimpleDateFormat holds mutable state and this
     * method runs on worker threads.
     */
    private String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return sdf.format(new Date());
    }
    
    /**
     * Maps a source URL to a display name by the first matching host substring, checked in the
     * order listed; any other URL gets a generic label.
     */
    private String getSourceName(String url) {
        if (url.contains("goal.com")) return "Goal";
        if (url.contains("espn.com")) return "ESPN";
        if (url.contains("skysports.com")) return "Sky Sports";
        if (url.contains("eurosport.com")) return "Eurosport";
        if (url.contains("foxsports.com")) return "Fox Sports";
        return "مصدر عالمي";
    }
    
    /**
     * Starts over: it clears the shown links, the page counter and the list, tells the adapter,
     * cancels the loading toast and reloads page 1. The refresh spinner is the only indicator
     * until hideLoadingToast stops it.
     */
    private void refreshAllNews() {
        // A refresh during a running load would empty the list that load fills, so it waits.
        if (!isNetworkAllowed() || shouldBlockNetworkRequest() || isLoading) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        swipeRefreshLayout.setRefreshing(true);
        
        // loadedNewsUrls must be cleared along with the list, or filterNewNews would drop every
        // item of page 1 as already shown.
        loadedNewsUrls.clear();
        currentPage = 1;
        newsItems.clear();
        adapter.notifyDataSetChanged();
        
        if (loadingToast != null) {
            loadingToast.cancel();
        }
        
        fetchNewsFromMultipleSources();
    }
    
    /**
     * Appends the next page of the primary site to the end of the list; the global sources are not
     * used here. The page number is raised on the UI thread before the worker starts and lowered
     * again if the gate blocks or the load throws, so a failed page is requested again on the next
     * scroll.
     */
    private void loadMoreNews() {
        if (!isNetworkAllowed() || shouldBlockNetworkRequest()) return;
        if (isLoading) return;
        isLoading = true;
        currentPage++;
        
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!isNetworkAllowed() || shouldBlockNetworkRequest()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            currentPage--;
                            isLoading = false;
                        }
                    });
                    return;
                }
                try {
                    // The worker reads currentPage after the increment above, so after page 1 has
                    // been shown this requests page 2.
                    ArrayList<NewsItem> moreNews = scrapeBtolatNews(currentPage);
                    ArrayList<NewsItem> filteredNews = filterNewNews(moreNews);
                    
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isNetworkAllowed() || shouldBlockNetworkRequest()) {
                                isLoading = false;
                                return;
                            }
                            if (!filteredNews.isEmpty()) {
                                // New items are appended after the current last row, so the insert
                                // notification starts at the old size.
                                int startPosition = newsItems.size();
                                newsItems.addAll(filteredNews);
                                adapter.notifyItemRangeInserted(startPosition, filteredNews.size());
                                
                                for (NewsItem news : filteredNews) {
                                    if (news.getLink() != null) {
                                        loadedNewsUrls.add(news.getLink());
                                    }
                                }
                                
                                showSuccessToast("تم تحميل " + filteredNews.size() + " خبر إضافي");
                            }
                            isLoading = false;
                        }
                    });
                    
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            currentPage--;
                            showErrorToast("فشل في تحميل المزيد من الأخبار");
                            isLoading = false;
                        }
                    });
                }
            }
        });
        
        executor.shutdown();
    }
    
    /**
     * Adds a placeholder row with no link and no image; the null link keeps it out of
     * loadedNewsUrls, and notifyDataSetChanged redraws the whole list. Tapping it still opens the
     * detail screen, with null link and image extras.
     */
    private void addNoNewsMessage() {
        NewsItem item = new NewsItem();
        item.setTitle("لا توجد أخبار متاحة");
        item.setContent("لم نتمكن من العثور على أخبار في الوقت الحالي. حاول التحديث لاحقاً.");
        item.setCategory("معلومة");
        item.setDate(getCurrentDate());
        item.setSource("النظام");
        
        newsItems.add(item);
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Same as the no-news row but with failure text; it is added only when the list is still empty
     * after a failed first-page load.
     */
    private void addErrorMessage() {
        NewsItem item = new NewsItem();
        item.setTitle("فشل في تحميل الأخبار");
        item.setContent("تعذر الاتصال بالخوادم. تأكد من اتصالك بالإنترنت وحاول مرة أخرى.");
        item.setCategory("خطأ");
        item.setDate(getCurrentDate());
        item.setSource("النظام");
        
        newsItems.add(item);
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Plain mutable holder for one list row. The link serves as identity for de-duplication, and
     * any field may be null, which the adapter replaces with fallback text when binding.
     */
    public static class NewsItem {
        private String title;
        private String content;
        private String imageUrl;
        private String category;
        private String date;
        private String source;
        private String link;
        
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        
        public String getContent() { return content; }
        public void setContent(String content) { this.content = content; }
        
        public String getImageUrl() { return imageUrl; }
        public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
        
        public String getCategory() { return category; }
        public void setCategory(String category) { this.category = category; }
        
        public String getDate() { return date; }
        public void setDate(String date) { this.date = date; }
        
        public String getSource() { return source; }
        public void setSource(String source) { this.source = source; }
        
        public String getLink() { return link; }
        public void setLink(String link) { this.link = link; }
    }
    
    /**
     * Binds NewsItem rows into item_news views. It keeps the list reference passed in, so it
     * learns of the activity's changes only through the notify calls the activity makes.
     */
    public static class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {
        
        private List<NewsItem> newsList;
        Context context;
        /**
         * Set only when the context is a NewsActivity; it is then used to ask
         * shouldBlockNetworkRequest before loading images and opening items.
         */
        NewsActivity newsActivity;
        
        public NewsAdapter(List<NewsItem> newsList, Context context) {
            this.newsList = newsList;
            this.context = context;
            if (context instanceof NewsActivity) {
                this.newsActivity = (NewsActivity) context;
            }
        }
        
        /**
         * Each row is inflated with a dark background colour set in code, which replaces the
         * layout's own background.
         */
        @NonNull
        @Override
        public NewsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_news, parent, false);
            view.setBackgroundColor(Color.parseColor("#2a2a2a"));
            return new NewsViewHolder(view);
        }
        
        /**
         * Sets colours and texts on every bind, with fallbacks for null fields, then the image and
         * the click handler; everything is set each time because rows are reused for other items.
         */
        @Override
        public void onBindViewHolder(@NonNull NewsViewHolder holder, int position) {
            NewsItem item = newsList.get(position);
            
            holder.newsTitle.setTextColor(Color.WHITE);
            holder.newsContent.setTextColor(Color.parseColor("#CCCCCC"));
            holder.newsCategory.setTextColor(Color.parseColor("#00F2FE"));
            holder.newsDate.setTextColor(Color.parseColor("#888888"));
            holder.newsSource.setTextColor(Color.parseColor("#4CAF50"));
            
            holder.newsTitle.setText(item.getTitle() != null ? item.getTitle() : "لا يوجد عنوان");
            holder.newsContent.setText(item.getContent() != null ? item.getContent() : "لا يوجد محتوى");
            holder.newsCategory.setText(item.getCategory() != null ? item.getCategory() : "رياضة");
            holder.newsDate.setText(item.getDate() != null ? item.getDate() : "");
            holder.newsSource.setText(item.getSource() != null ? item.getSource() : "مصدر غير معروف");
            
            // Cancels a load still running for the row's earlier item.
            Glide.with(context).clear(holder.newsImage);
            if (item.getImageUrl() != null && !item.getImageUrl().isEmpty()) {
                // Without an activity to check, or when the gate blocks, the default picture is
                // shown and no image request is made.
                if (newsActivity == null || newsActivity.shouldBlockNetworkRequest()) {
                    holder.newsImage.setImageResource(R.drawable.default_channel_image);
                } else {
                    Glide.with(context)
                            .load(item.getImageUrl())
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.default_channel_image)
                                    .error(R.drawable.default_channel_image)
                                    .centerCrop())
                            .into(holder.newsImage);
                }
            } else {
                holder.newsImage.setImageResource(R.drawable.default_channel_image);
            }
            
            // The listener captures this bind's item, so it is replaced on each bind; unlike the
            // image branch, a null newsActivity does not block the click.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (newsActivity != null && newsActivity.shouldBlockNetworkRequest()) {
                        return;
                    }
                    // Passes every field as an extra, including those that are null.
                    Intent intent = new Intent(context, ViewNewsActivity.class);
                    intent.putExtra("title", item.getTitle());
                    intent.putExtra("content", item.getContent());
                    intent.putExtra("imageUrl", item.getImageUrl());
                    intent.putExtra("category", item.getCategory());
                    intent.putExtra("date", item.getDate());
                    intent.putExtra("source", item.getSource());
                    intent.putExtra("link", item.getLink());
                    context.startActivity(intent);
                }
            });
        }
        
        @Override
        public int getItemCount() {
            return newsList.size();
        }
        
        /**
         * Looks up the row's views once per inflated row, so binding does not repeat the lookups.
         */
        public static class NewsViewHolder extends RecyclerView.ViewHolder {
            ImageView newsImage;
            TextView newsTitle, newsContent, newsCategory, newsDate, newsSource;
            
            public NewsViewHolder(@NonNull View itemView) {
                super(itemView);
                newsImage = itemView.findViewById(R.id.newsImage);
                newsTitle = itemView.findViewById(R.id.newsTitle);
                newsContent = itemView.findViewById(R.id.newsContent);
                newsCategory = itemView.findViewById(R.id.newsCategory);
                newsDate = itemView.findViewById(R.id.newsDate);
                newsSource = itemView.findViewById(R.id.newsSource);
            }
        }
    }
}
