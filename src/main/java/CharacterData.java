// The production room shown (Game.current's slot panel).
public class CharacterData {
	/** Open slots of the room (2 to 6), set by Character.updateCollectButton; at 6 none is left to buy. */
	public static int openSlots = 2;
}
