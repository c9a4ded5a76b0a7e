/*
 * Sends JSON commands to a lock-management server and passes each reply to a matching callback
 * method. Every public command starts a new background thread, builds a JSONObject, posts it
 * through the static POST with the shared bearer token, then calls its ...Callback on that same
 * worker thread, never on the caller's thread. loginCallback stores the token that every later
 * POST sends, so other commands carry an empty token until a login reply has been parsed.
 * syncLockCallback and unlockCallback turn hex strings from the reply into Packet objects queued
 * on the Device, then ask its service to write them. The data array collects strings from
 * addDataToArray, is uploaded by sendData and is replaced with an empty array once the server
 * answers success.
 */
package com.wa.amalgam.nokeClient;

import android.util.Log;

import com.wa.amalgam.nokeSDK.Device;
import com.wa.amalgam.nokeSDK.Packet;
import com.wa.amalgam.nokeSDK.nokedefines;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class nokeClient {

    private final static String TAG = nokeClient.class.getSimpleName();

    /**
     * Pending upload entries: addDataToArray appends, sendData sends the whole array, and
     * sendDataCallback replaces it with a new empty array only when the reply's result is
     * "success".
     */
    private JSONArray data = new JSONArray();

    /**
     * Static, so one token is shared by every nokeClient instance and every thread; it stays empty
     * until loginCallback reads a "token" field, and an empty token still produces an
     * Authorization header of "Bearer " with nothing after it.
     */
    private static String mToken = "";

    /**
     * JSONArray.put keeps insertion order and accepts duplicates, so the same string added twice
     * is uploaded twice.
     */
    public void addDataToArray(String newData){
        data.put(newData);
    }

    //============================================================================\\
    //============= Url fetching logic ============================================\\


    public static String POST(String url, JSONObject jsonObjectSend) {
        // Stays empty whenever any caught exception occurs, including timeouts and HTTP error
        // statuses (getInputStream throws IOException for those), so callers receive "" on failure
        // and their JSON parsing then throws JSONException.
        String result = "";
        // This is a process-wide system property, so it turns off keep-alive for every
        // HttpURLConnection in the app, not just this request.
        System.setProperty("http.keepAlive", "false");
        final InputStream inputStream;
        try {
            URL postURL = new URL(url);
            HttpURLConnection httpcon = (HttpURLConnection) postURL.openConnection();
            SSLContext sc = SSLContext.getInstance("TLS");  //Create an instance of SSLContext
            sc.init(null, null, new SecureRandom());         //Initialize the instance
            // 5 s to wait for response data and 1.5 s to establish the connection; exceeding
            // either raises a SocketTimeoutException, an IOException, so POST returns "".
            httpcon.setReadTimeout(5000);
            httpcon.setConnectTimeout(1500);
            httpcon.setRequestMethod("POST");
            httpcon.setDoInput(true);
            httpcon.setDoOutput(true);
            httpcon.setUseCaches(false);

            httpcon.setRequestProperty("Content-Type", "application/json");
            httpcon.setRequestProperty("Connection", "close");
            httpcon.setRequestProperty("charset", "utf-8");
            // Read from the static field on every call, so a token set by loginCallback applies to
            // all requests started after it.
            httpcon.setRequestProperty("Authorization", "Bearer " + mToken);
            // The request body may hold credentials, so only the URL is logged
            Log.w(TAG, "URL: " + postURL);

            // Opening the output stream connects and commits the headers, which is why every
            // request property must be set before this line; writeBytes keeps only the low 8 bits
            // of each char of the JSON text.
            DataOutputStream wr = new DataOutputStream(httpcon.getOutputStream());
            wr.writeBytes(jsonObjectSend.toString());
            wr.flush();
            wr.close();

            // The connection is already open from getOutputStream, so connect has no further
            // effect here.
            httpcon.connect();

            //Receive the response from the server
            inputStream = httpcon.getInputStream();

            // A non-null stream is read to the end; otherwise the literal "Did not work!" is
            // returned, which is not JSON and makes any callback's parse throw.
            if (inputStream != null) {
                result = convertInputStreamToString(inputStream);
            }else {
                result = "Did not work!";
            }

        } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
            // The exception is only printed; the method still returns normally with whatever
            // result held, normally "".
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sends an empty object, so the request body is "{}" rather than no body.
     */
    public static String POST(String url) {
        return POST(url, new JSONObject());
    }

    /**
     * Reads with the platform default charset and joins the lines with no separators, so a reply
     * split over several lines reaches callers as one line, and the stream is closed once the end
     * is reached.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String result = "";
        String line = "";

        while((line = bufferedReader.readLine()) != null)
           result += line;

        inputStream.close();
        return result;
    }

    //========================Commands Start Here================================\\

    public void setQuickClick(final Device noke, final int pos, final int qccount, final String code)
    {
        Log.d(TAG, "Set Quick Click");

        // On the worker thread: posts the device MAC, quick-click position, count and code to
        // noke/locks/setqc, with lockId always 34, then hands the reply to setQuickClickCallback.
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    JSONObject jsn = new JSONObject();
                    // accumulate on a key not yet present acts like put; calling it twice with the
                    // same key would turn that value into a JSON array.
                    jsn.accumulate("lockId", 34);
                    jsn.accumulate("macAddress", noke.mac);
                    jsn.accumulate("qcPos", pos);
                    jsn.accumulate("qcCnt", qccount);
                    jsn.accumulate("codeString", code);

                    final String url = nokeClientDefines.MAIN_URL + "noke/locks/setqc";

                    String response = POST(url, jsn);
                    setQuickClickCallback(response, noke, pos, qccount, code);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();


    }

    public void setQuickClickCallback(String response, Device noke, int pos, int qccount, String code)
    {
        // Only logs the reply; it runs on the worker thread from setQuickClick, so any UI work
        // added here must be posted to the main thread.
        Log.w(TAG, "SET QUICK CLICK RESULT: " + response);

    }

    public void syncLock(final Device noke)
    {
        Log.d(TAG, "Sync");

        // Sends the device's Status bytes as a hex string under "session" to noke/locks/sync, with
        // lockId always 34, and passes the reply to syncLockCallback.
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    JSONObject jsn = new JSONObject();
                    jsn.accumulate("lockId", 34);
                    jsn.accumulate("session", nokedefines.bytesToHex(noke.Status));

                    final String url = nokeClientDefines.MAIN_URL + "noke/locks/sync";

                    String response = POST(url, jsn);
                    syncLockCallback(response, noke);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();

    }

    public void syncLockCallback(String response, Device noke) {
        // Runs on the worker thread from syncLock. Expects a reply object with a "Commands" array
        // of hex strings, e.g. {"Commands":["0a1b","ffee"]} queues two Packets in that order and
        // then makes one write call. A reply of "" or one without that key throws JSONException,
        // which is caught, so nothing is queued or written.
        Log.w(TAG, "Sync callback result: " + response);

        //Parse Response
        ArrayList<String> commandArray = new ArrayList<>();
        try {
            JSONObject jobj = new JSONObject(response);
            // Sync replies use the key "Commands", while unlock replies use "cmds".
            JSONArray jCommandArray = jobj.getJSONArray("Commands");
            for(int i=0;i<jCommandArray.length();i++){
                commandArray.add(jCommandArray.getString(i));
            }

            //-----------------------------------
            //Create array of one time use packets
            //-----------------------------------
            for(int i=0; i<commandArray.size(); i++){
                Packet cmd = new Packet();
                cmd.Data = nokedefines.hexToBytes(commandArray.get(i));
                // Appended after any packets already queued on the device; this list is never
                // cleared here.
                noke.TxToLockPackets.add(cmd);
            }

            // Reached even when the array was empty, so the write is asked for with no new packets
            // queued.
            noke.mService.writeRXCharacteristic(noke);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void unlock(final String status, final Device noke){
        Log.d(TAG, "Unlock");
        // Posts the caller's session string to "unlock" directly under MAIN_URL, without the noke/
        // prefix, and passes the reply to unlockCallback.
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    JSONObject jsn = new JSONObject();
                    jsn.accumulate("session", status);

                    final String url = nokeClientDefines.MAIN_URL + "unlock";
                    Log.d("CLIENT", "UNLOCK URL IS: " + url);
                    String response = POST(url, jsn);
                    unlockCallback(response, noke);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    public ArrayList<String> unlockCallback(String response, Device noke){
        // Same parsing and queueing as syncLockCallback but reads the "cmds" key. The returned
        // list holds the strings parsed before any exception, so a reply that cannot be parsed
        // yields an empty list.
        Log.w(TAG, "Unlock callback result: " + response);

        //Parse Response
        ArrayList<String> commandArray = new ArrayList<>();
        try {
            JSONObject jobj = new JSONObject(response);
            JSONArray jCommandArray = jobj.getJSONArray("cmds");
            for(int i=0;i<jCommandArray.length();i++){
                commandArray.add(jCommandArray.getString(i));
            }

            //-----------------------------------
            //Create array of one time use packets
            //-----------------------------------
            for(int i=0; i<commandArray.size(); i++){
                Packet cmd = new Packet();
                cmd.Data = nokedefines.hexToBytes(commandArray.get(i));
                noke.TxToLockPackets.add(cmd);
            }

            noke.mService.writeRXCharacteristic(noke);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return commandArray;
    }

    public void sendData(final String status, final Device noke){
        // Logs the count at call time, but the worker reads the data field when it builds the
        // body, so entries added in between are also sent.
        Log.wtf(TAG, "Data Count: " + data.length());
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    JSONObject jsn = new JSONObject();
                    jsn.accumulate("session", status);
                    // accumulate stores the JSONArray itself, so the body nests the full list
                    // under "data".
                    jsn.accumulate("data", data);

                    final String url = nokeClientDefines.MAIN_URL + "noke/locks/upload";
                    Log.d("CLIENT", "DATA URL IS: " + url);
                    String response = POST(url, jsn);
                    sendDataCallback(response, noke);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();

    }
    public void sendDataCallback(String response, Device noke){
        // Runs on the worker thread from sendData. Any result other than "success", a missing
        // "result" key, or an unparseable reply leaves data untouched, so the same entries are
        // sent again by the next sendData.
        Log.w(TAG, "Send data callback result: " + response);

        //Clear array on success
        try {
            JSONObject jobj = new JSONObject(response);
            if(jobj.getString("result").equals("success")){
                this.data = new JSONArray();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void login(final String companyDomain, final String userName, final String password) {
        Log.d(TAG, "Start login");

        //Call LoginCallback method when logic completes in background
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    JSONObject jsn = new JSONObject();
                    jsn.accumulate("companyDomain", companyDomain);
                    jsn.accumulate("userName", userName);
                    jsn.accumulate("password", password);

                    final String url = nokeClientDefines.MAIN_URL + nokeClientDefines.COMPANY_PLACEHOLDER + nokeClientDefines.SECTION_USER + nokeClientDefines.COMMAND_LOGIN;
                    Log.d(TAG, "URL: " + url);
                    String response = POST(url, jsn);
                    loginCallback(response);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }
    public void loginCallback(String response) {
        // The response carries the token, so it is not logged
        Log.w(TAG, "Login callback result received");

        // On a reply like {"token":"abc"}, later requests send "Bearer abc"; when "token" is
        // missing or the reply is "" the exception skips the assignment and the previous token is
        // kept.
        try {
            JSONObject jobj = new JSONObject(response);
            //Get the token
            mToken = jobj.getString("token");
            Log.d(TAG, "Login token is " + (mToken.isEmpty() ? "not set" : "set"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addNewUser(final String description, final String email, final String firstName, final String lastName, final String userName, final String timeZone, final String password) {
        Log.d(TAG, "Start addNewUser");

        // Posts the new user's fields to noke/user/newuser/ with profilePic always "no picture";
        // only JSONException is caught here, so any other exception on this thread goes uncaught.
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    JSONObject jsn = new JSONObject();
                    jsn.accumulate("description", description);
                    jsn.accumulate("email", email);
                    jsn.accumulate("firstName", firstName);
                    jsn.accumulate("lastName", lastName);
                    jsn.accumulate("userName", userName);
                    jsn.accumulate("profilePic", "no picture");
                    jsn.accumulate("timeZone", timeZone);
                    jsn.accumulate("password", password);

                    final String url = nokeClientDefines.MAIN_URL + nokeClientDefines.COMPANY_PLACEHOLDER + nokeClientDefines.SECTION_USER + nokeClientDefines.COMMAND_NEWUSER;

                    String response = POST(url, jsn);
                    addNewUserCallback(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    public void addNewUserCallback(String response) {
        // Like the other callbacks that only log, this runs on the worker thread and does not
        // parse the reply.
        Log.w(TAG, "Add new user result: " + response);
    }

    public void getUser(final Integer userId) {
        Log.d(TAG, "Start get User");

        // Posts userId to noke/user/getuser/ and passes the reply to getUserCallback.
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    JSONObject jsn = new JSONObject();
                    jsn.accumulate("userId", userId);

                    final String url = nokeClientDefines.MAIN_URL + nokeClientDefines.COMPANY_PLACEHOLDER + nokeClientDefines.SECTION_USER + nokeClientDefines.COMMAND_GETUSER;
                    // Logs only whether a token is present, never its value.
                    Log.d(TAG, "Login token is " + (mToken.isEmpty() ? "not set" : "set"));

                    String response = POST(url, jsn);
                    getUserCallback(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }
        }).start();
    }
    public void getUserCallback(String response) {
        Log.w(TAG, "Get user callback result: " + response);
    }

    public void getLocks() {
        Log.d(TAG, "Start get Locks");

        // No try block is needed because nothing here calls accumulate; POST still sends "{}" to
        // noke/locks/getlocks/.
        new Thread(new Runnable(){
            @Override
            public void run(){
                JSONObject jsn = new JSONObject();

                final String url = nokeClientDefines.MAIN_URL + nokeClientDefines.COMPANY_PLACEHOLDER + nokeClientDefines.SECTION_LOCKS + nokeClientDefines.COMMAND_GETLOCKS;

                String response = POST(url, jsn);
                getLocksCallback(response);
            }
        }).start();

    }
    public void getLocksCallback(String response) {
        Log.w(TAG, "Get locks callback result: " + response);
    }

    public void removeLock(final Integer padlockId) {
        Log.d(TAG, "Start get User");

        // Posts "lockId" to noke/locks/removelock/ and passes the reply to removeLockCallback.
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    JSONObject jsn = new JSONObject();
                    jsn.accumulate("lockId", padlockId);

                    final String url = nokeClientDefines.MAIN_URL + nokeClientDefines.COMPANY_PLACEHOLDER + nokeClientDefines.SECTION_LOCKS + nokeClientDefines.COMMAND_REMOVELOCK;
                    Log.d(TAG, "Login token is " + (mToken.isEmpty() ? "not set" : "set"));

                    String response = POST(url, jsn);
                    removeLockCallback(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }
        }).start();
    }
    public void removeLockCallback(String response) {
        Log.w(TAG, "Remove lock callback result: " + response);
    }

    public void getPadlock(final Integer padlockId) {
        Log.d(TAG, "Start get User");

        // Posts the id under the key "padlockId" to noke/locks/getpadlock/.
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    JSONObject jsn = new JSONObject();
                    jsn.accumulate("padlockId", padlockId);

                    final String url = nokeClientDefines.MAIN_URL + nokeClientDefines.COMPANY_PLACEHOLDER + nokeClientDefines.SECTION_LOCKS + nokeClientDefines.COMMAND_GETPADLOCK;
                    Log.d(TAG, "Login token is " + (mToken.isEmpty() ? "not set" : "set"));

                    String response = POST(url, jsn);
                    getPadlockCallback(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }
        }).start();
    }
    public void getPadlockCallback(String response) {
        Log.w(TAG, "Get padlock callback result: " + response);
    }

    public void newPadlock(final String name, final String serial, final String mac, final Integer radioTx, final Integer timeout, final Integer lockoutCount, final Integer longPressTime) {
        Log.d(TAG, "Start get Locks");

        // Builds the body for noke/locks/newpadlock/; if an accumulate throws, the exception is
        // caught and the request is still posted with only the fields added before the failure.
        new Thread(new Runnable(){
            @Override
            public void run(){
                JSONObject jsn = new JSONObject();
                try {
                    jsn.accumulate("macAddress", mac);
                    jsn.accumulate("serial", serial);
                    jsn.accumulate("name", name);
                    jsn.accumulate("radioTx", radioTx);
                    jsn.accumulate("timeout", timeout);
                    jsn.accumulate("lockoutCount", lockoutCount);
                    jsn.accumulate("longPressTime", longPressTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final String url = nokeClientDefines.MAIN_URL + nokeClientDefines.COMPANY_PLACEHOLDER + nokeClientDefines.SECTION_LOCKS + nokeClientDefines.COMMAND_NEWPADLOCK;

                String response = POST(url, jsn);
                newPadlockCallback(response);
            }
        }).start();

    }
    public void newPadlockCallback(String response) {
        Log.w(TAG, "New padlock callback result: " + response);
    }

    public void decipher(final String data) {
        Log.d(TAG, "Start get User");

        // The parameter named data hides the data field, so this sends the caller's string, not
        // the pending upload array, to noke/locks/decipher/.
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    JSONObject jsn = new JSONObject();
                    jsn.accumulate("data", data);

                    final String url = nokeClientDefines.MAIN_URL + nokeClientDefines.COMPANY_PLACEHOLDER + nokeClientDefines.SECTION_LOCKS + nokeClientDefines.COMMAND_DECIPHER;
                    Log.d(TAG, "Login token is " + (mToken.isEmpty() ? "not set" : "set"));

                    String response = POST(url, jsn);
                    decipherCallback(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }
        }).start();
    }
    public void decipherCallback(String response) {
        Log.w(TAG, "Decipher callback result: " + response);
    }

    public void getActivity() {
        // Sends "{}" to noke/activity/getactivity/ and passes the reply to getActivityCallback.
        new Thread(new Runnable(){
            @Override
            public void run(){
                final String url = nokeClientDefines.MAIN_URL + nokeClientDefines.COMPANY_PLACEHOLDER + nokeClientDefines.SECTION_ACTIVITY + nokeClientDefines.COMMAND_GETACTIVITY;

                String response = POST(url);
                getActivityCallback(response);
            }
        }).start();
    }
    public void getActivityCallback(String response) {
        Log.w(TAG, "Get activity callback result: " + response);
    }

    public void getGroup(final Integer groupId) {
        Log.d(TAG, "Start get User");

        // Posts groupId to noke/group/getgroup/.
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    JSONObject jsn = new JSONObject();
                    jsn.accumulate("groupId", groupId);

                    final String url = nokeClientDefines.MAIN_URL + nokeClientDefines.COMPANY_PLACEHOLDER + nokeClientDefines.SECTION_GROUP + nokeClientDefines.COMMAND_GETGROUP;
                    Log.d(TAG, "Login token is " + (mToken.isEmpty() ? "not set" : "set"));

                    String response = POST(url, jsn);
                    getGroupCallback(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }
        }).start();
    }
    public void getGroupCallback(String response) {
        Log.w(TAG, "Get group callback result: " + response);
    }

    public void newGroup(final String groupName, final String groupDescription) {
        Log.d(TAG, "Start get User");

        // Posts the group name and description to noke/group/newgroup/.
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    JSONObject jsn = new JSONObject();
                    jsn.accumulate("groupName", groupName);
                    jsn.accumulate("groupDescription", groupDescription);

                    final String url = nokeClientDefines.MAIN_URL + nokeClientDefines.COMPANY_PLACEHOLDER + nokeClientDefines.SECTION_GROUP + nokeClientDefines.COMMAND_NEWGROUP;
                    Log.d(TAG, "Login token is " + (mToken.isEmpty() ? "not set" : "set"));

                    String response = POST(url, jsn);
                    newGroupCallback(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }
        }).start();
    }
    public void newGroupCallback(String response) {
        Log.w(TAG, "New group callback result: " + response);
    }

    public void getGroups() {
        // Uses the plural groups/ section, giving noke/groups/getgroups/ with an empty "{}" body.
        new Thread(new Runnable(){
            @Override
            public void run(){
                final String url = nokeClientDefines.MAIN_URL + nokeClientDefines.COMPANY_PLACEHOLDER + nokeClientDefines.SECTION_GROUPS + nokeClientDefines.COMMAND_GETGROUPS;

                String response = POST(url);
                getGroupsCallback(response);
            }
        }).start();
    }
    public void getGroupsCallback(String response) {
        Log.w(TAG, "Get groups callback result: " + response);
    }

    public void getCompany() {
        Log.d(TAG, "Start get User");

        // Posts "{}" to noke/company/getcompany/ and passes the reply to getCompanyCallback.
        new Thread(new Runnable(){
            @Override
            public void run(){
                JSONObject jsn = new JSONObject();

                final String url = nokeClientDefines.MAIN_URL + nokeClientDefines.COMPANY_PLACEHOLDER + nokeClientDefines.SECTION_COMPANY + nokeClientDefines.COMMAND_GETCOMPANY;
                Log.d(TAG, "Login token is " + (mToken.isEmpty() ? "not set" : "set"));

                String response = POST(url, jsn);
                getCompanyCallback(response);
            }
        }).start();
    }

    public void getCompanyCallback(String response) {
        Log.w(TAG, "Get company callback result: " + response);
    }

    public void getUsers() {

        // Posts "{}" to noke/user/getusers/.
        new Thread(new Runnable(){
            @Override
            public void run(){
                final String url = nokeClientDefines.MAIN_URL + nokeClientDefines.COMPANY_PLACEHOLDER + nokeClientDefines.SECTION_USER + nokeClientDefines.COMMAND_GETUSERS;

                String response = POST(url);
                getUsersCallback(response);
            }
        }).start();
    }
    public void getUsersCallback(String response) {
        Log.w(TAG, "Get users callback result: " + response);
    }

    public void getGroupPadlock(final Integer groupId, final Integer lockId) {
        Log.d(TAG, "Start get User");

        // Posts lockId and groupId under the activity section, giving
        // noke/activity/getgrouppadlock/.
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    JSONObject jsn = new JSONObject();
                    jsn.accumulate("lockId", lockId);
                    jsn.accumulate("groupId", groupId);

                    final String url = nokeClientDefines.MAIN_URL + nokeClientDefines.COMPANY_PLACEHOLDER + nokeClientDefines.SECTION_ACTIVITY + nokeClientDefines.COMMAND_GETGROUPPADLOCK;
                    Log.d(TAG, "Login token is " + (mToken.isEmpty() ? "not set" : "set"));

                    String response = POST(url, jsn);
                    getGroupPadlockCallback(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }
        }).start();
    }
    public void getGroupPadlockCallback(String response) {
        Log.w(TAG, "Get group padlock: " + response);
    }

    public void getGroupActivity(final Integer groupId) {
        Log.d(TAG, "Start get User");

        // Combines the activity section with COMMAND_GETGROUP, so this posts groupId to
        // noke/activity/getgroup/, not to the group section used by getGroup.
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    JSONObject jsn = new JSONObject();
                    jsn.accumulate("groupId", groupId);

                    final String url = nokeClientDefines.MAIN_URL + nokeClientDefines.COMPANY_PLACEHOLDER + nokeClientDefines.SECTION_ACTIVITY + nokeClientDefines.COMMAND_GETGROUP;
                    Log.d(TAG, "Login token is " + (mToken.isEmpty() ? "not set" : "set"));

                    String response = POST(url, jsn);
                    getGroupActivityCallback(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }
        }).start();
    }
    public void getGroupActivityCallback(String response) {
        Log.w(TAG, "Get group activity result: " + response);
    }

    public void getGroupUser(final Integer groupId) {
        Log.d(TAG, "Start get User");

        // Posts groupId to noke/activity/getgroupuser/.
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    JSONObject jsn = new JSONObject();
                    jsn.accumulate("groupId", groupId);

                    final String url = nokeClientDefines.MAIN_URL + nokeClientDefines.COMPANY_PLACEHOLDER + nokeClientDefines.SECTION_ACTIVITY + nokeClientDefines.COMMAND_GETGROUPUSER;
                    Log.d(TAG, "Login token is " + (mToken.isEmpty() ? "not set" : "set"));

                    String response = POST(url, jsn);
                    getGroupUserCallback(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }
        }).start();
    }
    public void getGroupUserCallback(String response) {
        Log.w(TAG, "Get group user callback result: " + response);
    }

    public void addLockToGroup(final Integer groupId, final Integer lockId) {
        Log.d(TAG, "Start get User");

        // Posts groupId and lockId to noke/group/addlock/ and passes the reply to
        // addLockToGroupCallback.
        new Thread(new Runnable(){
            @Override
            public void run(){
                try {
                    JSONObject jsn = new JSONObject();
                    jsn.accumulate("groupId", groupId);
                    jsn.accumulate("lockId", lockId);


                    final String url = nokeClientDefines.MAIN_URL + nokeClientDefines.COMPANY_PLACEHOLDER + nokeClientDefines.SECTION_GROUP + nokeClientDefines.COMMAND_ADDLOCKTOGROUP;
                    Log.d(TAG, "Login token is " + (mToken.isEmpty() ? "not set" : "set"));

                    String response = POST(url, jsn);
                    addLockToGroupCallback(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }
        }).start();
    }
    public void addLockToGroupCallback(String response) {
        Log.w(TAG, "Add lock to group callback: " + response);
    }

}
