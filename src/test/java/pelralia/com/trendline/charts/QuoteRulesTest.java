/*
 * Tests symbol translation and quote parsing directly: Singleton's googlofy and degooglofy, and
 * calculateService's separate_list, update_quote and update_sina_quote. The service is created but
 * never started. Each test begins from a reset Singleton, since the update methods write into its
 * stock list.
 */
package pelralia.com.trendline.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuoteRulesTest {
	Singleton s;
	calculateService service;

	@Before
	public void setUp() throws Exception {
		s = Host.device();
		service = Robolectric.buildService(calculateService.class, new Intent()).create().get();
	}

	@Test
	public void googlofyAndDegooglofyRoundTrip() {
		assertEquals("US:AAPL", s.googlofy("AAPL", service));
		assertEquals("TSE:RY", s.googlofy("RY.TO", service));
		assertEquals("LON:VOD", s.googlofy("VOD.l", service));
		assertEquals("ASX:BHP", s.googlofy("BHP.AX", service));
		assertEquals("NSE:INFY", s.googlofy("INFY.NS", service));
		assertEquals("SGX:D05", s.googlofy("D05.SI", service));
		assertEquals(".DJI", s.googlofy("^DJI", service));
		// A suffix with no rule, such as .HK or .PA, maps to an empty string.
		assertEquals("", s.googlofy("0700.HK", service));
		assertEquals("", s.googlofy("AIR.PA", service));
		assertEquals("^DJI", s.degooglofy(".DJI", "INDEXDJX"));
		assertEquals("RY.TO", s.degooglofy("RY", "TSE"));
		// Both TSE and CVE map back to .TO, so translating there and back is not one-to-one.
		assertEquals("ABC.TO", s.degooglofy("ABC", "CVE"));
		assertEquals("VOD.L", s.degooglofy("VOD", "LON"));
		assertEquals("BHP.AX", s.degooglofy("BHP", "ASX"));
		assertEquals("INFY.NS", s.degooglofy("INFY", "NSE"));
		// An exchange with no suffix rule returns the symbol unchanged.
		assertEquals("AAPL", s.degooglofy("AAPL", "NASDAQ"));
	}

	@Test
	public void separateListSendsChineseSymbolsToSina() {
		// Symbols are lowercased, and those ending in .sz or --ss go to the second list. Each of
		// those also gets a form with the exchange before the digits, e.g. 600000--SS becomes
		// sh600000.
		service.separate_list("AAPL,000001.SZ,vod.l,600000--SS");
		assertEquals("aapl,vod.l", service.m_symbol_list);
		assertEquals("000001.sz,600000--ss", service.m_zh_symbol_list);
		assertEquals("sz000001,sh600000", service.m_zh_sina_symbol_list);
		service.separate_list("000001.SZ");
		// With only such a symbol, the general list is left empty.
		assertEquals("", service.m_symbol_list);
	}

	@Test
	public void updateQuoteTakesOnlyAnEightFieldLine() {
		Singleton.StockInfo info = s.add_new_info("VOD.L", "");
		// Quoted fields are respected when splitting, so the comma inside the company name stays
		// in one of the eight fields.
		assertTrue(service.update_quote("72.50,\"71.10 - 73.00\",\"+1.25%\",31000000,\"12/14/2026\",\"4:00pm\",\"Vodafone, Plc\",71.60", "vod.l"));
		assertEquals(72.5, info.m_last_trade_price, 0);
		assertEquals("71.10 - 73.00", info.m_days_range);
		assertEquals("+1.25%", info.m_perc_change);
		assertEquals("12/14/2026, 4:00pm", info.m_trade_time);
		assertEquals("Vodafone, Plc", info.m_company_name);
		// m_change is the price minus the last field: 72.50 - 71.60 = 0.9.
		assertEquals(0.9, info.m_change, 1e-9);

		info.m_google_realtime_set = true;
		// With m_google_realtime_set the line is still accepted but the price is kept, and an N/A
		// last field gives a change of 0.
		assertTrue(service.update_quote("99,\"1 - 2\",\"0%\",1,\"d\",\"t\",\"n\",N/A", "VOD.L"));
		assertEquals(72.5, info.m_last_trade_price, 0);
		assertEquals(0, info.m_change, 0);

		// A two-field line is rejected and leaves the earlier values in place.
		assertFalse(service.update_quote("\"VOD.L\",\"No such ticker symbol\"", "VOD.L"));
		assertEquals("1 - 2", info.m_days_range);
	}

	@Test
	public void updateSinaQuoteReadsFieldsByPosition() {
		String fields = "Ping An,11.60,11.50,11.73,11.80,11.40,11.72,11.73,1000,11700,4000,11.72,2500,11.71";
		// Zeros pad the record so the date and time land at positions 30 and 31.
		for (int i = 14; i < 30; i++) {
			fields += ",0";
		}
		service.update_sina_quote("var hq_str_sz000001=\"" + fields + ",2026-12-14,15:00:00,00\";", "000001.SZ");
		Singleton.StockInfo info = s.stock_info_list.get(s.findInList("000001.SZ"));
		// The stored name differs from the record's first field.
		assertEquals("Ping An Bank Co., Ltd.", info.m_company_name);
		assertEquals(11.73, info.m_last_trade_price, 0);
		// The change is field 3 minus field 2: 11.73 - 11.50 = 0.23, about 2% of 11.50.
		assertEquals(0.23, info.m_change, 1e-9);
		assertEquals("2%", info.m_perc_change);
		// The range runs from field 5 to field 4, written without trailing zeros.
		assertEquals("11.4 - 11.8", info.m_days_range);
		// The volume reads as field 13, an @, then field 12 over 100: 11.71@25 from 2500.
		assertEquals("11.71@25", info.m_volume);
		assertEquals("2026-12-14 15:00:00", info.m_trade_time);

		// An empty record still leaves an entry with a zero price and an N/A range.
		service.update_sina_quote("var hq_str_sh600000=\"\";", "600000.SS");
		Singleton.StockInfo empty = s.stock_info_list.get(s.findInList("600000.SS"));
		assertEquals(0, empty.m_last_trade_price, 0);
		assertEquals("N/A", empty.m_days_range);

		// A reply that is not a record still returns true and changes no values.
		assertTrue(service.update_sina_quote("<html>Service Unavailable</html>\n", "600000.SS"));
		assertEquals(0, empty.m_last_trade_price, 0);
	}
}
