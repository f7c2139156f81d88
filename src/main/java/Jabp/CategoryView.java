package Jabp;

import java.awt.Canvas;

class CategoryView extends Canvas {
	CategoryView() { }
}
