/*
 * Shows a device list made of three kinds of rows: section headers, device rows and a row saying
 * no paired device was found. Each Item records its kind, getItemViewType maps that kind to 0, 1
 * or 2, and getView uses that number to pick the matching builder, so ListView only hands back a
 * recycled row of the same kind. Section and device rows cache their child views in a holder
 * stored as the row's tag, while the empty row is inflated anew each time. When a listener was
 * given, each device row shows a menu button whose click reports that row's title to it.
 */
package jp.co.draratro.DigitalPaperAppForMobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;
import java.util.Objects;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.c.discovery.AccessPointConnector.SupportState;
import jp.co.draratro.DigitalPaperAppForMobile.util.Log;

/**
 * {@link View}を{@link ListView}の1行の単位として管理するアダプタ。
 */
public class DeviceListAdapter extends ArrayAdapter<DeviceListAdapter.Item> {

    /** ログ出力用タグ */
    private static final String TAG = DeviceListAdapter.class.getSimpleName();

    /** メニューリスナ */
    private final OnMenuButtonListener listener;

    /**
     * メニューボタンのクリックイベントリスナ。
     */
    public interface OnMenuButtonListener {

        /**
         * メニューボタンがクリックされた際に呼び出されるメソッド。
         *
         * @param title
         *            デバイス名
         */
        void onMenuButtonClick(String title);
    }

    /**
     * 一覧表示する項目のタイプ。
     */
    public enum ItemType {

        /** 区切り */
        Section,

        /** デバイス */
        Device,

        /** 対応機器が存在しない場合 */
        Empty,
    }

    /**
     * ListViewの各行の1項目の単位。
     */
    public static class Item {
        /** 項目のタイプ */
        public final ItemType itemType;

        /** デバイス/区切りのタイトル */
        public final String title;

        /** デバイスのサブタイトル(省略可) */
        public final String subtitle;

        /** デバイスの説明(省略可) */
        public final String detail;

        /** デバイスの対応状態 */
        public final SupportState supportState;

        /**
         * コンストラクタ。
         */
        private Item() {
            // An empty row has the fixed title "Empty". Subtitle, detail and supportState stay null.
            this.itemType = ItemType.Empty;
            this.title = "Empty";
            this.subtitle = null;
            this.detail = null;
            this.supportState = null;
        }

        /**
         * コンストラクタ。
         *
         * @param title
         *            区切りのタイトル (必須)
         */
        private Item(final String title) {
            // A section row carries only a title. Subtitle, detail and supportState stay null.
            this.itemType = ItemType.Section;
            this.title = title;
            this.subtitle = null;
            this.detail = null;
            this.supportState = null;
        }

        /**
         * コンストラクタ。
         *
         * @param title
         *            デバイスのタイトル (必須)
         * @param subtitle
         *            デバイスのサブタイトル (省略可)
         * @param detail
         *            デバイスの説明 (省略可)
         * @param supportState
         *            デバイスの対応状態(必須)
         */
        public Item(final String title, final String subtitle, final String detail, final SupportState supportState) {
            // Only a device row carries a SupportState. The other two constructors leave supportState
            // null.
            this.itemType = ItemType.Device;
            this.title = title;
            this.subtitle = subtitle;
            this.detail = detail;
            this.supportState = supportState;
        }

        /**
         * Two items are equal only when they have the same runtime class and all five fields
         * match.
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            // Comparing getClass() rather than using instanceof means a DeviceItem never equals a
            // plain Item built with the public constructor, even when every field is the same.
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            Item item = (Item) obj;

            // The text fields go through Objects.equals so that two null subtitles or details
            // compare equal; the enums compare by identity.
            return itemType == item.itemType &&
                    Objects.equals(title, item.title) &&
                    Objects.equals(subtitle, item.subtitle) &&
                    Objects.equals(detail, item.detail) &&
                    supportState == item.supportState;
        }

        /**
         * supportState is left out of the hash, so items that differ only in it share a hash. This
         * still agrees with equals, because equal items always hash equally.
         */
        @Override
        public int hashCode() {
            return Objects.hash(itemType, title, subtitle, detail);
        }

        @Override
        public String toString() {
            // Example: new DeviceItem("A", "B", null, s) prints as A(Device:B:null:s), with s
            // shown through its own toString.
            return title + "(" + itemType + ":" + subtitle + ":" + detail + ":" + supportState + ")";
        }
    }

    /** 対応機器が存在しない場合の項目 */
    public static class EmptyItem extends Item {
        /**
         * The subclasses add no fields; each only picks which Item constructor runs and so fixes
         * itemType.
         */
        public EmptyItem() {
            super();
        }
    }

    /** デバイスの項目 */
    public static class DeviceItem extends Item {
        public DeviceItem(final String title, final String subtitle, final String detail,
                final SupportState supportState) {
            super(title, subtitle, detail, supportState);
        }
    }

    /** 区切りの項目 */
    public static class SectionItem extends Item {
        public SectionItem(final String title) {
            super(title);
        }
    }

