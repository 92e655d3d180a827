package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A radiopup station, listed in Android Auto under its market and its genre, and under Favorites
 * when favorite is set.
 */
public class Station extends RealmObject {

    private String stationId;
    private String name;
    private String market;
    private String genre;
    private String streamURL;
    private boolean favorite;

    public Station(String stationId, String name, String market, String genre, String streamURL, boolean favorite) {
        this.stationId = stationId;
        this.name = name;
        this.market = market;
        this.genre = genre;
        this.streamURL = streamURL;
        this.favorite = favorite;
    }

    public String getStationId() {
        return stationId;
    }

    public String getName() {
        return name;
    }

    public String getMarket() {
        return market;
    }

    public String getGenre() {
        return genre;
    }

    public String getStreamURL() {
        return streamURL;
    }

    public boolean isFavorite() {
        return favorite;
    }
}
