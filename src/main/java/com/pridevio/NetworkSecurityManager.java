/*
 * Decides whether the app may make network requests by looking for a VPN, a proxy, or running
 * processes whose names match a fixed list, and keeps the result in a process-wide singleton.
 * performComprehensiveSecurityCheck runs three detectors, each of which ORs several independent
 * probes, and stores the outcome in atomic flags. Calls within five seconds of the last full check
 * return the stored flags instead of probing again. canMakeNetworkRequest turns that result into
 * yes or no, and both connection factories consult it. Once blocked, the state stays blocked until
 * resetBlockStatus clears it.
 */
package com.pridevio;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * مدير أمان الشبكة - يراقب ويحظر أي نشاط VPN مشبوه
 */
public class NetworkSecurityManager {

    /**
     * volatile is needed for the double-checked locking in getInstance, so that no thread sees a
     * partly built instance.
     */
    private static volatile NetworkSecurityManager instance;
    private final Context context;
    /**
     * Sticky block flag, set by a check that finds anything and by canMakeNetworkRequest, and
     * cleared only by resetBlockStatus.
     */
    private final AtomicBoolean isNetworkBlocked = new AtomicBoolean(false);
    private final AtomicBoolean isVpnDetected = new AtomicBoolean(false);
    private final AtomicBoolean isProxyDetected = new AtomicBoolean(false);

    // بادئات أسماء واجهات VPN
    private static final String[] VPN_INTERFACE_PREFIXES = {
            "tun", "ppp", "tap", "wg", "utun", "ipsec", "ovpn"
    };

    // أسماء عمليات أدوات الاعتراض والتحليل
    private static final String[] DANGEROUS_PROCESSES = {
            "frida", "xposed", "burp", "wireshark", "charles", "mitm",
            "proxyman", "packet", "tcpdump", "sslstrip", "zap", "drozer"
    };

    // إعدادات الحظر
    private static final long SECURITY_CHECK_COOLDOWN = 5000; // 5 ثواني
    /**
     * Time in milliseconds of the last full probe; 0 means none yet, so the first call always
     * probes because the elapsed time far exceeds the cooldown.
     */
    private long lastSecurityCheck = 0;

    /**
     * Snapshot returned by a check; a cached result leaves dangerousProcesses false and timestamp
     * 0, because only the three atomic flags are kept between calls.
     */
    public static class SecurityStatus {
        private boolean vpnDetected;
        private boolean proxyDetected;
        private boolean dangerousProcesses;
        private boolean networkBlocked;
        private long timestamp;

        // Getters and Setters
        public boolean isVpnDetected() { return vpnDetected; }
        public void setVpnDetected(boolean vpnDetected) { this.vpnDetected = vpnDetected; }
        public boolean isProxyDetected() { return proxyDetected; }
        public void setProxyDetected(boolean proxyDetected) { this.proxyDetected = proxyDetected; }
        public boolean isDangerousProcesses() { return dangerousProcesses; }
        public void setDangerousProcesses(boolean dangerousProcesses) { this.dangerousProcesses = dangerousProcesses; }
        public boolean isNetworkBlocked() { return networkBlocked; }
        public void setNetworkBlocked(boolean networkBlocked) { this.networkBlocked = networkBlocked; }
        public long getTimestamp() { return timestamp; }
        public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    }

    private NetworkSecurityManager(Context context) {
        // Keeps the application context, so the singleton doesn't hold on to whatever Activity was
        // passed in.
        this.context = context.getApplicationContext();
    }

