// Stand-in for AndroidX loader (androidx.loader:loader, not available here). Declared as an
// interface so that AsyncTaskLoader can be the platform android.content.AsyncTaskLoader (which
// does the background work) and still be a Loader; every Loader here is an android.content.Loader
// that the platform LoaderManager runs.
package androidx.loader.content;

/**
 * Loader is an interface in this stub, unlike AndroidX, where it is a class.
 */
public interface Loader<D> {

    /** Asks the current load to stop; false if there was none to stop. */
    boolean cancelLoad();
}
