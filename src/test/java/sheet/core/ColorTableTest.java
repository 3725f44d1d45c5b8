package sheet.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ColorTableTest
{
	/** A counting set: a repeated colour is kept once and counted; sorting later joins repeats. */
	@Test
	void countsColorsAndJoinsThemWhenSorted()
	{
		ColorTable set = new ColorTable(null, true, false, true);
		for (int c : new int[] { 0xff0000, 0x00ff00, 0xff0000, 0x0000ff, 0xff0000 })
			set.add(c);
		// The array is sorted by value, each colour once; red was added three times.
		assertArrayEquals(new int[] { 0x0000ff, 0x00ff00, 0xff0000 }, set.getArray());
		assertEquals(3, set.getFrequency(set.find(0xff0000)));
		assertEquals(1, set.getFrequency(set.find(0x00ff00)));

		// Counted in first-seen order, as pixels are mapped, then sorted to add the rest.
		ColorTable pixels = new ColorTable(null, false, false, true);
		// add returns the colour's position.
		int red = pixels.add(0xff0000);
		pixels.add(0x000000);
		pixels.increaseFrequency(red);
		pixels.setSorted(true);
		// With sorting on, adding red again joins the existing entry: 1 + 1 + 1 = 3.
		pixels.add(0xff0000);
		assertArrayEquals(new int[] { 0x000000, 0xff0000 }, pixels.getArray());
		// After sorting, red is at position 1, behind 0x000000.
		assertEquals(3, pixels.getFrequency(1));

		// Merging two entries in place, as a palette reduction does.
		pixels.setSorted(false);
		pixels.put(0, 0x400000);
		// The merged entry carries both counts: 1 + 3 = 4.
		pixels.setFrequency(0, 4);
		pixels.removePos(1);
		assertArrayEquals(new int[] { 0x400000 }, pixels.getArray());
		assertEquals(4, pixels.getFrequency(0));
	}
}
