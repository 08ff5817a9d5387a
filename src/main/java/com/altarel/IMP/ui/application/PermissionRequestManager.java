/*
 * Issues runtime permission requests through one activity and routes each result back to the
 * callback registered for that request. requestPermissions assigns a request code, stores the
 * callback under it and asks the system. The activity forwards onRequestPermissionsResult to
 * onPermissionsResult, which converts the grant results, calls the callback and forgets it. The
 * names of requested permissions accumulate across runs through Preferences and are written back
 * in release.
 */
package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import settings.Preferences;

public final class PermissionRequestManager
{
    public interface TargetActivityProvider
    {
        Activity getTargetActivity();
    }
    public interface ResultCallback2
    {
        void onRequestCompleted(String[] permissions, boolean[] result);
    }

    private int requestCode;
    private Activity activity;
    private SparseArray<ResultCallback2> pendingCallbacks;
    private List<String> requestedPermissions;

    public PermissionRequestManager(TargetActivityProvider delegate)
    {
        // Request codes stay in the range 100 to 199, and the first one issued is 101.
        requestCode = 100;
        pendingCallbacks = new SparseArray<ResultCallback2>();

        // Throws IllegalArgumentException when the provider is null or returns null, so a
        // constructed manager always starts with an activity.
        activity = ((delegate != null) ? delegate.getTargetActivity() : null);

        if (activity == null)
        {
            throw new IllegalArgumentException("PermissionRequestManager - missing handler activity");
        }
        // Restores the permission names recorded by earlier runs. It falls back to an empty list
        // when none are stored.
        if ((requestedPermissions = Preferences.getStringList("requested.system.permissions")) == null)
        {
            requestedPermissions = new ArrayList<String>();
        }
    }

    /**
     * Steps through the codes cyclically: 100 gives 101, 150 gives 151, and 199 wraps to ((99 + 1)
     * % 100) + 100 = 100.
     */
    private int nextRequestCode()
    {
        requestCode = ((requestCode - 100 + 1) % 100) + 100;

        return requestCode;
    }

    /**
     * Saves the accumulated permission names, drops every pending callback, and detaches from the
     * activity.
     */
    public void release()
    {
        Preferences.putStringList( "requested.system.permissions", requestedPermissions);
        pendingCallbacks.clear();
        activity = null;
    }

    public final void onPermissionsResult(int requestCode2, String[] permissions, int[] grantResults)
    {
        ResultCallback2 callback = pendingCallbacks.get(requestCode2);

        if (callback != null)
        {
            // Sized from the permission names, not from grantResults. If grantResults is empty,
            // every entry stays false and is reported as not granted.
            boolean[] results = new boolean[permissions.length];

            if (grantResults.length > 0)
            {
                for (int i = 0; i < grantResults.length; ++i)
                {
                    results[i] = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }
            }
            try
            {
                callback.onRequestCompleted(permissions, results);
            } catch (Exception e) {
                // A throwing callback is logged, so the pending entry below is still deleted.
                Log.e("PermissionRequestManager", "Permission result callback failed", e);
            }
            // Each callback fires at most once. A repeated result for the same code finds no entry
            // and is ignored.
            pendingCallbacks.delete(requestCode2);
        }
    }

    public void requestPermission(String permission, ResultCallback2 completionBlock)
    {
        requestPermissions(new String[] { permission }, completionBlock);
    }

    public void requestPermissions(String[] permissions, ResultCallback2 completionBlock)
    {
        int requestCode2 = nextRequestCode();

        // With a null callback, nothing is stored, and the eventual result is dropped in
        // onPermissionsResult.
        if (completionBlock != null)
        {
            pendingCallbacks.append(requestCode2, completionBlock);
        }

        for (String permission : permissions)
        {
            // Records each permission name once, however many times it is requested.
            if (requestedPermissions.contains(permission) == false)
            {
                requestedPermissions.add(permission);
            }
        }

        ActivityCompat.requestPermissions(activity, permissions, requestCode2);
    }

    public boolean isPermissionMissing(String permission)
    {
        return (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED);
    }

}
