package com.misalia.messe.parser;

import android.text.TextUtils;
import android.util.JsonReader;

import com.google.gson.GsonBuilder;
import com.misalia.connection.AsyncDataLoader;
import com.misalia.connection.CacheHandler;
import com.misalia.connection.Request;
import com.misalia.connection.RequestFactory;
import com.misalia.messe.database.DatabaseManager;
import com.misalia.messe.model.Congress;
import com.misalia.messe.model.EventData;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.HallData;
import com.misalia.messe.model.ProductCategoryData;
import com.misalia.messe.model.ProductInfoData;
import com.misalia.messe.model.TrademarkData;
import com.misalia.utils.JSON;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns catalogue, agenda, congress and hall JSON into model objects and writes them through
 * DatabaseManager. Each public parse method begins a transaction and commits it itself.
 */
public class ExhibitorDataParser extends DefaultHandler {
	
	// -----------------------------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------------------------
    public static final String LANG_EO = "eo";
	
	// -----------------------------------------------------------------------------------------
    // Fields
    // -----------------------------------------------------------------------------------------
	// parser states
    private boolean insertMode;
    /**
     * Language filter used by isValidLang. A null value accepts entries of every language.
     */
    private final String mLang;
    
	// objects to store the values into
    private final DatabaseManager mDatabaseManager;
    private ArrayList<EventData> eventList;
    private LinkedHashMap<String, TrademarkData> trademarkList;
    private LinkedHashMap<String, ProductCategoryData> productCategoryList;
    private LinkedHashMap<Long, ProductInfoData> productList;
    private ArrayList<ExhibitorMainData> exhibitorList;
    private ArrayList<HallData> hallList;
    
    
    // -----------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------
    public ExhibitorDataParser( final DatabaseManager databaseManager, final String lang ) {
    	mDatabaseManager = databaseManager;
		mLang = lang;
	}

	// -----------------------------------------------------------------------------------------
    // Public Methods
    // -----------------------------------------------------------------------------------------
    public void parseCatalogueJson( final JsonReader jsonReader ) throws IOException {
    	
    	// open database
    	mDatabaseManager.beginTransaction();

    	// The read* helpers fill these fields, so they must be created before the loop and exist
    	// only for the duration of this call.
    	trademarkList = new java.util.LinkedHashMap<>();
    	productCategoryList = new java.util.LinkedHashMap<>();
    	productList = new java.util.LinkedHashMap<>();
    	exhibitorList = new ArrayList<>();

    	jsonReader.beginObject();

    	// Top-level keys are handled in whatever order they arrive. Brands, groups and products
    	// are written as soon as they are read. Exhibitors are held back until after the loop.
    	while( jsonReader.hasNext() ) {
    		String name = jsonReader.nextName();
    		
    		// read timestamp
    		if( name.equals("latest_update") ) {
    			// -1 is passed as the fallback value when the date string cannot be read.
    			long ts = JSON.getDateTime(jsonReader.nextString(), -1L);
    			mDatabaseManager.updateCatalogueVersion(ts);
    		}

    		// read brands
    		else if( name.equals("brands") ) {
    			readBrands(jsonReader);
    			mDatabaseManager.insertTrademarks(trademarkList);
    		}
    		
    		// read product groups
    		else if( name.equals("product_groups") ) {
    			readProductGroups(jsonReader);
    			mDatabaseManager.insertProductCategories(productCategoryList);
    		}

    		// read products
    		else if( name.equals("products") ) {
    			readProducts(jsonReader);
    			// insertMode stays false until setInsertMode is called.
    			mDatabaseManager.insertProducts(productList, insertMode, null);
    		}

    		// read exhibitors
    		else if( name.equals("exhibitors") ) {
    			readExhibitors(jsonReader);
    		}

    		// ignore value
    		else {
    			// Unknown keys must be consumed, or the next nextName() would land on a value.
    			jsonReader.skipValue();
    		}
    	}
		
    	jsonReader.endObject();
		
    	// first update exhibitors
		for( ExhibitorMainData exhibitor : exhibitorList ) {
			// This runs after the loop so that all three maps are complete, whatever position
			// "exhibitors" has in the JSON. The maps hold only language-filtered entries.
			exhibitor.removeNeedlessProductCategories(productCategoryList);
			exhibitor.removeNeedlessProductInfos(productList);
			
			exhibitor.updateTrademarks(trademarkList);
		}
		
		// update exhibitors data in database
		mDatabaseManager.insertExhibitors(exhibitorList, insertMode, null);

		// do some garbage collection
		exhibitorList.clear();
		// Dropping the references lets the parsed data be collected. Calling a read* helper
		// outside parseCatalogueJson would now hit a null field.
		exhibitorList = null;
    	
		trademarkList.clear();
		trademarkList = null;
    			
		productCategoryList.clear();
		productCategoryList = null;

		productList.clear();
		productList = null;

		// close database
    	mDatabaseManager.commitTransaction();
    }
    
