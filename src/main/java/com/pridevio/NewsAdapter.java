/*
 * Shows a list of news items in a RecyclerView and opens a detail screen when a row is tapped. A
 * VPN check from BaseActivity is stored at construction and refreshed by updateVpnStatus, and each
 * bind and each tap asks it again. While either the stored or the live check reports a VPN, rows
 * show a default image instead of loading the remote one, and taps do nothing. Text fields fall
 * back to fixed strings when an item's value is null.
 */
package com.pridevio;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pridevio.NewsActivity.NewsItem;

import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {
    private List<NewsItem> newsList;
    private Context context;
    /**
     * Stored VPN state: while true, it blocks image loads and taps even if a live check would find
     * no VPN, until updateVpnStatus refreshes it.
     */
    private boolean shouldBlockRequests = false;
    
    public NewsAdapter(List<NewsItem> newsList, Context context) {
        this.newsList = newsList;
        this.context = context;
        this.shouldBlockRequests = BaseActivity.isVpnActive(context);
    }
    
    @NonNull
    @Override
    public NewsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_news_home, parent, false);
        return new NewsViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull NewsViewHolder holder, int position) {
        // The adapter reads the list it was given directly, so changes made to that list show only
        // after a notify call.
        NewsItem item = newsList.get(position);
        
        // تعيين العنوان
        holder.newsTitle.setText(item.getTitle() != null ? item.getTitle() : "لا يوجد عنوان");
        
        // تعيين الفئة
        holder.newsCategory.setText(item.getCategory() != null ? item.getCategory() : "رياضة");
        
        // تعيين التاريخ
        holder.newsDate.setText(item.getDate() != null ? item.getDate() : "");
        
        // Cancels a load still running for the row's earlier item.
        Glide.with(context).clear(holder.newsImage);
        // التحقق من حالة VPN قبل تحميل الصورة
        if (item.getImageUrl() != null && !item.getImageUrl().isEmpty()) {
            // A default image is set when the URL is null or empty or a VPN is reported, so a
            // recycled row never keeps its previous item's picture.
            if (shouldBlockRequests || BaseActivity.isVpnActive(context)) {
                // إذا كان VPN مفعل، استخدم صورة افتراضية
                holder.newsImage.setImageResource(R.drawable.default_channel_image);
            } else {
                // تحميل الصورة من الإنترنت
                Glide.with(context)
                        .load(item.getImageUrl())
                        .placeholder(R.drawable.default_channel_image)
                        .error(R.drawable.default_channel_image)
                        .centerCrop()
                        .into(holder.newsImage);
            }
        } else {
            // استخدام صورة افتراضية
            holder.newsImage.setImageResource(R.drawable.default_channel_image);
        }
        
        // إضافة OnClickListener لعرض الخبر
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check runs again at tap time, so a VPN that started after binding still
                // stops the screen from opening.
                if (shouldBlockRequests || BaseActivity.isVpnActive(context)) {
                    return;
                }
                
                // The detail screen receives every field as a string extra; null values are passed
                // through as null extras.
                Intent intent = new Intent(context, ViewNewsActivity.class);
                intent.putExtra("title", item.getTitle());
                intent.putExtra("content", item.getContent());
                intent.putExtra("imageUrl", item.getImageUrl());
                intent.putExtra("category", item.getCategory());
                intent.putExtra("date", item.getDate());
                intent.putExtra("source", item.getSource());
                intent.putExtra("link", item.getLink());
                context.startActivity(intent);
            }
        });
    }
    
    @Override
    public int getItemCount() {
        // newsList must not be null, since its size is read without a check.
        return newsList.size();
    }
    
    public void updateVpnStatus() {
        shouldBlockRequests = BaseActivity.isVpnActive(context);
        // notifyDataSetChanged rebinds every visible row, so image loading and the tap check pick
        // up the new state.
        notifyDataSetChanged();
    }
    
    public static class NewsViewHolder extends RecyclerView.ViewHolder {
        ImageView newsImage;
        TextView newsTitle;
        TextView newsDate;
        TextView newsCategory;
        
        /**
         * Looks up the four views once per inflated row; if item_news_home lacks one of these ids,
         * that field stays null and binding it fails.
         */
        public NewsViewHolder(@NonNull View itemView) {
            super(itemView);
            newsImage = itemView.findViewById(R.id.newsImage);
            newsTitle = itemView.findViewById(R.id.newsTitle);
            newsCategory = itemView.findViewById(R.id.newsCategory);
            newsDate = itemView.findViewById(R.id.newsDate);
        }
    }
}
