/*
 * Shows each folder entry as a one-line row holding its entry_name. Rows are recycled through a
 * holder kept in the view tag, and the title is cleared before each bind, so a null entry leaves
 * the row blank instead of showing an earlier folder's name.
 */
package jp.co.draratro.DigitalPaperAppForMobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.api.model.response.GetFoldersEntries2Response;

/**
 * {@link View}を{@link ListView}の1行の単位として管理するアダプタ。
 */
public class FolderListAdapter extends ArrayAdapter<GetFoldersEntries2Response.Entry> {

    /**
     * コンストラクタ。
     *
     * @param context
     *            親となるコンテキスト
     * @param objects
     *            フォルダ情報リスト
     */
    public FolderListAdapter(final Context context, final List<GetFoldersEntries2Response.Entry> objects) {
        super(context, R.layout.list_item_folder_list, objects);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View row;
        FolderViewHolder holder;

        // With a single view type, any recycled row already carries a FolderViewHolder tag.
        if (convertView != null) {
            row = convertView;
            holder = (FolderViewHolder) row.getTag();
        } else {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(R.layout.list_item_folder_list, parent, false);

            // Viewをキャッシュするholderを生成
            holder = new FolderViewHolder();
            holder.titleView = row.findViewById(R.id.folder_title);
            row.setTag(holder);
        }

        // Cleared first because a recycled row may still show another folder's name.
        holder.titleView.setText(null);

        // ArrayList から位置番目の value の値を取得
        GetFoldersEntries2Response.Entry item = getItem(position);
        if (item == null) {
            return row;
        }

        // フォルダ名
        holder.titleView.setText(item.entry_name);

        return row;
    }

    /**
     * リスト項目のViewの要素をキャッシュするためのホルダー。
     */
    private static class FolderViewHolder {

        /**
         * フォルダ名。
         */
        private TextView titleView;
    }
}
