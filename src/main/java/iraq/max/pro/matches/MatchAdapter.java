/*
 * Shows a list of match cards in a RecyclerView and filters them by live, upcoming or finished
 * state. updateData replaces the master list and then re-runs the current filter. applyFilter
 * rebuilds the visible list from the master list and redraws everything, so the last chosen filter
 * survives data refreshes. onBindViewHolder reads only the visible list, loads team logos with
 * Glide, and normalises the score and status badge. It also wires a focus animation and click
 * handling to the listener given to the constructor.
 */
package iraq.max.pro.matches;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import iraq.max.pro.R;

import java.util.ArrayList;
import java.util.List;

public class MatchAdapter extends RecyclerView.Adapter<MatchAdapter.MatchViewHolder> {

    public interface OnMatchClickListener {
        void onMatchClick(MatchItem item);
    }

    public enum FilterType {
        ALL,
        LIVE,
        UPCOMING,
        FINISHED
    }

    private final Context context;
    private final OnMatchClickListener listener;

    /**
     * Master copy of the matches last passed to updateData; it is never bound directly and only
     * applyFilter reads it.
     */
    private final List<MatchItem> fullList = new ArrayList<>();
    /**
     * Subset of fullList that getItemCount and onBindViewHolder use; adapter positions refer to
     * this list, so it must be rebuilt through applyFilter whenever fullList changes.
     */
    private final List<MatchItem> displayedList = new ArrayList<>();

    /**
     * Remembered so updateData can reapply the same filter; it starts as ALL, so every item shows
     * until a filter is chosen.
     */
    private FilterType currentFilter = FilterType.ALL;

    public MatchAdapter(Context context, OnMatchClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void updateData(List<MatchItem> newList) {
        // The elements are copied into fullList rather than keeping the caller's list, so later
        // changes to newList don't reach the adapter; a null list leaves the adapter empty.
        fullList.clear();

        if (newList != null) {
            fullList.addAll(newList);
        }

        // Reapplies the remembered filter, which also triggers the redraw; without it the visible
        // list would keep showing the old matches.
        applyFilter(currentFilter);
    }

    /**
     * Rebuilds displayedList in fullList order. An item flagged both live and finished passes both
     * the LIVE and the FINISHED filter but not UPCOMING, because isUpcoming needs both flags to be
     * false.
     */
    public void applyFilter(FilterType filterType) {
        currentFilter = filterType;
        displayedList.clear();

        for (MatchItem item : fullList) {
            switch (currentFilter) {
                case LIVE:
                    if (item.isLive()) {
                        displayedList.add(item);
                    }
                    break;

                case UPCOMING:
                    if (item.isUpcoming()) {
                        displayedList.add(item);
                    }
                    break;

                case FINISHED:
                    if (item.isFinished()) {
                        displayedList.add(item);
                    }
                    break;

                // ALL, and any value without its own case, keeps every item.
                case ALL:
                default:
                    displayedList.add(item);
                    break;
            }
        }

        // A full redraw is used because filtering can add and remove items anywhere; no per-item
        // change events are sent.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MatchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_match_card, parent, false);

        return new MatchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MatchViewHolder holder, int position) {
        // The position indexes the filtered list, not fullList.
        MatchItem item = displayedList.get(position);

        holder.tvLeagueName.setText(item.getChampionship());
        holder.tvTeam1Name.setText(item.getTeam1Name());
        holder.tvTeam2Name.setText(item.getTeam2Name());

        // Team 1 Glide Logo
        if (item.getTeam1Logo() != null && !item.getTeam1Logo().trim().isEmpty()) {
            // The trimmed URL is loaded at 120x120 and fitted inside the view, and the match icon
            // shows while it loads and if the load fails.
            Glide.with(context)
                    .load(item.getTeam1Logo().trim())
                    .override(120, 120)
                    .fitCenter()
                    .placeholder(R.drawable.ic_matches)
                    .error(R.drawable.ic_matches)
                    .into(holder.ivTeam1Logo);
        } else {
            // Cancels a load still pending for this card and sets the icon explicitly, so a
            // recycled card doesn't keep or later receive the previous match's logo.
            Glide.with(context).clear(holder.ivTeam1Logo);
            holder.ivTeam1Logo.setImageResource(R.drawable.ic_matches);
        }

        // Team 2 Glide Logo
        if (item.getTeam2Logo() != null && !item.getTeam2Logo().trim().isEmpty()) {
            Glide.with(context)
                    .load(item.getTeam2Logo().trim())
                    .override(120, 120)
                    .fitCenter()
                    .placeholder(R.drawable.ic_matches)
                    .error(R.drawable.ic_matches)
                    .into(holder.ivTeam2Logo);
        } else {
            Glide.with(context).clear(holder.ivTeam2Logo);
            holder.ivTeam2Logo.setImageResource(R.drawable.ic_matches);
        }

        String score = item.getScore();

        if (score != null) {
            // Angle brackets are removed before trimming, so a score of "<2 - 1>" is shown as "2 -
            // 1".
            score = score.replace(">", "").replace("<", "").trim();
        }

        // An empty score, a lone dash, or "vs" in any letter case means there is no score yet and
        // shows "VS"; for example "<vs>" is stripped to "vs" and then shown as "VS".
        if (score == null || score.isEmpty() || score.equals("-") || score.equalsIgnoreCase("vs")) {
            holder.tvMatchScore.setText("VS");
        } else {
            holder.tvMatchScore.setText(score);
        }

        // Live is checked before finished, so an item with both flags gets the live badge. Every
        // branch sets the text, colour and background, so a recycled card never keeps another
        // state's styling.
        if (item.isLive()) {
            holder.tvMatchStatus.setText("🔴 مباشر");
            holder.tvMatchStatus.setTextColor(Color.WHITE);
            holder.tvMatchStatus.setBackgroundResource(R.drawable.bg_match_badge_live);

        } else if (item.isFinished()) {
            holder.tvMatchStatus.setText("انتهت");
            holder.tvMatchStatus.setTextColor(Color.parseColor("#E2E8F0"));
            holder.tvMatchStatus.setBackgroundResource(R.drawable.bg_match_badge_finished);

        } else {
            // Upcoming matches show their time text, or a fixed placeholder label when that text
            // is blank.
            String timeText = item.getTimeText();

            if (timeText == null || timeText.trim().isEmpty()) {
                holder.tvMatchStatus.setText("لم تبدأ");
            } else {
                holder.tvMatchStatus.setText(timeText.trim());
            }

            holder.tvMatchStatus.setTextColor(Color.WHITE);
            holder.tvMatchStatus.setBackgroundResource(R.drawable.bg_match_badge_upcoming);
        }

        String channel = item.getChannel();
        // A blank channel or commentator falls back to a fixed placeholder label, and an icon is
        // put in front.
        holder.tvMatchChannel.setText("📺 " + ((channel == null || channel.trim().isEmpty()) ? "غير محدد" : channel.trim()));

        String commentator = item.getCommentator();
        holder.tvMatchCommentator.setText("🎙️ " + ((commentator == null || commentator.trim().isEmpty()) ? "غير محدد" : commentator.trim()));

        /*
         * هذا هو تأثير التكبير والتصغير عند التنقل داخل RecyclerView.
         * يطبق على كامل الماتش كارد.
         */
        holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
            // Cancelling first stops a half-finished grow or shrink from fighting the new
            // animation when focus moves quickly between cards.
            view.animate().cancel();

            if (hasFocus) {
                // The focused card grows by 3% and is raised by 10 in translationZ so it stands
                // above its neighbours.
                view.animate()
                        .scaleX(1.03f)
                        .scaleY(1.03f)
                        .translationZ(10f)
                        .setDuration(120)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();
            } else {
                // On losing focus the card returns to normal size and height, a little faster than
                // it grew.
                view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .translationZ(0f)
                        .setDuration(100)
                        .start();
            }
        });

