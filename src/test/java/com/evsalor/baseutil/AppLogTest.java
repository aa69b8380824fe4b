/*
 * Runs under Robolectric and checks three things about AppLog, once it is given the application.
 * It writes a version header plus one tagged line per level into the file DefaultLogger names.
 * Deleting that file makes the next write start a new file with the header again. logFile reads
 * that file whole as text.
 */
package com.evsalor.baseutil;

import com.evsalor.baseutil.log.AppLog;
import com.evsalor.baseutil.log.DefaultLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {

    private static String logFile() throws IOException {
        return new String(Files.readAllBytes(new File(new DefaultLogger().getAbsoluteLogFileName()).toPath()));
    }

    @Test
    public void writesHeaderAndEachLevelAndStartsANewFileWhenDeleted() throws IOException {
        AppLog.initLog(RuntimeEnvironment.getApplication());
        AppLog.d("T", "debug line");
        AppLog.i("T", "info line");
        AppLog.w("T", "warn line");
        AppLog.e("T", "error line");
        String log = logFile();
        // The header is present without any explicit call, so initLog or the first write produces
        // it.
        assertTrue(log.contains("[AppInfo] [-- APP Version: 1.0 --]"));
        // The Info and Warn tags are padded to five characters, matching Debug and Error, so all
        // level columns line up.
        assertTrue(log.contains("[Debug] [T] [debug line]") && log.contains("[Info ] [T] [info line]"));
        assertTrue(log.contains("[Warn ] [T] [warn line]") && log.contains("[Error] [T] [error line]"));

        // The delete must succeed, which proves the file exists at the path a fresh DefaultLogger
        // reports.
        assertTrue(new File(new DefaultLogger().getAbsoluteLogFileName()).delete());
        AppLog.i("T", "after delete");
        log = logFile();
        assertTrue(log.contains("APP Version") && log.contains("[T] [after delete]"));
        // The old lines are gone while the new header and line are present, so the write after
        // deletion went to a newly created file.
        assertFalse(log.contains("debug line"));
    }
}
