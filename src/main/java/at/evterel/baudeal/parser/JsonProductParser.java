/*
 * Reads a JSON array of product listings from a stream and appends one Product per usable element
 * to a list that getList exposes. Each optional field is read in its own try block and keeps a
 * default when missing: empty strings, null coordinates and distance, price -1 and the euro sign
 * as currency. The price string is split into currency and number, a missing image falls back to a
 * default picture, and extra image URLs are collected. A listing is dropped when its id, category,
 * width or height does not parse as an integer, or when the element is not an object.
 */
package at.evterel.baudeal.parser;

import at.evterel.baudeal.models.Product;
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

public class JsonProductParser {

    private JSONArray json = null;
    /**
     * The list is never cleared, so each call to parse appends to the items of earlier calls.
     */
    private final List<Product> list = new ArrayList<Product>();


    public JsonProductParser() {

    }


    public List<Product> getList() {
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


        try {
            this.json = new JSONArray(theString);
        } catch (JSONException e) {
            e.printStackTrace();
            DebugLog.logE("trans", "Error parsing data " + e.toString());
            return;
        }

        for(int i = 0; i < this.json.length(); i++){
            try{
                String prodId = "";
                String prodName = "";
                String prodThumbUrl = "";
                String prodUrl = "";
                // -1 marks a price that is missing or could not be parsed.
                float prodPrice = -1.0f;
                String prodCurrency = "\u20ac";
                String prodCategory = "";
                String prodDescription = "";

                String prodZip = "";
                String prodCity = "";
                String prodLocation = "";
                String prodStreet = "";
                String prodAddressAdditional = "";
                String country = "";
                String province = "";
                String prodAuthor = "";
                String prodCreated = "";


                // These are boxed so that a missing coordinate or distance stays null rather than
                // 0.
                Double longitude = null;
                Double latitude = null;
                Double distance = null;
                List<String> moreImages = new ArrayList<String>();




                tmp = this.json.getJSONObject(i);


                try{prodId = tmp.getString("id");}catch(Exception e){}
                try{country = tmp.getString("country");}catch(Exception e){}
                try{province = tmp.getString("province");}catch(Exception e){}
                try{longitude = tmp.getDouble("longitude");}catch(Exception e){}
                try{latitude = tmp.getDouble("latitude");}catch(Exception e){}
                try{prodUrl = tmp.getString("url");}catch(Exception e){}
                try{distance = tmp.getDouble("distance");}catch(Exception e){}
                try{prodName = tmp.getString("title");}catch(Exception e){}
                try{prodAuthor = tmp.getString("author");}catch(Exception e){}
                try{prodCreated = tmp.getString("created");}catch(Exception e){}
                try{prodDescription = tmp.getString("description");}catch(Exception e){}


                // first character is the currency, the rest the price in "1.234,56" format
                try{
                    String priceStr = tmp.getString("price");
                    // The currency is set before the number is parsed, so a bad number keeps this
                    // character while the price stays -1.
                    prodCurrency = "" + priceStr.charAt(0);
                    priceStr = priceStr.substring(1);
                    priceStr = priceStr.replaceAll("\\.", "");
                    priceStr = priceStr.replaceAll(",", ".");
                    // For "€1.234,56", dropping the first character gives "1.234,56", removing
                    // dots gives "1234,56", and turning the comma into a dot gives a price of
                    // 1234.56. An empty price string throws at charAt and keeps both defaults.
                    prodPrice = Float.parseFloat(priceStr);
                } catch(Exception e){}
                try{prodCategory = tmp.getString("category");}catch(Exception e){}
                try{prodZip = tmp.getString("zip");}catch(Exception e){}
                try{prodCity = tmp.getString("city");}catch(Exception e){}
                try{prodLocation = tmp.getString("location_name");}catch(Exception e){}
                try{prodStreet = tmp.getString("street");}catch(Exception e){}
                try{prodAddressAdditional = tmp.getString("location_additional");}catch(Exception e){}
                try{prodThumbUrl = tmp.getString("thumb");}catch(Exception e){}


                // use default picture in case no image is found
                String prodImgUrl;
                String width;
                String height;
                try{
                    // Any failure in this block, such as a missing "image" or an image without
                    // width or height, switches to the fixed default image at 800 by 600.
                    tmp.getString("image");
                    JSONObject image = tmp.getJSONObject("image");
                    prodImgUrl = image.getString("url");
                    width = image.getString("width");
                    height = image.getString("height");
                } catch(Exception e){
                    prodImgUrl = "http://shop.example/sites/default/files/styles/angebote_full_view/public/default_images/Angebote_Standardbild.png";
                    width = "800";
                    height = "600";
                }

                // get all additiobal images
                try{
                // A missing array or a malformed element ends collection at that point, and URLs
                // read before the failure stay in the list.
                JSONArray moreImagesArray = tmp.getJSONArray("additional_images");
                    for(int j = 0; j < moreImagesArray.length(); j++){
                        JSONObject tmp2 = moreImagesArray.getJSONObject(j);
                        moreImages.add(tmp2.getJSONObject("image").getString("url"));
                    }
                } catch(Exception e){}



                try{
                    // prodId and prodCategory start empty, so a listing without a numeric "id" or
                    // "category" throws NumberFormatException here and is left out.
                    Product product = new Product(Integer.parseInt(prodId),
                                prodName,
                                prodPrice,
                                prodCurrency,
                                prodImgUrl,
                                Integer.parseInt(prodCategory),
                                prodDescription);
                    product.setZip(prodZip);
                    product.setCity(prodCity);
                    product.setLocationName(prodLocation);
                    product.setStreet(prodStreet);
                    // Width and height are trimmed first, so " 800 " parses; a non-numeric size
                    // drops the whole listing, because the add comes after.
                    product.setWidht(Integer.parseInt(width.trim()));
                    product.setHeight(Integer.parseInt(height.trim()));
                    product.setMoreImgUrls(moreImages);
                    product.setLongitude(longitude);
                    product.setLatitude(latitude);
                    product.setDistance(distance);
                    product.setThumbUrl(prodThumbUrl);
                    product.setProductUrl(prodUrl);
                    product.setCountry(country);
                    product.setRegion(province);
                    product.setAuthor(prodAuthor);
                    product.setCreated(prodCreated);
                    product.setAddressAdditional(prodAddressAdditional);
                    // This line is reached only when every integer parse above has succeeded.
                    this.list.add(product);
                } catch(Exception e){
                    e.printStackTrace();
                }

            }
            catch(JSONException e){
                e.printStackTrace();
            }
        }


    }
}
