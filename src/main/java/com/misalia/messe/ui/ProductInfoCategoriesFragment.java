/*
 * Product-mode category browser: passes false so rows list product info instead of exhibitors.
 */
package com.misalia.messe.ui;

public class ProductInfoCategoriesFragment extends ProductCategoriesFragment {

	public ProductInfoCategoriesFragment() {
		super(false);
	}
}
