/*
 * Shows a horizontal row of departments above a grid of channels, lets the user filter the grid by
 * department and opens a player screen for a tapped channel. DataManager supplies the data through
 * two separate asynchronous calls, loadDepartments and loadChannels. Their results are applied on
 * the main thread by updateDepartmentsUI and updateChannelsUI, and both recompute per-department
 * counts, so the outcome is the same in either arrival order. The shared state is the channels
 * list, which holds every loaded channel in sorted order; the departments list; and
 * selectedDepartmentId, from which filterChannels derives the grid's visible list. Each network
 * step first asks shouldBlockNetworkRequest and stops when it says to block.
 */
package com.pridevio;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChanlFragmentActivity extends Fragment {
	
	
	private View rootView;
    private RecyclerView departmentRecyclerView;
    private GridView channelGridView;
    /**
     * Set to true once either the departments or the channels callback succeeds. loadData and
     * onResume combine it with DataManager.isDataFresh to choose between reloading and reusing the
     * cache.
     */
    private boolean isDataLoaded = false;
    private DataManager dataManager;
    private DepartmentAdapter departmentAdapter;
    private ChannelGridAdapter channelGridAdapter;
    private List<Department> departments = new ArrayList<>();
    private List<Channel> channels = new ArrayList<>();
    /**
     * Id of the department whose channels the grid shows. The value "all" means no filter and
     * matches the synthetic first entry that updateDepartmentsUI builds.
     */
    private String selectedDepartmentId = "all";
    private NetworkSecurityManager securityManager;
	
	/**
	 * Returns true only when the active network reports VPN transport. A null ConnectivityManager,
	 * no active network, missing capabilities or any exception (for example getActivity()
	 * returning null after detach) all give false.
	 */
	private boolean isVpnActive() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) return false;
			
			Network network = cm.getActiveNetwork();
			if (network != null) {
				NetworkCapabilities cap = cm.getNetworkCapabilities(network);
				return cap != null && cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
			}
		} catch (Exception e) {
            return false;
		}
		return false;
	}
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.chanl_fragment, container, false);
		initialize();
