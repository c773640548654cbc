/*
 * Exhibitor variant of the category list, which passes true to ProductCategoriesFragment.
 */
package com.misalia.messe.ui;

public class ExhibitorCategoriesFragment extends ProductCategoriesFragment {


    public ExhibitorCategoriesFragment() {
        super(true);
    }
}
