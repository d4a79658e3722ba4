package dk.evbefen.borgertip;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dk.evbefen.stubserver.Host;
import dk.evbefen.stubserver.StubServer;

/** Each test gets the stand-in server in its seeded state and a host that runs the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected StubServer server;
    protected Host host;

    @Before
    public void startServer() {
        server = StubServer.start();
        server.reset();
        host = new Host();
    }

    @After
    public void healServer() {
        server.setFailing(false);
    }
}