        // The lambda captures this bind's item, and the listeners are set again on every bind, so
        // a recycled card always opens the match it currently shows.
        View.OnClickListener openListener = v -> {
            if (listener != null) {
                listener.onMatchClick(item);
            }
        };

        holder.itemView.setOnClickListener(openListener);
        // The whole card and the watch button both open the same match.
        holder.btnWatchMatch.setOnClickListener(openListener);
    }

    @Override
    public int getItemCount() {
        return displayedList.size();
    }

    /**
     * Looks up the card's child views once per inflated layout, so binding avoids repeated
     * findViewById calls. Each id must exist in item_match_card, otherwise its field is null and
     * binding throws.
     */
    public static class MatchViewHolder extends RecyclerView.ViewHolder {

        final TextView tvLeagueName;

        final ImageView ivTeam1Logo;
        final TextView tvTeam1Name;

        final TextView tvMatchScore;
        final TextView tvMatchStatus;

        final ImageView ivTeam2Logo;
        final TextView tvTeam2Name;

        final TextView tvMatchChannel;
        final TextView tvMatchCommentator;

        final TextView btnWatchMatch;

        public MatchViewHolder(@NonNull View itemView) {
            super(itemView);

            tvLeagueName = itemView.findViewById(R.id.tvLeagueName);

            ivTeam1Logo = itemView.findViewById(R.id.ivTeam1Logo);
            tvTeam1Name = itemView.findViewById(R.id.tvTeam1Name);

            tvMatchScore = itemView.findViewById(R.id.tvMatchScore);
            tvMatchStatus = itemView.findViewById(R.id.tvMatchStatus);

            ivTeam2Logo = itemView.findViewById(R.id.ivTeam2Logo);
            tvTeam2Name = itemView.findViewById(R.id.tvTeam2Name);

            tvMatchChannel = itemView.findViewById(R.id.tvMatchChannel);
            tvMatchCommentator = itemView.findViewById(R.id.tvMatchCommentator);

            btnWatchMatch = itemView.findViewById(R.id.btnWatchMatch);
        }
    }
}
