/*
 * Drives LauncherActivity through phone and SMS code entry against TaxiServer, and checks the
 * country picker separately. requestCode types a local number, taps send and confirms the dialog.
 * The tests then wait for the phone to be stored before reading the code the server issued through
 * smsCode. setUp resets state before each test, so no phone or token carries over between tests.
 */
package com.belretia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import backend.TaxiServer;
import com.belretia.android.models.User;
import com.belretia.android.network.ApiFacade;
import com.belretia.android.ui.LauncherActivity;
import com.countrypicker.CountryPicker;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J2 phone login and J3 country choice on LauncherActivity, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String PHONE = "+79161234567";
    private TaxiServer server;
    /**
     * Set by requestCode or startLauncher in each test; the helpers below read views from it.
     */
    private LauncherActivity launcher;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = TestSupport.server();
    }

    private int visibility(int id) {
        return launcher.findViewById(id).getVisibility();
    }

    private EditText field(int id) {
        return (EditText) launcher.findViewById(id);
    }

    private void requestCode() {
        launcher = TestSupport.startLauncher();
        field(R.id.txtPhone).setText("9161234567");
        launcher.findViewById(R.id.btnSendCode).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.frame();
    }

    private void sendCode(String code) {
        field(R.id.smsCode).setText(code);
        launcher.findViewById(R.id.btnSendCode).performClick();
    }

    @Test
    public void phoneAndSmsCodeSignIn() {
        requestCode();
        // Waits until the stored phone equals the default +7 prefix joined to the ten typed
        // digits.
        TestSupport.pumpUntil(() -> PHONE.equals(User.getUser().getPhone()));
        assertEquals(View.VISIBLE, visibility(R.id.containerCode));
        // Reads the code the server issued for this phone, which an SMS would normally deliver.
        sendCode(server.smsCode(PHONE));
        TestSupport.pumpUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(User.getUser().getToken());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void badCodesAndBackAndStoredPhone() {
        requestCode();
        TestSupport.pumpUntil(() -> PHONE.equals(User.getUser().getPhone()));
        String code = server.smsCode(PHONE);
        // too short: shakes and asks nothing, the code stays valid
        sendCode("12");
        assertNotNull(field(R.id.smsCode).getAnimation());
        TestSupport.frame();
        assertEquals(code, server.smsCode(PHONE));
        // wrong: the field is cleared
        sendCode(code.equals("0000") ? "1111" : "0000");
        TestSupport.pumpUntil(() -> field(R.id.smsCode).length() == 0);
        assertNull(User.getUser().getToken());
        // a stored phone resumes at code entry
        launcher = TestSupport.startLauncher();
        assertEquals(View.VISIBLE, visibility(R.id.containerCode));
        // Back returns to phone entry and forgets the phone
        launcher.onBackPressed();
        assertEquals(View.VISIBLE, visibility(R.id.phoneContainer));
        assertEquals(View.GONE, visibility(R.id.containerCode));
        assertNull(User.getUser().getPhone());
    }

    @Test
    public void serverDownShowsErrorAndPhoneEntry() throws Exception {
        // Points the API at an unreachable local address, so the request fails and the listener
        // gets onError with an exception.
        TestSupport.setField(ApiFacade.getInstance(), "apiUrl", "http://127.0.0.1:1/api/");
        requestCode();
        // The launcher returns to phone entry once the failure arrives.
        TestSupport.pumpUntil(() -> visibility(R.id.phoneContainer) == View.VISIBLE);
        assertEquals(View.GONE, visibility(R.id.containerCode));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The phone is not kept when the code request fails.
        assertNull(User.getUser().getPhone());
    }

    @Test
    public void countryChoiceSetsCodeAndPhoneLength() {
        launcher = TestSupport.startLauncher();
        field(R.id.txtPhoneCode).performClick();
        // The picker is added through a fragment transaction, so pending transactions are run
        // before it is looked up by its tag.
        launcher.getSupportFragmentManager().executePendingTransactions();
        CountryPicker picker = (CountryPicker) launcher.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ListView list = (ListView) picker.getView();
        int row = 0;
        // Finds the row by display name, so the test does not depend on the picker's ordering.
        while (!list.getItemAtPosition(row).toString().equals("Ukraine"))
            row++;
        list.performItemClick(null, row, row);
        assertEquals("UA +380", field(R.id.txtPhoneCode).getText().toString());
        // The phone field's tag holds the expected number length for the chosen country, here 12.
        assertEquals(12, field(R.id.txtPhone).getTag());
    }
}
