package jp.or.tellalia.gcsporderapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gwsdstub.OrderServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private OrderServerStub server;
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        server = OrderServerStub.start();
        app = new AppRunner(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startShowsLoginWithServerNotices() {
        app.launch();
        System.out.println(app.describe());
        assertTrue(app.top() instanceof LoginActivity);
        assertTrue(app.dialogMessage().contains("注文の受付を休止"));
    }
}
