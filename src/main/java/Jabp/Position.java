package Jabp;

/**
 * Rank of an entry in a store's index and the byte offset of its record.
 */
class Position {
	int index;
	int pos;

	Position(int index, int pos) {
		this.index = index;
		this.pos = pos;
	}
}
