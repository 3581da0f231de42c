// Stand-in for the e-paper reader device (not part of the app): these tests drive the reader
// stand-in (standin.reader.ReaderServer) through the app's own DigitalPaperService and
// AccessPointConnector, as the app's screens call them.
package jp.co.draratro.DigitalPaperAppForMobile.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetDocument2Response;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetDocumentFileResponse;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetFoldersEntries2Response;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetSystemStatusStorageResponse;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.PostFolders2Response;
import jp.co.draratro.DigitalPaperAppForMobile.c.discovery.AccessPointConnector;
import jp.co.draratro.DigitalPaperAppForMobile.c.discovery.NsdDiscoverer;
import jp.co.draratro.DigitalPaperAppForMobile.c.transfer.FileApiRepository;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.BaseResultHandler.ResultStatus;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.ClientKeyStore;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.ErrorResult;
import standin.keystore.AndroidKeyStoreProvider;
import standin.reader.ReaderServer;

@RunWith(RobolectricTestRunner.class)
public class DigitalPaperServiceTest {
    /**
     * 12 MiB, which is 12,582,912 bytes of reader storage; the upload test sizes its files against
     * this value.
     */
    private static final long CAPACITY = 12L << 20;
    /**
     * Loopback address used by both the reader and the app's client.
     */
    private static final String HOST = "127.0.0.1";

    private Application app;
    private File dataDir;
    private int plainPort;
    private int tlsPort;
    private ReaderServer reader;

    @Before
    public void setUp() throws Exception {
        // Runs first in every test, before the reader or any client is created.
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        // The second call rejects the first port, so the plain and TLS listeners always get two
        // different ports.
        plainPort = freePort(-1);
        tlsPort = freePort(plainPort);
        // A fresh data folder per test, so each reader starts with no clients, documents or stored
        // serial.
        dataDir = Files.createTempDirectory("reader-test").toFile();
        reader = new ReaderServer(dataDir, plainPort, tlsPort, CAPACITY);
    }

