/*
 * Turns one raw METAR line into multi-line Czech display text, and downloads text over HTTP.
 * parseReport walks the report token by token with indexOf and substring, keeping each piece in
 * instance fields that every call overwrites, then converts units and assembles the text.
 * Four-character inputs skip the parsing and are only checked against the status markers. fetchUrl
 * is static and shares no state; its caller stores what it returns, and that text later comes back
 * to parseReport.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class MetarParser
{
	
	String station, pressure, obsTime, windText, windRaw, windVariation, tempDewPair, group, visibilityToken, visibility, report;
	/**
	 * Sixteen compass sectors plus the first one repeated, indexed by the direction in degrees
	 * divided by 22, so 090 picks the fifth entry (90/22 = 4) and 360 picks the last (360/22 =
	 * 16).
	 */
	String[] compassPoints = new String[] {"S", "S/SV", "SV", "V/SV", "V", "V/JV", "JV","J/JV", "J", "J/JZ", "JZ", "Z/JZ", "Z", "Z/SZ", "SZ", "S/SZ", "S"};
	
	/**
	 * Expects a fixed token order: station, time, wind, then either a variation range or the
	 * visibility. Any other layout makes a substring or parseInt call throw, and the caller
	 * catches that.
	 */
	String parseReport(String source)
	{
		// four-character sources are status markers (DATA, DATE, NFNF, CANC)
		if (source.length() != 4)
		{
			station = source.substring(0, 4);
			
			// Each step cuts the source after the next space to drop the token just read, so "LKPR
			// 121450Z 24010KT 200V280 9999 ..." yields obsTime "121450", windRaw "24010KT", group
			// "200V280" and visibilityToken "9999".
			source = source.substring(source.indexOf(" ")+1);
			obsTime = source.substring(source.indexOf("Z")-6, source.indexOf("Z"));
			
			source = source.substring(source.indexOf(" ")+1);
			// windRaw may carry a gust, as in "24010G25KT": its first three characters are the
			// direction or VRB, and the next two are the mean speed.
			windRaw = source.substring(0, source.indexOf("KT")+2);
			source = source.substring(source.indexOf(" ")+1);
			group = source.substring(0, source.indexOf(" "));
			
			source = source.substring(source.indexOf(" ")+1);
			visibilityToken = source.substring(0, source.indexOf(" "));
			
			visibility = "";
			windVariation = "";
			
			// CAVOK itself contains a "V", so the variation branch below also requires visibility
			// to be empty; CAVOK then takes the else branch and is later turned into "10000".
			if (group.compareTo("CAVOK") == 0)
			{
				visibility = group;
			}
			
			// a token with "V" after the wind is the variable wind direction range
			if (group.indexOf("V") != -1 && visibility.length() == 0)
			{
				windVariation = group;
				visibility = visibilityToken;
			}
			else
			{
				visibility = group;
			}
			
			if (visibility.compareTo("CAVOK") == 0)
			{
				visibility = "10000";
			}
			
			// The eight characters before "Q" should hold the temperature group. In the example "0
			// 15/08 " gives " 15/08 ", with three characters on each side of the slash to fit "M05".
			if (source.indexOf("Q") >= 8)
			{
				group = source.substring(source.indexOf("Q")-8, source.indexOf("Q"));
			}
			else
			{
				group = source.substring(0, source.indexOf("Q"));
			}
			
			// A slash at position 2 or earlier means the window began at the group itself, so a
			// space is prepended to keep the temperature three characters wide; otherwise three
			// characters are taken on each side of the slash.
			if (group.indexOf("/") <= 2)
			{
				tempDewPair = " " + group.substring(0, group.indexOf("/")+4);
			}
			else
			{
				tempDewPair = group.substring(group.indexOf("/")-3, group.indexOf("/")+4);
			}
			
			// The four digits after Q are parsed so that leading zeros drop: "Q0998" gives "998
			// hPa".
			pressure = Integer.toString(Integer.parseInt(source.substring(source.indexOf("Q")+1, source.indexOf("Q")+5))) + " hPa";
			
			// Adds one hour to the UTC hour, so "121450" becomes "15:50" and hour 23 becomes 0.
			obsTime = "vytvořen ve " + (Integer.parseInt(obsTime.substring(2, 4))+1)%24 + ":" + obsTime.substring(4, 6) + " hodin SEČ.\n";
			
			if (windRaw.substring(0, 3).compareTo("VRB") == 0)
			{
				windText = "  proměnlivého směru\n";
			}
			else
			{
				windText = "  ze směru " + compassPoints[(Integer.parseInt(windRaw.substring(0, 3))/22)] + "\n";
				windText = windText + "    (" + windRaw.substring(0, 3) + "°)\n";
			}
			
			if (windRaw.indexOf("G") != -1)
			{
				windText = windText + "  v nárazech\n" + "    ";
				// knots to tenths of m/s
				String gusts = Integer.toString(Integer.parseInt(windRaw.substring(windRaw.indexOf("G")+1, windRaw.indexOf("G")+3))*51444/10000);
				// 25 kt gives 25*51444/10000 = 128, printed "12,8 m/s"; a gust small enough to
				// give two digits, such as 10 kt giving 51, is printed "5,1 m/s".
				if (gusts.length() >= 3)
				{
					windText = windText + gusts.substring(0, 2) + "," + gusts.substring(2) + " m/s\n";
				}
				else
				{
					windText = windText + gusts.substring(0, 1) + "," + gusts.substring(1) + " m/s\n";
				}
			}
			
			if (windVariation.length() != 0)
			{
				// The range holds two three-digit directions around the V: "200V280" gives "200° -
				// 280°".
				windText = windText + "  směr kolísá mezi\n    " + Integer.toString(Integer.parseInt(windVariation.substring(0, 3))) + "° - " + Integer.toString(Integer.parseInt(windVariation.substring(4, 7))) + "°\n";
			}
			
			// The same conversion for the mean speed: in "24010KT" the two digits after the
			// direction give 10*51444/10000 = 51, shown as "5,1 m/s".
			String windStr = Integer.toString(Integer.parseInt(windRaw.substring(3, 5))*51444/10000);
			// tempDewPair looks like " 15/08 " or "M05/M10". The temperature always has a pad or M
			// that substring(1) removes, while a plain dew point takes only its first two digits,
			// so the trailing character is ignored.
			String tmpStr = tempDewPair.substring(0, tempDewPair.indexOf("/"));
			String dewStr = tempDewPair.substring(tempDewPair.indexOf("/")+1);
			// "M" marks a negative value
			if (tmpStr.indexOf("M") != -1)
			{
				tmpStr = "-" + Integer.toString(Integer.parseInt(tmpStr.substring(1)));
			}
			else
			{
				tmpStr = Integer.toString(Integer.parseInt(tmpStr.substring(1)));
			}
			
			if (dewStr.indexOf("M") != -1)
			{
				dewStr = "-" + Integer.toString(Integer.parseInt(dewStr.substring(1)));
			}
			else
			{
				dewStr = Integer.toString(Integer.parseInt(dewStr.substring(0, 2)));
			}
			
			// parseInt turns "M00" into "-0", and that is shown as "0".
			if (tmpStr.indexOf("-0") != -1)
			{
				tmpStr = "0";
			}
			
			if (dewStr.indexOf("-0") != -1)
			{
				dewStr = "0";
			}
			String temperature = tmpStr + " st.C";
			String dewPoint = dewStr + " st.C";	
			
			report = obsTime + "Teplota: " + temperature + "\n";
			report = report + "Rosný bod: " + dewPoint + "\n";
			report = report + "Vítr: ";
			if (windStr.length() == 3)
			{
				report = report + windStr.substring(0, 2) + "," + windStr.substring(2) + " m/s\n";
			}
			if (windStr.length() == 2)
			{
				report = report + windStr.substring(0, 1) + "," + windStr.substring(1) + " m/s\n";
			}
			// 1 kt gives "5", shown as "0,5 m/s"; calm stays "0 m/s".
			if (windStr.length() == 1)
			{
				report = report + (windStr.compareTo("0") == 0 ? "" : "0,") + windStr + " m/s\n";
			}
			// Direction, gust and variation lines are added only when the mean speed converts to a
			// non-zero value.
			if (Integer.parseInt(windStr) != 0)
			{
				report = report + windText;
			}
			report = report + "Tlak: " + pressure + "\n";
			report = report + "Dohlednost:\n  " + Integer.toString(Integer.parseInt(visibility)) + " metrů.\n";
		}
		
		// For a four-character source only these checks run, and the one that matches supplies the
		// whole text.
		if (source.indexOf("NFNF") != -1)
		{
			report = "ICAO kód tohoto města neexistuje.";
		}
		
		if (source.indexOf("DATA") != -1)
		{
			report = "Databáze je prázdná, zvolte Aktualizovat...";
		}
		
		if (source.indexOf("DATE") != -1)
		{
			report = "Report ze stanice má jiné datum, zkuste Aktualizovat. Pokud se tímto problém nevyřeší, je možné že stanice již neposílá data.";
		}
		
		if (source.indexOf("CANC") != -1)
		{
			report = "Aktualizace byla přerušena.";
		}
		
		return report;
	}
	
	/**
	 * Issues a GET request and returns the body as a String. I/O failures reach the caller after
	 * the finally block has closed the stream and the connection.
	 */
	public static String fetchUrl(String i_urlString) throws IOException
	{
		HttpConnection httpConn = null;
		InputStream iStream = null;
		String response;
		try
		{
			httpConn = (HttpConnection)Connector.open(i_urlString);
			httpConn.setRequestMethod(HttpConnection.GET);
			iStream = httpConn.openInputStream();
			
			byte[] data = null;
			int responseLength = (int)httpConn.getLength();
			// With a known length, the body is read into one array in a loop because read may
			// return fewer bytes than asked; offset stops at the bytes actually received if the
			// stream ends early. Without a length, each byte is cast to a char one at a time.
			if (responseLength > 0)
			{
				data = new byte[responseLength];
				int offset = 0;
				int count;
				while (offset < responseLength && (count = iStream.read(data, offset, responseLength - offset)) != -1)
				{
					offset += count;
				}
				response = new String(data, 0, offset);
			}
			else
			{
				StringBuffer b = new StringBuffer();
				int ch;
				while ((ch = iStream.read()) != -1)
				{
					b.append((char)ch);
				}
				
				response = b.toString();
			}
		}
		finally
		{
			if (iStream != null)
			{
				iStream.close();
			}
			if (httpConn != null)
			{
				httpConn.close();
			}
		}
		return(response);
	}
}
