/*
 * Routes each department read, create, update and delete through one SupabaseService instance
 * against a fixed departments endpoint, logging before and after the call. Every method logs any
 * failure and rethrows the same exception, so callers must handle it themselves. Reads return
 * whatever the service returns, and writes return its boolean result.
 */
package com.pridevio;

import android.util.Log;

import java.io.IOException;
import java.util.List;

// Department CRUD operations over the REST endpoint
public class DepartmentService {
    private static final String DEPARTMENTS_ENDPOINT = "https://backend.example/rest/v1/departments";

    /**
     * This is created in the constructor, so each DepartmentService owns its own instance and
     * shares none with others.
     */
    private final SupabaseService supabaseService;
    
    public DepartmentService() {
        this.supabaseService = new SupabaseService();
    }
    
    public List<Department> getAllDepartments() throws IOException {
        try {
            android.util.Log.d("DepartmentService", "Fetching all departments");
            List<Department> departments = supabaseService.getAll(DEPARTMENTS_ENDPOINT, Department.class);
            // The log treats a null list as zero departments, but the null is still returned to
            // the caller.
            android.util.Log.d("DepartmentService", "Retrieved " + (departments != null ? departments.size() : 0) + " departments");
            return departments;
        } catch (Exception e) {
            android.util.Log.e("DepartmentService", "Error getting all departments: " + e.getMessage(), e);
            // The exception is rethrown unchanged, so logging here adds no recovery.
            throw e;
        }
    }
    
    public Department getDepartmentById(String id) throws IOException {
        try {
            android.util.Log.d("DepartmentService", "Fetching department by ID: " + id);
            return supabaseService.getById(DEPARTMENTS_ENDPOINT, id, Department.class);
        } catch (Exception e) {
            android.util.Log.e("DepartmentService", "Error getting department by ID: " + e.getMessage(), e);
            throw e;
        }
    }
    
    public boolean createDepartment(Department department) throws IOException {
        try {
            // A null department fails on getName() before the service is reached, and that error
            // is logged and rethrown.
            android.util.Log.d("DepartmentService", "Creating department: " + department.getName());
            boolean result = supabaseService.insert(DEPARTMENTS_ENDPOINT, department);
            android.util.Log.d("DepartmentService", "Create department result: " + result);
            return result;
        } catch (Exception e) {
            android.util.Log.e("DepartmentService", "Error creating department: " + e.getMessage(), e);
            throw e;
        }
    }
    
    public boolean updateDepartment(String id, Department department) throws IOException {
        try {
            android.util.Log.d("DepartmentService", "Updating department: " + id);
            // The id selects the record to change, and department carries the new values.
            return supabaseService.update(DEPARTMENTS_ENDPOINT, id, department);
        } catch (Exception e) {
            android.util.Log.e("DepartmentService", "Error updating department: " + e.getMessage(), e);
            throw e;
        }
    }
    
    public boolean deleteDepartment(String id) throws IOException {
        try {
            android.util.Log.d("DepartmentService", "Deleting department: " + id);
            return supabaseService.delete(DEPARTMENTS_ENDPOINT, id);
        } catch (Exception e) {
            android.util.Log.e("DepartmentService", "Error deleting department: " + e.getMessage(), e);
            throw e;
        }
    }
}
