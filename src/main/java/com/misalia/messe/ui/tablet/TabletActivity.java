/*
 * Hosts the tablet two-pane layout, with a left and a right container. The dashboard goes into the
 * left pane on first creation, and after re-creation it is found again by its class-name tag.
 * Helper methods add, replace or remove fragments in either pane, and some of them push a
 * back-stack entry. Back on the dashboard asks for a second press within 3.5 seconds before
 * exiting, unless validBackPress is set or a congress detail fragment is last; every other Back
 * resets state and pops normally. onResume restarts through the splash screen and ends the process
 * when the saved locale no longer matches or the application reports it is time to restart.
 */
package com.misalia.messe.ui.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.DashboardItem;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.ui.BaseFragment;
import com.misalia.messe.ui.CongressDetailsFragment;
import com.misalia.messe.ui.CongressPersonDetailsFragment;
import com.misalia.messe.ui.FavoriteOrganizerLoginFragment;
import com.misalia.messe.ui.MapAreaFragment;
import com.misalia.messe.ui.SplashActivity;

import java.util.List;

public class TabletActivity extends FragmentActivity{

	private DashboardFragment dashboard;
	/**
	 * Set by replaceRightFragmentWithBackstack so the next Back on the dashboard pops that entry
	 * instead of prompting to exit. Each popping Back clears it.
	 */
	private boolean validBackPress;
    /**
     * Static, so it is shared across activity instances. It is written by
     * replaceRightFragment(Fragment, int).
     */
    public static int drawerPosition;
    public static boolean eventsLeftVisibility;
    public static boolean hallDetailsLeftVisibiliy;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tablet_activity);
		// The FragmentManager restores fragments itself after re-creation, so the dashboard is
		// looked up rather than added a second time.
		if (savedInstanceState != null) {
			dashboard = (DashboardFragment) getSupportFragmentManager()
					.findFragmentByTag(DashboardFragment.class.getName());
		}
		if (dashboard == null) {
			showDashboardFragment( true);
		} else {
			dashboard.setReplace(true);
		}
	}
	
	public void addRightFragment(Fragment rightFragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.rightContainer, rightFragment, rightFragment.getClass().getName());
        ft.commit();
	}
	
    /**
     * Pops directly and bypasses the dashboard exit logic in onBackPressed.
     */
    public void backPress() {
    	super.onBackPressed();
    }
    
    public void closeLeftFragment(Fragment leftFragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(leftFragment);
        ft.commit();
    }
    
    private long lastPress;
    @Override
    public void onBackPressed(){         
    	// The list can hold null slots, and only entries before the first null count. When that
    	// gives index -1 and the lookup throws ArrayIndexOutOfBoundsException, the press is
    	// ignored.
    	List<Fragment> allFragments = getSupportFragmentManager().getFragments();
    	Fragment last;
    	try {
    		last = getLastFragment(allFragments);
    	} catch (ArrayIndexOutOfBoundsException ex) {
    		return;
    	}
    	
    	if (isDashboardActive() || (last instanceof DashboardFragment)) {
    		if (!(last instanceof FavoriteOrganizerLoginFragment)) {
    			if (!validBackPress && !(last instanceof CongressPersonDetailsFragment) && !(last instanceof CongressDetailsFragment)  ) {
        		
		    		// On the dashboard a second press within 3.5 seconds exits the app
		    		if (dashboard.getReplace()) {
		    			long currentTime = System.currentTimeMillis();
		    			if (currentTime - lastPress > 3500) {
		    				Toast.makeText(getBaseContext(),
		    						R.string.Exit_Confirmation, Toast.LENGTH_LONG).show();
		    				lastPress = currentTime;
		    			} else {
		    				finish();
		    			}
		            }
    			} else {

		           	// All three popping branches do the same thing. An IllegalStateException from
		           	// the pop is printed, and that press is lost.
		           	dashboard.setReplace(true);
		           	validBackPress = false;
		           	try {
		            super.onBackPressed();
		           	} catch (IllegalStateException e) {
		           		e.printStackTrace();
		           	}
    			}
        	} else {

	           	dashboard.setReplace(true);
	           	validBackPress = false;
	           	try {
	            super.onBackPressed();
	           	} catch (IllegalStateException e) {
	           		e.printStackTrace();
	           	}
    		}
    	} else {
           	dashboard.setReplace(true);
           	validBackPress = false;
           	try {
            super.onBackPressed();
           	} catch (IllegalStateException e) {
           		e.printStackTrace();
           	}
        }
    }

	public void replaceLeftFragment(Fragment leftFragment) {
		FragmentManager fm = getSupportFragmentManager();
		// Does nothing when this instance is already added. Otherwise the back-stack entry lets
		// Back restore the previous left fragment.
		if (!leftFragment.isAdded()) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.leftContainer, leftFragment, leftFragment.getClass().getName());
        ft.addToBackStack(null);
        
        ft.commit();
		}
	}

    /**
     * No back-stack entry, so Back does not undo this swap and validBackPress is left unchanged.
     */
    public void replaceRightFragment(Fragment rightFragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.rightContainer, rightFragment, rightFragment.getClass().getName());
        ft.commit();
    }
    
    public void replaceRightFragmentWithBackstack(Fragment rightFragment) {
    	validBackPress = true;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.rightContainer, rightFragment, rightFragment.getClass().getName());
        ft.addToBackStack(null);
        ft.commit();
    }
    
    public void setValidBackPress(boolean validBackPress) {
    	this.validBackPress = validBackPress;
    }
    
    public void replaceRightFragment(Fragment rightFragment,int drawerPos) {
        drawerPosition = drawerPos;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.rightContainer, rightFragment, rightFragment.getClass().getName());

        ft.commit();
    }
	
	/**
	 * Examples: [A, B, null, C] gives index 1, so B; [A, B] gives 1; an empty list or a leading
	 * null gives -1.
	 */
	private Fragment getLastFragment(List<Fragment> fragments) {
		return fragments.get(getPositionLastFragment(fragments));
	}
	// Index of the last fragment before the first null entry
	private int getPositionLastFragment(List<Fragment> fragments) {
		int position = fragments.size()-1;
		for (int i = 0; i<fragments.size(); i++) {
			if (fragments.get(i) == null) {
				position = i-1;
				break;
			}
		}
		return position;
	}
	
	  @Override
	  protected void onResume() {
	      super.onResume();
	      MesseLeipzigApp instance = MesseLeipzigApp.getInstance();
	      // Compares the saved "messe_locale" preference with the display language of the current
	      // locale. After resetting fair data and starting the splash screen, System.exit(0) ends
	      // the whole process.
	      if (!instance.getDefaultPreferences().getString("messe_locale","").equals(
					  getResources().getConfiguration().locale.getDisplayLanguage()) || instance.isTimeForRestart()) {
			  restartFair();
			  System.exit(0);
	      }
	  }

	  
	  @Override
	  protected void onPause() {
		  // Resets the application's restart time on every pause, before the superclass call.
		  MesseLeipzigApp.getInstance().resetRestartTime();
		  super.onPause();
	  }
	  
	  protected void restartFair() {
			MesseLeipzigApp.getInstance().resetFairData();
			Intent i = new Intent(this,SplashActivity.class);
	   		startActivity(i);
		}
	  
	  /**
	   * removeDashboard commits its own removal transaction before the add transaction is
	   * committed. The replace flag is what onBackPressed checks before it offers the exit prompt.
	   */
	  public void showDashboardFragment(boolean replace) {
		  if ( dashboard == null )
			  dashboard = new DashboardFragment();

			  dashboard.setReplace(replace);

		      FragmentManager fm = getSupportFragmentManager();
		      FragmentTransaction ft = fm.beginTransaction();
		      removeDashboard();
		      ft.add(R.id.leftContainer, dashboard, dashboard.getClass().getName());
		      ft.commit();

	  }
	  
	  public void removeDashboard() {
          FragmentManager fm = getSupportFragmentManager();
          FragmentTransaction ft = fm.beginTransaction();
          ft.remove(dashboard);
          ft.commit();
	  }
	  
	  /**
	   * Returns true only while a dashboard in the left pane has a current item whose fragment is
	   * not MapAreaFragment. On the map area, onBackPressed falls back to checking whether the
	   * last fragment is a DashboardFragment.
	   */
	  public boolean isDashboardActive() {
	      Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.leftContainer);
	      if (fragment instanceof DashboardFragment) {
	    	  DashboardItem item = ((DashboardFragment)fragment).getCurrentItem();
	    	  if ((item != null) && !item.getFragment().equals(MapAreaFragment.class.getName()) )
	    		  return true;
	      }
	      
	      return false;
	  }
	  
	  
	  
	  /**
	   * Hands off to the left-pane BaseFragment, or else to the dashboard. Nothing happens if
	   * neither exists.
	   */
	  public void showExhibitor(ExhibitorMainData mExhibitor) {
	      Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.leftContainer);
	      if (fragment instanceof BaseFragment) {
	    	  ((BaseFragment)fragment).showExhibitorDetails(mExhibitor);
	      } else {
	    	  if (dashboard != null) {
	    		  dashboard.showExhibitor(mExhibitor);
	    	  }
	      }
	  }
	  
	  
	 
}
