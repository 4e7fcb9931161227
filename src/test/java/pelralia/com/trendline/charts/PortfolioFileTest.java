/*
 * Tests exporting the watchlist to a .ptf file and importing one back through LookupActivity's
 * menu. setUp resets the device, adds IBM with a low alert of 150 and then AAPL, and sets the
 * quote time to now before the lookup screen starts. Each line of a .ptf file holds a lowercased
 * symbol and five values separated by ||, in list order. Dialog titles and buttons are checked
 * through the latest dialog shown.
 */
package pelralia.com.trendline.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PortfolioFileTest {
	Singleton s;
	LookupActivity lookup;

	@Before
	public void setUp() throws Exception {
		s = Host.device();
		s.add_new_info("IBM", "").m_alert_low_price = 150;
		s.add_new_info("AAPL", "");
		s.m_quote_timestamp = System.currentTimeMillis();
		lookup = Robolectric.setupActivity(LookupActivity.class);
	}

	FileSaveActivity export(String name) {
		shadowOf(lookup).clickMenuItem(R.id.export_menuitem);
		FileSaveActivity activity = Robolectric.buildActivity(FileSaveActivity.class, Host.nextActivity()).setup().get();
		((EditText) activity.findViewById(R.id.portfolio_name_field)).setText(name);
		activity.findViewById(R.id.save_button).performClick();
		return activity;
	}

	static String title() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void exportWritesThePtfFile() throws Exception {
		export("mylist");
		File file = new File(s.m_public_storage_dir, "mylist.ptf");
		assertEquals("Success", title());
		// Lines follow the list's order, which puts AAPL before IBM even though IBM was added
		// first; IBM's third value is its alert low of 150.
		assertEquals("aapl||0.0||0.0||0.0||0.0||0\nibm||0.0||0.0||150.0||0.0||0\n", Singleton.loadFileAsString(file.getPath()));
	}

	@Test
	public void exportRefusesAnEmptyNameAndAsksBeforeOverwriting() throws Exception {
		FileSaveActivity activity = export("");
		assertEquals("Error", title());
		// The home item returns by starting LookupActivity.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(LookupActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
		new FileWriter(new File(s.m_public_storage_dir, "old.ptf")).append("ko\n").close();
		export("old");
		assertEquals("File exists", title());
		// Negative leaves the existing file as it was; positive on the next try overwrites it with
		// the list.
		Host.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("ko\n", Singleton.loadFileAsString(s.m_public_storage_dir + "/old.ptf"));
		export("old");
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Singleton.loadFileAsString(s.m_public_storage_dir + "/old.ptf").startsWith("aapl||"));
	}

	FileOpenActivity openImport() {
		shadowOf(lookup).clickMenuItem(R.id.import_menuitem);
		return Robolectric.buildActivity(FileOpenActivity.class, Host.nextActivity()).setup().get();
	}

	void importFile(int button) throws Exception {
		// The KO line gives purchase price 42.5 as its second value and alert high 50 as its
		// fourth; the ibm line holds a symbol only.
		new FileWriter(new File(s.m_public_storage_dir, "other.ptf")).append("ko||10||42.5||40||50||7\nibm\n").close();
		FileOpenActivity activity = openImport();
		ListView files = (ListView) activity.findViewById(R.id.fileListView);
		// Files are listed by name without the .ptf extension.
		assertEquals("other", files.getAdapter().getItem(0));
		shadowOf(files).performItemClick(0);
		Host.press(button);
		assertEquals("Success", title());
		Host.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// A finished import sets m_need_to_invalidate on the Singleton.
		assertTrue(s.m_need_to_invalidate);
	}

	@Test
	public void importWithTheFolderGoneListsNoFiles() {
		// File.delete only removes an empty folder; with the folder gone the screen lists nothing
		// rather than failing.
		new File(s.m_public_storage_dir).delete();
		assertEquals(0, ((ListView) openImport().findViewById(R.id.fileListView)).getAdapter().getCount());
	}

	@Test
	public void importOverwritesTheList() throws Exception {
		importFile(DialogInterface.BUTTON_POSITIVE);
		// Overwrite replaces AAPL and IBM with the file's KO and IBM, leaving two entries with KO
		// first.
		assertEquals(2, s.stock_info_list.size());
		assertEquals("KO", s.stock_info_list.get(0).m_symbol);
		assertEquals(42.5, s.stock_info_list.get(0).m_purchase_price, 0);
		assertEquals(50, s.stock_info_list.get(0).m_alert_high_price, 0);
	}

	@Test
	public void importMergesIntoTheList() throws Exception {
		importFile(DialogInterface.BUTTON_NEUTRAL);
		// Merge keeps AAPL and IBM, IBM still with its alert low of 150, and adds KO for three
		// entries, so the file's ibm line adds no duplicate.
		assertEquals(3, s.stock_info_list.size());
		assertEquals("AAPL", s.stock_info_list.get(0).m_symbol);
		assertEquals(150, s.stock_info_list.get(1).m_alert_low_price, 0);
		assertEquals("KO", s.stock_info_list.get(2).m_symbol);
	}
}
