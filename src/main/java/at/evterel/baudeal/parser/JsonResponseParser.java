/*
 * Turns a server reply read from a stream into a Response holding its "code" and "message". A
 * product id is added when an "id" field holds an integer. The body may be one JSON object or an
 * array whose first object is used. null comes back when the text is not valid JSON or lacks
 * either required key.
 */
package at.evterel.baudeal.parser;

import at.evterel.baudeal.models.Response;
import at.evterel.baudeal.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseParser {

    private JSONObject json = null;

    public JsonResponseParser() {

    }

    public Response parse(InputStream inStream) {
        // The field is cleared first so that a failed call does not leave the previous reply's
        // object behind.
        this.json = null;

        StringWriter writer = new StringWriter();
        try {
            IOUtils.copy(inStream, writer);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        String theString = writer.toString();

        DebugLog.log("trans", "json string: " + theString);
        // The text is trimmed so that leading whitespace does not hide a leading bracket.
        theString = theString.trim();
        try {
            // the response may be a single object or an array holding it
            if(!theString.isEmpty() && theString.charAt(0) == '[') {
                this.json = new JSONArray(theString).getJSONObject(0);
            } else{
                this.json = new JSONObject(theString);
            }
            String code = this.json.getString("code");
            String msg = this.json.getString("message");

            Response r = new Response(code, msg);

            if(this.json.has("id")){
                String id = this.json.getString("id");
                try{
                    // A non-numeric id such as "abc" is ignored, and the Response is returned
                    // without a product id.
                    r.setProductId(Integer.parseInt(id));
                } catch(NumberFormatException e){

                }
            }

            try{
                inStream.close();
            }
            catch(IOException e){}
            return r;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
