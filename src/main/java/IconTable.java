/**
 * Worker slot icons of small buildings (type 111 and below), per upgrade level below 2: the x
 * position (row field 1) of each of the five slot icons. Level 0 houses three workers and level 1
 * four, so their spare slots sit off screen at -100.
 */
public class IconTable {
	/**
	 * Indexed [level][slot], with only levels 0 and 1 present, so the level must stay below 2.
	 */
	public static final int[][] workerIcons = { { 130, 160, 190, -100, -100 },
			{ 115, 145, 175, 205, -100 }, };
}
