import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The title menu through the MIDlet: the options' sound switch, help's scroll arrows, and a new
// game started in a save slot, which writes the slot's record.
public class MenuTest {
	@Test(timeout = 60000)
	public void optionsHelpAndSlotSave() throws Exception {
		Emulator.start();
		Emulator.tap(160, 148);
		assertEquals(20, Emulator.num("GameState", "screenState"));
		Emulator.tap(160, 88);
		assertEquals(Boolean.FALSE, Emulator.get("GameState", "soundOn"));
		Emulator.tap(160, 184);
		assertEquals(17, Emulator.num("GameState", "screenState"));
		// Help opens with its notice; each tap on the down arrow scrolls page 0 one row.
		Emulator.tap(160, 176);
		Emulator.tap(160, 160);
		Emulator.tap(296, 184);
		Emulator.tap(296, 184);
		assertEquals(2, Emulator.num("GameState", "scrollRow"));
		Emulator.tap(264, 214);
		assertEquals(17, Emulator.num("GameState", "screenState"));
		// Slot 1 is empty: Yes starts a new game in it, saved at once, and the intro's notice shows.
		Emulator.tap(160, 120);
		Emulator.tap(160, 76);
		Emulator.tap(104, 160);
		assertEquals(55, Emulator.num("GameState", "screenState"));
		assertTrue(((boolean[]) Emulator.get("Data", "flags"))[0]);
		Emulator.set("GameState", "coins", Integer.valueOf(1));
		assertEquals(Boolean.TRUE, Emulator.game("GameState").getMethod("loadGame", int.class).invoke(null, Integer.valueOf(0)));
		assertEquals(500, Emulator.num("GameState", "coins"));
	}
}
