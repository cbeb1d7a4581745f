/*
 * Supplies channel cards to a GridView: each row shows one Channel's name, logo, department and
 * quality and forwards taps to the listener given at construction. While a VPN is detected, logo
 * downloads and taps are suppressed. This uses both a flag captured by the constructor or
 * updateVpnStatus and a fresh check on every getView and tap. setChannels swaps the backing list
 * and redraws; the adapter keeps the list it is given by reference rather than copying it.
 */
package com.pridevio;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class ChannelGridAdapter extends BaseAdapter {
    /**
     * Cached VPN state, refreshed only by the constructor and updateVpnStatus. Every use combines
     * it with a live check.
     */
    private boolean shouldBlockRequests = false;
	private Context context;
    private List<Channel> channels;
    private LayoutInflater inflater;
    private OnChannelClickListener listener;
    
    public interface OnChannelClickListener {
        void onChannelClick(Channel channel);
    }
    
    public ChannelGridAdapter(Context context, List<Channel> channels, OnChannelClickListener listener) {
        this.context = context;
        // A null list becomes an empty one, so getCount never reads a null list.
        this.channels = channels != null ? channels : new ArrayList<Channel>();
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
		this.shouldBlockRequests = BaseActivity.isVpnActive(context);
    }
    
    @Override
    public int getCount() {
        return channels.size();
    }
    
    @Override
    public Channel getItem(int position) {
        // Out-of-range positions return null instead of throwing, and callers check for null.
        if (position >= 0 && position < channels.size()) {
            return channels.get(position);
        }
        return null;
    }
    
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across setChannels calls.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows look up their child views once and store them in a ViewHolder tag. Recycled
        // rows reuse those stored references.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.crad_channel, parent, false);
            holder = new ViewHolder();
            holder.channelName = convertView.findViewById(R.id.name_channel);
            holder.channelLogo = convertView.findViewById(R.id.img_logo_channel);
            holder.departmentName = convertView.findViewById(R.id.department_name);
            holder.channelQuality = convertView.findViewById(R.id.channel_quality);
            holder.container = convertView.findViewById(R.id.container_channel);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // التحقق من وجود channel
        final Channel channel = getItem(position);
        if (channel == null) {
            return convertView; // إرجاع view فارغ
        }
        
        // تعيين اسم القناة
        if (holder.channelName != null) {
            String name = channel.getName();
            holder.channelName.setText(name != null ? name : "غير معروف");
        }
        
        // تحميل صورة القناة
        if (holder.channelLogo != null) {
            // Cancels a load still running for the row's earlier channel.
            Glide.with(context).clear(holder.channelLogo);
            String imageUrl = channel.getLogoUrl();
            // Null, blank and literal "null" URLs all show the default image without making a
            // request.
            if (imageUrl == null || imageUrl.trim().isEmpty() || imageUrl.equals("null")) {
                holder.channelLogo.setImageResource(R.drawable.default_channel_image);
            } else {
                // تحميل الصورة فقط إذا لم تكن الشبكة محظورة
                if (!shouldBlockRequests && !BaseActivity.isVpnActive(context)) {
                    try {
                        // The default image is the placeholder while loading and the fallback on
                        // failure. The URL is trimmed before loading.
                        RequestOptions options = new RequestOptions()
							.placeholder(R.drawable.default_channel_image)
							.error(R.drawable.default_channel_image);

                        Glide.with(context)
							.load(imageUrl.trim())
							.apply(options)
							.transition(DrawableTransitionOptions.withCrossFade())
							.into(holder.channelLogo);
                    } catch (Exception e) {
                        Log.e("ChannelGridAdapter", "Error loading image: " + e.getMessage());
                        holder.channelLogo.setImageResource(R.drawable.default_channel_image);
                    }
                } else {
                    holder.channelLogo.setImageResource(R.drawable.default_channel_image);
                }
            }
        }
        
        // تعيين معلومات إضافية
        // A null value clears the text a recycled row still holds.
        if (holder.departmentName != null) {
            holder.departmentName.setText(channel.getDepartmentName());
        }

        if (holder.channelQuality != null) {
            holder.channelQuality.setText(channel.getQuality());
        }

        if (channel.getDrmKey() != null && !channel.getDrmKey().isEmpty() && holder.channelQuality != null) {
            // عرض الجودة للقنوات المشفرة
            holder.channelQuality.setText(channel.getQuality());
        }
        
        // إضافة مستمع للنقر
        holder.container.setOnClickListener(v -> {
            // Taps are dropped while either VPN check reports active. The lambda captures this
            // bind's channel, and the listener is set again on each bind, so a recycled row opens
            // the channel it currently shows.
            if (listener != null && !shouldBlockRequests && !BaseActivity.isVpnActive(context)) {
                listener.onChannelClick(channel);
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        TextView channelName;
        ImageView channelLogo;
        TextView departmentName;
        TextView channelQuality;
        View container;
    }
    
    /**
     * Keeps the given list by reference and redraws; null becomes an empty list.
     */
    public void setChannels(List<Channel> channels) {
        this.channels = channels != null ? channels : new ArrayList<Channel>();
        notifyDataSetChanged();
    }
	/**
	 * Re-reads the VPN state and redraws the rows, so logos and taps follow the new state.
	 */
	public void updateVpnStatus() {
		this.shouldBlockRequests = BaseActivity.isVpnActive(context);
		notifyDataSetChanged();
	}
}
