package com.example.test5.app.Controller.ViewController;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.example.test5.app.Controller.Controller;
import com.example.test5.app.Controller.ModelController.ModelController;
import com.example.test5.app.R;
import com.example.test5.app.View.Activities.MainActivity;
import com.example.test5.app.View.Fragments.Main.Container.AbstractFragment;
import com.example.test5.app.View.Fragments.Main.Container.AuthorizationFragment;
import com.example.test5.app.View.Fragments.Main.Container.FunctionsFragment;
import com.example.test5.app.View.Fragments.Main.Container.InformationFragment;
import com.example.test5.app.View.Fragments.Main.Container.ProductFragment;
import com.example.test5.app.View.Fragments.Main.Container.SearchFragment;
import com.example.test5.app.View.Fragments.Main.Container.StatisticsFragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines methods that manage the interaction between application components (Controller, ModelController, ...)
 * and the View of this application.
 *
 */
public class ViewController extends Controller{

    private static Float scale; //factor for dp to pixel conversion
    private static String[] menuSections;

    private static ColorStateList radioButtonsColorStateList=null;

    /**
     * Get the ColorStateList for radio buttons.
     * @return the ColorStateList for radio buttons.
     */
    public static ColorStateList getRadioButtonsStateList() {
        // Built once and shared by every radio button and text view created here; the check is not
        // synchronized, so the first call is expected on the UI thread.
        if (radioButtonsColorStateList==null) {
            int black= android.graphics.Color.BLACK;
            int green= android.graphics.Color.GREEN;
            int blue= android.graphics.Color.BLUE;
            int red= android.graphics.Color.RED;
            // ColorStateList returns the color of the first state set that matches, so order
            // matters: every enabled button matches the first entry and shows black, and the
            // checked and unchecked entries are reached only by disabled buttons, which already
            // match the second entry.
            int[][] colorPositions = new int[][]{
                    new int[]{android.R.attr.state_enabled}, // enabled
                    new int[]{-android.R.attr.state_enabled}, // disabled
                    new int[]{android.R.attr.state_checked}, // checked                        
                    new int[]{-android.R.attr.state_checked}  // unchecked
            };
            int[] color = new int[]{
                    black,            // enabled
                    red,           // disabled
                    green,                     // checked
                        blue            // unchecked
            };
            radioButtonsColorStateList=new ColorStateList(colorPositions, color);
        }
        return radioButtonsColorStateList;
    }

    public static String[] getMainMenuItemList() {
        return menuSections;
    }

    public static void setMainMenuItemList(String[] menuSections) {
        ViewController.menuSections = menuSections;
    }

    /**
     * Position in the navigation array of the section with the given title, counted from 1.
     */
    private static int sectionNumberOf(int titleResId) {
        return Arrays.asList(getMainMenuItemList()).indexOf(getContext().getString(titleResId))+1;
    }

    /**
     *
     * Calculates the equivalent pixel size for the provided dp size
     *
     * @param dp dp size to convert
     * @param context context
     * @return pixel size
     */
    public static int dpToPixel(int dp, Context context) {
        // The density is read once from the first context passed in and kept for the whole
        // process, so later calls ignore the context they are given.
        if (scale==null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            scale = metrics.density;
        }
        // The cast truncates rather than rounds: at a density of 1.5, 20 dp gives 30 px, and 15 dp
        // gives 22 px (22.5 truncated).
        return (int) (dp * scale);
    }

	/**
	 * Changes the fragment to AuthorizationFragment if <code>failure</code> is true and the activity is the MainActivity.
	 * <p>
	 * Always uses <code>R.id.container</code> as id for the fragment to change
	 * </p>
	 * This method is an asynchronous call
	 */
    public static void changeFragmentMainActivityOnFailureState(final Activity activity, final boolean failure) {
		
		// Posting to the UI thread lets callers on background threads trigger the switch; the
		// fragment change itself happens later, not before this method returns.
		activity.runOnUiThread(new Runnable() {				
		   @Override
		   public void run() {
			   if (failure) {
				 if (activity instanceof MainActivity) {
					 MainActivity mainActivity=((MainActivity)activity);
				     // The section number is the menu position plus one, matching what
				     // onSectionAttached expects. If the authentication title is not in the menu
				     // list, indexOf gives -1 and the number becomes 0; a null menu list makes
				     // Arrays.asList throw.
				     changeFragmentMainActivity(mainActivity, R.id.container,AuthorizationFragment.class,Arrays.asList(getMainMenuItemList()).indexOf(getContext().getResources().getString(R.string.section_authentication))+1, false);
				 } 
			  }
		    }
	     });
    }

