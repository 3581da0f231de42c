/*
 * Checks the Realm-backed repositories: TransferFileRepository's id allocation, sort order, folder
 * links and deletion, and RecentTransferRepository's limit of four entries. Each test calls
 * RealmInitializer.init again partway through and reads with a new repository, so the asserted
 * data must have come back from the store rather than from objects held in memory.
 */
package jp.co.draratro.DigitalPaperAppForMobile.db.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.draratro.DigitalPaperAppForMobile.db.entity.Folder;
import jp.co.draratro.DigitalPaperAppForMobile.db.entity.RecentTransfer;
import jp.co.draratro.DigitalPaperAppForMobile.db.entity.TransferFile;

@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Opens the store before each test; the first assertion, that nextId is 1, needs it to be
        // empty at this point.
        RealmInitializer.init(context);
    }

    /**
     * Leaves the destination unset and derives the path from the name.
     */
    private static TransferFile file(long id, long date, String name, long size) {
        TransferFile file = new TransferFile();
        file.setId(id);
        file.setEntryDate(new Date(date));
        file.setFileName(name);
        file.setFileSize(size);
        file.setFilePath("/tmp/" + name);
        return file;
    }

    @Test
    public void transferFilesSortByDateNameSizeAndSurviveARestart() {
        TransferFileRepository repository = new TransferFileRepository();
        assertEquals(1, repository.nextId());
        repository.insertAll(Arrays.asList(file(1, 2000, "a.pdf", 1), file(2, 1000, "b.pdf", 9),
                file(3, 1000, "a.pdf", 5), file(7, 1000, "a.pdf", 2)));
        // nextId is one past the largest id, 8 after ids 1, 2, 3 and 7, not the row count plus
        // one.
        assertEquals(8, repository.nextId());

        List<TransferFile> sorted = repository.findAllSorted();
        // Sorted by date, then name, then size, all ascending: the three files dated 1000 come
        // first, a.pdf of size 2 (id 7), a.pdf of size 5 (id 3), then b.pdf (id 2), and id 1 at
        // 2000 comes last.
        assertEquals(Arrays.asList(7L, 3L, 2L, 1L),
                Arrays.asList(sorted.get(0).getId(), sorted.get(1).getId(), sorted.get(2).getId(), sorted.get(3).getId()));
        repository.insertWithFolder(sorted.get(0), "f1", "Inbox", "Document/Inbox");
        // insertWithFolder gives id 7 folder Inbox and adds id 8 with Outbox; id 8's date of 3000
        // puts it fifth.
        repository.insertWithFolder(file(8, 3000, "c.pdf", 3), "f2", "Outbox", "Document/Outbox");

        // a restart reads the store back from the files directory
        RealmInitializer.init(context);
        sorted = new TransferFileRepository().findAllSorted();
        assertEquals(5, sorted.size());
        Folder destination = sorted.get(0).getDestination();
        assertEquals("Document/Inbox", destination.getPath());
        assertEquals("Document/Outbox", sorted.get(4).getDestination().getPath());
        // Rows read back are managed by the store, not detached copies.
        assertTrue(sorted.get(0).isManaged());

        repository.deleteAll();
        assertEquals(0, repository.findAllSorted().size());
        // Once every row is deleted, nextId starts again at 1.
        assertEquals(1, repository.nextId());
    }

    @Test
    public void recentTransfersKeepTheNewestFour() {
        RecentTransferRepository repository = new RecentTransferRepository();
        // Five transfers whose sent dates rise from 1000 to 5000 ms.
        for (int i = 1; i <= 5; i++) {
            Folder folder = new Folder();
            folder.setName("folder" + i);
            RecentTransfer recent = new RecentTransfer();
            recent.setFolder(folder);
            recent.setSentDate(new Date(i * 1000L));
            repository.insertOrUpdate(recent);
        }
        RealmInitializer.init(context);
        List<RecentTransfer> recents = new RecentTransferRepository().findAllSorted();
        // Only four remain, newest first from folder5 down to folder2, so folder1 with the oldest
        // date is the one dropped.
        assertEquals(4, recents.size());
        assertEquals("folder5", recents.get(0).getFolder().getName());
        assertEquals("folder2", recents.get(3).getFolder().getName());
    }
}