    @After
    public void tearDown() throws Exception {
        // The reader is closed before its folder is deleted. Reverse order lists each child path
        // before its parent, so every directory is already empty when it is deleted.
        reader.close();
        try (Stream<java.nio.file.Path> paths = Files.walk(dataDir.toPath())) {
            paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    // ---- 1. pairing and login

    @Test
    public void pairsByPinAfterAWrongTryAndLogsInAgainWithTheStoredCertificateAfterARestart() throws Exception {
        String serial = reader.getSerialNumber();
        DigitalPaperService svc = service(serial);
        ok(svc::startPairing);
        // Picks a PIN that is sure to differ from the real one.
        String wrongPin = reader.getPin().equals("0000") ? "1111" : "0000";
        ErrorResult wrong = failed((Result<Void> r) -> svc.authenticate(wrongPin, r));
        assertEquals(ResultStatus.Error, wrong.errorType);
        assertEquals("40301", wrong.errorResponse.error_code);

        // Pairing is started again before the correct PIN is sent.
        ok(svc::startPairing);
        ok((Result<Void> r) -> svc.authenticate(reader.getPin(), r));
        assertEquals(CAPACITY, ok(svc::getStorageStatus).capacity);

        // The reader keeps its clients, serial and certificate in the data folder.
        reader.close();
        // Same folder and ports as before, so the new reader should still know this client; logIn
        // sends only the serial, with no PIN.
        reader = new ReaderServer(dataDir, plainPort, tlsPort, CAPACITY);
        assertEquals(serial, reader.getSerialNumber());
        DigitalPaperService again = service(serial);
        ok((Result<Void> r) -> again.logIn(serial, r));
        assertEquals(CAPACITY, ok(again::getStorageStatus).capacity);
    }

    @Test
    public void storedCertificatesStayReadableWhileAnotherIsStored() throws Exception {
        // pdf(300) always returns the same bytes, so every read can be compared against cert.
        byte[] cert = pdf(300);
        ClientKeyStore.saveBytes(app, "reader", cert);
        // Holds anything thrown on the writer thread, because an exception there would not fail
        // the test by itself.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread writer = new Thread(() -> {
            try {
                for (int i = 0; i < 300; i++) {
                    ClientKeyStore.saveBytes(app, "other", pdf(200));
                }
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        writer.start();
        // Reads of one alias run while another alias is rewritten 300 times; every read must
        // return the exact stored bytes.
        for (int i = 0; i < 300; i++) {
            assertArrayEquals(cert, ClientKeyStore.loadBytes(app, "reader"));
        }
        // The join comes before the check, so every write has finished and any failure has been
        // recorded.
        writer.join();
        assertNull(failure.get());
    }

    // ---- 2. documents and folders

    @Test
    public void listsBrowsesSearchesAndCreatesFolders() throws Exception {
        // Tree: root holds Alpha.pdf and folder Sub, Sub holds beta.pdf, and beta.pdf carries the
        // mark star.
        String sub = reader.addFolder("root", "Sub");
        String beta = reader.addDocument(sub, "beta.pdf", pdf(1000));
        reader.addDocument("root", "Alpha.pdf", pdf(500));
        reader.setMark(beta, "star");
        DigitalPaperService svc = paired();

        // listDocuments returns documents from every folder, each with an entry_path built from
        // the folder names under Document.
        GetDocument2Response all = ok(r -> svc.listDocuments("entry_name_asc", r));
        assertEquals(List.of("Alpha.pdf", "beta.pdf"), docNames(all));
        assertEquals("Document/Sub/beta.pdf", all.entry_list.get(1).entry_path);
        assertEquals(1000, all.entry_list.get(1).file_size);

        // Folder listings mix documents and folders, and a folder shows entry_type folder.
        GetFoldersEntries2Response root = ok(r -> svc.fetchFolderEntries("root", "entry_name_asc", r));
        assertEquals(List.of("Alpha.pdf", "Sub"), entryNames(root));
        assertEquals("folder", root.entry_list.get(1).entry_type);
        assertEquals(List.of("beta.pdf"), entryNames(ok(r -> svc.fetchFolderEntries(sub, "entry_name_asc", r))));

        // BETA finds beta.pdf, so the document_meta search ignores case, and a search from root
        // reaches documents in subfolders.
        assertEquals(List.of("beta.pdf"),
                docNames(ok(r -> svc.fetchDocuments("all", "document_meta", "BETA", "root", "entry_name_asc", r))));
        // The same search from Sub finds only what lies inside Sub, so Alpha.pdf is left out.
        assertEquals(List.of("beta.pdf"),
                docNames(ok(r -> svc.fetchDocuments("all", "document_meta", "pdf", sub, "title_asc", r))));
        // annotation_pattern matches the mark set on beta.pdf.
        assertEquals(List.of("beta.pdf"),
                docNames(ok(r -> svc.fetchDocuments("all", "annotation_pattern", "star", "root", "entry_name_asc", r))));

        String folderId = ok((Result<PostFolders2Response> r) -> svc.createFolder("New", "root", r)).folder_id;
        assertEquals(List.of("Alpha.pdf", "New", "Sub"), entryNames(ok(r -> svc.fetchFolderEntries("root", "entry_name_asc", r))));
        assertTrue(ok((Result<GetFoldersEntries2Response> r) -> svc.fetchFolderEntries(folderId, "entry_name_asc", r)).entry_list.isEmpty());
        // A second folder with the same name under the same parent is refused with 40007.
        ErrorResult dup = failed((Result<PostFolders2Response> r) -> svc.createFolder("New", "root", r));
        assertEquals("40007", dup.errorResponse.error_code);
    }

    @Test
    public void uploadsInChunksUntilTheStorageIsFullAndTurnsTheAccessPointOff() throws Exception {
        reader.addDocument("root", "old.pdf", pdf(500));
        DigitalPaperService svc = paired();
        String folderId = ok((Result<PostFolders2Response> r) -> svc.createFolder("New", "root", r)).folder_id;

        // More than one 8 MiB chunk, so the upload takes two PUTs at different offsets.
        byte[] big = pdf((8 << 20) + 12345);
        String id = ok((Result<List<FileApiRepository.UploadResult>> r) -> svc.uploadDocuments(
                List.of(upload("up.pdf", big)), folderId, r)).get(0).documentId;
        GetDocument2Response.Document2 doc = find(ok(r -> svc.listDocuments("modified_date_desc", r)), id);
        assertEquals("Document/New/up.pdf", doc.entry_path);
        assertEquals(big.length, doc.file_size);

        GetSystemStatusStorageResponse storage = ok(svc::getStorageStatus);
        // 12,582,912 − 500 − 8,400,953 leaves 4,181,459 bytes available.
        assertEquals(CAPACITY - 500 - big.length, storage.available);
        // One byte more than the free space, 4,181,460 bytes, must be refused with 50700.
        ErrorResult full = failed((Result<List<FileApiRepository.UploadResult>> r) -> svc.uploadDocuments(
                List.of(upload("full.pdf", pdf((int) storage.available + 1))), "root", r));
        assertEquals("50700", full.errorResponse.error_code);

        // A stream that hands out fewer bytes than asked, and holds more than its declared size.
        byte[] longer = pdf(6000);
        byte[] small = java.util.Arrays.copyOf(longer, 5000);
        FileApiRepository.UploadFile slow = upload("slow.pdf", small);
        // Each read returns at most 3000 bytes, so the upload needs several reads, and the
        // stream's last 1000 bytes lie past the declared fileSize of 5000.
        slow.stream = new java.io.FilterInputStream(new ByteArrayInputStream(longer)) {
            @Override
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 3000));
            }
        };
        ok((Result<List<FileApiRepository.UploadResult>> r) -> svc.uploadDocuments(List.of(slow), folderId, r));
        // Exactly the first 5000 bytes are stored, so the upload stops at fileSize rather than at
        // the end of the stream.
        assertArrayEquals(small, reader.readDocument("Document/New/slow.pdf"));

        // The access point stays on through all the uploads until setWifiApModeOff is called.
        assertTrue(reader.isApModeOn());
        ok(svc::setWifiApModeOff);
        assertFalse(reader.isApModeOn());
    }

