/*
 * Realm-stored playlist whose id becomes a car folder's media id and matches its podcasts'
 * playlistId.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class PodcastPlaylist extends RealmObject {

    public String id;
    public String title;
}
