/*
 * Copies a DeviceInfo's stream into app-private storage at
 * files/dpma_upload/<currentTimeMillis>/<name>. It also deletes upload subfolders that no stored
 * TransferFile record points into. saveFile gives each copy its own timestamp folder, reports
 * progress and can be cancelled through ProgressListener. removeUnusedFiles compares the direct
 * children of every subfolder with the repository's file paths and removes folders with no match.
 */
package jp.co.draratro.DigitalPaperAppForMobile.file;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutionException;

import jp.co.draratro.DigitalPaperAppForMobile.db.entity.TransferFile;
import jp.co.draratro.DigitalPaperAppForMobile.db.repository.TransferFileRepository;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public class FileCleaner {
    private static final String TAG = FileCleaner.class.getSimpleName();

    private FileCleaner() {
    }

    /**
     * mkdir creates only this one level under getFilesDir(). An existing folder is reused.
     */
    public static File getUploadDir(Context context) throws IOException {
        File destDir = new File(context.getFilesDir() + File.separator + "dpma_upload");
        if (destDir.exists() || destDir.mkdir()) {
            return destDir;
        }
        throw new IOException("Save dir can not create.");
    }

    /**
     * Returns null when the listener cancels. An IOException means the folder could not be made,
     * the name is rejected, the stream could not be opened, or the copy failed.
     */
    public static File saveFile(Context context, DeviceInfo info, ProgressListener listener) throws IOException {

        File destDir = createTimestampDir(context);
        File destFile = new File(destDir, info.name);
        // The canonical parent must be destDir itself. For example, a name like "../x.pdf"
        // resolves to the upload folder and is rejected, so writes stay inside the timestamp
        // folder.
        if (!destDir.getCanonicalFile().equals(destFile.getCanonicalFile().getParentFile())) {
            throw new IOException("Invalid file name.");
        }
        try (FileOutputStream writeStream = new FileOutputStream(destFile)) {
            byte[] data = new byte[10240];
            int len;
            long saveSize = 0;

            // get() blocks until the background open finishes; an open failure surfaces as
            // ExecutionException and is rethrown as IOException. The stream is closed at the end.
            try (InputStream readStream = info.stream.get()) {
                // Copies in 10240-byte chunks until read returns 0 or -1.
                while ((len = readStream.read(data)) > 0) {
                    writeStream.write(data, 0, len);
                    saveSize += len;

                    if (listener == null) {
                        continue;
                    }

                    // Polled after every written chunk. Only the partial file is deleted, and the
                    // empty timestamp folder stays until removeUnusedFiles runs.
                    if (listener.isLoadInBackgroundCanceled()) {
                        boolean result = destFile.delete();
                        Log.info(TAG,"Saving canceled. deleted:" + result);
                        return null;
                    }
                    // Progress is cumulative. The total may be -1 when the content provider gave
                    // no size.
                    listener.reportProgress(saveSize, info.size);
                }
            } catch (InterruptedException | ExecutionException e) {
                Log.warn(TAG, "InputStream cannot open :" + info.uri);
                throw new IOException("Failed to get file stream.", e);
            }
            writeStream.flush();
        }

        return destFile;
    }

    /**
     * Deletes depth-first, because a directory can only be removed once empty. A child that fails
     * to delete throws rather than returning false, and the result is that of deleting the target
     * itself.
     */
    private static boolean deleteRecursively(File target) throws IOException {
        if (target.isDirectory()) {
            File[] filesInDir = target.listFiles();
            if (filesInDir != null) {
                for (File f: filesInDir) {
                    if (!deleteRecursively(f)) {
                        throw new IOException(f + "can not delete.");
                    }
                }
            }
            return target.delete();
        }
        return target.delete();
    }

    /**
     * A top-level entry is kept only if one of its direct children's absolute paths equals a
     * stored getFilePath(). Plain files directly in dpma_upload have no children and are always
     * deleted. For example, folder 1700/ holding a.pdf survives only if some record's path is
     * exactly …/dpma_upload/1700/a.pdf.
     */
    public static void removeUnusedFiles(Context context) throws IOException {
        Log.trace(context);
        File uploadDir = getUploadDir(context);

        TransferFileRepository repository = new TransferFileRepository();
        // Loaded once before the scan, so records added during the scan are not seen.
        List<TransferFile> transferFileList = repository.findAllSorted();

        File[] fileList = uploadDir.listFiles();
        if (fileList != null) {

            for (File f: fileList) {

                boolean exists = false;
                File[] childFileList = f.listFiles();
                if (childFileList != null) {
                    for (File child : childFileList) {
                        for (TransferFile file : transferFileList) {
                            if (file.getFilePath().equals(child.getAbsolutePath())) {
                                exists = true;
                            }
                        }
                    }
                }

                if (!exists) {
                    String path = f.getAbsolutePath();
                    boolean result = deleteRecursively(f);
                    String message = "File removed. success:" + result + " path:" + path;
                    Log.info(TAG, message);
                }
            }
        }
    }

    private static File createTimestampDir(Context context) throws IOException {
        // The folder name is the current time in milliseconds. Two saves in the same millisecond
        // share one folder, because an existing folder is accepted.
        File destDir = new File(getUploadDir(context) + File.separator + System.currentTimeMillis());
        if (!destDir.exists() && !destDir.mkdir()) {
            throw new IOException("Folder cannot create.");
        }
        return destDir;
    }

    /**
     * Lets saveFile report progress to its caller and poll it for cancellation while copying.
     */
    public interface ProgressListener {
        /**
         * called per read byte data from input stream
         *
         * @param progress ex) read bytes 1024
         * @param total    ex) total bytes 2048
         */
        void reportProgress(double progress, double total);

        /**
         * Checked after each chunk; true makes saveFile delete the partial file and return null.
         */
        boolean isLoadInBackgroundCanceled();
    }
}