	/**
	 * Parses events of a given event array.
	 * @param jsonArray data to be parsed
	 * @param ts time stamp of the update
	 */
    public void parseEventsJson( final JSONArray jsonArray, final long ts ) {

    	// open database
    	mDatabaseManager.beginTransaction();

		// write timestamp of successful update
		mDatabaseManager.updateAgendaVersion(ts);

		// reset pointer for events
		eventList = new ArrayList<>();

		// iterate over imported events
		if( jsonArray != null && jsonArray.length() > 0 ) {

			for( int k = 0; k < jsonArray.length(); k++ ) {

				EventData eventData = EventData.fromJson(jsonArray.optJSONObject(k));
				// Entries are filtered by language here. The JsonReader overload keeps every
				// non-null event.
				if( eventData != null && isValidLang(eventData.getLanguage()) ) {
					eventList.add(eventData);
				}
			}
		}

		// update events data in database
		mDatabaseManager.insertEvents(eventList, insertMode);

		// do some garbage collection
		eventList.clear();
		eventList = null;
    	
		// close database
    	mDatabaseManager.commitTransaction();
    }
    
	/**
	 * Parses events of a given event array.
	 * @param jsonReader data to be parsed
	 * @param ts time stamp of the update
	 */
    public void parseEventsJson( final JsonReader jsonReader, final long ts ) {

    	// open database
    	mDatabaseManager.beginTransaction();

		// write timestamp of successful update
		mDatabaseManager.updateAgendaVersion(ts);

		// reset pointer for events
		eventList = new ArrayList<>();

		// If the reader throws, the transaction is rolled back: the stored events and agenda
		// version stay, so the next start loads the agenda again.
		try {
			jsonReader.beginArray();
			while( jsonReader.hasNext() ) {
				EventData eventData = EventData.fromJson(jsonReader);
				if( eventData != null ) {
					eventList.add(eventData);
				}
			}
			jsonReader.endArray();
		} catch( java.io.IOException e ) {
			e.printStackTrace();
			mDatabaseManager.rollbackTransaction();
			return;
		}

		// update events data in database
		mDatabaseManager.insertEvents(eventList, insertMode);

		// do some garbage collection
		eventList.clear();
		eventList = null;
    	
		// close database
    	mDatabaseManager.commitTransaction();
    }
    
    public void parseCongressJson( final InputStreamReader data, final long ts ) {
   		
   		// parse congress
   		final com.google.gson.Gson gson = new GsonBuilder().create();
   		// The congress is parsed before the transaction begins, so the version below is written
   		// only once parsing has succeeded.
   		Congress congress = gson.fromJson(data, Congress.class);

    	// open database
    	mDatabaseManager.beginTransaction();

   		// write timestamp of successful update
   		mDatabaseManager.updateCongressVersion(ts);
   		
   		// update congress data
   		mDatabaseManager.insertCongress(congress);

    	// close database
    	mDatabaseManager.commitTransaction();
    }

