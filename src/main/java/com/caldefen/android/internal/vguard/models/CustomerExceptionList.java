/*
 * Parses JSON text that must hold a "whitelist" and a "blacklist" array into a JSONObject subclass
 * that also keeps both arrays as string lists. Only create returns a parsed, filled instance; the
 * public no-argument constructor leaves both lists null until the setters are called.
 */
package com.caldefen.android.internal.vguard.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * holder for customer exception list parameters
 */
public class CustomerExceptionList extends JSONObject {
	private List<String> whitelist;
	private List<String> blacklist;
	public List<String> getWhitelist() {
		return whitelist;
	}
	public void setWhitelist(List<String> whitelist) {
		this.whitelist = whitelist;
	}
	public List<String> getBlacklist() {
		return blacklist;
	}
	public void setBlacklist(List<String> blacklist) {
		this.blacklist = blacklist;
	}
	@Override
	public String toString() {
		return "CustomerExceptionList{" +
				"whitelist=" + whitelist +
				", blacklist=" + blacklist +
				'}';
	}

	public CustomerExceptionList(){

	}


	/**
	 * Private, so parsing goes through create, which fills the lists from the parsed object before
	 * returning it.
	 */
	private CustomerExceptionList(String j) throws JSONException {
		super(j);
    }
    
    /**
     * parses the json and fills the white and black lists.
     *
     * @param name json content
     * @throws JSONException json exception
     */
	public static CustomerExceptionList create(String name) throws JSONException {
    	CustomerExceptionList p =
				new CustomerExceptionList(name);

		// getJSONArray throws JSONException when either key is missing or is not an array, so both
		// lists are required; an empty array yields an empty list.
		JSONArray whiteListArray = p.getJSONArray("whitelist");
		JSONArray blackListArray = p.getJSONArray("blacklist");
		
		List<String> whitelist = new ArrayList<String>();
		List<String> blacklist = new ArrayList<String>();
		
    	for(int i=0,count=whiteListArray.length();i<count;i++){
    		// Each element is turned into text with toString, so the number 5 becomes "5" and a
    		// nested object becomes its JSON text.
    		whitelist.add(whiteListArray.get(i).toString());
    	}
    	
    	for(int i=0,count=blackListArray.length();i<count;i++){
    		blacklist.add(blackListArray.get(i).toString());
    	}

		p.setWhitelist(whitelist);
		p.setBlacklist(blacklist);
		
		return p;
    }

}
