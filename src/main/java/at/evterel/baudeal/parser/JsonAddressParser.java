/*
 * Reads a geocoding-style JSON reply from a stream and turns the first entry of its "results"
 * array into an Address. The whole stream is copied into a string first. Then each element of
 * "address_components" is matched by its "types" text against a fixed set of tags, and its
 * "long_name" goes into the matching Address field. A component that fails to read is skipped on
 * its own, while a missing "results" or "address_components" makes parse return null.
 */
package at.evterel.baudeal.parser;

import at.evterel.baudeal.models.Address;
import at.evterel.baudeal.models.SearchItem;
import at.evterel.baudeal.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonAddressParser {

    /**
     * Holds the first result object after parse and is reassigned on every call.
     */
    private JSONObject json = null;
    private List<SearchItem> list = new ArrayList<SearchItem>();

    public JsonAddressParser() {

    }


    public List<SearchItem> getList() {
        return this.list;
    }

    public Address parse(InputStream inStream) {
        JSONObject tmp;

        Address address = new Address();

        StringWriter writer = new StringWriter();
        try {
            // If copying fails, the error is only printed and parsing goes on with whatever text
            // was copied so far.
            IOUtils.copy(inStream, writer);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        String theString = writer.toString();

        try {
            this.json = new JSONObject(theString);
            // Only index 0 is used, so an empty "results" array throws JSONException and parse
            // returns null.
            this.json= this.json.getJSONArray("results").getJSONObject(0);
            JSONArray array = this.json.getJSONArray("address_components");
            for(int i = 0; i < array.length(); i++){
                try{
                    tmp = array.getJSONObject(i);
                    String types = tmp.getString("types");

                    // The checks run in this order and each match ends with continue, so a
                    // component whose types hold several tags fills only the first field that
                    // matches.
                    if(types.contains("street_number")){
                        String tmpStr = tmp.getString("long_name").trim();
                        String streetNum = "";

                        // take only numbers from the street number, remove slash AND/OR text
                        for(int k = 0; k < tmpStr.length(); k++){
                            char c = tmpStr.charAt(k);
                            if(c >= '0' && c <= '9'){
                                streetNum+= c;
                            }
                            else{
                                // Reading stops at the first non-digit, so "12/3a" gives "12" and
                                // "a12" gives an empty street number.
                                break;
                            }
                        }

                        address.setStreetNumber(streetNum);
                        continue;
                    }

                    if(types.contains("route")){
                        address.setStreet(tmp.getString("long_name"));
                        continue;
                    }

                    if(types.contains("administrative_area_level_1")){
                        address.setRegion(tmp.getString("long_name"));
                        continue;
                    }

                    if(types.contains("locality")){
                        address.setCity(tmp.getString("long_name"));
                        continue;
                    }

                    if(types.contains("country")){
                        address.setCountry(tmp.getString("long_name"));
                        continue;
                    }

                    if(types.contains("postal_code")){
                        address.setZip(tmp.getString("long_name"));
                        continue;
                    }

                }
                catch(JSONException e){
                    // A bad component, for example one without "long_name", is skipped and the
                    // rest are still read.
                    e.printStackTrace();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.logE("JSON Parser", "Error parsing data " + e.toString());
            return null;
        }

        DebugLog.log("location", address.toString());
        return address;
    }
}
