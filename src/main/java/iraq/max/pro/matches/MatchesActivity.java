/*
 * Shows a list of matches from MatchRepository, lets the user narrow it with four filter chips,
 * and turns a tapped match into playback. onCreate wires the views, then the filters, then the
 * list, in that order, and starts a load that is not forced; the refresh and retry buttons force a
 * reload. Choosing a match fetches its servers as JSON. One server plays directly; more than one
 * opens a picker dialog. openMatchInPlayer then builds a primary URL and backup URLs, hands them
 * to the shared ExoPlayerManager and brings MainActivity to the front. The fetch callbacks and
 * updateEmptyStateVisibility share the loading, empty and list views, and each callback stops
 * early once the activity is finishing or destroyed.
 */
package iraq.max.pro.matches;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import iraq.max.pro.R;
import iraq.max.pro.security.SecurityGuard;
import iraq.max.pro.util.ThemeManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchesActivity extends AppCompatActivity {

    private RecyclerView rvMatches;
    private View layoutLoading;
    private View layoutEmpty;
    private TextView tvEmptyMessage;
    private Button btnEmptyRetry;

    /**
     * setupFilters treats any clicked view that is not the live, upcoming or finished chip as the
     * ALL filter.
     */
    private TextView chipAll, chipLive, chipUpcoming, chipFinished;

    private MatchAdapter matchAdapter;
    /**
     * showProgressDialog dismisses any showing dialog before making a new one, so this field holds
     * at most one live dialog; onDestroy dismisses it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1. Security and device orientation setup
        SecurityGuard.init(this);
        iraq.max.pro.util.DeviceUtils.applyDeviceOrientation(this);

        // The layout must be inflated before initViews, because every findViewById lookup depends
        // on it.
        setContentView(R.layout.activity_matches);

        // 2. Setup controls and listeners
        initViews();
        // setupFilters copies the chip fields into an array, so it must run after initViews has
        // assigned them. setupRecyclerView uses rvMatches without a null check, so the layout must
        // contain rvMatchesList.
        setupFilters();
        setupRecyclerView();

        // 3. Initial matches load without forcing a refresh
        loadMatches(false);

        // UI Theme Polish
        ThemeManager.getInstance(this).applyTheme(this);
    }

    private void initViews() {
        View btnBack = findViewById(R.id.btnMatchesBack);
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        View btnRefresh = findViewById(R.id.btnMatchesRefresh);
        if (btnRefresh != null) {
            btnRefresh.setOnClickListener(v -> {
                // Manual user refresh clicked -> force a reload
                loadMatches(true);
            });
        }

        rvMatches = findViewById(R.id.rvMatchesList);
        layoutLoading = findViewById(R.id.layoutMatchesLoading);
        layoutEmpty = findViewById(R.id.layoutMatchesEmpty);
        tvEmptyMessage = findViewById(R.id.tvEmptyMessage);
        btnEmptyRetry = findViewById(R.id.btnEmptyRetry);

        if (btnEmptyRetry != null) {
            btnEmptyRetry.setOnClickListener(v -> loadMatches(true));
        }

        // Filters
        chipAll = findViewById(R.id.chipFilterAll);
        chipLive = findViewById(R.id.chipFilterLive);
        chipUpcoming = findViewById(R.id.chipFilterUpcoming);
        chipFinished = findViewById(R.id.chipFilterFinished);
    }

    private void setupFilters() {
        // The array holds the chip references taken at setup time, and chips that were not found
        // are skipped.
        TextView[] chips = {chipAll, chipLive, chipUpcoming, chipFinished};
        View.OnClickListener filterListener = v -> {
            // Visual states toggle
            for (TextView chip : chips) {
                if (chip != null) chip.setSelected(false);
            }
            // All chips are cleared first, so only the clicked chip stays selected.
            v.setSelected(true);

            // Chip selection still changes when no adapter exists, but filtering is skipped.
            if (matchAdapter == null) return;

            if (v == chipLive) {
                matchAdapter.applyFilter(MatchAdapter.FilterType.LIVE);
            } else if (v == chipUpcoming) {
                matchAdapter.applyFilter(MatchAdapter.FilterType.UPCOMING);
            } else if (v == chipFinished) {
                matchAdapter.applyFilter(MatchAdapter.FilterType.FINISHED);
            } else {
                matchAdapter.applyFilter(MatchAdapter.FilterType.ALL);
            }
            
            // A filter can leave zero items, for example when no match is live, so the empty panel
            // is checked again.
            updateEmptyStateVisibility();
        };

        if (chipAll != null) chipAll.setOnClickListener(filterListener);
        if (chipLive != null) chipLive.setOnClickListener(filterListener);
        if (chipUpcoming != null) chipUpcoming.setOnClickListener(filterListener);
        if (chipFinished != null) chipFinished.setOnClickListener(filterListener);
    }

    private void setupRecyclerView() {
        boolean isTvOrTablet = iraq.max.pro.util.DeviceUtils.isTvOrTablet(this);
        boolean isLandscape = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        
        // The column count is chosen once, at creation. A portrait phone gets a single-column
        // list, while a rotated phone or any TV or tablet gets a two-column grid.
        if (isTvOrTablet || isLandscape) {
            // 2 columns on tablet/TV or landscape phone
            rvMatches.setLayoutManager(new GridLayoutManager(this, 2));
        } else {
            // 1 column on portrait mobile device
            rvMatches.setLayoutManager(new LinearLayoutManager(this));
        }

        // The adapter calls onMatchSelected when an item is chosen.
        matchAdapter = new MatchAdapter(this, this::onMatchSelected);
        rvMatches.setAdapter(matchAdapter);
    }

    /**
     * Shows the loading view and hides the empty panel before fetching; forceRefresh is passed to
     * the repository unchanged.
     */
    private void loadMatches(boolean forceRefresh) {
        if (layoutLoading != null) {
            layoutLoading.setVisibility(View.VISIBLE);
        }
        if (layoutEmpty != null) {
            layoutEmpty.setVisibility(View.GONE);
        }

        MatchRepository.fetchMatches(this, forceRefresh, new MatchRepository.MatchesCallback() {
            @Override
            public void onSuccess(List<MatchItem> matches) {
                // The callback can arrive after the user has left the screen, so view updates are
                // skipped then.
                if (isFinishing() || isDestroyed()) return;
                
                if (layoutLoading != null) layoutLoading.setVisibility(View.GONE);
                
                if (matchAdapter != null) {
                    matchAdapter.updateData(matches);
                }
                
                // After new data arrives, the empty panel shows only when the adapter reports zero
                // items.
                updateEmptyStateVisibility();

                // TV/Tablet auto-focus on first list item
                if (iraq.max.pro.util.DeviceUtils.isTvOrTablet(MatchesActivity.this) && rvMatches != null && matches != null && !matches.isEmpty()) {
                    // Posting waits until the list has laid out its rows, so getChildAt(0) returns
                    // the first attached row instead of null.
                    rvMatches.post(() -> {
                        View firstItem = rvMatches.getChildAt(0);
                        if (firstItem != null) {
                            firstItem.requestFocus();
                        }
                    });
                }
            }

            @Override
            public void onError(String errorMessage) {
                if (isFinishing() || isDestroyed()) return;
                
                if (layoutLoading != null) layoutLoading.setVisibility(View.GONE);
                
                // The error goes where the user will see it. A failed first load with nothing
                // shown puts the message, or matches_empty when it is null, in the empty panel. A
                // failed refresh while, say, 20 matches are listed keeps the list and shows a
                // toast with a fixed fallback text.
                if (matchAdapter == null || matchAdapter.getItemCount() == 0) {
                    // Show errors in empty state
                    if (layoutEmpty != null) layoutEmpty.setVisibility(View.VISIBLE);
                    if (tvEmptyMessage != null) tvEmptyMessage.setText(errorMessage != null ? errorMessage : getString(R.string.matches_empty));
                } else {
                    Toast.makeText(MatchesActivity.this, errorMessage != null ? errorMessage : "فشل تحديث المباريات", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Runs after each load and each filter change, and resets the message to matches_empty,
     * replacing any error text left by onError.
     */
    private void updateEmptyStateVisibility() {
        if (matchAdapter == null || matchAdapter.getItemCount() == 0) {
            if (layoutEmpty != null) layoutEmpty.setVisibility(View.VISIBLE);
            if (tvEmptyMessage != null) tvEmptyMessage.setText(R.string.matches_empty);
        } else {
            if (layoutEmpty != null) layoutEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * A null match is ignored, and no dialog or fetch starts.
     */
    private void onMatchSelected(MatchItem match) {
        if (match == null) return;

        // Fetch the match servers while showing a progress dialog
        showProgressDialog(getString(R.string.matches_servers_loading));
        MatchServersFetcher.fetchServers(match.getId(), match.getMatchTitle(), new MatchServersFetcher.Callback() {
            @Override
            public void onSuccess(String serversJson) {
                // The progress dialog cannot be cancelled, so it is dismissed before the lifecycle
                // check, on both success and error.
                dismissProgressDialog();
                if (isFinishing() || isDestroyed()) return;

                try {
                    JSONObject jsonObj = new JSONObject(serversJson);
                    // Servers are read from "data" first, then from "servers". For example,
                    // {"servers":[...]} with no "data" key uses the "servers" array. optJSONArray
                    // returns null when the key is missing or is not an array.
                    JSONArray serversArr = jsonObj.optJSONArray("data");
                    if (serversArr == null) {
                        serversArr = jsonObj.optJSONArray("servers");
                    }

                    if (serversArr != null && serversArr.length() > 0) {
                        // With exactly one server the picker is skipped and index 0 plays.
                        if (serversArr.length() == 1) {
                            // Open player directly if single server is provided
                            openMatchInPlayer(match, serversArr.toString(), 0);
                        } else {
                            // Show servers selection Dialog with RecyclerView
                            showServerSelectionDialog(match, serversArr);
                        }
                    } else {
                        // A missing or empty array gives the no-stream toast.
                        Toast.makeText(MatchesActivity.this, R.string.matches_no_stream, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Malformed JSON is reported with a fixed toast and nothing plays.
                    Toast.makeText(MatchesActivity.this, "تعذر قراءة بيانات السيرفرات", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String message) {
                dismissProgressDialog();
                if (isFinishing() || isDestroyed()) return;
                Toast.makeText(MatchesActivity.this, message != null ? message : getString(R.string.matches_no_stream), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showServerSelectionDialog(MatchItem match, JSONArray serversArr) {
        if (isFinishing() || isDestroyed()) return;

        try {
            android.app.Dialog dialog = new android.app.Dialog(this);
            dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            android.view.View view = android.view.LayoutInflater.from(this).inflate(R.layout.dialog_match_servers, null);
            dialog.setContentView(view);
            
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
                // The dialog is 90% of the screen width, capped at 480dp. A 1080px screen at
                // density 3 gives min(972, 1440) = 972px. A 2560px screen at density 2 gives
                // min(2304, 960) = 960px.
                int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90f);
                int maxWidth = (int) (480 * getResources().getDisplayMetrics().density);
                dialog.getWindow().setLayout(Math.min(width, maxWidth), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            android.widget.TextView tvTitle = view.findViewById(R.id.tvDialogMatchTitle);
            if (tvTitle != null) {
                tvTitle.setText(match.getMatchTitle());
            }

            androidx.recyclerview.widget.RecyclerView rvServers = view.findViewById(R.id.rvServerList);
            rvServers.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this));
            
            // Entries that are not JSON objects are left out of the displayed list, but the whole
            // array string is still passed on to the player.
            List<org.json.JSONObject> serverList = new java.util.ArrayList<>();
            for (int i = 0; i < serversArr.length(); i++) {
                org.json.JSONObject obj = serversArr.optJSONObject(i);
                if (obj != null) {
                    serverList.add(obj);
                }
            }

            // The dialog is dismissed first, and any error while dismissing is ignored, so
            // playback still starts with the chosen position.
            MatchServerAdapter serverAdapter = new MatchServerAdapter(this, serverList, (position, host) -> {
                try {
                    dialog.dismiss();
                } catch (Throwable ignored) {}
                openMatchInPlayer(match, serversArr.toString(), position);
            });
            rvServers.setAdapter(serverAdapter);

            android.widget.Button btnCancel = view.findViewById(R.id.btnCloseServers);
            if (btnCancel != null) {
                btnCancel.setOnClickListener(v -> {
                    try {
                        dialog.dismiss();
                    } catch (Throwable ignored) {}
                });
            }

            dialog.show();

            // Auto focus the first server item for immediate keyboard/d-pad control
            if (rvServers != null) {
                // Posting after show lets the rows lay out before focus is requested, so a D-pad
                // user starts on the first server.
                rvServers.post(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    android.view.View firstFocusable = rvServers.getChildAt(0);
                    if (firstFocusable != null) {
                        firstFocusable.requestFocus();
                    }
                });
            }
        } catch (Throwable t) {
            // Any failure while building the dialog is only logged, and nothing plays.
            android.util.Log.w("MatchesActivity", "Could not show server dialog: " + t.getMessage());
        }
    }

    /**
     * Each server entry becomes a stream URL. The entry at selectedIndex becomes the primary, and
     * every other usable entry becomes a backup, in array order.
     */
    private void openMatchInPlayer(MatchItem match, String serversArrayJson, int selectedIndex) {
        if (isFinishing() || isDestroyed()) return;

        try {
            JSONArray arr = new JSONArray(serversArrayJson);
            // An out-of-range index falls back to 0. For example, index 5 with three servers plays
            // server 0.
            if (selectedIndex < 0 || selectedIndex >= arr.length()) selectedIndex = 0;

            List<String> backups = new ArrayList<>();
            String primaryUrl = "";

            for (int i = 0; i < arr.length(); i++) {
                JSONObject srvObj = arr.getJSONObject(i);
                // The URL comes from "url", then from "link". Entries with neither are skipped
                // entirely and count as neither primary nor backup.
                String url = srvObj.optString("url", srvObj.optString("link", ""));
                if (url.isEmpty()) continue;

                // Parse dynamic server required headers (User-Agent, Referer) if provided
                StringBuilder hUrl = new StringBuilder(url);
                JSONObject reqHeaders = srvObj.optJSONObject("headers");
                if (reqHeaders != null) {
                    java.util.Iterator<String> keys = reqHeaders.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        String v = reqHeaders.optString(k, "");
                        if (!v.isEmpty()) {
                            hUrl.append("|").append(k).append("=").append(v);
                        }
                    }
                } else {
                    String ua = srvObj.optString("user_agent", srvObj.optString("User-Agent", ""));
                    if (!ua.isEmpty()) hUrl.append("|User-Agent=").append(ua);
                    String ref = srvObj.optString("referer", srvObj.optString("Referer", ""));
                    if (!ref.isEmpty()) hUrl.append("|Referer=").append(ref);
                }

                String finalStreamUrl = hUrl.toString();

                if (i == selectedIndex) {
                    primaryUrl = finalStreamUrl;
                } else {
                    backups.add(finalStreamUrl);
                }
            }

            // Fallbacks if selected is invalid
            if (primaryUrl.isEmpty() && !backups.isEmpty()) {
                primaryUrl = backups.remove(0);
            }

            // With no usable URL at all, a toast is shown and no playback request is sent.
            if (primaryUrl.isEmpty()) {
                Toast.makeText(this, R.string.matches_no_stream, Toast.LENGTH_SHORT).show();
                return;
            }

            // When the match is null, a fixed Arabic title is used instead.
            String title = match != null ? match.getMatchTitle() : "بث مباشر";
            
            // Delegate to the singleton ExoPlayerManager.play()
            iraq.max.pro.player.ExoPlayerManager.Companion.getInstance(getApplicationContext())
                    .play(
                            title,
                            primaryUrl,
                            null,
                            backups, // backups list
                            "live"
                    );
            
            // Bring MainActivity back to the front
            android.content.Intent intent = new android.content.Intent(this, iraq.max.pro.MainActivity.class);
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task has the
            // activities above it finished, this one included, and receives the intent instead of
            // a new instance being created.
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            
        } catch (Exception e) {
            // A bad server entry, such as a non-object element read with getJSONObject, ends here
            // with a toast carrying the exception message.
            Toast.makeText(this, "تعذر تجهيز مشغل البث: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void showProgressDialog(String msg) {
        // No window is shown for an activity that is finishing or destroyed. The dialog cannot be
        // cancelled, so only dismissProgressDialog closes it, and exceptions while showing it are
        // ignored.
        if (isFinishing() || isDestroyed()) return;
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Does nothing when no dialog was made or it is already hidden, so it can be called from both
     * fetch callbacks and from onDestroy.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The theme is applied again each time the activity comes to the foreground, not only in
        // onCreate.
        ThemeManager.getInstance(this).applyTheme(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a progress dialog that is still showing, so it is not left attached to the
        // destroyed window.
        dismissProgressDialog();
    }
}
