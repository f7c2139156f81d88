/*
 * Loads and saves settings by reflection: the constructor copies each key of ~/.jabp.properties
 * into the non-static int or String field of the same name, toProperties turns those same fields
 * back into text, and saveJabpProperties writes them out. setProperties shows the Preferences
 * dialog and takes a toProperties snapshot before and after, saving only when they differ. Any new
 * int or String field is saved without further code, and it keeps its default when the file or its
 * key is missing.
 */
package Jabp;

import java.awt.Choice;
import java.awt.TextField;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

/**
 * The user's settings (Jabp.jp), kept with the last-used file set in ~/.jabp.properties: every
 * String and int field below is saved under its own name. The defaults suit a PC.
 */
class JabpProperties {
	String UIQDirectory = "d:/";
	String directory = "";
	String fontName = "Dialog";
	String machineType = "PC";
	String lastUsedAccount = "";
	// Base name of the last-used file set, e.g. "/home/u/Jabp/MyJabp"; "" before the first run.
	String jabpFile = "";
	/**
	 * A numberWidthInPixels of 0 makes a view size its amount column from the font, as
	 * NetWorthView.setPositions does.
	 */
	int accountWidthInPixels = 100, categoryWidthInPixels = 100, referenceWidthInPixels = 60, numberWidthInPixels;
	/**
	 * Colours are 0xRRGGBB values that views pass to new Color(int).
	 */
	int colorBackground = 0xffffff, colorCursor = 0x8080ff, colorHeading = 0x80ff80;
	/**
	 * dateType is the index of the Preferences choices dd/mm, mm/dd, dd/mm/yy and mm/dd/yy;
	 * widthAdjustment is also the left text margin in NetWorthView.
	 */
	int dateType = 2, fontAdjustment, fontSize = 12, fontSpace, fontWeight, heightAdjustment, widthAdjustment = 2;
	/**
	 * hoursOffset is in hours; Jabp.start multiplies it by 3600000 to get milliseconds.
	 */
	int holdingDecimalPlacesJabpLite = 2, priceDecimalPlacesJabpLite = 2, hoursOffset, importDateType;
	int isGroupingUsed = 1, oneClick, optionsDisplay, regularNumber, runningTotal = 1, showBalanceType, syncMode;
	int reclaimSpace;
	// 1: start in the transaction view of lastUsedAccount.
	int quickEntry;

	/**
	 * Not saved itself: saved() accepts only int and String fields, so file and tm are skipped.
	 */
	File file = new File(System.getProperty("user.home") + "/.jabp.properties");
	TimedMessage tm;

