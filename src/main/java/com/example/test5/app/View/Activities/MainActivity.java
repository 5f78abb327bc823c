package com.example.test5.app.View.Activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.example.test5.app.Controller.Controller;
import com.example.test5.app.Controller.ViewController.ViewController;
import com.example.test5.app.R;
import com.example.test5.app.View.Fragments.Main.Container.AbstractFragment;
import com.example.test5.app.View.Fragments.Main.Container.AuthorizationFragment;
import com.example.test5.app.View.Fragments.Main.Container.BugFragment;
import com.example.test5.app.View.Fragments.Main.Container.FAQFragment;
import com.example.test5.app.View.Fragments.Main.Container.FunctionsFragment;
import com.example.test5.app.View.Fragments.Main.Container.InformationFragment;
import com.example.test5.app.View.Fragments.Main.Container.ProductFragment;
import com.example.test5.app.View.Fragments.Main.Container.RequirementFragment;
import com.example.test5.app.View.Fragments.Main.Container.SearchFragment;
import com.example.test5.app.View.Fragments.Main.Container.StatisticsFragment;
import com.example.test5.app.View.Fragments.Main.NavigationDrawer.NavigationDrawerFragment;

import java.util.Arrays;
import java.util.List;

/**
 * Main activity - changes the fragments in the container by interaction of the navigation drawer.
 */
