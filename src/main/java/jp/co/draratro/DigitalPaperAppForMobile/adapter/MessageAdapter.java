/*
 * Passes a singleton list to ArrayAdapter and answers false to both enabled checks, which keeps
 * list views from treating the row as clickable.
 */
package jp.co.draratro.DigitalPaperAppForMobile.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.Collections;

import jp.co.draratro.DigitalPaperAppForMobile.R;

/**
 * A one-row list showing a string resource, such as "no reader found". Its row can't be selected,
 * so it is never taken for an item.
 */
public class MessageAdapter extends ArrayAdapter<String> {

    public MessageAdapter(Context context, int messageId) {
        // The resource is resolved once, here, into the only list element; the row layout shows it
        // in its message view.
        super(context, R.layout.list_item_empty, R.id.message,
                Collections.singletonList(context.getString(messageId)));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
