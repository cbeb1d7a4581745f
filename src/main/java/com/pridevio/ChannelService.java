/*
 * Gives one method per read or write on the channels REST table. Each method passes the fixed
 * TABLE address and its own arguments to the matching SupabaseService call and returns that result
 * unchanged. Every method logs the request; on any exception it logs the message with the stack
 * trace and rethrows the same exception. Nothing is cached or retried here.
 */
package com.pridevio;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelService {
    private static final String TAG = "ChannelService";
    private static final String TABLE = "https://project.supabase.example/rest/v1/channels";
    /**
     * Created once per ChannelService and used by every method below.
     */
    private final SupabaseService supabaseService = new SupabaseService();

    // Get all channels
    public List<Channel> getAllChannels() throws IOException {
        try {
            Log.d(TAG, "Fetching all channels");
            List<Channel> result = supabaseService.getAll(TABLE, Channel.class);
            // A null result logs a count of 0 but still reaches the caller as null.
            Log.d(TAG, "Retrieved " + (result != null ? result.size() : 0) + " channels");
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Error getting all channels: " + e.getMessage(), e);
            // Rethrowing a variable typed Exception compiles under throws IOException because the
            // try body can only throw IOException or unchecked exceptions, so callers receive the
            // original exception type.
            throw e;
        }
    }
    
    // Get a channel by ID
    public Channel getChannelById(String channelId) throws IOException {
        try {
            Log.d(TAG, "Fetching channel by ID: " + channelId);
            return supabaseService.getById(TABLE, channelId, Channel.class);
        } catch (Exception e) {
            Log.e(TAG, "Error getting channel by ID: " + e.getMessage(), e);
            throw e;
        }
    }
    
    // Get channels by department
    public List<Channel> getChannelsByDepartment(String departmentId) throws IOException {
        try {
            Log.d(TAG, "Fetching channels by department: " + departmentId);
            Map<String, String> filter = new HashMap<>();
            // Single-column equality filter, passed to the service as a map from column name to
            // value.
            filter.put("department_id", departmentId);
            
            return supabaseService.filter(TABLE, filter, Channel.class);
        } catch (Exception e) {
            Log.e(TAG, "Error getting channels by department: " + e.getMessage(), e);
            throw e;
        }
    }
    
    // Create a new channel
    public boolean createChannel(Channel channel) throws IOException {
        try {
            // A null channel fails here with a NullPointerException, which the catch logs and
            // rethrows before any insert is attempted.
            Log.d(TAG, "Creating channel: " + channel.getName());
            boolean result = supabaseService.insert(TABLE, channel);
            Log.d(TAG, "Create channel result: " + result);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Error creating channel: " + e.getMessage(), e);
            throw e;
        }
    }
    
    // Update a channel
    public boolean updateChannel(String channelId, Channel channel) throws IOException {
        try {
            Log.d(TAG, "Updating channel: " + channelId);
            return supabaseService.update(TABLE, channelId, channel);
        } catch (Exception e) {
            Log.e(TAG, "Error updating channel: " + e.getMessage(), e);
            throw e;
        }
    }
    
    // Delete a channel
    public boolean deleteChannel(String channelId) throws IOException {
        try {
            Log.d(TAG, "Deleting channel: " + channelId);
            return supabaseService.delete(TABLE, channelId);
        } catch (Exception e) {
            Log.e(TAG, "Error deleting channel: " + e.getMessage(), e);
            throw e;
        }
    }
}
