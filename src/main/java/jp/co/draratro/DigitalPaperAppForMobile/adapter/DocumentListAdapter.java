/*
 * Binds document and folder entries to list rows showing an icon, a name, author and title text,
 * an optional folder path and one date, and keeps a selection of checked documents. The selection
 * lives in selectedDocuments, not in the views: each bind sets a checkbox from it, and checkbox
 * changes write back through setItemChecked, which then informs the OnCheckChangeListener. Folders
 * get a shorter row with no checkbox and are left out of countDocuments and selectAllDocuments.
 * Which date shows depends on setSortKey, and folder paths show only after setShowPath(true); both
 * take effect when rows are next bound.
 */
package jp.co.draratro.DigitalPaperAppForMobile.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetDocument2Response;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

/**
 * {@link View}を{@link ListView}の1行の単位として管理するアダプタ。
 */
public class DocumentListAdapter extends ArrayAdapter<GetDocument2Response.Document2> {

    /**
     * ログ出力用タグ。
     */
    private static final String TAG = DocumentListAdapter.class.getSimpleName();

    /**
     * The same list handed to ArrayAdapter; countDocuments and selectAllDocuments walk it
     * directly.
     */
    private final List<GetDocument2Response.Document2> documents;
    /**
     * Holds each document at most once, because setItemChecked tests contains before adding.
     */
    private final List<GetDocument2Response.Document2> selectedDocuments = new ArrayList<>();
    /**
     * May be null; then checkbox changes only update selectedDocuments.
     */
    private OnCheckChangeListener listener;

    /**
     * ドキュメント一覧のソートキー。　(省略可)
     */
    private String sortKey;

    /**
     * フォルダのentry_pathを表示するかどうか。
     */
    private boolean showPath = false;

    /**
     * タイムスタンプ日時のパーサ
     */
    private final DateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Date型を表示用の書式に変換するためのフォーマット。
     */
    private final DateFormat outputDateFormat;

    /**
     * The lint suppression covers the SimpleDateFormat built without a locale in the dateParser
     * initializer, which runs as part of this constructor.
     */
    @SuppressLint("SimpleDateFormat")
    public DocumentListAdapter(final Context context, final List<GetDocument2Response.Document2> objects) {
        super(context, R.layout.list_item_doc_list, objects);
        // The parse pattern carries no zone, so timestamps are read as GMT; outputDateFormat then
        // shows them in the device's default zone and locale.
        dateParser.setTimeZone(TimeZone.getTimeZone("GMT"));
        outputDateFormat = DateFormat.getDateTimeInstance();
        this.documents = objects;
    }

    /**
     * Called from a row checkbox; position is the one captured when that row was last bound.
     */
    private void onItemCheckChanged(final int position, final CompoundButton buttonView, final boolean isChecked) {
        setItemChecked(position, isChecked);
    }

    /**
     * Index番目のアイテムのチェックを切り替えます。    <br>
     * この関数を呼ぶことでチェックの選択状態を変更しますが、
     * ViewHolder側の表示は反映されないので、必要であれば自分でUIオブジェクトを切り替えて下さい。
     *
     * @param index     切り替えるアイテムのIndex
     * @param isChecked チェックの選択状態
     */
    private void setItemChecked(final int index, final boolean isChecked) {
        // contains and remove compare by Document2's equals, so a row is matched to the selection
        // by equality, not identity.
        GetDocument2Response.Document2 item = getItem(index);
        if (isChecked && !selectedDocuments.contains(item)) {
            selectedDocuments.add(getItem(index));
        } else if (!isChecked && selectedDocuments.contains(item)) {
            selectedDocuments.remove(getItem(index));
        }
        // The listener hears every call, even when the selection was already in the requested
        // state.
        if (listener != null) {
            listener.onCheckChange(index, isChecked);
        }
    }

