/*
 * Gives the screens static helpers in six groups: reading and writing a private SharedPreferences
 * file, checking the network, logging out, applying fonts, switching lists between loading, hint
 * and error states, and checking and asking for runtime permissions. Every preference method works
 * on the same file named by PREFS, so values written by one screen can be read by another. logout
 * ties several of these together. It removes the stored login keys, clears the static logged-in
 * User and Laundry, and restarts at MainActivity.
 */
package com.zenvavo.ma8asel.laundrydelegate.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvavo.ma8asel.laundrydelegate.R;
import com.zenvavo.ma8asel.laundrydelegate.activities.MainActivity;
import com.zenvavo.ma8asel.laundrydelegate.models.Laundry;
import com.zenvavo.ma8asel.laundrydelegate.models.User;

/**
 * Shared helpers of the screens: stored preferences, network state, logout, fonts, the loading
 * and hint states of lists, and runtime permissions.
 */
public class AppUtils {

    /**
     * Name of the single private preferences file that every read and write here uses.
     */
    private static final String PREFS = "laundry_delegate";
    /* The manifest's signature permission that the lists' "MY_ACTION" receivers ask of senders */
    public static final String PUSH_PERMISSION = "com.zenvavo.ma8asel.laundrydelegate.permission.MY_ACTION";
    /* Fonts in assets, by the index the screens pass to loadTypeface */
    private static final String[] FONTS = {"fonts/DejaVuSans.ttf"};

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * keys and values are paired by index. If values is shorter than keys, the loop throws
     * ArrayIndexOutOfBoundsException before apply, so nothing is saved. Extra values are ignored.
     */
    public static void putStringPrefs(Context context, String[] keys, String[] values) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (int i = 0; i < keys.length; i++)
            editor.putString(keys[i], values[i]);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after already sees the new values.
        editor.apply();
    }

    public static void putIntPrefs(Context context, String[] keys, int[] values) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (int i = 0; i < keys.length; i++)
            editor.putInt(keys[i], values[i]);
        editor.apply();
    }

    public static void putBooleanPrefs(Context context, String[] keys, boolean[] values) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (int i = 0; i < keys.length; i++)
            editor.putBoolean(keys[i], values[i]);
        editor.apply();
    }

    /* null when the key was never stored */
    public static String getPrefString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static boolean getPrefBoolean(Context context, String key) {
        // An unstored key reads as false.
        return prefs(context).getBoolean(key, false);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which the null check turns
        // into false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A toast with the given message shows only when the network is unavailable. The return value
     * matches isNetworkAvailable.
     */
    public static boolean isNetworkAvailableWithToast(Context context, String message) {
        boolean available = isNetworkAvailable(context);
        if (!available)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        return available;
    }

    /* Forgets the stored login and opens the login screen on a cleared task */
    public static void logout(Context context) {
        // Removes only the three login keys. Other stored values, such as "set", stay.
        prefs(context).edit().remove("user").remove("role").remove("token").apply();
        // Clears the static logged-in objects as well, so code still running sees no login.
        User.user = null;
        Laundry.laundry = null;
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK allows a non-Activity context to start the screen. CLEAR_TASK drops the
        // existing back stack, so Back cannot return to a logged-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static Typeface loadTypeface(Context context, int index) {
        // index selects an entry of FONTS. Since there is only one entry, only 0 is valid, and any
        // other value throws ArrayIndexOutOfBoundsException.
        return Typeface.createFromAsset(context.getAssets(), FONTS[index]);
    }

    public static void applyTextViewsTypeface(TextView[] textViews, Typeface typeface) {
        for (TextView textView : textViews)
            textView.setTypeface(typeface);
    }

    public static void applyButtonsTypeface(Button[] buttons, Typeface typeface) {
        // Buttons are TextViews, so the Button array is passed as a TextView array.
        applyTextViewsTypeface(buttons, typeface);
    }

    public static void applyEditTextsTypeface(EditText[] editTexts, Typeface typeface) {
        applyTextViewsTypeface(editTexts, typeface);
    }

    /* The toolbar's title is one of its TextView children */
    public static void applyToolbarTypeface(Toolbar toolbar, Context context, Typeface typeface) {
        // Only direct children are searched. A title nested deeper inside the toolbar keeps its
        // font.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof TextView)
                ((TextView) toolbar.getChildAt(i)).setTypeface(typeface);
    }

    /* Each tab's view holds its text in a TextView child */
    public static void applyTabTypeface(TabLayout tabLayout, Typeface typeface) {
        // Assumes the TabLayout's first child is the ViewGroup holding one view per tab. If it is
        // not, the casts throw ClassCastException.
        ViewGroup tabs = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) tabs.getChildAt(i);
            for (int j = 0; j < tab.getChildCount(); j++)
                if (tab.getChildAt(j) instanceof TextView)
                    ((TextView) tab.getChildAt(j)).setTypeface(typeface);
        }
    }

    /* 1: loading, the progress bar shows; 0: done, both the progress bar and the hints hide */
    public static void setLoadingState(int state, ProgressBar progressBar, LinearLayout hintsLayout) {
        // Any state other than 1 hides the progress bar. The hints are hidden in both states.
        progressBar.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        hintsLayout.setVisibility(View.GONE);
    }

    /* Empties the list (when given) and shows the hints layout with the message */
    public static void showErrorMessage(Context context, RecyclerView list, ProgressBar progressBar,
                                        LinearLayout hintsLayout, TextView messageView, String message) {
        // Passing a null list leaves any list untouched and only shows the message.
        if (list != null)
            list.setAdapter(null);
        progressBar.setVisibility(View.GONE);
        messageView.setText(message);
        hintsLayout.setVisibility(View.VISIBLE);
    }

    public static void showNoInternet(Context context, RecyclerView list, ProgressBar progressBar,
                                      LinearLayout hintsLayout, TextView messageView) {
        showErrorMessage(context, list, progressBar, hintsLayout, messageView,
                context.getResources().getString(R.string.no_internet));
    }

    /**
     * Returns true at the first permission not granted. An empty array returns false.
     */
    public static boolean lacksPermissions(Context context, String[] permissions) {
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return true;
        return false;
    }

    public static void requestPermissions(Context context, String[] permissions) {
        // The context must be an Activity, or the cast throws. The request code is always 0, so
        // the result callback receives 0.
        ActivityCompat.requestPermissions((Activity) context, permissions, 0);
    }
}
