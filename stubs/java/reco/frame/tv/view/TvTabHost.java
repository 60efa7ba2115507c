package reco.frame.tv.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the tvframe library's TvTabHost (no registry serves tvframe): the page titles in a
 * row at the top, children 0 to n-1, and below them a container showing the current page's
 * fragment.
 */
public class TvTabHost extends RelativeLayout {

	private static final int COLOR_SELECTED = Color.WHITE;
	private static final int COLOR_DEFAULT = 0xFF8A94A6;

	private final List<Fragment> pages = new ArrayList<Fragment>();
	private final List<String> titles = new ArrayList<String>();
	private final List<Fragment> added = new ArrayList<Fragment>();
	private FragmentManager fragmentManager;
	private FrameLayout content;

	public TvTabHost(Context context) {
		super(context);
	}

	public TvTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TvTabHost(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addPage(FragmentManager fragmentManager, Fragment fragment, String title) {
		this.fragmentManager = fragmentManager;
		pages.add(fragment);
		titles.add(title);
	}

	/** Adds one title per page, then the content container below them. */
	public void buildLayout() {
		removeAllViews();
		float density = getResources().getDisplayMetrics().density;
		int pad = (int) (12 * density);
		int previousId = View.NO_ID;
		for (String title : titles) {
			TextView tvTitle = new TextView(getContext());
			tvTitle.setId(View.generateViewId());
			tvTitle.setText(title);
			tvTitle.setTextSize(24);
			tvTitle.setTextColor(COLOR_DEFAULT);
			tvTitle.setGravity(Gravity.CENTER);
			tvTitle.setPadding(pad * 2, pad, pad * 2, pad);
			tvTitle.setFocusable(true);
			tvTitle.setClickable(true);
			StateListDrawable bg = new StateListDrawable();
			bg.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(0x663D8BFF));
			bg.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
			tvTitle.setBackground(bg);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(ALIGN_PARENT_TOP);
			if (previousId != View.NO_ID) {
				lp.addRule(RIGHT_OF, previousId);
			}
			addView(tvTitle, lp);
			previousId = tvTitle.getId();
		}
		content = new FrameLayout(getContext());
		content.setId(View.generateViewId());
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if (getChildCount() > 0) {
			lp.addRule(BELOW, getChildAt(0).getId());
		}
		addView(content, lp);
	}

	/** Shows page index in the container and hides the others; marks its title. */
	public void setCurrentPage(int index) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		for (int i = 0; i < pages.size(); i++) {
			Fragment page = pages.get(i);
			if (i == index) {
				if (added.contains(page)) {
					ft.show(page);
				} else {
					ft.add(content.getId(), page);
					added.add(page);
				}
			} else if (added.contains(page)) {
				ft.hide(page);
			}
			((TextView) getChildAt(i)).setTextColor(i == index ? COLOR_SELECTED : COLOR_DEFAULT);
		}
		ft.commit();
	}
}
