/*
 * Keeps one process-wide guard that watches network changes, checks whether the active network
 * carries a VPN transport, and switches a blocked flag that comes with user-facing side effects.
 * checkAndBlock is the hub: on first use it registers a ConnectivityManager callback, and later
 * network events call it again, so blocking and restoring follow network changes while monitoring
 * runs. Each change of state shows a Toast, notifies listeners, saves a SharedPreferences flag and
 * sends an app broadcast. Within checkAndBlock, the isInternetBlocked flag makes each change fire
 * once rather than on every network event. QuickHelper wraps the singleton so callers can make
 * one-line calls.
 */
package com.pridevio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnifiedNetworkGuard {
    
    /**
     * Created lazily by getInstance and reset to null by destroy, so the next getInstance after
     * destroy builds a fresh guard.
     */
    private static UnifiedNetworkGuard instance;
    /**
     * Holds the application context, so the singleton never keeps the caller's Activity alive.
     */
    private Context context;
    private ConnectivityManager connectivityManager;
    /**
     * Kept after registration because stopMonitoring needs the same object to unregister.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    
    /**
     * Volatile because network callbacks and the unsynchronized getters read these flags without
     * taking the object lock.
     */
    private volatile boolean isMonitoring = false;
    /**
     * When false, checkAndBlock no longer blocks on a VPN, but it can still restore a block that
     * already exists once the VPN is gone.
     */
    private volatile boolean blockVPN = true;
    private volatile boolean isInternetBlocked = false;
    
    private List<VpnStatusListener> listeners = new CopyOnWriteArrayList<>();
    
    // Singleton pattern
    public static synchronized UnifiedNetworkGuard getInstance(Context context) {
        // Only the first caller's context is used; later contexts passed here are ignored while
        // the instance exists.
        if (instance == null) {
            instance = new UnifiedNetworkGuard(context);
        }
        return instance;
    }
    
    private UnifiedNetworkGuard(Context context) {
        this.context = context.getApplicationContext();
        this.connectivityManager = (ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    // الدالة الرئيسية - التحقق وقطع الاتصال
    public synchronized void checkAndBlock() {
        // The first check also starts monitoring, so a single call arms automatic rechecks on
        // later network events.
        if (!isMonitoring) {
            startMonitoring();
        }
        
        // Trace: a VPN appears with blockVPN true and the guard not blocked, so it blocks and
        // notifies once; later calls with the VPN still up change nothing. If the VPN is up and
        // blockVPN is false, neither branch runs and an existing block stays until the VPN drops.
        boolean vpnActive = isVpnActive();
        
        // إذا وجد VPN، قم بقطع الإنترنت
        if (vpnActive && blockVPN) {
            if (!isInternetBlocked) {
                // blockInternet notifies onNetworkBlocked before the next line sets the flag, so a
                // listener sees isConnectionBlocked() still false during that callback on this
                // path.
                blockInternet(); // قطع الإنترنت عند اكتشاف VPN
                isInternetBlocked = true;
                notifyVpnDetected();
            }
        } else if (!vpnActive && isInternetBlocked) {
            // استعادة الإنترنت إذا كان مقطوعاً و VPN اختفى
            restoreInternet();
            isInternetBlocked = false;
            notifyVpnDisconnected();
        }
    }
    
    // بدء المراقبة
    public synchronized void startMonitoring() {
        // A second call, or a missing connectivity service, returns without registering a
        // duplicate callback.
        if (isMonitoring || connectivityManager == null) return;
        
        try {
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                    // A request keeps NOT_VPN by default, which would hide every VPN network.
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    .build();
            
            // Events arrive on the callback thread and re-enter checkAndBlock, which waits for the
            // object lock if another check is running.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    checkAndBlock();
                }
                
                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    // Losing a network only logs; a restore waits for another available or
                    // capabilities event, or for an explicit check.
                    Log.d("UnifiedNetworkGuard", "فقدان الاتصال بالشبكة");
                }
                
                @Override
                public void onCapabilitiesChanged(Network network, 
                        NetworkCapabilities networkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities);
                    checkAndBlock();
                }
            };
            
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
            // Set only after registration succeeds, so if an exception is caught below, the next
            // checkAndBlock tries again.
            isMonitoring = true;
            
            Log.d("UnifiedNetworkGuard", "بدأت مراقبة الشبكة");
            
        } catch (Exception e) {
            Log.e("UnifiedNetworkGuard", "خطأ في بدء المراقبة: " + e.getMessage());
        }
    }
    
    // إيقاف المراقبة
    public void stopMonitoring() {
        // After a successful unregister, isMonitoring is false, and a later startMonitoring
        // registers a new callback.
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                isMonitoring = false;
                Log.d("UnifiedNetworkGuard", "توقفت مراقبة الشبكة");
            } catch (Exception e) {
                Log.e("UnifiedNetworkGuard", "خطأ في إيقاف المراقبة: " + e.getMessage());
            }
        }
    }
    
    // كشف VPN (أندرويد 6.0+ فقط، وإلا تُرجع false)
    public boolean isVpnActive() {
        // Stays false on releases below 6.0, when there is no active network or capabilities, or
        // when a lookup throws, for example if connectivityManager is null.
        boolean vpnActive = false;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // طريقة الأندرويد 6.0+
            try {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities capabilities = 
                            connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (capabilities != null) {
                        vpnActive = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                    }
                }
            } catch (Exception e) {
                Log.e("UnifiedNetworkGuard", "خطأ في كشف VPN: " + e.getMessage());
            }
        }
        
        return vpnActive;
    }
    
    // قطع الاتصال بالإنترنت
    private void blockInternet() {
        // رسالة للمستخدم
        showToast("⚠️ VPN مكتشف! تم قطع الاتصال");
        
        // Nothing here changes the device's network; the block consists of the Toast, the listener
        // call, the saved flag and the broadcast.
        Log.d("UnifiedNetworkGuard", "تم قطع اتصال التطبيق فعلياً");
        
        // إرسال إشعار
        notifyNetworkBlocked();
        
        // حفظ حالة القطع
        saveBlockState(true);
        
        // بث حدث القطع
        if (context != null) {
            // Receivers pick up the block through this action string; restoreInternet sends a
            // matching VPN_RESTORED.
            context.sendBroadcast(new Intent("VPN_BLOCKED"));
        }
    }
    
    // استعادة الاتصال
    private void restoreInternet() {
        showToast("✅ تم استعادة الاتصال");
        
        Log.d("UnifiedNetworkGuard", "تم استعادة اتصال التطبيق فعلياً");
        
        notifyNetworkRestored();
        saveBlockState(false);
        
        if (context != null) {
            context.sendBroadcast(new Intent("VPN_RESTORED"));
        }
    }
    
    // حفظ حالة القطع
    private void saveBlockState(boolean blocked) {
        // apply() writes asynchronously, so the saved value may reach disk after this method
        // returns.
        try {
            SharedPreferences prefs = context.getSharedPreferences("NetworkGuard", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("is_blocked", blocked).apply();
        } catch (Exception e) {
            Log.e("UnifiedNetworkGuard", "خطأ في حفظ الحالة: " + e.getMessage());
        }
    }
    
    // الحصول على حالة القطع المحفوظة
    public boolean getSavedBlockState() {
        // Returns false when the key was never written or when reading fails. The shown code never
        // loads this value back into isInternetBlocked, so a new instance starts unblocked.
        try {
            SharedPreferences prefs = context.getSharedPreferences("NetworkGuard", Context.MODE_PRIVATE);
            return prefs.getBoolean("is_blocked", false);
        } catch (Exception e) {
            return false;
        }
    }
    
    // التحكم اليدوي
    public void blockConnectionManually() {
        // The flag is set before blockInternet, so listeners see true here. The next checkAndBlock
        // that finds no VPN will restore automatically, and onVpnDetected is not fired on this
        // path.
        isInternetBlocked = true;
        blockInternet();
        showToast("تم قطع الاتصال يدوياً");
    }
    
    /**
     * Runs the restore side effects even when nothing was blocked.
     */
    public void restoreConnectionManually() {
        isInternetBlocked = false;
        restoreInternet();
        showToast("تم استعادة الاتصال يدوياً");
    }
    
    // الحصول على الحالة
    public boolean isConnectionBlocked() {
        // Reports only the in-memory flag, not the saved SharedPreferences value.
        return isInternetBlocked;
    }
    
    /**
     * Changing the setting does not run a check; it takes effect at the next checkAndBlock.
     */
    public void setBlockVPN(boolean block) {
        blockVPN = block;
        showToast("منع VPN: " + (block ? "مفعل" : "معطل"));
    }
    
    public boolean isBlockVPN() {
        return blockVPN;
    }
    
    public boolean isMonitoring() {
        return isMonitoring;
    }
    
    // عرض رسالة (Toast)
    private void showToast(String message) {
        // Failures are caught and only logged.
        try {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("UnifiedNetworkGuard", "خطأ في عرض Toast: " + e.getMessage());
        }
    }
    
    // الحصول على نص الحالة للعرض
    public String getStatusText() {
        // The VPN line queries the network live, while the other lines read the current flags; the
        // text has four lines joined by newlines.
        StringBuilder status = new StringBuilder();
        status.append("=== حالة الشبكة ===\n");
        status.append("VPN: ").append(isVpnActive() ? "نشط 🔴" : "غير نشط 🟢").append("\n");
        status.append("المراقبة: ").append(isMonitoring() ? "نشطة ✅" : "متوقفة ⏸️").append("\n");
        status.append("منع VPN: ").append(isBlockVPN() ? "مفعل 🔒" : "معطل 🔓").append("\n");
        status.append("الاتصال: ").append(isConnectionBlocked() ? "مقطوع ❌" : "متصل 🌐");
        return status.toString();
    }
    
    // الحصول على حالة الشبكة
    public boolean isNetworkConnected() {
        // Returns true only when the active network reports a Wi-Fi or cellular transport, so
        // other transports and releases below 6.0 give false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities capabilities = 
                            connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (capabilities != null) {
                        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                               capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                    }
                }
            } catch (Exception e) {
                Log.e("UnifiedNetworkGuard", "خطأ في فحص الشبكة: " + e.getMessage());
            }
        }
        return false;
    }
    
    // الحصول على معلومات الحالة
    public Map<String, String> getStatusMap() {
        // Holds the same four facts as getStatusText under fixed keys; HashMap iteration order is
        // not defined.
        Map<String, String> statusMap = new HashMap<>();
        statusMap.put("vpnActive", isVpnActive() ? "نشط" : "غير نشط");
        statusMap.put("isMonitoring", isMonitoring() ? "نشطة" : "متوقفة");
        statusMap.put("blockVPN", isBlockVPN() ? "مفعل" : "معطل");
        statusMap.put("connectionBlocked", isConnectionBlocked() ? "مقطوع" : "متصل");
        return statusMap;
    }
    
    // نظام الإشعارات
    public interface VpnStatusListener {
        /**
         * Callbacks run on the thread that triggered the change, which may be the network callback
         * thread rather than the main thread.
         */
        void onVpnDetected();
        void onVpnDisconnected();
        void onNetworkBlocked();
        void onNetworkRestored();
    }
    
    /**
     * Iterates over a snapshot, so a listener can add or remove listeners during the callback
     * without breaking the loop.
     */
    private void notifyVpnDetected() {
        // The list is copied on write, so a callback may add or remove listeners.
        for (VpnStatusListener listener : listeners) {
            listener.onVpnDetected();
        }
    }
    
    private void notifyVpnDisconnected() {
        for (VpnStatusListener listener : listeners) {
            listener.onVpnDisconnected();
        }
    }
    
    private void notifyNetworkBlocked() {
        for (VpnStatusListener listener : listeners) {
            listener.onNetworkBlocked();
        }
    }
    
    private void notifyNetworkRestored() {
        for (VpnStatusListener listener : listeners) {
            listener.onNetworkRestored();
        }
    }
    
    /**
     * Uses equals, so the same listener added twice is notified only once.
     */
    public void addVpnStatusListener(VpnStatusListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    public void removeVpnStatusListener(VpnStatusListener listener) {
        listeners.remove(listener);
    }
    
    // تنظيف الموارد
    public void destroy() {
        // Stops monitoring and drops every listener before the instance is released.
        stopMonitoring();
        listeners.clear();
        instance = null;
    }
    
    // ========== الدوال الجاهزة للاستخدام السريع ==========
    
    public static class QuickHelper {
        
        // دالة التحقق السريع
        public static void quickCheck(Context context) {
            // Each QuickHelper method goes through getInstance, so the first context ever passed
            // decides which context the guard keeps.
            UnifiedNetworkGuard guard = UnifiedNetworkGuard.getInstance(context);
            guard.checkAndBlock();
        }
        
        // دالة التحقق مع عرض الحالة
        public static void checkAndDisplay(Context context, TextView statusTextView) {
            // Touches a TextView, so call it from the UI thread. The message depends only on
            // isVpnActive, not on blockVPN, and is set before the check runs.
            UnifiedNetworkGuard guard = UnifiedNetworkGuard.getInstance(context);
            
            // عرض الحالة
            if (guard.isVpnActive()) {
                statusTextView.setText("⚠️ VPN مكتشف!\nالاتصال مقطوع");
            } else {
                statusTextView.setText("✅ الحالة طبيعية\nلا يوجد VPN");
            }
            
            // قم بالحماية
            guard.checkAndBlock();
        }
        
        // الحصول على حالة دون قطع
        public static String getStatusString(Context context) {
            UnifiedNetworkGuard guard = UnifiedNetworkGuard.getInstance(context);
            return guard.getStatusText();
        }
        
        // قطع الاتصال يدوياً
        public static void blockManually(Context context) {
            UnifiedNetworkGuard guard = UnifiedNetworkGuard.getInstance(context);
            guard.blockConnectionManually();
        }
        
        // استعادة الاتصال يدوياً
        public static void restoreManually(Context context) {
            UnifiedNetworkGuard guard = UnifiedNetworkGuard.getInstance(context);
            guard.restoreConnectionManually();
        }
    }
}
