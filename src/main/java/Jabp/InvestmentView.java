package Jabp;

import java.awt.Canvas;

class InvestmentView extends Canvas {
	InvestmentView() { }
}
