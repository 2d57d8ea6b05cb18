package at.evterel.baudeal.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Country {
	/**
	 * countries
	 * <code, name> as String-pairs
	 */
	private static HashMap<String, String> countries = new HashMap<String, String>();
	/**
	 * Reverse map from name to code; if two codes share a name, the code added last wins.
	 */
	private static HashMap<String, String> codes = new HashMap<String, String>();
	
	/**
	 * regions
	 * <countryCode, HashMap<regionCode, regionName>
	 */
	private static HashMap<String, HashMap<String, String>> regions = new HashMap<String, HashMap<String, String>>();
	private static HashMap<String, HashMap<String, String>> regionCodes = new HashMap<String, HashMap<String, String>>();
	
	/**
	 * Adds a country +code to the internal map
	 * @param code
	 * @param name
	 */
	public static void addCountry(String code, String name){
		countries.put(code, name);
		codes.put(name, code);
	}
	
	public static String getCountry(String code){
		return countries.get(code);
	}
	
	public static String getCode(String name){
		return codes.get(name);
	}
	
	/**
	 * Returns all available countries, Austria first
	 * 
	 * @return
	 */
	public static ArrayList<String> getAllCountries(){
		ArrayList<String> list = new ArrayList<String>();
		ArrayList<String> tmp = new ArrayList<String>();
		// HashMap order is unspecified, so apart from Austria coming first, the country order is
		// arbitrary.
		Iterator<String> it = countries.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			if(countries.get(key).equals("\u00d6sterreich")){
				list.add(countries.get(key));
			} else {
				tmp.add(countries.get(key));
			}
		}
		list.addAll(tmp);
		return list;
	}
	
	/**
	 * Adds a region to the internal map of regions
	 * @param countryCode
	 * @param regionCode
	 * @param regionName
	 */
	public static void addRegion(String countryCode, String regionCode, String regionName){
		// Both maps are created together, so regionCodes has an entry for every country in
		// regions.
		if(regions.get(countryCode)==null){
			regions.put(countryCode, new HashMap<String, String>());
			regionCodes.put(countryCode, new HashMap<String, String>());
		}
		regions.get(countryCode).put(regionCode, regionName);
		regionCodes.get(countryCode).put(regionName, regionCode);
	}
	
	/**
	 * Returns the regionName for the given <regionCode,  countryCode> pair
	 * 
	 * @param countryCode
	 * @param regionCode
	 * @return
	 */
	public static String getRegionName(String countryCode, String regionCode){
		String s = "";
		try{
		// An unknown country throws here and leaves "", while an unknown region of a known country
		// returns null.
		s=regions.get(countryCode).get(regionCode);
		} catch(Exception ex){
		}
		return s;
	}
	
	/**
	 * Returns the region-code for the given <regionName,  countryCode> pair
	 * 
	 * @param countryCode
	 * @param regionName
	 * @return
	 */
	public static String getRegionCode(String countryCode, String regionName){
		String s = "";
		try{
		// Only the lookup name is trimmed; names stored with surrounding spaces will not match. A
		// null regionName or an unknown country gives "".
		s=regionCodes.get(countryCode).get(regionName.trim());
		} catch(Exception ex){
		}
		return s;
	}
	
	/**
	 * Returns all available regions for the given countryCode
	 * 
	 * @param countryCode
	 * @return
	 */
	public static ArrayList<String> getAllRegions(String countryCode){
		ArrayList<String> list = new ArrayList<String>();
		if(regions.get(countryCode)==null){
			list = new ArrayList<String>();
		} else {
			// Region order follows the HashMap and is unspecified.
			Iterator<String> it = regions.get(countryCode).keySet().iterator();
			while(it.hasNext()){
				String key = it.next();
				list.add(regions.get(countryCode).get(key));
			}			
		}
		return list;
	}
}
