/*
 * Shows the About screen as a list of three rows: two open the EULA and license screens, and one
 * shows the version as text. Each row is an AboutItem whose constructor fixes its type. The
 * adapter inflates one of two layouts for that type, and the item click listener runs the row's
 * action if it has one.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.DigitalPaperAppForMobile.R;
import jp.co.draratro.DigitalPaperAppForMobile.dialog.BaseDialogActivity;

/**
 * 「アプリについて」画面の Activity
 */
public class AboutActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in initViews arrives as android.R.id.home and finishes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        // action bar
        setTitle(R.string.about_dpma);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // list view
        ListView listView = findViewById(R.id.about_app_content);

        final List<AboutItem> items = new ArrayList<>();
        items.add(new AboutItem(getString(R.string.eula), this::openEula));
        items.add(new AboutItem(getString(R.string.license_info), this::openLicense));
        // A String second argument picks the text-only constructor, so this row has no action and
        // a click on it does nothing.
        items.add(new AboutItem(getString(R.string.version), "1.1.2"));

        listView.setAdapter(new AboutItemAdapter(AboutActivity.this, items));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The position indexes the same list given to the adapter, so the clicked row and the
            // item match.
            Runnable action = items.get(position).action;
            if (action != null) {
                action.run();
            }
        });
    }

    private void openEula() {
        Intent intent = new Intent(AboutActivity.this, EulaActivity.class);
        startActivity(intent);
    }

    private void openLicense() {
        Intent intent = new Intent(AboutActivity.this, LicenseActivity.class);
        startActivity(intent);
    }

    /**
     * One list row: a Runnable makes it Clickable with no description, and a String makes it
     * Description with no action.
     */
    private static class AboutItem {
        private final String title;
        private final String description;
        private final Runnable action;
        private final ItemType type;

        // text only
        private AboutItem(String title, String description) {
            this.type = ItemType.Description;
            this.title = title;
            this.description = description;
            this.action = null;
        }

        // clickable
        private AboutItem(String title, Runnable action) {
            this.type = ItemType.Clickable;
            this.title = title;
            this.description = null;
            this.action = action;
        }

        public enum ItemType {
            Clickable,
            Description
        }

    }

    private static class DescriptionViewHolder {
        private TextView titleView;
        private TextView descriptionView;
    }

    private static class ClickableViewHolder {
        private TextView titleView;
    }

    private static class AboutItemAdapter extends ArrayAdapter<AboutItem> {

        private AboutItemAdapter(Context context, List<AboutItem> items) {
            super(context, 0, items);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, one per ItemType value, which getItemViewType returns by ordinal
            // (Clickable 0, Description 1).
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            AboutItem item = getItem(position);
            if (item == null) {
                throw new RuntimeException("Unknown position :" + position);
            }

            // ListView recycles a view only into rows of the same type, so a reused convertView
            // carries the holder class that the row's type expects.
            return item.type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AboutItem item = getItem(position);
            if (item == null) {
                throw new RuntimeException("Unknown position :" + position);
            }

            View listItemView = convertView;
            // The view is inflated and its holder created only for a new view; recycled views keep
            // the holder in their tag.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());

                if (AboutItem.ItemType.Clickable.equals(item.type)) {
                    listItemView = inflater.inflate(R.layout.list_item_about_clickable, parent, false);
                    ClickableViewHolder holder = new ClickableViewHolder();
                    holder.titleView = listItemView.findViewById(R.id.setting_title);
                    listItemView.setTag(holder);
                } else {
                    listItemView = inflater.inflate(R.layout.list_item_about_with_description, parent, false);
                    DescriptionViewHolder holder = new DescriptionViewHolder();
                    holder.titleView = listItemView.findViewById(R.id.setting_title);
                    holder.descriptionView = listItemView.findViewById(R.id.setting_description);
                    listItemView.setTag(holder);
                }
            }

            // Binds by type; the Clickable layout has no description view.
            if (AboutItem.ItemType.Clickable.equals(item.type)) {
                ClickableViewHolder holder = (ClickableViewHolder) listItemView.getTag();
                holder.titleView.setText(item.title);
            } else {
                DescriptionViewHolder holder = (DescriptionViewHolder) listItemView.getTag();
                holder.titleView.setText(item.title);
                holder.descriptionView.setText(item.description);
            }
            return listItemView;
        }
    }

}
