/*
 * Holds one account's username and password and starts the two network jobs for it. Both login and
 * save build a fresh background task around this object and run it. That task later reports an
 * enum result through the matching callback interface on the UI thread. The same two fields
 * round-trip through a JSON object with the keys username and password.
 */
package com.brimelia.util.provider.instapaper;

import android.app.Activity;

import com.brimelia.util.json.JsonReader;
import com.brimelia.util.json.JsonWriter;

import java.io.IOException;

public class InstaPaperUser {

    private String mUsername;
    private String mPassword;

    public InstaPaperUser(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * A new task is built on every call because a background task can run only once; the Activity
     * hosts the progress dialog.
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
     * Keys may come in any order and unknown keys are skipped. A missing key leaves that field as
     * an empty string, so an object holding only username yields a password of "".
     */
    public static InstaPaperUser readFromJson(JsonReader reader) throws IOException {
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
        InstaPaperUser instaPaperUser = new InstaPaperUser(username, password);
        return instaPaperUser;
    }

    /**
     * Writes the same two keys that readFromJson looks for, so a written user reads back with
     * equal fields.
     */
    public void writeToJson(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("username").value(mUsername);
        writer.name("password").value(mPassword);
        writer.endObject();
    }

    public interface ILoginCallback {
        void onLoginEnd(LoginResponse response);
    }

    public interface ISaveCallback {
        void onSaveEnd(SaveResponse response);
    }

}
