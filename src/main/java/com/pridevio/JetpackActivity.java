/*
 * Hosts the three main tabs in a single container. Each bottom button passes one of three fragment
 * instances, created along with the activity, to showFragment. The home tab is shown first, once
 * the layout has been set.
 */
package com.pridevio;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Launcher screen: the bottom bar switches the home, matches and channels fragments in
 * container_view.
 */
public class JetpackActivity extends BaseActivity {

    /**
     * The fragments are built once per activity and reused on every switch. A tab's fields, such
     * as the matches tab's per-day cache that the tests read, therefore survive switching away and
     * back.
     */
    private final Fragment homeFragment = new HomeFragmentActivity();
    private final Fragment matchFragment = new MatchFragmentActivity();
    private final Fragment chanlFragment = new ChanlFragmentActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JetpackBinding binding = JetpackBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.homeBotton.setOnClickListener(v -> showFragment(homeFragment, "home"));
        binding.matchBotton.setOnClickListener(v -> showFragment(matchFragment, "match"));
        binding.chanlBotton.setOnClickListener(v -> showFragment(chanlFragment, "chanl"));

        showFragment(homeFragment, "home");
    }

    public Fragment getMatchFragment() {
        return matchFragment;
    }

    public Fragment getChanlFragment() {
        return chanlFragment;
    }

    public void showFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_view, fragment, tag)
                .commit();
    }
}
