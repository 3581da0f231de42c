package jp.co.draratro.DigitalPaperAppForMobile.dialog;

import androidx.fragment.app.Fragment;

/**
 * Declares no members of its own; all behaviour comes from Fragment.
 */
public class SimpleDialog extends Fragment {
}
