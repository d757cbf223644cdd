/*
 * Runs Robolectric checks of the launch path. Each test first clears state with TestSupport.reset,
 * then starts LauncherActivity and checks which screen it picks depending on whether a user token
 * is stored.
 */
package com.belretia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import com.belretia.android.models.User;
import com.belretia.android.ui.LauncherActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the app starts from its manifest, TaxiApp first, then LauncherActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void withoutTokenShowsPhoneEntryWithSimCountryCode() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TaxiApp);
        LauncherActivity launcher = TestSupport.startLauncher();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.btnContainer).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.phoneContainer).getVisibility());
        // The expected prefix is the country letters, a space, then the dialling code.
        assertEquals("RU +7", ((EditText) launcher.findViewById(R.id.txtPhoneCode)).getText().toString());
    }

    @Test
    public void withTokenOpensMainActivity() {
        // Saving writes the token to the stored row as well as to the cached instance.
        User.getUser().setToken("stored-token");
        User.getUser().save();
        LauncherActivity launcher = TestSupport.startLauncher();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The launcher must also finish, not only start MainActivity.
        assertTrue(launcher.isFinishing());
        // Builds MainActivity from the captured intent, because Robolectric records started
        // activities instead of launching them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.searchbox).getVisibility());
    }
}
