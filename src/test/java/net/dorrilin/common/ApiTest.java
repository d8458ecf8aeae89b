package net.dorrilin.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;
import testing.Main;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        SettingsManager.setString(Setting.ApiBaseUrl, server.baseUrl());
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void deprecatedComparesThisBuildWithTheServersMinimum() throws Exception {
        assertFalse(Main.offMainThread(Api::Deprecated));
        server.data().addProperty("minimumBuild", 2000004);
        assertTrue(Main.offMainThread(Api::Deprecated));
    }
}
