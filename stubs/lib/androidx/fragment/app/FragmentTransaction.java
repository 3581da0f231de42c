// Stand-in for AndroidX fragment (androidx.fragment:fragment, not available here): wraps a platform
// android.app.FragmentTransaction, handing it the platform fragment behind each androidx Fragment.
package androidx.fragment.app;

public class FragmentTransaction {

    private final android.app.FragmentTransaction platform;

    FragmentTransaction(android.app.FragmentTransaction platform) {
        this.platform = platform;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        platform.replace(containerViewId, fragment.host(), tag);
        return this;
    }

    /**
     * add, remove and commitAllowingStateLoss are package-private in this stub, unlike AndroidX,
     * where they are public.
     */
    FragmentTransaction add(Fragment fragment, String tag) {
        platform.add(fragment.host(), tag);
        return this;
    }

    FragmentTransaction remove(Fragment fragment) {
        platform.remove(fragment.host());
        return this;
    }

    /** Runs on the main thread soon after; throws once the activity has saved its state. */
    public int commit() {
        return platform.commit();
    }

    int commitAllowingStateLoss() {
        return platform.commitAllowingStateLoss();
    }
}
