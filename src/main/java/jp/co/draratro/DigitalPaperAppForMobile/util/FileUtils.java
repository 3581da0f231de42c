/*
 * Static helpers for files to upload: a free-space lookup, extension parsing, and building upload
 * entries whose names clash neither with existing names nor with each other. resolveUniqueNames
 * converts each DeviceInfo through toEntry and keeps first-seen unique names. It then renames the
 * remaining entries with a numbered suffix placed before the extension that splitExtension finds.
 */
package jp.co.draratro.DigitalPaperAppForMobile.util;

import android.os.StatFs;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import jp.co.draratro.DigitalPaperAppForMobile.file.DeviceInfo;
import jp.co.draratro.DigitalPaperAppForMobile.c.transfer.FileApiRepository.UploadFile;

public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    private FileUtils() {
    }

    /**
     * Case-sensitive String order, used to sort the colliding entries so numbers are assigned in
     * name order.
     */
    private static int compareByName(UploadFile a, UploadFile b) {
        return a.fileName.compareTo(b.fileName);
    }

    public static long getAvailableBytes(File directory) {
        return new StatFs(directory.getPath()).getAvailableBytes();
    }

    /**
     * Returns the extension without the dot, or null if the name has none.
     */
    public static String getExtension(String fileName) {
        String sepa[] = splitExtension(fileName);
        // splitExtension keeps the dot in sepa[1], so "doc.pdf" yields "pdf" and "file." yields an
        // empty string.
        return sepa == null ? null : sepa[1].replace(".", "");
    }

    /**
     * Doesn't duplicate file names from names in the device and (DPとの名前と、端末の名前が被っている場合)
     * with Item in serial number like "xxx (1).pdf".
     * (連番でのファイル名は被らないようにすると共に、serial number付きのItemは最後に回す)
     *
     * @param items         Item of device
     * @param existingNames name of existing file(DP内のファイル名)
     * @return all items, those with a duplicated name renamed and placed last
     */
    public static List<UploadFile> resolveUniqueNames(List<DeviceInfo> items, List<String> existingNames) {
        List<UploadFile> list = new ArrayList<>();
        for (DeviceInfo info : items) {
            list.add(toEntry(info));
        }
        List<UploadFile> renamed = new ArrayList<>();
        List<String> all = new ArrayList<>(existingNames);

        // An entry keeps its name only if that name is absent from both the existing names and the
        // names kept so far, so a second "a.pdf" in items is left for renaming.
        for (UploadFile i : list) {
            if (!all.contains(i.fileName)) {
                renamed.add(i);
                all.add(i.fileName);
            }
        }
        // Drops the kept entries by UploadFile equality, leaving the ones whose names collided.
        list.removeAll(renamed);

        Collections.sort(list, (a, b) -> compareByName(a, b));
        for (UploadFile i : list) {
            int number = 1;
            String newFileName;
            // Tries suffixes from 1 upward until one is unused: with "a.pdf" and "a (1).pdf"
            // taken, the result is "a (2).pdf", and a name without a dot becomes "name (1)".
            do {
                String[] sepa = splitExtension(i.fileName);
                if (sepa == null) {
                    newFileName = i.fileName + " (" + number + ")";
                }
                else {
                    newFileName = sepa[0] + " (" + number + ")" + sepa[1];
                }
                number++;
            }
            while (all.contains(newFileName));

            i.fileName = newFileName;
            renamed.add(i);
            // Recording each new name stops a later duplicate from receiving the same suffix.
            all.add(newFileName);
        }
        return renamed;
    }

    private static UploadFile toEntry(DeviceInfo d) {
        UploadFile e = new UploadFile();
        e.uri = d.uri;
        // NFC makes composed and decomposed spellings of a name compare equal in the contains
        // checks.
        e.fileName = Normalizer.normalize(d.name, Normalizer.Form.NFC);
        e.fileSize = d.size;
        e.file = d.file;
        try {
            // Blocks until the stream future completes; on interruption or failure the error is
            // logged and stream is left unassigned.
            e.stream = d.stream.get();
        }
        catch (InterruptedException | ExecutionException ex) {
            Log.error(TAG, ex.getMessage(), ex);
        }
        return e;
    }

    /**
     * ファイル本来の名前と拡張子(ドットを含む)を、最後のドットで分割して配列に詰めて返す。
     *
     * @param name ファイル名
     * @return 拡張子で分割した文字列の配列。ドットが無い場合は null
     */
    private static String[] splitExtension(String name) {
        // Splits at the last dot, so "a.tar.gz" gives "a.tar" and ".gz", and a name with no dot
        // gives null.
        int pos = name.lastIndexOf(".");
        if (pos != -1) {
            return new String[]{name.substring(0, pos), name.substring(pos)};
        }
        return null;
    }
}
