/*
 * Keeps one process-wide record of the Application, the current FragmentActivity and the
 * PermissionRequestManager that the activity registers, so other code can reach them without
 * holding a Context. The Application-backed getters simply delegate to the stored Application.
 * Activity-related calls coordinate under the instance lock, and the fields are volatile so the
 * unsynchronized getters read current values. setApplication must run before any
 * Application-backed method is used. The activity registers itself with setActivity and
 * unregisters on destroy.
 */
package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;

public class AppState
{
    /**
     * Written only under the instance lock. Being volatile lets getActivity and getFragmentManager
     * read it without locking.
     */
    private volatile FragmentActivity activity;
    private volatile PermissionRequestManager permissionManager;
    private volatile Application application;
    /**
     * Set by finishActivity and reset by setActivity, so isActivityGone reports true as soon as
     * finishing is requested, before the activity's own isFinishing flag changes.
     */
    private volatile boolean finishing;

    private static AppState instance;

    /**
     * Creates the singleton on first use. Every caller then shares that one instance and its
     * fields.
     */
    public static AppState getInstance()
    {
        if (instance == null)
        {
            instance = new AppState();
        }

        return instance;
    }

    public Application getApplication()
    {
        return application;
    }

    /**
     * These Application-backed helpers dereference getApplication() directly. If setApplication
     * has not run yet, they throw NullPointerException.
     */
    public Object getSystemService(String name)
    {
        return getApplication().getSystemService(name);
    }

    public void setApplication(Application application)
    {
        this.application = application;
    }

    public void sendBroadcast(Intent intent)
    {
        getApplication().sendBroadcast(intent);
    }

    /**
     * Clears the field only when the given activity is the one registered, so a call from an older
     * activity leaves a newer registration in place.
     */
    public final synchronized void clearActivity(FragmentActivity context)
    {
        if (activity == context)
        {
            activity = null;
        }
    }

    public final synchronized void setPermissionManager(PermissionRequestManager manager)
    {
        permissionManager = manager;
    }

    /**
     * Remembers which activity was current when the task was queued. It runs the task only if that
     * activity is still current when the UI thread reaches it.
     */
    private final class ActivityRunnable implements Runnable
    {
        private Activity activity;
        private Runnable task;

        public ActivityRunnable(Runnable task, Activity activity)
        {
            this.task = task;
            this.activity = activity;
        }

        @Override
        public void run()
        {
            // Compared under the same lock that guards setActivity, so a task queued before an
            // activity change or clear is skipped rather than run against a stale activity.
            synchronized (AppState.this)
            {
                if (AppState.this.activity != activity)
                {
                    return;
                }
            }
            try
            {
                task.run();
            } catch (Exception e)
            {
                // A failing task is only printed, so one bad task cannot break the UI thread's
                // message loop.
                e.printStackTrace();
            }
        }
    }

    /**
     * With no registered activity, the task is dropped silently, not deferred.
     */
    public final synchronized void runOnUiThread(Runnable task)
    {
        if (activity != null)
        {
            activity.runOnUiThread(new ActivityRunnable(task, activity));
        }
    }


    public void requestPermissions(String permission, PermissionRequestManager.ResultCallback2 completionBlock)
    {
        // Read once into a local so that the null check and the call use the same reference, even
        // if another thread clears the field in between.
        PermissionRequestManager manager = permissionManager;
        if (manager != null)
        {
            manager.requestPermission(permission, completionBlock);
        }
    }

    public Context getApplicationContext()
    {
        return getApplication().getApplicationContext();
    }

    public final synchronized void setActivity(FragmentActivity activity)
    {
        finishing = false;
        this.activity = activity;
    }

    /**
     * Returns false when no manager is registered, so callers cannot tell whether a permission is
     * granted or whether it simply could not be checked.
     */
    public final boolean isPermissionMissing(String permission)
    {
        PermissionRequestManager manager = permissionManager;
        return (manager != null) && (manager.isPermissionMissing(permission));
    }

    public AssetManager getAssets()
    {
        return getApplication().getAssets();
    }

    public Context getBaseContext()
    {
        return getApplication().getBaseContext();
    }

    public ContentResolver getContentResolver()
    {
        return getApplication().getContentResolver();
    }

    public File getFilesDir()
    {
        return getApplication().getFilesDir();
    }

    public final FragmentManager getFragmentManager()
    {
        FragmentActivity fragmentActivity = activity;

        if (null != fragmentActivity)
        {
            return fragmentActivity.getSupportFragmentManager();
        }
        return null;
    }

    public final Activity getActivity()
    {
        return activity;
    }

    public PackageManager getPackageManager()
    {
        return getApplication().getPackageManager();
    }

    public String getPackageName()
    {
        return getApplication().getPackageName();
    }

    public Resources getResources()
    {
        return getApplication().getResources();
    }

    /**
     * Gone means any of these: no activity, finishActivity was called, the activity is finishing,
     * or it is destroyed. Only a live, registered activity gives false.
     */
    public final synchronized boolean isActivityGone()
    {
        if ((activity != null) && (finishing == false) && (activity.isFinishing() == false) && (activity.isDestroyed() == false))
        {
            return false;
        }
        return true;
    }

    /**
     * The flag is set even when no activity is registered. finish() is skipped if the activity is
     * already finishing.
     */
    public final synchronized void finishActivity()
    {
        finishing = true;
        if (activity != null)
        {
            if (activity.isFinishing() == false)
            {
                activity.finish();
            }
        }
    }
}
