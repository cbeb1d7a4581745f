/*
 * Keeps departments and channels in memory and in SharedPreferences, and decides on each request
 * whether to answer from that cache or from the server. Callers use the getInstance singleton,
 * whose constructor restores both lists and their load times from storage. getDepartments and
 * getChannels choose a path from the cache age and a shared force-refresh flag. Fresh loads run on
 * new threads through DepartmentService and ChannelService, replace the in-memory list and write
 * both lists back with saveDataToStorage. The lookup methods search only the in-memory lists.
 */
package com.pridevio;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataManager {
    // Constants
    private static final String PREFS_NAME = "PrideVioData";
    private static final String KEY_DEPARTMENTS = "departments";
    private static final String KEY_CHANNELS = "channels";
    private static final String KEY_LAST_UPDATE_DEPARTMENTS = "last_update_departments";
    private static final String KEY_LAST_UPDATE_CHANNELS = "last_update_channels";
    private static final String KEY_DATA_VERSION = "data_version";
    /**
     * One flag serves both lists: whichever of getDepartments or getChannels runs first reads it
     * and clears it, and the other getter then follows its normal age rules. Example: after
     * setForceRefreshNextTime, getDepartments loads fresh, and a following getChannels may still
     * return cached channels.
     */
    private static final String KEY_FORCE_REFRESH = "force_refresh";
    private static final String TAG = "DataManager";
    /**
     * Age limits in milliseconds. Data younger than 30 minutes is served as is. Data 30 to 59
     * minutes old is served and also reloaded in the background. At 60 minutes or older, callers
     * wait for a fresh load.
     */
    private static final long CACHE_DURATION = 30 * 60 * 1000L; // 30 minutes in milliseconds
    /**
     * A stored version lower than this clears the cache at startup. A missing version reads as 1,
     * so storage never written by saveDataToStorage is cleared too. saveDataToStorage stamps this
     * value on every write.
     */
    private static final int CURRENT_DATA_VERSION = 2;

    // Singleton instance
    private static DataManager instance;

    // Services
    private DepartmentService departmentService;
    private ChannelService channelService;
    private SharedPreferences prefs;
    private Gson gson;

    // Cached data
    public volatile List<Department> cachedDepartments;
    /**
     * This class only ever replaces these fields with a whole new list and never mutates them, so
     * volatile publishes each new list to other threads. The getters treat an empty list the same
     * as no cache.
     */
    public volatile List<Channel> cachedChannels;
    /**
     * Epoch milliseconds of the last successful load, or 0 when never loaded or cleared. With 0,
     * the age equals the whole clock value, far beyond both age limits.
     */
    private volatile long lastDepartmentsLoadTime = 0;
    private volatile long lastChannelsLoadTime = 0;

    // Loading state
    private volatile boolean isLoadingDepartments = false;
    /**
     * Set on the calling thread before a loader thread starts and cleared in the loader's finally,
     * so a getter called in between does not start a second load of the same list. refreshData
     * neither reads nor sets these flags.
     */
    private volatile boolean isLoadingChannels = false;

    // Callback interfaces
    public interface DataCallback<T> {
        /**
         * Runs on whatever thread delivers it: the caller's own thread for cached answers, or a
         * background loader thread for fresh loads.
         */
        void onSuccess(T data);
        void onError(String error);
    }

    public interface DataRefreshCallback {
        /**
         * success is true only when both lists were refreshed. message holds the last outcome text
         * or the exception message.
         */
        void onRefreshComplete(boolean success, String message);
    }

    /**
     * Reads and parses the stored JSON synchronously, so the first getInstance call pays that cost
     * on its calling thread.
     */
    private DataManager(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.gson = new Gson();
        this.departmentService = new DepartmentService();
        this.channelService = new ChannelService();

        // Load cached data from storage
        loadCachedData();
    }

    // Singleton with context
    public static synchronized DataManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context so the singleton does not hold the passed-in context;
            // later calls ignore their context argument.
            instance = new DataManager(context.getApplicationContext());
        }
        return instance;
    }

    // Load cached data from SharedPreferences
    private void loadCachedData() {
        try {
            // Check data version
            int savedVersion = prefs.getInt(KEY_DATA_VERSION, 1);
            // Example: a first install has no version key, so it reads 1, and 1 < 2 clears the
            // cache, leaving empty lists and zero load times.
            if (savedVersion < CURRENT_DATA_VERSION) {
                Log.d(TAG, "Data version outdated, clearing cache");
                clearCache();
                return;
            }

            // Load departments
            String departmentsJson = prefs.getString(KEY_DEPARTMENTS, null);
            if (departmentsJson != null) {
                Type departmentsType = new TypeToken<List<Department>>(){}.getType();
                // The TypeToken keeps the List element type for Gson; without it the elements
                // would not be parsed as Department objects.
                cachedDepartments = gson.fromJson(departmentsJson, departmentsType);
            }

            // Load channels
            String channelsJson = prefs.getString(KEY_CHANNELS, null);
            if (channelsJson != null) {
                Type channelsType = new TypeToken<List<Channel>>(){}.getType();
                cachedChannels = gson.fromJson(channelsJson, channelsType);
            }

            // Load timestamps
            lastDepartmentsLoadTime = prefs.getLong(KEY_LAST_UPDATE_DEPARTMENTS, 0);
            // Timestamps are read even when a list is absent, and the default of 0 marks that list
            // as never loaded.
            lastChannelsLoadTime = prefs.getLong(KEY_LAST_UPDATE_CHANNELS, 0);

            Log.d(TAG, "Cached data loaded - Departments: " +
                    (cachedDepartments != null ? cachedDepartments.size() : 0) +
                    ", Channels: " + (cachedChannels != null ? cachedChannels.size() : 0));

        } catch (Exception e) {
            Log.e(TAG, "Error loading cached data: " + e.getMessage());
            // Initialize empty lists as fallback
            cachedDepartments = new ArrayList<>();
            cachedChannels = new ArrayList<>();
        }
    }

    // Get departments (with caching logic)
    public synchronized void getDepartments(DataCallback<List<Department>> callback) {
        // Check if force refresh is requested
        boolean forceRefresh = prefs.getBoolean(KEY_FORCE_REFRESH, false);
        // The method is synchronized, so reading and clearing the flag and the
        // isLoadingDepartments check-and-start act as one step against concurrent calls. The flag
        // is cleared before the load starts, so a failed forced load is not forced again.
        if (forceRefresh) {
            Log.d(TAG, "Force refresh requested, loading fresh departments");
            // Clear force refresh flag
            prefs.edit().putBoolean(KEY_FORCE_REFRESH, false).apply();
            loadFreshDepartments(callback);
            return;
        }
        
        // Check if we have valid cached data
        if (cachedDepartments != null && !cachedDepartments.isEmpty()) {
            // Example with CACHE_DURATION of 1,800,000 ms: an age of 600,000 ms returns the cache
            // only; 2,700,000 ms returns the cache and starts a background load; 4,000,000 ms
            // skips both branches and waits for a fresh load.
            long currentTime = System.currentTimeMillis();
            
            // Return cached data if it's fresh
            if (currentTime - lastDepartmentsLoadTime < CACHE_DURATION) {
                Log.d(TAG, "Returning cached departments from memory");
                callback.onSuccess(cachedDepartments);
                return;
            }
            
            // If cache is stale, return stale data and load fresh in background
            if (currentTime - lastDepartmentsLoadTime < CACHE_DURATION * 2) {
                Log.d(TAG, "Returning cached departments from storage");
                callback.onSuccess(cachedDepartments);
                
                // Load fresh data in background if not already loading
                if (!isLoadingDepartments) {
                    // A null callback makes the loader update the cache silently, since this
                    // caller already has its answer.
                    loadFreshDepartments(null); // No callback needed for background update
                }
                return;
            }
        }
        
        // If no cache or cache is too old, load fresh data
        if (!isLoadingDepartments) {
            // Here the callback is answered later from the loader thread. If a load is already
            // running, the caller instead gets the current list at once through onSuccess, which
            // may be over 60 minutes old, or an empty list rather than onError.
            loadFreshDepartments(callback);
        } else {
            // If already loading, return current cached data or empty list
            callback.onSuccess(cachedDepartments != null ? cachedDepartments : new ArrayList<Department>());
        }
    }

    // Get channels (with caching logic)
    public synchronized void getChannels(DataCallback<List<Channel>> callback) {
        // Check if force refresh is requested
        boolean forceRefresh = prefs.getBoolean(KEY_FORCE_REFRESH, false);
        // Mirrors getDepartments step for step on the channel fields. Both getters lock this same
        // object, so a channel request waits while a department request is deciding.
        if (forceRefresh) {
            Log.d(TAG, "Force refresh requested, loading fresh channels");
            // Clear force refresh flag
            prefs.edit().putBoolean(KEY_FORCE_REFRESH, false).apply();
            loadFreshChannels(callback);
            return;
        }
        
        // Check if we have valid cached data
        if (cachedChannels != null && !cachedChannels.isEmpty()) {
            long currentTime = System.currentTimeMillis();
            
            // Return cached data if it's fresh
            if (currentTime - lastChannelsLoadTime < CACHE_DURATION) {
                Log.d(TAG, "Returning cached channels from memory");
                callback.onSuccess(cachedChannels);
                return;
            }
            
            // If cache is stale, return stale data and load fresh in background
            if (currentTime - lastChannelsLoadTime < CACHE_DURATION * 2) {
                Log.d(TAG, "Returning cached channels from storage");
                callback.onSuccess(cachedChannels);
                
                // Load fresh data in background if not already loading
                if (!isLoadingChannels) {
                    loadFreshChannels(null); // No callback needed for background update
                }
                return;
            }
        }
        
        // If no cache or cache is too old, load fresh data
        if (!isLoadingChannels) {
            loadFreshChannels(callback);
        } else {
            // If already loading, return current cached data or empty list
            callback.onSuccess(cachedChannels != null ? cachedChannels : new ArrayList<Channel>());
        }
    }

    // Load fresh departments from server
    private void loadFreshDepartments(DataCallback<List<Department>> callback) {
        // Set before the thread starts rather than inside it, so a getter running right after this
        // call already sees a load in progress.
        isLoadingDepartments = true;
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Loading fresh departments from server");
                    // Blocking network call on the new thread. Any exception, including one
                    // rethrown by the service layer, is handled in the catch below.
                    List<Department> freshDepartments = departmentService.getAllDepartments();
                    
                    // A null or empty server answer never replaces the cache or its timestamp, so
                    // previously loaded departments survive.
                    if (freshDepartments != null && !freshDepartments.isEmpty()) {
                        // Update cache
                        cachedDepartments = freshDepartments;
                        // The timestamp is set before saving so that the stored load time matches
                        // the new list.
                        lastDepartmentsLoadTime = System.currentTimeMillis();
                        
                        // Save to storage
                        saveDataToStorage();
                        
                        Log.d(TAG, "Fresh departments loaded successfully: " + freshDepartments.size());
                        
                        if (callback != null) {
                            callback.onSuccess(freshDepartments);
                        }
                    } else {
                        Log.w(TAG, "No departments received from server");
                        if (callback != null) {
                            // Falling back to the cached list reports success, so the caller
                            // cannot tell a failed load from a fresh one when a cache exists.
                            if (cachedDepartments != null && !cachedDepartments.isEmpty()) {
                                callback.onSuccess(cachedDepartments);
                            } else {
                                callback.onError("No departments available");
                            }
                        }
                    }
                    
                } catch (Exception e) {
                    Log.e(TAG, "Error loading fresh departments: " + e.getMessage());
                    if (callback != null) {
                        if (cachedDepartments != null && !cachedDepartments.isEmpty()) {
                            callback.onSuccess(cachedDepartments);
                        } else {
                            callback.onError(e.getMessage());
                        }
                    }
                } finally {
                    // Runs on the loader thread after the callback returns, so the flag stays set
                    // while the callback runs.
                    isLoadingDepartments = false;
                }
            }
        }).start();
    }

    // Load fresh channels from server
    private void loadFreshChannels(DataCallback<List<Channel>> callback) {
        isLoadingChannels = true;
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Loading fresh channels from server");
                    List<Channel> freshChannels = channelService.getAllChannels();
                    
                    if (freshChannels != null && !freshChannels.isEmpty()) {
                        // Update cache
                        cachedChannels = freshChannels;
                        lastChannelsLoadTime = System.currentTimeMillis();
                        
                        // Save to storage
                        saveDataToStorage();
                        
                        Log.d(TAG, "Fresh channels loaded successfully: " + freshChannels.size());
                        
                        if (callback != null) {
                            callback.onSuccess(freshChannels);
                        }
                    } else {
                        Log.w(TAG, "No channels received from server");
                        if (callback != null) {
                            if (cachedChannels != null && !cachedChannels.isEmpty()) {
                                callback.onSuccess(cachedChannels);
                            } else {
                                callback.onError("No channels available");
                            }
                        }
                    }
                    
                } catch (Exception e) {
                    Log.e(TAG, "Error loading fresh channels: " + e.getMessage());
                    if (callback != null) {
                        if (cachedChannels != null && !cachedChannels.isEmpty()) {
                            callback.onSuccess(cachedChannels);
                        } else {
                            callback.onError(e.getMessage());
                        }
                    }
                } finally {
                    isLoadingChannels = false;
                }
            }
        }).start();
    }

    // Save data to SharedPreferences
    private void saveDataToStorage() {
        try {
            // Writes both lists every time, so a department load also rewrites the stored channel
            // JSON and its timestamp.
            SharedPreferences.Editor editor = prefs.edit();
            
            // Save departments
            if (cachedDepartments != null) {
                // Skipped for a null list, which leaves that list's stored JSON and time
                // unchanged.
                String departmentsJson = gson.toJson(cachedDepartments);
                editor.putString(KEY_DEPARTMENTS, departmentsJson);
                editor.putLong(KEY_LAST_UPDATE_DEPARTMENTS, lastDepartmentsLoadTime);
            }
            
            // Save channels
            if (cachedChannels != null) {
                String channelsJson = gson.toJson(cachedChannels);
                editor.putString(KEY_CHANNELS, channelsJson);
                editor.putLong(KEY_LAST_UPDATE_CHANNELS, lastChannelsLoadTime);
            }
            
            editor.putInt(KEY_DATA_VERSION, CURRENT_DATA_VERSION);
            // apply updates memory at once and writes to disk asynchronously, so loader threads
            // are not blocked on the file write.
            editor.apply();
            
            Log.d(TAG, "Data saved to storage successfully");
            
        } catch (Exception e) {
            Log.e(TAG, "Error saving data to storage: " + e.getMessage());
        }
    }

    // Force refresh all data
    public void refreshData(DataRefreshCallback callback) {
        // Fetches both lists on one new thread, departments first. An exception from the
        // department call skips the channel call and reports false with the exception message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Forced refresh started");
                    
                    List<Department> newDepartments = departmentService.getAllDepartments();
                    List<Channel> newChannels = channelService.getAllChannels();
                    
                    boolean departmentsSuccess = false;
                    boolean channelsSuccess = false;
                    // Each failed half overwrites this message, so when both fail the message
                    // names channels only.
                    String message = "Data refreshed successfully";
                    
                    // Update departments
                    if (newDepartments != null && !newDepartments.isEmpty()) {
                        // Each list that arrived replaces the in-memory cache on its own, even
                        // when the other fails.
                        cachedDepartments = newDepartments;
                        lastDepartmentsLoadTime = System.currentTimeMillis();
                        departmentsSuccess = true;
                        Log.d(TAG, "Departments refreshed: " + newDepartments.size());
                    } else {
                        message = "Failed to refresh departments";
                        Log.w(TAG, "Failed to refresh departments");
                    }
                    
                    // Update channels
                    if (newChannels != null && !newChannels.isEmpty()) {
                        cachedChannels = newChannels;
                        lastChannelsLoadTime = System.currentTimeMillis();
                        channelsSuccess = true;
                        Log.d(TAG, "Channels refreshed: " + newChannels.size());
                    } else {
                        message = "Failed to refresh channels";
                        Log.w(TAG, "Failed to refresh channels");
                    }
                    
                    // Save to storage only if both succeeded
                    if (departmentsSuccess && channelsSuccess) {
                        // When only one list refreshed, memory holds the new list while storage
                        // keeps the older copy until a later save.
                        saveDataToStorage();
                        Log.d(TAG, "Forced refresh completed successfully");
                    }
                    
                    if (callback != null) {
                        callback.onRefreshComplete(departmentsSuccess && channelsSuccess, message);
                    }
                    
                } catch (Exception e) {
                    Log.e(TAG, "Error in forced refresh: " + e.getMessage());
                    if (callback != null) {
                        callback.onRefreshComplete(false, e.getMessage());
                    }
                }
            }
        }).start();
    }

    // Set force refresh flag for next data request
    public void setForceRefreshNextTime() {
        // Only sets the flag; the next getDepartments or getChannels call acts on it.
        prefs.edit().putBoolean(KEY_FORCE_REFRESH, true).apply();
        Log.d(TAG, "Force refresh set for next data request");
    }

    // Clear all cached data
    public void clearCache() {
        try {
            // Empty lists rather than null, so the getters see no cache and the lookups find
            // nothing.
            cachedDepartments = new ArrayList<>();
            cachedChannels = new ArrayList<>();
            lastDepartmentsLoadTime = 0;
            lastChannelsLoadTime = 0;
            
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(KEY_DEPARTMENTS);
            editor.remove(KEY_CHANNELS);
            editor.remove(KEY_LAST_UPDATE_DEPARTMENTS);
            editor.remove(KEY_LAST_UPDATE_CHANNELS);
            // The data_version key is kept, so after a startup clear the stored version stays old
            // until saveDataToStorage writes the current one.
            editor.remove(KEY_FORCE_REFRESH);
            editor.apply();
            
            Log.d(TAG, "Cache cleared successfully");
            
        } catch (Exception e) {
            Log.e(TAG, "Error clearing cache: " + e.getMessage());
        }
    }

    // Get cache statistics
    public long getLastUpdateTime() {
        // The more recent load time of the two lists, or 0 if neither has loaded.
        return Math.max(lastDepartmentsLoadTime, lastChannelsLoadTime);
    }

    public boolean isDataFresh() {
        long currentTime = System.currentTimeMillis();
        // True only when both lists are under 30 minutes old. After clearCache both times are 0,
        // so it returns false.
        return (currentTime - lastDepartmentsLoadTime < CACHE_DURATION) && 
               (currentTime - lastChannelsLoadTime < CACHE_DURATION);
    }

    public int getDepartmentsCount() {
        return cachedDepartments != null ? cachedDepartments.size() : 0;
    }

    public int getChannelsCount() {
        return cachedChannels != null ? cachedChannels.size() : 0;
    }

    // Lookup helpers over the cached data
    public Department getDepartmentById(String departmentId) {
        if (cachedDepartments == null) return null;
        
        // Linear scan over the in-memory list. A null argument never matches, because equals(null)
        // is false.
        for (Department department : cachedDepartments) {
            if (department.getId() != null && department.getId().equals(departmentId)) {
                return department;
            }
        }
        return null;
    }

    public Channel getChannelById(String channelId) {
        if (cachedChannels == null) return null;
        
        for (Channel channel : cachedChannels) {
            if (channel.getId() != null && channel.getId().equals(channelId)) {
                return channel;
            }
        }
        return null;
    }

    public List<Channel> getChannelsByDepartment(String departmentId) {
        // Returns a new list on every call, empty when nothing matches or no channels are cached,
        // and never null.
        List<Channel> departmentChannels = new ArrayList<>();
        if (cachedChannels == null) return departmentChannels;
        
        for (Channel channel : cachedChannels) {
            if (channel.getDepartmentId() != null && channel.getDepartmentId().equals(departmentId)) {
                departmentChannels.add(channel);
            }
        }
        return departmentChannels;
    }
    
    // Convenience overloads for int IDs
    public Department getDepartmentById(int departmentId) {
        // Example: 7 becomes "7", which matches only an id stored as exactly that string.
        return getDepartmentById(String.valueOf(departmentId));
    }
    
    public Channel getChannelById(int channelId) {
        return getChannelById(String.valueOf(channelId));
    }
    
    public List<Channel> getChannelsByDepartment(int departmentId) {
        return getChannelsByDepartment(String.valueOf(departmentId));
    }
}
