package jp.co.draratro.DigitalPaperAppForMobile.function.document;

import jp.co.draratro.DigitalPaperAppForMobile.dialog.BaseDialogActivity;

/**
 * Sends the reserved files to the reader.
 */
public class DocImportActivity extends BaseDialogActivity {
}
