/*
 * Drives the list and reader activities under Robolectric the way a user would: each test starts a
 * fresh ListActivity, taps rows, letters, menu items and icons, and checks the views, the
 * favorites database and the intents that result. Opening a tip goes through open, which clicks a
 * list row, takes the intent the list started and builds a BookActivity from it; back then hands
 * that reader's result to the list, so open must come before back. Tests that change favorites
 * through list.db call startList again so a new list is built from the stored state.
 */
package com.quarobex.timemanagementtips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

// The jobs of the app, as a user does them from the launcher activity, and the rules they rest on.
// Rows of the list from res/raw/source: 0 A, 1-2 A tips, 3 B, ..., 8 "Do not put off...",
// 9 L, 10 "Learn...", 11 "Lost time...", 14 P, 15 "Plan your week...", 21 "Well begun...".
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * Replaced whenever startList runs again, so the helpers always act on the newest list.
	 */
	private ListActivity list;
	/**
	 * Intent from the last open, kept so back can answer that same request.
	 */
	private Intent opened;

	@Before
	public void startList() {
		// setup takes the activity through create, start, resume and visible, so the list and
		// letter bars are filled before a test reads them.
		list = Robolectric.buildActivity(ListActivity.class).setup().get();
	}

	@Test
	public void startShowsEveryTipUnderLetterHeadersAndTheVerticalBar() {
		// 14 tips plus 8 headers, one for each letter in the bar.
		assertEquals(22, list.lvMainList.getAdapter().getCount());
		assertEquals("A", rowText(0));
		assertEquals("Answer short emails at once instead of letting them pile up.", rowText(1));
		assertEquals("B", rowText(3));
		assertEquals("Well begun is half done.", rowText(21));
		assertEquals("ABDLNPSW", bar(list.abcVertical));
		assertEquals(View.VISIBLE, list.findViewById(R.id.scrollVertical).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.paneHorizontal).getVisibility());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsTheHorizontalBar() {
		assertEquals("ABDLNPSW", bar(list.abcHorizontal));
		assertEquals(View.GONE, list.findViewById(R.id.scrollVertical).getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.paneHorizontal).getVisibility());
	}

	@Test
	public void sourceGivesOneRowPerNonBlankLineWithOptionalAuthor() {
		InputStream in = list.getResources().openRawResource(R.raw.source);
		// The \A delimiter makes the Scanner return the whole resource as one token.
		String[] lines = new Scanner(in, "UTF-8").useDelimiter("\\A").next().split("\n");
		int nonBlank = 0;
		for (String line : lines) {
			if (!line.trim().isEmpty()) nonBlank++;
		}
		// Needs at least one blank line in the source, so the count below shows blank lines give
		// no row.
		assertTrue(lines.length > nonBlank);
		assertEquals(nonBlank + 8, list.lvMainList.getAdapter().getCount());
		// The reader holds tips only, in list order: row 11 minus the 4 headers above it (A, B, D,
		// L) gives page 7.
		BookActivity book = open(1);
		assertEquals("Lost time is never found again.", book.bookPages.get(7).txt);
		assertEquals("Benjamin Franklin", book.bookPages.get(7).author);
		assertEquals("Plan your week before it begins.", book.bookPages.get(9).txt);
		// A line with no author gives an empty author, not null.
		assertEquals("", book.bookPages.get(9).author);
	}

	@Test
	public void letterTapScrollsSmoothlyToItsHeaderAndFlashes() {
		// Paused frame callbacks stop the smooth scroll partway, so the list can be caught before
		// it arrives.
		ShadowChoreographer.setPaused(true);
		View letter = list.abcVertical.findViewWithTag("abc_P");
		letter.performClick();
		assertEquals(color(R.color.pressed_color), ((ColorDrawable) letter.getBackground()).getColor());
		// After 40 ms without frames the list is not yet at row 14, the P header, which shows the
		// jump is animated.
		ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
		assertNotEquals(14, list.lvMainList.getFirstVisiblePosition());
		ShadowChoreographer.setPaused(false);
		// With frames running, one second lets the scroll land and the flash return to the default
		// color.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(14, list.lvMainList.getFirstVisiblePosition());
		assertEquals(color(R.color.default_color), ((ColorDrawable) letter.getBackground()).getColor());
	}

	@Test
	public void smoothScrollItemFlipsTheSavedSettingAndLetterJumpsFollowIt() {
		Menu menu = menu();
		assertTrue(menu.findItem(R.id.smooth_scroll).isChecked());
		// The choice is saved, and the new activity built by startList must read it back as
		// unchecked.
		list.onOptionsItemSelected(menu.findItem(R.id.smooth_scroll));
		startList();
		assertFalse(menu().findItem(R.id.smooth_scroll).isChecked());

		// With frames still paused the list already sits at row 14, so with smooth scrolling off a
		// letter tap jumps at once.
		ShadowChoreographer.setPaused(true);
		list.abcVertical.findViewWithTag("abc_P").performClick();
		ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
		assertEquals(14, list.lvMainList.getFirstVisiblePosition());

		// A second flip turns it back on, so the item toggles both ways.
		list.onOptionsItemSelected(menu().findItem(R.id.smooth_scroll));
		assertTrue(menu().findItem(R.id.smooth_scroll).isChecked());
	}

	@Test
	public void letterBarMapsEachLetterToItsHeaderAndTheStarToTheTop() {
		list.db.setFav(1, 8); // "Lost time...", the second L tip
		startList();
		// Any stored favorite puts the star before the letters.
		assertEquals("*ABDLNPSW", bar(list.abcVertical));
		// Each key maps to a row that must be the header it names; the key fav maps to the
		// favorites header.
		for (String letter : list.filterABC) {
			int row = list.filterABCtoListPosition.get(letter);
			assertEquals(letter.equals("fav") ? ListActivity.FAVORITES : letter, rowText(row));
		}
		// Moved down to row 5 first, so the star tap is seen to bring the list back to row 0.
		list.lvMainList.setSelection(5);
		ShadowLooper.idleMainLooper();
		assertEquals(5, list.lvMainList.getFirstVisiblePosition());
		list.abcVertical.findViewWithTag("abc_fav").performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(0, list.lvMainList.getFirstVisiblePosition());
	}

	@Test
	public void tipRowOpensTheReaderAtThatTipAndHeaderRowOpensNothing() {
		// Row 9 is the L header; clicking it starts no activity.
		list.lvMainList.performItemClick(null, 9, 0);
		assertNull(shadowOf(list).getNextStartedActivity());

		BookActivity book = open(11);
		// Row 11 opens at page 7, because the 4 headers above it have no page.
		assertEquals(7, book.pager.getCurrentItem());
		View page = page(book, 7).getView();
		assertEquals("Lost time is never found again.", ((TextView) page.findViewById(R.id.tvText)).getText().toString());
		assertEquals("Benjamin Franklin", ((TextView) page.findViewById(R.id.tvAuthor)).getText().toString());
		assertEquals(R.drawable.star32_off, star(book));
		// The strip's middle child holds the current page's title, here the tip's label.
		PagerTitleStrip titles = (PagerTitleStrip) book.pager.getChildAt(0);
		assertEquals("L2", ((TextView) titles.getChildAt(1)).getText().toString());
	}

	@Test
	public void labelsOfListAndReaderAgreeWithAndWithoutFavorites() {
		// The second pass runs with two favorites stored, so labels are checked once the favorites
		// group adds rows above the letters.
		for (int pass = 0; pass < 2; pass++) {
			for (int row = 0; row < list.listItems.size(); row++) {
				ListItemData item = list.listItems.get(row);
				// Headers have no page, so only tip rows are opened.
				if (item.isHeader) continue;
				BookActivity book = open(row);
				ListItemData page = book.bookPages.get(book.pager.getCurrentItem());
				assertEquals(item.LetterNumber, page.LetterNumber);
				assertEquals(item.txt, page.txt);
			}
			list.db.setFav(1, 3);
			list.db.setFav(1, 12);
			startList();
		}
	}

	@Test
	public void starTogglesTheFavoriteAndBackShowsTheFavoritesGroupFirst() {
		// Row 15 is the first P tip, "Plan your week...".
		BookActivity book = open(15);
		View star = book.findViewById(R.id.FavIndicator);
		// On, off, on: hasFavs follows each tap, so the star writes to the database straight away,
		// and the third tap leaves the tip marked.
		star.performClick();
		assertEquals(R.drawable.star32_on, star(book));
		assertTrue(book.db.hasFavs());
		star.performClick();
		assertEquals(R.drawable.star32_off, star(book));
		assertFalse(book.db.hasFavs());
		star.performClick();

		// onBackPressed sets the reader's result, and back delivers it to the list, which then
		// shows the favorites group above the A header.
		book.onBackPressed();
		back(book);
		assertEquals(ListActivity.FAVORITES, rowText(0));
		assertEquals("Plan your week before it begins.", rowText(1));
		assertEquals("A", rowText(2));
		assertEquals("*ABDLNPSW", bar(list.abcVertical));
	}

	@Test
	public void clearFavoritesUnmarksEveryTipAndRebuildsTheList() {
		list.db.setFav(1, 1);
		list.db.setFav(1, 5);
		startList();
		assertEquals(ListActivity.FAVORITES, rowText(0));

		// Runs on the live activity; no startList is needed for the list to drop back to 22 rows
		// and the plain bar.
		list.onOptionsItemSelected(menu().findItem(R.id.action_clear_fav));
		assertFalse(list.db.hasFavs());
		assertEquals("A", rowText(0));
		assertEquals(22, list.lvMainList.getAdapter().getCount());
		assertEquals("ABDLNPSW", bar(list.abcVertical));
	}

	@Test
	public void shareSendsTextAndAuthorOrSaysItCannot() {
		// Row 8, "Do not put off...", is a tip with an author.
		BookActivity book = open(8);
		book.findViewById(R.id.ShareIcon).performClick();
		Intent chooser = shadowOf(book).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser title is the tip cut short with an ellipsis.
		assertEquals("Do not put off until tomorrow what you...", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The shared text is the tip, a blank line, then the author.
		assertEquals("Do not put off until tomorrow what you can do today.\n\nBenjamin Franklin",
				send.getStringExtra(Intent.EXTRA_TEXT));

		// With checkActivities on, Robolectric throws when no activity can take an intent, so the
		// second tap must end in the cant_share toast.
		shadowOf(book.getApplication()).checkActivities(true);
		book.findViewById(R.id.ShareIcon).performClick();
		assertEquals(book.getString(R.string.cant_share), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void closeIconReturnsToTheListSayingNothingChanged() {
		BookActivity book = open(1);
		book.findViewById(R.id.CloseIcon).performClick();
		assertTrue(book.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(book).getResultCode());
		// A close without toggling sends were_changes as the string "0".
		assertEquals("0", shadowOf(book).getResultIntent().getStringExtra("were_changes"));
	}

	/**
	 * Must be given a tip row, since a header starts no activity to build the reader from.
	 */
	private BookActivity open(int row) {
		list.lvMainList.performItemClick(null, row, 0);
		opened = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(BookActivity.class, opened).setup().get();
	}

	private void back(BookActivity book) {
		// Returns the reader's result code and intent to the list as the answer to opened, as the
		// system does when the reader closes.
		shadowOf(list).receiveResult(opened, shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
	}

	private Fragment page(BookActivity book, int position) {
		PagerAdapter adapter = book.pager.getAdapter();
		// instantiateItem followed by finishUpdate makes the adapter commit the fragment, so its
		// view exists when the caller reads it.
		Fragment fragment = (Fragment) adapter.instantiateItem(book.pager, position);
		adapter.finishUpdate(book.pager);
		return fragment;
	}

	private int star(BookActivity book) {
		// The resource id the star's drawable was created from, to tell star32_on from star32_off.
		return shadowOf(((ImageView) book.findViewById(R.id.FavIndicator)).getDrawable()).getCreatedFromResId();
	}

	private String rowText(int row) {
		// A row view built straight from the adapter, so its text can be read whether or not the
		// row is on screen.
		View view = list.lvMainList.getAdapter().getView(row, null, list.lvMainList);
		return ((TextView) view.findViewById(R.id.tvText)).getText().toString();
	}

	// The letter bar as text, "*" for the favorites star
	private static String bar(ViewGroup abc) {
		StringBuilder letters = new StringBuilder();
		for (int i = 0; i < abc.getChildCount(); i++) {
			View item = abc.getChildAt(i);
			// Any child that is not a TextView counts as the star.
			letters.append(item instanceof TextView ? ((TextView) item).getText() : "*");
		}
		return letters.toString();
	}

	private Menu menu() {
		// Created and then prepared on each call, so checked states follow the activity's current
		// setting.
		Menu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		list.onPrepareOptionsMenu(menu);
		return menu;
	}

	private int color(int id) {
		// A resource color as an int, to compare with a ColorDrawable's color.
		return list.getResources().getColor(id);
	}
}