    /**
     * Changes to the fragment <code>fragmentClass</code> with a fade transition.
     * <p>
     * Redirects with a Toast to another fragment if
     * <ul>
     * <li> the connection status is -1 or at least 400 (to AuthorizationFragment)
     * <li> no products are stored (to ProductFragment)
     * <li> no functions are stored (to FunctionsFragment)
     * </ul>
     * AuthorizationFragment and InformationFragment are never redirected; SearchFragment, StatisticsFragment and
     * ProductFragment are only redirected because of the connection status.
     *
     * @param currentActivity activity that displays the frame to attach a fragment
     * @param containerViewId id of the element that will be replaced by this operation
     * @param fragmentClass specifies the new attached fragment
     * @param sectionNumber position of the fragment in the list of the navigation array; a redirected screen gets its own
     * @param addToBackStack true: adds the transaction to the back stack of the activity, false otherwise
     * @return true: redirected to another fragment, false otherwise
     */
    public static boolean changeFragmentMainActivity(FragmentActivity currentActivity, int containerViewId,  Class fragmentClass, int sectionNumber, boolean addToBackStack) {
        boolean redirected=false;
        //no redirection for AuthorizationFragment and InformationFragment
        if (fragmentClass==AuthorizationFragment.class || fragmentClass==InformationFragment.class) {
        } else {
            // A status of -1 gets its own toast text but the same redirect as a status of 400 or
            // more; statuses from 0 to 399 continue to the product and function checks.
            if (ModelController.getConnectionStatus()==initialConnectionStatus) {
                redirected=true;
                fragmentClass=AuthorizationFragment.class;
                sectionNumber=sectionNumberOf(R.string.section_authentication);
                // Redirected screens are never put on the back stack, so Back does not return to a
                // screen the user could not use.
                addToBackStack=false;
                Toast.makeText(getContext(), currentActivity.getString(R.string.view_redirection2), Toast.LENGTH_SHORT).show();
            } else {
                //direct redirection to AuthorizationFragment, when connection status is not successful, not added to the back stack
                if (ModelController.getConnectionStatus()>=CouchDBErrorsBeginsWithErrorCode) {
                    redirected=true;
                    fragmentClass=AuthorizationFragment.class;
                    sectionNumber=sectionNumberOf(R.string.section_authentication);
                    addToBackStack=false;
                    Toast.makeText(getContext(), currentActivity.getString(R.string.view_redirection), Toast.LENGTH_SHORT).show();
                } else {
                    //check if products and functions are stored
                    if (fragmentClass==SearchFragment.class || fragmentClass==StatisticsFragment.class || fragmentClass==ProductFragment.class) {
                    } else {
                        // RequirementFragment, BugFragment, FAQFragment and FunctionsFragment
                        // reach this check; FunctionsFragment is only subject to the product
                        // check, since it is the place where functions get stored.
                        ArrayList<String> usedProductUUIDs=ModelController.getUsedUUIDs(ModelController.getDataUrlForFragmentClass(ProductFragment.class, null));
                        if (usedProductUUIDs==null || usedProductUUIDs.size()==0) {
                            //direct redirection to ProductFragment
                            redirected=true;
                            fragmentClass=ProductFragment.class;
                            sectionNumber=sectionNumberOf(R.string.section_products);
                            addToBackStack=false;
                            Toast.makeText(getContext(), getContext().getString(R.string.please_store_product_first), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            if (fragmentClass!=FunctionsFragment.class) {
                                // The functions URL is built from the products URL, so the
                                // function list looked up here depends on the currently selected
                                // product.
                                ArrayList<String> usedFunctionUUIDs=ModelController.getUsedUUIDs(ModelController.getDataUrlForFragmentClass(FunctionsFragment.class, ModelController.getDataUrlForFragmentClass(ProductFragment.class, null)));
                                if (usedFunctionUUIDs==null || usedFunctionUUIDs.size()==0) {
                                    redirected=true;
                                    fragmentClass=FunctionsFragment.class;
                                    sectionNumber=sectionNumberOf(R.string.section_functions);
                                    addToBackStack=false;
                                    Toast.makeText(getContext(), getContext().getString(R.string.please_store_function_first), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
            }
        }
        // The fragment is created in two steps: an instance from the public no-argument
        // constructor, then the class's newInstance(int) called on that instance, and its result
        // is the fragment used. Both must exist, or the exception is only printed and the screen
        // does not change.
        try {
            Constructor<?> cons = fragmentClass.getConstructor();
            AbstractFragment fragment = (AbstractFragment) cons.newInstance();
            Method method = fragmentClass.getMethod("newInstance", int.class);
            fragment=(AbstractFragment)method.invoke(fragment, sectionNumber);
            FragmentManager fragmentManager = currentActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
            fragmentTransaction.replace(containerViewId,fragment);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // commit is asynchronous and will throw if called after the activity has saved its
            // state.
            fragmentTransaction.commit();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // The return value reports only a redirect; it stays true even when building the fragment
        // failed and nothing was shown.
        return redirected;
    }

    /**
     * Fills the model data from the JSONobj described by the <code>address</code> to the TableLayout <code>tableLayout</code>.
     * <p>
     * This method is an asynchronous call.
     * <p>
     * Stores the information in the cache via Map<<code>address</code>,<<code>JSONobj</code>>>
     * </p>
     * <p>
     * Fills all entries of the json object to the table layout, except the keys which begins with "_" or "intern"
     * </p>
     * <p>
     * Assigns the listener <code>onClickListener</code> and the row number as view id to all radio buttons
     * </p>
     * <p>
     * Adds the views to the table layout.
     * </p>
     * <p>
     * Selects the UUID which has been selected before.
     * </p>
     * @param address address of the <code>tableLayout</code> view for storing data in the cache
     * @param tableLayout table layout to fill with data
     * @param radioButtonsArrayList
     * @param onClickListener
     * @param JSONobj
     */
    public static void fillDataToTableLayout(final Activity activity,
                                             final AbstractFragment fragment,
                                             final String address,
                                             final TableLayout tableLayout,
                                             final ArrayList<RadioButton> radioButtonsArrayList,
                                             final View.OnClickListener onClickListener,
                                             final JSONObject JSONobj) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With a null object nothing changes: the table, the radio list and the cache
                    // keep their old contents.
                    if (JSONobj!=null) {
                        ModelController.addDataToCache(address,JSONobj);
                        // The table and the caller's radio list are cleared together, so list
                        // index i always matches row i and radio button id i.
                        tableLayout.removeAllViews();
                        radioButtonsArrayList.clear();
                        JSONArray jsonArray = JSONobj.getJSONArray("rows");
                        // A "rows" array with no entries leaves an empty table with no title row
                        // and stores an empty UUID list, which later makes
                        // changeFragmentMainActivity redirect to ProductFragment.
                        TableRow[] tableRows= new TableRow[jsonArray.length()];
                        RadioButton[] radioButtons = new RadioButton[jsonArray.length()];
                        Iterator<?> keys;
                        ArrayList<String> uuids=new ArrayList<String>();
                        // One LayoutParams object is shared by every radio button and text view,
                        // so changing it affects all of them.
                        TableRow.LayoutParams p=new TableRow.LayoutParams();
                        p.rightMargin=dpToPixel(20,getContext());
                        for (int i=0;i<jsonArray.length();i++) {
                            tableRows[i]=new TableRow(getContext());
                            tableRows[i].setLayoutParams(new TableRow.LayoutParams(android.widget.TableRow.LayoutParams.WRAP_CONTENT, android.widget.TableRow.LayoutParams.WRAP_CONTENT));
                            radioButtons[i] = new RadioButton(getContext());
                            // The id is the row index, so the click listener can read the row from
                            // the id. These ids start at 0 and can collide with other view ids in
                            // the same hierarchy.
                            radioButtons[i].setId(i);
                            radioButtons[i].setText("");
                            radioButtons[i].setTextColor(getRadioButtonsStateList());
                            radioButtons[i].setChecked(false);
                            radioButtons[i].setLayoutParams(p);
                            radioButtons[i].setOnClickListener(onClickListener);
                            radioButtonsArrayList.add(radioButtons[i]);
                            tableRows[i].addView(radioButtons[i]);
                            JSONObject row =jsonArray.getJSONObject(i);
                            JSONObject record = row.getJSONObject("value");
                            keys = record.keys();
                            int t=0;
                            // Column titles come from the keys of the first row only, so every row
                            // is expected to have the same keys in the same iteration order, or
                            // the columns will not line up.
                            if (i==0) {
                                //fill first line
                                TableRow tableTitleRow=new TableRow(getContext());
                                tableTitleRow.setLayoutParams(new TableRow.LayoutParams(android.widget.TableRow.LayoutParams.WRAP_CONTENT, android.widget.TableRow.LayoutParams.WRAP_CONTENT));
                                TextView textViewFirst = new TextView(getContext());
                                textViewFirst.setText("");
                                textViewFirst.setTextColor(getRadioButtonsStateList());
                                textViewFirst.setLayoutParams(p);
                                tableTitleRow.addView(textViewFirst);
                                TextView [] textViews=new TextView[record.length()];
                                while( keys.hasNext() ){
                                    String key = (String)keys.next();
                                    // The value is read only so a missing or non-convertible value
                                    // throws JSONException here, like it would in the data loop
                                    // below.
                                    record.getString(key);
                                    textViews[t] = new TextView(getContext());
                                    textViews[t].setText(key);
                                    textViews[t].setTextColor(getRadioButtonsStateList());
                                    textViews[t].setLayoutParams(p);
                                    // Hidden columns use GONE so they take no space, but their
                                    // views stay in the row and keep the positions of the visible
                                    // columns.
                                    if (key.startsWith("_") || key.startsWith("intern")) {
                                        textViews[t].setVisibility(View.GONE);
                                    }
                                    tableTitleRow.addView(textViews[t]);
                                    t++;
                                }
                                tableLayout.addView(tableTitleRow, new TableLayout.LayoutParams(android.widget.TableRow.LayoutParams.WRAP_CONTENT, android.widget.TableRow.LayoutParams.WRAP_CONTENT));
                            }
                            keys = record.keys();
                            t=0;
                            TextView [] textViews=new TextView[record.length()];
                            while( keys.hasNext() ){
                                String key = (String)keys.next();
                                String value = record.getString(key);
                                textViews[t] = new TextView(getContext());
                                textViews[t].setText(value);
                                textViews[t].setTextColor(getRadioButtonsStateList());
                                textViews[t].setLayoutParams(p);
                                //Save id of the selected row in the cache
                                if (key.equals("_id")) {
                                    Integer selectedIndex=ModelController.getSelectedIndexDataCache(address);
                                    if (selectedIndex==null) {
                                        // With no index stored yet, the first row is selected by
                                        // default.
                                        selectedIndex=0;
                                    }
                                    // If the stored index is beyond the new row count, no row gets
                                    // checked, and the selected value in the cache keeps its
                                    // earlier entry.
                                    if (i==selectedIndex) {
                                        ModelController.setSelectedDataCache(address,value);
                                        ModelController.setSelectedIndexDataCache(address,selectedIndex);
                                        radioButtons[i].setChecked(i == selectedIndex);
                                    }
                                    uuids.add(value);
                                }
                                if (key.startsWith("_") || key.startsWith("intern")) {
                                    textViews[t].setVisibility(View.GONE);
                                }
                                tableRows[i].addView(textViews[t]);
                                t++;
                            }
                            tableLayout.addView(tableRows[i], new TableLayout.LayoutParams(android.widget.TableRow.LayoutParams.WRAP_CONTENT, android.widget.TableRow.LayoutParams.WRAP_CONTENT));
                        }
                        // The UUID list replaces the one stored for this address and is what
                        // changeFragmentMainActivity checks to decide whether products or
                        // functions exist.
                        ModelController.setUsedUUIDs(address,uuids);
                    }
                } catch (JSONException e) {
                    // A malformed row stops filling partway: the rows added so far stay visible
                    // and the UUID list is not updated.
                    e.printStackTrace();
                }
            }
        });
    }

}
