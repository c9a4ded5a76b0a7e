/*
 * Keeps a signed-in user's ID and display name in two text files under the app's private files
 * directory and reads them back on demand. Logout first reads the ID, then sends it to the web
 * service through OffMainThread, which runs the request on a new thread and blocks until it
 * returns. Only after the reply parses are both files deleted. Beep plays the default notification
 * sound. The UserID and UserName fields hold whatever the last read produced.
 */
package com.wa.amalgam;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

public class clsWarehouse {

    private String UserID;
    private String ClientID;
    private String UserName;
    private static final String TAG = clsWarehouse.class.getSimpleName();

    public void Logout(Context context) {
        try {
            //////// GET UserID /////
            UserID = GetUserID(context);

            String URL;
            // The base address comes from a string resource, and the request below appends the
            // action path to it.
            URL= context.getResources().getString(R.string.url_andriod_service);

            String str;
            str = OffMainThread(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // Uri.encode percent-escapes the ID, so an ID of "a b" is sent as "a%20b", and
                    // the literal LOGOUT fills the password slot.
                    URL url = new URL(URL + "/ValidateuserJson/" + Uri.encode(UserID) + "/Password/" +  "LOGOUT");
                    URLConnection connection = url.openConnection();
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    connection.getInputStream()));
                    // Only the first line of the response is read and used as the JSON text.
                    String line = in.readLine();
                    in.close();
                    return line;
                }
            });
            JSONObject jobject = new JSONObject(str);
            // If the reply is not JSON or lacks this array, the exception jumps to the catch and
            // neither file is deleted.
            jobject.getJSONArray("ValidateUserJsonResult");

            //clear the stored user ID
            File userIdFile = new File(context.getFilesDir(), "UserName.txt");
            if (userIdFile.exists()) {
                userIdFile.delete();
            }
            //clear username
            File userNameFile = new File(context.getFilesDir(), "UserNameDisp.txt");
            if (userNameFile.exists()) {
                userNameFile.delete();
            }


        } catch (Exception e) {
            Log.e(TAG, "cls fun Logout");
            e.printStackTrace();
        }
    }

    /**
     * Runs a web call on a worker thread and waits for its result, as the platform refuses network
     * I/O on the main thread. What the call throws is thrown here, so callers keep their catches.
     */
    public static <T> T OffMainThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        try {
            // The calling thread still waits here until the worker thread finishes.
            return task.get();
        } catch (ExecutionException e) {
            // Unwrapping the cause shows callers the original exception type rather than
            // ExecutionException.
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw (Error) e.getCause();
        }
    }

    public static void Beep(Context context) {
        try {
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, alert);
            r.play();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public String GetUserID(Context context) {

        try {
            File myFile = new File(context.getFilesDir(), "UserName.txt");
            StringBuilder text = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(myFile));
            String line;

            // Lines are joined with no separator and then trimmed, so a file holding "ab\ncd\n"
            // yields "abcd".
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();
            UserID = text.toString().trim();
        } catch (IOException e) {
            Log.e(TAG, "cls fun GetUserID");
            UserID = "";
            e.printStackTrace();
        }

        return UserID;
    }

    public String GetUserName(Context context) {

        try {
            File myFile = new File(context.getFilesDir(), "UserNameDisp.txt");
            StringBuilder text = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(myFile));
            String line;

            // Reads the display-name file by the same joining rule, and a missing file likewise
            // gives an empty string.
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();
            UserName = text.toString().trim();
        } catch (IOException e) {
            Log.e(TAG, "cls fun GetUserID");
            UserName = "";
            e.printStackTrace();
        }

        return UserName;
    }




}
