/* Part of the in-memory stand-in for Realm Java (see Realm.java). */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
