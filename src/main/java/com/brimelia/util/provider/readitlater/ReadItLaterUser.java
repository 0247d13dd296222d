/*
 * Holds one account's API key, username and password and starts login or save for it. Each call
 * builds a fresh background task around this object, and the task later delivers a
 * ReadItLaterResponse through the matching callback on the UI thread. Only username and password
 * round-trip through JSON, so a user read back has no API key until setKey is called.
 */
package com.brimelia.util.provider.readitlater;

import android.app.Activity;

import com.brimelia.util.json.JsonReader;
import com.brimelia.util.json.JsonWriter;

import java.io.IOException;

public class ReadItLaterUser {

    private String mAPIKey;
    private String mUsername;
    private String mPassword;

    /**
     * Leaves the API key null, and requests then send that null as the apikey field.
     */
    public ReadItLaterUser(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    public ReadItLaterUser(String key, String username, String password) {
        mAPIKey = key;
        mUsername = username;
        mPassword = password;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getAPIKey() {
        return mAPIKey;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setKey(String key) {
        mAPIKey = key;
    }

    /**
     * A task can run only once, so each call creates a new one; the Activity hosts the progress
     * dialog.
     */
    public void login(Activity context, String message, ILoginCallback loginCallback) {
        LoginTask loginTask = new LoginTask(this, message, context, loginCallback);
        loginTask.execute();
    }

    public void save(Activity context, String message, String title, String link, ISaveCallback saveCallback) {
        SaveTask saveTask = new SaveTask(this, message, context, title, link, saveCallback);
        saveTask.execute();
    }

    /**
     * Keys may appear in any order, and unknown ones, including any key field, are skipped. A
     * missing username or password stays an empty string.
     */
    public static ReadItLaterUser readFromJson(JsonReader reader) throws IOException {
        String username = "";
        String password = "";
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("username")) {
                username = reader.nextString();
            } else if (name.equals("password")) {
                password = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        ReadItLaterUser readItLaterUser = new ReadItLaterUser(username, password);
        return readItLaterUser;
    }

    /**
     * Writes no API key, matching readFromJson, which would skip one anyway.
     */
    public void writeToJson(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("username").value(mUsername);
        writer.name("password").value(mPassword);
        writer.endObject();
    }

    public interface ILoginCallback {
        void onLoginEnd(ReadItLaterResponse response);
    }

    public interface ISaveCallback {
        void onSaveEnd(ReadItLaterResponse response);
    }

}
