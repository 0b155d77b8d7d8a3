package com.wellenix.showhand;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.util.Scanner;

/**
 * Sends a GET to the url it is given, off the UI thread, and logs the answer, or the error when
 * nothing answers.
 */
public class TaskHttpRequest extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... urls) {
        try (Scanner answer = new Scanner(new URL(urls[0]).openStream(), "UTF-8")) {
            Log.i("blackjack", "~~~~ verify answer:" + (answer.useDelimiter("\\A").hasNext() ? answer.next() : ""));
        } catch (IOException e) {
            Log.i("blackjack", "~~~~ verify error:" + e);
        }
        return null;
    }
}
