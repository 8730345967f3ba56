/*
 * Holds one list row or reader page in package-visible fields; the constructors chain, so a page
 * runs all three, while a header row leaves fav, _id and LetterNumber null.
 */
package com.quarobex.timemanagementtips;

// One row of the list (a header or a tip) or one page of the book
public class ListItemData {

	String txt;
	String author;
	Integer fav;
	String LetterNumber;
	Integer _id;
	boolean isHeader;

	// Header row
	public ListItemData(String txt, String author, boolean isHeader) {
		this.txt = txt;
		this.author = author;
		this.isHeader = isHeader;
	}

	// List row with its label, such as A2 or FAV1
	public ListItemData(String txt, String author, boolean isHeader, String LetterNumber) {
		this(txt, author, isHeader);
		this.LetterNumber = LetterNumber;
	}

	// Book page
	public ListItemData(String txt, String author, Integer fav, String LetterNumber, Integer _id) {
		// Passes false, so every book page is a non-header row.
		this(txt, author, false, LetterNumber);
		this.fav = fav;
		this._id = _id;
	}
}