	JabpProperties() {
		if (!file.exists()) {
			return;
		}
		Properties p = new Properties();
		try {
			FileInputStream fis = new FileInputStream(file);
			p.load(fis);
			fis.close();
			// getDeclaredFields lists only this class's own fields, so keys in the file that match
			// no field are ignored.
			Field[] fields = getClass().getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				String s = p.getProperty(fields[i].getName());
				if (s == null || !saved(fields[i])) {
					continue;
				}
				// Every saved field is an int or a String, so any field that is not an int takes
				// the raw text.
				if (fields[i].getType() == int.class) {
					fields[i].setInt(this, Integer.parseInt(s));
				} else {
					fields[i].set(this, s);
				}
			}
		} catch (IOException ex) {
			System.out.println(ex);
		} catch (IllegalAccessException ex) {
			System.out.println(ex);
		}
	}

	boolean saved(Field f) {
		return !Modifier.isStatic(f.getModifiers())
				&& (f.getType() == int.class || f.getType() == String.class);
	}

	/**
	 * Ints become decimal text, e.g. fontSize 12 becomes "12". The same Properties serves as the
	 * snapshot that setProperties compares.
	 */
	Properties toProperties() {
		Properties p = new Properties();
		Field[] fields = getClass().getDeclaredFields();
		try {
			for (int i = 0; i < fields.length; i++) {
				if (saved(fields[i])) {
					p.setProperty(fields[i].getName(), "" + fields[i].get(this));
				}
			}
		} catch (IllegalAccessException ex) {
			System.out.println(ex);
		}
		return p;
	}

	void saveJabpProperties() {
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// store rewrites the whole file with every saved field, under the header comment
			// "Jabp".
			toProperties().store(fos, "Jabp");
			fos.close();
		} catch (IOException ex) {
			tm = new TimedMessage(ex + " in saveJabpProperties");
			System.out.println(ex);
		}
	}

	/**
	 * Tools>Preferences: the general options of HelpView.helpToolsPreferences. Returns true (and
	 * saves) when OK changed any of them.
	 */
	boolean setProperties() {
		// Fields are compared with this snapshot as text, so setting a value back to what it was
		// counts as no change.
		Properties before = toProperties();
		String[] fonts = {"Dialog", "DialogInput", "Monospaced", "SansSerif", "Serif"};
		String[] noYes = {"No", "Yes"};
		DialogManager dm = new DialogManager("Preferences");
		Choice ch1 = choice(dm, "Machine Type", new String[] {"PC", "UIQ2", "UIQ3"}, -1);
		dm.setSelectedChoice(ch1, machineType);
		Choice ch2 = choice(dm, "Font Name", fonts, -1);
		dm.setSelectedChoice(ch2, fontName);
		// A font name read from the file that is not among the five is appended and selected, so
		// OK keeps it unless another font is picked.
		if (!fontName.equals(ch2.getSelectedItem())) {
			dm.addChoiceItem(ch2, fontName);
			dm.setSelectedChoice(ch2, fontName);
		}
		TextField tf1 = dm.addTextField("Font Size", "" + fontSize);
		Choice ch3 = choice(dm, "Font Weight", new String[] {"Normal", "Bold"}, fontWeight);
		Choice ch4 = choice(dm, "Date Type", new String[] {"dd/mm", "mm/dd", "dd/mm/yy", "mm/dd/yy"}, dateType);
		TextField tf2 = dm.addTextField("Reference Width", "" + referenceWidthInPixels);
		TextField tf3 = dm.addTextField("Number Width", "" + numberWidthInPixels);
		TextField tf4 = dm.addTextField("Category Width", "" + categoryWidthInPixels);
		TextField tf5 = dm.addTextField("Width Adjust", "" + widthAdjustment);
		TextField tf6 = dm.addTextField("Height Adjust", "" + heightAdjustment);
		TextField tf7 = dm.addTextField("Font Space", "" + fontSpace);
		TextField tf8 = dm.addTextField("Font Adjust", "" + fontAdjustment);
		TextField tf9 = dm.addTextField("Account Name Width", "" + accountWidthInPixels);
		Choice ch5 = choice(dm, "Group Thousands", noYes, isGroupingUsed);
		Choice ch6 = choice(dm, "Options Display", new String[] {"Popup Menu", "Buttons"}, optionsDisplay);
		Choice ch7 = choice(dm, "Quick Entry", noYes, quickEntry);
		Choice ch8 = choice(dm, "One Click", noYes, oneClick);
		Choice ch9 = choice(dm, "Show Running Total", noYes, runningTotal);
		Choice ch10 = choice(dm, "Sync Mode", noYes, syncMode);
		Choice ch11 = choice(dm, "Preferred Balance", new String[] {"Today", "Current"}, showBalanceType);
		dm.addOKCancelButtons();
		dm.centerShow();
		dm.dispose();
		if (!dm.checkButtons()) {
			return false;
		}
		machineType = dm.getSelectedChoiceString(ch1);
		fontName = dm.getSelectedChoiceString(ch2);
		// Numbers are truncated to int, e.g. 12.7 becomes 12.
		fontSize = (int) dm.getUserDouble(tf1);
		fontWeight = dm.getSelectedChoiceItem(ch3);
		dateType = dm.getSelectedChoiceItem(ch4);
		referenceWidthInPixels = (int) dm.getUserDouble(tf2);
		numberWidthInPixels = (int) dm.getUserDouble(tf3);
		categoryWidthInPixels = (int) dm.getUserDouble(tf4);
		widthAdjustment = (int) dm.getUserDouble(tf5);
		heightAdjustment = (int) dm.getUserDouble(tf6);
		fontSpace = (int) dm.getUserDouble(tf7);
		fontAdjustment = (int) dm.getUserDouble(tf8);
		accountWidthInPixels = (int) dm.getUserDouble(tf9);
		isGroupingUsed = dm.getSelectedChoiceItem(ch5);
		optionsDisplay = dm.getSelectedChoiceItem(ch6);
		quickEntry = dm.getSelectedChoiceItem(ch7);
		oneClick = dm.getSelectedChoiceItem(ch8);
		runningTotal = dm.getSelectedChoiceItem(ch9);
		syncMode = dm.getSelectedChoiceItem(ch10);
		showBalanceType = dm.getSelectedChoiceItem(ch11);
		// Properties equality compares every key and value, so a single changed field makes this
		// false and the settings are saved.
		if (before.equals(toProperties())) {
			return false;
		}
		// Only a change of machine type touches the File menu: setOpenUIQ3 adds or removes
		// Open(UIQ3).
		if (!machineType.equals(before.getProperty("machineType"))) {
			Jabp.setOpenUIQ3();
		}
		saveJabpProperties();
		return true;
	}

	/**
	 * A Choice of items with index selected (none when -1).
	 */
	Choice choice(DialogManager dm, String label, String[] items, int selected) {
		// Items are added in array order, so the selected index matches the stored int setting,
		// e.g. quickEntry 1 selects Yes.
		Choice ch = dm.addChoice(label);
		for (int i = 0; i < items.length; i++) {
			dm.addChoiceItem(ch, items[i]);
		}
		dm.setSelectedChoice(ch, selected);
		return ch;
	}
}
