/*
 * Shared constants: the image proxy base URL, statistics event keys with their readable labels,
 * and ad identifiers. STAT_EVENTS is filled once in a static initializer when the class loads.
 * Callers such as CategoryActivity then look up the label with a STAT_* key.
 */
package com.brimelia.mcm;

import java.util.HashMap;

public final class Constant {	
	
	/**
	 * Base of resize requests. Callers append maxWidth, maxHeight and an encoded url parameter.
	 */
	public static final String URL_PROXY_IMG = "http://images.example/services/image/image.php";
	
	// Stats events --------------------------------------------------------------------------------
	public static final String STAT_HOME = "HOME"; 
	public static final String STAT_IDEA = "IDEA"; 
	public static final String STAT_IDEA_DETAIL = "IDEA_DETAILS";
	public static final String STAT_ADRESS = "ADRESS";
	public static final String STAT_ADRESS_DETAIL = "ADRESS_DETAILS"; 
	public static final String STAT_OBJ = "OBJ"; 
	public static final String STAT_OBJ_DETAIL = "OBJ_DETAILS"; 
	public static final String STAT_DECO = "DECO"; 
	public static final String STAT_DECO_DETAIL = "DECO_DETAILS"; 
	public static final String STAT_INFO = "INFO";
	public static final String STAT_QUIZ = "QUIZ";
	public static final String STAT_QUIZ_DETAIL = "QUIZ_DETAILS";
	/**
	 * Maps each STAT_* key to the label passed to TabView.sendStat. A key without an entry returns
	 * null from get.
	 */
	public static final HashMap<String, String> STAT_EVENTS = new HashMap<String, String>();
	static {
		// Every STAT_* constant above gets exactly one label, so lookups with these keys never
		// miss.
		STAT_EVENTS.put(STAT_HOME, "Rubrique Home");
		STAT_EVENTS.put(STAT_IDEA, "Rubrique Idea");
		STAT_EVENTS.put(STAT_IDEA_DETAIL, "Rubrique Idea Detail");
		STAT_EVENTS.put(STAT_OBJ, "Rubrique Obj");
		STAT_EVENTS.put(STAT_OBJ_DETAIL, "Rubrique Obj Detail");
		STAT_EVENTS.put(STAT_DECO, "Rubrique Deco");
		STAT_EVENTS.put(STAT_DECO_DETAIL, "Rubrique Deco Detail");
		STAT_EVENTS.put(STAT_QUIZ, "Rubrique Quiz");
		STAT_EVENTS.put(STAT_QUIZ_DETAIL, "Rubrique Quiz Detail");
		STAT_EVENTS.put(STAT_ADRESS, "Rubrique Adress");
		STAT_EVENTS.put(STAT_ADRESS_DETAIL, "Rubrique Adress Detail");
		STAT_EVENTS.put(STAT_INFO, "Rubrique Info");
	}
	// ---------------------------------------------------------------------------------------------
	
	// Define ads ids ------------------------------------------------------------------------------
	public static final String AD_HOME_ID = "445979";
	/**
	 * Holds the same value as AD_HOME_ID.
	 */
	public static final String AD_INTERSTITIEL_ID = "445979";
	public static final String AD_OTHER_ID = "445980";
	/**
	 * Site and format ids are ints, while the placement ids above are strings.
	 */
	public static final int AD_SITE_ID = 59469;
		
	public static final int AD_FORMAT = 17743;
	public static final int AD_INTERSTITIEL_FORMAT = 17744;
	// ---------------------------------------------------------------------------------------------
}
