/*
 * Checks that BarcodeData assembles a multi-part barcode series from scans with headers such as
 * "A7:3/3:". Parts may come in any order but are joined in part order. The data stays null until
 * every part has arrived, and a scan that does not fit the series is refused.
 */
package com.symbol.tool.stagenow.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.symbol.tool.stagenow.Device;

import org.junit.Test;

public class BarcodeDataTest {

	@Test
	public void joinsThePartsInPartOrderWhateverTheScanOrder() {
		BarcodeData series = new BarcodeData();
		assertTrue(series.addBarcode(Device.bytes("A7:3/3:ghi")));
		// After only part 3 has been scanned, the current number and the total both read 3 from
		// its header.
		assertEquals(3, series.getCurrentBarcodeNum());
		assertEquals(3, series.getTotalBarcodeCount());
		// Only the leading fields form the header; the trailing ':' of "abc:" stays in the data,
		// as the joined result "abc:defghi" shows.
		assertTrue(series.addBarcode(Device.bytes("A7:1/3:abc:")));
		assertFalse(series.isDone());
		assertNull(series.getBarcodeData());
		assertTrue(series.addBarcode(Device.bytes("A7:2/3:def")));
		assertTrue(series.isDone());
		assertArrayEquals(Device.bytes("abc:defghi"), series.getBarcodeData());
	}

	@Test
	public void refusesRepeatsForeignPartsAndBadHeaders() {
		BarcodeData series = new BarcodeData();
		assertTrue(series.addBarcode(Device.bytes("A7:1/2:abc")));
		assertFalse(series.addBarcode(Device.bytes("A7:1/2:abc")));
		// A refused duplicate leaves the current number at 0.
		assertEquals(0, series.getCurrentBarcodeNum());
		// Each of these is refused: another series id, a different total, a part beyond the total,
		// part 0, a part that is not a number, and data with no header. None of them changes the
		// total of 2.
		assertFalse(series.addBarcode(Device.bytes("B1:2/2:def")));
		assertFalse(series.addBarcode(Device.bytes("A7:2/3:def")));
		assertFalse(series.addBarcode(Device.bytes("A7:3/2:def")));
		assertFalse(series.addBarcode(Device.bytes("A7:0/2:def")));
		assertFalse(series.addBarcode(Device.bytes("A7:x/2:def")));
		assertFalse(series.addBarcode(Device.bytes("<wap-provisioningdoc>")));
		assertFalse(series.isDone());
		assertEquals(2, series.getTotalBarcodeCount());
		assertTrue(series.addBarcode(Device.bytes("A7:2/2:def")));
		assertArrayEquals(Device.bytes("abcdef"), series.getBarcodeData());
	}
}
