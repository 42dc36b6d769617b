/*
 * Lists the stream servers for a match, each one a JSON object, and reports which one is picked.
 * The list is kept by reference rather than copied, so the adapter must be notified after its
 * owner changes it. Each row shows the object's name, grows slightly on focus, and on click passes
 * its position and object to the listener.
 */
package iraq.max.pro.matches;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import iraq.max.pro.R;

import java.util.List;

import org.json.JSONObject;

public class MatchServerAdapter extends RecyclerView.Adapter<MatchServerAdapter.ServerViewHolder> {

    public interface OnServerSelectedListener {
        void onServerSelected(int position, JSONObject serverJson);
    }

    private final Context context;
    private final List<JSONObject> serverList;
    private final OnServerSelectedListener listener;

    public MatchServerAdapter(
            Context context,
            List<JSONObject> serverList,
            OnServerSelectedListener listener
    ) {
        this.context = context;
        this.serverList = serverList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ServerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_match_server, parent, false);

        return new ServerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ServerViewHolder holder, int position) {
        JSONObject server = serverList.get(position);

        // When the object has no name key, a label is built from the position counted from one, so
        // position 0 gets the label ending in 1.
        String name = server.optString("name", "سيرفر " + (position + 1));

        holder.tvName.setText(name);

        holder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
            // Cancelling first keeps rapid focus changes from stacking animations; the grow here
            // is 2%, with no lift unlike the match cards.
            view.animate().cancel();

            if (hasFocus) {
                view.animate()
                        .scaleX(1.02f)
                        .scaleY(1.02f)
                        .setDuration(100)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();
            } else {
                view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(80)
                        .start();
            }
        });

        // The position and object are captured at bind time, and the listener is replaced on every
        // bind, so a recycled row reports its current entry.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onServerSelected(position, server);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        return serverList != null ? serverList.size() : 0;
    }

    public static class ServerViewHolder extends RecyclerView.ViewHolder {

        final TextView tvName;

        public ServerViewHolder(@NonNull View itemView) {
            super(itemView);

            // The layout must contain this id, otherwise tvName is null and setText throws in
            // onBindViewHolder.
            tvName = itemView.findViewById(R.id.tvServerItemName);
        }
    }
}
