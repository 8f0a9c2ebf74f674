/*
 * Retrofit endpoint declarations, each returning a Call that fetches one JSON file and parses it
 * into links, news stories or servers.
 */
package com.valvidex.launcher.network;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;

public interface Api {
    @GET("/glory/api.json")
    Call<Links> getLinks();

    @GET("/glory/news.json")
    Call<ArrayList<Story>> getStories();

    @GET("/glory/servers.json")
    Call<ArrayList<Server>> getServers();
}
