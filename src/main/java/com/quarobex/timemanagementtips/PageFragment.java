/*
 * Shows one tip as a reader page: newInstance copies the tip's text and author into the fragment's
 * arguments, and onCreateView reads them back into the page layout's two text views.
 */
package com.quarobex.timemanagementtips;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// One page of BookActivity: the tip's text and its author
public class PageFragment extends Fragment {

	/**
	 * Bundle keys shared by newInstance and onCreateView, which must use the same key for each
	 * value.
	 */
	static final String ARGUMENT_TXT = "arg_txt";
	static final String ARGUMENT_AUTHOR = "arg_author";

	// Kept in the arguments, so a re-created page shows the same tip
	public static PageFragment newInstance(int page, ListItemData pageData) {
		PageFragment pageFragment = new PageFragment();
		Bundle arguments = new Bundle();
		arguments.putString(ARGUMENT_TXT, pageData.txt);
		arguments.putString(ARGUMENT_AUTHOR, pageData.author);
		pageFragment.setArguments(arguments);
		return pageFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment manager adds the returned view to
		// the container itself.
		View view = inflater.inflate(R.layout.page, container, false);
		((TextView) view.findViewById(R.id.tvText)).setText(getArguments().getString(ARGUMENT_TXT));
		((TextView) view.findViewById(R.id.tvAuthor)).setText(getArguments().getString(ARGUMENT_AUTHOR));
		return view;
	}
}
