/*
 * Plain holder for one match row, with scores and elapsed time kept as strings and every field
 * public and mutable.
 */
package com.pridevio;

public class MatchModel {
    public String homeName;
    public String awayName;
    public String homeLogo;
    public String awayLogo;
    public String homeGoals;
    public String awayGoals;

public String league;
/**
 * Takes every field at once; elapsed and isLive are declared after the constructor but are
 * assigned here like the rest.
 */
public MatchModel(String homeName, String awayName, String homeLogo, String awayLogo,
String homeGoals, String awayGoals, String league, String elapsed, boolean isLive)
{
    this.homeName = homeName;
    this.awayName = awayName;
    this.homeLogo = homeLogo;
    this.awayLogo = awayLogo;
    this.homeGoals = homeGoals;
    this.awayGoals = awayGoals;
    this.league = league;
    this.elapsed = elapsed;
    this.isLive = isLive;
}
    public String elapsed;
    public boolean isLive;
}
