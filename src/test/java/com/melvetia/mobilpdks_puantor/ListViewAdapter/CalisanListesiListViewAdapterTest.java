package com.melvetia.mobilpdks_puantor.ListViewAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melvetia.mobilpdks_puantor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalisanListesiListViewAdapterTest {

    @Test
    public void pasifRowIsRedAndARecycledRowGetsItsOwnColourBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CalisanListesiListViewAdapter adapter = new CalisanListesiListViewAdapter(activity,
                new String[] {"Ali Çelik", "Fatma Demir"}, new String[] {"Pasif", "Aktif"});
        FrameLayout parent = new FrameLayout(activity);

        View row = adapter.getView(0, null, parent);
        TextView title = row.findViewById(R.id.tvCalisanIsim);
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals("Pasif", ((TextView) row.findViewById(R.id.tvCheckStatus)).getText().toString());

        int ownColour = ((TextView) adapter.getView(1, null, parent).findViewById(R.id.tvCalisanIsim)).getCurrentTextColor();
        assertNotEquals(Color.RED, ownColour);
        assertSame(row, adapter.getView(1, row, parent));
        assertEquals(ownColour, title.getCurrentTextColor());
        assertEquals("Fatma Demir", title.getText().toString());
    }
}
