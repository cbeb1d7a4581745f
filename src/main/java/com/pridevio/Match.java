/*
 * Gson model of one match row. The status field is parsed from the enum constant names SCHEDULED,
 * LIVE or FINISHED. The setters let a caller change the score and status of a parsed object.
 */
package com.pridevio;

import com.google.gson.annotations.SerializedName;

/**
 * One row of the matches table.
 */
public class Match {
    public enum MatchStatus { SCHEDULED, LIVE, FINISHED }

    private String id;
    @SerializedName("league_id")
    private String leagueId;
    @SerializedName("home_score")
    private int homeScore;
    @SerializedName("away_score")
    private int awayScore;
    private MatchStatus status;

    public String getId() { return id; }
    public MatchStatus getStatus() { return status; }
    public void setHomeScore(int homeScore) { this.homeScore = homeScore; }
    public void setAwayScore(int awayScore) { this.awayScore = awayScore; }
    public void setStatus(MatchStatus status) { this.status = status; }
}