    /**
     * The context argument matters only on the first call; later calls return the existing
     * instance whatever context they pass.
     */
    public static NetworkSecurityManager getInstance(Context context) {
        if (instance == null) {
            synchronized (NetworkSecurityManager.class) {
                if (instance == null) {
                    instance = new NetworkSecurityManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * فحص شامل لأمان الشبكة
     */
    public SecurityStatus performComprehensiveSecurityCheck() {
        long currentTime = System.currentTimeMillis();

        // Example: a check at t=10000 followed by one at t=13000 returns the cached flags (3000 <
        // 5000), while one at t=15000 probes again.
        if ((currentTime - lastSecurityCheck) < SECURITY_CHECK_COOLDOWN) {
            // إرجاع النتيجة من الكاش
            SecurityStatus cachedStatus = new SecurityStatus();
            cachedStatus.setVpnDetected(isVpnDetected.get());
            cachedStatus.setProxyDetected(isProxyDetected.get());
            cachedStatus.setNetworkBlocked(isNetworkBlocked.get());
            return cachedStatus;
        }

        // Recorded before the probes run, so the five-second window is measured from the start of
        // this check.
        lastSecurityCheck = currentTime;

        // All three detectors run every time, even after one has already returned true, so the
        // status carries each result separately.
        boolean vpnDetected = detectVPN();
        boolean proxyDetected = detectProxy();
        boolean dangerousProcesses = detectDangerousProcesses();
        boolean shouldBlock = vpnDetected || proxyDetected || dangerousProcesses;

        // تحديث الحالة
        isVpnDetected.set(vpnDetected);
        isProxyDetected.set(proxyDetected);
        // Any single positive detector is enough to block the network.
        isNetworkBlocked.set(shouldBlock);

        SecurityStatus status = new SecurityStatus();
        status.setVpnDetected(vpnDetected);
        status.setProxyDetected(proxyDetected);
        status.setDangerousProcesses(dangerousProcesses);
        status.setNetworkBlocked(shouldBlock);
        status.setTimestamp(currentTime);

        android.util.Log.i("NetworkSecurity",
                "🔒 Security Check - VPN: " + vpnDetected +
                        ", Proxy: " + proxyDetected +
                        ", Dangerous: " + dangerousProcesses +
                        ", Blocked: " + shouldBlock);

        return status;
    }

    /**
     * فحص وجود VPN بطرق متعددة
     */
    private boolean detectVPN() {
        // الطريقة الأولى: ConnectivityManager
        boolean vpnViaCM = detectVPNViaConnectivityManager();

        // الطريقة الثانية: Network Interfaces
        boolean vpnViaInterfaces = detectVPNViaNetworkInterfaces();

        // الطريقة الثالثة: Routing Table
        boolean vpnViaRouting = detectVPNViaRoutingTable();

        // Each probe catches its own exceptions and reports false on failure, so a probe that
        // cannot run never causes a block.
        return vpnViaCM || vpnViaInterfaces || vpnViaRouting;
    }

    private boolean detectVPNViaConnectivityManager() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;

            // API 23 and above read the active network's capabilities; older versions fall back to
            // the network type from NetworkInfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork = cm.getActiveNetwork();
                if (activeNetwork == null) return false;

                NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
                if (capabilities != null) {
                    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                }
            } else {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    return activeNetwork.getType() == ConnectivityManager.TYPE_VPN;
                }
            }
        } catch (Exception e) {
            android.util.Log.e("NetworkSecurity", "ConnectivityManager VPN check failed", e);
        }
        return false;
    }

    private boolean detectVPNViaNetworkInterfaces() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Matching is by prefix on the lowercased name, so an interface named tun0 or wg0,
                // for example, counts as a VPN.
                String interfaceName = networkInterface.getName().toLowerCase();

                for (String prefix : VPN_INTERFACE_PREFIXES) {
                    if (interfaceName.startsWith(prefix)) {
                        android.util.Log.d("NetworkSecurity", "VPN interface detected: " + interfaceName);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // خطأ في الوصول للواجهات
        }
        return false;
    }

