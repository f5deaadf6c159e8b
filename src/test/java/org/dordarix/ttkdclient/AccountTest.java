/*
 * Drives the account screens end to end against the running courier server: registration, login,
 * the SMS reset of a forgotten password, profile name and email, password change and logout. Each
 * test makes a fresh mobile with newMobile and registers it through the register screen. It then
 * checks toasts, alerts, started activities and the stored preference strings. The helpers share
 * the app-wide list of started activities, so a test reads each started intent right after the
 * step that made it. login empties that list first, so its check sees only the login's own result.
 */
package org.dordarix.ttkdclient;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.dordarix.util.PreferenceUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ttkdserver.CourierServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

	/**
	 * The password-rule message, expected from the register, reset and change-password screens
	 * alike.
	 */
	private static final String PASSWORD_RULE = "请填写6-12位由字母和数字组成的密码！";
	/**
	 * Counts up across all tests of the class, so two mobiles made within the same second still
	 * differ.
	 */
	private static int seq;

	private static String newMobile() {
		// Builds "18", then the current second modulo 100000 padded to five digits, then seq
		// padded to four; at second 1700000123 with seq 7 this gives "18001230007". The result has
		// 11 digits while seq stays below 10000.
		return String.format("18%05d%04d", (System.currentTimeMillis() / 1000) % 100000, seq++);
	}

	/**
	 * Reads a preference string; a key that was never written gives null.
	 */
	private static String pref(String key) {
		return PreferenceUtils.getPrefString(RuntimeEnvironment.getApplication(), key, null);
	}

	/**
	 * Fills both fields and taps the register button, leaving the toast, alert and started intent
	 * for the caller to check.
	 */
	private static RegisterActivity register(String mobile, String password) {
		RegisterActivity reg = start(RegisterActivity.class);
		type(reg, R.id.et_name, mobile);
		type(reg, R.id.et_pswd, password);
		click(reg, R.id.bt_zc);
		return reg;
	}

	/** A registered user, made through the register screen; what it started is passed over. */
	private static void newUser(String mobile, String password) {
		RegisterActivity reg = register(mobile, password);
		// A failed registration starts nothing, so started() gives null and getComponent throws,
		// failing the test here.
		assertEquals(LoginActivity.class.getName(), started(reg).getComponent().getClassName());
	}

	private static LoginActivity login(String mobile, String password) {
		LoginActivity login = start(LoginActivity.class);
		// Each started() call removes one intent, so this loop empties the list; without it,
		// loggedIn could read an intent left by register or by an earlier login.
		while (started(login) != null) {
			// drops what earlier steps started
		}
		type(login, R.id.lname, mobile);
		type(login, R.id.lpswd, password);
		click(login, R.id.bt_dl);
		return login;
	}

	/** Logs in and checks that it worked, i.e. that the server knows this password. */
	private static void loggedIn(String mobile, String password) {
		LoginActivity login = login(mobile, password);
		// A refused login starts nothing, so this line fails rather than passing silently.
		assertEquals(MainActivity.class.getName(), started(login).getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	private static MainActivity mineTab() {
		MainActivity main = start(MainActivity.class);
		((RadioButton) main.findViewById(R.id.rbMine)).setChecked(true);
		idle();
		return main;
	}

	@Test
	public void registerAddsANewMobileAndOpensLoginWithIt() {
		String mobile = newMobile();
		// Two malformed numbers: dropping the leading 1 leaves ten digits starting with 8, while
		// "12" plus the rest keeps eleven digits but has a prefix that is refused.
		for (String bad : new String[] { mobile.substring(1), "12" + mobile.substring(2) }) {
			register(bad, "abc123");
			assertEquals("手机号码格式错误!", toast());
		}
		// "abc12" is one character short of six, and "abc-123" has a character that is neither
		// letter nor digit.
		for (String bad : new String[] { "abc12", "abc-123" }) {
			RegisterActivity reg = register(mobile, bad);
			assertEquals(PASSWORD_RULE, toast());
			assertNull(started(reg));
		}

		RegisterActivity reg = register(mobile, "abc123");
		assertEquals("注册成功，正在跳转登录页面...", toast());
		Intent next = started(reg);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(reg.isFinishing());
		// Started with the intent the register screen sent, the login screen already has the new
		// mobile in its name field.
		assertEquals(mobile, text(start(LoginActivity.class, next), R.id.lname));
		// Confirms that the server kept the password given at registration.
		loggedIn(mobile, "abc123");

		// Registered already: with the same password or another one.
		for (String password : new String[] { "abc123", "xyz789" }) {
			reg = register(mobile, password);
			assertEquals("该用户已经存在!", alert());
			assertNull(started(reg));
		}
	}

	@Test
	public void loginStoresTheAccountAndMineShowsIt() {
		String mobile = newMobile();
		newUser(mobile, "abc123");

		// Empty fields give an alert, while the other refusals below give a toast.
		login("", "abc123");
		assertEquals("请填写必要内容", alert());
		login(mobile, "");
		assertEquals("请填写必要内容", alert());
		login("1" + mobile, "abc123");
		assertEquals("手机号码格式错误!", toast());
		// A second fresh mobile that was never registered.
		login(newMobile(), "abc123");
		assertEquals("用户不存在", toast());
		LoginActivity login = login(mobile, "abc124");
		assertEquals("密码错误", toast());
		assertNull(started(login));
		// No login has passed yet, so nothing about the account was stored.
		assertNull(pref("customer"));

		loggedIn(mobile, "abc123");
		assertEquals(mobile, pref("customer"));
		assertEquals(mobile, pref("mobile"));
		// A new user has no name or email yet; both are stored as empty strings rather than left
		// unset.
		assertEquals("", pref("userName"));
		assertEquals("", pref("email"));
		// The password itself is not kept on the device.
		assertNotEquals("abc123", pref("password"));

		// No name yet: 我的 falls back to the customer.
		MainActivity main = mineTab();
		assertEquals(View.GONE, main.findViewById(R.id.bt_login).getVisibility());
		// tv_tell shows the mobile because userName is empty.
		assertEquals(mobile, text(main, R.id.tv_tell));

		// Every mobile range is taken, not only 13x, 15x and 18x.
		String other = "19" + mobile.substring(2);
		// "19" followed by the same nine digits, so the number is new and differs only in its
		// prefix.
		newUser(other, "abc123");
		loggedIn(other, "abc123");
	}

	@Test
	public void forgottenPasswordIsResetAfterTheSmsCode() {
		String mobile = newMobile();
		ForgetActivity forget = start(ForgetActivity.class);
		type(forget, R.id.et_name, mobile);
		click(forget, R.id.bt_check);
		assertEquals("该号码未注册，请先注册！", alert());
		// Asking for a code for an unregistered number is refused, and no code is issued.
		assertNull(CourierServer.lastCode(mobile));

		newUser(mobile, "abc123");
		forget = start(ForgetActivity.class);
		type(forget, R.id.et_name, mobile);
		click(forget, R.id.bt_check);
		// lastCode reads the code the server issued for this mobile, the one an SMS would carry.
		String code = CourierServer.lastCode(mobile);
		assertNotNull(code);
		// The resend button is locked and grey while the countdown runs, then back to its art.
		TextView check = (TextView) forget.findViewById(R.id.bt_check);
		assertFalse(check.isClickable());
		assertTrue(text(forget, R.id.bt_check).endsWith(" S后重新获取"));
		assertEquals(Color.GRAY, ((ColorDrawable) check.getBackground()).getColor());
		// Lets 181 seconds of main-looper time pass, long enough for the countdown to end and the
		// button to be restored.
		ShadowLooper.idleMainLooper(181, TimeUnit.SECONDS);
		assertTrue(check.isClickable());
		assertEquals("重新获取验证码", text(forget, R.id.bt_check));
		assertEquals(R.drawable.login, shadowOf(check.getBackground()).getCreatedFromResId());

		click(forget, R.id.bt_submit);
		assertEquals("请填写验证码！", toast());
		// A wrong code that surely differs from the issued one: "111111" if the issued code is
		// "000000", otherwise "000000".
		type(forget, R.id.et_checkcode, code.equals("000000") ? "111111" : "000000");
		click(forget, R.id.bt_submit);
		assertEquals("提交失败，请稍后重试！", alert());
		assertNull(started(forget));
		type(forget, R.id.et_checkcode, code);
		// Clicked without idle, so the reply stays queued until the click two steps on idles the
		// looper.
		forget.findViewById(R.id.bt_submit).performClick();
		// The number is edited and a code asked for it before the check's reply comes in.
		type(forget, R.id.et_name, newMobile());
		click(forget, R.id.bt_check);
		Intent next = started(forget);
		assertEquals(ResetPasswordActivity.class.getName(), next.getComponent().getClassName());

		ResetPasswordActivity reset = start(ResetPasswordActivity.class, next);
		// The reset screen gets the mobile that was checked, not the one typed into the field
		// afterwards.
		assertEquals(mobile, text(reset, R.id.et_phone));
		// "abc" breaks the six-to-twelve rule before the confirmation is even compared.
		type(reset, R.id.et_passnew, "abc");
		click(reset, R.id.bt_submit);
		assertEquals(PASSWORD_RULE, toast());
		type(reset, R.id.et_passnew, "new456");
		type(reset, R.id.et_passagain, "new457");
		click(reset, R.id.bt_submit);
		assertEquals("确认密码填写错误！", toast());
		type(reset, R.id.et_passagain, "new456");
		click(reset, R.id.bt_submit);
		assertEquals("密码重置成功,跳转到登录页面...", toast());
		next = started(reset);
		// The login screen receives the mobile in the "name" extra.
		assertEquals(mobile, next.getStringExtra("name"));
		assertTrue(reset.isFinishing());

		// The old password is refused and the new one accepted, so the reset reached the server.
		login(mobile, "abc123");
		assertEquals("密码错误", toast());
		loggedIn(mobile, "new456");
	}

	@Test
	public void profileNameAndEmailAreSentStoredAndShown() {
		String mobile = newMobile();
		newUser(mobile, "abc123");
		loggedIn(mobile, "abc123");

		MaterialActivity material = start(MaterialActivity.class);
		click(material, R.id.bt_name);
		// Tapping the name row opens NameActivity; the test then starts its own instance without
		// that intent.
		assertEquals(NameActivity.class.getName(), started(material).getComponent().getClassName());
		NameActivity name = start(NameActivity.class);
		click(name, R.id.bt_submit);
		// An empty name is refused before anything is sent.
		assertEquals("真实姓名不能为空！", toast());
		type(name, R.id.et_newname, "张三");
		click(name, R.id.bt_submit);
		assertEquals("成功", toast());
		// A saved name is written to the userName preference right away.
		assertEquals("张三", pref("userName"));
		assertEquals(MaterialActivity.class.getName(), started(name).getComponent().getClassName());

		material = start(MaterialActivity.class);
		assertEquals("张三", text(material, R.id.et_name));
		click(material, R.id.bt_email);
		assertEquals(EmailActivity.class.getName(), started(material).getComponent().getClassName());
		EmailActivity email = start(EmailActivity.class);
		// The refused forms are empty, a domain without a dot (two spellings), an upper-case
		// letter, and no @. The input doubles as the failure message, so a failing case names
		// itself.
		for (String bad : new String[] { "", "zs@example", "zs@examplecom", "Zs@example.com", "zs.example.com" }) {
			type(email, R.id.et_email, bad);
			click(email, R.id.bt_submit);
			assertEquals(bad, "邮箱格式错误！", toast());
		}
		// Refused emails leave the stored email empty.
		assertEquals("", pref("email"));
		type(email, R.id.et_email, "zs@example.com");
		click(email, R.id.bt_submit);
		assertEquals("邮箱修改成功！", toast());
		assertEquals("zs@example.com", pref("email"));
		assertTrue(email.isFinishing());

		material = start(MaterialActivity.class);
		assertEquals("zs@example.com", text(material, R.id.et_email));
		MaterialDetailActivity detail = start(MaterialDetailActivity.class);
		assertEquals(mobile, text(detail, R.id.tv_customer));
		assertEquals("张三", text(detail, R.id.tv_userName));
		assertEquals(mobile, text(detail, R.id.tv_mobile));
		assertEquals("zs@example.com", text(detail, R.id.tv_email));

		// The server keeps both: a fresh login brings them back.
		PreferenceUtils.setPrefString(RuntimeEnvironment.getApplication(), "userName", "");
		// Clearing both local values before logging in again shows that the login refills them
		// from the server.
		PreferenceUtils.setPrefString(RuntimeEnvironment.getApplication(), "email", "");
		loggedIn(mobile, "abc123");
		assertEquals("张三", pref("userName"));
		assertEquals("zs@example.com", pref("email"));
		MainActivity main = mineTab();
		assertEquals("张三", text(main, R.id.tv_tell));
		// bt_more on the Mine tab opens the detail screen.
		click(main, R.id.bt_more);
		assertEquals(MaterialDetailActivity.class.getName(), started(main).getComponent().getClassName());
	}

	@Test
	public void changePasswordChecksOldAndNewThenUpdates() {
		String mobile = newMobile();
		newUser(mobile, "abc123");
		loggedIn(mobile, "abc123");

		PasswordActivity pass = start(PasswordActivity.class);
		// Each row holds the old, new and confirm passwords and the expected toast: a wrong old
		// password, a five-character new one, and a confirmation that does not match.
		String[][] refused = { { "abc124", "new456", "new456", "原密码填写错误！" },
				{ "abc123", "new45", "new45", PASSWORD_RULE },
				{ "abc123", "new456", "new465", "确认密码填写错误！" } };
		for (String[] attempt : refused) {
			type(pass, R.id.et_passold, attempt[0]);
			type(pass, R.id.et_passnew, attempt[1]);
			type(pass, R.id.et_passagain, attempt[2]);
			click(pass, R.id.bt_submit);
			assertEquals(attempt[3], toast());
			// A refused change leaves the screen open.
			assertFalse(pass.isFinishing());
		}
		// The fields still hold the last attempt ("abc123", "new456", "new465"), so only the
		// confirmation needs retyping.
		type(pass, R.id.et_passagain, "new456");
		click(pass, R.id.bt_submit);
		assertEquals("密码修改成功！", toast());
		// As with login, no plain new password is kept in preferences.
		assertNotEquals("new456", pref("password"));
		assertTrue(pass.isFinishing());

		login(mobile, "abc123");
		assertEquals("密码错误", toast());
		loggedIn(mobile, "new456");
	}

	@Test
	public void logoutClearsTheAccountAndOpensLogin() {
		String mobile = newMobile();
		newUser(mobile, "abc123");
		loggedIn(mobile, "abc123");

		MainActivity main = mineTab();
		ListView list = (ListView) main.findViewById(R.id.listview);
		// Row 5 of the Mine list is the logout entry; its map keeps the label under "tv".
		assertEquals("退出当前账号", ((java.util.Map<?, ?>) list.getItemAtPosition(5)).get("tv"));
		list.performItemClick(null, 5, 5);
		idle();
		// Logout writes empty strings to every account key rather than removing them; the key
		// serves as the failure message.
		for (String key : new String[] { "customer", "userName", "mobile", "email", "password" }) {
			assertEquals(key, "", pref(key));
		}
		assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
		assertTrue(main.isFinishing());

		main = mineTab();
		// With no customer stored, the Mine tab shows the login button and hides the mobile.
		assertEquals(View.VISIBLE, main.findViewById(R.id.bt_login).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.tv_tell).getVisibility());
	}
}
