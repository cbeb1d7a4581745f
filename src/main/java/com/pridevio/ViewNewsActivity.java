/*
 * Shows one news item passed in through Intent extras, then fetches the article page in the
 * background and replaces the placeholder body with paragraphs scraped from it. onCreate builds
 * the screen only when the inherited network checks pass, and finishes the activity otherwise.
 * initialize must bind the views before initializeLogic fills them. loadFullNewsContent runs
 * extractFullNewsContent on a short-lived worker thread and hands the result back to the UI
 * thread, where the text is shown or a retry button is added that starts the same load again.
 * showLoading and hideLoading share one toast field, so each new message cancels the previous one.
 */
package com.pridevio;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

public class ViewNewsActivity extends BaseActivity {
    private LinearLayout container;
    private TextView newsTitle;
    private TextView newsContent;
    private TextView newsCategory;
    private TextView newsDate;
    private TextView newsSource;
    private ImageView newsImage;
    private NestedScrollView scrollView;
    
    /**
     * Holds the last loading toast so that showLoading can cancel it before showing a new one and
     * hideLoading can cancel it. It is only read and written inside runOnUiThread blocks.
     */
    private android.widget.Toast customToast;
    
    /**
     * Article address from the "link" extra. The background worker reads it, so it is set before
     * the first load, and every retry reuses it.
     */
    private String newsUrl;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // If either inherited check fails, the layout is never inflated, so every view field stays
        // null and the activity finishes at once.
        if (isNetworkAllowed() && !shouldBlockNetworkRequest()) {
            setContentView(R.layout.view_news);
            initialize();
            initializeLogic();
        } else {
            finish();
        }
    }
    
    private void initialize() {
        newsImage = findViewById(R.id.newsImage);
        newsTitle = findViewById(R.id.newsTitle);
        newsContent = findViewById(R.id.newsContent);
        newsCategory = findViewById(R.id.newsCategory);
        newsDate = findViewById(R.id.newsDate);
        newsSource = findViewById(R.id.newsSource);
        container = findViewById(R.id.container_channel);
        scrollView = findViewById(R.id.scrollView);
    }
    
    private void initializeLogic() {
        Intent intent = getIntent();
        // Any extra may be missing and come back null. setNewsData supplies fallback text for each
        // field, and newsUrl is checked before use.
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String imageUrl = intent.getStringExtra("imageUrl");
        String category = intent.getStringExtra("category");
        String date = intent.getStringExtra("date");
        String source = intent.getStringExtra("source");
        newsUrl = intent.getStringExtra("link");
        
        applyAppTheme();
        
        setNewsData(title, content, imageUrl, category, date, source);
        
        // The full article is fetched only for a non-empty link while the checks still pass.
        // Otherwise the loading text that setNewsData writes into the body stays on screen.
        if (newsUrl != null && !newsUrl.isEmpty() && isNetworkAllowed() && !shouldBlockNetworkRequest()) {
            loadFullNewsContent();
        }
    }
    
    private void applyAppTheme() {
        findViewById(android.R.id.content).setBackgroundColor(Color.parseColor("#1a1a1a"));
        
        // Drawing system bar backgrounds is what lets the setStatusBarColor call on the next line
        // take effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(AppTheme.DARK_BG);
        
        View decorView = getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        // Clearing the light-status-bar bit keeps the status bar icons light on the dark
        // background. That bit exists only from API 23 and the light-navigation-bar bit only from
        // API 26, hence the version guards.
        if (Build.VERSION.SDK_INT >= 23) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decorView.setSystemUiVisibility(flags);
        
        // Writes the flags again with LAYOUT_STABLE and LAYOUT_FULLSCREEN added, which lets the
        // content lay out behind the status bar. This value replaces the one set just above.
        getWindow().getDecorView().setSystemUiVisibility(
            flags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }
    
    private void setNewsData(String title, String content, String imageUrl, String category, String date, String source) {
        // Null extras fall back to fixed text. The body always starts as a loading message until
        // the full article replaces it.
        newsTitle.setText(title != null ? title : "لا يوجد عنوان");
        newsContent.setText("جاري تحميل المحتوى...");
        newsCategory.setText(category != null ? category : "رياضة");
        newsDate.setText(date != null ? date : "");
        newsSource.setText(source != null ? source : "مصدر غير معروف");
        
        // An image URL is handed to the inherited Glide helper, with the bundled default drawable
        // as its third argument, only when the URL is non-empty and requests are not blocked.
        // Otherwise the default drawable is set directly.
        if (imageUrl != null && !imageUrl.isEmpty() && !shouldBlockNetworkRequest()) {
            loadImageWithGlide(imageUrl, newsImage, R.drawable.default_channel_image);
        } else {
            newsImage.setImageResource(R.drawable.default_channel_image);
        }
        
        // LinkMovementMethod makes link spans in the body clickable.
        newsContent.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    /**
     * Network state is checked before the worker starts and again inside it, because it can change
     * before the thread runs. Every path that reaches the worker hides the toast and writes to
     * newsContent on the UI thread.
     */
    private void loadFullNewsContent() {
        if (!isNetworkAllowed() || shouldBlockNetworkRequest()) {
            newsContent.setText("تعذر تحميل المحتوى");
            return;
        }
        
        showLoading("جاري تحميل المحتوى الكامل...");
        
        // Each call creates a fresh single-thread executor. Calling shutdown right after execute
        // lets the queued task finish and then lets the thread end.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (!isNetworkAllowed() || shouldBlockNetworkRequest()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            newsContent.setText("تعذر تحميل المحتوى");
                        }
                    });
                    return;
                }
                
                try {
                    // This blocking fetch and parse run off the UI thread. Null means a blocked or
                    // failed fetch, and an empty string means nothing usable was scraped. The UI
                    // treats both the same way.
                    final String fullContent = extractFullNewsContent(newsUrl);
                    
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            if (fullContent != null && !fullContent.isEmpty()) {
                                displayFullContent(fullContent);
                            } else {
                                newsContent.setText("تعذر تحميل المحتوى الكامل. حاول مرة أخرى.");
                                addRetryButton();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            // The exception message is appended to the error text. A null message
                            // is printed as "null" by string concatenation.
                            newsContent.setText("خطأ في تحميل المحتوى: " + e.getMessage());
                            addRetryButton();
                        }
                    });
                }
            }
        });
        
        executorService.shutdown();
    }
    
    /**
     * Returns null when requests are blocked, on a non-2xx status or on any exception. Otherwise
     * it returns the trimmed scraped text, which can be empty.
     */
    private String extractFullNewsContent(String url) {
        if (!isNetworkAllowed() || shouldBlockNetworkRequest()) {
            return null;
        }
        
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                    .build();
            
            Response response = getSecureOkHttpClient().newCall(request).execute();
            
            if (!response.isSuccessful()) {
                // Closing the response before the early return releases its connection.
                response.close();
                return null;
            }
            
            // string() reads the whole body into memory, and the response is closed straight
            // after.
            String html = response.body().string();
            response.close();
            
            // Passing the page URL as base URI lets jsoup resolve relative links in the document.
            org.jsoup.nodes.Document doc = org.jsoup.Jsoup.parse(html, url);

            org.jsoup.nodes.Element titleElement = doc.selectFirst("h1");
            String title = titleElement != null ? titleElement.text() : "";

            // selectFirst returns the first element in document order that matches any of the
            // three selectors. A broad [class*='content'] element placed earlier in the page
            // therefore wins over a later article-body.
            org.jsoup.nodes.Element contentElement = doc.selectFirst(".article-content, .article-body, [class*='content']");
            
            StringBuilder fullText = new StringBuilder();
            
            if (contentElement != null) {
                org.jsoup.select.Elements paragraphs = contentElement.select("p");
                for (org.jsoup.nodes.Element p : paragraphs) {
                    String text = p.text().trim();
                    // Keeps paragraphs longer than ten characters and skips one exact marker
                    // string. Each kept paragraph is followed by a blank line.
                    if (!text.isEmpty() && !text.equals("طالع ..") && text.length() > 10) {
                        fullText.append(text).append("\n\n");
                    }
                }
            }

            // Too little article text found: fall back to all longer paragraphs of the page
            if (fullText.length() < 100) {
                // This replaces what was collected, so the page paragraphs do not repeat it.
                fullText.setLength(0);
                // The fallback is triggered by a short result. For example, three kept paragraphs
                // of 30 characters give 3*(30+2)=96 characters, which is under 100, so the whole
                // page is rescanned.
                org.jsoup.select.Elements allParagraphs = doc.select("p");
                for (org.jsoup.nodes.Element p : allParagraphs) {
                    String text = p.text().trim();
                    // The fallback keeps only paragraphs over 50 characters and drops any that
                    // contain either advertisement marker.
                    if (text.length() > 50 && !text.contains("ADVERTISEMENT") && !text.contains("إعلان")) {
                        fullText.append(text).append("\n\n");
                    }
                }
            }
            
            String articleText = fullText.toString().trim();

            // The h1 text is prepended only when the result is under 200 characters. An empty
            // result with a title becomes the title plus two newlines, so the caller shows it
            // instead of the retry path.
            if (articleText.length() < 200 && !title.isEmpty()) {
                articleText = title + "\n\n" + articleText;
            }
            
            return articleText;
            
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    private void displayFullContent(String content) {
        newsContent.setText(content);

        // The scroll back to the top is posted to the view's queue rather than run immediately, so
        // it happens after the new text is set.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });
    }
    
    /**
     * Each failed load appends a new button to container. A click removes that button before
     * reloading, and another button is added if the reload fails again.
     */
    private void addRetryButton() {
        android.widget.Button retryBtn = new android.widget.Button(this);
        retryBtn.setText("إعادة المحاولة");
        retryBtn.setBackgroundColor(Color.parseColor("#FF9800"));
        retryBtn.setTextColor(Color.WHITE);
        retryBtn.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When requests are blocked the button stays in place, so the user can try again
                // later.
                if (!isNetworkAllowed() || shouldBlockNetworkRequest()) {
                    newsContent.setText("تعذر تحميل المحتوى");
                    return;
                }
                
                container.removeView(retryBtn);
                loadFullNewsContent();
            }
        });
        
        container.addView(retryBtn);
    }
    
    private void showLoading(final String message) {
        // Wrapping the work in runOnUiThread lets this be called from any thread. Cancelling the
        // previous toast first keeps messages from queuing up.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (customToast != null) {
                    customToast.cancel();
                }
                
                View toastView = getLayoutInflater().inflate(R.layout.toast, null);
                ((TextView) toastView.findViewById(R.id.error)).setText(message);
                customToast = new android.widget.Toast(getApplicationContext());
                customToast.setDuration(android.widget.Toast.LENGTH_LONG);
                customToast.setView(toastView);
                customToast.setGravity(Gravity.BOTTOM, 0, 100);
                customToast.show();
            }
        });
    }
    
    private void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (customToast != null) {
                    customToast.cancel();
                }
            }
        });
    }
    
    @Override
    protected void handleSecurityViolationSilently() {
        // Inherited hook. It replaces the body with the failure text and hides any loading toast.
        newsContent.setText("تعذر تحميل المحتوى");
        hideLoading();
    }
}
