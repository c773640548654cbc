/*
 * Before every test, congress.json is imported with version 42 into the congress_test database, so
 * each test reads the same congress back through DatabaseManager. The tests cover three things:
 * sessions per program with their lectures, the persons attached to a session and to its lectures,
 * and the sessions reached from a person.
 */
package com.misalia.messe.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.misalia.messe.model.CongressLecture;
import com.misalia.messe.model.CongressPerson;
import com.misalia.messe.model.CongressSession;
import com.misalia.messe.model.FilterItem;
import com.misalia.messe.parser.ExhibitorDataParser;

import java.io.InputStreamReader;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Imports congress.json (the keys of the stand-in server's congress data) through the app's
 * parser and reads it back the way the congress screens do.
 */
@RunWith(RobolectricTestRunner.class)
public class CongressImportTest {

	/**
	 * Set anew by importCongress before each test.
	 */
	private DatabaseManager db;

	@Before
	public void importCongress() throws Exception {
		db = new DatabaseManager(RuntimeEnvironment.getApplication(), "congress_test");
		// Unlike the catalogue import, this parser call takes a plain Reader. The 42L becomes the
		// congress version.
		new ExhibitorDataParser(db, null).parseCongressJson(
				new InputStreamReader(getClass().getResourceAsStream("congress.json"), "UTF-8"), 42L);
	}

	@Test
	public void sessionsOfAProgram() {
		assertEquals(42L, db.getCongressVersion());
		// Sessions are grouped by program key, one under exhibition and two under congress.
		assertEquals(1, db.selectCongressSessions("exhibition").size());
		ArrayList<CongressSession> sessions = db.selectCongressSessions("congress");
		assertEquals(2, sessions.size());
		// The session is picked by item id rather than by position, so the test holds whichever
		// order the query returns.
		CongressSession session = sessions.get(0).getItemId() == 1 ? sessions.get(0) : sessions.get(1);
		assertEquals("Lecture", session.getType());
		assertEquals("Room A", session.getLocation());
		assertEquals(2, session.getSubTopicIds().length);
		// list views load lectures without their persons
		CongressLecture lecture = session.getLectures().get(0);
		assertEquals(101, lecture.getId());
		assertEquals("About robots", lecture.getDescription());
		assertEquals("abstracts/101.pdf", lecture.getAbstractUrl());
		assertEquals("abstracts/101.html", lecture.getUrl());
		// For lectures read this way the persons are null, not an empty list.
		// selectCongressSessionById does fill them, as personsOfASession shows.
		assertNull(lecture.getCongressPersons());

		ArrayList<FilterItem> types = db.selectCongressTypesAsFilterItem("types", "congress");
		// Types come back as Keynote, then Lecture.
		assertEquals("Keynote", types.get(0).getName());
		assertEquals("Lecture", types.get(1).getName());
	}

	@Test
	public void personsOfASession() {
		CongressSession session = db.selectCongressSessionById(1);
		CongressPerson chair = session.getSessionPersons().get(0);
		assertEquals(1, session.getSessionPersons().size());
		assertEquals("Prof.", chair.getAcademic());
		assertEquals("Ben", chair.getFirstName());
		assertEquals("Sample", chair.getLastName());
		assertEquals("Uni", chair.getCompany());
		assertEquals("DE", chair.getCountry());
		// The lecture's speaker, Example, differs from the chair, Sample, so session persons and
		// lecture persons are kept apart.
		assertEquals("Example", session.getLectures().get(0).getCongressPersons().get(0).getLastName());
	}

	@Test
	public void sessionsOfAPerson() {
		ArrayList<CongressPerson> persons = db.selectCongressPersons();
		assertEquals(2, persons.size());
		// Example is listed before Sample.
		assertEquals("Example", persons.get(0).getLastName());

		// session person of the keynote, speaker of a lecture in session 1; ordered by start
		ArrayList<CongressSession> sessions = db.selectCongressPersonById(2).getSessions();
		assertEquals(2, sessions.size());
		assertEquals("Opening Keynote", sessions.get(0).getTitle());
		assertEquals("Future of Automation", sessions.get(1).getTitle());
		// Person 1 reaches only one session.
		assertEquals(1, db.selectCongressPersonById(1).getSessions().size());
	}
}
