// Stand-in for SideNavigationView of the side navigation library (com.devspark.sidenavigation),
// which no registry serves: a hidden list of menu entries that toggleMenu() slides in and out,
// shifting a registered view aside while it is open; a tap on a row tells the callback.
package com.devspark.sidenavigation.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import at.evterel.baudeal.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class SideNavigationView extends FrameLayout {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	public static enum Mode {
		LEFT, RIGHT
	}

	private final ListView listView;
	private final List<Integer> itemIds = new ArrayList<Integer>();
	private ISideNavigationCallback callback;
	private View movingView;
	private float openWidth;
	private Mode mode = Mode.LEFT;

	public SideNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.side_navigation, this, true);
		listView = (ListView) findViewById(R.id.side_navigation_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				hideMenu();
				if (callback != null)
					callback.onSideNavigationItemClick(position, itemIds.get(position), row);
			}
		});
		setVisibility(View.GONE);
	}

	/** Plain entries; each one's id is its position. */
	public void setMenuItems(List<String> names) {
		itemIds.clear();
		for (int i = 0; i < names.size(); i++)
			itemIds.add(i);
		setTitles(names);
	}

	/** The items of a menu resource, with their android:id and android:title. */
	public void setMenuItems(int menuRes) {
		List<String> titles = new ArrayList<String>();
		itemIds.clear();
		XmlResourceParser xml = getResources().getXml(menuRes);
		try {
			for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
				if (e != XmlPullParser.START_TAG || !"item".equals(xml.getName()))
					continue;
				// Only the id and title of each item are read, and any android:icon is ignored,
				// while the library's side navigation shows each item's icon beside its title.
				itemIds.add(xml.getAttributeResourceValue(ANDROID_NS, "id", 0));
				int titleRes = xml.getAttributeResourceValue(ANDROID_NS, "title", 0);
				titles.add(titleRes != 0 ? getResources().getString(titleRes) : xml.getAttributeValue(ANDROID_NS, "title"));
			}
		} catch (Exception ex) {
			throw new IllegalArgumentException("side menu resource " + menuRes + " unreadable", ex);
		} finally {
			xml.close();
		}
		setTitles(titles);
	}

	private void setTitles(List<String> titles) {
		listView.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.side_navigation_item,
				R.id.side_navigation_item_text, titles));
	}

	public void setMenuClickCallback(ISideNavigationCallback callback) {
		this.callback = callback;
	}

	/** A view that moves aside by the open width while the menu is shown. */
	public void registerMovingView(View view) {
		this.movingView = view;
	}

	/** The screen height in dip. */
	public int getHeightInDip(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return (int) (dm.heightPixels / dm.density);
	}

	/** The menu's width in pixels while it is open. */
	public void setOpenWidth(float width) {
		this.openWidth = width;
	}

	/** The side that the menu slides in from. */
	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void toggleMenu() {
		if (getVisibility() == View.VISIBLE)
			hideMenu();
		else
			showMenu();
	}

	private void showMenu() {
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp != null && openWidth > 0) {
			lp.width = (int) openWidth;
			setLayoutParams(lp);
		}
		setVisibility(View.VISIBLE);
		Animation in;
		if (mode == Mode.LEFT) {
			in = AnimationUtils.loadAnimation(getContext(), R.anim.side_navigation_in_from_left);
		} else {
			in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f, 0, 0, 0, 0);
			in.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
		}
		startAnimation(in);
		if (movingView != null && !isInside(movingView))
			movingView.setTranslationX(mode == Mode.LEFT ? openWidth : -openWidth);
	}

	private void hideMenu() {
		setVisibility(View.GONE);
		if (movingView != null)
			movingView.setTranslationX(0);
	}

	/** True when this menu lies inside the given view, which then must not move away with it. */
	private boolean isInside(View view) {
		for (ViewParent p = getParent(); p != null; p = p.getParent()) {
			if (p == view)
				return true;
		}
		return false;
	}
}
