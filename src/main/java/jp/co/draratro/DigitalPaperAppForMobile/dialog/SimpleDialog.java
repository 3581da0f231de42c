package jp.co.draratro.DigitalPaperAppForMobile.dialog;

import androidx.fragment.app.d;

/**
 * Declares no members of its own; all behaviour comes from d.
 */
public class SimpleDialog extends d {
}
