/*
 * Sends device data to a backend as JSON POST requests, each on an AsyncTask so the network call
 * runs off the caller's thread. getConfiguration packs four client fields into one '+'-joined
 * string, hands it to ConnectConfig and waits on get() for the parsed JSON reply. Each Register*
 * method starts a task whose trigger builds a JSON body with a fixed "code" and its own "action"
 * value, posts it to a shared device endpoint and discards the reply. Calls share no state: every
 * request builds its own OkHttpClient, and doInBackground reads only v[0], so the extra execute
 * arguments are never used.
 */
package idn.dewa.wlb2c.talenta88;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Connection extends AppCompatActivity {

    /**
     * client needs at least six entries: indices 2 to 5 are read and 0 and 1 are ignored. The
     * method blocks its caller until the background request finishes, and it returns null when the
     * request or the JSON parsing failed.
     */
    public JSONObject getConfiguration(String[] client) throws ExecutionException, InterruptedException {
        String  package1 = client[2],
                usid = client[3],
                paid = client[4],
                devid = client[5];

        // The fields travel as one string because doInBackground splits them back on '+', e.g.
        // "pkg","u1","p2","d3" becomes "pkg+u1+p2+d3". A field containing '+' would shift every
        // later value into the wrong key. An empty devid leaves a trailing '+', which String.split
        // drops, so t[3] would be out of range.
        String joined = package1 + "+" + usid + "+" + paid + "+" + devid;

        return new ConnectConfig().execute(joined, "1", "0").get();
    }

    private class ConnectConfig extends AsyncTask<String, String, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... v) {
            JSONObject json = null;
            // '+' is escaped because split takes a regex and a bare '+' is a quantifier.
            String[] t = v[0].split("\\+");

            // Every field is sent Base64-encoded
            String  package1 = Base64.encodeToString(t[0].getBytes(), Base64.DEFAULT),
                    usid = Base64.encodeToString(t[1].getBytes(), Base64.DEFAULT),
                    paidn = Base64.encodeToString(t[2].getBytes(), Base64.DEFAULT),
                    devn = Base64.encodeToString(t[3].getBytes(), Base64.DEFAULT);

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

            // Each put has its own try, so a failure on one key does not skip the keys after it.
            JSONObject postdata = new JSONObject();
            try {
                postdata.put("package", package1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                postdata.put("usid", usid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                postdata.put("paid", paidn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                postdata.put("devid", devn);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                postdata.put("code", "tl88");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            OkHttpClient client = new OkHttpClient();
            // The body is the JSON text of postdata. This older create(MediaType, String) overload
            // gives the same body as the create(String, MediaType) form used by the register
            // tasks.
            RequestBody body = RequestBody.create(mediaType, String.valueOf(postdata));
            // Logs the whole Base64-encoded body at debug level.
            Log.d("TAG debug postbody", String.valueOf(postdata));
            Request request = new Request.Builder()
                    .url("https://api.backend.example/external/mime-loginidngoal.php")
                    .post(body)
                    .addHeader("content-type", "application/x-www-form-urlencoded")
                    .addHeader("cache-control", "no-cache")
                    .build();

            // try-with-resources closes the response. string() reads the full body, and a non-JSON
            // body throws JSONException, which leaves json null. A non-success status is still
            // parsed if its body is JSON.
            try (Response response = client.newCall(request).execute()) {
                json = new JSONObject(response.body().string());

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        /**
         * Only calls super. The caller receives the result through get(), not here.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
        }

    }


    /**
     * Returns at once and reports no result or error back to the caller.
     */
    public void RegisterDevice(String x){
        new RegDevice().execute (x, "23", "23");
    }

    private class RegDevice extends AsyncTask<String, String, String> {
        public Exception exception;

        @Override
        public String doInBackground(String... v) {
            // Returns "success" whatever trigger did, because trigger catches its IOException and
            // reports nothing.
            trigger(v[0]);
            return "success";
        }

        @Override
        public void onPostExecute(String v) {
            super.onPostExecute(v);
        }

        private void trigger(String v)  {
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

            JSONObject postdata = new JSONObject();
            try {
                // The resulting body is deviceid plus the fixed code and the "register" action.
                postdata.put("deviceid", v);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            try {
                postdata.put("code", "tl88");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                postdata.put("action", "register");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(String.valueOf(postdata), mediaType);
            Request request = new Request.Builder()
                    .url("https://api.backend.example/external/mime_device.php")
                    .post(body)
                    .addHeader("content-type", "application/x-www-form-urlencoded")
                    .addHeader("cache-control", "no-cache")
                    .build();
            try {
                // execute() is synchronous, which is fine on the task's thread. close() releases
                // the connection, the response content is ignored and an IOException is dropped
                // without a log.
                client.newCall(request).execute().close();
            } catch (IOException e) {
            }
        }
    }


    /**
     * x must contain '&'. Without it, split returns one part and t[1] is out of range on the
     * background thread.
     */
    public void RegisterDeviceType(String x){
        new RegDevType().execute (x, "23", "23");
    }

    private class RegDevType extends AsyncTask<String, String, String> {
        public Exception exception;

        @Override
        public String doInBackground(String... v) {
            trigger(v[0]);
            return "success";
        }

        @Override
        public void onPostExecute(String v) {
            super.onPostExecute(v);
        }

        private void trigger(String v)  {
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

            // Input is "<devicetype>&<deviceid>"
            String[] t = v.split("&");

            // Only the first two parts are used, so text after a second '&' is dropped.
            String  type = t[0];

            JSONObject postdata = new JSONObject();
            try {
                postdata.put("deviceid", t[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                postdata.put("code", "tl88");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                postdata.put("devicetype", type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // The action value tells the shared endpoint which operation to perform. This task
                // and the two location tasks differ mainly in it.
                postdata.put("action", "devicetype");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(String.valueOf(postdata), mediaType);
            Request request = new Request.Builder()
                    .url("https://api.backend.example/external/mime_device.php")
                    .post(body)
                    .addHeader("content-type", "application/x-www-form-urlencoded")
                    .addHeader("cache-control", "no-cache")
                    .build();
            try {
                client.newCall(request).execute().close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Takes the same "<location>&<deviceid>" format as RegisterAPILocation and posts with action
     * "location".
     */
    public void RegisterDeviceLocation(String x){
        new RegDevLocation().execute (x, "23", "23");
    }

    private class RegDevLocation extends AsyncTask<String, String, String> {
        public Exception exception;

        @Override
        public String doInBackground(String... v) {
            trigger(v[0]);
            return "success";
        }

        @Override
        public void onPostExecute(String v) {
            super.onPostExecute(v);
        }

        /**
         * A location string that itself contains '&' would be cut at its first '&'.
         */
        private void trigger(String v)  {
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

            // Input is "<location>&<deviceid>"
            String[] t = v.split("&");

            String  loc = t[0];

            JSONObject postdata = new JSONObject();
            try {
                postdata.put("deviceid", t[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                postdata.put("code", "tl88");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                postdata.put("location", loc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                postdata.put("action", "location");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(String.valueOf(postdata), mediaType);
            Request request = new Request.Builder()
                    .url("https://api.backend.example/external/mime_device.php")
                    .post(body)
                    .addHeader("content-type", "application/x-www-form-urlencoded")
                    .addHeader("cache-control", "no-cache")
                    .build();
            try {
                client.newCall(request).execute().close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Sends the same fields as RegisterDeviceLocation and differs only in action "gapi".
     */
    public void RegisterAPILocation(String x){
        new RegGAPILocation().execute (x, "23", "23");
    }

    private class RegGAPILocation extends AsyncTask<String, String, String> {
        public Exception exception;

        @Override
        public String doInBackground(String... v) {
            trigger(v[0]);
            return "success";
        }

        @Override
        public void onPostExecute(String v) {
            super.onPostExecute(v);
        }

        private void trigger(String v)  {
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

            // Input is "<location>&<deviceid>"
            String[] t = v.split("&");

            String  loc = t[0];

            JSONObject postdata = new JSONObject();
            try {
                postdata.put("deviceid", t[1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                postdata.put("code", "tl88");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                postdata.put("location", loc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                postdata.put("action", "gapi");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(String.valueOf(postdata), mediaType);
            Request request = new Request.Builder()
                    .url("https://api.backend.example/external/mime_device.php")
                    .post(body)
                    .addHeader("content-type", "application/x-www-form-urlencoded")
                    .addHeader("cache-control", "no-cache")
                    .build();
            // The reply is ignored, so nothing confirms that the location was stored.
            try {
                client.newCall(request).execute().close();
            } catch (IOException e) {
            }
        }
    }
}
