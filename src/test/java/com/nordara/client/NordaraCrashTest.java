/*
 * Checks NordaraCrash's post-mortem of earlier exits against records fed to the shadow
 * ActivityManager of an activity started before each test. exit(t) is expected to take the
 * earliest record at or after t, giving null when there is none and an empty string when that
 * record is not a crash. tombstone(t, path) is expected to copy the trace of the earliest native
 * crash at or after t.
 */
package com.nordara.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

// Job 2 e 3: post-mortem delle uscite, con l'activity SDL in esecuzione.
@RunWith(RobolectricTestRunner.class)
public class NordaraCrashTest {
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();
    private ShadowActivityManager am;

    @Before
    public void startActivity() {
        final NordaraActivity act = Robolectric.buildActivity(NordaraActivity.class).setup().get();
        am = shadowOf((ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE));
    }

    /**
     * pss and rss are given in kilobytes, so 3 * 1024 prints as 3 MB; the description "d" plus the
     * timestamp shows which record was picked.
     */
    private void addExit(final long time, final int reason, final byte[] trace) {
        final ApplicationExitInfoBuilder b = ApplicationExitInfoBuilder.newBuilder()
            .setTimestamp(time).setReason(reason).setStatus(6).setImportance(100)
            .setPss(3 * 1024).setRss(5 * 1024).setDescription("d" + time);
        if (trace != null) b.setTraceInputStream(new ByteArrayInputStream(trace));
        am.addApplicationExitInfo(b.build());
    }

    @Test
    public void exitDescribesEarliestCrashAtOrAfter() {
        addExit(500, ApplicationExitInfo.REASON_CRASH, null);
        addExit(3000, ApplicationExitInfo.REASON_ANR, null);
        addExit(2000, ApplicationExitInfo.REASON_CRASH_NATIVE, null);
        // Only 2000 and 3000 are at or after 1000, and 2000 wins although it was added after 3000,
        // so insertion order does not count; the native crash prints with reason number 5.
        assertEquals("exit CRASH_NATIVE (5), status 6\nimportance 100, pss 3 MB, rss 5 MB\n"
            + "description d2000\ndied 2000\n", NordaraCrash.exit(1000));
        assertNull(NordaraCrash.exit(3001));
    }

    @Test
    public void exitNotAnAppCrashIsEmpty() {
        addExit(2000, ApplicationExitInfo.REASON_USER_REQUESTED, null);
        addExit(3000, ApplicationExitInfo.REASON_CRASH, null);
        // The earliest exit from 1000 on is the user-requested one, which gives an empty string
        // instead of falling through to the crash at 3000.
        assertEquals("", NordaraCrash.exit(1000));
    }

    @Test
    public void tombstoneCopiesEarliestNativeTrace() throws Exception {
        addExit(500, ApplicationExitInfo.REASON_CRASH_NATIVE, new byte[]{9});
        addExit(1500, ApplicationExitInfo.REASON_CRASH, new byte[]{8});
        addExit(3000, ApplicationExitInfo.REASON_CRASH_NATIVE, new byte[]{7});
        // The Java crash at 1500 is earlier and has a trace but is skipped, 500 is before the
        // cutoff and 3000 is later, so {1, 2, 3} must be copied.
        addExit(2000, ApplicationExitInfo.REASON_CRASH_NATIVE, new byte[]{1, 2, 3});
        final File out = new File(tmp.getRoot(), "tombstone");
        assertTrue(NordaraCrash.tombstone(1000, out.getPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void tombstoneWithoutStreamIsFalse() {
        addExit(2000, ApplicationExitInfo.REASON_CRASH_NATIVE, null);
        final File out = new File(tmp.getRoot(), "tombstone");
        assertFalse(NordaraCrash.tombstone(1000, out.getPath()));
        // A native crash without a trace stream gives false and creates no file.
        assertFalse(out.exists());
    }
}
