/* Part of the in-memory stand-in for Realm Java (see Realm.java): the base of stored models. */
package io.realm;

public abstract class RealmObject {
}
