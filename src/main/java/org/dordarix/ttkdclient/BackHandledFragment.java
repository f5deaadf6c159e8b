/*
 * Fragments extending this class register with a host that implements BackHandledInterface each
 * time they start, so the host holds whichever fragment started last and can ask it about a back
 * press first.
 */
package org.dordarix.ttkdclient;

import android.app.Fragment;

/**
 * A tab that its activity asks first on a back press. It hands itself to the activity's
 * BackHandledInterface when it starts.
 */
public abstract class BackHandledFragment extends Fragment {

	/**
	 * @return true when the fragment handled the back press itself
	 */
	protected abstract boolean onBackPressed();

	@Override
	public void onStart() {
		super.onStart();
		if (getActivity() instanceof BackHandledInterface) {
			((BackHandledInterface) getActivity()).setSelectedFragment(this);
		}
	}
}
