/*
 * Stand-in for the Realm database (io.realm, not available here). Realm's sort order.
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
