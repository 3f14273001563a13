/*
 * Drives the Pocasi MIDlet in the headless emulator by calling its command handler and waiting, by
 * title, for the screen that follows. start launches the app and answers the default-stations
 * offer. press, pick and control chain these calls, each waiting through waitFor. show opens one
 * station's report and returns to the list. The tests check that the station store and the report
 * store stay parallel through add, delete and reset, how stored reports are decoded or rejected,
 * and that an update fetches each station's file from a local HTTP server set as the proxy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import com.sun.net.httpserver.HttpServer;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each test starts the MIDlet in the headless emulator (fresh in-memory record stores) and
 * presses its own commands, as the phone's keys do.
 */
public class PocasiTest
{
	/**
	 * The leading and trailing spaces belong to the title, since waitFor compares titles with
	 * equals.
	 */
	static final String LIST = " Počasí v ...";
	/**
	 * The six default rows as text() joins them, each followed by '|'.
	 */
	static final String ROWS = "Praha|Ostrava|Brno|Holešov|Karlovy Vary|Liberec|";
	/**
	 * Two-digit day of month, matching the day digits at the start of a report's time group;
	 * OTHER_DAY always differs from it (01 gives 02), so a report stamped with it has another
	 * date.
	 */
	static final String TODAY = String.format("%02d", Calendar.getInstance().get(Calendar.DATE));
	static final String OTHER_DAY = TODAY.equals("01") ? "02" : "01";

	/**
	 * A new folder for each test, holding the station files the HTTP server returns.
	 */
	@Rule
	public TemporaryFolder stations = new TemporaryFolder();

	Pocasi midlet;

	/** Starts on an empty store and answers the offer of the default stations. */
	Displayable start(boolean fill) throws Exception
	{
		// Each launch replaces midlet with the newest MIDlet, so a test can call start twice, as
		// startOffersDefaultStations does.
		Headless.main(new String[] {"--appclassloader", "system", "Pocasi"});
		midlet = (Pocasi) MIDletBridge.getCurrentMIDlet();
		// waitFor(null, ...) accepts any current screen with the offer's title. Yes loads the six
		// default stations, and No leaves the store empty.
		return press(fill ? midlet.cmdYes : midlet.cmdNo, waitFor(null, " Výchozí DB "), LIST);
	}

	/** Presses a command and waits, with a bound, for the screen with that title. */
	Displayable press(Command command, Displayable screen, String title) throws Exception
	{
		// The command is handled on the test thread, but the next screen can appear later, so the
		// result is polled.
		midlet.commandAction(command, screen);
		return waitFor(screen, title);
	}

	/**
	 * Polls up to 200 times at 50 ms (about 10 s) for a current screen that is not old and has
	 * this title. Excluding old stops the screen already shown from matching. fail throws, so the
	 * null is never returned.
	 */
	Displayable waitFor(Displayable old, String title) throws Exception
	{
		for (int i = 0; i < 200; i++)
		{
			Displayable current = Display.getDisplay(midlet).getCurrent();
			if (current != null && current != old && title.equals(current.getTitle()))
			{
				return current;
			}
			Thread.sleep(50);
		}
		fail("no screen \"" + title + "\"");
		return null;
	}

	Displayable pick(Displayable list, int row, String title) throws Exception
	{
		((List) list).setSelectedIndex(row, true);
		return press(List.SELECT_COMMAND, list, title);
	}

	/**
	 * Opens the control menu from a list and picks one of its rows. In these tests row 0 runs the
	 * update, 1 opens the new-city form, 2 delete, 3 defaults, 4 help and 5 exit.
	 */
	Displayable control(Displayable list, int row, String title) throws Exception
	{
		return pick(press(midlet.cmdControl, list, " Ovládání "), row, title);
	}

	/** Shows the report of a row of the station list, then goes back with "Menu". */
	String show(int row) throws Exception
	{
		// The report's title is the row text padded with one space on each side, so row 0 gives "
		// Praha ".
		midlet.mainList.setSelectedIndex(row, true);
		Displayable report = press(midlet.cmdShow, midlet.mainList, " " + midlet.mainList.getString(row) + " ");
		press(midlet.cmdMenu, report, LIST);
		return text(report);
	}