    /**
     * Caps the author text at 40% of the width left after margin, checkbox and padding. Example: a
     * 1080 px display with a 32 px margin, 96 px checkbox and 32 px padding leaves 920 px, so
     * maxWidth is 368 px. Without a window service the width is left as it was.
     */
    private void limitAuthorWidth(final TextView authorView) {
        final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x - (int) getContext().getResources().getDimension(R.dimen.list_item_content_margin);
            width -= (int) getContext().getResources().getDimension(R.dimen.check_box_width);
            width -= (int) getContext().getResources().getDimension(R.dimen.content_padding);
            // Multiplying before dividing keeps integer precision: 921 * 40 / 100 gives 368,
            // dropping only the final fraction.
            int maxWidth = width * 40 / 100;
            authorView.setMaxWidth(maxWidth);
        }
    }

    /**
     * Reformats a GMT timestamp for display; on a parse failure it logs and returns null, which
     * leaves the date label empty.
     */
    private String formatDate(final String dateString) {
        try {
            // DateFormat.parse(String) reads from the start and need not use the whole text, so
            // trailing characters after the seconds are ignored instead of failing.
            Date date = dateParser.parse(dateString);
            return outputDateFormat.format(date);
        } catch (ParseException e) {
            Log.error(TAG, e.getMessage(), e);
        }
        return null;
    }

    public List<GetDocument2Response.Document2> getSelectedDocuments() {
        // Returns the selection list itself, not a copy, so changes made by the caller also change
        // which rows show as checked.
        return selectedDocuments;
    }

    public void setSortKey(final String sortKey) {
        this.sortKey = sortKey;
    }

    public void setCheckChangeListener(final OnCheckChangeListener listener) {
        this.listener = listener;
    }

    public void setShowPath(final boolean showPath) {
        this.showPath = showPath;
    }

    /**
     * フォルダ以外のドキュメント件数を返します。
     *
     * @return  ドキュメント件数
     */
    public int countDocuments() {
        // Example: 2 folders and 5 documents give 5; any entry_type other than "folder", null
        // included, counts as a document.
        int count = 0;
        for (GetDocument2Response.Document2 doc : documents) {
            if (!"folder".equals(doc.entry_type)) {
                count++;
            }
        }

        return count;
    }

    public void selectAllDocuments() {
        // Rebuilds the selection from every non-folder entry in list order. It neither calls the
        // listener nor refreshes views, so checkboxes show the new state only once rows are bound
        // again.
        selectedDocuments.clear();
        for (GetDocument2Response.Document2 doc : documents) {
            if (!"folder".equals(doc.entry_type)) {
                selectedDocuments.add(doc);
            }
        }
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View row;
        DocumentViewHolder holder;

        // The adapter has a single view type, so a recycled row always carries the
        // DocumentViewHolder set below.
        if (convertView != null) {
            row = convertView;
            holder = (DocumentViewHolder) row.getTag();
        } else {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(R.layout.list_item_doc_list, parent, false);

            // Viewをキャッシュする holderを生成
            holder = new DocumentViewHolder();
            holder.icon = row.findViewById(R.id.document_icon);
            holder.titleView = row.findViewById(R.id.document_title);
            holder.entryPathView = row.findViewById(R.id.entry_path);
            holder.authorView = row.findViewById(R.id.document_author);
            holder.contentsView = row.findViewById(R.id.document_contents);
            holder.authorContainer = row.findViewById(R.id.document_author_and_contents_container);
            holder.readDateTimeView = row.findViewById(R.id.document_read_datetime);
            holder.readDateTimeContainer = row.findViewById(R.id.document_read_datetime_container);
            holder.updateDateTimeView = row.findViewById(R.id.document_update_datetime);
            holder.updateDateTimeContainer = row.findViewById(R.id.document_update_datetime_container);
            holder.checkBox = row.findViewById(R.id.document_checkbox);
            row.setTag(holder);
        }

        // Every field is cleared first because the row may have shown another entry; the code
        // below only fills what the new entry has.
        holder.icon.setImageDrawable(null);
        holder.titleView.setText(null);
        holder.entryPathView.setVisibility(View.GONE);
        holder.authorView.setText(null);
        holder.contentsView.setText(null);
        holder.authorContainer.setVisibility(View.GONE);
        holder.readDateTimeView.setText(null);
        holder.readDateTimeContainer.setVisibility(View.GONE);
        holder.updateDateTimeView.setText(null);
        holder.updateDateTimeContainer.setVisibility(View.GONE);
        // The listener is detached before setChecked(false); otherwise resetting a recycled
        // checkbox would fire the old row's callback and remove that row's document from the
        // selection.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(false);

        // ArrayList から位置番目の value の値を取得
        GetDocument2Response.Document2 item = getItem(position);
        if (item == null) {
            // A null entry leaves the row blank after the reset.
            return row;
        }

        // Layout params and checkbox visibility are set on every bind, because a recycled row may
        // have shown the other kind of entry.
        if ("folder".equals(item.entry_type)) {
            row.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    (int) getContext().getResources().getDimension(R.dimen.list_item_small_height)));
            holder.checkBox.setVisibility(View.GONE);
        } else {
            row.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    (int) getContext().getResources().getDimension(R.dimen.list_item_large_height)));
            holder.checkBox.setVisibility(View.VISIBLE);
        }

        // アイコン
        if ("folder".equals(item.entry_type)) {
            // An entry that is neither a folder nor of document_type "normal" or "note" keeps the
            // null icon set during the reset.
            holder.icon.setImageResource(R.drawable.icn_folder_a);
        } else if ("normal".equals(item.document_type)) {
            if (item.is_new) {
                holder.icon.setImageResource(R.drawable.icn_pdf_new_a);
            } else {
                holder.icon.setImageResource(R.drawable.icn_pdf_a);
            }
        } else if ("note".equals(item.document_type)) {
            if (item.is_new) {
                holder.icon.setImageResource(R.drawable.icn_memo_new_a);
            } else {
                holder.icon.setImageResource(R.drawable.icn_memo_a);
            }
        }

        // タイトルにentry_nameを表示
        holder.titleView.setText(item.entry_name);

        // タイトル内の著者情報とコンテンツ情報
        String contentText = "";
        // The container shows when author or title is present. Example: author "A" and title "T"
        // give "A" and " / T"; title alone gives "T" with no separator; author alone leaves the
        // contents label empty.
        if (!TextUtils.isEmpty(item.author) || !TextUtils.isEmpty(item.title)) {
            holder.authorContainer.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(item.author)) {
                holder.authorView.setText(item.author);

                // 著者の最大表示幅を制限
                limitAuthorWidth(holder.authorView);
            }

            if (!TextUtils.isEmpty(item.title)) {
                if (!TextUtils.isEmpty(item.author)) {
                    contentText = " / ";
                }
                contentText = contentText + item.title;
                holder.contentsView.setText(contentText);
            }
        }

        // 必要に応じて、フォルダのentry_pathを表示する。
        if (showPath && "folder".equals(item.entry_type)) {
            // The path shows only for folders, and only after setShowPath(true).
            holder.entryPathView.setText(item.entry_path);
            holder.entryPathView.setVisibility(View.VISIBLE);
        } else {
            holder.entryPathView.setVisibility(View.GONE);
        }

        // 更新日時または閲覧日時
        if ("modified_date_desc".equals(sortKey)) {
            // With sortKey "modified_date_desc" only the modified date is shown; any other key,
            // null included, shows the reading date. A missing date leaves its container hidden by
            // the reset.
            if (!TextUtils.isEmpty(item.modified_date)) {
                holder.updateDateTimeView.setText(formatDate(item.modified_date));
                holder.updateDateTimeContainer.setVisibility(View.VISIBLE);
            }
        } else {
            if (TextUtils.isEmpty(item.reading_date)) {
                holder.readDateTimeContainer.setVisibility(View.GONE);
            } else {
                holder.readDateTimeContainer.setVisibility(View.VISIBLE);
                holder.readDateTimeView.setText(formatDate(item.reading_date));
            }
        }

        if (!"folder".equals(item.entry_type)) {
            // The checked state comes from selectedDocuments and is set before the listener is
            // attached, so binding never changes the selection. Folders get no listener, so they
            // cannot enter the selection through a checkbox.
            holder.checkBox.setChecked(selectedDocuments.contains(item));
            holder.checkBox
                    .setOnCheckedChangeListener((buttonView, isChecked) -> onItemCheckChanged(position, buttonView, isChecked));
        }

        return row;
    }

    /**
     * リスト項目のViewの要素をキャッシュするためのホルダー。
     */
    private static class DocumentViewHolder {

        /**
         * ファイルアイコン。
         */
        private ImageView icon;

        /**
         * タイトル。
         */
        private TextView titleView;

        /**
         * エントリのパス。
         */
        private TextView entryPathView;

        /**
         * 著者。
         */
        private TextView authorView;

        /**
         * タイトル。
         */
        private TextView contentsView;

        /**
         * 著者+タイトルor単項目のコンテナ。
         */
        private View authorContainer;

        /**
         * 閲覧日時ラベル。
         */
        private TextView readDateTimeView;

        /**
         * 閲覧日時コンテナ。
         */
        private View readDateTimeContainer;

        /**
         * 更新日時ラベル。
         */
        private TextView updateDateTimeView;

        /**
         * 更新日時コンテナ。
         */
        private View updateDateTimeContainer;

        /**
         * チェックボックス。
         */
        private CheckBox checkBox;
    }

    /**
     * 各リスト項目のチェック変更時に発行するイベント。
     */
    public interface OnCheckChangeListener {

        /**
         * 各リスト項目のチェックが変更されたときに呼び出されるコールバック。
         *
         * @param position
         *            操作されたリスト項目index
         * @param isChecked
         *            選択状態
         */
        void onCheckChange(int position, boolean isChecked);
    }
}
