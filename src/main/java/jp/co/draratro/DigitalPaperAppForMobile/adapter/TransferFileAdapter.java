/*
 * Lists files queued for transfer, each row showing the file name, its destination folder and a
 * menu button. A row whose destination has a non-empty entry id shows the folder name in gray and
 * cannot be tapped; otherwise it shows a prompt in the accent color, and tapping that text sends
 * the file to onFileSelected. The menu button on every row sends its file to onMenuRequested. Both
 * events pass through dispatch methods that drop them when no listener was given.
 */
package jp.co.draratro.DigitalPaperAppForMobile.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.db.entity.Folder;
import jp.co.draratro.DigitalPaperAppForMobile.db.entity.TransferFile;

/**
 * 転送ファイルを管理するアダプタ。
 */
public class TransferFileAdapter extends ArrayAdapter<TransferFile> {

    /**
     * May be null; then taps on the prompt and the menu button do nothing.
     */
    private final TransferListener listener;

    public interface TransferListener {

        /**
         * 項目のメニューボタンが押されたら通知する。
         */
        void onMenuRequested(TransferFile file);

        /**
         * 項目の送信先フォルダ欄が押されたら通知する。
         */
        void onFileSelected(TransferFile file);
    }

    /**
     * コンストラクタ。
     *
     * @param context
     *            親となるコンテキスト
     * @param files
     *            保存したファイル一覧。
     * @param listener
     *            アイテムのイベント通知リスナー。
     */
    public TransferFileAdapter(final Context context,
            final List<TransferFile> files,
            final TransferListener listener) {
        super(context, R.layout.list_item_transfer_file, files);
        this.listener = listener;
    }

    private void dispatchSelect(TransferFile file) {
        if (listener != null) {
            listener.onFileSelected(file);
        }
    }

    private void onItemClick(TransferFile file, View view) {
        dispatchSelect(file);
    }

    private void dispatchMenu(final TransferFile file) {
        if (listener != null) {
            listener.onMenuRequested(file);
        }
    }

    private void onMenuClick(TransferFile file, View view) {
        dispatchMenu(file);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View row;
        final TransferViewHolder holder;

        // A recycled row keeps its holder in the tag; the bind below sets text, click handlers and
        // icon visibility again so the row does not keep the previous file's state.
        if (convertView != null) {
            row = convertView;
            holder = (TransferViewHolder) row.getTag();
        } else {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(R.layout.list_item_transfer_file, parent, false);

            // Viewをキャッシュする holderを生成
            holder = new TransferViewHolder();
            holder.titleView = row.findViewById(R.id.transfer_file_title);
            holder.descriptionView = row.findViewById(R.id.transfer_file_description);
            holder.iconView = row.findViewById(R.id.destination_folder_icon);
            holder.menuButton = row.findViewById(R.id.transfer_file_menu);
            row.setTag(holder);
        }

        // Cleared before the null check so a null entry shows no text from an earlier file.
        holder.titleView.setText(null);
        holder.descriptionView.setText(null);

        final TransferFile item = getItem(position);
        if (item == null) {
            return row;
        }

        // ファイル名。
        holder.titleView.setText(item.getFileName());

        // 送信先フォルダ。
        final Folder destinationFolder = item.getDestination();
        // A Folder with a null or empty entry id counts as unset, the same as having no Folder at
        // all.
        if (destinationFolder != null && !TextUtils.isEmpty(destinationFolder.getEntryId())) {
            holder.descriptionView.setText(destinationFolder.getName());
            holder.descriptionView.setTextColor(getContext().getColor(R.color.colorDarkGray));
            // The handler is removed and clickable turned off, because a recycled row may have
            // been an unset one whose prompt still opened folder selection.
            holder.descriptionView.setOnClickListener(null);
            holder.descriptionView.setClickable(false);
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionView.setText(getContext().getText(R.string.please_select_folder));
            holder.descriptionView.setTextColor(getContext().getColor(R.color.colorAccent));
            // The lambda captures this bind's item, so the tap reports the file shown now, not the
            // one the row held before.
            holder.descriptionView.setOnClickListener(v -> onItemClick(item, v));
            holder.descriptionView.setClickable(true);
            holder.iconView.setVisibility(View.GONE);
        }

        // Menu。
        holder.menuButton.setTag(item);
        // Set again on every bind for the same reason: the handler points at the current item.
        holder.menuButton.setOnClickListener(v -> onMenuClick(item, v));

        return row;
    }

    /**
     * リスト項目のViewの要素をキャッシュするためのホルダー。
     */
    private class TransferViewHolder {

        /** ファイル名 */
        TextView titleView;

        /** 送信先のフォルダ名 */
        TextView descriptionView;

        /** 送信先のフォルダのアイコン */
        ImageView iconView;

        /** 操作メニュー */
        ImageButton menuButton;
    }
}