    @Test
    public void downloadsAnUploadedDocumentByteForByte() throws Exception {
        DigitalPaperService svc = paired();
        byte[] bytes = pdf(300_000);
        String id = ok((Result<List<FileApiRepository.UploadResult>> r) -> svc.uploadDocuments(
                List.of(upload("round.pdf", bytes)), "root", r)).get(0).documentId;
        List<GetDocument2Response.Document2> docs = List.of(find(ok(r -> svc.listDocuments("entry_name_asc", r)), id));
        // Each document is saved to a local file, and its bytes must match the 300,000 uploaded
        // bytes exactly.
        List<GetDocumentFileResponse> files = ok(r -> svc.fetchDocumentFiles(docs, r));
        assertArrayEquals(bytes, Files.readAllBytes(files.get(0).file.toPath()));
    }

    // ---- 3. finding the reader

    @Test
    public void accessPointConnectorChecksTheApiVersionAndReadsTheSerialNumber() throws Exception {
        // The connector talks to the reader's plain port only.
        AccessPointConnector connector = new AccessPointConnector(app, "_reader._tcp", plainPort);
        assertEquals(AccessPointConnector.SupportState.Support, connector.checkApiVersion(HOST));
        assertEquals(reader.getSerialNumber(), connector.fetchSerialNumber(HOST).value);
        // Changing only the reader's reported API version turns the same check into NotSupport.
        reader.setApiVersion("1.2");
        assertEquals(AccessPointConnector.SupportState.NotSupport, connector.checkApiVersion(HOST));

        // Something else on the port that answers 404 with no body.
        reader.close();
        // Binds the port the reader just released. Length -1 sends the 404 headers with no body,
        // and the connector must answer Unknown and no serial.
        HttpServer other = HttpServer.create(new InetSocketAddress(HOST, plainPort), 0);
        other.createContext("/", ex -> {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        other.start();
        try {
            assertEquals(AccessPointConnector.SupportState.Unknown, connector.checkApiVersion(HOST));
            assertNull(connector.fetchSerialNumber(HOST));
        } finally {
            other.stop(0);
            // Starts the reader again on the same folder and ports, so tearDown has a live server
            // to close.
            reader = new ReaderServer(dataDir, plainPort, tlsPort, CAPACITY);
        }
    }

    @Test
    public void discoveryReportsReadersAgainAfterARestart() {
        List<String> found = new ArrayList<>();
        NsdDiscoverer discoverer = new NsdDiscoverer(app, "_reader._tcp", info -> found.add(info.getServiceName()));
        // Started, stopped and started again before any service appears, so reporting must still
        // work after a restart.
        discoverer.start();
        discoverer.stop();
        discoverer.start();
        NsdManager nsd = app.getSystemService(NsdManager.class);
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName("reader");
        info.setServiceType("_reader._tcp");
        // Robolectric's NsdManager shadow keeps the registered listeners, and the test calls them
        // as if the platform had found and then resolved the service.
        for (NsdManager.DiscoveryListener listener : shadowOf(nsd).getDiscoveryListeners("_reader._tcp")) {
            listener.onServiceFound(info);
        }
        for (NsdManager.ResolveListener listener : shadowOf(nsd).getResolveListeners(info)) {
            listener.onServiceResolved(info);
        }
        discoverer.stop();
        // Exactly one name is expected, so the service is reported once even though discovery was
        // started twice.
        assertEquals(List.of("reader"), found);
    }

    // ---- helpers

    private DigitalPaperService service(String serial) throws Exception {
        // One client for both reader ports; its client id is the reader's serial.
        DigitalPaperService svc = new DigitalPaperService(app, HOST, plainPort, tlsPort);
        svc.setClientId(serial);
        return svc;
    }

    /**
     * Pairs with the real PIN, leaving a service that later document and folder calls can use.
     */
    private DigitalPaperService paired() throws Exception {
        DigitalPaperService svc = service(reader.getSerialNumber());
        ok(svc::startPairing);
        ok((Result<Void> r) -> svc.authenticate(reader.getPin(), r));
        return svc;
    }

    /**
     * fileSize comes from the array, so the declared and real sizes match, unlike slow.pdf.
     */
    private static FileApiRepository.UploadFile upload(String name, byte[] bytes) {
        FileApiRepository.UploadFile file = new FileApiRepository.UploadFile();
        file.fileName = name;
        file.fileSize = bytes.length;
        file.stream = new ByteArrayInputStream(bytes);
        return file;
    }

    /**
     * Seeding Random with size makes each size give the same bytes every time. The 9-byte PDF
     * header then overwrites the start of the array, or the whole array when it is shorter.
     */
    private static byte[] pdf(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        byte[] head = "%PDF-1.4\n".getBytes();
        System.arraycopy(head, 0, bytes, 0, Math.min(head.length, size));
        return bytes;
    }

    /**
     * Fails with the list of names present instead of returning null, so a missing id shows what
     * was listed.
     */
    private static GetDocument2Response.Document2 find(GetDocument2Response list, String id) {
        return list.entry_list.stream().filter(d -> d.entry_id.equals(id)).findFirst()
                .orElseThrow(() -> new AssertionError("no document " + id + " in " + docNames(list)));
    }

    private static List<String> docNames(GetDocument2Response response) {
        return response.entry_list.stream().map(d -> d.entry_name).collect(Collectors.toList());
    }

    private static List<String> entryNames(GetFoldersEntries2Response response) {
        return response.entry_list.stream().map(e -> e.entry_name).collect(Collectors.toList());
    }

    /**
     * Binds an ephemeral loopback port, closes the socket again and returns that port unless it
     * equals not; -1 never matches, so the first call takes any port.
     */
    private static int freePort(int not) throws Exception {
        while (true) {
            try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName(HOST))) {
                if (s.getLocalPort() != not) {
                    return s.getLocalPort();
                }
            }
        }
    }

