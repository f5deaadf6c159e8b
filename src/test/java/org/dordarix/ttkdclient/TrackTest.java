/*
 * Drives the waybill screens through Robolectric: MainActivity's search box, BillSearchActivity
 * with its history list, and BillDetailActivity's tracking view. Every accepted search is expected
 * to start BillDetailActivity with the number in the "mailno" extra and to record the number once
 * in the billhistory table, which history() reads back through DBOpenHelper. Scans write a Code
 * 128 picture to a temporary PNG, name it in the ttkd.camera property and run CaptureActivity,
 * which decodes that file and returns the text. The last test builds a DBOpenHelper whose raw
 * resource fails partway, to check that a broken first copy of the database is not kept.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.activity.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.dordarix.db.DBOpenHelper;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Waybill search (Home and 我要查件), search history, tracking and scanning. */
public class TrackTest extends AppTest {

	/**
	 * Runs after every test so that a picture left by scan() is not decoded by a later
	 * CaptureActivity; with the property cleared, CaptureActivity falls back to the TTKD_CAMERA
	 * environment variable.
	 */
	@After
	public void noCamera() {
		System.clearProperty("ttkd.camera");
	}

	@Test
	public void homeSearchOpensTrackingAndStoresNumberOnce() {
		MainActivity main = start(MainActivity.class);
		// Empty, eleven digits, and twelve characters with a letter are all refused with the same
		// toast, so length alone does not pass the check: all twelve characters must be digits.
		for (String bad : new String[] { "", "12345678901", "12345678901a" }) {
			// Clears earlier toasts so the message checked belongs to this round.
			ShadowToast.reset();
			type(main, R.id.et_number, bad);
			click(main, R.id.bt_search);
			assertEquals("请输入12位单号!", toast());
			assertNull(started(main));
		}
		for (int i = 0; i < 2; i++) {
			type(main, R.id.et_number, "123456789012");
			click(main, R.id.bt_search);
			assertTracking(main, "123456789012");
		}
		// A successful search leaves the input field empty.
		assertEquals("", text(main, R.id.et_number));
		assertEquals("[123456789012]", history().toString());
	}

