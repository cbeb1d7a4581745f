/*
 * Offers create, read, update and delete for leagues. Each method forwards to the matching method
 * of its own `SupabaseService`, passes the same leagues endpoint, returns that method's result,
 * and lets `IOException` propagate to the caller.
 */
package com.pridevio;

import java.io.IOException;
import java.util.List;

public class LeagueService {
    /**
     * Each `LeagueService` creates and keeps its own `SupabaseService` when it is constructed.
     */
    private final SupabaseService supabaseService = new SupabaseService();

    public List<League> getAllLeagues() throws IOException {
        return supabaseService.getAll("https://api.example/rest/v1/leagues", League.class);
    }

    public League getLeagueById(String id) throws IOException {
        return supabaseService.getById("https://api.example/rest/v1/leagues", id, League.class);
    }

    public boolean createLeague(League league) throws IOException {
        return supabaseService.insert("https://api.example/rest/v1/leagues", league);
    }

    public boolean updateLeague(String id, League league) throws IOException {
        return supabaseService.update("https://api.example/rest/v1/leagues", id, league);
    }

    public boolean deleteLeague(String id) throws IOException {
        return supabaseService.delete("https://api.example/rest/v1/leagues", id);
    }
}
