/*
 * Reads stations from the default Realm to answer Android Auto browse requests and to record the
 * stream for a chosen station. Market and genre folders share one routine that collects a field
 * into a sorted set. Station lists filter the same table, and each list is sent to the browser
 * result once it is full.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;

import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * The radiopup build's Android Auto tree: markets and genres (each value once, A-Z) are browsable
 * and their media id is the value; stations are playable under their station id.
 */
public class StationManager {

    public static void generateAndroidAutoMarketItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, List<MediaBrowserCompat.MediaItem> items) {
        generateAndroidAutoFolderItems(result, items, Station::getMarket);
    }

    public static void generateAndroidAutoGenreItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, List<MediaBrowserCompat.MediaItem> items) {
        generateAndroidAutoFolderItems(result, items, Station::getGenre);
    }

    private static void generateAndroidAutoFolderItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, List<MediaBrowserCompat.MediaItem> items, Function<Station, String> folder) {
        Realm realm = Realm.getDefaultInstance();
        TreeSet<String> names = new TreeSet<>();
        // A TreeSet compares with String.compareTo, so duplicates collapse and the order is
        // case-sensitive; stations in Bangor, Portland and Bangor give folders Bangor, Portland. A
        // null market or genre cannot be added to the set.
        for (Station station : realm.where(Station.class).findAll())
            names.add(folder.apply(station));
        realm.close();

        for (String name : names)
            items.add(Utility.createMediaItem(name, name, null, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        result.sendResult(items);
    }

    // parentMediaId is FAVORITES_MEDIA_ID, a market or a genre.
    public static void generateAndroidAutoStationItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, String parentMediaId, List<MediaBrowserCompat.MediaItem> items, Context context) {
        // Unlike the folder lists, this method closes the Realm its caller passes in, after the
        // loop, so the caller must not use it afterwards.
        boolean favorites = parentMediaId.equals(AndroidAutoService.FAVORITES_MEDIA_ID);

        for (Station station : realm.where(Station.class).findAll()) {
            // With favorites, only the flag counts. Otherwise a station matches when either its
            // market or its genre equals the id, so a name used as both puts a station in one
            // list.
            if (favorites ? station.isFavorite() : parentMediaId.equals(station.getMarket()) || parentMediaId.equals(station.getGenre()))
                items.add(Utility.createMediaItem(station.getStationId(), station.getName(), null, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }

        realm.close();
        result.sendResult(items);
    }

    // StreamService plays the saved URL; an unknown id saves nothing.
    public static void saveStreamUrl(String mediaId) {
        Realm realm = Realm.getDefaultInstance();
        Station station = realm.where(Station.class).equalTo("stationId", mediaId).findFirst();

        if (station != null)
            BrandedApplication.getContext().setStreamURL(station.getStreamURL());

        // The close comes after the URL string has been copied out, because a Realm object cannot
        // be read once its Realm is closed.
        realm.close();
    }
}
