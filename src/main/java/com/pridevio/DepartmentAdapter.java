/*
 * Displays a list of Department items as selectable cards in a RecyclerView and highlights the one
 * whose id matches the stored selection. Binding styles each card's name and count by comparing
 * the department id with the selected id. A click on a card updates the selection, redraws all
 * cards, then passes the department to the caller's listener. The list can be replaced at any time
 * through setDepartments, and a null list becomes an empty one so the item count is zero.
 */
package com.pridevio;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DepartmentAdapter extends RecyclerView.Adapter<DepartmentAdapter.ViewHolder> {
    private Context context;
    private List<Department> departments;
    /**
     * Until setSelectedDepartment is called, only a department whose id equals "all" is drawn as
     * selected.
     */
    private String selectedDepartmentId = "all"; // Default to "all"
    private OnDepartmentClickListener listener;

    // Callback interface for department clicks
    public interface OnDepartmentClickListener {
        void onDepartmentClick(Department department);
    }

    /**
     * The list reference is kept, not copied, so later outside changes to it appear only after a
     * notify call such as the one in setDepartments.
     */
    public DepartmentAdapter(Context context, List<Department> departments, OnDepartmentClickListener listener) {
        this.context = context;
        this.departments = departments != null ? departments : new ArrayList<>();
        this.listener = listener;
    }

    /**
     * Every item is redrawn because the previously selected card must lose its highlight as well
     * as the new one gaining it.
     */
    public void setSelectedDepartment(String departmentId) {
        selectedDepartmentId = departmentId;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public DepartmentAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        try {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_department, parent, false);

            // Set dynamic width
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // This overrides the width the layout declares, so each card is only as wide as its
            // text.
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT; // Use wrap content to fit text
            view.setLayoutParams(params);

            return new ViewHolder(view);
        } catch (Exception e) {
            // If inflation fails, a bare View is returned. Its ViewHolder finds none of the child
            // ids, so the null checks in onBindViewHolder skip all binding for it.
            android.util.Log.e("DepartmentAdapter", "Error in onCreateViewHolder: " + e.getMessage(), e);
            // Return a basic view holder to prevent crashes
            View view = new View(parent.getContext());
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull DepartmentAdapter.ViewHolder holder, int position) {
        try {
            // An out-of-range position or a null item returns early, so a recycled holder keeps
            // showing whatever it last displayed.
            if (departments == null || departments.isEmpty() || position < 0 || position >= departments.size()) {
                return;
            }

            final Department department = departments.get(position);
            if (department == null) {
                return;
            }

            if (holder.departmentName != null) {
                // A null name is replaced by a fixed placeholder label.
                holder.departmentName.setText(department.getName() != null ? department.getName() : "غير معروف");

                // Apply selected/unselected styling based on selection state
                if (department.getId().equals(selectedDepartmentId)) {
                    // Selected state
                    holder.departmentName.setTextColor(AppTheme.DARK_BG);
                    // With the selection "all", only a department whose getId() returns "all" gets
                    // bold dark text on the selected background. Every other department gets
                    // normal text on the plain card background.
                    holder.departmentName.setTypeface(null, android.graphics.Typeface.BOLD);
                    holder.container.setBackgroundResource(R.drawable.selected_department_bg);
                } else {
                    // Unselected state
                    holder.departmentName.setTextColor(AppTheme.TEXT_PRIMARY);
                    holder.departmentName.setTypeface(null, android.graphics.Typeface.NORMAL);
                    holder.container.setBackgroundResource(R.drawable.department_card_bg);
                }
            }

            if (holder.channelCount != null) {
                // The count is wrapped in parentheses, so 12 is shown as "(12)".
                holder.channelCount.setText("(" + department.getChannelCount() + ")");

                // Apply selected/unselected styling to channel count
                if (department.getId().equals(selectedDepartmentId)) {
                    holder.channelCount.setTextColor(AppTheme.DARK_BG);
                } else {
                    holder.channelCount.setTextColor(AppTheme.TEXT_SECONDARY);
                }
            }

            // Add click listener
            if (holder.container != null) {
                // A new listener is set on each bind because holders are recycled and must refer
                // to the department at their current position.
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With a null listener, clicks do nothing at all, including changing the
                        // selection.
                        if (listener != null && department != null) {
                            // The selection is updated before the callback, so the highlight is
                            // already scheduled when the caller reacts.
                            setSelectedDepartment(department.getId());
                            listener.onDepartmentClick(department);
                        }
                    }
                });
            }
        } catch (Exception e) {
            android.util.Log.e("DepartmentAdapter", "Error in onBindViewHolder: " + e.getMessage(), e);
        }
    }

    @Override
    public int getItemCount() {
        return departments != null ? departments.size() : 0;
    }

    /**
     * The selected id is kept, so a department with the same id in the new list stays highlighted.
     */
    public void setDepartments(List<Department> departments) {
        this.departments = departments != null ? departments : new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Views are looked up once per holder. Any of them may be null if the inflated view lacks that
     * id, which is why binding checks each one.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView departmentName;
        public TextView channelCount;
        public View container;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            try {
                departmentName = itemView.findViewById(R.id.department_name);
                channelCount = itemView.findViewById(R.id.number_of_channels);
                container = itemView.findViewById(R.id.container);
            } catch (Exception e) {
                android.util.Log.e("DepartmentAdapter", "Error in ViewHolder constructor: " + e.getMessage());
            }
        }
    }
}
