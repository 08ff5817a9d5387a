/*
 * Represents one storage root as a media device. startScan registers the root with the
 * MediaScanner and subscribes to scanner notifications, disconnect undoes both, and changes to the
 * enabled property drive one path or the other. Between the scanner's will-scan and did-scan
 * notifications the device marks itself refreshing. Items are accepted by bit tests on their
 * device type mask, transfers are refused when free space under the root is too small, and
 * importFile places a downloaded file and records the item in the library inside a scanner import
 * bracket.
 */
package app.media4;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Build;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.GroupQuery;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.IMP.transfermanager.transfer.Transfer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.EventBus;
import common.NotificationListener;
import ph.StorageHelper;

public class LocalDevice extends Device implements NotificationListener {

	private File root;
	private String fsId;
	private boolean readOnly;

    //-----------------------------------------------------------------------
	// private methods

    private boolean canScan( Object obj )
    {
        if (obj instanceof Map)
        {
            Integer scanType = (Integer)((Map)obj).get( "scan.type" );

            if (scanType != null &&
                (scanType.intValue(  ) == 0 || scanType.intValue(  ) == 1) &&
                this.getState() == 3)
                return true;
        }

        return false;
    }

    private void connectIfEnabled(  )
    {
        // Acts only from state 0 or 1. Both properties are compared by reference, so they must
        // hold the Boolean.TRUE constant itself.
        if (this.getState(  ) <= 1)
        {
            boolean bEnabled = this.getProperty( "dev.prop.enabled" ) == Boolean.TRUE;
            boolean bAutoConnect = this.getProperty( "dev.prop.autoconnect" ) == Boolean.TRUE;

            if (bEnabled && bAutoConnect)
                this.startScan( null, null );
        }
    }

     //-----------------------------------------------------------------------
	// Constructors

	public LocalDevice(		Context context,
							int devType,
							String fsId,
							File root,
							boolean readOnly )
		throws IOException
	{
		super( context, devType, "local://dev/" + fsId, android.os.Build.MODEL, 1 );
	
		this.root = root;
		this.fsId = fsId;
		this.readOnly = readOnly;
		
		// set default property values
		this.setProperty( Boolean.TRUE, "dev.prop.autoconnect" );

    }

	@Override
	public boolean supportsAudio( MediaItem i )
	{
		int deviceTypeMask = i.getDeviceTypeMask();
				
		// Example: a mask of 0x208 passes, while any mask carrying a 0x8403 bit fails, whatever
		// other bits it has.
		return (deviceTypeMask & 0x8403) == 0 &&
				(deviceTypeMask & 0x208) != 0;					
	}

	@Override
	public boolean supportsEntity( MediaEntity e ) {
		return false;
	}

	@Override
	protected boolean supportsImage( MediaItem i )
	{
		int deviceTypeMask = i.getDeviceTypeMask();
				
		return ((deviceTypeMask & 0x8403) == 0) &&
				((deviceTypeMask & 0x40) != 0);
	}

	@Override
	public boolean supportsVideo( MediaItem i )
	{
	    int deviceTypeMask = i.getDeviceTypeMask();
	            
	    // Video is accepted only on writable volumes, in addition to the mask test.
	    return ((deviceTypeMask & 0x8403) == 0) &&
	            ((deviceTypeMask & 8) != 0) &&
	            (readOnly == false);                                   
	}

	@Override
	public void handleEvent( int event )
	{
		if (event == 1)
			MediaScanner.getInstance(  ).rescan( null );
	}

	@Override
	protected void onPropertyChanged( Object value, String key )
	{
		if (key.equals( "dev.prop.enabled" ) )
		{
			// Only the Boolean.TRUE constant connects; any other value, including null,
			// disconnects.
			if (value == Boolean.TRUE)
				this.connectIfEnabled(  );
			else
				this.disconnect(  );
		}
	}

	@Override
	public void close(  ) throws IOException
	{
		// disconnect does nothing unless the device is in state 3, so closing an idle device only
		// runs the superclass close.
		super.close(  );
		this.disconnect(  );
	}

