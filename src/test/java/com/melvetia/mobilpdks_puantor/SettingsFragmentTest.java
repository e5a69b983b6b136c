package com.melvetia.mobilpdks_puantor;

import static com.melvetia.mobilpdks_puantor.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.Switch;

import com.melvetia.mobilpdks_puantor.Room.Check;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import companyserver.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    MainActivity activity;

    @Before
    public void storeChecks() throws Exception {
        CompanyServer.start();
        onDb(() -> {
            dao().nukeChecks();
            return dao().insert(new Check("2026-12-01 08:30:00", "in", "1001", "Hasan Kara", 0),
                    new Check("2026-12-01 17:45:10", "out", "04D4E5F6", "41.0,29.0", 1));
        });
        signIn();
    }

    @After
    public void stopServer() {
        CompanyServer.stop();
    }

    /** The non-cancellable offline-data dialog leads to the settings screen. */
    private SettingsFragment openSettings() {
        activity = start().get();
        await(() -> latestAlert() != null && activity.getString(R.string.str_youHaveOfflineData)
                .equals(Shadows.shadowOf(latestAlert()).getMessage().toString()));
        assertFalse(Shadows.shadowOf(latestAlert()).isCancelable());
        click(latestAlert(), AlertDialog.BUTTON_POSITIVE);
        SettingsFragment settings = shown(activity, SettingsFragment.class);
        await(() -> settings.tvCheckCount.getText().toString().endsWith(": 2"));
        return settings;
    }

    @Test
    public void storedChecksAreSentWithTheirTimesAndDeleted() throws Exception {
        SettingsFragment settings = openSettings();
        settings.rootView.findViewById(R.id.btnSendChecks).performClick();
        await(() -> CompanyServer.checks.size() == 2 && settings.tvCheckCount.getText().toString().endsWith(": 0"));
        Map<String, String> first = CompanyServer.checks.get(0), second = CompanyServer.checks.get(1);
        if (first.get("type").equals("out")) {
            first = second;
            second = CompanyServer.checks.get(0);
        }
        assertEquals("101 in 2026-12-01 08:30:00 Hasan Kara", first.get("employee_id") + " " + first.get("type") + " " + first.get("check_datetime") + " " + first.get("puantor_name"));
        assertEquals("102 out 2026-12-01 17:45:10 41.0,29.0", second.get("employee_id") + " " + second.get("type") + " " + second.get("check_datetime") + " " + second.get("puantor_name"));
        assertEquals(0, (int) onDb(() -> dao().getAllCount()));
    }

    @Test
    public void unreachableServerKeepsTheStoredChecks() throws Exception {
        SettingsFragment settings = openSettings();
        CompanyServer.stop();
        settings.rootView.findViewById(R.id.btnSendChecks).performClick();
        await(() -> activity.getString(R.string.str_errorWhileConnect).equals(ShadowToast.getTextOfLatestToast()) && ShadowToast.shownToastCount() >= 2);
        settle();
        assertEquals(2, (int) onDb(() -> dao().getAllCount()));
    }

    @Test
    public void offlineSwitchIsSavedAndSetOnTheActivity() {
        SettingsFragment settings = openSettings();
        ((Switch) settings.rootView.findViewById(R.id.swOfflineMode)).setChecked(true);
        assertTrue(activity.offlineMode);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("offlineMode", false));
    }
}
