package Jabp;

import java.awt.Canvas;

class NetWorthView extends Canvas {
	NetWorthView() { }
}
