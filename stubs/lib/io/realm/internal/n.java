/*
 * Stand-in for the Realm database (io.realm, not available here), under the shrunken names the
 * app reaches it by. Realm's proxy interface; only generated proxies implement it, and this stand-in makes none.
 */
package io.realm.internal;

public interface n {
    void b();
}
