/*
 * Mutable pair linking a category identifier string to a long item id; the setters can reassign
 * both fields.
 */
package com.misalia.messe.model;

public class ProductCategoryItem {
	private String categoryId;
	private long	itemId;
	
	public ProductCategoryItem(String categoryId, long itemId) {
		this.categoryId = categoryId;
		this.itemId = itemId;
	}

	public String getCategoryId() {
		return categoryId;
	}
	
	public long getItemId() {
		return itemId;
	}
	
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	
	public void setItemId(long itemId) {
		this.itemId = itemId;
	}
}
