/*
 * Builds the app's football match list from three remote sources tried in a fixed order, turning
 * each into MatchItem objects and handing the list to a callback on the main thread. fetchMatches
 * serves a process-wide static copy when it is under two minutes old and no refresh is forced.
 * Otherwise it starts a background thread that runs the fetchers one after another, moving on only
 * when the previous one produced null or an empty list. The HTML source's JSON path decrypts its
 * payload with decryptYallshotPayload and converts times with formatYallshotLocalTime. It renders
 * the JSON back into the page's card markup, so one card parser serves both paths. A non-empty
 * result is sorted live, then upcoming, then the rest, and is stored as the new cache.
 */
package iraq.max.pro.matches;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Every member is static, so the cache fields below are shared by all callers in the process.
 */
public class MatchRepository {

    private static final String TAG = "MatchRepository";
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

    /**
     * 2 * 60 * 1000 = 120000 ms, the age below which a cached list is served without any network
     * call.
     */
    private static final long CACHE_TTL_MS = 2 * 60 * 1000L;
    /**
     * Copy of the last non-empty sorted result; it stays null until a fetch returns matches, and
     * an empty fetch leaves both this and the timestamp unchanged.
     */
    private static List<MatchItem> sCachedMatches = null;
    /**
     * Epoch milliseconds of the last cache write, compared with the current time against
     * CACHE_TTL_MS.
     */
    private static long sLastCacheTime = 0L;

    /**
     * fetchMatches only ever calls onSuccess, on the main looper, including when every source
     * fails and the list is empty.
     */
    public interface MatchesCallback {
        void onSuccess(List<MatchItem> allMatches);
        void onError(String message);
    }

    /**
     * Fetch all matches: tries Yallshot HTML scraping first, then falls back
     * to the Yacine events API, then YSScores as last resort.
     */
    public static void fetchMatches(Context context, boolean forceRefresh, MatchesCallback callback) {
        // Callbacks are posted to the main looper so they run on the UI thread even though the
        // fetch itself runs on a worker thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        // A cache hit needs all three conditions; for example, with a cache written at time t, a
        // call at t+90 s gets the cached copy and a call at t+130 s fetches again.
        if (!forceRefresh && sCachedMatches != null
                && System.currentTimeMillis() - sLastCacheTime < CACHE_TTL_MS) {
            // Even a cache hit is delivered through a post, so onSuccess runs after fetchMatches
            // has returned on both paths, and it gets a fresh list the caller may change without
            // touching the cache.
            mainHandler.post(() -> {
                if (callback != null) callback.onSuccess(new ArrayList<>(sCachedMatches));
            });
            return;
        }

        // Each non-cached call starts its own thread, so overlapping calls each perform their own
        // network fetches.
        new Thread(() -> {
            List<MatchItem> result = null;

            // 1. Try Yallshot HTML scraping
            try {
                // fetchFromYallshot catches its own exceptions and returns a list, so this catch
                // only logs what escapes it.
                result = fetchFromYallshot();
            } catch (Exception e) {
                Log.w(TAG, "Yallshot fetch failed: " + e.getMessage());
            }

            // 2. Fallback to Yacine events API
            if (result == null || result.isEmpty()) {
                // Reached only when the previous source gave null or no matches; a non-empty
                // result from an earlier source skips this and the next step.
                try {
                    result = fetchFromYacineEvents();
                } catch (Exception e) {
                    Log.w(TAG, "Yacine events fetch failed: " + e.getMessage());
                }
            }

            // 3. Last resort: YSScores
            if (result == null || result.isEmpty()) {
                try {
                    // Last source; its list is used even if empty, and an empty list ends up
                    // delivered as a success with no matches.
                    result = fetchFromYsScores();
                } catch (Exception e) {
                    Log.w(TAG, "YSScores fetch failed: " + e.getMessage());
                }
            }

            // Null is left only if every fetcher threw past its own handler; it is replaced so the
            // checks below need no null test.
            if (result == null) {
                result = new ArrayList<>();
            }

            if (!result.isEmpty()) {
                // Collections.sort is stable, so within each rank the order from the source is
                // kept; an item for which isLive is true ranks 0 even if isUpcoming is also true.
                Collections.sort(result, new Comparator<MatchItem>() {
                    private int getRank(MatchItem m) {
                        if (m.isLive()) return 0;
                        if (m.isUpcoming()) return 1;
                        return 2;
                    }
                    @Override
                    public int compare(MatchItem a, MatchItem b) {
                        return Integer.compare(getRank(a), getRank(b));
                    }
                });
                // The cache keeps its own copy, so the list handed to the callback can be changed
                // by the caller without altering cached data.
                sCachedMatches = new ArrayList<>(result);
                sLastCacheTime = System.currentTimeMillis();
                final List<MatchItem> finalResult = result;
                mainHandler.post(() -> {
                    if (callback != null) callback.onSuccess(finalResult);
                });
            } else {
                // An empty result is reported as success with an empty list, and the previous
                // cache entry and its timestamp stay as they were.
                mainHandler.post(() -> {
                    if (callback != null) callback.onSuccess(new ArrayList<>());
                });
            }
        }).start();
    }

