/*
 * Checks LogWriter's daily files in the external files directory. Two lines written today land in
 * the one file named after ApplicationMethods.iDate(); deleteOldLogFiles keeps the file three days
 * back and removes the one four days back.
 */
package com.quadetor.quadetor_release_beta;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogWriterTest {

	@Test
	public void logsGoToOneFileADayAndFilesBeforeTheLastThreeDaysAreDeleted() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/Quadetor/files");
		dir.mkdirs();
		int today = Integer.parseInt(ApplicationMethods.iDate());
		File old = new File(dir, (today - 4) + ".txt");
		File recent = new File(dir, (today - 3) + ".txt");
		old.createNewFile();
		recent.createNewFile();

		LogWriter.write_info("first");
		LogWriter.write_info("second");
		LogWriter.deleteOldLogFiles(today);
		File todays = new File(dir, today + ".txt");
		// Polls for up to 100 × 20 ms, which is two seconds, until the old file is gone and
		// today's file holds at least two lines.
		for (int i = 0; i < 100 && (old.exists() || !todays.exists() || Files.readAllLines(todays.toPath()).size() < 2); i++) {
			Thread.sleep(20);
		}
		assertFalse(old.exists());
		assertTrue(recent.exists());
		String log = new String(Files.readAllBytes(todays.toPath()));
		assertTrue(log, log.contains(", first\n") && log.contains(", second\n"));
	}
}
