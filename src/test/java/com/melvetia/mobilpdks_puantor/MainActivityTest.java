package com.melvetia.mobilpdks_puantor;

import static com.melvetia.mobilpdks_puantor.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.melvetia.mobilpdks_puantor.Room.Check;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import companyserver.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void startServer() throws Exception {
        CompanyServer.start();
    }

    @After
    public void stopServer() {
        CompanyServer.stop();
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPasswordThenSavesTheTimekeeper() {
        MainActivity activity = start().get();
        AlertDialog dialog = latestAlert();
        List<EditText> fields = all(dialog.getWindow().getDecorView(), EditText.class);
        EditText email = fields.get(0), password = fields.get(1);

        email.setText("hasan@birinci.example");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.str_pleaseFillIn), ShadowToast.getTextOfLatestToast());

        password.setText("yanlis");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        await(() -> "E-posta veya şifre hatalı".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(activity.emp_id);

        password.setText("puantor1");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        shown(activity, EmployeeCheckFragment.class);
        assertFalse(dialog.isShowing());
        assertEquals("1", activity.emp_company_id);
        assertEquals("Hasan", activity.emp_name);
        assertEquals("Kara", activity.emp_surname);
        SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("7", saved.getString("emp_id", null));
        assertEquals("hasan@birinci.example", saved.getString("emp_email", null));
    }

    private static Intent tag() {
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[] {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3});
    }

    @Test
    public void tagIsCheckedOnceWithTheChosenType() throws Exception {
        signIn();
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        shown(activity, EmployeeCheckFragment.class).rootView.findViewById(R.id.rbCikis).performClick();

        controller.newIntent(tag());
        assertEquals("04A1B2C3", activity.NFCId);
        await(() -> CompanyServer.checks.size() == 1);
        Map<String, String> check = CompanyServer.checks.get(0);
        assertEquals("out", check.get("type"));
        assertEquals("101", check.get("employee_id"));
        assertEquals("Hasan Kara", check.get("puantor_name"));
        await(() -> "1001".equals(shown(activity, EmployeeCheckFragment.class).jobNum.getText().toString()));

        // Showing the check screen again without a new tag checks nothing.
        Shadows.shadowOf(activity).clickMenuItem(1);
        shown(activity, EmployeeCheckFragment.class);
        settle();
        assertEquals(1, CompanyServer.checks.size());
    }

    @Test
    public void offlineTagIsStoredAsNfc() throws Exception {
        onDb(() -> {
            dao().nukeChecks();
            return null;
        });
        signIn();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("offlineMode", true).commit();
        start().newIntent(tag());
        await(() -> {
            try {
                return onDb(() -> dao().getAllCount()) == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Check stored = onDb(() -> dao().getAllChecks()).get(0);
        assertEquals("04A1B2C3 in 1", stored.nfc_job_id + " " + stored.check_type + " " + stored.is_nfc);
        assertEquals(0, CompanyServer.checks.size());
    }
}
