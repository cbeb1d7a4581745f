package com.pridevio;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import okhttp3.OkHttpClient;

/**
 * Base of every screen. It joins the VPN guard to the data client's interceptor and answers the
 * security questions the screens and their fragments ask before any network use.
 */
public class BaseActivity extends AppCompatActivity {

    private UnifiedNetworkGuard networkGuard;

    private final UnifiedNetworkGuard.VpnStatusListener vpnListener = new UnifiedNetworkGuard.VpnStatusListener() {
        @Override
        public void onVpnDetected() {
            runOnUiThread(() -> handleSecurityViolationSilently());
        }

        @Override
        public void onVpnDisconnected() {
        }

        @Override
        public void onNetworkBlocked() {
        }

        @Override
        public void onNetworkRestored() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        networkGuard = UnifiedNetworkGuard.getInstance(this);
        NetworkInterceptor.setNetworkGuard(networkGuard);
        // A VPN already present is answered by the screen's own checks; the listener covers later
        // changes.
        networkGuard.checkAndBlock();
        networkGuard.addVpnStatusListener(vpnListener);
    }

    @Override
    protected void onDestroy() {
        if (networkGuard != null) {
            networkGuard.removeVpnStatusListener(vpnListener);
        }
        super.onDestroy();
    }

    public static boolean isVpnActive(Context context) {
        return UnifiedNetworkGuard.getInstance(context).isVpnActive();
    }

    public boolean isNetworkAllowed() {
        return NetworkSecurityManager.getInstance(this).canMakeNetworkRequest();
    }

    public boolean shouldBlockNetworkRequest() {
        return networkGuard.isConnectionBlocked() || networkGuard.isVpnActive();
    }

    public OkHttpClient getSecureOkHttpClient() {
        return SecureApplication.getInstance().getGlobalOkHttpClient();
    }

    protected void handleSecurityViolationSilently() {
        finish();
    }

    protected void loadImageWithGlide(String url, ImageView imageView, int placeholder) {
        Glide.with(this).load(url).placeholder(placeholder).error(placeholder).into(imageView);
    }
}
