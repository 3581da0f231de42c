/*
 * Inflates the touch-to-connect view and wires its search-on-network button, which replaces the
 * hosting activity with ConnectNWActivity. The host's EXTRA_NEXT_FLOW is copied onto the new
 * intent, 0 when absent, and the host finishes so Back doesn't return to it.
 */
package jp.co.draratro.DigitalPaperAppForMobile.function.connection;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import jp.co.draratro.DigitalPaperAppForMobile.R;

/**
 * ConnectActivity's content on a phone with NFC: asks the user to touch the reader with the phone.
 * A reader already on this phone's Wi-Fi can be picked from ConnectNWActivity's list instead.
 */
public class SearchDigitalPaperFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View body = inflater.inflate(R.layout.fragment_search_digital_paper, container, false);
        body.findViewById(R.id.search_on_network).setOnClickListener(this::onSearchOnNetworkClicked);
        return body;
    }

    private void onSearchOnNetworkClicked(View v) {
        FragmentActivity activity = getActivity();
        // getActivity is null once the fragment is detached; a click then does nothing.
        if (activity != null) {
            // The next screen to open after connecting goes on with the list.
            activity.startActivity(new Intent(activity, ConnectNWActivity.class)
                    .putExtra("EXTRA_NEXT_FLOW", activity.getIntent().getIntExtra("EXTRA_NEXT_FLOW", 0)));
            activity.finish();
        }
    }
}
