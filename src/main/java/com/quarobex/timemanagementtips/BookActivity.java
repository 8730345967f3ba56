/*
 * Shows every database entry as a swipeable page and opens at the page whose label matches the one
 * passed in the launching intent. PrepareBook reads the rows in favorites-first order into
 * bookPages. Each row is keyed by a zero-based index that is both the pager position and the
 * lookup key for the adapter, the star icon and the click handlers. onPageSelected records the
 * shown position in currentPage, which sharing and the star toggle read. Toggling the star writes
 * to the database at once and sets HasChanged, which onBackPressed returns to the caller as
 * "were_changes".
 */
package com.quarobex.timemanagementtips;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.HashMap;

public class BookActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Prefix for the intent extra key; the launcher must put the start label under PACKAGE +
	 * ".startposition".
	 */
	private static final String PACKAGE = "com.quarobex.timemanagementtips" ;	
	ViewPager pager;
	PagerAdapter pagerAdapter;
	/**
	 * Label such as "FAV1" or "A2" sought in PrepareBook; if no row carries it, the book opens at
	 * page 0.
	 */
	String strStartPosition  = "";
	/**
	 * Set on any star toggle, even one later undone, so the caller rebuilds its list whenever the
	 * star was touched.
	 */
	Boolean HasChanged = false;
	DB db;
	ImageView imgFavStar, CloseIcon, ShareIcon;
	/**
	 * currentPage stays null until onPageSelected first runs; onCreate makes sure that happens for
	 * every start page.
	 */
	Integer currentPage, intStartPosition;
	HashMap<Integer, ListItemData> bookPages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.book_main);
 
        strStartPosition = getIntent().getExtras().getString(PACKAGE + ".startposition");
        
		db = new DB(this);
		// open must come before PrepareBook, which queries through db.
		db.open();

		imgFavStar = (ImageView) findViewById(R.id.FavIndicator);
		CloseIcon = (ImageView) findViewById(R.id.CloseIcon);
		ShareIcon = (ImageView) findViewById(R.id.ShareIcon);
		
		CloseIcon.setOnClickListener(this);
		ShareIcon.setOnClickListener(this);
		imgFavStar.setOnClickListener(this);

		bookPages = new HashMap<Integer, ListItemData>();
		intStartPosition = 0;
		
		// Must run before the adapter is set, since getCount and getItem read bookPages and
		// setCurrentItem uses intStartPosition.
		PrepareBook();
        
		pager = (ViewPager) findViewById(R.id.pager);
	    pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
	    pager.setAdapter(pagerAdapter);
        // The listener is added before setCurrentItem so that a jump to a nonzero start page calls
        // onPageSelected, which sets currentPage and the star.
        pager.addOnPageChangeListener(this);
        pager.setCurrentItem(intStartPosition);
        
	    // To start with right color for FavIndicator
	    if(intStartPosition == 0){
	    	// setCurrentItem(0) on a pager already at page 0 reports no page change, so the
	    	// handler is called by hand here; otherwise currentPage would stay null.
	    	onPageSelected(0);
	    }
	}
 
	// Loads all pages from the database and finds the start page
	public void PrepareBook() {
		String curTxt = "";
		String curAuthor = "";
		Integer curFav = 0;
		Integer posLetterNumber = 1;
		String currentLetter = "";
		Integer currentDataRow = 0;
		Integer curID;

    	Cursor c  = db.getDBData();

		if (c.moveToFirst()) {
			int idColTxt = c.getColumnIndex(DB.COLUMN_TXT);
			int idColAuthor = c.getColumnIndex(DB.COLUMN_AUTHOR);
			int idColFav = c.getColumnIndex(DB.COLUMN_FAV);
			int id_ID = c.getColumnIndex(DB.COLUMN_ID);
			do {
				curTxt = c.getString(idColTxt);
				// Uppercased so that "apple" and "Apple" fall in the same letter group.
				String curTxtFirstLetter = curTxt.substring(0,1).toUpperCase();

				// This may be author or ''
				try {
					curAuthor = c.getString(idColAuthor);
				} catch (Exception e) {
					curAuthor = "";
				}

				// This is fav
				curFav = c.getInt(idColFav);

				// This is _id
				curID = c.getInt(id_ID);
				
				// Is this fav item?
				if(curFav == 1 && currentDataRow == 0){
					// Only the first row can open the favorites group, since getDBData sorts fav =
					// 1 rows first; later favorites keep "FAV" and count on, giving FAV1, FAV2.
					currentLetter = "FAV";
					posLetterNumber = 1;
				}

				// A single uppercased letter never equals "FAV" or the empty start value, so the
				// first non-favorite row always starts a new group and the number restarts at 1.
				// Example: after FAV1 and FAV2, "act now" and "Ask" become A1 and A2, then "Begin"
				// becomes B1.
				if(curFav == 0 && currentLetter.equals(curTxtFirstLetter) == false){
					currentLetter = curTxtFirstLetter;
					posLetterNumber = 1;
				}

				// Wrap all data in ListItemData
				ListItemData currentData = new ListItemData(curTxt, curAuthor, curFav, currentLetter + posLetterNumber, curID);
				// Keys run 0, 1, 2 and so on without gaps, so pager positions map straight onto
				// the map.
				bookPages.put(currentDataRow, currentData);
				
				// Compares the label just built; once a nonzero match is stored, the guard stops
				// later rows from moving the start.
				if(((currentLetter + posLetterNumber).equals(strStartPosition)) && intStartPosition == 0){
					intStartPosition = currentDataRow;
				}

				currentDataRow  ++;
				posLetterNumber ++;

			} while (c.moveToNext());
		}

		c.close();

	}	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// db stays open until the activity is destroyed, because the star toggle writes through
		// it.
		db.close();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
	    currentPage = position;
	    ListItemData pageData = bookPages.get(currentPage);
	    // Reads the cached fav flag, which the star toggle keeps in step with the database.
	    if(pageData.fav == 0){
		    imgFavStar.setImageResource(R.drawable.star32_off);
	    }else{
		    imgFavStar.setImageResource(R.drawable.star32_on);
	    }
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.CloseIcon:
			CloseIcon.setBackgroundColor(getResources().getColor(R.color.pressed_color));
			// onBackPressed sets the result and finishes, so closing returns the same
			// "were_changes" flag as the back key.
			onBackPressed();
		break;
		
		case R.id.ShareIcon:
	    	ShareIcon.setBackgroundColor(getResources().getColor(R.color.pressed_color));
	    	Handler handler = new Handler();
	    	handler.postDelayed(new Runnable() {
	    	  public void run() {
	    		  // Restores the header color 500 ms after the press highlight; the Handler posts
	    		  // to the thread that created it, here the UI thread.
	    		  ShareIcon.setBackgroundColor(getResources().getColor(R.color.page_header_color));
	    	  }
	    	}, 500);			
			
			try{
				ListItemData pageData = bookPages.get(currentPage);

				// split with limit 9 yields at most nine pieces, the ninth holding the rest of the
				// text, and strJoin drops the last piece, so the title keeps at most eight words.
				// Example: "Plan your day" gives "Plan your...".
				String share_title  = strJoin(pageData.txt.split(" ", 9), " ") + "...";
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				String share_txt = pageData.txt;
				// author holds "" when the line had none, so the blank line and name are added
				// only for entries with an author.
				if (!pageData.author.equals("")) {
					share_txt += "\n\n" + pageData.author;
				}
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
				shareIntent.putExtra(Intent.EXTRA_TEXT, share_txt);
				startActivity(Intent.createChooser(shareIntent, share_title));
			} catch (Exception e) {
				// Any exception while building the text or starting the chooser ends here with a
				// toast.
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cant_share), Toast.LENGTH_LONG).show();
			}
		break;

		case R.id.FavIndicator:
			HasChanged = true;
			ListItemData pageData = bookPages.get(currentPage);
			// Flips between 0 and 1; the database row is updated first, then the cached page, and
			// the icon below shows the new value.
			Integer ValToSet = (pageData.fav == 0) ? 1 : 0;
			db.setFav(ValToSet, pageData._id);
			pageData.fav =  ValToSet;
			bookPages.put(currentPage, pageData);
			if(ValToSet == 0){
			    imgFavStar.setImageResource(R.drawable.star32_off);
			}else{
			    imgFavStar.setImageResource(R.drawable.star32_on);
			}
		break;

		default:
		break;
		}
	}
	
    @Override
    public void onBackPressed() {
		Intent intent = new Intent();
		// The caller compares this string to "1" to decide whether to rebuild its list.
		intent.putExtra("were_changes", HasChanged ? "1" : "0");
		setResult(RESULT_OK, intent);
		finish();
    }	
	

	/**
	 * Serves pages from bookPages; positions run from 0 to size - 1, matching the map's keys.
	 */
	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // PageFragment.newInstance receives the position and that page's ListItemData.
            return PageFragment.newInstance(position, bookPages.get(position));
        }

        @Override
        public int getCount() {
            return bookPages.size();
        }                
        
    	    @Override
    	    public CharSequence getPageTitle(int position) {        	        
    	    	ListItemData tmpPageData = bookPages.get(position); 
		        	        	
    	    // The label, for example "B1", serves as the page title.
    	    return 	tmpPageData.LetterNumber;
    	    }
    	}	
	
	// Joins all elements except the last one
	public String strJoin(String[] aArr, String sSep) {
	    StringBuilder sbStr = new StringBuilder();
	    // The bound il - 1 skips the last element, so {"a","b","c"} gives "a b" and a one-element
	    // array gives "".
	    for (int i = 0, il = aArr.length; i < il - 1; i++) {
	        if (i > 0){
	            sbStr.append(sSep);
	        }
	        sbStr.append(aArr[i]);
	    }
	    return sbStr.toString();
	}	
	
}
