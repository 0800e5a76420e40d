package org.zenveren.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zenveren.demo.AppDriver;
import org.zenveren.demo.MapPage;
import org.zenveren.demo.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPage.class)
public class OpenLayersMapActivityTest {
    @Rule
    public AppDriver app = new AppDriver();

    @Test
    public void loadsThePageAndDrawsTheOnlineMapWithItsLayers() {
        OpenLayersMapActivity map = app.login();
        WebView webView = map.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/map.html", shadowOf(webView).getLastLoadedUrl());

        MapPage.loaded(webView);
        MapPage.waitForScript("doneLoadingOnlineMap(");
        assertTrue(MapPage.scripts.get(0).startsWith("initMap(1007, "));
        assertTrue(MapPage.scripts.contains("addOSMLayer();"));
        assertTrue(MapPage.scripts.stream().anyMatch(s -> s.startsWith("addWMSLayerFiltered(810, 0, ")));
    }
}
