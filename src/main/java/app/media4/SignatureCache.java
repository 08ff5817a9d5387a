/*
 * Stores Signature objects per media item as Java-serialized files under "local" and "cloud"
 * subdirectories of the root given to init. The file name is the URL-safe Base64 form of a SHA-1
 * digest of the item's global persistent id plus ".chc", so the same item always maps to the same
 * file. save, load and clear use the directories set by init, which stay null until init runs. The
 * cache version is kept in Preferences as a long, with 8 returned when none is stored.
 */
package app.media4;

import android.util.Base64;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.realtimes.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import settings.Preferences;

public final class SignatureCache {

	public static SignatureCache getInstance()
    {
        if ( instance == null )
        {
            instance = new SignatureCache();
        }
        return instance;
    }
    
    private static SignatureCache instance;

    private File localDir = null;
    private File cloudDir = null;
    
   
    private File cacheFileFor( MediaItem item ) throws NoSuchAlgorithmException
    {
        File cacheDir;

        // Items with any 0x8403 bit in their mask go to the local directory; all others go to the
        // cloud directory.
        if( (item.getDeviceTypeMask() & 0x8403 ) != 0 )
        {
            cacheDir = localDir;
        }
        else
        {
            cacheDir = cloudDir;
        }

        MessageDigest digest = MessageDigest.getInstance( "SHA-1" );
        digest.update( item.getGlobalPersistentID().getBytes(), 0 , item.getGlobalPersistentID().getBytes().length );

        byte[] sha1ID = digest.digest();

        // URL_SAFE uses '-' and '_' instead of '+' and '/', so the digest cannot add path
        // separators to the name.
        String fileID = Base64.encodeToString( sha1ID, Base64.URL_SAFE );

        File rv = new File( cacheDir, fileID + ".chc" );

        return rv;
    }

    public int getCacheVersion()
    {
        return (int)Preferences.getLong( "cache_version_shared_pref", 8L );
    }

    public void setCacheVersion( int version )
    {
        Preferences.putLong( "cache_version_shared_pref", version );
    }

	public void save( MediaItem item, Signature sig ) throws Exception
	{
        File file = cacheFileFor( item );
        
        // A new FileOutputStream replaces any existing file for the item. Both streams are closed,
        // with the file stream closed in finally even if writing fails.
        FileOutputStream fileOut = new FileOutputStream( file );
        try
        {
            ObjectOutputStream out = new ObjectOutputStream( fileOut );
            out.writeObject( sig );
            out.close();
        }
        finally
        {
            fileOut.close();
        }
	}

	
    public void init( File root )
    {
        localDir = new File( root, "local" );
        cloudDir = new File( root, "cloud" );

        localDir.mkdirs();
        cloudDir.mkdirs();

    }

    public Signature load( MediaItem item ) throws Exception
    {
        // The path comes from the singleton's directories whatever instance this is called on. A
        // missing file throws FileNotFoundException.
        FileInputStream fileIn = new FileInputStream( getInstance().cacheFileFor( item ) );
        try
        {
            ObjectInputStream in = new ObjectInputStream( fileIn );

            Signature sig = (Signature)in.readObject();

            in.close();

            return sig;
        }
        finally
        {
            fileIn.close();
        }
    }

    /**
     * Deletes the files directly in both directories and leaves the directories in place.
     */
    public void clear()
    {
        File[] lFiles = localDir.listFiles();

        for( File f : lFiles )
        {
            f.delete();
        }

        File[] cFiles = cloudDir.listFiles();

        for( File f : cFiles )
        {
            f.delete();
        }
    }
}
