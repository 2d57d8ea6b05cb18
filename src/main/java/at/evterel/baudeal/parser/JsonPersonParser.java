/*
 * Builds one Person from the first object of a JSON array read from a stream. Every field is read
 * in its own try block, so a missing or unreadable key leaves that setter uncalled instead of
 * failing the whole parse. The "type" value decides which extra fields are read: the
 * address-visibility flag for private profiles, or company name, description and VAT number
 * otherwise. null comes back when the body is not an array or the array has no first object.
 */
package at.evterel.baudeal.parser;

import at.evterel.baudeal.models.Person;
import at.evterel.baudeal.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonPersonParser {

    private JSONArray json = null;

    public JsonPersonParser() {

    }


    public Person parse(InputStream inStream) {
        JSONObject tmp;

        Person p;

        StringWriter writer = new StringWriter();
        try {
            IOUtils.copy(inStream, writer);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        String theString = writer.toString();

        DebugLog.log("crash2", "person: " + theString);
        try {
            this.json = new JSONArray(theString);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.logE("JSON Parser", "Error parsing data " + e.toString());
            return null;
        }


        try{

            p = new Person();

            // An empty array throws JSONException here, and the catch below then sets p to null.
            tmp = this.json.getJSONObject(0);


            // Only the exact text "private" marks a private profile; any other type, such as
            // "company", gives false.
            try{p.setPrivateProfile(tmp.getString("type").equals("private"));} catch(Exception e){}
            try{p.setTel(tmp.getString("phone"));} catch(Exception e){}
            try{p.setMobileTel(tmp.getString("cell"));} catch(Exception e){}
            try{p.setFax(tmp.getString("fax"));}catch(Exception e){} 
            try{p.setHomepage(tmp.getString("homepage"));}catch(Exception e){} 
            try{p.setSalutation(tmp.getString("salutation"));}catch(Exception e){} 
            try{p.setFirstname(tmp.getString("firstname"));}catch(Exception e){} 
            try{p.setLastname(tmp.getString("lastname"));}catch(Exception e){} 
            try{p.setStreet(tmp.getString("street"));}catch(Exception e){} 
            // The "zip" value is stored through setCityId.
            try{p.setCityId(tmp.getString("zip"));}catch(Exception e){} 
            try{p.setCity(tmp.getString("city"));}catch(Exception e){} 
            try{p.setCountry(tmp.getString("country"));}catch(Exception e){} 
            try{p.setTitle(tmp.getString("titel"));}catch(Exception e){} 
            try{p.setMail(tmp.getString("email"));}catch(Exception e){} 

            // If "type" was missing, this branch follows whatever isPrivateProfile reports without
            // setPrivateProfile having been called.
            if(p.isPrivateProfile()){
                // Only "1" turns address display on; "0" or any other text turns it off.
                try{p.setShowAddress(tmp.getString("show_address_on_angebot").equals("1"));}catch(Exception e){} 
            }
            else{
                try{p.setCompanyName(tmp.getString("company_name"));}catch(Exception e){} 
                try{p.setCompanyDescripton(tmp.getString("company_description"));}catch(Exception e){} 
                try{p.setVat(tmp.getString("vat_nr"));}catch(Exception e){} 
            }

        } catch(JSONException e){
            e.printStackTrace();
            p = null;
        }
        return p;
    }
}
