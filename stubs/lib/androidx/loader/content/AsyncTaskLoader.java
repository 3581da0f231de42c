// Stand-in for AndroidX loader (androidx.loader:loader, not available here): the platform
// AsyncTaskLoader, which runs loadInBackground on a worker thread and delivers on the main thread.
package androidx.loader.content;

import android.content.Context;

public abstract class AsyncTaskLoader<D> extends android.content.AsyncTaskLoader<D> implements Loader<D> {

    public AsyncTaskLoader(Context context) {
        super(context);
    }
}
