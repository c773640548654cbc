/*
 * Imports the resources catalogue.json, halls.json and agenda.json into a database through
 * ExhibitorDataParser. It then reads them back with DatabaseManager's select methods. Further
 * tests check an agenda import that breaks off partway, a halls list without halls, an event built
 * straight from JSON, a hall plan turned into polygons, and a fair configuration written with
 * toJSON and read back. Each database test opens its own database name.
 */
package com.misalia.messe.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.util.JsonReader;

import com.misalia.messe.model.EventData;
import com.misalia.messe.model.EventFilterItem;
import com.misalia.messe.model.ExhibitorFilterItem;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.FairConfiguration;
import com.misalia.messe.model.FilterItem;
import com.misalia.messe.model.HallData;
import com.misalia.messe.model.SearchCriteria;
import com.misalia.messe.model.TagData;
import com.misalia.messe.model.map.MapHallData;
import com.misalia.messe.model.map.MapInfrastructurPolygonData;
import com.misalia.messe.parser.ExhibitorDataParser;
import com.misalia.messe.parser.HallMapParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Catalogue, halls list and agenda imported through the app's parser and read back with the
 * queries of the list screens; a hall plan with walls; the saved fair configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueImportTest {

	/**
	 * A relative name is resolved against this class's package, so the JSON files sit beside the
	 * class on the test classpath.
	 */
	private InputStream data(String name) {
		return getClass().getResourceAsStream(name);
	}

	private String text(String name) {
		// The \A delimiter matches only at the start of input, so next() returns the whole stream
		// as one string.
		return new Scanner(data(name), "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void catalogueHallsAndAgenda() throws Exception {
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication(), "catalogue_test");
		ExhibitorDataParser parser = new ExhibitorDataParser(db, null);
		parser.parseCatalogueJson(new JsonReader(new InputStreamReader(data("catalogue.json"), "UTF-8")));
		parser.parseHallsListJson(new JSONObject(text("halls.json")));
		// The 7L given with the agenda is stored as the agenda version, which is checked further
		// down.
		parser.parseEventsJson(new JsonReader(new InputStreamReader(data("agenda.json"), "UTF-8")), 7L);

		// An empty SearchCriteria narrows nothing, so this counts both exhibitors from
		// catalogue.json.
		assertEquals(2, db.selectExhibitors(new SearchCriteria()).size());

		// category filter as the exhibitor list applies it: a root category takes its children
		SearchCriteria byCategory = new SearchCriteria();
		// setProductCategory hands the criteria the stored category tree, which the filter on
		// category 12 needs. Of the two exhibitors, only id 2 passes.
		byCategory.setProductCategory(db.selectProductCategoriesExhibitor());
		byCategory.setExhibitorFilters(new ArrayList<FilterItem>(Collections.singletonList(
				new ExhibitorFilterItem("12", "Services", false))));
		HashMap<Long, ExhibitorMainData> services = db.selectExhibitors(byCategory);
		assertEquals(1, services.size());
		assertEquals("Beta Services", services.get(2L).getName());

		// hall filter as the hall's exhibitor list applies it
		SearchCriteria byHall = new SearchCriteria();
		// The result map is keyed by exhibitor id, so get(1L) picks the one exhibitor in hall H1.
		// Its first hall entry carries stand A10.
		byHall.setHallID("H1", true);
		HashMap<Long, ExhibitorMainData> inHall = db.selectExhibitors(byHall);
		assertEquals(1, inHall.size());
		assertEquals("A10", inHall.get(1L).getHalls().get(0).stand);

		// halls without an exhibitor are not listed
		ArrayList<HallData> halls = db.selectAllHalls(false);
		assertEquals(2, halls.size());
		assertEquals("Hall 1", halls.get(0).getName());

		HashMap<String, EventData> events = db.selectEvents(new SearchCriteria());
		assertEquals(2, events.size());
		// Events are keyed by their string id. E2 holds two date entries, so one event can carry
		// several dates.
		assertEquals(2, events.get("E2").getDateList().size());
		assertTrue(events.get("E1").getCategories().contains("General"));
		assertEquals(7L, db.getAgendaVersion());

		// tags are looked up by their long id (exhibitor list logos)
		TagData tag = new TagData();
		tag.setIdentifier(5L);
		tag.setName("Eco");
		tag.setLogoUrl("img/eco.png");
		db.insertTags(new ArrayList<TagData>(Collections.singletonList(tag)));
		assertEquals("img/eco.png", db.selectAllTags().get(5L).getLogoUrl());
	}

	@Test
	public void anAgendaCutShortKeepsTheStoredEventsAndVersion() throws Exception {
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication(), "agenda_test");
		ExhibitorDataParser parser = new ExhibitorDataParser(db, null);
		parser.parseEventsJson(new JsonReader(new InputStreamReader(data("agenda.json"), "UTF-8")), 7L);
		String agenda = text("agenda.json");
		// Dropping the last 20 characters leaves the JSON unterminated. The import with version 8
		// must not replace anything, so version 7 and both events of the first import are still
		// there.
		parser.parseEventsJson(new JsonReader(new StringReader(agenda.substring(0, agenda.length() - 20))), 8L);
		assertEquals(7L, db.getAgendaVersion());
		assertEquals(2, db.selectEvents(new SearchCriteria()).size());
	}

	@Test
	public void aHallsListWithoutFloorPlansImportsNoHall() throws Exception {
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication(), "halls_test");
		// The object has a scalefactor but no hall entries, and halls_test starts empty, so the
		// zero below comes from this call alone.
		new ExhibitorDataParser(db, null).parseHallsListJson(new JSONObject("{'scalefactor':15}"));
		assertEquals(0, db.selectAllHalls(false).size());
	}

	@Test
	public void anEventWithoutDatesSharesItsTitle() throws Exception {
		// With empty start and end dates, the share text is just the title and its line break.
		EventData event = new EventData(new JSONObject("{'id':'9','title':'Open Day','startdate':'','enddate':''}"));
		assertEquals("Open Day\n", event.getShareText());
	}

	@Test
	public void hallPlanWallsBecomePolygons() throws Exception {
		HallData hall = new HallData("H1", "Hall 1");
		hall.setScaleFactor(2);
		MapHallData map = HallMapParser.parseJson(new JSONObject(text("hallplan.json")), hall);

		assertEquals(2, map.getInfrastructurPolygons().size());
		// Polygons are keyed by string, "0" being the first wall. Fill and stroke share one opaque
		// colour.
		MapInfrastructurPolygonData wall = map.getInfrastructurPolygons().get("0");
		assertEquals(0xFF222222, wall.getFillColor());
		assertEquals(0xFF222222, wall.getStrokeColor());
		// RectF equality compares left, top, right and bottom, here a frame 200 wide and 2 high at
		// the origin.
		assertEquals(new RectF(0, 0, 200, 2), wall.getPolygon().getFrame());
	}

	@Test
	public void savedConfigurationKeepsAgendaFilters() throws Exception {
		JSONObject json = new JSONObject("{'application_fair_id':'demo','server_url':'127.0.0.1','hide_event_date_tabs':true,"
				+ "'content_id':'demo-content','congress_id':4,'watchlist_url':'http://127.0.0.1/watchlist',"
				+ "'register_url':'http://127.0.0.1/register','store':{'google_package_name':'org.example.fair'},"
				+ "'feature':{'hall_logos_enabled':true},"
				+ "'style':{'highlight_color':'#3366cc'},'menu':[],"
				+ "'agenda_filters':[{'key':'types','name':'Type'},{'key':'startdate','name':'Day'}]}");
		// Both constructors get the same two zeros, so the round trip through toJSON is the only
		// difference between saved and reloaded.
		FairConfiguration saved = new FairConfiguration(json, 0, 0);
		// Reading back what toJSON wrote checks that it writes each key asserted below. A key it
		// dropped would fail one of those asserts.
		FairConfiguration reloaded = new FairConfiguration(saved.toJSON(), 0, 0);

		ArrayList<EventFilterItem> filters = reloaded.getEventFilterItems();
		// The filters keep the order of agenda_filters: types first, then startdate.
		assertEquals(2, filters.size());
		assertEquals("types", filters.get(0).getKey());
		assertEquals("Type", filters.get(0).getName());
		assertEquals("Day", filters.get(1).getName());
		// and its switches and colours
		assertTrue(reloaded.hideTabs());
		// The #3366cc string becomes an opaque ARGB int, hence the FF alpha byte in the expected
		// value.
		assertEquals(0xFF3366CC, reloaded.getHighlightColor());
		// and its ids, addresses and store entry
		assertEquals("demo-content", reloaded.getContentId());
		assertEquals(4, reloaded.getCongressId());
		assertEquals("http://127.0.0.1/watchlist", reloaded.getWatchlistURL());
		assertEquals("http://127.0.0.1/register", reloaded.getRegisterURL());
		assertEquals("org.example.fair", reloaded.getPackageName());
		assertTrue(reloaded.isHallLogosEnabled());
	}
}
