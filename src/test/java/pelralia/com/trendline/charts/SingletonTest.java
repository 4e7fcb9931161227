/*
 * Tests Singleton's file formats and helpers directly, without any activity: the portfolio and
 * cache files written and read back, the screen-file parser, number formatting, currency by symbol
 * suffix and the watchlist comparator. setUp loads the system info so that m_internal_storage_dir
 * is set before write puts test files there. Every file holds one record per line, with fields
 * joined by ||.
 */
package pelralia.com.trendline.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingletonTest {
	Singleton s;

	@Before
	public void setUp() throws Exception {
		s = Host.device();
		s.load_system_info(Host.app());
	}

	File write(String name, String text) throws Exception {
		File file = new File(s.m_internal_storage_dir, name);
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file;
	}

	@Test
	public void portfolioReadKeepsTheFirstOfEachSymbolAndSkipsBadFields() throws Exception {
		s.add_new_info("KO", "");
		// The IBM line gives position 5, purchase price 120.5, low alert 100, a skipped high alert
		// from x, and time added 17. The second IBM line and the ko line are ignored because those
		// symbols are already listed. Appending therefore gives KO, IBM, MSFT, and MSFT has
		// position 0.
		File file = write("p.ptf", "ibm||5||120.5||100||x||17\nko||1||2\nIBM||9||9\nmsft||7\n");
		assertTrue(s.loadPortfolio(file, null, true));
		assertEquals(3, s.stock_info_list.size());
		Singleton.StockInfo ibm = s.stock_info_list.get(1);
		assertEquals("IBM", ibm.m_symbol);
		assertEquals(5, ibm.m_position_size, 0);
		assertEquals(120.5, ibm.m_purchase_price, 0);
		assertEquals(100, ibm.m_alert_low_price, 0);
		assertEquals(0, ibm.m_alert_high_price, 0);
		assertEquals(17, ibm.m_time_added);
		assertEquals(0, s.stock_info_list.get(2).m_position_size, 0);

		// With false the list is rebuilt from the file alone, in file order IBM, KO, MSFT, and a
		// missing file returns false.
		assertTrue(s.loadPortfolio(file, null, false));
		assertEquals("IBM KO MSFT", s.stock_info_list.get(0).m_symbol + " " + s.stock_info_list.get(1).m_symbol + " " + s.stock_info_list.get(2).m_symbol);
		assertFalse(s.loadPortfolio(new File(s.m_internal_storage_dir, "missing.ptf"), null, false));
	}

	@Test
	public void portfolioWriteReadsBack() throws Exception {
		Singleton.StockInfo info = s.add_new_info("VOD.L", "Vodafone");
		info.m_alert_high_price = 80;
		info.m_time_added = 99;
		File file = new File(s.m_internal_storage_dir, "out.ptf");
		// Clearing the list before reading back proves that the symbol, high alert and time added
		// all came from the written file.
		assertTrue(s.savePortfolio(file, null));
		s.stock_info_list.clear();
		s.loadPortfolio(file, null, true);
		assertEquals("VOD.L", s.stock_info_list.get(0).m_symbol);
		assertEquals(80, s.stock_info_list.get(0).m_alert_high_price, 0);
		assertEquals(99, s.stock_info_list.get(0).m_time_added);
	}

	@Test
	public void cacheWriteReadsBackAndAReadStopsAtABadValue() throws Exception {
		s.add_new_info("AAPL", "");
		s.m_duration_index = 5;
		s.m_show_trendlines = false;
		s.m_disabled = true;
		s.m_current_screen_date = "2026-12-14";
		s.m_screener_timestamp = 1234567890123L;
		s.saveCache();
		// s is fetched from Host again and loadCache reads the file that saveCache just wrote,
		// restoring each setting and the stock list.
		s = Host.device();
		s.loadCache(Host.app());
		assertEquals(5, s.m_duration_index);
		assertFalse(s.m_show_trendlines);
		assertTrue(s.m_disabled);
		assertEquals("2026-12-14", s.m_current_screen_date);
		assertEquals(1234567890123L, s.m_screener_timestamp);
		assertEquals("AAPL", s.stock_info_list.get(0).m_symbol);

		// Reading stops at duration||x and returns false. The empty screen date keeps the earlier
		// value and view_mode 0 is applied. sortby_index 3, after the bad line, is never reached,
		// so it stays 0.
		File bad = write("bad.txt", "current_screen_date||\nview_mode||0\nduration||x\nsortby_index||3\n");
		assertFalse(s.loadCache(bad, null));
		assertEquals("2026-12-14", s.m_current_screen_date);
		assertEquals(0, s.m_view_mode);
		assertEquals(0, s.m_sortby_index);
	}

	@Test
	public void screenFileReadsScreensHeadersAndRows() throws Exception {
		// The row before any header is dropped. A header with only three fields starts no screen,
		// so MSFT joins the screen before it. The last screen counts even though it has no rows.
		File file = write("d.scr", "LOST||1\n<x||Breakout||7||Top line breakout 1y>Symbol||Close\nAAPL||190\nVOD--L||72\n"
				+ "<x||bad||header>ignored\nMSFT||400\n<x||Wedge||9||Rising Wedge>Symbol\n");
		assertTrue(s.load_screen_file(file.getPath(), Host.app()));
		assertEquals(file.getPath(), s.m_current_screen_data_path);
		assertEquals(2, s.screen_list.size());
		Singleton.ScreenInfo first = s.screen_list.get(0);
		assertEquals("Top line breakout 1y", first.m_name);
		assertEquals("Breakout", first.m_category);
		assertEquals("7", first.m_id);
		assertEquals("Symbol||Close", first.m_header);
		assertEquals("Top line breakout", first.m_zh_name);
		assertEquals("[AAPL||190, VOD--L||72, MSFT||400]", first.m_content.toString());
		assertEquals("Wedges", s.screen_list.get(1).m_zh_name);
		assertEquals(1, s.findScreen("Rising Wedge"));
		assertFalse(s.load_screen_file(new File(s.m_internal_storage_dir, "none.scr").getPath(), Host.app()));
	}

	@Test
	public void formatNumberFitsTheLimit() {
		// A limit of 2 gives # even for a single digit. With a limit of 4, 123456 becomes 123k and
		// 1234567 becomes 1.2m. Decimals are cut to fill the width (12.345 gives 12.3), 12.0 drops
		// its point and 999.6 rounds to 1000.
		assertEquals("#", s.format_number(5, 2));
		assertEquals("1234", s.format_number(1234, 4));
		assertEquals("123k", s.format_number(123456, 4));
		assertEquals("12.3", s.format_number(12.345, 4));
		assertEquals("3.142", s.format_number(3.14159, 5));
		assertEquals("12", s.format_number(12.0, 4));
		assertEquals("1000", s.format_number(999.6, 4));
		assertEquals("12k", s.format_number(12345, 4));
		assertEquals("1.2m", s.format_number(1234567, 4));
		assertEquals("123m", s.format_number(123456789, 4));
	}

	@Test
	public void currencyFollowsTheMarketSuffix() {
		// The currency follows the dotted suffix without regard to case, so .pa gives €, and .TO
		// keeps $. The stored VOD--L form has no dot and falls back to $.
		assertEquals("$", s.get_currency_symbol("AAPL"));
		assertEquals("$", s.get_currency_symbol("RY.TO"));
		assertEquals("£", s.get_currency_symbol("VOD.L"));
		assertEquals("€", s.get_currency_symbol("AIR.pa"));
		assertEquals("¥", s.get_currency_symbol("600000.SS"));
		assertEquals("$", s.get_currency_symbol("VOD--L"));
	}

	@Test
	public void comparatorOrdersByEachRule() {
		Singleton.StockInfo a = s.new StockInfo("b", "");
		a.m_time_added = 5;
		a.m_change = 1;
		a.m_last_trade_price = 0;
		Singleton.StockInfo b = s.new StockInfo("a", "");
		b.m_time_added = 9;
		b.m_change = -1;
		b.m_last_trade_price = 10;
		// a was added earlier, has the later symbol, rose and has no price, and b is the opposite.
		// Rule 0 puts the higher time added first, so a follows b, and rule 1 orders by symbol.
		// When b's change is 0, rule 2 returns 0 while rule 3 still puts a first, and rule 7
		// returns 0.
		assertEquals(1, s.new StockInfoComparator(0).compare(a, b));
		assertTrue(s.new StockInfoComparator(1).compare(a, b) > 0);
		assertEquals(-1, s.new StockInfoComparator(2).compare(a, b));
		b.m_change = 0;
		assertEquals(0, s.new StockInfoComparator(2).compare(a, b));
		assertEquals(-1, s.new StockInfoComparator(3).compare(a, b));
		assertEquals(0, s.new StockInfoComparator(7).compare(a, b));
	}
}
