/*
 * Fills a horizontal `RecyclerView` with `Channel` rows. Each row shows the channel's name, its
 * logo loaded through Glide, and a quality label that gains a lock symbol when the channel has a
 * DRM key. A click on the row forwards the row's channel to the listener. The list is kept by
 * reference and is never null. `setChannels` swaps it and redraws every row.
 */
package com.pridevio;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class HorizontalChannelAdapter extends RecyclerView.Adapter<HorizontalChannelAdapter.ViewHolder> {

    /**
     * This is the caller's own list, not a copy. Changes made to it from outside show only after a
     * notify call.
     */
    private List<Channel> channels;
    /**
     * The listener may be null, in which case clicks do nothing.
     */
    private OnChannelClickListener listener;

    public HorizontalChannelAdapter(List<Channel> channels, OnChannelClickListener listener) {
        this.channels = channels != null ? channels : new ArrayList<>();
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent supplies layout params while attach stays false, because `RecyclerView` adds
        // the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.crad_channel_horizontal, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Entries in the list may be null. They are handled by the branch below rather than
        // skipped.
        Channel channel = channels.get(position);
        // A null entry clears a recycled holder's earlier contents and click.
        if (channel == null) {
            holder.channelName.setText("");
            Glide.with(holder.itemView.getContext()).clear(holder.channelLogo);
            holder.channelLogo.setImageResource(R.drawable.default_channel_image);
            holder.channelQuality.setText("");
            holder.container.setOnClickListener(null);
            return;
        }

        // A missing name shows a fixed fallback label instead of empty text.
        holder.channelName.setText(channel.getName() != null ? channel.getName() : "غير معروف");

        // تحميل الصورة باستخدام Glide
        String logoUrl = channel.getLogoUrl();
        // Blank URLs and the literal text "null" count as no logo. For example, "  " trims to
        // empty and gets the default image.
        if (logoUrl != null && !logoUrl.trim().isEmpty() && !logoUrl.equals("null")) {
            try {
                RequestOptions requestOptions = new RequestOptions()
                        .placeholder(R.drawable.default_channel_image)
                        .error(R.drawable.default_channel_image);

                // The trimmed URL is loaded. While it loads, and if loading fails, the row shows
                // the default channel image.
                Glide.with(holder.itemView.getContext())
                        .load(logoUrl.trim())
                        .apply(requestOptions)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(holder.channelLogo);
            } catch (Exception e) {
                Log.e("HorizontalChannelAdapter", "Error loading image: " + e.getMessage());
                holder.channelLogo.setImageResource(R.drawable.default_channel_image);
            }
        } else {
            // Cancels a load still running for the row's earlier channel.
            Glide.with(holder.itemView.getContext()).clear(holder.channelLogo);
            holder.channelLogo.setImageResource(R.drawable.default_channel_image);
        }

        // تحديد الجودة
        if (channel.getQuality() != null) {
            // Every branch sets the quality text, so a recycled row never keeps the previous
            // channel's label.
            holder.channelQuality.setText(channel.getQuality());
        } else {
            holder.channelQuality.setText("");
        }

        // إضافة أيقونة القفل إذا كان هناك مفتاح DRM
        if (channel.getDrmKey() != null && !channel.getDrmKey().isEmpty()) {
            // This overwrites the label set above. Quality "HD" with a non-empty key gives "HD 🔐",
            // and a null quality with a key gives just "🔐".
            holder.channelQuality.setText((channel.getQuality() != null ? channel.getQuality() + " " : "") + "🔐");
        }

        // The lambda captures this bind's channel. Rebinding a recycled holder replaces the
        // listener, so a click always reports the row's current channel.
        holder.container.setOnClickListener(v -> {
            if (listener != null) {
                Log.d("HorizontalChannelAdapter", "Channel clicked: " + channel.getName());
                listener.onChannelClick(channel);
            }
        });
    }

    @Override
    public int getItemCount() {
        return channels != null ? channels.size() : 0;
    }

    public void setChannels(List<Channel> channels) {
        this.channels = channels != null ? channels : new ArrayList<>();
        // Every row is rebound, since no per-item change is computed.
        notifyDataSetChanged();
    }

    public interface OnChannelClickListener {
        void onChannelClick(Channel channel);
    }

    /**
     * The holder looks up its four views once per row view. An id that is missing from
     * `crad_channel_horizontal` leaves a null field, which fails at bind time.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView channelName;
        public ImageView channelLogo;
        public TextView channelQuality;
        public View container;

        public ViewHolder(View itemView) {
            super(itemView);
            channelName = itemView.findViewById(R.id.name_channel);
            channelLogo = itemView.findViewById(R.id.img_logo_channel);
            channelQuality = itemView.findViewById(R.id.channel_quality);
            container = itemView.findViewById(R.id.container_channel);
        }
    }
}