    /**
     * Scrape yallshot.com — parses HTML with Jsoup to find match cards
     * with team names, logos, scores, and status. If the page has no cards,
     * the match list is loaded from the site's JSON API and rendered into
     * the same card markup.
     */
    private static List<MatchItem> fetchFromYallshot() {
        // Every step sits inside one try, so an exception at any point returns the cards added so
        // far, often none, which lets fetchMatches move to the next source.
        List<MatchItem> matches = new ArrayList<>();
        try {
            // Requests the page with a mobile User-Agent, Arabic as the preferred language and a
            // 12-second timeout.
            Document doc = Jsoup.connect("https://yallshot.com/")
                    .userAgent(USER_AGENT)
                    .header("Accept-Language", "ar,en-US;q=0.9,en;q=0.8")
                    .timeout(12000)
                    .get();

            // Match cards are elements with class AY_Match; an empty selection switches to the
            // JSON API path, whose output is put back into matchElements.
            Elements matchElements = doc.select(".AY_Match");
            if (matchElements.isEmpty()) {
                // Defaults used unless a page script assigns API or ASSET_BASE; every script is
                // scanned, so a later assignment overrides an earlier one.
                String apiBase = "https://cdn.kora-api.org//api/v1/matches";
                String assetBase = "https://cdn.kora-api.org/";
                for (Element script : doc.select("script")) {
                    String html = script.html();
                    // Captures the double-quoted value assigned to a var named API, so var API =
                    // "x" yields x; a single-quoted value is not matched.
                    Matcher apiMatcher = Pattern.compile("var\\s+API\\s*=\\s*\"([^\"]+)\"").matcher(html);
                    if (apiMatcher.find()) {
                        apiBase = apiMatcher.group(1);
                    }
                    Matcher assetMatcher = Pattern.compile("var\\s+ASSET_BASE\\s*=\\s*\"([^\"]+)\"").matcher(html);
                    if (assetMatcher.find()) {
                        assetBase = assetMatcher.group(1);
                    }
                }

                // ignoreContentType lets Jsoup return a JSON body instead of rejecting the
                // non-HTML content type; Referer and Origin are set to the page's own site.
                Connection.Response apiDoc = Jsoup.connect(apiBase)
                        .userAgent(USER_AGENT)
                        .referrer("https://yallshot.com/")
                        .header("Origin", "https://yallshot.com")
                        .header("Accept", "application/json")
                        .ignoreContentType(true)
                        .timeout(12000)
                        .execute();
                // A body not starting with k1 comes back trimmed and unchanged, while a failed
                // decryption gives null.
                String apiResponse = decryptYallshotPayload(apiDoc.body());
                JSONArray arr;
                // A missing or undecryptable payload ends this source with an empty list.
                if (apiResponse == null || apiResponse.isEmpty()) {
                    return matches;
                }
                // Accepts either a bare JSON array or an object holding a matches array; a missing
                // matches key gives null, which the check below handles.
                if (apiResponse.trim().startsWith("[")) {
                    arr = new JSONArray(apiResponse);
                } else {
                    JSONObject container = new JSONObject(apiResponse);
                    arr = container.optJSONArray("matches");
                }
                if (arr != null && arr.length() > 0) {
                    // Matched as substrings of the lowercased English league name, so a league
                    // named NBA Summer League is dropped because it contains nba.
                    String[] excludedLeagueKeywords = {
                            "wimbledon", "roland garros", "us open", "australian open",
                            "french open", "atp", "wta", "grand slam",
                            "nba", "nfl", "nhl", "mlb",
                            "formula", "moto",
                            "boxing", "ufc",
                            "cricket",
                            "rugby", "golf"
                    };
                    List<JSONObject> filtered = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject fobj = arr.getJSONObject(i);
                        // Only items whose category is empty, soccer or football reach the league
                        // check; any other category is dropped at once.
                        String catName = fobj.optString("category", "").toLowerCase(Locale.US);
                        // Keep football only, and drop other sports filed under a football category
                        if (catName.isEmpty() || catName.equals("soccer") || catName.equals("football")) {
                            JSONObject leagueObj = fobj.optJSONObject("league");
                            String leagueName = leagueObj != null
                                    ? leagueObj.optString("name", "").toLowerCase(Locale.US)
                                    : "";
                            boolean matchedKeyword = false;
                            for (String kw : excludedLeagueKeywords) {
                                if (leagueName.contains(kw)) {
                                    matchedKeyword = true;
                                    break;
                                }
                            }
                            if (!matchedKeyword) {
                                filtered.add(fobj);
                            }
                        }
                    }

                    StringBuilder html = new StringBuilder("<div id=\"matches-container\">");
                    for (JSONObject fobj : filtered) {
                        // Status 1 or 3 counts as live and 2 as finished; any other value,
                        // including a missing status read as 0, counts as not started.
                        int st = fobj.optInt("status", 0);
                        // The labels chosen here match the words the card parser below looks for
                        // in the badge text.
                        boolean isLive = st == 1 || st == 3;
                        boolean isFinished = st == 2;
                        String statusClass = isLive ? "live" : isFinished ? "finished" : "not-started";

                        JSONObject leagueObj = fobj.optJSONObject("league");
                        JSONObject homeObj = fobj.optJSONObject("home");
                        JSONObject awayObj = fobj.optJSONObject("away");
                        JSONObject venueObj = fobj.optJSONObject("venue");

                        // The Arabic name is preferred, then the plain name when name_ar is
                        // absent, then the default label.
                        String leagueName = leagueObj != null
                                ? leagueObj.optString("name_ar", leagueObj.optString("name", "مباراة اليوم"))
                                : "مباراة اليوم";
                        String homeName = homeObj != null ? homeObj.optString("name_ar", homeObj.optString("name", "")) : "";
                        String awayName = awayObj != null ? awayObj.optString("name_ar", awayObj.optString("name", "")) : "";
                        String homeLogo = homeObj != null ? homeObj.optString("logo", "") : "";
                        String awayLogo = awayObj != null ? awayObj.optString("logo", "") : "";

                        // Relative logo paths get their leading slashes removed and are appended
                        // to assetBase, so /teams/a.png becomes assetBase plus teams/a.png; an
                        // empty logo stays empty.
                        if (!homeLogo.startsWith("http")) {
                            homeLogo = homeLogo.isEmpty() ? "" : assetBase + homeLogo.replaceFirst("^/+", "");
                        }
                        if (!awayLogo.startsWith("http")) {
                            awayLogo = awayLogo.isEmpty() ? "" : assetBase + awayLogo.replaceFirst("^/+", "");
                        }

                        // A score is kept only when the team object exists and its score is not
                        // JSON null, so a numeric 2 becomes the string 2.
                        String homeScore = (homeObj != null && !homeObj.isNull("score"))
                                ? String.valueOf(homeObj.opt("score")) : "";
                        String awayScore = (awayObj != null && !awayObj.isNull("score"))
                                ? String.valueOf(awayObj.opt("score")) : "";
                        String venueName = venueObj != null
                                ? venueObj.optString("name_ar", venueObj.optString("name", "")) : "";
                        // Converts the API's UTC date and time to the device's time zone, falling
                        // back to the raw time text.
                        String timeText = formatYallshotLocalTime(
                                fobj.optString("date", ""),
                                fobj.optString("time", "")
                        );
                        String badgeText = isLive ? "مباشر الآن" : isFinished ? "انتهت" : "لم تبدأ";
                        // has_channels equal to 1 selects the first label and any other value the
                        // second; it ends up in the item's channel field.
                        String channelText = fobj.optInt("has_channels", 0) == 1 ? "يلا شوت مباشر" : "يلا شوت";

                        // Every text value is HTML-encoded so names containing quotes, ampersands
                        // or angle brackets cannot break the markup when it is reparsed; the
                        // classes mirror the ones the card loop reads.
                        html.append("<div class=\"AY_Match ").append(statusClass).append("\" ")
                                .append("data-id=\"").append(fobj.optString("id", "")).append("\" ")
                                .append("data-channel=\"").append(TextUtils.htmlEncode(channelText)).append("\" ")
                                .append("data-venue=\"").append(TextUtils.htmlEncode(venueName)).append("\">")
                                .append("<div class=\"MT_Info\">")
                                .append("<span class=\"MT_League\">").append(TextUtils.htmlEncode(leagueName)).append("</span>")
                                .append("<span class=\"MT_Badge\">").append(TextUtils.htmlEncode(badgeText)).append("</span>")
                                .append("</div>")
                                .append("<div class=\"AY_Inner\">")
                                .append("<div class=\"MT_Team\"><div class=\"TM_Logo\"><img src=\"").append(TextUtils.htmlEncode(homeLogo)).append("\"></div>")
                                .append("<div class=\"TM_Name\">").append(TextUtils.htmlEncode(homeName)).append("</div></div>")
                                .append("<div class=\"MT_Data\">")
                                .append("<div class=\"MT_Time\">").append(TextUtils.htmlEncode(timeText)).append("</div>")
                                .append("<div class=\"MT_Result\">")
                                .append((!homeScore.isEmpty() && !awayScore.isEmpty()) ? (homeScore + " - " + awayScore) : "")
                                .append("</div>")
                                .append("</div>")
                                .append("<div class=\"MT_Team\"><div class=\"TM_Logo\"><img src=\"").append(TextUtils.htmlEncode(awayLogo)).append("\"></div>")
                                .append("<div class=\"TM_Name\">").append(TextUtils.htmlEncode(awayName)).append("</div></div>")
                                .append("</div>")
                                .append("</div>");
                    }
                    html.append("</div>");
                    // Reparsing the built markup lets the card loop below handle API data and
                    // scraped cards in the same way.
                    Document fallbackDoc = Jsoup.parseBodyFragment(html.toString());
                    Elements fallbackElements = fallbackDoc.select(".AY_Match");
                    matchElements = fallbackElements;
                }
            }
            for (Element el : matchElements) {
                MatchItem item = new MatchItem();

                // Extract match ID from data-id attribute or href
                String dataId = el.attr("data-id");
                // Synthesized cards always carry data-id; scraped cards may instead carry it in
                // the m query parameter of an a.MT_Mask link, so ?m=123&x=1 yields 123.
                if (dataId == null || dataId.isEmpty()) {
                    // Try the m= query parameter of the match link
                    Element linkEl = el.selectFirst("a.MT_Mask[href]");
                    if (linkEl != null) {
                        String href = linkEl.attr("href");
                        Matcher m = Pattern.compile("[?&]m=([^&]+)").matcher(href);
                        if (m.find()) {
                            dataId = m.group(1);
                        }
                    }
                }
                // Jsoup's attr returns an empty string for a missing attribute, so a card with no
                // id from either source gets an empty id.
                item.setId(dataId != null ? dataId : "0");

                // League / Championship
                Element leagueEl = el.selectFirst(".MT_League");
                // The trophy emoji is stripped from the league text; a card without a league
                // element gets the default label.
                item.setChampionship(leagueEl != null ? leagueEl.text().replace("🏆", "").trim() : "مباراة اليوم");

                // Team names and logos
                Elements teamEls = el.select(".MT_Team");
                // Team fields are filled only when at least two MT_Team blocks exist, using the
                // first two in order; otherwise they keep MatchItem's defaults.
                if (teamEls.size() >= 2) {
                    Element team1Name = teamEls.get(0).selectFirst(".TM_Name");
                    Element team1Logo = teamEls.get(0).selectFirst(".TM_Logo img");
                    item.setTeam1Name(team1Name != null ? team1Name.text().trim() : "");
                    item.setTeam1Logo(team1Logo != null ? team1Logo.attr("src").trim() : "");

                    Element team2Name = teamEls.get(1).selectFirst(".TM_Name");
                    Element team2Logo = teamEls.get(1).selectFirst(".TM_Logo img");
                    item.setTeam2Name(team2Name != null ? team2Name.text().trim() : "");
                    item.setTeam2Logo(team2Logo != null ? team2Logo.attr("src").trim() : "");
                }

                // Channel
                String dataChannel = el.attr("data-channel");
                // Channel comes from data-channel, else the watch button's text, else a fixed
                // label.
                if (dataChannel == null || dataChannel.isEmpty()) {
                    Element watchBtn = el.selectFirst(".watch-btn");
                    dataChannel = watchBtn != null ? watchBtn.text().trim() : "يلا شوت مباشر";
                }
                item.setChannel(dataChannel);

                // Commentator / venue
                String dataVenue = el.attr("data-venue");
                // The venue text is stored in the commentator field, with a fixed label when it is
                // absent.
                item.setCommentator(dataVenue != null && !dataVenue.isEmpty() ? dataVenue : "يلا شوت");

                // Status and score
                Element timeEl = el.selectFirst(".MT_Time");
                Element resultEl = el.selectFirst(".MT_Result");
                Element badgeEl = el.selectFirst(".MT_Badge");

                String timeText = timeEl != null ? timeEl.text().trim() : "";
                // Non-breaking spaces in the score are turned into plain spaces before trimming.
                String scoreText = resultEl != null ? resultEl.text().replace("\u00A0", " ").trim() : "";
                String badgeText = badgeEl != null ? badgeEl.text().trim() : "";

                // Status comes from the card class or from the badge containing the same words the
                // synthesized badges use, so both scraped and API cards are recognized.
                boolean isLive = el.hasClass("live") || badgeText.contains("مباشر");
                boolean isFinished = el.hasClass("finished") || badgeText.contains("انتهت");

                item.setLive(isLive);
                item.setFinished(isFinished);
                item.setScore(scoreText);
                item.setTimeText(timeText);

                // A card flagged both live and finished gets the live label, since that test comes
                // first.
                if (isLive) {
                    item.setStatusText("مباشر الآن");
                } else if (isFinished) {
                    item.setStatusText("انتهت");
                } else {
                    item.setStatusText("لم تبدأ");
                }

                // Only add if we got at least team names
                if (item.getTeam1Name() != null && !item.getTeam1Name().isEmpty()) {
                    matches.add(item);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Yallshot scraping error: " + e.getMessage());
        }
        return matches;
    }

    /**
     * Fallback: fetch from the Yacine events API. The response body is Base64
     * and XOR-obfuscated with a key that includes the "t" response header.
     */
    private static List<MatchItem> fetchFromYacineEvents() {
        // Any exception, including a decoding or JSON error, returns whatever items were added
        // before it.
        List<MatchItem> matches = new ArrayList<>();
        try {
            URL url = new URL("https://def.yacinelive.com/api/events");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "okhttp/4.12.0");
            conn.setRequestProperty("api_url", "http://ver3.yacinelive.com");
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);

            // A non-200 response returns an empty list so fetchMatches tries the next source.
            if (conn.getResponseCode() != 200) { conn.disconnect(); return matches; }

            // Extract timestamp from "t" response header
            String timestamp = conn.getHeaderField("t");
            if (timestamp == null) {
                timestamp = conn.getHeaderField("T");
            }
            if (timestamp == null || timestamp.trim().isEmpty()) {
                long syncTs = conn.getDate();
                timestamp = syncTs != 0 ? String.valueOf(syncTs / 1000L) : String.valueOf(System.currentTimeMillis() / 1000L);
            }

            // Lines are joined without separators; the body is Base64 text, which does not depend
            // on line breaks.
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder encrypted = new StringBuilder();
            String inputLine;
            while ((inputLine = br.readLine()) != null) {
                encrypted.append(inputLine);
            }
            br.close();
            conn.disconnect();

            String encryptedStr = encrypted.toString().trim();

            // Decrypt: Base64 decode, then XOR with key + timestamp
            byte[] encryptedBytes = Base64.decode(encryptedStr, Base64.DEFAULT);
            // The XOR key is a fixed prefix followed by the timestamp text, taken as UTF-8 bytes.
            String xorKey = "YOUR_XOR_KEY_PREFIX" + timestamp;
            byte[] xorKeyBytes = xorKey.getBytes("UTF-8");
            byte[] decryptedBytes = new byte[encryptedBytes.length];
            // Byte i is XORed with key byte i modulo the key length, so with a 20-byte key, byte
            // 25 uses key byte 5.
            for (int i = 0; i < encryptedBytes.length; i++) {
                decryptedBytes[i] = (byte) (encryptedBytes[i] ^ xorKeyBytes[i % xorKeyBytes.length]);
            }
            String jsonString = new String(decryptedBytes, "UTF-8");

            // Remove escaped slashes
            jsonString = jsonString.replace("\\/", "/");

            JSONObject root = new JSONObject(jsonString);
            JSONArray dataArray = root.optJSONArray("data");
            // A missing or empty data array ends this source with an empty list.
            if (dataArray == null || dataArray.length() <= 0) return matches;

            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject obj = dataArray.getJSONObject(i);
                MatchItem item = new MatchItem();

                // String.valueOf of a missing id gives the text null rather than an empty id.
                item.setId(String.valueOf(obj.opt("id")));
                item.setChampionship(obj.optString("champions", "مباراة اليوم"));
                item.setChannel(obj.optString("channel", "بدون قناة"));
                item.setCommentator(obj.optString("commentary", "بدون معلق"));

                // A nested team_1 object is preferred; otherwise the flat name1 and logo1 fields
                // are read, defaulting to empty.
                JSONObject team1 = obj.optJSONObject("team_1");
                if (team1 != null) {
                    item.setTeam1Name(team1.optString("name", ""));
                    item.setTeam1Logo(team1.optString("logo", ""));
                } else {
                    item.setTeam1Name(obj.optString("name1", ""));
                    item.setTeam1Logo(obj.optString("logo1", ""));
                }

                JSONObject team2 = obj.optJSONObject("team_2");
                if (team2 != null) {
                    item.setTeam2Name(team2.optString("name", ""));
                    item.setTeam2Logo(team2.optString("logo", ""));
                } else {
                    item.setTeam2Name(obj.optString("name2", ""));
                    item.setTeam2Logo(obj.optString("logo2", ""));
                }

                // Start and end are epoch seconds; a missing value reads as 0 and is treated as
                // unknown.
                long startTime = obj.optLong("start_time", 0);
                long endTime = obj.optLong("end_time", 0);

                long nowSeconds = System.currentTimeMillis() / 1000L;

                String timeText = "";
                if (startTime > 0) {
                    try {
                        Date m = new Date(startTime * 1000L);
                        // Formats the start time as a 12-hour clock with the Arabic locale in the
                        // device's default time zone.
                        SimpleDateFormat fmt = new SimpleDateFormat("hh:mm a", new java.util.Locale("ar"));
                        timeText = fmt.format(m);
                    } catch (Exception ignored) {}
                }

                if (startTime > 0) {
                    // Live while start <= now <= end, where a missing end means start + 7200 s;
                    // with start 1000 and no end, now 5000 is live and now 9000 is finished.
                    if (nowSeconds >= startTime && nowSeconds <= (endTime > 0 ? endTime : startTime + 3600 * 2)) {
                        item.setLive(true);
                        item.setStatusText("مباشر الآن");
                    } else if (nowSeconds > (endTime > 0 ? endTime : startTime + 3600 * 2)) {
                        item.setFinished(true);
                        item.setStatusText("انتهت");
                    } else {
                        item.setStatusText("لم تبدأ");
                    }
                } else {
                    // Without a start time no live or finished flag is set and the status text
                    // comes straight from time_m.
                    item.setStatusText(obj.optString("time_m", "لم تبدأ"));
                }

                item.setTimeText(timeText);
                matches.add(item);
            }
        } catch (Exception e) {
            Log.e(TAG, "Yacine events error: " + e.getMessage());
        }
        return matches;
    }

    /** Last resort fallback: fetch from YSScores API */
    private static List<MatchItem> fetchFromYsScores() {
        List<MatchItem> matches = new ArrayList<>();
        try {
            // Today's date in the device's time zone selects which day's matches are requested.
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            // Fixed, percent-encoded filter segments follow the date in the request path.
            String urlStr = "https://api-ar.ysscores.com/api/matches/matches_date_get/"
                    + date + "/%5B%2299376%22,%22408340%22%5D/%5B%5D/%5B%228633%22%5D/D/180";

            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);

            // A non-200 response returns an empty list, which fetchMatches passes on as an empty
            // success.
            if (conn.getResponseCode() != 200) { conn.disconnect(); return matches; }

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String inputLine;
            while ((inputLine = br.readLine()) != null) sb.append(inputLine);
            br.close();
            conn.disconnect();

            JSONObject root = new JSONObject(sb.toString().trim());
            JSONArray dataArr = root.optJSONArray("data");
            if (dataArr != null) {
                for (int i = 0; i < dataArr.length(); i++) {
                    JSONObject m = dataArr.getJSONObject(i);
                    MatchItem item = new MatchItem();
                    // A missing match_id gives the id 0.
                    item.setId(String.valueOf(m.optLong("match_id", 0)));

                    JSONObject champ = m.optJSONObject("championship");
                    // The championship is set only when the object is present; otherwise it keeps
                    // MatchItem's default.
                    if (champ != null) item.setChampionship(champ.optString("title", "مباراة اليوم"));

                    JSONObject home = m.optJSONObject("home_team");
                    if (home != null) {
                        item.setTeam1Name(home.optString("title", ""));
                        String img = home.optString("image", "");
                        // Logos are built from the image file name under a fixed image path and
                        // left unset when the name is empty.
                        if (!img.isEmpty()) item.setTeam1Logo("https://imgs.ysscores.com/teams/64/" + img);
                    }

                    JSONObject away = m.optJSONObject("away_team");
                    if (away != null) {
                        item.setTeam2Name(away.optString("title", ""));
                        String aimg = away.optString("image", "");
                        if (!aimg.isEmpty()) item.setTeam2Logo("https://imgs.ysscores.com/teams/64/" + aimg);
                    }

                    // Only the first channel and commentator entry is used.
                    JSONArray chComm = m.optJSONArray("channel_commm");
                    if (chComm != null && chComm.length() > 0) {
                        JSONObject ch = chComm.optJSONObject(0);
                        if (ch != null) {
                            JSONObject chan = ch.optJSONObject("channel");
                            if (chan != null) item.setChannel(chan.optString("title", "بدون قناة"));
                            JSONObject comm = ch.optJSONObject("commentator");
                            if (comm != null) item.setCommentator(comm.optString("title", "بدون معلق"));
                        }
                    }

                    // Status 4 is finished; status 2 or 3, or live equal to 1, is live; anything
                    // else, including a missing status read as 1, is upcoming.
                    int status = m.optInt("status", 1);
                    int live = m.optInt("live", 0);
                    if (status == 4) {
                        item.setFinished(true);
                        // Missing score fields default to 0, giving 0 - 0.
                        item.setScore(m.optString("home_scores", "0") + " - " + m.optString("away_scores", "0"));
                        item.setStatusText("انتهت");
                    } else if (status == 2 || status == 3 || (live == 1 && status != 4)) {
                        item.setLive(true);
                        item.setScore(m.optString("home_scores", "0") + " - " + m.optString("away_scores", "0"));
                        item.setStatusText("مباشر الآن");
                    } else {
                        // Only upcoming matches get a time text, taken from match_timestamp in
                        // epoch seconds.
                        long ts = m.optLong("match_timestamp", 0);
                        if (ts > 0) {
                            Date md = new Date(ts * 1000L);
                            SimpleDateFormat fmt = new SimpleDateFormat("hh:mm a", new java.util.Locale("ar"));
                            item.setTimeText(fmt.format(md));
                        }
                        item.setStatusText("لم تبدأ");
                    }

                    matches.add(item);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "YSScores fetch error: " + e.getMessage());
        }
        return matches;
    }

    /**
     * Returns null for null input or any decoding or decryption failure, and the trimmed input
     * unchanged when it lacks the k1 prefix.
     */
    private static String decryptYallshotPayload(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            String input = raw.trim();
            if (!input.startsWith("k1")) {
                return input;
            }

            String payload = input.substring(2);
            // The text after k1 is reversed, then each character is replaced by the URL-safe
            // Base64 character at the same index in the standard alphabet; a character missing
            // from the custom alphabet fails the whole payload.
            String reversed = new StringBuilder(payload).reverse().toString();
            String alphabet = "MiljRIn9PX1o63wGBYTtFsKmEkSur-pC_U02cvzAdy5e8ZqLDgJ4OhVN7QbHxfWa";
            String standard = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

            StringBuilder mapped = new StringBuilder(reversed.length());
            for (int i = 0; i < reversed.length(); i++) {
                int idx = alphabet.indexOf(reversed.charAt(i));
                if (idx < 0) {
                    return null;
                }
                mapped.append(standard.charAt(idx));
            }

            // Converts URL-safe Base64 to the standard form and pads it to a multiple of 4, so a
            // length of 10 gains two equals signs.
            String normalized = mapped.toString().replace('-', '+').replace('_', '/');
            while (normalized.length() % 4 != 0) {
                normalized += "=";
            }

            byte[] packed = Base64.decode(normalized, Base64.DEFAULT);
            byte[] key = Base64.decode("YOUR_BASE64_AES_KEY", Base64.DEFAULT);

            // The packed layout is a 12-byte IV followed by ciphertext, so 12 bytes or fewer leave
            // nothing to decrypt.
            if (packed.length <= 12) {
                return null;
            }
            byte[] iv = Arrays.copyOfRange(packed, 0, 12);
            byte[] encrypted = Arrays.copyOfRange(packed, 12, packed.length);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit GCM tag is checked in doFinal; a mismatch throws and is caught below,
            // giving null.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] decrypted = cipher.doFinal(encrypted);
            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "decryptYallshotPayload error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads date as yyyy-MM-dd and time as HH:mm in UTC and formats them as hh:mm a in the Arabic
     * locale and device zone, so 18:30 UTC on a UTC+3 device shows 09:30 with the PM marker.
     */
    private static String formatYallshotLocalTime(String date, String time) {
        // A blank time gives an empty string whatever the date is.
        if (time == null || time.trim().isEmpty()) {
            return "";
        }
        try {
            if (date != null && !date.trim().isEmpty()) {
                SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date full = utcFormat.parse(date.trim() + " " + time.trim());
                if (full != null) {
                    SimpleDateFormat localFormat = new SimpleDateFormat("hh:mm a", new Locale("ar"));
                    localFormat.setTimeZone(TimeZone.getDefault());
                    return localFormat.format(full);
                }
            }
        } catch (Exception ignored) {
        }
        // With no date, or a date and time that do not parse, the trimmed raw time is shown
        // unconverted.
        return time.trim();
    }
}
