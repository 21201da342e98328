/*
 * Realm-stored podcast, found by podcastURL for the selected podcast and by playlistId for the
 * car's list.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class Podcast extends RealmObject {

    public String podcastId;
    public String title;
    public String podcastURL;
    public String playlistId;

    public String getPodcastURL() {
        return podcastURL;
    }
}