    /**
     * Works only because the service calls back before returning. The error is checked before
     * done, so a failure shows the error rather than a bare missing callback.
     */
    private static <T> T ok(Consumer<Result<T>> call) {
        Result<T> r = new Result<>();
        call.accept(r);
        assertNull("unexpected error: " + r.error, r.error);
        assertTrue("no callback", r.done);
        return r.data;
    }

    /**
     * Requires an error with a parsed errorResponse, so callers can read the reader's error_code
     * from it.
     */
    private static <T> ErrorResult failed(Consumer<Result<T>> call) {
        Result<T> r = new Result<>();
        call.accept(r);
        assertFalse("unexpected success", r.done);
        assertNotNull("no error callback", r.error);
        assertNotNull("no error response: " + r.error, r.error.errorResponse);
        return r.error;
    }

    /** Records what the app's callback got; DigitalPaperService calls back before it returns. */
    private static class Result<T> implements DigitalPaperService.ProgressListener<T> {
        T data;
        boolean done;
        ErrorResult error;

        @Override public void onSuccess(T d) { data = d; done = true; }
        /**
         * Ordinary and fatal errors both land in error, so the helpers do not tell them apart.
         */
        @Override public void onError(ErrorResult e) { error = e; }
        @Override public void onFatalError(ErrorResult e) { error = e; }
        @Override public void onProgress(long progress, long total) { }
    }
}
