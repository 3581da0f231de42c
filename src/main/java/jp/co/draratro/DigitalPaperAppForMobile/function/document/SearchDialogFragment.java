/*
 * Builds a search dialog for the document list with two tabs: a keyword field and a pair of mark
 * buttons (star and asterisk). Tab changes go through showTab, which records the position in
 * searchKind, and mark clicks go through selectKind, which records the button id; submitSearch
 * reads both to pick the search type and value. The Search button passes the search to the host
 * DocListActivity and closes the dialog only when a value was sent. Cancel hands the typed keyword
 * back as the search query and closes.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.document;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.material.tabs.TabLayout;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.dialog.BaseDialogFragment;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

/**
 * 文書一覧の検索ダイアログクラス
 */
public class SearchDialogFragment extends BaseDialogFragment {
    //Arguments
    private static final String ARGS_SEARCH_KEYWORD = "ARGS_SEARCH_KEYWORD";
    private RelativeLayout fileInfoTab;
    private EditText searchWord;
    private LinearLayout markTab;
    private ImageView starButton;
    private ImageView asteriskButton;
    /**
     * Id of the last mark button passed to selectKind; onCreateDialog starts it at the star
     * button.
     */
    private int selectedKindButton;
    /**
     * Tab position last shown: 0 means the keyword tab, any other value the mark tab.
     */
    private int searchKind;
    /**
     * Kept so onDialogShow can reach the Search button after the dialog is created.
     */
    private AlertDialog dialog;

    /**
     * Newインスタンス生成
     *
     * @param keyword 検索キーワード
     * @return インスタンス
     */
    public static SearchDialogFragment newInstance(String keyword) {
        Log.trace(keyword);
        SearchDialogFragment dialog = new SearchDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_SEARCH_KEYWORD, keyword);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Activity activity = getActivity();
        if (activity != null) {
            // Tab 0 is the keyword tab, so the dialog opens there with the star mark preselected.
            final int selectTab = 0;
            // カスタムレイアウトをセット
            ViewGroup viewGroup = activity.findViewById(android.R.id.content);
            View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_search, viewGroup, false);
            TabLayout tabLayout = layout.findViewById(R.id.search_kind_tab);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    showTab(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
            fileInfoTab = layout.findViewById(R.id.file_info_tab_screen);
            searchWord = layout.findViewById(R.id.search_word);
            View searchClearButton = layout.findViewById(R.id.search_word_clear_button);
            searchClearButton.setOnClickListener(this::clearKeyword);
            markTab = layout.findViewById(R.id.mark_tab_screen);
            starButton = layout.findViewById(R.id.start_button);
            starButton.setOnClickListener(this::onStarClick);
            asteriskButton = layout.findViewById(R.id.asterisk_button);
            asteriskButton.setOnClickListener(this::onAsteriskClick);
            showTab(selectTab);
            selectKind(R.id.start_button);

            // The keyword passed to newInstance prefills the field.
            Bundle bundle = getArguments();
            if (bundle != null) {
                setKeyword(bundle.getString(ARGS_SEARCH_KEYWORD));
            }

            // ダイアログのビューをセット
            builder.setView(layout);

            // ボタンのテキストをセット
            builder.setPositiveButton(R.string.search, null);
            // The Search button gets a null listener here and its real one in onDialogShow, so a
            // click does not close the dialog by itself; Cancel closes through
            // submitKeywordAndClose.
            builder.setNegativeButton(R.string.cancel, this::onCancelClick);
        }

        // Back presses and outside touches do not close the dialog; only the buttons do.
        setCancelable(false);

        // ダイアログを生成
        dialog = builder.create();

        // The buttons can be fetched only once the dialog is shown, so the Search listener is
        // attached in the show callback.
        dialog.setOnShowListener(this::onDialogShow);

