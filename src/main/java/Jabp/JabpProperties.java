package Jabp;

/**
 * The user's settings (Jabp.jp).
 */
class JabpProperties {
	String UIQDirectory = "";
	String directory = "";
	String fontName = "Dialog";
	String machineType = "PC";
	String lastUsedAccount = "";
	int accountWidthInPixels, categoryWidthInPixels, referenceWidthInPixels, numberWidthInPixels;
	int colorBackground = 0xffffff, colorCursor = 0x8080ff, colorHeading = 0x80ff80;
	int dateType, fontAdjustment, fontSize = 12, fontSpace, fontWeight, heightAdjustment, widthAdjustment;
	int holdingDecimalPlacesJabpLite, priceDecimalPlacesJabpLite, hoursOffset, importDateType;
	int isGroupingUsed, oneClick, optionsDisplay, regularNumber, runningTotal, showBalanceType, syncMode;
	int reclaimSpace;

	void saveJabpProperties() {
	}

	boolean setProperties() {
		return false;
	}
}
