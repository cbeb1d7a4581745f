/*
 * Shows one row per day from a list of string maps and reports taps by position. Each row displays
 * the map's display_date, or its title when the date is missing or the title is one of three
 * relative day names. A row is highlighted when is_selected holds the string true.
 */
package com.pridevio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

public class DaysAdapter extends RecyclerView.Adapter<DaysAdapter.ViewHolder> {

    /**
     * Held by reference, so changes to the caller's list appear after the caller notifies the
     * adapter.
     */
    private final ArrayList<HashMap<String, String>> days;
    private final OnDayClickListener listener;

    public interface OnDayClickListener {
        void onDayClick(int position);
    }

    public DaysAdapter(ArrayList<HashMap<String, String>> days, OnDayClickListener listener) {
        this.days = days;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HashMap<String, String> day = days.get(position);
        String title = day.get("title");
        // The three titles tested below are the relative names from the comment that follows. They
        // are shown as is even when a date is present.
        String displayDate = day.get("display_date");
        
        // Use display_date if available, unless the title is today, tomorrow or yesterday
        if (displayDate != null && !displayDate.isEmpty() && !title.equals("اليوم") && !title.equals("غداً") && !title.equals("أمس")) {
            holder.dayText.setText(displayDate);
        } else {
            holder.dayText.setText(title);
        }

        // Any value other than exactly "true", including a missing key, renders the row as
        // unselected.
        boolean isSelected = "true".equals(day.get("is_selected"));

        if (isSelected) {
            holder.container.setBackgroundResource(R.drawable.day_background_selected);
            // Colors are ARGB ints with a fully opaque alpha byte.
            holder.dayText.setTextColor(0xFF00F2FE);
        } else {
            holder.container.setBackgroundResource(R.drawable.day_background_normal);
            holder.dayText.setTextColor(0xFF666666);
        }

        // The click reports the position captured when this row was bound. The listener decides
        // what the tap does, and this adapter changes no state itself.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDayClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        TextView dayText;

        ViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            dayText = itemView.findViewById(R.id.day_text);
        }
    }
}
