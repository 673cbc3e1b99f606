/*
 * Keeps one shared instance, created when the class loads, whose method runs a Facebook FQL query
 * for the current user's profile-album photos. The request uses the active session and runs
 * synchronously. Its callback reads the first result row and prints the response.
 */
package net.daum.android.air.activity.friends.facebook.widget;

import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirFacebookDao {

    /*static function for singleton*/
    private static final AirFacebookDao mSingleton = createInstance();

    private static AirFacebookDao createInstance() {
        return new AirFacebookDao();
    }

    public static AirFacebookDao getInstance() {
        return mSingleton;
    }

    public ArrayList<String> getProfileImagesFromFacebook() {
        ArrayList<String> result = null;

        // With no active session nothing is requested and the method returns null rather than a
        // list.
        Session session = Session.getActiveSession();
        if (session != null) {
            result = new ArrayList<String>();

            final String fqlQuery = "select pid, src_small from photo where aid in (select aid from album where owner=me() and type=\"profile\")";
            Bundle params = new Bundle(1);
            params.putString("q", fqlQuery);

            // The query travels as the "q" parameter of a GET to the /me/fql graph path.
            Request request = new Request(session, "/me/fql", params, HttpMethod.GET, new Request.Callback() {
                public void onCompleted(Response response) {
                    // An error response carries no graph object, so there is nothing to parse.
                    if (response.getGraphObject() == null) {
                        return;
                    }
                    JSONObject jsonObject = response.getGraphObject().getInnerJSONObject();
                    try {
                        JSONArray array = jsonObject.getJSONArray("data");
                        // An empty data array makes get(0) throw JSONException, which the catch
                        // below absorbs so the response is still printed.
                        JSONObject jso = (JSONObject) array.get(0);
                        String pid = jso.getString("pid");
                    } catch (JSONException e1) {
                    }

                    System.out.println(response.toString());
                }
            });
            // executeAndWait runs the request on the calling thread and returns only after the
            // callback has completed.
            request.executeAndWait();
        }


        return result;
    }
    
    

}