	@Test
	public void searchScreenKeepsHistoryOpensRowsAndClears() {
		BillSearchActivity search = start(BillSearchActivity.class);
		type(search, R.id.et_billcode, "1234");
		click(search, R.id.bt_submit);
		assertEquals("请输入12位单号!", toast());
		assertNull(started(search));
		// The third number repeats the first, so the list ends with two rows, not three.
		for (String no : new String[] { "123456789012", "112233445566", "123456789012" }) {
			type(search, R.id.et_billcode, no);
			click(search, R.id.bt_submit);
			assertTracking(search, no);
		}
		ListView list = (ListView) search.findViewById(R.id.list_search);
		ListAdapter rows = list.getAdapter();
		assertEquals(2, rows.getCount());
		android.view.View row = rows.getView(1, null, list);
		assertEquals("112233445566", ((TextView) row.findViewById(R.id.tv_billcode)).getText().toString());
		// 19 is the length of a "yyyy-MM-dd HH:mm:ss" time, e.g. "2024-05-08 15:30:00".
		assertEquals(19, ((TextView) row.findViewById(R.id.tv_datetime)).getText().length());
		// Tapping a history row opens tracking for that row's number, like a fresh search.
		shadowOf(list).performItemClick(1);
		assertTracking(search, "112233445566");

		// ll_clear empties both the shown list and the table.
		click(search, R.id.ll_clear);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, history().size());
	}

	@Test
	public void trackingShowsNewestFirstWithSignerInHeader() {
		// Starts the detail screen directly, as the search screens do, with only the "mailno"
		// extra.
		BillDetailActivity detail = track("123456789012");
		assertEquals("运单号：123456789012", text(detail, R.id.tvname));
		ListAdapter steps = ((ListView) detail.findViewById(R.id.list_billdetail)).getAdapter();
		// Index 0 is the signing and index 3 the first receipt, so steps are shown newest first,
		// while CourierServer.track answers oldest first.
		assertEquals(4, steps.getCount());
		assertEquals("已签收，签收人：张三", step(detail, 0));
		assertEquals("广东省广州市天河区营业部 已收件", step(detail, 3));
		// The header takes its time from the newest step and its sign line from the part of that
		// step after the comma, here "签收人：张三".
		assertEquals("2024-05-08 15:30:00", text(detail, R.id.tv_dtime));
		assertEquals("签收人：张三", text(detail, R.id.tv_sign));

		// A number with no steps ends in an alert rather than an empty list.
		track("000000000000");
		assertEquals("没有该运单记录!", alert());
	}

	@Test
	public void headerCutsSignerOnlyWhenMarkedWithEitherComma() {
		// This step has a comma but no signer, so the header keeps the whole text; the second
		// number's step shows only its signer part.
		assertEquals("天津转运中心 已发出，下一站 北京转运中心", text(track("135792468024"), R.id.tv_sign));
		assertEquals("签收人:赵七", text(track("246813579135"), R.id.tv_sign));
	}

	@Test
	public void homeScanTracksTwelveDigitsAndOnlyEmptiesFieldOtherwise() throws Exception {
		MainActivity main = start(MainActivity.class);
		// A twelve-digit scan fills the field, then searches as the button would.
		scan(main, "987654321098");
		assertEquals("987654321098", text(main, R.id.et_number));
		assertTracking(main, "987654321098");
		// Any other text empties the field, starts nothing and adds no history row.
		scan(main, "TT-12345");
		assertEquals("", text(main, R.id.et_number));
		assertNull(started(main));
		assertEquals("[987654321098]", history().toString());
	}

	@Test
	public void searchScreenScanListsTwelveDigitsAndOnlyEmptiesFieldOtherwise() throws Exception {
		BillSearchActivity search = start(BillSearchActivity.class);
		scan(search, "112233445566");
		assertTracking(search, "112233445566");
		assertEquals(1, ((ListView) search.findViewById(R.id.list_search)).getAdapter().getCount());

		// Same rule on the search screen: the field is emptied and the list keeps its one row.
		scan(search, "TT-12345");
		assertEquals("", text(search, R.id.et_billcode));
		assertNull(started(search));
		assertEquals("[112233445566]", history().toString());
	}

	@Test
	public void aFailedFirstCopyOfTheDatabaseIsThrownAndDoneAgain() {
		final Resources res = RuntimeEnvironment.getApplication().getResources();
		// Wraps the application so that only this helper's raw resources are the failing ones;
		// history() still uses the real application.
		DBOpenHelper failing = new DBOpenHelper(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Resources getResources() {
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public InputStream openRawResource(int id) {
						return new FilterInputStream(res.openRawResource(id)) {
							int reads;

							@Override
							public int read(byte[] b) throws IOException {
								// Only read(byte[]) is counted: the first three calls copy data,
								// the fourth throws, so the copy stops after three buffers.
								if (++reads > 3)
									throw new IOException("disk full");
								return super.read(b);
							}
						};
					}
				};
			}
		});
		try {
			// The first statement makes the helper copy the database from the raw resource, which
			// fails.
			failing.opersql("delete from billhistory");
			fail();
		} catch (RuntimeException e) {
			// The IOException comes back as the cause of a RuntimeException.
			assertEquals("disk full", e.getCause().getMessage());
		}
		// history() opens the database through getInstance on the real application; getting an
		// empty table there shows the half-written copy was thrown away and the copy done again.
		assertEquals(0, history().size());
	}

	/** Presses the screen's scan button with the barcode of text before the stand-in camera. */
	private static void scan(Activity caller, String text) throws Exception {
		BitMatrix bars = new Code128Writer().encode(text, BarcodeFormat.CODE_128, 300, 80);
		BufferedImage picture = new BufferedImage(bars.getWidth(), bars.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < bars.getWidth(); x++)
			for (int y = 0; y < bars.getHeight(); y++)
				picture.setRGB(x, y, bars.get(x, y) ? 0 : 0xFFFFFF);
		File file = File.createTempFile("camera", ".png");
		file.deleteOnExit();
		ImageIO.write(picture, "png", file);
		// CaptureActivity reads the picture named by this property in onCreate.
		System.setProperty("ttkd.camera", file.getPath());

		click(caller, R.id.bt_scan);
		// The scan button must start CaptureActivity for a result.
		IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
		// Takes the same start off the caller's queue so a later started() check does not return
		// the capture request.
		started(caller);
		// create() runs onCreate, which decodes the picture, sets the result and finishes at once.
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request.intent).create().get();
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		// Delivers the capture result back to the caller as onActivityResult would receive it.
		shadowOf(caller).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		idle();
	}

	private static BillDetailActivity track(String mailno) {
		return start(BillDetailActivity.class, new Intent().putExtra("mailno", mailno));
	}

	private static void assertTracking(Activity activity, String mailno) {
		Intent next = started(activity);
		// The next started activity must be the tracking screen, carrying exactly this number.
		assertEquals(BillDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(mailno, next.getExtras().getString("mailno"));
	}

	private static String step(BillDetailActivity detail, int i) {
		ListView list = (ListView) detail.findViewById(R.id.list_billdetail);
		// Builds row i afresh from the adapter and reads its address text, the step's description.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_address)).getText().toString();
	}

	/** The waybill numbers in the billhistory table. */
	private static List<String> history() {
		List<String> codes = new ArrayList<String>();
		// The callback walks the cursor and keeps the first column of each row, in the order the
		// query returns.
		DBOpenHelper.getInstance(RuntimeEnvironment.getApplication()).query("select billcode from billhistory", rs -> {
			while (rs.moveToNext())
				codes.add(rs.getString(0));
			return true;
		});
		return codes;
	}
}
