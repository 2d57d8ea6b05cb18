/*
 * Reads a JSON array of countries from a stream and hands each entry with a non-empty "id" and
 * "title" to the static Country.addCountry. Ids stay strings, and their format is not checked. A
 * body that is not an array stops the method after logging, and an entry missing a key is skipped
 * on its own.
 */
package at.evterel.baudeal.parser;

import at.evterel.baudeal.models.Country;
import at.evterel.baudeal.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonCountryParser {

    private JSONArray json = null;

    public JsonCountryParser() {
    }

    public void parse(InputStream inStream) {
        JSONObject tmp;

        StringWriter writer = new StringWriter();
        try {
            IOUtils.copy(inStream, writer);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        String theString = writer.toString();

        try {
            this.json = new JSONArray(theString);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.logE("JSON Parser", "Error parsing data " + e.toString());
            return;
        }

        for(int i = 0; i < this.json.length(); i++){
            try{
                // A non-object element throws here and is skipped by the catch below, so the loop
                // goes on with the next one.
                tmp = this.json.getJSONObject(i);

                String cId = tmp.getString("id");
                String cName = tmp.getString("title");
                boolean isOk = true;

                if(cName.length() < 1 || cId.length() < 1){
                    isOk = false;
                }


                if(isOk){
                    Country.addCountry(cId, cName);
                }
            }
            catch(JSONException e){
                e.printStackTrace();
            }
        }
    }
}
