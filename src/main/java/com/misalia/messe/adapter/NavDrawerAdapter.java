/*
 * Builds navigation drawer rows from NavDrawerItem entries on top of SectionAdapter, which gets
 * the same list and takes each item's header caption through getCaption. Each newly inflated row
 * receives a state-based background and a title color list, so pressed or activated rows show the
 * fair's menu highlight color. The holder is stored under the key VIEW_LAYOUT_ID instead of the
 * plain tag, and every child view's tag records the item last bound to it, so icon, title and
 * counter are rebuilt only when a view shows a different item.
 */
package com.misalia.messe.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.leipzigermesse.therapie.R;
import com.misalia.messe.MesseLeipzigApp;
import com.misalia.messe.model.NavDrawerItem;
import com.misalia.utils.SelectorDrawable;

import java.util.ArrayList;

public class NavDrawerAdapter extends SectionAdapter<NavDrawerItem> {

	private final Context context;
	private final ArrayList<NavDrawerItem> navDrawerItems;
	private final int menuHighlightColor;
	private final int menuTextColor;

	/**
	 * Serves both as the layout to inflate and as the key for keyed view tags; View.setTag(int,
	 * Object) needs a key that is a resource id of the app, which this is.
	 */
	private static final int VIEW_LAYOUT_ID = R.layout.drawer_list_item; 

	public NavDrawerAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
		super(context, navDrawerItems);
		this.context = context;
		this.navDrawerItems = navDrawerItems;
		// Read once here, so later changes to the fair configuration do not reach an existing
		// adapter.
		menuHighlightColor = MesseLeipzigApp.getInstance().getFairConfiguration().getMenuHighlightColor();
		menuTextColor = context.getResources().getColor(R.color.text_menu);
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}
	
	@Override
	public NavDrawerItem getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		// A view that holds nothing under this key is not reused and a fresh drawer row is
		// inflated instead.
		if (convertView == null || convertView.getTag(VIEW_LAYOUT_ID) == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(VIEW_LAYOUT_ID, null);
			// Background and title colors depend on view state, not on the item, so they are set
			// once per inflated view.
			convertView.setBackgroundDrawable(createMenuItemBackground());
			holder = new ViewHolder();
			holder.viewSelect = convertView.findViewById(R.id.selector);
			holder.imgIcon = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);
			holder.txtTitle = (TextView) convertView.findViewById(android.support.v4.R.id.title);
			holder.txtTitle.setTextColor(getMenuColorStateList());
			holder.txtCount = (TextView) convertView.findViewById(R.id.counter);

			setViewTag(convertView, holder);
			setHeadTag(convertView, null);

		} else {
			holder = (ViewHolder)convertView.getTag(VIEW_LAYOUT_ID);
		}
		
		NavDrawerItem item = getItem(position);
		
		if (holder.viewSelect != null) {
			// The tag comparisons below use identity, so work is skipped only when the view
			// already shows this exact NavDrawerItem instance.
			if (holder.viewSelect.getTag() != item) {
				holder.viewSelect.setTag(item);	
				holder.viewSelect.setVisibility(View.VISIBLE);
			}
		}

		if (holder.imgIcon.getTag() != item) {

			holder.imgIcon.setTag(item);	
			
			int imgResourceId = navDrawerItems.get(position).getIcon();
			Drawable drawable = getContext().getResources().getDrawable(imgResourceId);
			// The icon is registered for every state, with the highlight color registered for the
			// activated state.
			SelectorDrawable selectdrawable = new SelectorDrawable();
			selectdrawable.addState(StateSet.WILD_CARD, drawable);
			selectdrawable.setStateColor(android.R.attr.state_activated, menuHighlightColor);
			holder.imgIcon.setImageDrawable(selectdrawable);
		}

		if (holder.txtTitle.getTag() != item) {

			holder.txtTitle.setTag(item);	
			holder.txtTitle.setText(navDrawerItems.get(position).getTitle());
		}

		if (holder.txtCount.getTag() != item) {
			
			holder.txtCount.setTag(item);	
			
			// A hidden counter keeps its old text; only visibility changes.
			if (navDrawerItems.get(position).getCounterVisibility()) {
				holder.txtCount.setText(navDrawerItems.get(position).getCount());
				holder.txtCount.setVisibility(View.VISIBLE);
			} else {
				holder.txtCount.setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}
	
	/**
	 * Pressed and activated rows share the app's pressed background; every other state gets the
	 * normal list background.
	 */
	private Drawable createMenuItemBackground() {
		SelectorDrawable drawable = new SelectorDrawable();
		Drawable pressedDrawable = MesseLeipzigApp.getInstance().getListBgPressedDrawable();
		drawable.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
		drawable.addState(new int[] {android.R.attr.state_activated}, pressedDrawable);
		Resources res = getContext().getResources();
		Drawable normalDrawable = res.getDrawable(R.drawable.list_item_bg_normal);
		drawable.addState(StateSet.WILD_CARD, normalDrawable);
		return drawable;
	}

	private ColorStateList menuColorStateList;

	/**
	 * Built on first use and then shared by all rows; the empty state set matches any state, so it
	 * has to stay after the activated entry or the highlight color would never be picked.
	 */
	private ColorStateList getMenuColorStateList() {
		if (menuColorStateList == null) {
			final int[][] states = new int[][] {new int[] {android.R.attr.state_activated}, // activated
					new int[] {}};

			final int[] colors = new int[] {menuHighlightColor, menuTextColor};

			menuColorStateList = new ColorStateList(states, colors);
		}
		return menuColorStateList;
	}

	private static class ViewHolder {
		View viewSelect;
		ImageView imgIcon;
		TextView txtTitle;
		TextView txtCount;
	}

	@Override
	protected String getCaption(NavDrawerItem item, int groupBy) {
		return item.getHeaderCaption();
	}

	@Override
	protected void setViewTag(View convertView, Object viewTag) {
		// Writes under VIEW_LAYOUT_ID, the same key getView reads the holder back from.
		convertView.setTag(VIEW_LAYOUT_ID, viewTag);
	}
	
	public static final int GROUP_BY_DRAWER = 1;
	
}
