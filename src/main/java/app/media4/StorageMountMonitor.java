/*
 * Turns storage volumes into LocalDevice instances and reports them to the device framework. start
 * adds the default storage directory and each external directory once per volume id, and mount
 * broadcasts add volumes that appear later. Removal broadcasts disconnect, close and report the
 * matching device as removed. Both receivers run on a dedicated HandlerThread set up in the
 * constructor, and close unregisters them before stopping that thread.
 */
package app.media4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.DeviceProvider;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

import logging.Logger;
import ph.StorageHelper;

public class StorageMountMonitor extends DeviceProvider
{
	private HandlerThread thread;
	private BroadcastReceiver mountReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive( Context context, Intent intent )
		{
             if( Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()) )
             {
                 // The broadcast's data is a file URI whose path is the mount point.
                 String path = intent.getData().getPath(  );
                 addMountedDevice(path);
             }
		}  	
	};
	
	private BroadcastReceiver unmountReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive( Context context, Intent intent )
		{
             String action = intent.getAction();
             
             if( Intent.ACTION_MEDIA_REMOVED.equals(action)
                 || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action))
             {
                 try
                 {
                     // Any failure here, including a broadcast without data, is dropped so the
                     // receiver never throws.
                     removeUnmountedDevice(intent.getData().getPath() );
                 }
                 catch (Exception e)
                 {
                     // swallow
                 }
             }
		}  	
	};

	public StorageMountMonitor( Context context )
	{
		super( context );
		
		// Broadcasts are delivered on this thread's looper rather than the main thread, so device
		// setup does not block the UI.
		thread = new HandlerThread("local_dev_dis");
		thread.start();
		Handler handler = new Handler(thread.getLooper());
        
        IntentFilter f1 = new IntentFilter();
        f1.addAction( Intent.ACTION_MEDIA_MOUNTED );
        // Media broadcasts carry a file URI, so the filter must name the "file" scheme or Android
        // will not match them.
        f1.addDataScheme( "file" );
        context.registerReceiver( mountReceiver, new IntentFilter( f1 ), null, handler );

        IntentFilter f2 = new IntentFilter();
        f2.addAction( Intent.ACTION_MEDIA_REMOVED );
        f2.addAction( Intent.ACTION_MEDIA_BAD_REMOVAL );
        f2.addDataScheme( "file" );
        context.registerReceiver( unmountReceiver, new IntentFilter( f2 ), null, handler );        
	}

    @Override
    public void start()
    {
		Context context = this.getContext();
		StorageHelper helper = StorageHelper.getInstance();
		Collection<File> externalDirs = helper.getExternalDirs();
		HashSet<String> addedFsIds = new HashSet<String>();
		File rootDir = StorageHelper.getDefaultDir();
		String rootPath = null;

		try
		{
			rootPath = rootDir.getCanonicalPath();
			String fsID = helper.getVolumeName( rootPath );
			// The default directory becomes a type 1, writable device. If anything here fails,
			// rootPath can stay null and no external directory is skipped as the default.
			Device localDevice = new LocalDevice( context, 1, fsID, rootDir, false );
	        localDevice.setProperty( Boolean.TRUE, "dev.prop.enabled" );
			notifyDeviceFound( localDevice );
			addedFsIds.add( fsID );
		}
		catch (Exception e)
		{
			e.printStackTrace(  );
		}
		

		for( File root : externalDirs )
		{
			try
			{
				String path = root.getCanonicalPath();
				
				// The default directory also appears among the external ones, so it is skipped by
				// case-insensitive path.
				if (path.equalsIgnoreCase(rootPath))
					continue;
				
				String fsID = StorageHelper.getInstance().getVolumeName( path );
				boolean bReadOnlyVolume = false;

				// A volume without a name is kept only if read-only and then uses a fixed id, so
				// start adds at most one such volume.
				if (fsID == null)
				{
					if (StorageHelper.getInstance().isReadOnlyVolume( root ) == false)
						continue;
					
					fsID = "ro_extSdCard";
					bReadOnlyVolume = true;
				}
				
				// Two directories on the same volume produce one device, the first one met.
				if (addedFsIds.contains( fsID ))
					continue;
				
				Device localDevice = new LocalDevice( context, 2, fsID, root, bReadOnlyVolume );
		        localDevice.setProperty( Boolean.TRUE, "dev.prop.enabled" );
				notifyDeviceFound( localDevice );
				
				addedFsIds.add( fsID );
			}
			catch (Exception e)
			{
				
				
			}
		}
    }
    
    @Override
    public void close() throws IOException
    {
		getContext().unregisterReceiver(mountReceiver);
		getContext().unregisterReceiver(unmountReceiver);
		// The thread is stopped only after both receivers are unregistered, so no broadcast is
		// posted to a finished looper.
		thread.quit();
		thread = null;

    	super.close();
    }
    
    private void addMountedDevice( String path )
    {
        Context context = getContext();
        
        Logger.verbose( "RP-MediaScanner", "onMounted(" + path + ")" );
		String defaultRootPath = null;
        
        try
        {
        	// If this fails, defaultRootPath stays null and no mount path is taken for the default
        	// directory.
        	defaultRootPath = StorageHelper.getDefaultDir().getCanonicalPath();
        }
        catch( Exception e1 )
        {
        	e1.printStackTrace();
        }

        try
        {
            File localDir = new File( path );
            String newRootPath = localDir.getCanonicalPath();

            if (newRootPath.equalsIgnoreCase( defaultRootPath ))
            	return;
            
            boolean bReadOnlyVolume = false;
            String fsID = StorageHelper.getInstance().getVolumeName( newRootPath );
            
            if (fsID == null)
            {
                if (StorageHelper.getInstance().isReadOnlyVolume( localDir ) == false)
                	return;
                
                fsID = "ro_extSdCard";
                bReadOnlyVolume = true;
            }
            
            // Duplicates are checked against the DeviceManager's registered devices, which include
            // those added by start.
            if (DeviceManager.getInstance().findFileDevice( fsID ) != null)
            	return;
		
            LocalDevice localDevice = new LocalDevice( context, 2, fsID, localDir, bReadOnlyVolume );
            localDevice.setProperty( Boolean.TRUE, "dev.prop.enabled" );
    		notifyDeviceFound( localDevice );

            Logger.info( "RP-MediaScanner", "mounted device: " + fsID + ", root: " + localDir.getCanonicalPath() );
        }
        catch( Exception e )
		{
         e.printStackTrace();
		}
    }
    
    private void removeUnmountedDevice( String path )
    {
        Logger.verbose( "RP-MediaScanner", "onUnmounted(" + path + ")" );
        LocalDevice localDevice = null;
        
        try
        {
        	// A failed lookup leaves the device null, and the method returns below.
        	localDevice = DeviceManager.getInstance().findFileDeviceForPath( path );
        }
        catch( IOException e2 )
        {
        	
        }
        
        if (localDevice == null)
        	return;
        
        try
        {
        	File oldRoot = localDevice.getRoot();
        	String fsID = localDevice.getFsId();
        	
            Logger.info( "RP-MediaScanner", "unmounting device: " + fsID + ", root: " + oldRoot.getCanonicalPath() );
            // disconnect runs before close, so the close's own disconnect is a no-op. The removal
            // is reported even if close throws.
            localDevice.disconnect();

            try
    		{
            	localDevice.close();
    		}
    		catch (Exception e)
    		{
    		}
    		
    		DeviceManager.getInstance().onDeviceRemoved( this, localDevice );
    		
            Logger.info( "RP-MediaScanner", "unmounted device: " + fsID + ", root: " + oldRoot.getCanonicalPath() );
        }
        catch( Exception e1 )
        {
           e1.printStackTrace();
        }
    }
}
