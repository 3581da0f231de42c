// Stand-in for AndroidX core (androidx.core:core, not available here): the share-intent builder.
package androidx.core.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public final class ShareCompat {

    private ShareCompat() {
    }

    public static class IntentBuilder {

        private final ArrayList<Uri> streams = new ArrayList<>();
        private String type;

        private IntentBuilder() {
        }

        /** The activity is only the one sharing; nothing is taken from it. */
        public static IntentBuilder from(Activity launchingActivity) {
            // The activity is ignored here, while AndroidX's builder puts the calling package and
            // activity into the intent as extras.
            return new IntentBuilder();
        }

        public IntentBuilder setType(String mimeType) {
            type = mimeType;
            return this;
        }

        public IntentBuilder addStream(Uri streamUri) {
            streams.add(streamUri);
            return this;
        }

        /**
         * ACTION_SEND with EXTRA_STREAM as the Uri for none or one stream; ACTION_SEND_MULTIPLE
         * with EXTRA_STREAM as the list of Uris for several.
         */
        public Intent getIntent() {
            Intent intent;
            if (streams.size() > 1) {
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(streams));
            } else {
                intent = new Intent(Intent.ACTION_SEND);
                if (!streams.isEmpty()) {
                    intent.putExtra(Intent.EXTRA_STREAM, streams.get(0));
                }
            }
            if (type != null) {
                intent.setType(type);
            }
            return intent;
        }
    }
}
