/*
 * Runs a phone app that keeps a list of cities with airport codes, downloads the latest METAR text
 * for each code and shows it decoded. Two stores are kept in step: station record i in stationDb
 * pairs with report record i in metarDb. Every path that adds, deletes or resets stations
 * therefore also adds, removes or rebuilds report records in the same order. commandAction routes
 * each screen and command either to a screen builder or, for slow work, sets taskMode and calls
 * runTask. The background thread then dispatches on taskMode in run and finishes by showing the
 * station list.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Pocasi extends MIDlet implements CommandListener, Runnable
{
	
	Display display;
	AirportStore stationDb = new AirportStore();
	MetarParser parser = new MetarParser();
	MetarStore metarDb = new MetarStore();
	
	int menuIndex;
	int loopIndex, stationIndex, stationCount;
	/**
	 * Chooses the job that run picks up: 0 loads the default stations, 1 downloads all reports,
	 * and 2 deletes the selected station. It must be set before runTask starts the thread.
	 */
	int taskMode;
	
	Command cmdShow = new Command("Ukázat", Command.OK, 0);
	Command cmdControl = new Command("Ovládání", Command.SCREEN, 0);
	Command cmdDatabase = new Command("Databáze", Command.SCREEN, 0);
	Command cmdSave = new Command("Uložit", Command.OK, 0);
	Command cmdBack = new Command("Zpět", Command.SCREEN, 0);
	Command cmdYes = new Command("Ano", Command.OK, 0);
	Command cmdNo = new Command("Ne", Command.SCREEN, 0);
	Command cmdMenu = new Command("Menu", Command.OK, 0);
	Command cmdNext = new Command("Dále", Command.OK, 0);

	Form reportForm;
	Form initForm;
	Form waitForm;
	Form helpForm;
	
  	List controlList;
  	List deleteList;
  	List mainList;
  	
  	Form addForm;
  	TextField cityField;
  	TextField icaoField;
  	String url;
  	String baseUrl;
  	
  	String reportText;
  	String icao;
  	String dateStr;
  	String helpText;
  	
  	Calendar calendar;
	
	
	public void pauseApp()
	{
	}

	
	public Pocasi()
	{
	}
	
	
	/**
	 * Closes both stores before telling the platform the app has ended; the last entry of the
	 * control menu also leads here.
	 */
	public void destroyApp(boolean unconditional)
	{
		stationDb.closeMainStore();
		metarDb.closeMainStore();
		notifyDestroyed();
	}
	
	
	public void commandAction(Command command, Displayable displayable) 
	{
		
		if (displayable == initForm && command == cmdNo)
		{
			showStationList();
		}
				
		if (displayable == initForm && command == cmdYes)
		{
			taskMode = 0;
			runTask();
		}
	
		if (displayable == mainList && command == cmdControl)
		{
			showControl();
    	}

		if (displayable == mainList && command == cmdShow)
		{
			// List positions start at 0 while record ids start at 1, hence the +1 for both the
			// stored report and the station.
			showReport(metarDb.readMainRecord(mainList.getSelectedIndex()+1), mainList.getSelectedIndex()+1);
		}
		
		if (displayable == controlList && command == cmdBack)
		{
			showStationList();
    	}
		
		// An IMPLICIT list sends its select command when an entry is chosen, so any command other
		// than Back counts as a menu pick. The case numbers follow the order in which showControl
		// appends the entries.
		if (displayable == controlList && command != cmdBack)
		{
			menuIndex = controlList.getSelectedIndex();
			switch (menuIndex)
			{
				case 0:
					taskMode = 1;
					runTask(); break;
					
				case 1:
					showAddForm();
					break;
					
				case 2:
					showDeleteList();
					break;
					
				case 3:
					taskMode = 0;
					runTask();
					break;
					
				case 4:
					showHelp();
					break;
					
				case 5:
					destroyApp(true);
					break;
			}
		}
		
		if (displayable == addForm && command == cmdSave)
		{
			addStation(cityField.getString(), icaoField.getString());
		}
		
		
		// As with the control list, a selection rather than Back starts the delete in the
		// background.
		if (displayable == deleteList && command != cmdBack)
		{
			taskMode = 2;
			runTask();
		}
		
		if (displayable == deleteList && command == cmdBack)
		{
			showStationList();
    	}
		
		if (displayable == reportForm && command == cmdMenu)
		{
			showStationList();
    	}
		
		if (displayable == helpForm && command == cmdBack)
		{
			showStationList();
    	}
		
	}
	
	
	public void startApp() 
	{
		
		// Both stores are opened here and stay open while the app runs; the other methods use them
		// without opening them.
		stationDb.openMainStore("Pocasi");
		metarDb.openMainStore("MetarDB");
		calendar = Calendar.getInstance();
		display = Display.getDisplay(this);
		
		// offer the default stations when the station list is empty
		if (stationDb.getMainRecordCount() == 0)
		{
			display = Display.getDisplay(this);
						
			initForm = new Form(" Výchozí DB ");
			initForm.append("Vaše databáze měst je prázdná, chcete ji naplnit všemi českými městy, která jsou k dispozici... ?");
			initForm.addCommand(cmdYes);
			initForm.addCommand(cmdNo);
			initForm.setCommandListener(this);
			
			display.setCurrent(initForm);
		}
		else
		{
			showStationList();
		}
	}
	
	
	public void showStationList()
	{
		display = Display.getDisplay(this);
		
		mainList = new List(" Počasí v ...", Choice.IMPLICIT);
		stationCount = stationDb.getMainRecordCount();
		if (stationCount != 0)
		{
			for (loopIndex = 1; loopIndex <= stationCount; loopIndex++)
			{
				mainList.append(stationDb.readMainName(loopIndex), null);
				// cmdShow is added only when stations exist, so the placeholder entry offers
				// nothing to show; adding it again on each pass has no further effect.
				mainList.addCommand(cmdShow);
			}
		}
		else
		{
			mainList.append(" v DB nejsou žádná města", null);
		}
		
  		mainList.addCommand(cmdControl);
  		mainList.setCommandListener(this);

  		display.setCurrent(mainList);
	}
	
	
	/**
	 * Parses the stored text for one station and shows it. If parseReport throws, the exception is
	 * caught and the raw text is shown under an error message instead.
	 */
	public void showReport(String metarReport, int stationIndex)
	{
		display = Display.getDisplay(this);
		
		// A stored report from another day is shown as stale. The report starts with the code,
		// which may hold a "Z" itself, so the date's "Z" is looked for after it.
		if (metarReport.indexOf(stationDb.readMainCode(stationIndex)) != -1)
		{
			// "LKPR 121450Z ..." gives dateStr "121450". Its day, 12, is compared with the
			// device's day of month, and on a mismatch the DATE marker text replaces the report.
			dateStr = metarReport.substring(metarReport.indexOf("Z", 4)-6, metarReport.indexOf("Z", 4));
			if (Integer.parseInt(dateStr.substring(0, 2)) != calendar.get(Calendar.DATE))
			{
				metarReport = "DATE";
			}
		}
		
		reportForm = new Form(" " + stationDb.readMainName(stationIndex) + " ");
		try
		{
			reportForm.append(parser.parseReport(metarReport));
		}
		
		catch (Exception e)
		{
			reportForm.append("Někde se stala chyba, pošlete mi prosím následující text na author@mail.example ...\n");
			reportForm.append(metarReport);
		}
		
  		reportForm.addCommand(cmdMenu);
		reportForm.setCommandListener(this);
		
 		display.setCurrent(reportForm);
	}
	
	public void showControl()
	{
		display = Display.getDisplay(this);
		
		controlList = new List(" Ovládání ", Choice.IMPLICIT);
		// This order must match the switch in commandAction, which acts on the selected position.
		controlList.append("Aktualizace", null);
		controlList.append("Nové město", null);
		controlList.append("Smazat město", null);
		controlList.append("Výchozí města", null);
		controlList.append("Nápověda", null);
		controlList.append("Konec", null);
		
		controlList.addCommand(cmdBack);
		controlList.setCommandListener(this);
		
		display.setCurrent(controlList);
	}
	
	
	public void showAddForm()
	{
		display = Display.getDisplay(this);
		
		addForm = new Form(" Nové město ");
		cityField = new TextField(" Město ", "", 15, TextField.ANY);
		icaoField = new TextField(" ICAO kód ", "", 4, TextField.ANY);
		
		addForm.append(cityField);
		addForm.append(icaoField);
		
		addForm.addCommand(cmdSave);
		addForm.setCommandListener(this);
		
		display.setCurrent(addForm);
	}
	
	
	/**
	 * The code is upper-cased because fetchAll finds the report by searching the downloaded text
	 * for it. The DATA marker added alongside keeps report ids aligned with station ids until the
	 * next download.
	 */
	public void addStation(String cityName, String cityCode)
	{
		String newCode = cityCode.toUpperCase();
		
		stationDb.appendMainRecord(cityName, newCode);
		metarDb.addMainRecord("DATA");
		showStationList();
	}
	
	
	public void showDeleteList()
	{
		display = Display.getDisplay(this);
		
		deleteList = new List(" Smazat ", Choice.IMPLICIT);
		stationCount = stationDb.getMainRecordCount();
		
		// With no stations the list is built but never shown, so the control screen stays current.
		if (stationCount != 0)
		{
			for (loopIndex = 1; loopIndex <= stationCount; loopIndex++)
			{
				deleteList.append(stationDb.readMainName(loopIndex), null);
			}
		
  			deleteList.addCommand(cmdBack);
		
  			deleteList.setCommandListener(this);
		
  			display.setCurrent(deleteList);
  		}
	}
	
	// shows a wait screen and runs the selected task in a background thread
	void runTask()
	{
	
		waitForm = new Form(" Čekejte ... ");
		waitForm.append(" Pracuji ...");
  		display = Display.getDisplay(this);
		// The wait form is made current before the thread starts; the task replaces it by calling
		// showStationList when it finishes.
		display.setCurrent(waitForm);
		
		try
		{
			Thread.sleep(10);
		}
		catch (Exception e)
		{
		}
		
		new Thread(this).start();
	}
	
	public void run()
	{
		switch (taskMode)
		{
			case 0:
				refreshAll();
				break;
				
			case 1:
				fetchAll();
				break;
				
			case 2:
				deleteSelected();
				break;
		}
	}
	
	// fills the station list with defaults and resets the stored reports
	void refreshAll()
	{
		try
		{
			Thread.sleep(10);
		}
		catch (Exception e)
		{
		}
		
		stationDb.populateDefaults();
		// Once the station store is filled, the report store is closed, deleted and recreated with
		// one DATA marker per station, so the ids match again.
		metarDb.closeMainStore();
		metarDb.deleteStore("MetarDB");
		metarDb.openMainStore("MetarDB");

		stationCount = stationDb.getMainRecordCount();
		for (loopIndex = 1; loopIndex <= stationCount; loopIndex++)
		{
			metarDb.addMainRecord("DATA");
		}

		showStationList();
	}
	
	// downloads the current report of every station
	void fetchAll()
	{
		try
		{
			Thread.sleep(10);
		}
		catch (Exception e)
		{
		}
		
		
		// Old reports are dropped first, then one record is appended per station in station order,
		// so each result, whether a report or a marker, lands at the same id as its station.
		metarDb.closeMainStore();
		metarDb.deleteStore("MetarDB");
		metarDb.openMainStore("MetarDB");
		
		
		stationCount = stationDb.getMainRecordCount();
		for (stationIndex = 1; stationIndex <= stationCount; stationIndex++)
		{
			icao = stationDb.readMainCode(stationIndex);
			
			baseUrl = "http://weather.noaa.gov/pub/data/observations/metar/stations/";
			url = baseUrl + icao + ".TXT";
			 
			try
			{
				reportText = parser.fetchUrl(url);
			}
			
			
			catch (Exception e)
			{
				// A network failure stores CANC for that station, and the loop moves on to the
				// next one.
				reportText = "CANC";
			}
			
			// status markers: NFNF = station not found, DATE = report from another day
			if (reportText.indexOf("not") != -1)
			{
				// Any response containing "not" counts as a station that was not found.
				reportText = "NFNF";
			}
			
			if (reportText.indexOf(icao) != -1)
			{
				// A found report is cut to start at the station code, dropping anything before it.
				// "NFNF" and "CANC" lack the code and are stored as they are. The date's "Z" is
				// looked for after the code, which may hold a "Z" itself.
				reportText = reportText.substring(reportText.indexOf(icao));

				// A report from day 11 while the device shows day 12 is stored as DATE instead of
				// its text.
				if (Integer.parseInt(reportText.substring(reportText.indexOf("Z", 4)-6, reportText.indexOf("Z", 4)).substring(0, 2)) != calendar.get(Calendar.DATE))
				{
					reportText = "DATE";
				}
			}
			
			metarDb.addMainRecord(reportText);	
		}
		
		showStationList();
	}
	
	void deleteSelected()
	{
		try
		{
			Thread.sleep(10);
		}
		catch (Exception e)
		{
		}
		// Both deletes use the same 1-based id taken from the list. The station store's delete
		// runs first, then metarDb rebuilds its store without the matching report.
		stationDb.deleteRecord(deleteList.getSelectedIndex()+1);
		metarDb.removeRecord(deleteList.getSelectedIndex()+1);

		showStationList();
		
	}
	
	void showHelp()
	{
	
		helpText = "Tento prográmek slouží ke zjišťování počasí v různých městech po celém světě. " +
			"Protože údaje o počasí jsou získávány z hlášení jednotlivých letišť v té které zemi, " +
			"je nutné znát tzv. ICAO kód onoho letiště. Kódy lze najít např. na " +
			"http://www.notams.jcs.mil/icao/ nebo na http://www.ar-group.com/icaoata.htm. " +
			"Pokud tyto stránky nefungují zkuste do vyhledávače zadat ICAO a třeba se něco najde. " +
			"Ale i přesto, že najdete kód letiště, neznamená to, že lze získat toto hlášení, např. " +
			"v ČR jsem našel kolem 30-ti měst z kterých \"fungují\" jenom některá.";
		helpText = helpText + "Tento prográmek je FREE a případné dotazy mi pište na author@mail.example";
		
  		display = Display.getDisplay(this);
		helpForm = new Form(" Nápověda ");
		helpForm.append(helpText);
		helpForm.addCommand(cmdBack);
		helpForm.setCommandListener(this);
		display.setCurrent(helpForm);
	}
}
