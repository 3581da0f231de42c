// Stand-in for AndroidX fragment (androidx.fragment:fragment, not available here): a view of the
// platform android.app.FragmentManager that deals in androidx Fragments.
package androidx.fragment.app;

public class FragmentManager {

    private final android.app.FragmentManager platform;

    FragmentManager(android.app.FragmentManager platform) {
        this.platform = platform;
    }

    /** Null when no androidx Fragment is added under the tag. */
    public Fragment findFragmentByTag(String tag) {
        android.app.Fragment fragment = platform.findFragmentByTag(tag);
        return fragment instanceof Fragment.Host ? ((Fragment.Host) fragment).owner() : null;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(platform.beginTransaction());
    }

    /**
     * Runs committed transactions now, unless the platform manager is itself in the middle of
     * moving fragments (a fragment callback is running) or this is not its thread: it then runs
     * them itself as soon as it can.
     */
    void executePendingTransactionsIfPossible() {
        try {
            platform.executePendingTransactions();
        } catch (IllegalStateException busy) {
            // left for the platform manager, which executes pending transactions when it is done
        }
    }
}
