/*
 * Robolectric tests that open the help screen from HomeActivity and check what each help row does
 * when clicked: which intents it starts, which toast or dialog it shows, and which FAQ answer it
 * flips to. openHelp is the shared first step of both tests. The intents are read back from the
 * ShadowActivity queue, one pop per click, in click order.
 */
package com.minezo.audioeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * The assertion makes a wrong Help target fail here, before any row is clicked.
     */
    private static HomeActivity openHelp() {
        HomeActivity home = AppRun.start();
        AppRun.click(home, R.id.Help);
        assertTrue(AppRun.shown(home) instanceof FragmentAS_Help);
        return home;
    }

    @Test
    public void helpRowsOpenMailPagesAndRating() {
        HomeActivity home = openHelp();
        ShadowActivity shadow = Shadows.shadowOf(home);

        AppRun.click(home, R.id.contact_us);
        // getNextStartedActivity pops the oldest started intent, so each launching click must be
        // matched by exactly one pop.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the mail intent itself in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Only the prefix is compared, so the body text is free to vary; the data string is passed
        // as the message so a failure prints the real URI.
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:feedback%40maker.example?subject=Feedback&body="));

        AppRun.click(home, R.id.visitfb);
        // A fresh package manager has nothing that handles https views, so this click starts no
        // activity and shows the toast instead.
        assertNull(shadow.getNextStartedActivity());
        assertEquals("Can't open Facebook page!", ShadowToast.getTextOfLatestToast());
        // Registering a browser activity with an https VIEW filter makes the same click resolve,
        // so the second attempt launches.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        ComponentName browser = new ComponentName("browser", "browser.Main");
        Shadows.shadowOf(home.getPackageManager()).addActivityIfNotPresent(browser);
        Shadows.shadowOf(home.getPackageManager()).addIntentFilterForActivity(browser, web);
        AppRun.click(home, R.id.visitfb);
        assertEquals("https://www.facebook.com/examplepage/", shadow.getNextStartedActivity().getDataString());

        AppRun.click(home, R.id.visit_website);
        assertEquals("https://www.maker.example", shadow.getNextStartedActivity().getDataString());
        AppRun.click(home, R.id.visit_youtube);
        assertEquals("https://www.youtube.com/channel/SAMPLE_CHANNEL_ID", shadow.getNextStartedActivity().getDataString());

        AppRun.click(home, R.id.rate_audioshop);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("User Feedback"));
    }

    @Test
    public void faqOpensFaqsWhoseQuestionsEachShowTheirAnswer() {
        HomeActivity home = openHelp();
        AppRun.click(home, R.id.faq);
        assertTrue(AppRun.shown(home) instanceof FragmentAS_FAQs);
        ViewFlipper answers = home.findViewById(R.id.faqs_flipper);
        int[] questions = {R.id.faq_1, R.id.faq_2, R.id.faq_3, R.id.faq_4, R.id.faq_5, R.id.faq_6, R.id.faq_7, R.id.faq_8};
        // Going from the last question down to the first means faq_8 must show child 7 directly,
        // so a click that only steps the flipper forward would fail.
        for (int n = questions.length - 1; n >= 0; n--) {
            AppRun.click(home, questions[n]);
            assertEquals(n, answers.getDisplayedChild());
            assertTrue(((TextView) answers.getCurrentView()).getText().length() > 0);
        }
    }
}
