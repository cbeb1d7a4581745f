/*
 * Gives callers create, read, update and delete operations on news. Each call is forwarded, with a
 * fixed news endpoint and the News class for mapping, to a SupabaseService that every NewsService
 * builds for itself. No method catches anything, so IOException from the service reaches the
 * caller, and boolean results come back exactly as the service reports them.
 */
package com.pridevio;

import java.io.IOException;
import java.util.List;

public class NewsService {
    private static final String NEWS_URL = "https://project-ref.example/rest/v1/news";

    private final SupabaseService supabaseService;

    public NewsService() {
        this.supabaseService = new SupabaseService();
    }

    // ==================== GET ALL NEWS ====================
    public List<News> getAllNews() throws IOException {
        return supabaseService.getAll(
                NEWS_URL,
                News.class
        );
    }

    // ==================== GET NEWS BY ID ====================
    public News getNewsById(String newsId) throws IOException {
        return supabaseService.getById(
                NEWS_URL,
                newsId,
                News.class
        );
    }

    // ==================== CREATE NEWS ====================
    public boolean createNews(News news) throws IOException {
        return supabaseService.insert(
                NEWS_URL,
                news
        );
    }

    // ==================== UPDATE NEWS ====================
    public boolean updateNews(String newsId, News news) throws IOException {
        return supabaseService.update(
                NEWS_URL,
                newsId,
                news
        );
    }

    // ==================== DELETE NEWS ====================
    public boolean deleteNews(String newsId) throws IOException {
        return supabaseService.delete(
                NEWS_URL,
                newsId
        );
    }
}
