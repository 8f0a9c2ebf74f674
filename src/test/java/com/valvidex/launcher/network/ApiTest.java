/*
 * Builds the real Api Retrofit interface with Gson against the local backend server and checks
 * that the links object and the story list decode field by field. pointConfig sets Config.API_LINK
 * to the server before it is read as the base URL, and try-with-resources stops the server
 * afterwards.
 */
package com.valvidex.launcher.network;

import static org.junit.Assert.assertEquals;

import com.valvidex.Config;
import com.valvidex.stubs.BackendStandIn;

import org.junit.Test;

import java.util.List;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiTest {

    @Test
    public void linksAndStoriesAreReadFromTheBackend() throws Exception {
        try (BackendStandIn backend = BackendStandIn.start().pointConfig()) {
            Api api = new Retrofit.Builder()
                    .baseUrl(Config.API_LINK)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(Api.class);

            // execute() runs each call synchronously on the test thread, and body() returns the
            // decoded JSON.
            Links links = api.getLinks().execute().body();
            assertEquals("https://project-site.example/donate", links.getDonate());
            assertEquals("https://project-site.example/telegram", links.getTelegram());
            assertEquals("https://project-site.example", links.getWebsite());
            assertEquals("https://vk.ru/example_community", links.getVk());

            List<Story> stories = api.getStories().execute().body();
            assertEquals(2, stories.size());
            Story second = stories.get(1);
            assertEquals("Обновление", second.getTitle());
            assertEquals("Новые машины и магазин 24/7.", second.getText());
            // A story without an image decodes to an empty string, not null.
            assertEquals("", second.getImage());
            assertEquals("https://project-site.example/news/2", second.getLink());
        }
    }
}
