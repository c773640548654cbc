/*
 * Lets tablet child screens reach their parent's action bar and tablet values.
 */
package com.misalia.messe.ui.tablet;

import com.misalia.messe.widget.ActionBar;

public interface IParentFragment {
	
	public ActionBar getActionBar();
	
	public int getTabletItemPosition();

	public int getPremiumExhibitor();
}
