/*
 * Sets up process-wide networking guarded by a security manager. onCreate records the singleton
 * and builds one OkHttpClient whose interceptor refuses each request while the manager disallows
 * network access. It then runs one security check synchronously, logs the result, and starts a
 * background thread that repeats the check. The interceptor and the thread read securityManager
 * and globalOkHttpClient, so both are assigned before either can run. Only calls made through
 * getGlobalOkHttpClient are blocked or cancelled.
 */
package com.pridevio;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * SecureApplication - مع حماية شاملة
 * 
 * عند حظر الشبكة بسبب تهديد أمني:
 * - حظر طلبات عميل HTTP العام
 * - إلغاء الطلبات النشطة
 */
public class SecureApplication extends Application {
    
    /**
     * Set in onCreate. Before that, getInstance returns null while getContext throws.
     */
    private static SecureApplication instance;
    private NetworkSecurityManager securityManager;
    private OkHttpClient globalOkHttpClient;
    private Thread securityDaemon;
    /**
     * volatile so the false written by onTerminate on another thread is seen by the monitoring
     * loop without locking.
     */
    private volatile boolean isMonitoring = true;
    
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        
        Log.i("SecureApplication", "🚀 Initializing secure application...");
        
        // تهيئة NetworkSecurityManager
        securityManager = NetworkSecurityManager.getInstance(this);
        
        // إنشاء عميل HTTP آمن مع Interceptor
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS);
        
        // إضافة Interceptor لفحص الأمان
        builder.addInterceptor(chain -> {
            // Checked per request when it runs, so a block applies to new calls at once, without
            // waiting for the daemon. Throwing IOException fails the call through OkHttp's normal
            // error path before chain.proceed opens any connection.
            if (!securityManager.canMakeNetworkRequest()) {
                throw new IOException("Network request blocked by global security policy");
            }
            return chain.proceed(chain.request());
        });
        
        globalOkHttpClient = builder.build();
        
        // بدء فحص الأمان الأولي
        NetworkSecurityManager.SecurityStatus status = securityManager.performComprehensiveSecurityCheck();
        Log.i("SecureApplication", 
            "Initial security status: VPN=" + status.isVpnDetected() + 
            ", Proxy=" + status.isProxyDetected() + 
            ", Blocked=" + status.isNetworkBlocked());
        
        // بدء مراقبة مستمرة
        startSecurityDaemon();
    }
    
    /**
     * بدء daemon مراقبة الأمان
     */
    private void startSecurityDaemon() {
        securityDaemon = new Thread(() -> {
            while (isMonitoring) {
                try {
                    // فحص الأمان كل 3 ثوان
                    Thread.sleep(3000);
                    
                    NetworkSecurityManager.SecurityStatus status = 
                        securityManager.performComprehensiveSecurityCheck();
                    
                    if (status.isNetworkBlocked()) {
                        Log.w("SecurityDaemon", "⚠️ Threat detected, blocking all network requests");
                        // cancelAll aborts queued and running calls on this client's dispatcher,
                        // and it repeats on every pass while the status stays blocked.
                        cancelAllPendingRequests();
                    }
                    
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and leaves the loop; this is how onTerminate
                    // ends the thread, even mid-sleep.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    // Any other failure is logged and the loop continues, so one failed check does
                    // not stop monitoring.
                    Log.e("SecurityDaemon", "Error in security check: " + e.getMessage());
                }
            }
        }, "SecurityDaemon");
        
        securityDaemon.setPriority(Thread.MIN_PRIORITY);
        securityDaemon.start();
    }
    
    /**
     * إلغاء جميع الطلبات المعلقة
     */
    private void cancelAllPendingRequests() {
        try {
            if (globalOkHttpClient != null) {
                globalOkHttpClient.dispatcher().cancelAll();
            }
        } catch (Exception e) {
            Log.e("SecureApplication", "Error canceling requests: " + e.getMessage());
        }
    }
    
    /**
     * الحصول على instance من SecureApplication
     */
    public static SecureApplication getInstance() {
        return instance;
    }
    
    /**
     * الحصول على سياق التطبيق
     */
    public static Context getContext() {
        if (instance == null) {
            throw new IllegalStateException("SecureApplication not initialized");
        }
        return instance.getApplicationContext();
    }
    
    /**
     * اسم بديل لـ getContext
     */
    public static Context getAppContext() {
        return getContext();
    }
    
    /**
     * الحصول على NetworkSecurityManager
     */
    public NetworkSecurityManager getSecurityManager() {
        return securityManager;
    }
    
    /**
     * الحصول على OkHttpClient الآمن
     */
    public OkHttpClient getGlobalOkHttpClient() {
        return globalOkHttpClient;
    }
    
    @Override
    public void onTerminate() {
        // إيقاف مراقبة الأمان
        isMonitoring = false;
        if (securityDaemon != null && securityDaemon.isAlive()) {
            securityDaemon.interrupt();
        }
        super.onTerminate();
    }
}
