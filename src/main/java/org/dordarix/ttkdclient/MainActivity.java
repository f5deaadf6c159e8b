/*
 * Hosts three tabs and swaps FragmentHome, FragmentMine or FragmentMore into fragment_container
 * when the tab_menu radio group changes. Each fragment is created on its first selection and kept
 * in a field, so later selections reuse the same instance. onCreate stores the screen size, runs
 * the version and update checks, adds the home fragment, then wires up the tabs. Back pops the
 * fragment back stack when it has entries; otherwise the first press warns and the second ends the
 * app.
 */
package org.dordarix.ttkdclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Toast;

import org.dordarix.util.LogOutUtil;
import org.dordarix.util.PreferenceConstants;
import org.dordarix.util.PreferenceUtils;
import org.dordarix.util.UpdateManager;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements BackHandledInterface{
	
	private FragmentHome home;
	private FragmentMine mine;
	private FragmentMore more;

	private FragmentTransaction transaction;

	private RadioGroup myTabRg;

	private int BackPressedtime = 0;

	@SuppressLint("NewApi") 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 标签页碎片以 Context 构造，系统无法重建，所以重建时不恢复旧碎片，由 initView 重新添加首页
		super.onCreate(null);
		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.activity_main);
		LogOutUtil.getInstance().addActivity(this);
		// 保存屏幕宽高，首页广告位按此设置大小
		PreferenceUtils.setPrefInt(this, PreferenceConstants.G_Width, getResources().getDisplayMetrics().widthPixels);
		PreferenceUtils.setPrefInt(this, PreferenceConstants.G_Hight, getResources().getDisplayMetrics().heightPixels);
		
		UpdateManager update = new UpdateManager(this);
		// Reads the installed version before checkUpdate runs.
		update.getVersionCode(this);
		update.checkUpdate();
		
		initView();
		
		setupWidgets();
	}	

	public void initView() {
		transaction = getFragmentManager().beginTransaction();
		if (home == null) {
			home = new FragmentHome(this);
		}
		// The container is empty at start, so home is added rather than replaced.
		transaction.add(R.id.fragment_container, home);
		transaction.commit();
	}

	//得到当前选中的Fragment
	private BackHandledFragment mBackHandedFragment;
		
	private void setupWidgets() {
		myTabRg = (RadioGroup) findViewById(R.id.tab_menu);
		myTabRg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rbHome:
					if (home == null) {
						home = new FragmentHome(MainActivity.this);
					}
					// A committed transaction cannot be reused, so each tab switch begins a new
					// one. replace removes the current fragment's view; FragmentMore keeps its own
					// root view and can show it again.
					transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.fragment_container, home);
					transaction.commit();
					break;				
				case R.id.rbMine:

					if (mine == null) {
						mine = new FragmentMine(MainActivity.this);
					}
					transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.fragment_container, mine);
					transaction.commit();
					break;
				case R.id.rbMore:
					if (more == null) {
						more = new FragmentMore(MainActivity.this);
					}
					transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.fragment_container, more);
					transaction.commit();
					break;
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void setSelectedFragment(BackHandledFragment selectedFragment) {
		// BackHandledInterface callback that records which fragment is current.
		this.mBackHandedFragment = selectedFragment;
	}

	@Override
	public void onBackPressed() {
		// Tab switches here never call addToBackStack, so this count only covers entries added
		// elsewhere.
		int n = getFragmentManager().getBackStackEntryCount();
		if (n == 0) {            

			if (BackPressedtime == 0) {

				Toast.makeText(this, "再按一次退出", Toast.LENGTH_LONG).show();
				// The counter only grows, so after the warning has been shown once, every later
				// press with an empty back stack exits.
				BackPressedtime++;
			} else {

				finish();
				// Ends the process right after finish, not only this activity.
				System.exit(0);

			}

		} else {

			getFragmentManager().popBackStack();

		}		
	}

}