        // 作成したダイアログインスタンスを返却
        return dialog;
    }

    /**
     * Showリスナ
     *
     * @param dialogInterface ダイアログインスタンス
     */
    private void onDialogShow(DialogInterface dialogInterface) {

        // Replacing the listener skips AlertDialog's automatic dismiss, so search can keep the
        // dialog open when there is nothing to search.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this::onSubmitClick);
    }

    /**
     * 送信ボタンリスナー
     *
     * @param view ビュー
     */
    private void onSubmitClick(View view) {
        submitSearch();
    }

    private void submitSearch() {
        String type = "";
        String keyword = "";
        // Example: on the mark tab with the asterisk chosen, this sends type annotation_pattern
        // and value asterisk; on the keyword tab it sends document_meta and the field text.
        if (searchKind == 0) {
            type = "document_meta";
            keyword = getKeyword();
        } else {
            type = "annotation_pattern";
            if (selectedKindButton == R.id.start_button) {
                keyword = "star";
            } else if (selectedKindButton == R.id.asterisk_button) {
                keyword = "asterisk";
            } else {
                // The selected id is neither mark button, so nothing is sent and the dialog stays
                // open.
                return;
            }
        }
        search(type, keyword);

    }

    /**
     * キャンセルボタンリスナー
     *
     * @param dialog ダイアログインスタンス
     * @param which  ボタン
     */
    private void onCancelClick(DialogInterface dialog, int which) {
        submitKeywordAndClose();
    }

    /**
     * キーワード送信
     */
    private void submitKeywordAndClose() {
        // Cancel still reports a non-empty keyword to the host as its search query, without
        // running a search.
        final String name = getKeyword();

        final boolean isValidName = !TextUtils.isEmpty(name);
        if (isValidName) {
            Activity activity = getActivity();
            if (activity != null && !activity.isDestroyed()) {
                if (activity instanceof DocListActivity) {
                    DocListActivity baseActivity = (DocListActivity) activity;
                    baseActivity.setSearchQuery(name);
                }else {
                    // Any live host other than DocListActivity makes this throw instead of
                    // closing.
                    throw new IllegalStateException();
                }
            }
        }
        // Reached whether or not a keyword was sent, so an empty field just closes the dialog.
        dismiss();
    }

    /**
     * 検索キーワード取得
     *
     * @return EditTextの文字列
     */
    private String getKeyword() {
        if (searchWord.getText() != null) {
            return searchWord.getText().toString();
        } else {
            return "";
        }
    }

    /**
     * 検索キーワードのセット
     *
     * @param keyword キーワード
     */
    private void setKeyword(String keyword) {
        if (keyword != null) {
            searchWord.setText(keyword);
            if (searchWord.getText() != null) {
                String searchWordText = searchWord.getText().toString();
                if (!TextUtils.isEmpty(searchWordText)) {
                    // Places the cursor after the prefilled text so typing continues at the end.
                    searchWord.setSelection(searchWordText.length());
                }
            }
        }
    }

    /**
     * クリアボタン押下時にキーワードを消す
     * @param view ビュー
     */
    private void clearKeyword(View view) {
        searchWord.setText("");
    }

    /**
     * [星]を押下
     */
    private void onStarClick(View view) {
        selectKind(view.getId());
    }

    /**
     * [＊]を選択
     * @param view ビュー
     */
    private void onAsteriskClick(View view) {
        selectKind(view.getId());
    }

    /**
     * マークボタンの選択状態を切り替える
     * @param id 選択したボタンのID
     */
    private void selectKind(int id) {
        // Swaps the two images so only the chosen mark shows as on.
        if (id == R.id.start_button) {
            starButton.setImageResource(R.drawable.btn_star_on_a);
            asteriskButton.setImageResource(R.drawable.btn_asterisk_off_a);
        } else if (id == R.id.asterisk_button) {
            starButton.setImageResource(R.drawable.btn_star_off_a);
            asteriskButton.setImageResource(R.drawable.btn_asterisk_on_a);
        }
        // Any id is stored, but only the two mark buttons change the images and produce a keyword
        // in submitSearch.
        selectedKindButton = id;

    }
    /**
     * [ファイル情報][マーク]表示切替
     * @param selectTab 選択タブ
     */
    private void showTab(int selectTab) {

        // Only one panel is visible at a time, and the position is kept for submitSearch.
        if (selectTab == 0) {
            fileInfoTab.setVisibility(View.VISIBLE);
            markTab.setVisibility(View.GONE);
        } else {
            fileInfoTab.setVisibility(View.GONE);
            markTab.setVisibility(View.VISIBLE);
        }
        this.searchKind = selectTab;
    }

    /**
     * 検索用メソッド
     *
     * @param type      検索条件
     * @param keyword   検索する値(文書名のキーワード、または star/asterisk)
     */
    private void search(String type, String keyword) {
        // An empty keyword returns without dismissing, so the user can correct it.
        boolean isValidname = (!TextUtils.isEmpty(keyword));
        if (!isValidname) {
            return;
        }
        Activity activity = getActivity();
        if (activity != null && !activity.isDestroyed()) {
            if (activity instanceof DocListActivity) {
                DocListActivity baseActivity = (DocListActivity) activity;
                baseActivity.search(type, keyword);
            } else {
                throw new IllegalStateException();
            }
            // Dismiss happens only when the host is alive and the search was passed on; with no
            // activity or a destroyed one, the dialog stays.
            dismiss();
        }
    }


}
