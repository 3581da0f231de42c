/*
 * Lists the entries reached through the application's DigitalPaperService connection in one of
 * three ways: a flat document list (listMode 0), a folder browser (listMode 1) or search results.
 * It also lets the user pick documents to download and pass to other apps. onStart loads the saved
 * sort order and mode on a worker thread, then refreshContent on the UI thread decides whether
 * loadDocuments, loadFolder or applySearch runs. Each of these starts a thread that calls the
 * service, and results are posted back to the UI thread, where they refill the documents list
 * shared with the adapter and end in updateDocumentList. The searching flag, the folder ids and
 * sortOrder are shared by these paths and decide what refreshes and back navigation do.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.document;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetDocument2Response;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetDocumentFileResponse;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetFolders2Response;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetFoldersEntries2Response;
import jp.co.draratro.DigitalPaperAppForMobile.adapter.DocumentListAdapter;
import jp.co.draratro.DigitalPaperAppForMobile.core.DigitalPaperService;
import jp.co.draratro.DigitalPaperAppForMobile.core.common.ErrorResult;
import jp.co.draratro.DigitalPaperAppForMobile.dialog.BaseDialogActivity;
import jp.co.draratro.DigitalPaperAppForMobile.dialog2.ListDialogFragment;
import jp.co.draratro.DigitalPaperAppForMobile.dialog2.ProgressDialogFragment;
import jp.co.draratro.DigitalPaperAppForMobile.function.setting.AppPreferences;
import jp.co.draratro.DigitalPaperAppForMobile.util.FileUtils;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

public class DocListActivity extends BaseDialogActivity implements ListDialogFragment.ListDialogListener {

    private static final String TAG = DocListActivity.class.getSimpleName();

    /**
     * Id of the folder shown in folder mode. fetchFolderInfo sets it to null before each lookup
     * and to the returned entry_id on success. refreshContent and applySearch fall back to the
     * root folder id while it is empty.
     */
    private String folderId;

    /**
     * Path of the current folder, used as the action bar title for any folder other than the root.
     */
    private String folderPath;

    /**
     * Parent of the current folder as reported by getFolders; openParentFolder does nothing while
     * it is empty.
     */
    private String parentFolderId;

    /**
     * 0 shows the flat document list and 1 the folder browser. The value is read from and written
     * to AppPreferences, and refreshContent loads nothing for any other value.
     */
    private int listMode;

    /**
     * Sort key sent to the service, one of the keys getOrderTypeValue produces, such as
     * entry_name_asc or reading_date_desc.
     */
    private String sortOrder;

    private DocumentListAdapter documentAdapter;

    private ImageView documentSwitch;

    private ImageView folderSwitch;

    private DigitalPaperService documentApi;

    /**
     * Backing list handed to DocumentListAdapter in initViews. Every load clears and refills this
     * same instance instead of replacing it, so the adapter keeps seeing the current entries.
     */
    private final List<GetDocument2Response.Document2> documents = new ArrayList<>();

    /**
     * Kind of the last search, document_meta or annotation_pattern. Each kind keeps its own query
     * in searchQuery or annotationQuery, so refreshContent can rerun the right one.
     */
    private String searchType;

    private String searchQuery;

    private String annotationQuery;

    /**
     * True while search results are shown. It changes the empty-list message, what refreshContent
     * reloads, and what back and home do.
     */
    private boolean searching = false;

    /**
     * File waiting for the open-or-send choice; chooseOpenAction sets it and onItemSelected reads
     * and clears it.
     */
    private GetDocumentFileResponse pendingFile;

    /**
     * With no entries, hides the list and picks the message in priority order: the search message
     * while searching, the folder message in folder mode, else the plain document message. With
     * entries, it rebinds the adapter and the click and check listeners on each call, so one
     * method serves both the first display and every reload.
     */
    private void updateDocumentList() {
        final ListView listView = (ListView) findViewById(R.id.document_list);
        TextView noEntryView = (TextView) findViewById(R.id.no_item_message);

        if (documents.isEmpty()) {
            listView.setVisibility(View.GONE);
            noEntryView.setVisibility(View.VISIBLE);

            int text = R.string.no_document;
            if (searching) {
                text = R.string.search_no_item;
            } else if (listMode == 1) {
                text = R.string.no_folder_and_document;
            }
            noEntryView.setText(text);
            listView.setOnItemClickListener(null);
        } else {
            listView.setVisibility(View.VISIBLE);
            noEntryView.setVisibility(View.GONE);

            // first initialize. or reload
            listView.setAdapter(documentAdapter);
            listView.setOnItemClickListener(this::onItemClick);

            documentAdapter.setCheckChangeListener(this::onItemChecked);
        }
    }

    /**
     * Runs on a worker thread from onStart. It reads the saved sort order and list mode first,
     * then hands the spinner setup and list refresh to the UI thread, so both see the loaded
     * settings.
     */
    private void loadSettings() {
        // Load persistent settings
        sortOrder = AppPreferences.getDocumentListOrder(getApplicationContext());
        listMode = AppPreferences.getDocumentListType(getApplicationContext());

        setupOrderSpinnerAsync(sortOrder);
        refreshContentAsync();
    }

    /** Refresh list content */
    private void refreshContent() {
        // A search is rerun with the query stored for its type; an unknown searchType returns
        // without loading anything.
        if(searching) {
            final String type;
            final String query;
            if ("document_meta".equals(searchType)) {
                type = searchType;
                query = searchQuery;
            } else if ("annotation_pattern".equals(searchType)) {
                type = searchType;
                query = annotationQuery;
            } else {
                return;
            }
            applySearch(type, query);
        } else if (listMode == 0) {
            loadDocuments(sortOrder);
        } else if (listMode == 1) {
            // An empty folderId means no folder has been opened yet, so the root folder id from
            // resources is used.
            final String targetFolderId = TextUtils.isEmpty(folderId) ? getResources().getString(R.string.folder_id_root) : folderId;
            loadFolder(targetFolderId, sortOrder);
        }
    }

    /**
     * These four helpers show cancelable messages under fixed dialog tags. onPositiveClick and
     * onNegativeClick switch on the same tags, so renaming one means changing it in all three
     * places.
     */
    private void showNoStorageError() {
        showCancelableMessageDialogAsync("DIALOG_ID_NO_SAVE_AREA_ERROR",
                getString(R.string.err_no_storage_smartphone), false);
    }

    private void showFileNameTooLongError() {
        showCancelableMessageDialogAsync("DIALOG_ID_FILE_NAME_TOO_LONG_ERROR",
                getString(R.string.err_filename_too_long), false);
    }

    private void showFetchListError() {
        showCancelableMessageDialogAsync("DIALOG_ID_FETCH_LIST_ERROR",
                getString(R.string.err_failed_to_get_document_list), false);
    }

    private void showDownloadError() {
        showCancelableMessageDialogAsync("DIALOG_ID_DOWNLOAD_DOCUMENT_ERROR",
                getString(R.string.err_failed_to_send_documents), false);
    }

    /**
     * Return file URI.
     */
    private Uri getFileUri(final File file) {
        // The authority string has to match a FileProvider declared for the app, otherwise
        // getUriForFile fails instead of returning a content URI.
        return FileProvider.getUriForFile(this, "jp.co.draratro.DigitalPaperAppForMobile.file", file);
    }

    /**
     * Shares every fetched file through one send intent, with each file added as a content URI
     * stream. The MIME type is set inside the loop, so the type of the last URI is the one the
     * intent carries. Read permission is granted so the receiving app can open the URIs.
     */
    private void openMultipleFiles(final List<GetDocumentFileResponse> getDocumentFileResponseList) {
        final ArrayList<Uri> uriList = new ArrayList<>();
        for (final GetDocumentFileResponse res : getDocumentFileResponseList) {
            uriList.add(getFileUri(res.file));
        }

        final ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(this);
        for (final Uri uri : uriList) {
            intentBuilder.addStream(uri);
            intentBuilder.setType(getContentResolver().getType(uri));
        }
        final Intent intent = intentBuilder.getIntent()
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Opens one file with ACTION_VIEW, typed with the content resolver's MIME type for its URI,
     * and grants the viewer read access.
     */
    private void openSingleFile(final GetDocumentFileResponse res) {
        final Uri uri = getFileUri(res.file);

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, getContentResolver().getType(uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    /**
     * Keeps the file until the user picks an action in the dialog. onItemSelected consumes it
     * and clears it.
     */
    private void chooseOpenAction(GetDocumentFileResponse res) {
        pendingFile = res;

        // Item order matters here: onItemSelected treats index 0 as open and any other index as
        // send.
        showChoiceDialog("DIALOG_ID_INTENT_SELECTOR", null, new String[] {
                getString(R.string.open_by_another_app),
                getString(R.string.send_by_another_app),
        });
    }

    /**
     * Posted to the UI thread so it can be reached from callers off that thread, such as the
     * download callback started from a worker thread.
     */
    private void showChoiceDialog(final String tag, final String title, final String[] items) {
        Log.trace();
        runOnUiThread(() -> displayChoiceDialog(tag, title, items));
    }

    private void displayChoiceDialog(final String tag, final String title, final String[] items) {
        ListDialogFragment dialog = ListDialogFragment.newInstance(tag, title, items);

        dialog.showInActivity(this, tag);
    }

    private void showProgressDialog() {
        ProgressDialogFragment.newInstance().showInActivity(this, "DIALOG_ID_PROGRESS");
    }

    /**
     * The progress dialog is looked up by its tag each time, so dismissing or updating does
     * nothing when no dialog with that tag is attached.
     */
    private void dismissProgressDialog() {
        ProgressDialogFragment progress = (ProgressDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("DIALOG_ID_PROGRESS");

        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * Called on the UI thread from onProgress, with the bytes received so far and the total
     * length.
     */
    private void updateProgress(final long bytes, final long contentLength) {
        ProgressDialogFragment progress = (ProgressDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("DIALOG_ID_PROGRESS");

        if (progress != null) {
            progress.updateProgress(bytes, contentLength);
        }
    }

    /**
     * Empties the adapter's selection list in place and redraws rows so their checkboxes clear,
     * then resets the pull button. Every load calls this before replacing entries, so no selection
     * refers to the previous list.
     */
    private void clearSelection() {
        documentAdapter.getSelectedDocuments().clear();
        documentAdapter.notifyDataSetChanged();

        updatePullButton();
    }

    /**
     * Enables the pull button only while at least one document is selected. The label and size
     * change together: large pull text with a selection, small select-document prompt without.
     * getDimension returns pixels, hence COMPLEX_UNIT_PX.
     */
    private void updatePullButton() {
        Button pullButton = (Button) findViewById(R.id.pull_selected_pdf);
        final boolean doc = documentAdapter.getSelectedDocuments().size() > 0;
        pullButton.setEnabled(doc);
        final float textSize;
        final int textId;
        if (doc) {
            textId = R.string.pull_selected_pdf;
            textSize = getResources().getDimension(R.dimen.text_large);
        } else {
            textSize = getResources().getDimension(R.dimen.text_small);
            textId = R.string.select_document;
        }
        pullButton.setText(textId);
        pullButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Orders entries by entry_name with String.compareTo, so the order is case-sensitive by UTF-16
     * code unit; for example Zeta sorts before alpha. A pair where either name is null counts as
     * equal.
     */
    private static class EntryNameComparator implements Comparator<GetDocument2Response.Document2> {
        @Override
        public int compare(final GetDocument2Response.Document2 entry1, final GetDocument2Response.Document2 entry2) {
            return compareByEntryName(entry1, entry2);
        }

        public int compareByEntryName(final GetDocument2Response.Document2 entry1, final GetDocument2Response.Document2 entry2) {
            if (entry1.entry_name == null || entry2.entry_name == null) {
                return 0;
            }
            return entry1.entry_name.compareTo(entry2.entry_name);
        }
    }

    /**
     * Splits documents into folders and everything else, sorts only the folders by name, and
     * writes them back ahead of the other entries. Those other entries keep the order the service
     * returned. For [b.pdf, folder Y, a.pdf, folder X] the result is [X, Y, b.pdf, a.pdf].
     */
    private void sortFoldersFirst() {
        List<GetDocument2Response.Document2> folders = new ArrayList<>();
        List<GetDocument2Response.Document2> files = new ArrayList<>();

        for (GetDocument2Response.Document2 document : documents) {
            if ("folder".equals(document.entry_type)) {
                folders.add(document);
            } else {
                files.add(document);
            }
        }

        Collections.sort(folders, new EntryNameComparator());
        documents.clear();
        documents.addAll(folders);
        documents.addAll(files);
    }

    /**
     * Clears the selection on the calling thread, then fetches folder info and entries on a new
     * thread so the service calls stay off the UI thread.
     */
    private void loadFolder(final String folderId, final String sortOrder) {
        Log.trace(folderId, sortOrder);
        clearSelection();
        new Thread(() -> loadFolderEntries(folderId, sortOrder)).start();
    }

    /**
     * Back navigation within folders; when parentFolderId is empty, nothing is loaded.
     */
    private void openParentFolder() {
        final String targetFolderId = parentFolderId;
        if (!TextUtils.isEmpty(targetFolderId)) {
            loadFolder(targetFolderId, sortOrder);
        }
    }

    /**
     * Fetches the folder's own info first, then its entries. The null check only sees the lookup's
     * outcome if getFolders has run its callback by the time it returns. A null folderId stops
     * here without listing entries. The spinner is dismissed after fetchFolderEntries returns.
     */
    private void loadFolderEntries(final String targetFolderId, final String sortOrder) {
        showSpinnerAsync(getString(R.string.connecting));

        fetchFolderInfo(targetFolderId);

        if (folderId == null) {
            dismissSpinnerAsync();
            return;
        }

        documentApi.fetchFolderEntries(targetFolderId, sortOrder, new DigitalPaperService.Callback<GetFoldersEntries2Response>() {
            @Override
            public void onSuccess(GetFoldersEntries2Response res) {
                Log.trace(res);
                runOnUiThread(() -> showFolderEntries(sortOrder, res));
            }

            @Override
            public void onError(ErrorResult error) {
                Log.trace(error);
                showFetchListError();
            }

            @Override
            public void onFatalError(ErrorResult error) {
                Log.trace(error);
                showFetchListError();
            }

            // Any successful folder load ends search state. The root folder hides the back button
            // and uses the root name as title. Other folders show the back button and title
            // themselves with folderPath.
            private void showFolderEntries(String sortOrder, GetFoldersEntries2Response res) {
                searching = false;
                searchQuery = null;

                if (getResources().getString(R.string.folder_id_root).equals(folderId)) {
                    showBackButton(false);
                    setTitle(getResources().getString(R.string.root_folder_name));
                } else {
                    showBackButton(true);
                    ActionBar ab = getSupportActionBar();
                    if (ab != null) {
                        // A null drawable restores the theme's default up indicator, replacing the
                        // close icon that search results set.
                        ab.setHomeAsUpIndicator((Drawable) null);
                    }
                    setTitle(folderPath);
                }

                documentSwitch.setImageResource(R.drawable.btn_files_off_a);
                documentSwitch.setVisibility(View.VISIBLE);
                folderSwitch.setImageResource(R.drawable.btn_folder_on_a);
                folderSwitch.setVisibility(View.VISIBLE);
                documentAdapter.setShowPath(false);
                documentAdapter.setSortKey(sortOrder);

                documents.clear();
                // A null or empty entry_list leaves documents empty, so updateDocumentList shows
                // the empty message.
                if ((res.entry_list != null) && (res.entry_list.size() > 0)) {
                    for (GetFoldersEntries2Response.Entry entry : res.entry_list) {
                        documents.add(toDocument(entry));
                    }
                    sortFoldersFirst();
                }
                updateDocumentList();
            }
        });

        dismissSpinnerAsync();
    }

    /**
     * Copies every field an entry shares with Document2, so folder entries can go into the same
     * documents list and adapter as flat and search results.
     */
    private static GetDocument2Response.Document2 toDocument(GetFoldersEntries2Response.Entry entry) {
        GetDocument2Response.Document2 document = new GetDocument2Response.Document2();
        document.author = entry.author;
        document.created_date = entry.created_date;
        document.current_page = entry.current_page;
        document.document_source = entry.document_source;
        document.document_type = entry.document_type;
        document.entry_id = entry.entry_id;
        document.entry_name = entry.entry_name;
        document.entry_path = entry.entry_path;
        document.entry_type = entry.entry_type;
        document.ext_id = entry.ext_id;
        document.file_hash = entry.file_hash;
        document.file_revision = entry.file_revision;
        document.file_size = entry.file_size;
        document.is_new = entry.is_new;
        document.mime_type = entry.mime_type;
        document.modified_date = entry.modified_date;
        document.parent_folder_id = entry.parent_folder_id;
        document.reading_date = entry.reading_date;
        document.title = entry.title;
        document.total_page = entry.total_page;
        return document;
    }

    /**
     * Maps a spinner position back to a sort key by comparing the label at that position with each
     * known label string. A label that matches none yields reading_date_desc. Example: if position
     * 2 holds the title label, the result is title_asc.
     */
    private String getOrderTypeValue(final int position) {
        final String label = getResources().getStringArray(R.array.order_type)[position];
        String result = "reading_date_desc";

        if (getString(R.string.order_type_entry_name).equals(label)) {
            result = "entry_name_asc";
        } else if (getString(R.string.order_type_title).equals(label)) {
            result = "title_asc";
        } else if (getString(R.string.order_type_author).equals(label)) {
            result = "author_asc";
        } else if (getString(R.string.order_type_reading_date).equals(label)) {
            result = "reading_date_desc";
        } else if (getString(R.string.order_type_modified_date).equals(label)) {
            result = "modified_date_desc";
        }
        return result;
    }

    /**
     * Position of the given label in the order_type array, or 0 when the array does not contain
     * it.
     */
    private int findOrderTypeIndex(final int stringResId) {
        final String label = getString(stringResId);
        final String[] labels = getResources().getStringArray(R.array.order_type);
        for (int i = 0; i < labels.length; ++i) {
            if (labels[i].equals(label)) {
                return i;
            }
        }
        return 0;
    }

    private void setupOrderSpinnerAsync(final String sortKey) {
        runOnUiThread(() -> setupOrderSpinner(sortKey));
    }

    /**
     * Inverse of getOrderTypeValue: a known key gives the index of its label, and a null or
     * unknown key falls back to the reading date position. Round trip: author_asc gives the author
     * label's index, which getOrderTypeValue turns back into author_asc.
     */
    private int findSortIndex(final String sortKey) {
        int result = findOrderTypeIndex(R.string.order_type_reading_date);

        if (sortKey != null) {
            switch (sortKey) {
                case "entry_name_asc":
                    result = findOrderTypeIndex(R.string.order_type_entry_name);
                    break;
                case "title_asc":
                    result = findOrderTypeIndex(R.string.order_type_title);
                    break;
                case "author_asc":
                    result = findOrderTypeIndex(R.string.order_type_author);
                    break;
                case "reading_date_desc":
                    result = findOrderTypeIndex(R.string.order_type_reading_date);
                    break;
                case "modified_date_desc":
                    result = findOrderTypeIndex(R.string.order_type_modified_date);
                    break;
                default:
            }
        }
        return result;
    }

    /**
     * Runs on the worker thread started by loadDocuments. The response is applied on the UI
     * thread, and the spinner is dismissed after listDocuments returns. Both error paths show the
     * fetch error, whose positive button finishes the activity.
     */
    private void fetchDocuments(final String sortOrder) {
        showSpinnerAsync(getString(R.string.connecting));

        documentApi.listDocuments(sortOrder, new DigitalPaperService.Callback<GetDocument2Response>() {
            @Override
            public void onSuccess(final GetDocument2Response response) {
                Log.trace(response);
                runOnUiThread(() -> showDocuments(sortOrder, response));
            }

            @Override
            public void onError(ErrorResult error) {
                Log.trace(error);
                showFetchListError();
            }

            @Override
            public void onFatalError(ErrorResult error) {
                Log.trace(error);
                showFetchListError();
            }

            // Flat mode clears search state, hides the back button and shows the files switch as
            // on. Entries keep the service's order, with no folders-first pass.
            private void showDocuments(String sortOrder, final GetDocument2Response response) {
                searching = false;
                searchQuery = null;

                showBackButton(false);
                setTitle(R.string.document_list);

                documentSwitch.setImageResource(R.drawable.btn_files_on_a);
                documentSwitch.setVisibility(View.VISIBLE);
                folderSwitch.setImageResource(R.drawable.btn_folder_off_a);
                folderSwitch.setVisibility(View.VISIBLE);
                documentAdapter.setShowPath(false);
                documentAdapter.setSortKey(sortOrder);

                documents.clear();
                documents.addAll(response.entry_list);
                updateDocumentList();
            }
        });

        dismissSpinnerAsync();
    }

    private void loadDocuments(final String sortOrder) {
        Log.trace(sortOrder);

        clearSelection();
        new Thread(() -> fetchDocuments(sortOrder)).start();
    }

    /**
     * Clears folderId before the lookup, so a failed lookup leaves it null. On success it records
     * the folder's path, id and parent, which back navigation uses.
     */
    private void fetchFolderInfo(final String folderId) {
        this.folderId = null;

        documentApi.getFolders(folderId, new DigitalPaperService.Callback<GetFolders2Response>() {
            @Override
            public void onSuccess(final GetFolders2Response res) {
                Log.trace(res);

                folderPath = res.entry_path;
                // Qualified with DocListActivity.this because the method parameter folderId
                // shadows the field.
                DocListActivity.this.folderId = res.entry_id;
                parentFolderId = res.parent_folder_id;
            }

            @Override
            public void onError(ErrorResult error) {
                Log.trace(error);
                showFetchListError();
            }

            @Override
            public void onFatalError(ErrorResult error) {
                Log.trace(error);
                showFetchListError();
            }
        });
    }

    /**
     * Builds the sort spinner from the order_type labels and selects the saved key without
     * animation. Choosing an item stores the new key, saves it on a worker thread and reloads the
     * current view with it.
     */
    private void setupOrderSpinner(final String sortKey) {
        final Spinner spinner = (Spinner) findViewById(R.id.order_type);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, R.layout.order_type_button, getResources().getStringArray(R.array.order_type));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_sort);
        spinner.setAdapter(adapter);
        spinner.setSelection(findSortIndex(sortKey), false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    final AdapterView<?> parent, final View view, final int position, final long id) {
                Log.trace(position, id);

                sortOrder = getOrderTypeValue(position);
                new Thread(() -> saveSortOrder()).start();

                refreshContentAsync();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // Do nothing.
            }
        });
    }

    /**
     * Save list type to preferences.
     */
    private void saveViewMode() {
        AppPreferences.setDocumentListType(getApplicationContext(), listMode);
    }

    /**
     * Save sort order to preferences.
     */
    private void saveSortOrder() {
        AppPreferences.setDocumentListOrder(getApplicationContext(), sortOrder);
    }

    /**
     * refreshContent touches views and starts loads, so every refresh is funnelled onto the UI
     * thread regardless of which thread asks.
     */
    private void refreshContentAsync() {
        runOnUiThread(() -> refreshContent());
    }

    /**
     * Posted so worker threads can toggle the up button.
     */
    private void showBackButton(final boolean isShow) {
        runOnUiThread(() -> setBackButtonVisible(isShow));
    }

    private void setBackButtonVisible(boolean value) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(value);
        }
    }

    /**
     * Choosing the mode already shown does nothing. Otherwise the mode is saved on a worker thread
     * and the list reloads in the new mode.
     */
    private void setListMode(final int targetMode) {
        if (targetMode == listMode) {
            return;
        }
        listMode = targetMode;
        new Thread(() -> saveViewMode()).start();

        refreshContentAsync();
    }

    /**
     * The adapter is built around the documents list once per activity, so later loads only refill
     * that list. The pull button starts in its disabled prompt state because nothing is selected
     * yet.
     */
    private void initViews() {
        setTitle("");
        showBackButton(false);

        documentSwitch = (ImageView) findViewById(R.id.document_list_switch);
        documentSwitch.setOnClickListener(this::onDocumentSwitchClicked);

        folderSwitch = (ImageView) findViewById(R.id.folder_list_switch);
        folderSwitch.setOnClickListener(this::onFolderSwitchClicked);

        documentAdapter = new DocumentListAdapter(this, documents);

        findViewById(R.id.pull_selected_pdf).setOnClickListener(this::onPullSelectedClicked);

        updatePullButton();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_list);

        // Takes the existing connection from the application; onStart checks that it is connected
        // before any load uses it.
        documentApi = getDPApplication().getConnection();

        // No search text carries into a new instance, so the first refresh shows the saved mode
        // rather than a search.
        searchType = null;
        searchQuery = null;
        annotationQuery = null;
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Detaches the sort listener while paused. setupOrderSpinner attaches a new one when
        // onStart finds the connection up and runs loadSettings again.
        Spinner spinner = (Spinner) findViewById(R.id.order_type);
        spinner.setOnItemSelectedListener(null);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.document_list_menu, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // When not connected it launches the top activity instead of loading. The list is then
        // loaded only on a later onStart.
        if (!getDPApplication().isConnected()) {
            getDPApplication().launchTopActivity();
        } else {
            new Thread(() -> loadSettings()).start();
        }
    }

    /**
     * The fetch-list error finishes the activity on its positive button. The other listed tags
     * need no action, and unknown tags go to the base dialog activity.
     */
    @Override
    public void onPositiveClick(final String tag) {
        Log.trace(tag);
        switch (tag) {
            case "DIALOG_ID_FETCH_LIST_ERROR":
                finish();
                break;

            case "DIALOG_ID_DOWNLOAD_DOCUMENT_ERROR":
            case "DIALOG_ID_NO_SAVE_AREA_ERROR":
            case "DIALOG_ID_FILE_NAME_TOO_LONG_ERROR":
            case "DIALOG_ID_SEARCH":
                break;

            default:
                super.onPositiveClick(tag);
                break;
        }
    }

    /**
     * Negative answers on these message dialogs need no action; other tags go to the base dialog
     * activity.
     */
    @Override
    public void onNegativeClick(final String tag) {
        Log.trace(tag);
        switch (tag) {
            case "DIALOG_ID_NO_SAVE_AREA_ERROR":
            case "DIALOG_ID_FILE_NAME_TOO_LONG_ERROR":
            case "DIALOG_ID_DOWNLOAD_DOCUMENT_ERROR":
            case "DIALOG_ID_FETCH_LIST_ERROR":
                break;

            default:
                super.onNegativeClick(tag);
                break;
        }
    }

    /**
     * Only the open-or-send choice is expected here, and any other tag throws. Item 0 views
     * pendingFile and any other item shares it as a one-file list. pendingFile is cleared
     * afterwards in both cases.
     */
    @Override
    public void onItemSelected(final String tag, final int item) {
        Log.trace(tag, item);
        if (!"DIALOG_ID_INTENT_SELECTOR".equals(tag)) {
            throw new RuntimeException("Unknown position. " + item);
        }
        if (item == 0) {
            openSingleFile(pendingFile);
        } else {
            List<GetDocumentFileResponse> list = new ArrayList<>();
            list.add(pendingFile);
            openMultipleFiles(list);
        }
        pendingFile = null;
    }

    /**
     * Stores the document search text without running a search; onOptionsItemSelected passes it to
     * SearchDialogFragment.newInstance.
     */
    public void setSearchQuery(String query) {
        searchQuery = query;
    }

    /** Search handler */
    public void search(String type, String query) {
        applySearch(type, query);
    }

    /**
     * Remembers the type and its query for later refreshes, then picks the folder to search. That
     * is the root folder in flat mode or when no folder is open, otherwise the current folder.
     * Example: in folder mode inside a subfolder, an annotation search passes that subfolder's id.
     */
    private void applySearch(final String type, final String query) {
        searchType = type;
        if ("document_meta".equals(searchType)) {
            searchQuery = query;
        } else if ("annotation_pattern".equals(searchType)) {
            annotationQuery = query;
        }

        String targetFolderId;
        if (listMode == 0 || TextUtils.isEmpty(folderId)) {
            targetFolderId = getResources().getString(R.string.folder_id_root);
        } else {
            targetFolderId = folderId;
        }

        final String searchFolderId = targetFolderId;
        clearSelection();
        new Thread(() -> searchDocuments(type, query, searchFolderId)).start();
    }

    /**
     * Searches with scope all, the given type and query, the chosen folder and the current sort
     * key. Results are shown on the UI thread, and the spinner is dismissed once fetchDocuments
     * returns.
     */
    private void searchDocuments(final String type, final String query, final String folderId) {
        showSpinnerAsync(getString(R.string.connecting));

        documentApi.fetchDocuments("all", type, query, folderId, sortOrder, new DigitalPaperService.Callback<GetDocument2Response>() {
            @Override
            public void onSuccess(GetDocument2Response res) {
                Log.trace(res);
                runOnUiThread(() -> showSearchResults(type, query, res));
            }

            @Override
            public void onError(ErrorResult error) {
                Log.trace(error);
                showFetchListError();
            }

            @Override
            public void onFatalError(ErrorResult error) {
                Log.trace(error);
                showFetchListError();
            }

            // Entering search state turns the up button into a close icon, hides both mode
            // switches, shows each row's path and applies the folders-first pass. Metadata
            // searches put the query in the title; annotation searches use a fixed label.
            private void showSearchResults(String type, String query, GetDocument2Response res) {
                searching = true;

                showBackButton(true);
                ActionBar ab = getSupportActionBar();
                if (ab != null) {
                    ab.setHomeAsUpIndicator(R.drawable.ic_action_close);
                }

                if ("document_meta".equals(type)) {
                    setTitle(getResources().getString(R.string.search_title, query));
                } else if ("annotation_pattern".equals(type)) {
                    setTitle(getResources().getString(R.string.mark));
                }

                documentSwitch.setVisibility(View.GONE);
                folderSwitch.setVisibility(View.GONE);
                documentAdapter.setShowPath(true);
                documentAdapter.setSortKey(sortOrder);

                documents.clear();
                documents.addAll(res.entry_list);
                sortFoldersFirst();
                updateDocumentList();
            }
        });

        dismissSpinnerAsync();
    }

    private void onFolderSwitchClicked(final View view) {
        setListMode(1);
    }

    private void onDocumentSwitchClicked(final View view) {
        setListMode(0);
    }

    /**
     * A folder row opens that folder. Any other row toggles its checkbox rather than opening the
     * document.
     */
    private void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        Log.trace(position);

        GetDocument2Response.Document2 entry = documentAdapter.getItem(position);
        if (entry != null) {
            if ("folder".equals(entry.entry_type)) {
                loadFolder(entry.entry_id, sortOrder);
            } else {
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.document_checkbox);
                checkBox.setChecked(!checkBox.isChecked());
                Log.info(TAG, "Item clicked. position" + position + " check:" + checkBox.isChecked());
            }
        }
    }

    /**
     * The position and state are unused; a check change only refreshes the pull button.
     */
    private void onItemChecked(final int position, final boolean isChecked) {
        updatePullButton();
    }

    private void onPullSelectedClicked(final View view) {
        downloadDocuments(documentAdapter.getSelectedDocuments());
    }

    /**
     * Two checks run before downloading. The summed file_size must fit in the free space under
     * getFilesDir minus a 10 MiB margin, and no entry_name may exceed 255 characters. Example:
     * files of 4 MiB and 3 MiB need 7,340,032 bytes; with 16 MiB free the limit is 6,291,456, so
     * the storage error shows and nothing is fetched.
     */
    private void downloadDocuments(final List<GetDocument2Response.Document2> documentList) {
        Log.trace(documentList, documentList.size());

        long contentLength = 0;

        for (GetDocument2Response.Document2 entry : documentList) {
            contentLength += entry.file_size;
        }
        // Keep a 10 MiB margin on the free space.
        if (contentLength > FileUtils.getAvailableBytes(getFilesDir()) - 10485760L) {
            showNoStorageError();
            return;
        }

        for (GetDocument2Response.Document2 doc : documentList) {
            if (doc.entry_name.length() > 255) {
                showFileNameTooLongError();
                return;
            }
        }

        // The progress dialog is shown before the worker starts, so the first progress update has
        // a dialog to find by its tag.
        showProgressDialog();
        new Thread(() -> downloadFiles(documentList)).start();
    }

    /**
     * Worker-thread download of the whole selection, with progress forwarded to the dialog on the
     * UI thread. More than one file is shared together; otherwise the first file goes through the
     * open-or-send choice.
     */
    private void downloadFiles(final List<GetDocument2Response.Document2> documentList) {
        documentApi.fetchDocumentFiles(documentList, new DigitalPaperService.ProgressListener<List<GetDocumentFileResponse>>() {
            @Override
            public void onProgress(final long bytes, final long contentLength) {
                Log.trace(bytes, contentLength);
                runOnUiThread(() -> updateProgress(bytes, contentLength));
            }

            @Override
            public void onSuccess(final List<GetDocumentFileResponse> files) {
                Log.trace(files, files.size());
                if (files.size() > 1) {
                    openMultipleFiles(files);
                } else {
                    chooseOpenAction(files.get(0));
                }
            }

            @Override
            public void onError(ErrorResult error) {
                Log.trace(error);
                showDownloadError();
            }

            @Override
            public void onFatalError(ErrorResult error) {
                Log.trace(error);
                showDownloadError();
            }
        });

        // Closes the progress dialog once fetchDocumentFiles returns.
        runOnUiThread(() -> dismissProgressDialog());
    }

    /**
     * Select all is enabled only when the adapter counts some documents and not all of them are
     * selected. Clear all is enabled only when something is selected. Example: 5 documents with 5
     * selected disables select all and enables clear all.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        int documentCount = documentAdapter.countDocuments();
        if (documentCount > 0 && documentCount > documentAdapter.getSelectedDocuments().size()) {
            menu.findItem(R.id.menu_select_all_documents).setEnabled(true);
        } else {
            menu.findItem(R.id.menu_select_all_documents).setEnabled(false);
        }

        final boolean isSelected = documentAdapter.getSelectedDocuments().size() > 0;
        if (isSelected) {
            menu.findItem(R.id.menu_clear_all_documents).setEnabled(true);
        } else {
            menu.findItem(R.id.menu_clear_all_documents).setEnabled(false);
        }
        return true;
    }

    /**
     * The up button marks a nested view. When it is shown, back leaves a search or goes to the
     * parent folder; otherwise the task is moved to the background instead of the activity
     * finishing.
     */
    @Override
    public void onBackPressed() {
        ActionBar ab = getSupportActionBar();
        // Tests the DISPLAY_HOME_AS_UP bit of the action bar options, which setBackButtonVisible
        // sets and clears.
        final boolean homeAsUpShown = ab != null && (ab.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == ActionBar.DISPLAY_HOME_AS_UP;

        if (homeAsUpShown) {
            if (searching) {
                searching = false;
                searchQuery = null;
                refreshContentAsync();
            } else {
                openParentFolder();
            }
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_about_app:
                startAboutActivity();
                return true;

            case R.id.menu_search:
                SearchDialogFragment
                        .newInstance(searchQuery)
                        .showInActivity(this, "DIALOG_ID_SEARCH");
                return true;

            // After changing the selection, updateDocumentList rebinds the adapter and rechecks
            // the empty state.
            case R.id.menu_select_all_documents:
                documentAdapter.selectAllDocuments();
                documentAdapter.notifyDataSetChanged();
                updatePullButton();
                updateDocumentList();
                return true;

            case R.id.menu_clear_all_documents:
                clearSelection();
                updateDocumentList();
                return true;

            // Home follows the same branch as onBackPressed's nested case, without checking the up
            // bit first.
            case android.R.id.home:
                if (searching) {
                    searching = false;
                    searchQuery = null;
                    refreshContentAsync();
                } else {
                    openParentFolder();
                }
                return true;

            default:
        }

        return super.onOptionsItemSelected(item);
    }
}
