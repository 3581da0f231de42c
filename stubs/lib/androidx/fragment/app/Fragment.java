// Stand-in for AndroidX fragment (androidx.fragment:fragment, not available here): only the
// members the app calls or overrides. The platform's own FragmentManager runs the lifecycle: each
// Fragment is represented in it by a platform fragment (Host) that forwards its callbacks here.
// Fragment cannot extend android.app.Fragment itself, because that class makes getActivity() and
// getFragmentManager() final with platform return types, while the app needs FragmentActivity and
// androidx FragmentManager from them.
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;

public class Fragment {

    private static final String KEY_CLASS = "androidx.fragment.app.Fragment.class";
    private static final String KEY_ARGUMENTS = "androidx.fragment.app.Fragment.arguments";

    private Bundle arguments;
    private Host host;
    /** The state the platform handed to onCreate; non-null after the activity was re-created. */
    Bundle savedState;

    /**
     * There is no check here, while AndroidX throws IllegalStateException when the fragment is
     * added and its state is already saved.
     */
    public void setArguments(Bundle args) {
        arguments = args;
        if (host != null) {
            host.getArguments().putBundle(KEY_ARGUMENTS, args);
        }
    }

    public final Bundle getArguments() {
        return arguments;
    }

    /** Null while the fragment is not attached. */
    public final FragmentActivity getActivity() {
        return host == null ? null : (FragmentActivity) host.getActivity();
    }

    public Context getContext() {
        return host == null ? null : host.getContext();
    }

    public final String getTag() {
        return host == null ? null : host.getTag();
    }

    public final boolean isAdded() {
        return host != null && host.isAdded();
    }

    public final boolean isDetached() {
        return host != null && host.isDetached();
    }

    /** Null while the fragment is not associated with a manager. */
    public final FragmentManager getFragmentManager() {
        android.app.FragmentManager manager = host == null ? null : host.getFragmentManager();
        // Each call wraps the platform manager anew, so two results are never the same object,
        // while AndroidX returns one manager.
        return manager == null ? null : new FragmentManager(manager);
    }

    public View getView() {
        return host == null ? null : host.getView();
    }

    public final String getString(int resId) {
        return attachedHost().getString(resId);
    }

    public void startActivity(Intent intent) {
        attachedHost().startActivity(intent);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    /** The platform fragment that stands for this one in the platform FragmentManager. */
    Host host() {
        if (host == null) {
            host = new Host(this);
        }
        return host;
    }

    private Host attachedHost() {
        if (host == null || host.getActivity() == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return host;
    }

    /**
     * The platform fragment behind a Fragment. Its arguments carry the Fragment's class and
     * arguments, so that when the platform re-creates it with the activity, the Fragment is
     * re-created too.
     */
    public static final class Host extends android.app.Fragment {

        private Fragment owner;

        /** Used by the platform when it re-creates fragments from saved state. */
        public Host() {
        }

        /** The platform fragment behind a Fragment; null until it was first added. */
        public static Host of(Fragment fragment) {
            return fragment.host;
        }

        Host(Fragment owner) {
            this.owner = owner;
            Bundle args = new Bundle();
            args.putString(KEY_CLASS, owner.getClass().getName());
            args.putBundle(KEY_ARGUMENTS, owner.arguments);
            setArguments(args);
        }

        Fragment owner() {
            if (owner == null) {
                Bundle args = getArguments();
                String name = args == null ? null : args.getString(KEY_CLASS);
                if (name == null) {
                    throw new IllegalStateException("Fragment host without a fragment class");
                }
                try {
                    Constructor<?> constructor =
                            Class.forName(name, true, Host.class.getClassLoader()).getDeclaredConstructor();
                    // setAccessible lets a non-public no-argument constructor re-create the
                    // fragment here, while AndroidX requires a public one and throws otherwise.
                    constructor.setAccessible(true);
                    Fragment fragment = (Fragment) constructor.newInstance();
                    fragment.host = this;
                    fragment.arguments = args.getBundle(KEY_ARGUMENTS);
                    owner = fragment;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Unable to re-create fragment " + name, e);
                }
            }
            return owner;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            owner().savedState = savedInstanceState;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return owner().onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            owner().onActivityCreated(savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            owner().onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
            owner().onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            owner().onPause();
        }

        @Override
        public void onStop() {
            super.onStop();
            owner().onStop();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            owner().onDestroyView();
        }
    }
}