	/**
	 * List rows are each followed by '|', while Form items are joined with no separator; every
	 * Form item is cast to StringItem.
	 */
	static String text(Displayable screen)
	{
		StringBuffer all = new StringBuffer();
		if (screen instanceof List)
		{
			for (int i = 0; i < ((List) screen).size(); i++)
			{
				all.append(((List) screen).getString(i)).append('|');
			}
		}
		else
		{
			for (int i = 0; i < ((Form) screen).size(); i++)
			{
				all.append(((StringItem) ((Form) screen).get(i)).getText());
			}
		}
		return all.toString();
	}

	/**
	 * Writes a report straight into a record of the report store in writeUTF form, skipping any
	 * download; record ids start at 1, in station order.
	 */
	void storeReport(int id, String report) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF(report);
		midlet.metarDb.mainStore.setRecord(id, bytes.toByteArray(), 0, bytes.size());
	}

	/**
	 * Both stores must hold the same number of records, with report i in record i+1, which keeps
	 * each report aligned with its station.
	 */
	void assertReports(String... reports)
	{
		assertEquals(reports.length, midlet.stationDb.getMainRecordCount());
		assertEquals(reports.length, midlet.metarDb.mainRecordCount());
		for (int i = 0; i < reports.length; i++)
		{
			assertEquals(reports[i], midlet.metarDb.readMainRecord(i + 1));
		}
	}

	@Test
	public void startOffersDefaultStations() throws Exception
	{
		assertEquals(" v DB nejsou žádná města|", text(start(false)));
		Displayable list = start(true);
		assertEquals(ROWS, text(list));
		assertReports("DATA", "DATA", "DATA", "DATA", "DATA", "DATA");
		// Calling startApp again must show the list with the same rows.
		midlet.startApp();
		assertEquals(text(list), text(waitFor(list, LIST)));
	}

	@Test
	public void showDecodesStoredReport() throws Exception
	{
		start(true);
		// Record 1 gets today's report with a gust and varying direction, record 3 one from
		// another day, and record 4 text that can't be decoded; record 2 keeps DATA.
		storeReport(1, "LKPR " + TODAY + "1630Z 24010G25KT 200V280 9999 FEW030 15/08 Q1015 NOSIG");
		storeReport(3, "LKTB " + OTHER_DAY + "1630Z 24010KT 9999 FEW030 15/08 Q1015");
		storeReport(4, "LKHO " + TODAY + "1630Z garbled");
		// 10 kt appears as 5,1 m/s and the 25 kt gust as 12,8 m/s, each with one decimal and a
		// decimal comma; the time group 1630Z appears as 17:30.
		assertEquals("vytvořen ve 17:30 hodin SEČ.\nTeplota: 15 st.C\nRosný bod: 8 st.C\nVítr: 5,1 m/s\n"
			+ "  ze směru JZ\n    (240°)\n  v nárazech\n    12,8 m/s\n  směr kolísá mezi\n    200° - 280°\n"
			+ "Tlak: 1015 hPa\nDohlednost:\n  9999 metrů.\n", show(0));
		assertEquals("Databáze je prázdná, zvolte Aktualizovat...", show(1));
		assertTrue(show(2).startsWith("Report ze stanice má jiné datum"));
		assertEquals("Někde se stala chyba, pošlete mi prosím následující text na author@mail.example ...\n"
			+ "LKHO " + TODAY + "1630Z garbled", show(3));
	}

	@Test
	public void updateDownloadsEveryStationsReport() throws Exception
	{
		// LKPR and LKMT have a timestamp line before today's report, LKHO has another day's
		// report, and LZIB serves the city added below; a station with no file gets 404, which row
		// 2 shows.
		File folder = stations.getRoot();
		Files.write(new File(folder, "LKPR.TXT").toPath(),
			("2026/12/01 16:30\nLKPR " + TODAY + "1630Z 24010KT 9999 FEW030 05/01 Q1015 NOSIG\n").getBytes("UTF-8"));
		Files.write(new File(folder, "LKMT.TXT").toPath(),
			("2026/12/01 16:00\nLKMT " + TODAY + "1600Z 31015G25KT 280V340 CAVOK M02/M05 Q0998\n").getBytes("UTF-8"));
		Files.write(new File(folder, "LKHO.TXT").toPath(),
			("LKHO " + OTHER_DAY + "1600Z 31015KT CAVOK 02/M05 Q0998\n").getBytes("UTF-8"));
		Files.write(new File(folder, "LZIB.TXT").toPath(),
			("LZIB " + TODAY + "1600Z 24010KT 9999 12/M08 Q1012\n").getBytes("UTF-8"));
		// Port 0 picks a free port, and the proxy properties send the app's requests to it with
		// the full station URL.
		HttpServer server = WeatherServer.start(0, folder);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		try
		{
			Displayable form = control(start(true), 1, " Nové město ");
			midlet.cityField.setString("Bratislava");
			midlet.icaoField.setString("LZIB");
			// Saving adds a seventh station; control row 0 then updates all seven before the rows
			// are compared.
			assertEquals(ROWS + "Bratislava|", text(control(press(midlet.cmdSave, form, LIST), 0, LIST)));
			assertTrue(show(0).contains("Teplota: 5 st.C\nRosný bod: 1 st.C\nVítr: 5,1 m/s\n"));
			assertTrue(show(1).contains("Teplota: -2 st.C\nRosný bod: -5 st.C\nVítr: 7,7 m/s\n"));
			assertEquals("Aktualizace byla přerušena.", show(2));
			assertTrue(show(3).startsWith("Report ze stanice má jiné datum"));
			assertTrue(show(6).contains("Teplota: 12 st.C\nRosný bod: -8 st.C\n"));
			// After the update there is one report record for each of the seven stations.
			assertEquals(7, midlet.metarDb.mainRecordCount());
		}
		finally
		{
			// Stopping the server in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void addCityKeepsStoresParallel() throws Exception
	{
		Displayable form = control(start(true), 1, " Nové město ");
		midlet.cityField.setString("Plzeň");
		midlet.icaoField.setString("lkpl");
		Displayable list = press(midlet.cmdSave, form, LIST);
		assertEquals(ROWS + "Plzeň|", text(list));
		// The lower-case code was stored upper-cased, as record 7, with a DATA report in the
		// report store's record 7.
		assertEquals("LKPL", midlet.stationDb.readMainCode(7));
		assertReports("DATA", "DATA", "DATA", "DATA", "DATA", "DATA", "DATA");
	}

	@Test
	public void deleteCityRenumbersBothStores() throws Exception
	{
		Displayable list = start(true);
		for (int id = 1; id <= 6; id++)
		{
			storeReport(id, "report " + id);
		}
		// Deleting row 1 must remove record 2 from both stores and shift later records down, so
		// LKTB becomes record 2 and "report 2" is gone.
		list = pick(control(list, 2, " Smazat "), 1, LIST);
		assertEquals("Praha|Brno|Holešov|Karlovy Vary|Liberec|", text(list));
		assertEquals("LKTB", midlet.stationDb.readMainCode(2));
		assertReports("report 1", "report 3", "report 4", "report 5", "report 6");
	}

	@Test
	public void defaultCitiesResetStationsAndReports() throws Exception
	{
		// Deletes row 0, writes a report, then the defaults command must restore six stations and
		// reset every report to DATA.
		Displayable list = pick(control(start(true), 2, " Smazat "), 0, LIST);
		storeReport(1, "report 1");
		list = control(list, 3, LIST);
		assertEquals(ROWS, text(list));
		assertReports("DATA", "DATA", "DATA", "DATA", "DATA", "DATA");
	}

	@Test
	public void helpShowsTextAndReturns() throws Exception
	{
		// Back from help must return to the same empty list.
		Displayable help = control(start(false), 4, " Nápověda ");
		assertTrue(text(help).startsWith("Tento prográmek slouží ke zjišťování počasí"));
		assertEquals(" v DB nejsou žádná města|", text(press(midlet.cmdBack, help, LIST)));
	}

	@Test
	public void exitClosesStoresAndEnds() throws Exception
	{
		Displayable list = start(true);
		Displayable menu = press(midlet.cmdControl, list, " Ovládání ");
		((List) menu).setSelectedIndex(5, true);
		// Exit is called directly, because no screen follows it; afterwards the MIDlet has no
		// context and both record stores must be closed.
		midlet.commandAction(List.SELECT_COMMAND, menu);
		assertNull(MIDletBridge.getMIDletContext(midlet));
		for (RecordStore store : new RecordStore[] {midlet.stationDb.mainStore, midlet.metarDb.mainStore})
		{
			try
			{
				store.getNumRecords();
				fail("record store left open");
			}
			catch (RecordStoreNotOpenException e)
			{
			}
		}
	}
}
