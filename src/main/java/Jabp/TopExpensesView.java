package Jabp;

import java.awt.Canvas;
import java.util.Vector;

class TopExpensesView extends Canvas {
	TopExpensesView(boolean byAccount, Vector v) { }
}
