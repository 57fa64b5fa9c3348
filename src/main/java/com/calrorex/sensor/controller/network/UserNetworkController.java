/*
 * Turns account actions into REST calls through RestClient and reports each outcome to one of two
 * listener fields. Every public method builds a path from the user's server id, and for device
 * links also the device's server id, passes the user's session token, and goes through the private
 * send. That helper attaches an error handler tagged with a request-type constant and an id.
 * Registration chains two requests that share one User object: account creation, then sign-in with
 * the same credentials. The success lambdas read the listener fields when the answer arrives, not
 * when the request is sent, so setting or clearing a listener in between changes who hears the
 * result.
 */
package com.calrorex.sensor.controller.network;

import com.calrorex.sensor.model.CalrorexSensor;
import com.calrorex.sensor.model.CalrorexTapButton;
import com.calrorex.sensor.model.User;

import org.json.JSONObject;

/**
 * Account requests: register and sign in, sign out, remove the account, change the password and
 * link or unlink the user's sensors and tap buttons. Answers reach the listeners on a background
 * thread; requests are sent even when no listener is set.
 */
public class UserNetworkController {

    /**
     * Request-type tags passed to onError so one listener can tell which call failed.
     */
    public static final String REGISTER_REQUEST = "REGISTER_REQUEST";
    public static final String LOGIN_REQUEST = "LOGIN_REQUEST";
    public static final String LOGOUT_REQUEST = "LOGOUT_REQUEST";
    public static final String DELETE_USER_REQUEST = "DELETE_USER_REQUEST";
    public static final String CHANGE_PASSWORD_REQUEST = "CHANGE_PASSWORD_REQUEST";
    public static final String ADD_USER_SENSOR_REQUEST = "ADD_USER_SENSOR_REQUEST";
    public static final String REMOVE_USER_SENSOR_REQUEST = "REMOVE_USER_SENSOR_REQUEST";
    public static final String ADD_USER_TAP_REQUEST = "ADD_USER_TAP_REQUEST";
    public static final String REMOVE_USER_TAP_REQUEST = "REMOVE_USER_TAP_REQUEST";

    /**
     * May be null; every success and error path checks it before calling.
     */
    private UserNetworkListener userNetworkListener;
    /**
     * Only changePassword reports success here; a failed password change still goes to
     * userNetworkListener.onError through send.
     */
    private UserPasswordListener userPasswordListener;

    /**
     * Device callbacks carry the device id. onError gets the request type, the e-mail (or the
     * device id for device requests), the server's status and its text.
     */
    public interface UserNetworkListener {
        void onUserRegistered(User user);
        void onUserLoggedIn(User user);
        void onUserLoggedOut(String email);
        void onUserDeleted(String email);
        void onUserSensorAdded(String deviceId);
        void onUserSensorDeleted(String deviceId);
        void onUserTapButtonAdded(String deviceId);
        void onUserTapButtonDeleted(String deviceId);
        void onError(String requestType, String id, int statusCode, String message);
    }

    /** Errors of a password change go to UserNetworkListener.onError. */
    public interface UserPasswordListener {
        /**
         * Receives the old and new passwords exactly as they were passed to changePassword.
         */
        void onPasswordChanged(String email, String oldPassword, String newPassword);
        void onPasswordReset(String email);
    }

    public void setUserNetworkListener(UserNetworkListener userNetworkListener) {
        this.userNetworkListener = userNetworkListener;
    }

    public void setUserPasswordListener(UserPasswordListener userPasswordListener) {
        this.userPasswordListener = userPasswordListener;
    }

    /** Creates the account, then signs it in: onUserRegistered, then onUserLoggedIn with the token. */
    public void register(final String email, final String password) {
        // The same credentials object is reused for the sign-in step, so sign-in uses exactly the
        // e-mail and password that were just registered.
        final JSONObject credentials = RestClient.json("email", email, "password", password);
        send("POST", "users", null, credentials, REGISTER_REQUEST, email, answer -> {
            final User user = new User();
            // E-mail and userId come from the server's answer, not from the typed arguments; the
            // token is still unset when onUserRegistered fires.
            user.setEmail(answer.getString("email"));
            user.setUserId(answer.getString("userId"));
            if (userNetworkListener != null) {
                userNetworkListener.onUserRegistered(user);
            }
            // Sign-in starts only after creation succeeded; if sign-in fails, the error is tagged
            // LOGIN_REQUEST even though the account now exists.
            send("POST", "sessions", null, credentials, LOGIN_REQUEST, email, session -> {
                // Fills in the same User instance that was handed to onUserRegistered, so that
                // object gains the token too.
                user.setToken(session.getString("token"));
                if (userNetworkListener != null) {
                    userNetworkListener.onUserLoggedIn(user);
                }
            });
        });
    }

