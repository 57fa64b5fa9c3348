package com.calrorex.sensor.controller.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.calrorex.sensor.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UserNetworkControllerTest {

    /** A wrong old password is refused: onError with the request type, the e-mail, 403 and the server's text; nothing changes. */
    @Test
    public void wrongOldPasswordIsRefused() throws Exception {
        StubServer server = StubServer.start(0);
        NetworkConfig.setBaseUrl("http://127.0.0.1:" + server.getPort() + "/");
        BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{UserNetworkController.UserNetworkListener.class, UserNetworkController.UserPasswordListener.class},
                (proxy, method, args) -> {
                    Object[] call = Arrays.copyOf(new Object[]{method.getName()}, 1 + args.length);
                    System.arraycopy(args, 0, call, 1, args.length);
                    calls.add(call);
                    return null;
                });
        UserNetworkController controller = new UserNetworkController();
        controller.setUserNetworkListener((UserNetworkController.UserNetworkListener) listener);
        controller.setUserPasswordListener((UserNetworkController.UserPasswordListener) listener);

        controller.register("tester1@alpha.example", "secret1");
        assertEquals("onUserRegistered", calls.poll(20, TimeUnit.SECONDS)[0]);
        Object[] loggedIn = calls.poll(20, TimeUnit.SECONDS);
        assertEquals("onUserLoggedIn", loggedIn[0]);
        User user = (User) loggedIn[1];
        assertNotNull(user.getToken());

        controller.changePassword(user, "wrong1", "newpass1");
        assertEquals(Arrays.asList("onError", UserNetworkController.CHANGE_PASSWORD_REQUEST, "tester1@alpha.example", 403, "Wrong password"),
                Arrays.asList(calls.poll(20, TimeUnit.SECONDS)));

        controller.changePassword(user, "secret1", "newpass1");
        assertEquals(Arrays.asList("onPasswordChanged", "tester1@alpha.example", "secret1", "newpass1"),
                Arrays.asList(calls.poll(20, TimeUnit.SECONDS)));
        server.stop();
    }
}
