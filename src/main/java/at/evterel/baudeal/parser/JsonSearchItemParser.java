/*
 * Reads a JSON array of saved searches from a stream and appends one SearchItem per valid element
 * to the list returned by getList. All seven keys, from id and title to the price bounds, country,
 * province and zip, must be present, or the element is skipped by the per-entry catch. The id must
 * also parse as an integer and the title must not be empty. Price strings lose their first
 * character and are converted from "1.234,56" style to a float; an empty price or one that fails
 * to parse leaves that bound unset.
 */
package at.evterel.baudeal.parser;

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

public class JsonSearchItemParser {

    private JSONArray json = null;
    /**
     * The list is never cleared, so repeated parse calls keep adding to it.
     */
    private List<SearchItem> list = new ArrayList<SearchItem>();

    public JsonSearchItemParser() {

    }


    public List<SearchItem> getList() {
        return this.list;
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
        DebugLog.log("trans", "json: " + theString);

        try {
            this.json = new JSONArray(theString);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.logE("JSON Parser", "Error parsing data " + e.toString());
            return;
        }

        for(int i = 0; i < this.json.length(); i++){
            try{
                tmp = this.json.getJSONObject(i);
                String sId = tmp.getString("id");
                String sName = tmp.getString("title");
                String sPriceFrom = tmp.getString("price_from");
                String sPriceTo = tmp.getString("price_to");
                String sCountry = tmp.getString("country");
                String sState = tmp.getString("province");
                String sCityCode = tmp.getString("zip");
                // if code is "null" dont save it, instead make it empty
                if(sCityCode.equals("null")){
                    sCityCode = "";
                }

                boolean isOk = true;
                // -1 is only a placeholder: an id that fails to parse makes isOk false, so -1 is
                // never stored.
                int id = -1;

                try{
                    id = Integer.parseInt(sId);
                } catch(NumberFormatException e){
                    isOk = false;
                }

                if(sName.length() < 1){
                    isOk = false;
                }

                if(isOk){
                    SearchItem si = new SearchItem();
                    si.setId(id);
                    si.setTitle(sName);

                    // remove currency and parse to float
                    if(sPriceFrom.length() > 0){
                        // The first character is dropped as the currency: "€1.500" becomes
                        // "1.500", then "1500", and the price from is 1500.0.
                        sPriceFrom = sPriceFrom.substring(1);
                        sPriceFrom = sPriceFrom.replaceAll("\\.", "");
                        sPriceFrom = sPriceFrom.replaceAll(",", ".");

                        try{
                            si.setPriceFrom(Float.parseFloat(sPriceFrom));
                            DebugLog.log("update", "price: " + si.getPriceFrom());
                        } catch(NumberFormatException e){}
                    }

                    // remove currency and parse to float
                    if(sPriceTo.length() > 0){
                        // This uses the same conversion as the price from, so "€2.000,50" gives
                        // 2000.5.
                        sPriceTo = sPriceTo.substring(1);
                        sPriceTo = sPriceTo.replaceAll("\\.", "");
                        sPriceTo = sPriceTo.replaceAll(",", ".");

                        try{
                            si.setPriceTo(Float.parseFloat(sPriceTo));
                        } catch(NumberFormatException e){

                        }
                    }

                    // Country and region are stored as the raw strings; only the zip was changed
                    // above.
                    si.setCityCode(sCityCode);
                    si.setRegion(sState);
                    si.setCountryCode(sCountry);

                    this.list.add(si);
                    DebugLog.log("trans", "search item: " + si);
                }

            }
            catch(JSONException e){
                e.printStackTrace();
            }
        }
    }
}
