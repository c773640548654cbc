/*
 * Declares an empty class with no fields or methods.
 */
package com.misalia.messe.model;

public class DashItem
{
}
