/*
 * Holds the text of each menu label as a public static String; the fields are not final, so any
 * class can read a label and can also replace it at runtime, changing what later readers see.
 */
package se.norlefen.premierscores3;

public class MenuLabels {
    public static String myTeamLabel = "My Team";
    public static String commentariesLabel =  "Commentaries";
    public static String detailsLabel = "Details";
    public static String newsLabel = "News";
    public static String newsItemLabel = "News Item";
    public static String statisticsLabel = "Statistics";
    public static String liveLabel = "Live";
    public static String leagueTableLabel = "League Table";
    public static String lineupLabel = "Lineup";
    public static String browserPageLabel = "Browser Page";
    public static String getTeamsLabel = "Get Teams";
    
    /**
     * Labels are plain literals with no lookup, so changing the text here changes it everywhere
     * the field is read.
     */
    public static String chatLabel = "Chat";
    public static String playerStatisticsLabel = "Player statistics";
    
    public static String teamTrendLabel = "Team Trend";
    
    public static String heatMapLabel = "Heat Map";
    
    public static String myAccountLabel = "My Account";
    public static String teamGamesLabel = "Team Games";
    public static String searchLabel = "Search";
    public static String searchResultLabel = "Search Result";
    public static String teamGlanceLabel = "Team Glance";
}
