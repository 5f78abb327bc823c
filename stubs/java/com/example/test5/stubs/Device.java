package com.example.test5.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone around the app, in Robolectric: starts the launcher activity the way
 * Android's launcher does, runs the app's background tasks, messages and the screen's animation
 * frames until the app is quiet, opens the activities the app starts, and gives the touches a user
 * makes (typing, taps on buttons, list items, drawer sections, radio buttons, spinner items, the
 * options menu, the back key) and a text picture of the screen.
 */
public class Device {
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private static int toastsSeen = 0;

    /** Starts the app's launcher activity as the launcher does. */
    public static Activity start() {
        activities.clear();
        toastsSeen = 0;
        Context app = RuntimeEnvironment.getApplication();
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return current();
    }

    public static Activity current() {
        return activities.get(activities.size() - 1).get();
    }

    private static void launch(Intent intent) {
        try {
            if (!activities.isEmpty()) {
                // The old activity is stopped before the new one is created. Android stops it only
                // after the new one has resumed.
                activities.get(activities.size() - 1).pause().stop();
            }
            Class<? extends Activity> activityClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activities.add(Robolectric.buildActivity(activityClass, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    /**
     * Lets the app work until it is quiet: its AsyncTasks, the messages of its main thread and the
     * screen's frames (20 ms each, which also run animations such as the drawer's).
     */
    public static void idle() {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quietFrames = 0;
        while (quietFrames < 30) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            frame(window());
            // AsyncTask.execute hands its tasks one at a time from the serial executor to the pool
            Object serial = AsyncTask.SERIAL_EXECUTOR;
            if (ReflectionHelpers.getField(serial, "mActive") == null
                    && ((java.util.Collection<?>) ReflectionHelpers.getField(serial, "mTasks")).isEmpty()
                    && executor.getActiveCount() == 0) {
                quietFrames++;
            } else {
                quietFrames = 0;
                sleep();
            }
            Intent started = shadowOf(current()).getNextStartedActivity();
            if (started != null) {
                launch(started);
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The part of drawing a frame that moves scrolling and sliding views on. */
    private static void frame(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                frame(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The window on top: an open dialog, else the current activity's. */
    private static View window() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return current().getWindow().getDecorView();
    }

    /** Where a user's finger lands: the open drawer if there is one, else the window on top. */
    private static View touchable() {
        View root = window();
        if (root == current().getWindow().getDecorView()) {
            root = current().findViewById(android.R.id.content);
        }
        DrawerLayout drawerLayout = find(root, DrawerLayout.class);
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            for (int i = 0; i < drawerLayout.getChildCount(); i++) {
                View child = drawerLayout.getChildAt(i);
                if (((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != Gravity.NO_GRAVITY) {
                    return child;
                }
            }
        }
        return root;
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view with the given id name (of the app, or of Android such as button1) on the screen. */
    public static View view(String idName) {
        Context context = current();
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        if (id == 0) {
            id = context.getResources().getIdentifier(idName, "id", "android");
        }
        View view = id == 0 ? null : window().findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on the screen");
        }
        return view;
    }

    /** Types text into a field, replacing what it held. */
    public static void type(String idName, String text) {
        ((EditText) view(idName)).setText(text);
        // The text is set in one call, without the key events that typing on a phone's keyboard
        // sends.
        idle();
    }

    /** Taps the view with the given id name. */
    public static void click(String idName) {
        view(idName).performClick();
        idle();
    }

    /** Taps the view that shows the given text: a button, a list item, a drawer section. */
    public static void tap(String text) {
        View view = null;
        for (View shown : shown(touchable(), new ArrayList<View>())) {
            if (shown instanceof TextView && !(shown instanceof EditText)
                    && ((TextView) shown).getText().toString().equals(text)) {
                view = shown;
                break;
            }
        }
        if (view == null) {
            throw new IllegalArgumentException("nothing on the screen shows \"" + text + "\"");
        }
        for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                break;
            }
            if (view.isClickable()) {
                view.performClick();
                break;
            }
        }
        idle();
    }

    /** Adds the visible views from view down, in drawing order, to views. */
    private static List<View> shown(View view, List<View> views) {
        if (view.getVisibility() == View.VISIBLE) {
            views.add(view);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    shown(((ViewGroup) view).getChildAt(i), views);
                }
            }
        }
        return views;
    }

    /** Taps the radio button of record n (1 = the first) of the list on the screen. */
    public static void row(int n) {
        List<View> radioButtons = new ArrayList<>();
        for (View view : shown(window(), new ArrayList<View>())) {
            if (view instanceof RadioButton && view.getParent() instanceof TableRow) {
                radioButtons.add(view);
            }
        }
        radioButtons.get(n - 1).performClick();
        idle();
    }

    /** Chooses item n (1 = the first) of a spinner. */
    public static void pick(String idName, int n) {
        ((Spinner) view(idName)).setSelection(n - 1);
        idle();
    }

    /** Swipes the navigation drawer open from the screen's left edge, or closed when it is open. */
    public static void drawer() {
        DrawerLayout drawerLayout = find(window(), DrawerLayout.class);
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
        idle();
    }

    /** Opens the action bar's overflow menu and taps the item with the given title. */
    public static void menu(String title) {
        Activity activity = current();
        // The menu is created anew for each call. Android creates it once and prepares it again
        // each time it opens, until invalidateOptionsMenu.
        Menu menu = new RoboMenu(activity);
        if (activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
                && activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible() && title.equals(String.valueOf(item.getTitle()))) {
                    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                    idle();
                    return;
                }
            }
        }
        throw new IllegalArgumentException("the menu has no item " + title);
    }

    /** The back key, pressed and let go. */
    public static void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else {
            current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            // When the last activity finishes, it stays in the list and is not destroyed here.
            // Android destroys it.
            if (current().isFinishing() && activities.size() > 1) {
                activities.remove(activities.size() - 1).pause().stop().destroy();
                activities.get(activities.size() - 1).restart().start().resume().topActivityResumed(true);
            }
        }
        idle();
    }

    /** A text picture of the screen: title, what the visible views show, and new toasts. */
    public static String screen() {
        StringBuilder picture = new StringBuilder();
        Activity activity = current();
        CharSequence title = activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle();
        picture.append("== ").append(title).append(" ==\n");
        describe(touchable(), picture);
        List<Toast> toasts = RuntimeEnvironment.getApplication() == null ? new ArrayList<Toast>()
                : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            ShadowToast shadow = Shadow.extract(toasts.get(toastsSeen));
            picture.append("  toast: ").append((String) ReflectionHelpers.getField(shadow, "text")).append('\n');
        }
        return picture.toString();
    }

