package Jabp;

import java.io.File;
import java.util.Hashtable;

class CategoryStore {
	Hashtable ht = new Hashtable();
	File af, ai;

	CategoryStore(File f) { }

	void addCategory(Category c) { }
	void addCategory2(Category c) { }
	int calculateCategoryLength(Category c) { return 0; }
	Category categoryFromByteArray(byte[] b) { return null; }
	void closeCategoryFiles() { }
	void closeDataInputStream() { }
	void closeRandomAccessFile() { }
	void compressCategoryFiles() { }
	void compressCategoryFiles2(File f1, File f2, boolean b) { }
	void deleteCategory(Category c) { }
	void deleteCategoryFiles() { }
	void deleteFiles(File f) { }
	Category getCategory(String s) { return null; }
	Category getCategory(int i) { return null; }
	Category getCategory2() { return null; }
	void openDataInputStream() { }
	void openRandomAccessFile() { }
	void openRandomAccessFile2() { }
	void recreateCategoryIndex() { }
	void resetBalances() { }
	void setCategory(Category c, boolean b) { }
	int size() { return ht.size(); }
	byte[] toByteArray(Category c) { return null; }
}
