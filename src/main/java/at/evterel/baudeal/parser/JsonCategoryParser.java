/*
 * Reads a JSON array of categories from a stream and registers each valid entry through the static
 * Category.addCategory, returning nothing. An entry needs an integer "category_id" and a non-empty
 * "title", or it is skipped. An entry missing either key is dropped by the per-entry catch, and
 * the loop goes on.
 */
package at.evterel.baudeal.parser;

import at.evterel.baudeal.models.Category;
import at.evterel.baudeal.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonCategoryParser {

    private JSONArray json = null;

    public JsonCategoryParser() {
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
            // If the text is not a JSON array, the method logs and returns before registering any
            // category.
            this.json = new JSONArray(theString);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.logE("JSON Parser", "Error parsing data " + e.toString());
            return;
        }


        for(int i = 0; i < this.json.length(); i++){
            try{
                tmp = this.json.getJSONObject(i);

                String catId = tmp.getString("category_id");
                String catName = tmp.getString("title");
                boolean isOk = true;
                try{
                    // The id is parsed here only as a test: "12" passes, while "12a" or "" sets
                    // isOk to false.
                    Integer.parseInt(catId);
                } catch(NumberFormatException e){
                    isOk = false;
                }

                if(catName.length() < 1){
                    isOk = false;
                }

                if(isOk){
                    Category.addCategory(Integer.parseInt(catId), catName);
                }


            }
            catch(JSONException e){
                e.printStackTrace();
            }
        }
    }
}
