/** Block numbers of the shipped story, as data/MakeData.java writes them. */
interface Blocks {
	int START = 0, VILLAGE = 1, WELL = 2, FOREST = 3, CLEARING = 4, THORNS = 5, RUIN = 6, VICTORY = 7, VAULT = 8,
			TRAPDOOR = 10, DEATH = 11, TREASURE = 12;
}
