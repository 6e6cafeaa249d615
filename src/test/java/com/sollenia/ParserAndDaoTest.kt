/*
 * Checks OBDParser on raw adapter replies and the two DAOs on an in-memory database. JUnit builds
 * a new instance for each test, so each test gets an empty database, closed afterwards. Parser
 * cases trace known byte replies to their decoded value or to null, and the DAO cases pin the sort
 * order and which rows each query touches.
 */
package com.sollenia

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.sollenia.data.AppDatabase
import com.sollenia.data.DTCLog
import com.sollenia.data.DataLog
import com.sollenia.elm327.OBDParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParserAndDaoTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    @Test
    fun pidRepliesDecodeAndErrorRepliesGiveNull() {
        // Traced: 0x1A*256 + 0xF8 = 6904, divided by 4 gives 1726 rpm; 0x5A = 90, minus 40 gives
        // 50 °C.
        assertEquals(1726.0, OBDParser.parseResponse("010C", "41 0C 1A F8")!!.value, 0.0)
        assertEquals(50.0, OBDParser.parseResponse("0105", "41 05 5A")!!.value, 0.0)
        assertNull(OBDParser.parseResponse("010D", "NO DATA"))
        assertNull(OBDParser.parseResponse("010D", "?"))
        assertNull(OBDParser.parseResponse("010C", "UNABLE TO CONNECT"))
        assertEquals(12.6, OBDParser.parseVoltage("12.6V")!!, 0.0)
        assertNull(OBDParser.parseVoltage("?"))
    }

    @Test
    fun dtcRepliesDecodeLettersPrefixesAndEndMarker() {
        // After the leading 43, each byte pair is one code: the top two bits pick P, C, B or U, so
        // 43 00 gives C0300, 92 34 gives B1234 and C1 00 gives U0100.
        assertEquals(listOf("P0133", "C0300", "B1234", "U0100"), OBDParser.parseDTCs("43 01 33 43 00 92 34 C1 00"))
        // The 00 00 pair ends the list, so the bytes after it are ignored.
        assertEquals(listOf("P0171"), OBDParser.parseDTCs("47 01 71 00 00 03 00"))
        assertEquals(emptyList<String>(), OBDParser.parseDTCs("NO DATA"))
        // A hex digit in the code is kept as a letter, giving P0A80.
        assertEquals(listOf("P0A80"), OBDParser.parseDTCs("43 0A 80"))
    }

    @Test
    fun activeCodesExcludeClearedAndMarkClearedTouchesOnlyUnclearedRowsOfItsCode() = runBlocking {
        val dao = db.dtcLogDao()
        dao.insert(DTCLog(timestamp = 1, dtcCode = "P0300", description = "", cleared = true, clearedTimestamp = 5))
        dao.insert(DTCLog(timestamp = 2, dtcCode = "P0300", description = ""))
        dao.insert(DTCLog(timestamp = 3, dtcCode = "P0171", description = ""))
        // Active codes skip the cleared row and come newest first: timestamp 3 before 2.
        assertEquals(listOf("P0171", "P0300"), dao.getActiveDTCs().first().map { it.dtcCode })
        dao.markCleared("P0300", 9)
        assertEquals(listOf("P0171"), dao.getActiveDTCs().first().map { it.dtcCode })
        // Only the uncleared P0300 row gets 9; the already cleared row keeps 5, and P0171 stays
        // null.
        assertEquals(listOf(null, 9L, 5L), dao.getAllDTCs().first().map { it.clearedTimestamp })
    }

    @Test
    fun deleteOldLogsKeepsTheRowStampedAtItsBound() = runBlocking {
        val dao = db.dataLogDao()
        for (t in 99L..101L) dao.insert(DataLog(timestamp = t, rpm = 0.0, speed = 0.0, coolantTemp = 0.0,
            engineLoad = 0.0, throttlePosition = 0.0, fuelLevel = 0.0, voltage = 0.0))
        // The bound is exclusive: 99 goes, 100 and 101 stay, listed newest first.
        dao.deleteOldLogs(100)
        assertEquals(listOf(101L, 100L), dao.getAllLogs().first().map { it.timestamp })
    }
}
