/*
 * Lists every entry under letter headers, with a "Favorites" group first, plus an alphabet index
 * that scrolls the list to a letter. PrepareABC builds the index views and a letter-to-row map.
 * PrepareList then fills listItems with header and entry rows and overwrites that map with the
 * real header rows, so it must run second. Tapping an entry opens BookActivity with the entry's
 * label, which BookActivity builds by the same rule, so both pick the same entry. A favorite
 * change reported by BookActivity, or clearing favorites from the menu, makes RefreshThisActivity
 * rebuild both structures. The smooth-scroll choice is kept in the activity's preferences as "1"
 * or "0".
 */
package com.quarobex.timemanagementtips;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	public final static String FAVORITES = "Favorites";
	private static final String PACKAGE = "com.quarobex.timemanagementtips" ;	
	/**
	 * mySmoothScroll chooses its second scroll pass by this API level.
	 */
	int sdk = Build.VERSION.SDK_INT;
	SharedPreferences sPref;
	boolean smooth_scroll;
	HashMap<Integer, ListItemData> listItems;
	/**
	 * Maps "fav" or an uppercase letter to the list row that its index tap scrolls to.
	 */
	HashMap<String, Integer> filterABCtoListPosition;
	ArrayList<String> filterABC;
	/**
	 * Both index bars are filled; onCreate shows only the one for the current orientation.
	 */
	LinearLayout abcVertical, abcHorizontal;
	ListView lvMainList;
	DB db;
	LVAdapter lvAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		db = new DB(this);
		db.open();		

		listItems = new HashMap<Integer, ListItemData>();
		filterABC = new ArrayList<String>();
		filterABCtoListPosition = new HashMap<String, Integer>();
		abcVertical = (LinearLayout) findViewById(R.id.abcVertical);
		abcHorizontal = (LinearLayout) findViewById(R.id.abcHorizontal);
		lvMainList =  (ListView) findViewById(R.id.lvMainList);
		ScrollView scrollVertical =  (ScrollView) findViewById(R.id.scrollVertical);
		LinearLayout paneHorizontal =  (LinearLayout) findViewById(R.id.paneHorizontal);
		
	    // Order matters: PrepareList replaces the zero positions PrepareABC stores with the real
	    // header rows.
	    PrepareABC();
		PrepareList();
		lvAdapter = new LVAdapter(this);
		
		lvMainList.setAdapter(lvAdapter);
		lvMainList.setOnItemClickListener(this);
		
		// The vertical scroll bar shows in portrait and the horizontal pane in landscape.
		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			scrollVertical.setVisibility(View.GONE);
			paneHorizontal.setVisibility(View.VISIBLE);
		}else{
			scrollVertical.setVisibility(View.VISIBLE);
			paneHorizontal.setVisibility(View.GONE);
		}
		
		sPref = getPreferences(MODE_PRIVATE);			
		// A missing preference counts as "1", so smooth scrolling is on by default.
		smooth_scroll = sPref.getString("smooth_scroll", "1").equals("1");
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent subActivity = new Intent(this, BookActivity.class);
		ListItemData tmpData = listItems.get(position);
		// Taps on header rows start nothing.
		if(tmpData.isHeader == false){
			subActivity.putExtra(PACKAGE + ".startposition", tmpData.LetterNumber);
			// Request code 1; onActivityResult reads only the returned data, not this code.
			startActivityForResult(subActivity, 1);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data == null){ // BookActivity finished without returning data
			return;
		}
		if(data.getStringExtra("were_changes").equals("1")) { // This means user marked or unmarked some item as "favorite"
			RefreshThisActivity();
		}
	}

	public void PrepareABC() {
		int pos = 0; // Initial position of a-b-c items, the real one is set in PrepareList
		LayoutInflater ltInflater = getLayoutInflater();

		// Build FAV item - the first one
        if(db.hasFavs() == true){
        	// "fav" is stored in lowercase to match the "abc_fav" tag that onClick splits into
        	// "fav"; its row is 0, where PrepareList puts the Favorites header.
        	filterABC.add("fav");
        	filterABCtoListPosition.put("fav", 0);

    		// Vertical
            View item = ltInflater.inflate(R.layout.abc_fav_star, abcVertical, false);
            item.setTag("abc_fav");
            item.setOnClickListener(this);
            abcVertical.addView(item);
            
    		// Horizontal
            View item2 = ltInflater.inflate(R.layout.abc_fav_star, abcVertical, false);
            item2.setTag("abc_fav");
            item2.setOnClickListener(this);
            abcHorizontal.addView(item2);

        }       
        
    	Cursor c  = db.getABC();

		if (c.moveToFirst()) {
			int idColTxt = c.getColumnIndex("letter");
			do {
				// Uppercased to match the group letters PrepareList uses as map keys; for example
				// "b" becomes "B" and is tagged "abc_B".
				String item_letter = c.getString(idColTxt).toUpperCase();
				
				filterABC.add(item_letter);
				filterABCtoListPosition.put(item_letter, pos);

        		// Vertical
		        View item = ltInflater.inflate(R.layout.abc_text_item_vertical, abcVertical, false);
		        TextView curTxtItem = (TextView) item.findViewById(R.id.abcVerticalText);
		        curTxtItem.setText(item_letter);
		        // The tag "abc_" + letter lets onClick recover the letter by splitting on "_".
		        curTxtItem.setTag("abc_" + item_letter);
				curTxtItem.setOnClickListener(this);
		        abcVertical.addView(item);
		        
        		// Horizontal
		        View item2 = ltInflater.inflate(R.layout.abc_text_item_vertical, abcHorizontal, false);
		        TextView curTxtItem2 = (TextView) item2.findViewById(R.id.abcVerticalText);
		        curTxtItem2.setText(item_letter);
		        curTxtItem2.setTag("abc_" + item_letter);
		        curTxtItem2.setOnClickListener(this);
		        abcHorizontal.addView(item2);
		        
			} while (c.moveToNext());
		}
		
		c.close();
	}
	
	public void PrepareList() {
		String curTxt = "";
		String curAuthor = "";
		Integer curFav = 0;
		Integer posLetterNumber = 1;
		String currentLetter = "";
		Integer currentDataRow = 0;

    	Cursor c  = db.getDBData();

		if (c.moveToFirst()) {
			int idColTxt = c.getColumnIndex(DB.COLUMN_TXT);
			int idColAuthor = c.getColumnIndex(DB.COLUMN_AUTHOR);
			int idColFav = c.getColumnIndex(DB.COLUMN_FAV);
			do {
				curTxt = c.getString(idColTxt);
				// Uppercasing puts entries that differ only in case into one group.
				String curTxtFirstLetter = curTxt.substring(0,1).toUpperCase();

				// This may be author or ''
				try {
					curAuthor = c.getString(idColAuthor);
				} catch (Exception e) {
					curAuthor = "";
				}

				// This is fav
				curFav = c.getInt(idColFav);

				// Is this fav item?
				if(curFav == 1 && currentDataRow == 0){
					// Only row 0 can begin the favorites group, because favorites sort first. A
					// header row goes in before the first favorite, and later favorites skip this
					// and are labelled FAV2, FAV3 and so on.
					currentLetter = "FAV";
					posLetterNumber = 1;
					// Wrap all data in ListItemData
					ListItemData currentData = new ListItemData(FAVORITES, "", true); // Creating header
					listItems.put(currentDataRow, currentData);
		        	currentDataRow  ++;
				}

				// Each change of first letter among non-favorites adds a header row and records
				// its row. Example: favorites "Be early" and "Say no", then "Act now", "Ask" and
				// "Begin" give rows 0 Favorites, 1 FAV1, 2 FAV2, 3 A header, 4 A1, 5 A2, 6 B
				// header, 7 B1, so "A" maps to 3 and "B" to 6.
				if(curFav == 0 && currentLetter.equals(curTxtFirstLetter) == false){
					currentLetter = curTxtFirstLetter;
					posLetterNumber = 1;
					// Wrap all data in ListItemData
					ListItemData currentData = new ListItemData(currentLetter, "", true); // Creating header
					// Add to filterABCtoListPosition
					try {
						filterABCtoListPosition.put(currentLetter, currentDataRow); 
					} catch (Exception e) {
					}
					
					listItems.put(currentDataRow, currentData);
		        	currentDataRow  ++;
				}

				// Wrap all data in ListItemData
				ListItemData currentData = new ListItemData(curTxt, curAuthor, false, currentLetter + posLetterNumber);
				// Header rows do not advance posLetterNumber, so labels match those BookActivity
				// computes over the same rows without headers.
				listItems.put(currentDataRow, currentData);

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
		db.close();
	}

	@Override
	public void onClick(View v) {
		// We come here either by one of "a-b-c" filter textview click or by favorites star click
		// We extract values, separated by "_" from v.tag

		String[] tmpArr;
		try{
			// A view with no tag throws here, and the click then ends quietly.
			tmpArr = v.getTag().toString().split("_");
		}catch(Exception e){
			return;
		}

		try{
			// Process filter:
			if(tmpArr[0].equals("abc")){
				// A key missing from the map gives null, and unboxing it for the scroll throws;
				// the outer catch then ignores the tap.
				final Integer position = filterABCtoListPosition.get(tmpArr[1]);
		    	final View curView = v;
		    	curView.setBackgroundColor(getResources().getColor(R.color.pressed_color));
		    	Handler handler = new Handler();
		    	handler.postDelayed(new Runnable() {
		    	  public void run() {
		    		  // Restores the default color 200 ms after the press highlight.
		    		  curView.setBackgroundColor(getResources().getColor(R.color.default_color));
		    	  }
		    	}, 200);			

		    	if(smooth_scroll){
					mySmoothScroll(lvMainList, position, 0, 300);
				}else{
					// Jumps without animation when smooth scrolling is off.
					lvMainList.setSelection(position);
				}
			}
		}catch(Exception e){
			// Ignore unknown filter items
		}
	}

	public void mySmoothScroll(final AbsListView listView, final int position, final int offset, final int duration) {
		// The listener set below replaces any earlier scroll listener on the list, including one
		// from a previous tap.
		listView.smoothScrollToPositionFromTop(position, offset, duration);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
		    @Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
		        if (scrollState == SCROLL_STATE_IDLE) {
		            // Removed first so that the second scroll's own idle state does not trigger
		            // another pass.
		            listView.setOnScrollListener(null);

		            // Scroll to the position once more after the list has stopped
		            if(sdk > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
		            	// Above API level 15 (ICE_CREAM_SANDWICH_MR1) the second pass animates; on
		            	// older versions it jumps with setSelection.
		            	listView.smoothScrollToPositionFromTop(position, offset, duration);
		            }else{
		            	listView.setSelection(position);
		            }
		        }
		    }
		    @Override
			public void onScroll(AbsListView view, int firstVisibleItem,
		            int visibleItemCount, int totalItemCount) {
		    }
		});
	}
	

	// Class of List Adapter
	public class LVAdapter extends BaseAdapter{

		private LayoutInflater inflater;
		private Context mContext;

		public LVAdapter(Context c){
			inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    mContext = c;
		}

		@Override
		public int getCount() {
		      // One list row per map entry; PrepareList sets keys 0 to size - 1 without gaps.
		      return listItems.size();
		}

		@Override
		public Object getItem(int position) {
		      return null;
		}

		@Override
		public long getItemId(int position) {
		      return 0;
		}

	    private static final int TYPE_ITEM = 0;
	    private static final int TYPE_HEADER = 1;
	    private static final int TYPE_HEADER_FAV = 2;
  
	    // Optimization for getView method
	    @Override
	    public int getItemViewType(int position) {
	    	ListItemData currentData = listItems.get(position);
	    	// A header gets the favorites type only at row 0 and with the FAVORITES text; every
	    	// other header is TYPE_HEADER.
	    	return (currentData.isHeader == true ? (((position == 0) && (currentData.txt.equals(FAVORITES))) ? TYPE_HEADER_FAV : TYPE_HEADER) : TYPE_ITEM);
	    }

		@Override
		public int getViewTypeCount() {
		    // Must equal the number of types above, so ListView hands getView only recycled views
		    // of the same type.
		    return 3;
		}		
		
	    // Reuses convertView when possible
		public View getView(int position, View convertView, ViewGroup parent) {
		      TextView tvText;
		      int type = getItemViewType(position);
		      View retView = convertView;

		      // No reuse:
		      if (convertView == null) {
		    	  // A recycled view already has the layout for its type, so only a fresh one is
		    	  // inflated.
		    	  switch (type) {
			      case TYPE_ITEM:
			    	  retView = inflater.inflate(R.layout.list_item, parent, false);
			        break;
			      case TYPE_HEADER:
			    	  retView = inflater.inflate(R.layout.list_header_item, parent, false);
			        break;
			      case TYPE_HEADER_FAV:
			    	  retView = inflater.inflate(R.layout.list_header_fav, parent, false);
			        break;
			      }
		      }
		
		      ListItemData currentData = listItems.get(position);

		      // All three layouts must contain R.id.tvText.
		      tvText = (TextView) retView.findViewById(R.id.tvText);
		      tvText.setText(currentData.txt);
		      
		      return retView;
		  }
	}	
	
	// Menu button
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_list, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This event invoked before each options menu selection
		super.onPrepareOptionsMenu(menu);
		sPref = getPreferences(MODE_PRIVATE);			
		// Syncs the check mark with the stored preference each time the menu is shown, defaulting
		// to "1".
		menu.findItem(R.id.smooth_scroll).setChecked(sPref.getString("smooth_scroll", "1").equals("1"));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.action_clear_fav) {
			ClearFavs();
			return true;
		}
		if (item.getItemId() == R.id.smooth_scroll) {

			boolean is_checked = false;
			// The new state is the opposite of the current check mark, since checkable menu items
			// do not toggle themselves.
			if(item.isChecked() == false){
				is_checked = true;
			}

			sPref = getPreferences(MODE_PRIVATE);			
			SharedPreferences.Editor ed = sPref.edit();
			ed.putString("smooth_scroll", (is_checked ? "1" : "0"));
			// commit writes synchronously, so the read just below sees the new value.
			ed.commit();
			boolean smooth_scroll_pref = sPref.getString("smooth_scroll", "1").equals("1");
			item.setChecked(smooth_scroll_pref);				
			smooth_scroll = item.isChecked();
		}
		// The smooth-scroll branch also falls through to the superclass result.
		return super.onOptionsItemSelected(item);
	}
	
	private void ClearFavs() {
		db.ClearFavs();
		// Rebuilds the list so the Favorites group and the index star disappear.
		RefreshThisActivity();
	}	
	
	private void RefreshThisActivity(){
		filterABC = null;
		filterABCtoListPosition = null;
		listItems = null;
		
		// The adapter reads the listItems field on every call, so it shows the new map after
		// notifyDataSetChanged.
		listItems = new HashMap<Integer, ListItemData>();
		filterABC = new ArrayList<String>();
		filterABCtoListPosition = new HashMap<String, Integer>();
		
		// The old index views must go before PrepareABC adds new ones, or each letter would appear
		// twice.
		abcVertical.removeAllViews();
		abcHorizontal.removeAllViews();
		
	    PrepareABC();
		PrepareList();
		// Switch to the top of the list
		lvAdapter.notifyDataSetChanged();
		lvMainList.setSelection(0);
	}
}
