/*
 * Wraps create, read, update and delete calls on the matches table through one supabaseService
 * instance created per MatchService. Reads go to getAll, getById and filter. The status and score
 * helpers fetch the match by id, change fields on the fetched object, then send the whole object
 * back through updateMatch. Every method passes the service's IOException straight to the caller.
 */
package com.pridevio;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MatchService {
    private static final String MATCHES_TABLE = "https://arena-project.example/rest/v1/matches";

    private final SupabaseService supabaseService;

    public MatchService() {
        this.supabaseService = new SupabaseService();
    }

    // جلب جميع المباريات
    public List<Match> getAllMatches() throws IOException {
        return supabaseService.getAll(MATCHES_TABLE, Match.class);
    }

    // جلب مباراة بواسطة المعرف
    public Match getMatchById(String id) throws IOException {
        return supabaseService.getById(MATCHES_TABLE, id, Match.class);
    }

    // جلب المباريات حسب الحالة
    public List<Match> getMatchesByStatus(String status) throws IOException {
        // Each filter method builds a fresh one-entry map keyed by the column name, so only that
        // one column constrains the result.
        Map<String, String> filters = new HashMap<>();
        filters.put("status", status);
        return supabaseService.filter(MATCHES_TABLE, filters, Match.class);
    }

    // جلب المباريات حسب الدوري
    public List<Match> getMatchesByLeague(String leagueId) throws IOException {
        Map<String, String> filters = new HashMap<>();
        filters.put("league_id", leagueId);
        return supabaseService.filter(MATCHES_TABLE, filters, Match.class);
    }

    // إضافة مباراة جديدة
    public boolean createMatch(Match match) throws IOException {
        return supabaseService.insert(MATCHES_TABLE, match);
    }

    // تحديث مباراة
    public boolean updateMatch(String id, Match match) throws IOException {
        return supabaseService.update(MATCHES_TABLE, id, match);
    }

    // حذف مباراة
    public boolean deleteMatch(String id) throws IOException {
        return supabaseService.delete(MATCHES_TABLE, id);
    }

    // تحديث حالة المباراة
    public boolean updateMatchStatus(String matchId, Match.MatchStatus status) throws IOException {
        // A null result, meaning no match with that id, makes the method return false without
        // sending any update.
        Match match = getMatchById(matchId);
        if (match != null) {
            match.setStatus(status);
            return updateMatch(matchId, match);
        }
        return false;
    }

    // تحديث نتيجة المباراة
    public boolean updateMatchScore(String matchId, int homeScore, int awayScore) throws IOException {
        Match match = getMatchById(matchId);
        if (match != null) {
            match.setHomeScore(homeScore);
            match.setAwayScore(awayScore);
            // أي هدف مسجل يجعل حالة المباراة مباشرة، ما لم تكن قد انتهت
            if ((homeScore > 0 || awayScore > 0) && match.getStatus() != Match.MatchStatus.FINISHED) {
                match.setStatus(Match.MatchStatus.LIVE);
            }
            // The new scores and any changed status go out together in a single update call.
            return updateMatch(matchId, match);
        }
        return false;
    }
}