    private static void describe(View view, StringBuilder picture) {
        if (isClosedDrawer(view)) {
            List<String> sections = new ArrayList<>();
            collectTexts(view, sections);
            picture.append("  drawer (closed): ").append(String.join(", ", sections)).append('\n');
            return;
        }
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TableRow) {
            StringBuilder row = new StringBuilder();
            describeRow((TableRow) view, row);
            if (row.length() > 0) {
                picture.append("  |").append(row).append('\n');
            }
            return;
        }
        String line = describeOne(view);
        if (line != null) {
            picture.append("  ").append(line).append('\n');
        }
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), picture);
            }
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static boolean isClosedDrawer(View view) {
        return view.getLayoutParams() instanceof DrawerLayout.LayoutParams
                && ((DrawerLayout.LayoutParams) view.getLayoutParams()).gravity != Gravity.NO_GRAVITY
                && !((DrawerLayout) view.getParent()).isDrawerOpen(view);
    }

    private static void describeRow(ViewGroup row, StringBuilder line) {
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (child instanceof ViewGroup && !(child instanceof Spinner)) {
                describeRow((ViewGroup) child, line);
                continue;
            }
            String one = describeOne(child);
            if (one != null) {
                line.append(' ').append(one).append(" |");
            }
        }
    }

    private static String describeOne(View view) {
        String id = (view.getId() >>> 24) == 0x7f || (view.getId() >>> 24) == 0x01 ? idName(view) : null;
        if (view instanceof EditText) {
            return "[" + id + ": " + ((EditText) view).getText() + "]";
        } else if (view instanceof RadioButton && view.getParent() instanceof TableRow) {
            return ((RadioButton) view).isChecked() ? "(o)" : "( )";
        } else if (view instanceof CompoundButton) {
            return (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((CompoundButton) view).getText() + " (" + id + ")";
        } else if (view instanceof android.widget.Button) {
            return "<" + ((TextView) view).getText() + ">" + (id != null ? " (" + id + ")" : "");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? null : text.toString();
        } else if (view instanceof Spinner) {
            return "{" + id + ": " + ((Spinner) view).getSelectedItem() + "}";
        } else if (view instanceof ListView && ((ListView) view).getCheckedItemPosition() >= 0) {
            return "(selected: " + ((ListView) view).getItemAtPosition(((ListView) view).getCheckedItemPosition()) + ")";
        }
        return null;
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