	@Override
	public boolean canHandleGroup( List<MediaItem> group )
	{
	    long cBytes = 0;
	    for ( MediaItem item : group )
	        cBytes += item.getFileSize(  );
			
	    // The total must be strictly less than the free space; an empty group totals 0 and passes
	    // whenever any space is free.
	    return cBytes < root.getFreeSpace(  );		
	}

	@Override
	public Transfer createTransfer( MediaItem item )
			throws NotEnoughStorageException
	{
		long totalTransferSize = item.getFileSize(  );
		long availSize = root.getFreeSpace(  );
		
        // The exception carries the shortfall: a 100-byte item with 60 bytes free reports 40. An
        // exact fit is allowed.
        if (totalTransferSize > availSize)
            throw new NotEnoughStorageException( totalTransferSize - availSize );
		
		return TransferManager.getInstance().createTransfer( this, item );
	}

	public void startScan( final HashMap<String, Object> optionalArgs,
			Device.CompletionCallback completionCallback )
	{
		// A device already in state 3 returns without calling the callback.
		if (this.getState(  ) == 3)
         return;

        // State goes to 3 first because canScan ignores every notification unless the state is 3.
        this.setState( 3 );
		EventBus.getInstance(  ).addObserver( this, "scanner.will.scan" );
		EventBus.getInstance(  ).addObserver( this, "scanner.did.scan" );
		
        // If adding the root fails, the device disconnects again and the callback receives the
        // error.
        try
        {
			MediaScanner.getInstance(  ).addRoot( this.getDeviceId(  ), root );
        }
		catch (Exception e)
		{
			// disconnect proceeds here because the state is already 3, so it also removes the
			// observers just added.
			this.disconnect(  );
			if (completionCallback != null)
			completionCallback.onCompleted( this, e );
			return;
		}
        
        if (completionCallback != null)
		completionCallback.onCompleted( this, null );
	}
	
	@Override
	public File getCacheDir( boolean create )
	{
        // Returns the first directory from StorageHelper's group 0 list that already exists under
        // the root, or null when none exists and create is false.
        String[] cacheDirs = StorageHelper.getInstance().getDirNames( 0 );
        File cacheDir = null;
        
        for (int i = 0; i < cacheDirs.length; i++)
        {
            File dir = new File( root, cacheDirs[ i ] );

            if (dir.exists())
            {
            	cacheDir = dir;
            	break;
            }
        }

        if (create)
        {
            File newDir = new File( root, cacheDirs[ 0 ] );

	        // With create set, only the first name is tried; mkdirs returns false if it already
	        // exists, which keeps the directory found above.
	        if (newDir.mkdirs())
	        	cacheDir = newDir;
        }
                
        return cacheDir;
	}

	public void disconnect( )
	{
        // Acts only from state 3. removeRoot failures are ignored so that the observers below are
        // still removed.
        if (this.getState(  ) != 3)
        	return;

    	this.setRefreshing( false );
        this.setState( 0 );
		try
		{
	        MediaScanner.getInstance(  ).removeRoot( this.getDeviceId(  ) );
		}
		catch( Exception e )
		{
			
		}

		// remove notification handlers
		EventBus.getInstance(  ).removeObserver( this, "scanner.will.scan" );
		EventBus.getInstance(  ).removeObserver( this, "scanner.did.scan" );
	}
	
	@Override
	public String toString()
	{
		try
		{
			
			// getCanonicalPath can throw IOException, in which case the method returns an empty
			// string.
			return "<id: " + this.getDeviceId() +
					"\ntype: " + Device.typeName( this.getType() ) +
					"\npath: " + this.root.getCanonicalPath() +
					"\nfsid: " + this.fsId +
					"\n>";
		}
		catch( IOException e )
		{
		}
		
		return "";
	}

