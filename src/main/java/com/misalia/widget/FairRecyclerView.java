/*
 * Configures a RecyclerView the same way whichever of its three constructors is used, since each
 * one calls init after the superclass is built. It lays rows out as a vertical list, draws the
 * app's divider drawable between them, declares a fixed size and turns off change animations.
 */
package com.misalia.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;

import com.leipzigermesse.therapie.R;

public class FairRecyclerView extends RecyclerView {
	
	public FairRecyclerView(Context context) {
		super(context);
		init(context);
	}

	public FairRecyclerView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FairRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	private void init(Context context) {
		final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		setLayoutManager(layoutManager);
		final DividerItemDecoration dividerDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
		dividerDecoration.setDrawable(ContextCompat.getDrawable(context, R.drawable.divider));
		addItemDecoration(dividerDecoration);
		// Tells RecyclerView that adapter changes never alter this view's own size, so it can skip
		// re-laying out itself when items change.
		setHasFixedSize(true);
		// Change animations can only be switched off on a SimpleItemAnimator, so any other
		// animator is left as it is.
		RecyclerView.ItemAnimator animator = this.getItemAnimator();
		if (animator instanceof SimpleItemAnimator) {
			((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
		}
	}

}
