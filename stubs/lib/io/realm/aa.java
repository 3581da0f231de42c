/*
 * Stand-in for the Realm database (io.realm, not available here), under the shrunken names the
 * app reaches it by. Sort order: Realm's Sort.
 */
package io.realm;

public enum aa {
    ASCENDING,
    DESCENDING
}
