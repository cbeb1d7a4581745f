/*
 * An OkHttp interceptor that rejects each outgoing request with an IOException when the static
 * guard reports an active VPN or the static block flag is set. Otherwise it forwards the request
 * with two extra headers. Because the flag and the guard are static, they apply to every instance
 * and to every client that uses this interceptor.
 */
package com.pridevio;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkInterceptor implements Interceptor {
    private static boolean isBlocked = false;
    private static UnifiedNetworkGuard networkGuard;

    public static void setBlocked(boolean blocked) {
        isBlocked = blocked;
    }

    public static void setNetworkGuard(UnifiedNetworkGuard guard) {
        networkGuard = guard;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // فحص إضافي قبل كل طلب
        UnifiedNetworkGuard guard = networkGuard;
        // The static field is read once into a local, so a concurrent setNetworkGuard cannot make
        // it null between the null check and the call.
        if (guard != null && guard.isVpnActive()) {
            throw new IOException("تم منع الاتصال بسبب اكتشاف VPN");
        }

        // The VPN check runs first, so when both conditions hold, the VPN message is the one
        // thrown.
        if (isBlocked) {
            throw new IOException("الاتصال مقطوع من قبل التطبيق");
        }

        // addHeader appends, so a request that already carries one of these names ends up with two
        // values instead of one replaced value.
        Request originalRequest = chain.request();

        // إضافة headers أمنية
        Request modifiedRequest = originalRequest.newBuilder()
                .addHeader("X-Security-Check", "enabled")
                .addHeader("X-VPN-Protected", "true")
                .build();

        return chain.proceed(modifiedRequest);
    }
}
