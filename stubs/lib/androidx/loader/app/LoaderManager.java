// Stand-in for AndroidX loader (androidx.loader:loader, not available here): a fragment's loaders
// are kept by the platform android.app.LoaderManager of the platform fragment behind it, which
// starts and stops them with the fragment.
package androidx.loader.app;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;

public class LoaderManager {

    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private final android.app.LoaderManager platform;

    private LoaderManager(android.app.LoaderManager platform) {
        this.platform = platform;
    }

    /** The fragment must have been added to a FragmentManager. */
    public static LoaderManager getInstance(Fragment fragment) {
        // Only a Fragment is accepted here, unlike AndroidX, whose getInstance takes any owner
        // that is both a LifecycleOwner and a ViewModelStoreOwner.
        Fragment.Host host = Fragment.Host.of(fragment);
        if (host == null) {
            throw new IllegalStateException("Fragment " + fragment + " was never added");
        }
        return new LoaderManager(host.getLoaderManager());
    }

    /**
     * Creates the loader with onCreateLoader unless one with this id exists; an existing loader is
     * kept, its callbacks become these, and a result it already has is delivered again.
     */
    @SuppressWarnings("unchecked")
    public <D> Loader<D> initLoader(int id, Bundle args, final LoaderCallbacks<D> callbacks) {
        // This stub adds no check of the calling thread, unlike AndroidX, whose initLoader throws
        // IllegalStateException when it is not called on the main thread.
        android.content.Loader<D> loader = platform.initLoader(id, args,
                new android.app.LoaderManager.LoaderCallbacks<D>() {
                    @Override
                    public android.content.Loader<D> onCreateLoader(int loaderId, Bundle loaderArgs) {
                        return (android.content.Loader<D>) callbacks.onCreateLoader(loaderId, loaderArgs);
                    }

                    @Override
                    public void onLoadFinished(android.content.Loader<D> finished, D data) {
                        callbacks.onLoadFinished((Loader<D>) finished, data);
                    }

                    @Override
                    public void onLoaderReset(android.content.Loader<D> reset) {
                        callbacks.onLoaderReset((Loader<D>) reset);
                    }
                });
        return (Loader<D>) loader;
    }

    /** Null when there is no loader with this id. */
    @SuppressWarnings("unchecked")
    public <D> Loader<D> getLoader(int id) {
        return (Loader<D>) platform.getLoader(id);
    }
}
