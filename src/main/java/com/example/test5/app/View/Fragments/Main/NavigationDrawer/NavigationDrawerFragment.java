package com.example.test5.app.View.Fragments.Main.NavigationDrawer;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.example.test5.app.Controller.ViewController.ViewController;
import com.example.test5.app.R;

/**
 * Fragment of the navigation drawer: lists the sections of the app and tells the activity which
 * one was chosen.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Callbacks that the activity hosting this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         * @param position position in the navigation drawer list
         */
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Set in onAttach and cleared in onDetach; selectItem calls it only while it is set.
     */
    private NavigationDrawerCallbacks mCallbacks;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The titles are the menu list that MainActivity matches its sections against; the
        // authentication screen comes first.
        ViewController.setMainMenuItemList(new String[]{
                getString(R.string.section_authentication),
                getString(R.string.section_products),
                getString(R.string.section_functions),
                getString(R.string.section_requirements),
                getString(R.string.section_bugs),
                getString(R.string.section_faq),
                getString(R.string.section_statistics),
                getString(R.string.section_searchfunction),
                getString(R.string.section_informations)
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mDrawerListView = new ListView(getActivity());
        mDrawerListView.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
        mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A clicked position is an index into this list: 0 is the authentication screen.
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1, android.R.id.text1,
                ViewController.getMainMenuItemList()));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the callbacks; any other host fails when attached.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     * @param fragmentId   the android:id of this fragment in its activity's layout
     * @param drawerLayout the DrawerLayout containing this fragment's UI
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Must be called after the activity's views exist; before that, mDrawerLayout is null and
        // openDrawer throws.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    public ListView getListView() {
        return mDrawerListView;
    }

    public boolean isDrawerOpen() {
        // False until setUp has given a drawer layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    private void selectItem(int position) {
        // Marks the row through the activated list item layout, before the drawer closes and the
        // host is told.
        mDrawerListView.setItemChecked(position, true);
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }
}
