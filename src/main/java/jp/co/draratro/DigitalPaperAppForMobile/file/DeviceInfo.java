/*
 * Describes one user-picked file as a URI, a display name, a byte size and an input stream that
 * opens on a background thread. fromUri chooses by URI scheme. A "content" URI is read through a
 * ContentResolver query, and a "file" URI through java.io.File. The stream is held as a Future, so
 * the open runs alongside other work and a reader such as FileCleaner.saveFile blocks only when it
 * calls get(). isPdf decides from the extension of name, so it depends on the naming rules in
 * queryDisplayName.
 */
package jp.co.draratro.DigitalPaperAppForMobile.file;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.draratro.DigitalPaperAppForMobile.util.FileUtils;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public class DeviceInfo {

    public static final String TAG = DeviceInfo.class.getSimpleName();

    public Uri uri;
    public File file;
    public String name;
    public long size;
    /**
     * Open failures are not thrown when the info is built. get() rethrows them wrapped in
     * ExecutionException.
     */
    public Future<InputStream> stream;

    public DeviceInfo() {
    }

    /**
     * The existence check makes a missing file fail here, before any stream task is queued. Name
     * and length are read straight from the File.
     */
    public DeviceInfo(Uri uri, File file) throws FileNotFoundException {
        if (!file.exists()) {
            throw new FileNotFoundException();
        }
        this.uri = uri;
        this.file = file;
        this.name = file.getName();
        this.size = file.length();
        // Each instance gets its own executor. shutdown() right after submit still lets the queued
        // open run, and the thread then exits.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        this.stream = executor.submit(() -> openFileStream(file));
        // The thread ends once the stream is open.
        executor.shutdown();
    }

    /**
     * Used for content URIs, so file stays null. size is -1 when the provider reports no SIZE
     * column.
     */
    public DeviceInfo(Uri uri, String name, long size, Future<InputStream> stream) {
        this.uri = uri;
        this.name = name;
        this.size = size;
        this.stream = stream;
        this.file = null;
    }

    private static InputStream openInputStream(ContentResolver resolver, Uri uri) throws FileNotFoundException {
        return resolver.openInputStream(uri);
    }

    private static InputStream openFileStream(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    /**
     * Needs the cursor already moved to a row. The name is taken from DISPLAY_NAME if non-empty,
     * else from the last path segment of _data, else from title, and is null if that is still
     * null. When the MIME type maps to an extension that differs, case-sensitively, from the
     * name's own, that extension is appended. For example, "report" with type application/pdf
     * gives "report.pdf" unless FileUtils.getExtension already yields "pdf".
     */
    private static String queryDisplayName(ContentResolver resolver, Uri uri, Cursor cursor) {

        String displayNameColumn = getColumnString(cursor, OpenableColumns.DISPLAY_NAME);
        String titleColumn = getColumnString(cursor, "title");
        String typeResolver = resolver.getType(uri);
        String typeColumn = getColumnString(cursor, "mime_type");

        String dataColumn = getColumnString(cursor,"_data");
        String dataFileName = null;
        if(!TextUtils.isEmpty(dataColumn)){
            File f = new File(dataColumn);
            dataFileName = f.getName();
        }

        // DISPLAY_NAME > DATA > TITLE
        String fileNameColumn = dataFileName;
        if (!TextUtils.isEmpty(displayNameColumn)) fileNameColumn = displayNameColumn;
        if (TextUtils.isEmpty(fileNameColumn)) fileNameColumn = titleColumn;
        if (fileNameColumn == null) return null;

        // The resolver's type wins, and the cursor's mime_type column is only a fallback.
        String type = typeResolver ;
        if (TextUtils.isEmpty(type)) type = typeColumn;

        // Null for an unknown or missing type, and the name is then returned unchanged.
        String typeExt1 = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        String fileNameExt = FileUtils.getExtension(fileNameColumn);

        if (typeExt1 != null && !TextUtils.equals(typeExt1,fileNameExt)) {
            return fileNameColumn + "." + typeExt1;
        } else {
            return fileNameColumn;
        }

    }

    /**
     * Returns null when the provider's cursor lacks the column, so every caller must accept null.
     */
    private static String getColumnString(Cursor cursor, String columnName){
        String stringColumn = null;
        if (cursor.getColumnIndex(columnName) >= 0) {
            stringColumn = cursor.getString(cursor.getColumnIndex(columnName));
        }
        return stringColumn;
    }

    /**
     * A URI with no scheme makes the string switch throw NullPointerException. A null cursor gives
     * IllegalArgumentException. An empty cursor or an unknown scheme falls through to the final
     * FileNotFoundException.
     */
    public static DeviceInfo fromUri(Context context, Uri uri) throws FileNotFoundException {

        String scheme = uri.getScheme();
        ContentResolver resolver = context.getContentResolver();
        switch (scheme) {
            case "content":
                // try-with-resources closes the cursor even on the early return below, which is
                // safe because the name and size are copied out first.
                try (Cursor cursor = resolver .query(uri, null, null, null, null)) {
                    if (cursor == null) {
                        Log.warn(TAG, "Cursor not found :" + uri);
                        throw new IllegalArgumentException("Failed to load file info. URI:" + uri);
                    }
                    // Only the first row is used.
                    if (cursor.moveToFirst()) {
                        String name = queryDisplayName(resolver, uri, cursor);
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        // The open runs in the background. A provider error appears only when the
                        // Future is read.
                        Future<InputStream> stream = executor.submit(() ->openInputStream(resolver, uri));
                        executor.shutdown();
                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        // -1 marks an unknown size and reaches ProgressListener as the total.
                        long size = -1;
                        if(sizeIndex != -1){
                            size = cursor.getLong(sizeIndex);
                        }
                        return new DeviceInfo(uri, name, size, stream);
                    }
                    Log.warn(TAG, "Data not found :" + uri);
                }
                break;

            case "file":
                String filePath = uri.getPath();
                Log.info(TAG, "filePath:" + filePath);

                File file = new File(filePath);

                // canRead is checked here because the constructor only checks exists().
                if (file.exists() && file.canRead()) {
                    return new DeviceInfo(uri, file);
                } else {
                    throw new FileNotFoundException("Cannot read File or Not found. URI:" + uri);
                }

            default:
                Log.warn(TAG, "Unknown scheme. :" + uri);
                break;
        }

        throw new FileNotFoundException("Cannot load FileInfo. URI:" + uri);
    }

    /**
     * Maps the name's extension to a MIME type. For example, "a.pdf" gives "application/pdf" and
     * true, and a null name or no extension gives false.
     */
    public boolean isPdf() {
        if (name == null) {
            return false;
        }
        String ext = FileUtils.getExtension(name);
        if (ext != null) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            return "application/pdf".equals(type);
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceInfo info = (DeviceInfo) o;
        // Compares the stream Future as well as the file.
        return size == info.size &&
                Objects.equals(uri, info.uri) &&
                Objects.equals(name, info.name) &&
                Objects.equals(stream, info.stream) &&
                Objects.equals(file, info.file);
    }

    @Override
    public int hashCode() {
        // Hashes only uri, name and size, a subset of the equals fields, so equal objects still
        // get equal hashes.
        return Objects.hash(uri, name, size);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " FileName:" + this.name + " FileSize:" + this.size + " Uri:" + this.uri;
    }
}