	public void parseHallsListJson( final JSONObject data ) {

    	// open database
    	mDatabaseManager.beginTransaction();

		// 15.0 is used when "scalefactor" is absent. Every hall from this call gets the same
		// factor.
		final double scaleFactor = data.optDouble("scalefactor", 15.0f);

		// parse floor plan entries first
        JSONArray jsonArray = data.optJSONArray("floorplan");
        if( jsonArray != null ) {

			// The list is replaced only when "floorplan" is present. Otherwise the previous
			// hallList stays in place.
			hallList = new ArrayList<>();

			for( int k = 0; k < jsonArray.length(); k++ ) {

        		JSONObject jsonObject = jsonArray.optJSONObject(k);

        		HallData hallData = HallData.fromJson(jsonObject, k);
				if( hallData != null ) {

					hallData.setScaleFactor(scaleFactor);
					hallList.add(hallData);

					// start asynchronous download of map image
					String planURL = hallData.getPlanURL();
					if( planURL != null && !planURL.isEmpty() ) {
						// Started once per hall with a non-empty plan URL and a null listener.
						// Nothing waits for it before insertHalls.
						final AsyncDataLoader loader = new AsyncDataLoader(null);
						loader.execute(new Request[]{RequestFactory.getRequest(planURL, CacheHandler.DataSourceRule.WebserviceOnly)});
					}
				}
			}
        }

		// add data from ground plan to every hall
        JSONObject jsonGroundPlan = data.optJSONObject("groundplan");
        if( jsonGroundPlan != null ) {

        	// A missing plan size yields 0 for that dimension.
        	int planWidth = jsonGroundPlan.optInt("plan_width", 0);
        	int planHeight = jsonGroundPlan.optInt("plan_height", 0);

			JSONArray jsonHallPositions = jsonGroundPlan.optJSONArray("hallpositions");
			if( jsonHallPositions != null && hallList != null ) {

				for( int i = 0; i < jsonHallPositions.length(); i++ ) {

					JSONObject jsonHallPosition = jsonHallPositions.optJSONObject(i);
					if( jsonHallPosition != null ) {

						try {
							final String name = jsonHallPosition.getString("name");
							// Halls are matched by exact name and the first match wins. Positions
							// that match no hall are ignored. A position without "name" throws,
							// and only that position is skipped.
							for( HallData h : hallList ) {
								if( name.equals(h.getName()) ) {
									h.setPosition(jsonHallPosition);
									h.setAreaBaseWidth(planWidth);
									h.setAreaBaseHeight(planHeight);
									break;
								}
							}

						} catch( JSONException e ) {
							e.printStackTrace();
						}
					}
				}
			}
        }

		// update halls data in database
		if( hallList != null ) {
			mDatabaseManager.insertHalls(hallList);
		}

    	// close database
    	mDatabaseManager.commitTransaction();
	}

    /**
	 * Enables or disables the insert mode.
	 * @param enable true for insert mode
	 */
	public void setInsertMode( final boolean enable ) {
		
		insertMode = enable;
	}

	// -----------------------------------------------------------------------------------------
    // Private Methods
    // -----------------------------------------------------------------------------------------
	private boolean isValidLang( final String lang ) {

		// Accepts entries with no language or with "eo", plus exact, case-sensitive matches of
		// mLang.
		return TextUtils.isEmpty(lang) || lang.equals(LANG_EO) || mLang == null || mLang.equals(lang);
	}
    
	private void readBrands( final JsonReader jsonReader ) {
    	
    	try {
   			jsonReader.beginArray();
   			
			while( jsonReader.hasNext() ) {
				TrademarkData data = TrademarkData.fromJson(jsonReader);
				if( data != null && isValidLang(data.getLang()) ) {
					// A repeated identifier replaces the earlier entry but keeps the earlier
					// insertion position.
					trademarkList.put(data.getIdentifier(), data);
				}
			}
			
			jsonReader.endArray();
			
		} catch( IOException e ) {
			// Entries read before the failure stay in the map.
			e.printStackTrace();
		}
	}

	private void readExhibitors( final JsonReader jsonReader ) {
    	
    	try {
   			jsonReader.beginArray();
   			
			while( jsonReader.hasNext() ) {
				ExhibitorMainData data = ExhibitorMainData.fromJson(jsonReader);
				if( data != null && isValidLang(data.getLang()) ) {
					exhibitorList.add(data);
				}
			}
			
			jsonReader.endArray();
			
		} catch( IOException e ) {
			e.printStackTrace();
		}
	}

	private void readProductGroups( final JsonReader jsonReader ) {
    	
    	try {
   			jsonReader.beginArray();
   			
			// The index advances only for accepted groups, so accepted groups get 0, 1, 2…. With
			// mLang "en" and groups en, de, en, the indexes are 0, 1 (rejected), 1.
			int sortIndex = 0;
			while( jsonReader.hasNext() ) {
				ProductCategoryData data = ProductCategoryData.fromJson(jsonReader, sortIndex);
				if( data != null && isValidLang(data.getLang()) ) {
					productCategoryList.put(data.getIdentifier(), data);
					sortIndex++;
				}
			}
			
			jsonReader.endArray();
			
		} catch( IOException e ) {
			e.printStackTrace();
		}
	}

	private void readProducts( final JsonReader jsonReader ) {
    	
    	try {
   			jsonReader.beginArray();
   			
			while( jsonReader.hasNext() ) {
				ProductInfoData data = ProductInfoData.fromJson(jsonReader);
				if( data != null && isValidLang(data.getLang()) ) {
					// Keyed by identifier, so a later product with the same id replaces the
					// earlier one.
					productList.put(data.getIdentifier(), data);
				}
			}
			
			jsonReader.endArray();
			
		} catch( IOException e ) {
			e.printStackTrace();
		}
	}

}
