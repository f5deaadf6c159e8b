/*
 * Drives the complaint and feedback forms through their validation alerts one rule at a time. It
 * then checks the request that CourierServer last recorded and reads the text of the about,
 * contraband and services screens. The "mobile" and "customer" preferences are written before a
 * form starts, because the forms prefill the phone from them and the feedback row only reaches its
 * form once they exist. Each submit expects exactly one alert. Each step therefore fixes only the
 * field the previous alert named, so the next rule in the chain becomes the one that fails.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.dordarix.customer.ComplaintReq;
import org.dordarix.util.PreferenceUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ttkdserver.CourierServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Complaint, feedback and the screens that only inform. */
public class FeedbackTest extends AppTest {

	/**
	 * Both forms use the same submit id, so one helper serves both; it clicks and compares the
	 * single alert that click raised.
	 */
	private static void submit(Activity activity, String expectedAlert) {
		click(activity, R.id.bt_submit);
		assertEquals(expectedAlert, alert());
	}

	@Test
	public void complaintChecksInOrderAndIsSentAsComplaint() {
		PreferenceUtils.setPrefString(RuntimeEnvironment.getApplication(), "mobile", "13900010001");
		PreferenceUtils.setPrefString(RuntimeEnvironment.getApplication(), "customer", "13900010001");
		ComplainActivity form = start(ComplainActivity.class);
		// The phone field starts out holding the stored "mobile" value, not empty.
		assertEquals("13900010001", text(form, R.id.et_tel));
		// Only the prefilled phone has a value yet, so the all-fields check is the first rule to
		// fail.
		submit(form, "请填写所有内容！");

		type(form, R.id.et_linkMan, "李四");
		type(form, R.id.et_area, "广东省 深圳市 南山区");
		type(form, R.id.et_detail, "科技园1号");
		type(form, R.id.et_complain, "快件三天未派送");
		type(form, R.id.et_billcode, "12345");
		// Both phones get five digits, so the bill code, which is checked first, fails alone. Each
		// later step repairs one field and exposes the next rule: 12-digit bill code, then contact
		// phone, then recipient phone, then a complete area.
		type(form, R.id.et_tel, "12345");
		type(form, R.id.et_phone, "12345");
		submit(form, "请输入12位运单号！");
		type(form, R.id.et_billcode, "880000000001");
		submit(form, "联系电话格式错误！");
		type(form, R.id.et_tel, "13900010001");
		submit(form, "收件人电话格式错误！");
		type(form, R.id.et_phone, "15800010002");
		// An area short of its county counts as not filled in.
		type(form, R.id.et_area, "广东省 深圳市 ");
		submit(form, "请填写所有内容！");
		type(form, R.id.et_area, "广东省 深圳市 南山区");
		submit(form, "投诉成功！");

		// Only the last complaint is read, so the assertions cover the single successful submit
		// above.
		ComplaintReq sent = CourierServer.lastComplaint();
		assertEquals("投诉", sent.getComplaintType());
		assertEquals("880000000001", sent.getBillcode());
		assertEquals("快件三天未派送", sent.getContent());
		// The county is the third space-separated part of the area field.
		assertEquals("南山区", sent.getAddressBook().getCounty());
		assertEquals("15800010002", sent.getAddressBook().getTel());
	}

	/** 更多 -> 意见反馈, as the tab shows it. */
	private static Intent openFeedback() {
		MainActivity main = start(MainActivity.class);
		// The empty loop body is intended: each call in the condition takes one intent the start
		// opened, so the intent returned at the end is the one from the menu tap.
		while (started(main) != null) { // drop what the start itself opened
		}
		((RadioButton) main.findViewById(R.id.rbMore)).setChecked(true);
		idle();
		// Position 4 of the "more" list is the feedback row.
		shadowOf((ListView) main.findViewById(R.id.list_more)).performItemClick(4);
		idle();
		return started(main);
	}

	@Test
	public void feedbackNeedsLoginThenIsSentAsSuggestion() {
		// With no login preferences stored, the same row leads to the login screen instead of the
		// form.
		assertEquals(LoginActivity.class.getName(), openFeedback().getComponent().getClassName());

		PreferenceUtils.setPrefString(RuntimeEnvironment.getApplication(), "mobile", "13900010003");
		PreferenceUtils.setPrefString(RuntimeEnvironment.getApplication(), "customer", "13900010003");
		Intent intent = openFeedback();
		assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
		FeedbackActivity form = start(FeedbackActivity.class, intent);
		assertEquals("13900010003", text(form, R.id.et_tel));
		type(form, R.id.et_opinion, "希望增加夜间取件");
		submit(form, "请填写所有内容！");
		type(form, R.id.et_name, "王五");
		// An empty phone gets the format alert rather than the fill-in one, so the fill-in check
		// here covers only name and opinion.
		type(form, R.id.et_tel, "");
		submit(form, "联系电话格式错误！");
		type(form, R.id.et_tel, "13900010003");
		submit(form, "意见提交成功！");

		ComplaintReq sent = CourierServer.lastComplaint();
		// Feedback travels in the same request type as a complaint and is told apart only by its
		// type string; it also carries the stored customer.
		assertEquals("建议", sent.getComplaintType());
		assertEquals("13900010003", sent.getCustomer());
		assertEquals("希望增加夜间取件", sent.getContent());
		assertEquals("王五", sent.getAddressBook().getLinkMan());
	}

	/** All text on the screen, joined. */
	private static String allText(View view) {
		// A TextView (edit texts and buttons included) gives its text plus a newline and ends the
		// walk there. Any other ViewGroup joins its children depth-first in order, and all other
		// views give "".
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder out = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(allText(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}

	@Test
	public void infoScreensCarryTheirContent() throws Exception {
		AboutActivity about = start(AboutActivity.class);
		// The version is read from the package manager, so the check follows whatever versionName
		// the build sets.
		String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
		// contains is used because the screen shows more than the version line.
		assertTrue(allText(about.findViewById(android.R.id.content)).contains("版本 " + version));

		ContrabandActivity contraband = start(ContrabandActivity.class);
		assertEquals("禁运品", text(contraband, R.id.tvname));
		assertTrue(allText(contraband.findViewById(android.R.id.content)).contains("危险品"));

		ServicesActivity services = start(ServicesActivity.class);
		assertEquals("服务指南", text(services, R.id.tvname));
		assertTrue(allText(services.findViewById(android.R.id.content)).contains("派送范围"));
	}
}