public class MainActivity extends FragmentActivity
		implements NavigationDrawerFragment.NavigationDrawerCallbacks, AbstractFragment.OnFragmentInteractionListener {


	/**
	 * Frame layout to stack the fragments
	 */
	private FrameLayout container=null;

	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title. For use in {@link #restoreActionBar()}.
	 */
	private CharSequence mTitle;
	/**
	 * Main layout in the xml.
	 */
	private DrawerLayout mDrawerLayout;

	/**
	 * Value for the fragment position in the navigation drawer list.
	 */
	private int actualFragmentNumber=0;

	/**
	 * Stored through onFragmentInteraction.
	 */
	private AbstractFragment actualFragment;
	/**
	 * Set by the most recent fragment change: true when the shown screen differs from the
	 * requested one.
	 */
	private boolean redirected=false;

	/**
	 * Sets up the layout and the navigation drawer
	 * @param savedInstanceState savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		container=(FrameLayout)findViewById(R.id.container);
		mNavigationDrawerFragment = (NavigationDrawerFragment)
				getFragmentManager().findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();
		// Set up the drawer.
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer, mDrawerLayout);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Every start, including a return from SettingsActivity, rebuilds the current section's
		// fragment without a back stack entry, so the fragment checks are run again.
		changeFragmentMainActivity(actualFragmentNumber, false);
	}

	/**
	 * Changes to the fragment of the selected position and adds the transaction to the back stack.
	 * <p>
	 * Overrides {@link NavigationDrawerFragment.NavigationDrawerCallbacks#onNavigationDrawerItemSelected(int)}.
	 * @param position Position in the navigation drawer list
	 */
	@Override
	public void onNavigationDrawerItemSelected(int position) {
			// Screens chosen from the drawer go on the back stack, unlike the screen loaded on
			// start.
			changeFragmentMainActivity(position, true);
	}

	/**
	 * Handles <code>onNavigationDrawerItemSelected(int position)</code> and <code>onStart</code>
	 * @param position Position in the navigation drawer list
	 * @param addToBackStack true: adds the transaction to the back stack
	 */
	private void changeFragmentMainActivity(int position, boolean addToBackStack) {
		// Until the menu list is set nothing happens, even on start, so the container stays empty.
		if (ViewController.getMainMenuItemList()!=null) {
			List<String> menuItems= Arrays.asList(ViewController.getMainMenuItemList());
			redirected=false;
			// Sections are matched by their titles, not fixed positions, so the menu can be
			// reordered. A title missing from the list gives -1, which never equals a valid
			// position.
			if (position==menuItems.indexOf(getString(R.string.section_authentication))) {
				redirected=ViewController.changeFragmentMainActivity(this,R.id.container,AuthorizationFragment.class,position+1, addToBackStack);
			} else if (position==menuItems.indexOf(getString(R.string.section_products))) {
				redirected=ViewController.changeFragmentMainActivity(this, R.id.container,ProductFragment.class,position + 1, addToBackStack);
			} else if (position==menuItems.indexOf(getString(R.string.section_functions))) {
				redirected=ViewController.changeFragmentMainActivity(this, R.id.container,FunctionsFragment.class,position + 1, addToBackStack);
			} else if (position==menuItems.indexOf(getString(R.string.section_requirements))) {
				redirected=ViewController.changeFragmentMainActivity(this, R.id.container,RequirementFragment.class,position + 1, addToBackStack);
			} else if (position==menuItems.indexOf(getString(R.string.section_bugs))) {
				redirected=ViewController.changeFragmentMainActivity(this, R.id.container,BugFragment.class,position + 1, addToBackStack);
			} else if (position==menuItems.indexOf(getString(R.string.section_faq))) {
				redirected=ViewController.changeFragmentMainActivity(this, R.id.container,FAQFragment.class,position + 1, addToBackStack);
			} else if (position==menuItems.indexOf(getString(R.string.section_statistics))) {
				redirected=ViewController.changeFragmentMainActivity(this, R.id.container,StatisticsFragment.class,position + 1, addToBackStack);
			} else if (position==menuItems.indexOf(getString(R.string.section_searchfunction))) {
				redirected=ViewController.changeFragmentMainActivity(this, R.id.container,SearchFragment.class,position + 1, addToBackStack);
			} else if (position==menuItems.indexOf(getString(R.string.section_informations))) {
				redirected=ViewController.changeFragmentMainActivity(this, R.id.container,InformationFragment.class,position + 1, addToBackStack);
			}
		}
	}

	/**
	 * Sets the title and the checked navigation drawer item for the attached section
	 * @param number position in the navigation drawer list plus one
	 */
	public void onSectionAttached(int number) {
		if (ViewController.getMainMenuItemList()!=null) {
			List<String> menuItems= Arrays.asList(ViewController.getMainMenuItemList());
			if (number == menuItems.indexOf(getString(R.string.section_authentication)) + 1) {
				mTitle = getString(R.string.section_authentication);
			} else if (number==menuItems.indexOf(getString(R.string.section_products))+1) {
				mTitle = getString(R.string.section_products);
			} else if (number==menuItems.indexOf(getString(R.string.section_functions))+1) {
				mTitle = getString(R.string.section_functions);
			} else if (number==menuItems.indexOf(getString(R.string.section_requirements))+1) {
				mTitle = getString(R.string.section_requirements);
			} else if (number==menuItems.indexOf(getString(R.string.section_bugs))+1) {
				mTitle = getString(R.string.section_bugs);
			} else if (number==menuItems.indexOf(getString(R.string.section_faq))+1) {
				mTitle = getString(R.string.section_faq);
			} else if (number==menuItems.indexOf(getString(R.string.section_statistics))+1) {
				mTitle = getString(R.string.section_statistics);
			} else if (number==menuItems.indexOf(getString(R.string.section_searchfunction))+1) {
				mTitle = getString(R.string.section_searchfunction);
			} else if (number==menuItems.indexOf(getString(R.string.section_informations))+1) {
				mTitle = getString(R.string.section_informations);
			}
			// Runs even when no title matched, so the checked item follows the number given.
			actualFragmentNumber = number - 1;
			mNavigationDrawerFragment.getListView().setItemChecked(actualFragmentNumber, true);
		}
	}

	/**
	 * Opens the navigation.
	 */
	public void openNavigationDrawer() {
		mNavigationDrawerFragment.openDrawer();
	}

	/**
	 * Restores the ActionBar.
	 */
	@SuppressWarnings("deprecation")
	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		// getActionBar returns null when the theme has no action bar, which would throw here.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);		
		actionBar.setTitle(mTitle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.main, menu);
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}
                                    
	@Override                                                                                               
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			// Resetting to 0 makes onStart show the first section on return from settings.
			actualFragmentNumber=0;
			Intent nextScreen = new Intent(Controller.getContext(), SettingsActivity.class);
			startActivity(nextScreen);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sets the actual visible fragment
	 * @param actualFragment actual fragment
	 */
	@Override
	public void onFragmentInteraction(AbstractFragment actualFragment) {
		this.actualFragment=actualFragment;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean keyUp=super.onKeyUp(keyCode, event);

		// With an empty container, for example when the back stack has been popped down to
		// nothing, Back sends the task to the background instead of leaving a blank screen.
		if (keyCode==KeyEvent.KEYCODE_BACK && container.getChildCount()==0) {
			moveTaskToBack(true);
		}
		return keyUp;
	}
}
