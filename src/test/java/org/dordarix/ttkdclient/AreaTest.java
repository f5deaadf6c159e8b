/*
 * Checks ChooseAreaActivity when SiteSearchActivity opens it for a result. The grid starts on
 * mainland provinces, a radio button switches to the other group, and picks walk down through
 * province, city and county. names reads each grid item's "name" entry, and pick taps the item
 * with that name. The final pick finishes the chooser with an area string, which the caller writes
 * into its field.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AreaTest extends AppTest {

	private static List<String> names(Activity chooser) {
		GridView grid = (GridView) chooser.findViewById(R.id.gridview);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each adapter item is a map, and its "name" entry is the label shown.
			names.add((String) ((Map<?, ?>) grid.getAdapter().getItem(i)).get("name"));
		}
		return names;
	}

	private static void pick(Activity chooser, String name) {
		GridView grid = (GridView) chooser.findViewById(R.id.gridview);
		// The position comes from the names list, so it matches the adapter's order.
		int position = names(chooser).indexOf(name);
		grid.performItemClick(null, position, position);
	}

	@Test
	public void chooserWalksProvinceCityCountyAndReturnsTheArea() {
		SiteSearchActivity caller = start(SiteSearchActivity.class);
		// Tapping the area field starts the chooser for a result; the request's intent then starts
		// the chooser here.
		click(caller, R.id.et_area);
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		ChooseAreaActivity chooser = start(ChooseAreaActivity.class, request.intent);

		assertEquals(java.util.Arrays.asList("北京", "上海", "广东"), names(chooser));
		((RadioButton) chooser.findViewById(R.id.rbGAT)).setChecked(true);
		assertEquals(java.util.Arrays.asList("香港", "澳门", "台湾"), names(chooser));
		((RadioButton) chooser.findViewById(R.id.rbDL)).setChecked(true);

		pick(chooser, "广东");
		assertEquals(java.util.Arrays.asList("广州", "深圳"), names(chooser));
		pick(chooser, "广州");
		assertEquals(java.util.Arrays.asList("天河区", "越秀区"), names(chooser));
		pick(chooser, "天河区");

		assertTrue(chooser.isFinishing());
		assertEquals(ChooseAreaActivity.RESULT_CODE, shadowOf(chooser).getResultCode());
		Intent result = shadowOf(chooser).getResultIntent();
		// The returned area adds 省 to the province and 市 to the city, keeps the county as picked,
		// and joins the three with spaces.
		assertEquals("广东省 广州市 天河区", result.getStringExtra("addr"));
		// receiveResult hands the chooser's result to the caller as onActivityResult would, and
		// the caller fills et_area.
		shadowOf(caller).receiveResult(request.intent, shadowOf(chooser).getResultCode(), result);
		assertEquals("广东省 广州市 天河区", ((TextView) caller.findViewById(R.id.et_area)).getText().toString());
	}
}
