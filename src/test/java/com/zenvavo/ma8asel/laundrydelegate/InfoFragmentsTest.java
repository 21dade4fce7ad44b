/*
 * Opens drawer rows 5 to 7 of a delegate home: the suggestion form, about-app and about-company.
 * The tests check the minimum suggestion length, the app font on the about-app headings, and the
 * about-company page online and offline. view() searches the current content fragment, so it gives
 * views of whichever row open() showed last.
 */
package com.zenvavo.ma8asel.laundrydelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvavo.ma8asel.laundrydelegate.fragments.AboutAppFragment;
import com.zenvavo.ma8asel.laundrydelegate.fragments.AboutCompanyFragment;
import com.zenvavo.ma8asel.laundrydelegate.fragments.SuggestionFragment;
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowToast;

public class InfoFragmentsTest extends DrawerHostTest {

    private View view(int id) {
        return content().getView().findViewById(id);
    }

    @Test
    public void suggestionOfFourCharactersIsSentAndFieldCleared() throws Exception {
        openHome("966511111111");
        assertTrue(open(5) instanceof SuggestionFragment);
        EditText text = (EditText) view(R.id.suggestionTxt);
        text.setText("abc");
        view(R.id.send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Write at least 4 characters", ShadowToast.getTextOfLatestToast());
        text.setText("Come earlier");
        view(R.id.send).performClick();
        TestSupport.waitUntil(() -> text.getText().length() == 0);
        assertEquals("Thank you, your suggestion was received", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("Come earlier"), backend.suggestions());
    }

    @Test
    public void aboutAppTextsUseTheAppFont() throws Exception {
        openHome("966511111111");
        assertTrue(open(6) instanceof AboutAppFragment);
        for (int id : new int[]{R.id.h1, R.id.h2, R.id.h3, R.id.h4, R.id.h5, R.id.h6}) {
            // The Robolectric shadow exposes the font file each of the six headings was loaded
            // from.
            ShadowLegacyTypeface font = Shadow.extract(((TextView) view(id)).getTypeface());
            assertEquals("fonts/DejaVuSans.ttf", font.getFontDescription().getFamilyName());
        }
    }

    @Test
    public void aboutCompanyLoadsThePageOnline() throws Exception {
        openHome("966511111111");
        assertTrue(open(7) instanceof AboutCompanyFragment);
        assertEquals(ApiUrls.aboutUrl, shadowOf((WebView) view(R.id.aboutCompany)).getLastLoadedUrl());
    }

    @Test
    public void aboutCompanyOfflineShowsHintThatLoadsOnceOnline() throws Exception {
        openHome("966511111111");
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The live network info is kept so it can be restored later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open(7);
        WebView page = (WebView) view(R.id.aboutCompany);
        // Offline, the page stays hidden, the hint says why, and no URL is loaded.
        assertEquals(View.GONE, page.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.hintsLayout).getVisibility());
        assertEquals("No internet connection", ((TextView) view(R.id.t_1)).getText().toString());
        assertNull(shadowOf(page).getLastLoadedUrl());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Once back online, tapping the hint loads the page, shows it and hides the hint.
        view(R.id.hintsLayout).performClick();
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(ApiUrls.aboutUrl, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, view(R.id.hintsLayout).getVisibility());
    }
}
