/*
 * Reads a JSON array of regions from a stream and registers each one, through the static
 * Country.addRegion, under the country id given to the constructor. An entry needs a non-empty
 * "id" and "title" or it is skipped. A body that is not an array stops the method after logging.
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

public class JsonRegionParser {

    private JSONArray json = null;
    /**
     * The country id is fixed at construction, so one instance files every region it parses under
     * the same country.
     */
    private String countryId = "";

    public JsonRegionParser(String countryId) {
        this.countryId = countryId;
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
                // A missing key or a non-object element throws and skips only this entry.
                tmp = this.json.getJSONObject(i);

                String regionId = tmp.getString("id");
                String regionName = tmp.getString("title");
                boolean isOk = true;

                if(regionName.length() < 1 || regionId.length() < 1){
                    isOk = false;
                }


                if(isOk){
                    Country.addRegion(this.countryId, regionId, regionName);
                }
            }
            catch(JSONException e){
                e.printStackTrace();
            }
        }
    }
}