// The first load is posted 300 ms later instead of running inline. onResume may call loadData
// before then, so this delayed call can find the data already received and fresh, and take the
// cached path.
new Handler().postDelayed(new Runnable() {
    @Override
    public void run() {
        loadData();
    }
}, 300);
		return rootView;
	}
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		securityManager = NetworkSecurityManager.getInstance(context);
	}
	private boolean shouldBlockNetworkRequest() {
		if (getActivity() instanceof BaseActivity) {
			return ((BaseActivity) getActivity()).shouldBlockNetworkRequest();
		}
		// Fallback إذا لم يكن هناك cast إلى BaseActivity
		return isVpnActive();
	}
	private boolean isNetworkAllowed() {
		if (securityManager == null) {
			return false;
		}

		if (getActivity() instanceof BaseActivity) {
			return ((BaseActivity) getActivity()).isNetworkAllowed();
		}

		return securityManager.canMakeNetworkRequest();
	}

    private void initialize() {
        try {
			// The lists are recreated before setupRecyclerViews so that the adapters built there
			// receive these new list objects. A failure part way through is only logged, and later
			// steps rely on their null checks for adapters that were never created.
			dataManager = DataManager.getInstance(requireContext());
            departments = new ArrayList<>();
            channels = new ArrayList<>();	
            setupRecyclerViews();
			applyTheme();
        } catch (Exception e) {
            Log.e("ChanlFragmentActivity", "Error in initialize: " + e.getMessage(), e);
        }
    }

	
	
	private void loadData() {
		 if (shouldBlockNetworkRequest()) return;
		// Cached data is reused only when this fragment has already received data and DataManager
		// still reports it fresh. Otherwise both lists are requested again.
		if (isDataLoaded && dataManager.isDataFresh()) {
			Log.d("ChanlFragmentActivity", "Data is fresh, using cached data");
			updateUIWithCachedData();
			return;
		}

		// تحميل البيانات
		loadDepartments();
		loadChannels();
	}
	private void updateUIWithCachedData() {
		if (dataManager.cachedDepartments != null && dataManager.cachedChannels != null) {
			updateDepartmentsUI(dataManager.cachedDepartments);
			updateChannelsUI(dataManager.cachedChannels);
			filterChannels(); // تطبيق الفلتر
		}
	}

    private void applyTheme() {
        try {
            TextView titleTextView = rootView.findViewById(R.id.textview1);
            if (titleTextView != null) {
                titleTextView.setText("القنوات");
                titleTextView.setTextColor(0xFF000000);
                titleTextView.setTextSize(20);
            }
            
        } catch (Exception e) {
            Log.e("ChanlFragmentActivity", "Error applying theme: " + e.getMessage());
        }
    }

    private void setupRecyclerViews() {
        departmentRecyclerView = rootView.findViewById(R.id.departmentRecyclerView);
        if (departmentRecyclerView != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            departmentRecyclerView.setLayoutManager(layoutManager);
            
            departmentAdapter = new DepartmentAdapter(getContext(), departments, new DepartmentAdapter.OnDepartmentClickListener() {
                    @Override
                    public void onDepartmentClick(Department department) {
                        // A tap stores the new id, moves the highlight and rebuilds the grid from
                        // the full channels list. Switching departments therefore never loses
                        // channels that an earlier filter hid.
                        if (department != null) {
                            selectedDepartmentId = department.getId();
                            departmentAdapter.setSelectedDepartment(selectedDepartmentId);
                            filterChannels();
                        }
                    }
                });
            departmentRecyclerView.setAdapter(departmentAdapter);
        }

        channelGridView = rootView.findViewById(R.id.chanlList);
        if (channelGridView != null) {
            channelGridAdapter = new ChannelGridAdapter(getContext(), channels, new ChannelGridAdapter.OnChannelClickListener() {
                    @Override
                    public void onChannelClick(Channel channel) {
                        Log.d("ChanlFragmentActivity", "Channel clicked in adapter: " + channel.getName());
                        openPlayer(channel);
                    }
                });
            channelGridView.setAdapter(channelGridAdapter);
            
            channelGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Channel channel = channelGridAdapter.getItem(position);
						if (channel != null) {
							Log.d("ChanlFragmentActivity", "Channel clicked in GridView: " + channel.getName());
							openPlayer(channel);
						}
					}
				});
        }
    }
    
    /**
     * Rebuilds the visible list from the full channels list on every call. Null entries are
     * skipped, and "all" keeps every channel. Otherwise only channels whose department id equals
     * selectedDepartmentId stay, so a channel with a null department id appears only under "all".
     */
    private void filterChannels() {
        try {
            List<Channel> filteredChannels = new ArrayList<>();
            
            for (Channel channel : channels) {
                if (channel == null) continue;
                
                if (selectedDepartmentId.equals("all")) {
                    filteredChannels.add(channel);
                } else {
                    if (channel.getDepartmentId() != null && channel.getDepartmentId().equals(selectedDepartmentId)) {
                        filteredChannels.add(channel);
                    }
                }
            }
            
            Collections.sort(filteredChannels, new ChannelComparator());
            
            if (channelGridAdapter != null) {
                channelGridAdapter.setChannels(filteredChannels);
            }
        } catch (Exception e) {
            Log.e("ChanlFragmentActivity", "Error in filterChannels: " + e.getMessage(), e);
        }
    }
    
	/**
	 * Orders channels by base name under Arabic collation, then by trailing number, so numbered
	 * names sort numerically. "Sports 2" and "Sports 10" split into base "Sports" with 2 and 10,
	 * and 2 comes first, while plain text order would put "10" first. Channels with a null name
	 * sort before all named ones.
	 */
	class ChannelComparator implements Comparator<Channel> {
    private Collator arCollator;

    public ChannelComparator() {
        arCollator = Collator.getInstance(new Locale("ar"));
    }

    @Override
    public int compare(Channel channel1, Channel channel2) {
        if (channel1.getName() == null && channel2.getName() == null) return 0;
        if (channel1.getName() == null) return -1;
        if (channel2.getName() == null) return 1;

        String name1 = normalizeName(channel1.getName());
        String name2 = normalizeName(channel2.getName());

        NameParts parts1 = extractNameParts(name1);
        NameParts parts2 = extractNameParts(name2);

        int baseComparison = arCollator.compare(parts1.baseName, parts2.baseName);
        if (baseComparison != 0) return baseComparison;

        // Equal base names fall back to the number. A name without a trailing number gets 0, so
        // "News" sorts before "News 1".
        return Integer.compare(parts1.number, parts2.number);
    }

    private String normalizeName(String name) {
        if (name == null) return "";
        
        String normalized = name.trim();
        normalized = normalized.replaceAll("\\s+", " ");
        
        // Only one listed prefix is removed, at the very start, together with any spaces after it.
        // A name that consists only of a prefix becomes empty.
        normalized = normalized.replaceAll("^(قناة|شانل|شبكة|القناة|\u0631\u0627\u062f\u064a\u0648|القناة|قناة|شبكة)\\s*", "");
        
        return normalized;
    }

    private NameParts extractNameParts(String name) {
        NameParts parts = new NameParts();
        
        if (name == null || name.isEmpty()) {
            return parts;
        }
        
        // The lazy first group combined with the end-anchored digit group captures the whole
        // trailing run of digits. "Ch12" gives base "Ch" and number 12, and "Sport 3" gives base
        // "Sport" and number 3. A digit run too large for an int is treated as 0.
        Pattern pattern = Pattern.compile("(.*?)\\s*(\\d+)$");
        Matcher matcher = pattern.matcher(name);
        
        if (matcher.find()) {
            parts.baseName = matcher.group(1).trim();
            try {
                parts.number = Integer.parseInt(matcher.group(2));
            } catch (NumberFormatException e) {
                parts.number = 0;
            }
        } else {
            parts.baseName = name;
            parts.number = 0;
        }
        
        return parts;
    }

    class NameParts {
        String baseName = "";
        int number = 0;
    }
}
    
    private void openPlayer(Channel channel) {
        try {
			// The block is checked again at tap time because network state can change after the
			// list loads. When blocked, a short toast appears and no player starts.
			if (shouldBlockNetworkRequest()) {
				Toast.makeText(getContext(), "الاتصال غير آمن", Toast.LENGTH_SHORT).show();
				return;
			}
			// افتح مباشرة بدون تأخير
			Intent intent = new Intent(getActivity(), PlayerActivity.class);
			// The URL and title are always put, even when null. The optional values below are put
			// only when non-null and non-empty, so the player sees a missing key rather than an
			// empty string.
			intent.putExtra("VIDEO_URL", channel.getPrimaryUrl());
			intent.putExtra("VIDEO_TITLE", channel.getName());
			
			// إضافة الإعدادات الاختيارية
			if (channel.getBackupUrl() != null && !channel.getBackupUrl().isEmpty()) {
				intent.putExtra("BACKUP_URL", channel.getBackupUrl());
			}
			if (channel.getQuality() != null && !channel.getQuality().isEmpty()) {
				intent.putExtra("VIDEO_QUALITY", channel.getQuality());
			}
			if (channel.getUserAgent() != null && !channel.getUserAgent().isEmpty()) {
				intent.putExtra("USER_AGENT", channel.getUserAgent());
			}
			if (channel.getDrmKey() != null && !channel.getDrmKey().isEmpty()) {
				intent.putExtra("DRM_KEY", channel.getDrmKey());
			}
			if (channel.getCookie() != null && !channel.getCookie().isEmpty()) {
				intent.putExtra("COOKIE", channel.getCookie());
			}
			
			// إضافة رؤوس HTTP
			if (channel.getReferer() != null && !channel.getReferer().isEmpty()) {
				intent.putExtra("REFERER", channel.getReferer());
			}
			if (channel.getOrigin() != null && !channel.getOrigin().isEmpty()) {
				intent.putExtra("ORIGIN", channel.getOrigin());
			}
			
			startActivity(intent);
			Log.d("ChanlFragmentActivity", "✅ Player activity started successfully");

        } catch (Exception e) {
            Log.e("ChanlFragmentActivity", "❌ Error opening player: " + e.getMessage(), e);
            Toast.makeText(getContext(), "❌ خطأ في فتح القناة", Toast.LENGTH_SHORT).show();
        }
    }

	private void loadDepartments() {
		 if (shouldBlockNetworkRequest()) return;
		dataManager.getDepartments(new DataManager.DataCallback<List<Department>>() {
				@Override
				public void onSuccess(List<Department> loadedDepartments) {
					 // The block is checked again here because network state can change while the
					 // request is in flight. A null activity means the fragment is detached, and
					 // the result is dropped.
					 if (shouldBlockNetworkRequest() || getActivity() == null) return;
					// The view update is posted to the main thread whatever thread DataManager
					// calls back on.
					getActivity().runOnUiThread(new Runnable() {
							public void run() {
								try {
									isDataLoaded = true;
									updateDepartmentsUI(loadedDepartments);
								} catch (Exception e) {
									Log.e("ChanlFragmentActivity", "Error loading departments: " + e.getMessage());
								}
							}
						});
				}

				@Override
				public void onError(String error) {
					Log.e("ChanlFragmentActivity", "Failed to load departments: " + error);
				}
			});
	}
	   /**
	    * Rebuilds departments in place with a synthetic "all" entry first, followed by the loaded
	    * ones. The count set on the "all" entry here is overwritten by
	    * updateDepartmentChannelCounts. Re-applying selectedDepartmentId keeps the earlier choice
	    * highlighted.
	    */
	   private void updateDepartmentsUI(List<Department> loadedDepartments) {
		try {
            departments.clear();

            Department allDepartment = new Department();
            allDepartment.setId("all");
            allDepartment.setName("الكل");
            allDepartment.setChannelCount(channels.size());
            departments.add(allDepartment);

// إضافة الأقسام الأخرى المحملة
            if (loadedDepartments != null) {
                departments.addAll(loadedDepartments);
            }
            if (departmentAdapter != null) {
                departmentAdapter.setDepartments(departments);
                departmentAdapter.setSelectedDepartment(selectedDepartmentId);
            }

            updateDepartmentChannelCounts();
        } catch (Exception e) {
            Log.e("ChanlFragmentActivity", "Error updating departments UI: " + e.getMessage());
        }
    }
    
	private void loadChannels() {
		 if (shouldBlockNetworkRequest()) return;
		dataManager.getChannels(new DataManager.DataCallback<List<Channel>>() {
				@Override
				public void onSuccess(List<Channel> loadedChannels) {
					 if (shouldBlockNetworkRequest() || getActivity() == null) return;
					getActivity().runOnUiThread(new Runnable() {
							public void run() {
								try {
									isDataLoaded = true;
									updateChannelsUI(loadedChannels);
								} catch (Exception e) {
									Log.e("ChanlFragmentActivity", "Error loading channels: " + e.getMessage());
								}
							}
						});
				}

				@Override
				public void onError(String error) {
					Log.e("ChanlFragmentActivity", "Failed to load channels: " + error);
				}
			});
    }
   /**
    * Replaces the full channel list in place, normalises logo URLs, sorts the list, recounts
    * departments and refilters the grid. A null input leaves channels empty, so the grid and every
    * count drop to 0.
    */
   private void updateChannelsUI(List<Channel> loadedChannels) {
		try {
			channels.clear();
			
			// إضافة القنوات المحملة مباشرة
			if (loadedChannels != null) {
				channels.addAll(loadedChannels);
				
				// استبدال الشعارات الفارغة بنص فارغ
				for (Channel channel : channels) {
					// Both null and the literal text "null" become an empty string, which the grid
					// adapter treats as no logo and shows the default image.
					if (channel.getLogoUrl() == null || channel.getLogoUrl().equals("null")) {
						channel.setLogoUrl("");
					}
					
				}
				
				Collections.sort(channels, new ChannelComparator());
			}
			
			if (channelGridAdapter != null) {
				// The adapter briefly receives the full sorted list. filterChannels below then
				// swaps in the filtered copy for the current department.
				channelGridAdapter.setChannels(channels);
			}
			
			updateDepartmentChannelCounts();
			filterChannels();
			
		} catch (Exception e) {
			Log.e("ChanlFragmentActivity", "Error updating channels UI: " + e.getMessage());
		}
	}
    /**
     * Each department's count is the number of channels with a matching department id, and any
     * department whose id is "all" gets the total. For example, channels with department ids a, a,
     * b and null give all=4, a=2, b=1.
     */
    private void updateDepartmentChannelCounts() {
        try {
            for (Department department : departments) {
                if (department == null || department.getId() == null) continue;
                
                if (department.getId().equals("all")) {
                    department.setChannelCount(channels.size());
                } else {
                    int count = 0;
                    for (Channel channel : channels) {
                        if (channel == null || channel.getDepartmentId() == null) continue;
                        if (channel.getDepartmentId().equals(department.getId())) {
                            count++;
                        }
                    }
                    department.setChannelCount(count);
                }
            }

            if (departmentAdapter != null) {
                departmentAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.e("ChanlFragmentActivity", "Error in updateDepartmentChannelCounts: " + e.getMessage(), e);
        }
    }
	@Override
	public void onResume() {
		super.onResume();
		
		// إذا لم تكن البيانات محملة، أو لم تعد البيانات حديثة
		if (shouldBlockNetworkRequest()) return;
		// onResume also runs on first display, so the initial load can start here before the
		// delayed call from onCreateView.
		if (!isDataLoaded || !dataManager.isDataFresh()) {
			loadData();
		}
	}
	

}