    private boolean detectVPNViaRoutingTable() {
        try {
            // Runs an external ip command and scans its output; any lowercased line containing one
            // of the listed substrings counts as a VPN route.
            Process process = Runtime.getRuntime().exec("ip route show table all");
            // The reader is closed and the process ended on every path, including a failed read.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;

                while ((line = reader.readLine()) != null) {
                    line = line.toLowerCase();
                    if (line.contains("tun") || line.contains("ppp") ||
                            line.contains("vpn") || line.contains("wireguard") ||
                            line.contains("openvpn")) {
                        return true;
                    }
                }
            } finally {
                process.destroy();
            }
        } catch (Exception e) {
            // تعذّر تشغيل الأمر أو قراءة مخرجاته
        }
        return false;
    }

    /**
     * فحص وجود بروكسي
     */
    private boolean detectProxy() {
        // فحص إعدادات النظام
        boolean systemProxy = checkSystemProxy();

        // فحص ProxySelector
        boolean proxySelector = checkProxySelector();

        // فحص إعدادات الواي فاي (للأندرويد)
        boolean wifiProxy = checkWifiProxy();

        return systemProxy || proxySelector || wifiProxy;
    }

    private boolean checkSystemProxy() {
        try {
            String host = System.getProperty("http.proxyHost");
            String port = System.getProperty("http.proxyPort");
            // Only the host property decides the result; the port is read just for the log line
            // and may be null.
            if (host != null && !host.isEmpty()) {
                android.util.Log.d("NetworkSecurity", "System proxy detected: " + host + ":" + port);
                return true;
            }
        } catch (Exception e) {
            android.util.Log.e("NetworkSecurity", "System proxy check failed", e);
        }
        return false;
    }

    private boolean checkProxySelector() {
        try {
            ProxySelector proxySelector = ProxySelector.getDefault();
            if (proxySelector != null) {
                // Asks the default selector which proxies it would use for a sample URL; any entry
                // in the result other than DIRECT means a proxy is configured.
                java.util.List<Proxy> proxies = proxySelector.select(URI.create("http://www.google.com"));
                for (Proxy proxy : proxies) {
                    if (proxy.type() != Proxy.Type.DIRECT) {
                        android.util.Log.d("NetworkSecurity", "ProxySelector detected: " + proxy);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.e("NetworkSecurity", "ProxySelector check failed", e);
        }
        return false;
    }

    private boolean checkWifiProxy() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) return false;

                Network network = cm.getActiveNetwork();
                if (network == null) return false;

                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                // The proxy lookup runs only when the active network uses Wi-Fi transport; on any
                // other transport this method returns false.
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    // فحص إعدادات البروكسي في الواي فاي
                    try {
                        // getDefaultProxy is found by reflection, and any failure there is
                        // swallowed, so the method returns false without logging.
                        java.lang.reflect.Method getDefaultProxy = ConnectivityManager.class.getMethod("getDefaultProxy");
                        Object proxy = getDefaultProxy.invoke(cm);
                        if (proxy != null) {
                            android.util.Log.d("NetworkSecurity", "Wi-Fi proxy detected");
                            return true;
                        }
                    } catch (Exception e) {
                        // متجاهل - قد لا تكون الطريقة متاحة
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.e("NetworkSecurity", "Wi-Fi proxy check failed", e);
        }
        return false;
    }

    /**
     * فحص العمليات الخطرة
     */
    private boolean detectDangerousProcesses() {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return false;

            java.util.List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes == null) return false;

            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Matching is a lowercase substring test, so any process name that contains a
                // listed token counts.
                String processName = process.processName.toLowerCase();

                for (String dangerousProcess : DANGEROUS_PROCESSES) {
                    if (processName.contains(dangerousProcess)) {
                        android.util.Log.w("NetworkSecurity", "Dangerous process detected: " + processName);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.e("NetworkSecurity", "Process detection failed", e);
        }
        return false;
    }

    /**
     * التحقق من إذا كان يمكن إجراء طلب شبكة
     */
    public boolean canMakeNetworkRequest() {
        // Returns false at once while the sticky flag is set, without probing again, so a block
        // lasts until resetBlockStatus even after its cause is gone.
        if (isNetworkBlocked.get()) {
            return false;
        }

        SecurityStatus status = performComprehensiveSecurityCheck();
        if (status.isNetworkBlocked()) {
            // Setting the flag here makes every later call take the early return above.
            isNetworkBlocked.set(true);
            return false;
        }

        return true;
    }

    /**
     * إنشاء اتصال HTTP آمن
     */
    public HttpURLConnection createSecureHttpConnection(String urlString) throws IOException {
        // The policy is checked once, when the connection object is created, not when it later
        // connects.
        if (!canMakeNetworkRequest()) {
            throw new IOException("Network request blocked by security policy");
        }

        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // إضافة headers أمانية
        connection.setRequestProperty("User-Agent", "SecureAndroidApp/1.0");
        // Connection: close asks the server not to keep the socket alive, so each request uses a
        // fresh connection.
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("X-Security-Check", "passed");
        // 15000 ms, i.e. 15 seconds, for both connecting and reading, the same as the OkHttp
        // client below.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);

        return connection;
    }

    /**
     * إنشاء OkHttpClient آمن
     */
    public okhttp3.OkHttpClient createSecureOkHttpClient() {
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();

        // إضافة interceptors أمنية
        builder.addInterceptor(chain -> {
            // Runs on every request made through the built client, so the policy is checked per
            // call rather than once when the client is built.
            if (!canMakeNetworkRequest()) {
                throw new IOException("Network request blocked by security policy");
            }

            okhttp3.Request original = chain.request();
            // header() replaces any existing value with the same name, so each request carries
            // exactly one value for each of these two headers.
            okhttp3.Request request = original.newBuilder()
                    .header("X-Security-Check", "passed")
                    .header("X-Request-Timestamp", String.valueOf(System.currentTimeMillis()))
                    .build();

            return chain.proceed(request);
        });

        // إعداد timeouts
        builder.connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS);
        builder.readTimeout(15, java.util.concurrent.TimeUnit.SECONDS);
        builder.writeTimeout(15, java.util.concurrent.TimeUnit.SECONDS);

        // Each call builds a separate client with its own interceptor and timeouts.
        return builder.build();
    }

    /**
     * إعادة تعيين حالة الحظر
     */
    public void resetBlockStatus() {
        // Clearing lastSecurityCheck makes the next check probe again instead of returning cached
        // flags.
        isNetworkBlocked.set(false);
        isVpnDetected.set(false);
        isProxyDetected.set(false);
        lastSecurityCheck = 0;
    }

    /**
     * التحقق من حالة الحظر الحالية
     */
    public boolean isNetworkCurrentlyBlocked() {
        return isNetworkBlocked.get();
    }
}