    public void logout(final User user) {
        // The token tells the server which session to end; the callback reports the e-mail held in
        // the User object.
        send("DELETE", "sessions", user.getToken(), null, LOGOUT_REQUEST, user.getEmail(), answer -> {
            if (userNetworkListener != null) {
                userNetworkListener.onUserLoggedOut(user.getEmail());
            }
        });
    }

    public void deleteUser(final User user) {
        // The path uses the server's userId, while callbacks and errors identify the account by
        // e-mail.
        send("DELETE", "users/" + user.getUserId(), user.getToken(), null, DELETE_USER_REQUEST, user.getEmail(), answer -> {
            if (userNetworkListener != null) {
                userNetworkListener.onUserDeleted(user.getEmail());
            }
        });
    }

    public void changePassword(final User user, final String oldPassword, final String newPassword) {
        // Both passwords go in the body; on success they are echoed to the password listener.
        JSONObject body = RestClient.json("oldPassword", oldPassword, "newPassword", newPassword);
        send("PUT", "users/" + user.getUserId() + "/password", user.getToken(), body, CHANGE_PASSWORD_REQUEST, user.getEmail(), answer -> {
            if (userPasswordListener != null) {
                userPasswordListener.onPasswordChanged(user.getEmail(), oldPassword, newPassword);
            }
        });
    }

    public void addSensorToUser(User user, final CalrorexSensor sensor) {
        // Needs the sensor's server sensorId, which registration returns through
        // SensorNetworkController; success and errors are keyed by the device id instead.
        send("PUT", "users/" + user.getUserId() + "/sensors/" + sensor.getSensorId(), user.getToken(), null, ADD_USER_SENSOR_REQUEST, sensor.getDeviceId(), answer -> {
            if (userNetworkListener != null) {
                userNetworkListener.onUserSensorAdded(sensor.getDeviceId());
            }
        });
    }

    /**
     * Mirror of addSensorToUser with DELETE on the same path.
     */
    public void removeSensorFromUser(User user, final CalrorexSensor sensor) {
        send("DELETE", "users/" + user.getUserId() + "/sensors/" + sensor.getSensorId(), user.getToken(), null, REMOVE_USER_SENSOR_REQUEST, sensor.getDeviceId(), answer -> {
            if (userNetworkListener != null) {
                userNetworkListener.onUserSensorDeleted(sensor.getDeviceId());
            }
        });
    }

    /**
     * Uses the tap button's server tapId in the path and reports the device id back.
     */
    public void addTapButtonToUser(User user, final CalrorexTapButton tapButton) {
        send("PUT", "users/" + user.getUserId() + "/taps/" + tapButton.getTapId(), user.getToken(), null, ADD_USER_TAP_REQUEST, tapButton.getDeviceId(), answer -> {
            if (userNetworkListener != null) {
                userNetworkListener.onUserTapButtonAdded(tapButton.getDeviceId());
            }
        });
    }

    /**
     * Mirror of addTapButtonToUser with DELETE on the same path.
     */
    public void removeTapButtonFromUser(User user, final CalrorexTapButton tapButton) {
        send("DELETE", "users/" + user.getUserId() + "/taps/" + tapButton.getTapId(), user.getToken(), null, REMOVE_USER_TAP_REQUEST, tapButton.getDeviceId(), answer -> {
            if (userNetworkListener != null) {
                userNetworkListener.onUserTapButtonDeleted(tapButton.getDeviceId());
            }
        });
    }

    /**
     * Passes the success handler through unchanged and wraps failures so that onError receives
     * requestType and id along with the server's status and text.
     */
    private void send(String method, String path, String token, JSONObject body, final String requestType, final String id, RestClient.Answer answer) {
        RestClient.send(method, path, token, body, answer, (statusCode, message) -> {
            if (userNetworkListener != null) {
                userNetworkListener.onError(requestType, id, statusCode, message);
            }
        });
    }
}