    @Override
    public void handleNotification( String notification, Object obj, Object data )
    {
        // Names are compared by reference, so only the same String instance matches. A did-scan
        // notification clears refreshing only when canScan accepts it.
        if (notification == "scanner.will.scan")
        {
        	if (this.canScan( obj ))
          	this.setRefreshing( true );
        }
        else if (notification == "scanner.did.scan" && this.canScan( obj ))
          	this.setRefreshing( false );
    }

	public void importFile( MediaItem item, File fileToImport )
		throws IOException
	{
		String		deviceID;
		List<MediaEntity> participants;
		MediaLibrary library = MediaLibrary.getInstance();
		
		deviceID = getDeviceId();
		
		// The canonical path of the item's asset file is the import destination and the key for
		// the scanner lookups below.
		String path = item.getAssetUrl().getFile().getCanonicalPath();
		String persistentID;
		MediaScanner scanner = MediaScanner.getInstance();
		
		scanner.beginImport();
		
		try
		{
			// If the file is a temp file, generate a new persistentID based on
			// the destination file name, otherwise use the persistentID from the
			// original media item.
			if( fileToImport != null )
			{
				persistentID = MediaScanner.getInstance().persistentIdForPath(path);
			}
			else
			{
				persistentID = item.getPersistentID();
			}

			// look for any previous items created by a prior import of the same
			// item and nuke them so they don't appear twice
			List<MediaItem> items = library.queryItems( GroupQuery.forPersistentId( persistentID, deviceID ) );
			
			if ( items.isEmpty() == false )
				library.deleteItems( items );
	
			// Point the item at this device and its local file.
			item.setDeviceID(deviceID);
			item.setPersistentID(persistentID);
			item.setLocalFileLocation(MediaScanner.getInstance()
					.localFileLocationForPath( path, false ));
			// When the scanner knows an entity for the path, it becomes the item's only
			// participant.
			MediaEntity e = MediaScanner.getInstance().entityForPath( path );
	
			if (e != null)
			{
				ArrayList<String> tempArray = new ArrayList<String>();
				tempArray.add(e.getPersistentID());
				item.setParticipants(tempArray);
			}
	
			items = new ArrayList<MediaItem>();
			items.add(item);
			
			participants = null;
			
			if (e != null)
			{
				participants = new ArrayList<MediaEntity>();
				participants.add(e);
			}
			
			// if a temporary file was downloaded, move it to the right place
			if( fileToImport != null )
			{
				File targetFile = new File( path );
	
				// The existing target is set aside first, so the rename does not have to replace a
				// file, and restored if the move fails.
				File oldFile = new File( path + ".old" );
				// setAside is true only when a target existed and was renamed, so the restore and
				// delete below touch a file only in that case.
				boolean setAside = targetFile.exists() && targetFile.renameTo( oldFile );
	
				// A failed move restores any old file, removes the item from the library and throws
				// with the destination path.
				if(! fileToImport.renameTo( targetFile ) )
				{
					if( setAside )
						oldFile.renameTo( targetFile );
					library.deleteItems( items );
					throw new IOException ( "can't move to: " + path );
				}
				if( setAside )
					oldFile.delete();
	
				try
				{
					// An AbortedException from the update is ignored. Afterwards the file is
					// passed to MediaScannerConnection so Android's media store also indexes it.
					library.updateItems( deviceID, null, items, null, participants, null, 2, null );
				}
				catch (AbortedException ignored)
				{
	
				}
				
				MediaScannerConnection.scanFile( this.getContext(  ), new String[]{path}, null, null);
			}
			else
			{
				try
				{
					library.updateItems(deviceID, null, items, null, participants, null, 2, null);
				}
				catch (AbortedException ignored)
				{
	
				}
			}
		}
		finally
		{
			// Runs on every exit, including the IOException above, so each beginImport is matched
			// by endImport.
			MediaScanner.getInstance().endImport();
		}
	}
	
	public final File getRoot( )
	{
		return root;
	}
	
	public final String getFsId( )
	{
		return fsId;
	}

}
