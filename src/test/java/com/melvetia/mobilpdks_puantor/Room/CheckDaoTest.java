package com.melvetia.mobilpdks_puantor.Room;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckDaoTest {
    CheckDao dao;

    @Before
    public void emptyStore() throws Exception {
        dao = CheckDatabase.getInstance(RuntimeEnvironment.getApplication()).getCheckDao();
        db(() -> dao.nukeChecks());
    }

    /** Room refuses the main thread, which is the test's. */
    private void db(Runnable call) throws Exception {
        Executors.newSingleThreadExecutor().submit(call).get();
    }

    @Test
    public void insertGivesIdsInOrderAndMinusOneForAnExistingId() throws Exception {
        db(() -> {
            long[] ids = dao.insert(new Check("2026-12-01 08:00:00", "in", "1001", "Hasan Kara", 0),
                    new Check("2026-12-01 08:05:00", "out", "04A1B2C3", "41.0,29.0", 1));
            assertEquals(ids[0] + 1, ids[1]);
            Check again = new Check("x", "in", "1002", "y", 0);
            again.id = (int) ids[1];
            assertArrayEquals(new long[] {-1}, dao.insert(again));
            Check stored = dao.getCheck((int) ids[1]);
            assertEquals("out 04A1B2C3 41.0,29.0 1", stored.check_type + " " + stored.nfc_job_id + " " + stored.check_company_location + " " + stored.is_nfc);
            assertNull(dao.getCheck((int) ids[1] + 100));
        });
    }

    @Test
    public void deleteUpdateAndCountsActById() throws Exception {
        db(() -> {
            long[] ids = dao.insert(new Check("t1", "in", "1001", "p", 0), new Check("t2", "in", "1002", "p", 0),
                    new Check("t3", "out", "1003", "p", 0));
            assertEquals(2, dao.getCheckCount("in"));
            assertEquals(0, dao.getCheckCount(null));

            Check second = dao.getCheck((int) ids[1]);
            second.check_type = "out";
            dao.update(second);
            assertEquals(1, dao.getCheckCount("in"));
            assertEquals(2, dao.getCheckCount("out"));

            dao.delete(dao.getCheck((int) ids[0]), new Check("t1", "in", "1001", "p", 0));
            List<Check> left = dao.getAllChecks();
            assertEquals(2, dao.getAllCount());
            assertEquals("1002 1003", left.get(0).nfc_job_id + " " + left.get(1).nfc_job_id);

            dao.nukeChecks();
            assertEquals(0, dao.getAllCount());
        });
    }
}