    /** 区切りのViewホルダー */
    private static class SectionViewHolder {

        /** 区切りのタイトル */
        TextView titleView;
    }

    /** デバイスのViewホルダー */
    private static class DeviceViewHolder {

        /** デバイス名 */
        TextView nameView;

        /** メニューボタン */
        ImageButton menuButton;
    }

    /**
     * コンストラクタ。
     *
     * @param context
     *            親となるコンテキスト
     * @param items
     *            表示するデータの一覧
     * @param listener
     *            メニューボタンのクリックイベント。 nullの場合はメニューボタンを表示しない。
     */
    public DeviceListAdapter(final Context context, final List<Item> items,
            final OnMenuButtonListener listener) {
        super(context, R.layout.list_item_device_list, items);
        // Kept as given; a null listener makes getDeviceView hide every menu button.
        this.listener = listener;
    }

    /**
     * Builds the row for an Empty item or a null entry; it takes no recycled view, inflates
     * list_item_empty each time and sets the not-found message.
     */
    private View createEmptyView(final ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        View row = inflater.inflate(R.layout.list_item_empty, parent, false);

        TextView textView = row.findViewById(R.id.message);
        textView.setText(R.string.failed_to_find_pair_devices);

        return row;
    }

    private View getSectionView(final Item item, View convertView, final ViewGroup parent) {
        SectionViewHolder holder;

        // A recycled row here came from a position of view type 0, so its tag holds a
        // SectionViewHolder and the cast holds; this rests on getItemViewType keeping sections and
        // devices apart.
        if (convertView != null) {
            holder = (SectionViewHolder) convertView.getTag();
        } else {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_item_section, parent, false);

            holder = new SectionViewHolder();
            holder.titleView = convertView.findViewById(R.id.section_title);
            convertView.setTag(holder);
        }

        holder.titleView.setText(item.title);

        return convertView;
    }

    /**
     * Only the title leaves the adapter, so the listener tells devices apart by name; with no
     * listener the click is dropped.
     */
    private void notifyMenuButtonClick(final Item item) {
        if (listener != null) {
            listener.onMenuButtonClick(item.title);
        }
    }

    private void onMenuButtonClick(final Item item, final View view) {
        notifyMenuButtonClick(item);
    }

    /**
     * Fills a device row with its title and sets up the menu button; the holder cast rests on the
     * same view-type split as getSectionView.
     */
    private View getDeviceView(final Item item, View convertView, final ViewGroup parent) {
        DeviceViewHolder holder;

        if (convertView != null) {
            holder = (DeviceViewHolder) convertView.getTag();
        } else {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.list_item_device_list, parent, false);

            // Viewをキャッシュする holderを生成
            holder = new DeviceViewHolder();
            holder.nameView = convertView.findViewById(R.id.device_name);
            holder.menuButton = convertView.findViewById(R.id.device_remove_menu);

            // rowにholderをセット
            convertView.setTag(holder);
        }

        holder.nameView.setText(item.title);

        // The click handler captures this bind's item, so it is set again on every bind; a
        // recycled row would otherwise report the title of the device it showed before.
        if (listener != null) {
            holder.menuButton.setVisibility(View.VISIBLE);
            holder.menuButton.setTag(item);
            holder.menuButton.setOnClickListener(v -> onMenuButtonClick(item, v));
        } else {
            // Clearing the handler as well as hiding the button keeps a recycled row from holding
            // a callback for an old item.
            holder.menuButton.setVisibility(View.GONE);
            holder.menuButton.setOnClickListener(null);
        }

        return convertView;
    }

    /**
     * The numbers returned here are also the cases in getView and stay below getViewTypeCount,
     * which is 3.
     */
    @Override
    public int getItemViewType(final int position) {
        Item item = getItem(position);

        // A null entry is counted as type 1 here, while getView checks for null before asking for
        // the type and draws the empty row instead.
        if (item == null) {
            return 1;
        }

        switch (item.itemType) {
            case Section:
                return 0;

            // The default label sits with Device, so any kind not listed falls through to 1.
            default:
            case Device:
                return 1;

            case Empty:
                return 2;
        }
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final Item item = getItem(position);
        // A null entry gets the not-found row.
        if (item == null) {
            Log.info(TAG, "item is null.");
            return createEmptyView(parent);
        }

        View row;

        // Dispatching on the view type rather than on itemType keeps the built row in step with
        // the type ListView used when it chose convertView.
        switch (getItemViewType(position)) {
            case 0:
                row = getSectionView(item, convertView, parent);
                break;

            case 1:
                row = getDeviceView(item, convertView, parent);
                break;

            case 2:
                row = createEmptyView(parent);
                break;

            default:
                throw new IllegalArgumentException("Unknown ItemType.");
        }

        return row;
    }

    @Override
    public int getViewTypeCount() {
        // One type each for section, device and empty rows, matching the three values
        // getItemViewType returns.
        return 3;
    }
}
