/*
 * Copies a list of device items into the upload directory on the loader's background thread, then
 * writes one TransferFile row per copied file, each pointing at owner. saveFiles first totals the
 * item sizes and checks free space, then copies item by item with this loader as FileCleaner's
 * ProgressListener, so reportProgress can turn per-file callbacks into overall, throttled
 * broadcasts. busy, cancelled and result are shared between the loader callbacks and saveFiles:
 * onForceLoad sets busy and saveFiles clears it, onCancelLoad sets cancelled and saveFiles reads
 * it between files, and setResult caches the outcome so onStartLoading can hand it back without
 * copying again.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.shared;

import android.content.Context;
import android.content.Intent;

import androidx.loader.content.AsyncTaskLoader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.draratro.DigitalPaperAppForMobile.db.entity.Folder;
import jp.co.draratro.DigitalPaperAppForMobile.db.entity.TransferFile;
import jp.co.draratro.DigitalPaperAppForMobile.db.repository.TransferFileRepository;
import jp.co.draratro.DigitalPaperAppForMobile.file.DeviceInfo;
import jp.co.draratro.DigitalPaperAppForMobile.file.FileCleaner;
import jp.co.draratro.DigitalPaperAppForMobile.util.FileUtils;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

/**
 * Loader that copies the given device items into the upload directory, records each copied file
 * in the transfer table under owner, and broadcasts progress while copying.
 */
public class SaveFilesLoader extends AsyncTaskLoader implements FileCleaner.ProgressListener {

    private final static String TAG = SaveFilesLoader.class.getSimpleName();
    /**
     * Items to copy; saveFiles walks it twice, once to total the sizes and once to copy, and
     * returns it whole in StorageFull and Canceled results.
     */
    private final List<DeviceInfo> items;
    /**
     * Stored as the destination of every TransferFile row written after the copy.
     */
    private final Folder owner;
    /**
     * True from onForceLoad until saveFiles returns; onStartLoading checks it so a restart does
     * not begin a second load while one is running.
     */
    private boolean busy = false;
    /**
     * Set by onCancelLoad, cleared at the start of saveFiles, and read before each file, after the
     * last file and by isLoadInBackgroundCanceled.
     */
    private boolean cancelled = false;
    /**
     * Sum of the sizes of files already fully saved; the base that progress within the current
     * file is added to.
     */
    private double savedBytes = 0;
    /**
     * Sum of DeviceInfo.size over items, filled in by saveFiles; it is both the 1% threshold base
     * in reportProgress and the max sent with each broadcast.
     */
    private double totalBytes = 0;
    /**
     * Overall value of the last broadcast; it starts at 0, so the first broadcast comes only once
     * progress reaches 1% of totalBytes.
     */
    private double lastReportedProgress;
    /**
     * Last delivered outcome, null until the first load completes.
     */
    private SaveResult result;

    /**
     * Only stores its arguments; nothing is copied until the loader is started and saveFiles runs.
     */
    SaveFilesLoader(Context context, Folder owner, List<DeviceInfo> items) {
        super(context);
        this.owner = owner;
        this.items = items;
    }

    /**
     * Goes through LocalBroadcastManager on the application context, so only receivers registered
     * with it in this process get the progress; both extras are doubles.
     */
    private void sendProgressBroadcast(double value, double max) {
        Log.trace(value, max);
        LocalBroadcastManager.getInstance(
                getContext()
                        .getApplicationContext()
        )
                .sendBroadcast(
                        new Intent("BROADCAST_ACTION_SAVE_FILES_PROGRESS")
                                .putExtra("KEY_PROGRESS", value)
                                .putExtra("KEY_MAX", max));
    }

    @Override
    protected void onForceLoad() {
        // busy is set after the superclass has queued the background load.
        super.onForceLoad();
        busy = true;
    }

    @Override
    public void reportProgress(double progress, double total) {
        final double computed;
        // A callback where progress equals total is taken as a finished file, so its size is
        // folded into savedBytes. Example: after a 300-byte file finishes, 50 bytes into the next
        // file reports 350.
        if (progress == total) {
            savedBytes += total;
            computed = savedBytes;
        }
        else {
            computed = savedBytes + progress;
        }
        // lastReportedProgress moves only when a broadcast is sent, so several small steps add up
        // until together they pass 1%.
        final double diff = computed - lastReportedProgress;
        // Example: with totalBytes of 1,000,000, nothing is broadcast until computed has moved at
        // least 10,000 past the last broadcast value. This applies to a file's final callback too.
        if (diff / totalBytes < 0.01) {
            // skip if the difference is less than 1% of total size
            return;
        }
        lastReportedProgress = computed;
        sendProgressBroadcast(computed, totalBytes);
    }

    /**
     * Keeps the result and delivers it.
     */
    @SuppressWarnings("WeakerAccess")
    public void setResult(SaveResult result) {
        // Keeping the result lets onStartLoading redeliver it instead of saving the files again.
        this.result = result;
        super.deliverResult(result);
    }

