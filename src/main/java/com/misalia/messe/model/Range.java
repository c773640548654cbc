/*
 * Limits a value to the span between a and b for int, float and double. For example, clamp(12, 0,
 * 10) returns 10.
 */
package com.misalia.messe.model;

public class Range {
	public static int clamp(int x, int a, int b) {
		if (x > Math.max(b, a))
			return b;
		if (x < Math.min(a, b))
			return a;
		return x;
	}

	public static float clamp(float x, float a, float b) {
		if (x > Math.max(b, a))
			return b;
		if (x < Math.min(a, b))
			return a;
		return x;
	}

	public static double clamp(double x, double a, double b) {
		if (x > Math.max(b, a))
			return b;
		if (x < Math.min(a, b))
			return a;
		return x;
	}

}
