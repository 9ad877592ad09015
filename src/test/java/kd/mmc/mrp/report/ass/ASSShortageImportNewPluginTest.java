/*
 * Checks two static helpers of the import plugin. The batch count rounds its division up. The
 * reach date parser accepts yyyy-MM-dd and yyyy/MM/dd and returns null for other formats and for
 * days the calendar lacks, while still taking a leap day.
 */
package kd.mmc.mrp.report.ass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

class ASSShortageImportNewPluginTest {

    @Test
    void batchTimesRoundUp() {
        // 12001 rows in batches of 5000 need 3 batches; exactly 10000 need only 2.
        assertEquals(3, ASSShortageImportNewPlugin.calcBatchTimes(12001, 5000));
        assertEquals(2, ASSShortageImportNewPlugin.calcBatchTimes(10000, 5000));
    }

    @Test
    void reachDateTakesBothFormatsAndRejectsImpossibleDays() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(day.parse("2026-03-05"), ASSShortageImportNewPlugin.isValidDate("2026-03-05"));
        assertEquals(day.parse("2026-03-05"), ASSShortageImportNewPlugin.isValidDate("2026/03/05"));
        assertNull(ASSShortageImportNewPlugin.isValidDate("2026-02-30"));
        assertNull(ASSShortageImportNewPlugin.isValidDate("05.03.2026"));
        assertNotNull(ASSShortageImportNewPlugin.isValidDate("2024/02/29"));
    }
}
