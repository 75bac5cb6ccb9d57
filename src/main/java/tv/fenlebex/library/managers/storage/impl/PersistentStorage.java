package tv.fenlebex.library.managers.storage.impl;

import android.net.Uri;
import android.os.Handler;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tv.fenlebex.library.db.repository.AppDatabaseManager;
import tv.fenlebex.library.managers.cache.impl.CacheManagerImpl;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.storage.api.StorageApi;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.CacheKey;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.Logger;

/**
 * Stores serialized objects as files in the initialization manager's storage directory and keeps
 * settings in the app database. A periodic cleanup deletes expired image files from that
 * directory.
 */
public class PersistentStorage implements StorageApi
{
    private static final String TAG = "PersistentStorageManager";

    private static PersistentStorage instance;
    private Handler handler;
    private boolean cleanupRunning;

    /**
     * new Handler() binds to the calling thread's Looper, so the first getInstance call must come
     * from a thread that has one. The first cleanup runs 4 s (4000 ms) after construction.
     */
    private PersistentStorage()
    {
        this.handler = new Handler();
        this.cleanupRunning = false;

        this.handler.postDelayed(this.cleanupTask, 4 * 1000);
    }

    public static StorageApi getInstance()
    {
        if (instance == null)
            instance = new PersistentStorage();
        return instance;
    }

    /**
     * Saves the given object into a file with the given filename. Uses java serialization
     *
     * @param obj      Object to be saved
     * @param filename Filename to use for saving
     * @throws IOException
     */
    @Override
    public synchronized void saveObject(Object obj, String filename) throws IOException
    {
        // An existing file with this name is overwritten. The object graph must be Serializable or
        // writeObject throws.
        File destinationFile = new File(InitializationManager.getInstance().getFilesDir(), filename);

        FileOutputStream fileOut = new FileOutputStream(destinationFile);
        boolean saved = false;
        try
        {
            ObjectOutput out = new ObjectOutputStream(fileOut);
            out.writeObject(obj);
            out.flush();
            out.close();
            saved = true;
        }
        finally
        {
            fileOut.close();
            if (!saved)
                destinationFile.delete();
        }

        // Size is in whole kB by integer division, so 1500 bytes logs as 1 kB.
        Logger.debug(TAG, "Saved data to " + destinationFile.getAbsolutePath()
                + " of size " + (destinationFile.length() / 1024) + " kB");
    }

    /**
     * Loads an object from the file with the given filename. Uses java deserialization
     *
     * @param filename Filename for loading. Must be previously saved with saveObject method
     * @return Deserialized object
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @Override
    public Object loadObject(String filename) throws IOException, ClassNotFoundException
    {
        // A missing file logs size 0 and then fails with FileNotFoundException when opened.
        File sourceFile = new File(InitializationManager.getInstance().getFilesDir(), filename);

        Logger.debug(TAG, "Reading " + sourceFile.getAbsolutePath()
                + " of size " + (sourceFile.length() / 1024) + " kB");

        FileInputStream fileIn = new FileInputStream(sourceFile);
        try
        {
            ObjectInput in = new ObjectInputStream(fileIn);
            Object obj = in.readObject();
            in.close();

            return obj;
        }
        finally
        {
            fileIn.close();
        }
    }

    private Runnable cleanupTask = new Runnable()
    {
        @Override
        public void run()
        {
            runCleanup();
        }
    };

    /**
     * The flag stops a second call from starting another sweep while one is running. Removing all
     * pending callbacks leaves only the sweep's own reschedule queued afterwards.
     */
    public void runCleanup()
    {
        if (cleanupRunning)
            return;
        else
            cleanupRunning = true;

        handler.removeCallbacksAndMessages(null);

        new Thread()
        {
            public void run()
            {
                try
                {
                    // Delete everything in the path if it is image file, and it has expired.
                    List<UserProfile> profiles = UserManager.getInstance().getProfiles();

                    // A file whose name equals a current profile's formatted avatar link is kept
                    // whatever its age. The match is on the file name only.
                    List<String> usedFiles = new ArrayList<>();
                    for (UserProfile prof : profiles)
                        usedFiles.add(prof.getFormattedAvatarLink());

                    File[] files = InitializationManager.getInstance().getFilesDir().listFiles();
                    // listFiles returns null if the directory is missing or unreadable. Nothing is
                    // deleted then, but the next run is still scheduled.
                    if (files != null)
                    {
                        for (File file : files)
                        {
                            if (!usedFiles.contains(file.getName()))
                                deleteIfStale(file);
                        }
                    }

                    // Set to run again after the configured number of minutes
                    handler.postDelayed(cleanupTask,
                            TimeUnit.MINUTES.toMillis(ConfigurationManagerImpl.getInstance().get(
                                    "local.AUTOMATIC_IMAGE_CLEANUP_MIN_TIMER", Integer.class)));
                    // The flag is cleared only after the next run is posted. The timer is in
                    // minutes, so 30 becomes 1,800,000 ms.
                    cleanupRunning = false;
                }
                // There was an error while reading user profiles or the configuration
                catch (Exception e)
                {
                    // Errors reading profiles or the timer end up here, including a null minute
                    // value failing to unbox. No new run is posted, so cleanup resumes only when
                    // runCleanup is called again.
                    cleanupRunning = false;
                }
            }
        }.start();
    }

    @Override
    public void storeSetting(String key, String value)
    {
        // Settings go to the database cache values, not to SharedPreferences.
        AppDatabaseManager.getInstance().putCacheValue(key, value);

    }

    @Override
    public String loadSetting(String key)
    {
        return AppDatabaseManager.getInstance().getCacheValue(key);
    }

    private void deleteIfStale(File file)
    {
        // Only existing regular files are considered. The result of delete is ignored, so a file
        // that is still stale is tried again on the next run.
        if (file == null || file.isDirectory() || !file.exists())
            return;

        if (isImageFile(file) && isExpired(file.lastModified()))
        {
            file.getName();

            file.delete();
        }
    }

    /**
     * Does this file represent an image?
     *
     * @param file
     * @return <code>true</code> if supported
     */
    private boolean isImageFile(File file)
    {
        // Detection goes by file extension only, not content. An unknown extension maps to null,
        // which is not in the list.
        List<String> supportedMimeTypes = new ArrayList<>(Arrays.asList("image/png", "image/jpeg"));

        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        return supportedMimeTypes.contains(mimeType);
    }

    /**
     * Check if the cached file has expired.
     *
     * @param createdOn Last modification time of the file
     */
    private boolean isExpired(long createdOn)
    {
        // A file expiring exactly now is not yet expired, because before is strict.
        Date expires = computeExpiryDate(createdOn);

        // Expires sooner than now
        return expires.before(DateUtils3.now());
    }

    /**
     * Compute the expiration date of the cached file
     *
     * @param createdOn Last modification time of the file
     */
    private Date computeExpiryDate(long createdOn)
    {
        CacheManagerImpl cacheMgr = (CacheManagerImpl) CacheManagerImpl.getInstance();

        // The image lifetime falls back to the default cache lifetime when no image-specific value
        // is set. It is added to the file's last-modified time.
        Integer timeToKeepItem = cacheMgr.containsKey(CacheKey.IMAGE.toString()) ? (Integer) cacheMgr.get(CacheKey.IMAGE.toString())
                : (Integer) cacheMgr.get(CacheKey.DEFAULT.toString());

        return DateUtils3.add(new Date(createdOn), Calendar.SECOND, timeToKeepItem);
    }
}
