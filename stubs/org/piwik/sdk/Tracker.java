/*
 * Stand-in for the analytics SDK's tracker, which no registry serves: it queues each event in the
 * SDK's own packet store (PacketStoreDbHelper) and sends nothing.
 */
package org.piwik.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.piwik.sdk.dispatcher.PacketStoreDbHelper;

public class Tracker {

    private final PacketStoreDbHelper packetStore;
    private final String apiUrl;

    public Tracker(Context context, String apiUrl) {
        this.packetStore = new PacketStoreDbHelper(context);
        this.apiUrl = apiUrl;
    }

    /**
     * Queues the packet (the query of a tracking request) for later dispatch.
     */
    synchronized void track(String packet) {
        ContentValues values = new ContentValues();
        values.put("rtime", System.currentTimeMillis());
        values.put("targeturl", apiUrl);
        values.put("packet", packet);
        SQLiteDatabase database = packetStore.getWritableDatabase();
        database.insert("anpacket", null, values);
    }
}
