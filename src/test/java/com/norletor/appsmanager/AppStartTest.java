/*
 * Checks that a client request made before the proxy reaches the singleton is held back, then
 * answered once connect() hands over the singleton's binder.
 */
package com.norletor.appsmanager;

import static org.junit.Assert.assertEquals;

import com.norletor.commonframework.app.model.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void bootStartsBothServicesAndQueuedClientCallsReachAppsManagerOnceConnected() throws Exception {
        BoardHost host = new BoardHost();
        host.client.requestBoardAppState(new App("Calculator", "com.example.calculator"));
        BoardHost.settle();
        // Nothing reaches the client while the proxy is unconnected.
        assertEquals(List.of(), host.events.log);

        host.connect();

        // Calculator is not installed on the board, so the queued request is answered with
        // DELETED.
        assertEquals(List.of("requested com.example.calculator DELETED"), host.events.log);
    }
}
