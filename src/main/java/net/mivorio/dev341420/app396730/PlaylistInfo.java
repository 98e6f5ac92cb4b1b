/*
 * Keeps a set of free-form string fields describing a playlist and moves them all together by
 * reflection. fields() lists the class's own instance fields, and copyInfo, putInfo and readInfo
 * each loop over that list to copy from another instance, write to JSON or read from JSON. A
 * public String field added here is picked up by all three with no further code, and its JSON key
 * is always its field name.
 */
package net.mivorio.dev341420.app396730;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The descriptive fields of a playlist. Each PlaylistManager copies its own few of them from the
 * current Playlist to the PlaylistExpander, which passes them all on to the expanded Playlist.
 * Nothing in the app interprets them; they are kept and saved as given.
 */
abstract class PlaylistInfo {
    public String creator, author, artist, owner;
    public String image, artwork, imageUrl;
    public String annotation, description, info, link, extras;
    public String album, genre;
    public String source, sourceUrl, sourceType, dataFormat;
    public String parentId, version, flags, mode;

    /**
     * Takes only PlaylistInfo's own fields, not a subclass's, and skips static and synthetic ones
     * so just the declared strings are handled; the order is whatever reflection returns, and no
     * loop here depends on it.
     */
    private static List<Field> fields() {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : PlaylistInfo.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                fields.add(field);
            }
        }
        return fields;
    }

    void copyInfo(PlaylistInfo from) {
        try {
            for (Field field : fields()) {
                field.set(this, field.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void putInfo(JSONObject json) throws JSONException {
        try {
            for (Field field : fields()) {
                // A null field makes org.json remove the key rather than store a null value.
                json.put(field.getName(), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void readInfo(JSONObject json) {
        try {
            for (Field field : fields()) {
                field.set(this, Playlist.optString(json, field.getName()));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
