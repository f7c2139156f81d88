/*
 * Keeps Split objects in a Vector, with typed add, get, set and delete by position.
 */
package Jabp;

import java.util.Vector;

class SplitStore extends Vector {
	SplitStore() {
	}

	void addSplit(Split s) { addElement(s); }
	Split getSplit(int i) { return (Split) elementAt(i); }
	void setSplit(Split s, int i) { setElementAt(s, i); }
	void deleteSplit(int i) { removeElementAt(i); }
}