    @Override
    public void deliverResult(Object data) {
        // Every delivery goes through setResult so it is cached; setResult calls the superclass
        // method, not this override, so there is no loop. A value of another type fails the cast.
        setResult((SaveResult) data);
    }

    @Override
    protected boolean onCancelLoad() {
        super.onCancelLoad();
        // Only sets a flag. saveFiles checks it between files, so a file already being copied is
        // finished first.
        cancelled = true;
        return true;
    }

    @Override
    public Object loadInBackground() {
        // Runs on the loader's background thread; the returned SaveResult comes back on the main
        // thread through deliverResult.
        return saveFiles();
    }

    @Override
    public boolean isLoadInBackgroundCanceled() {
        return cancelled;
    }

    @Override
    protected void onStartLoading() {
        // A cached result is redelivered as is. Otherwise a load starts when none is running, or
        // when takeContentChanged reports a pending change, which that call also clears.
        if (result != null) {
            setResult(result);
        }
        else if (!busy || takeContentChanged()) {
            forceLoad();
        }
    }

    @SuppressWarnings("SimplifiableIfStatement")
    public SaveResult saveFiles() {
        // Clears any cancel requested before the load began.
        cancelled = false;
        Log.trace();
        try {
            // check if the storage is full (keeping a 10 MiB margin)
            try {
                for (DeviceInfo i : items) {
                    this.totalBytes += i.size;
                }
                // Free bytes on the storage that holds the upload directory.
                long bytes = FileUtils.getAvailableBytes(FileCleaner.getUploadDir(getContext()));
                // Example: with 50 MiB free, up to 40 MiB passes. With under 10 MiB free, every
                // request reports StorageFull, even an empty one.
                if (totalBytes > bytes - 10485760L) {
                    return new SaveResult(SaveStatus.StorageFull, items);
                }
            }
            catch (IOException e) {
                // Any IOException while finding the directory or its free space is reported as
                // StorageFull, before any file is copied.
                Log.error(TAG, "Storage full.", e);
                return new SaveResult(SaveStatus.StorageFull, items);
            }
            // Successful copies go to savedFiles in item order; items whose copy threw go to
            // failedItems.
            List<File> savedFiles = new ArrayList<>();
            List<DeviceInfo> failedItems = new ArrayList<>();
            for (DeviceInfo i : items) {
                if (cancelled) {
                    // Files already copied stay on disk and are not recorded in the database.
                    return new SaveResult(SaveStatus.Canceled, items);
                }
                try {
                    // This loader is passed as the ProgressListener, which is how reportProgress
                    // receives the per-file callbacks.
                    savedFiles.add(FileCleaner.saveFile(getContext(), i, this));
                }
                catch (IOException e) {
                    Log.error(TAG, "Save error.", e);
                    // A failed item is collected here and the remaining items are still tried.
                    failedItems.add(i);
                }
            }
            // Catches a cancel that arrived while the last file was copying, before any database
            // row is written.
            if (cancelled) {
                return new SaveResult(SaveStatus.Canceled, items);
            }

            // insert saved files into db
            List<TransferFile> files = new ArrayList<>();
            TransferFileRepository repository = new TransferFileRepository();
            // Ids are handed out consecutively from nextId, one per saved file.
            long id = repository.nextId();
            for (File f : savedFiles) {
                TransferFile file = new TransferFile();
                file.setId(id);
                file.setFileName(f.getName());
                // The size comes from the file on disk, not from DeviceInfo.size.
                file.setFileSize(f.length());
                file.setFilePath(f.getAbsolutePath());
                file.setDestination(owner);
                // Each row is stamped with the time it is built, not the time of the copy.
                file.setEntryDate(new Date(System.currentTimeMillis()));
                files.add(file);
                id++;
            }
            // Saved files are recorded even when some other items failed.
            repository.insertAll(files);

            // Partial success reports only the failed items; OK carries no list at all.
            if (failedItems.size() > 0) {
                return new SaveResult(SaveStatus.SaveError, failedItems);
            }
            else {
                return new SaveResult(SaveStatus.OK, null);
            }
        }
        finally {
            // Runs on every exit, including the StorageFull and Canceled returns and unchecked
            // exceptions, so onStartLoading can start a later load.
            busy = false;
        }
    }

    /**
     * files holds the input list for StorageFull and Canceled, the failed items for SaveError, and
     * null for OK.
     */
    public static class SaveResult {

        final SaveStatus status;
        final List<DeviceInfo> files;

        SaveResult(SaveStatus status, List<DeviceInfo> files) {
            this.status = status;
            this.files = files;
        }

        @Override
        public String toString() {
            // Only the status is printed, not the item list.
            return "Result{" + "status=" + status + '}';
        }
    }

    /**
     * OK means every item was copied and recorded, SaveError that some copies threw, StorageFull
     * that the space check failed or threw, and Canceled that a cancel was seen between files.
     */
    public enum SaveStatus {
        OK, SaveError, StorageFull, Canceled
    }
}
