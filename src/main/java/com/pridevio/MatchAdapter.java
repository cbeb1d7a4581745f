/*
 * Binds match rows held as string maps to item_match views. onBindViewHolder reads the keys team1,
 * team2, league, status_text, time, score1, score2, live_time, logo1 and logo2 from each row.
 * updateData swaps in a copy of a new list and redraws every row. loadLogo shows the default image
 * instead of fetching when a URL is absent or a VPN is active.
 */
package com.pridevio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the match rows the scrapers build: teams and logos, the score once a match has started or
 * its kick-off time before, the league and the status.
 */
public class MatchAdapter extends RecyclerView.Adapter<MatchAdapter.ViewHolder> {

    /**
     * Not final because updateData replaces it. The constructor keeps the caller's list itself,
     * not a copy.
     */
    private ArrayList<HashMap<String, String>> matches;
    private final Context context;

    public MatchAdapter(ArrayList<HashMap<String, String>> matches, Context context) {
        this.matches = matches;
        this.context = context;
    }

    public void updateData(ArrayList<HashMap<String, String>> data) {
        // A copy, because callers refill their own lists in place.
        matches = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_match, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HashMap<String, String> match = matches.get(position);
        holder.team1.setText(match.get("team1"));
        holder.team2.setText(match.get("team2"));
        holder.league.setText(match.get("league"));
        String status = match.get("status_text");
        // The result cell shows the kick-off time when status_text equals "قادم" or is missing.
        // Any other status shows the score pair, so score1 "2" and score2 "1" give "2 - 1".
        holder.result.setText("قادم".equals(status) || status == null
                ? match.get("time") : match.get("score1") + " - " + match.get("score2"));
        // When a live_time key is present, its value is appended after the status with one space
        // between them, for example the status followed by "67'".
        holder.status.setText(match.containsKey("live_time") ? status + " " + match.get("live_time") : status);
        loadLogo(match.get("logo1"), holder.logo1);
        loadLogo(match.get("logo2"), holder.logo2);
    }

    private void loadLogo(String url, ImageView view) {
        // The VPN check runs on every bind, so logos stop loading as soon as a VPN is seen. A null
        // or empty URL never reaches Glide.
        if (url == null || url.isEmpty() || BaseActivity.isVpnActive(context)) {
            view.setImageResource(R.drawable.default_channel_image);
        } else {
            Glide.with(context).load(url).placeholder(R.drawable.default_channel_image)
                    .error(R.drawable.default_channel_image).into(view);
        }
    }

    @Override
    public int getItemCount() {
        return matches.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView team1, team2, result, league, status;
        final ImageView logo1, logo2;

        ViewHolder(View itemView) {
            super(itemView);
            team1 = itemView.findViewById(R.id.team1_name);
            team2 = itemView.findViewById(R.id.team2_name);
            result = itemView.findViewById(R.id.match_result);
            league = itemView.findViewById(R.id.match_league);
            status = itemView.findViewById(R.id.match_status);
            logo1 = itemView.findViewById(R.id.team1_logo);
            logo2 = itemView.findViewById(R.id.team2_logo);
        }
    }
}
