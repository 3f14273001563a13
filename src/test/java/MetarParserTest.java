/*
 * Checks that MetarParser turns the temperature/dew point group before the pressure into two
 * report lines. The cases cover an M prefix meaning minus, a leading zero being dropped, and
 * CAVOK, gusts, variable wind and fog before the group.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MetarParserTest
{
	@Test
	public void temperatureAndDewPointFromTheGroupBeforePressure()
	{
		// Each row holds a raw report, then the expected temperature and dew point; for example
		// M02/M05 must give -2 and -5, and 08 must give 8.
		String[][] cases = {
			{"LKPR 171630Z 24010KT 9999 FEW030 15/08 Q1015 NOSIG", "15", "8"},
			{"LKMT 171600Z 31015G25KT 280V340 CAVOK M02/M05 Q0998", "-2", "-5"},
			{"LKPR 171630Z 24010KT 9999 FEW030 15/M02 Q1015", "15", "-2"},
			{"LKPR 171630Z VRB02KT 9999 FEW030 M05/M07 Q1020", "-5", "-7"},
			{"LKPR 171630Z 24010KT CAVOK 15/08 Q1015", "15", "8"},
			{"LKPR 171630Z 24010KT CAVOK 05/M02 Q1015", "5", "-2"},
			{"LKPR 171630Z 00000KT 0800 FG M01/M01 Q1030", "-1", "-1"},
		};
		for (String[] c : cases)
		{
			String report = new MetarParser().parseReport(c[0]);
			// Both lines must be adjacent and in this order; on failure the message shows the
			// whole decoded report.
			assertTrue(c[0] + " gives\n" + report,
				report.contains("Teplota: " + c[1] + " st.C\nRosný bod: " + c[2] + " st.C\n"));
		}
	}
}
