/*
 * Holds one match's display data, filled through setters and read by MatchAdapter. No getter
 * returns null: names, championship, channel and commentator fall back to fixed placeholder labels
 * when null or blank, while id, logos, score, time and status text fall back to an empty string.
 * Match state comes from two independent flags, and upcoming is derived as neither flag being set
 * rather than stored.
 */
package iraq.max.pro.matches;

public class MatchItem {

    private String id;
    private String championship;
    private String team1Name;
    private String team2Name;
    private String team1Logo;
    private String team2Logo;
    private String score;
    private String timeText;
    private String channel;
    private String commentator;
    private String statusText;

    /**
     * The two flags are independent and both may be true; MatchAdapter gives live priority in that
     * case.
     */
    private boolean isLive;
    private boolean isFinished;

    public MatchItem() {
    }

    public String getId() {
        return id == null ? "" : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChampionship() {
        // Blankness is tested after trimming, but the stored value is returned untrimmed, so any
        // surrounding spaces reach the caller.
        return championship == null || championship.trim().isEmpty()
                ? "مباراة اليوم"
                : championship;
    }

    public void setChampionship(String championship) {
        this.championship = championship;
    }

    public String getTeam1Name() {
        return team1Name == null || team1Name.trim().isEmpty()
                ? "الفريق الأول"
                : team1Name;
    }

    public void setTeam1Name(String team1Name) {
        this.team1Name = team1Name;
    }

    public String getTeam2Name() {
        return team2Name == null || team2Name.trim().isEmpty()
                ? "الفريق الثاني"
                : team2Name;
    }

    public void setTeam2Name(String team2Name) {
        this.team2Name = team2Name;
    }

    public String getTeam1Logo() {
        // Returns an empty string rather than a placeholder, so callers test for emptiness before
        // treating the value as a URL.
        return team1Logo == null ? "" : team1Logo;
    }

    public void setTeam1Logo(String team1Logo) {
        this.team1Logo = team1Logo;
    }

    public String getTeam2Logo() {
        return team2Logo == null ? "" : team2Logo;
    }

    public void setTeam2Logo(String team2Logo) {
        this.team2Logo = team2Logo;
    }

    public String getScore() {
        return score == null ? "" : score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getTimeText() {
        return timeText == null ? "" : timeText;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    public String getChannel() {
        return channel == null || channel.trim().isEmpty()
                ? "غير محدد"
                : channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getCommentator() {
        return commentator == null || commentator.trim().isEmpty()
                ? "غير محدد"
                : commentator;
    }

    public void setCommentator(String commentator) {
        this.commentator = commentator;
    }

    public String getStatusText() {
        return statusText == null ? "" : statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public boolean isLive() {
        return isLive;
    }

    public void setLive(boolean live) {
        isLive = live;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public void setFinished(boolean finished) {
        isFinished = finished;
    }

    /**
     * Derived rather than stored: true only when neither flag is set, so it changes only through
     * setLive and setFinished.
     */
    public boolean isUpcoming() {
        return !isLive && !isFinished;
    }

    /**
     * Built from the getters, so a missing name appears as its placeholder label on that side of "
     * VS ".
     */
    public String getMatchTitle() {
        return getTeam1Name() + " VS " + getTeam2Name();
    }
}
