/*
 * Counts bytes passing through bulk reads and calls reportProgress with the whole percentage of
 * the expected length whenever it changes; length 1000 reports 25 after 250 bytes but nothing for
 * the next 5. Single-byte read() is not counted, and length must be non-zero.
 */
package com.misalia.connection;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class ProgessInputStream extends FilterInputStream {

	private final long mLength;
	
	private long mTotal;
	
	private int mCurrProgress;
	
	public ProgessInputStream(InputStream in, long length) {
		super(in);
		mLength = length;
		mTotal = 0;
		mCurrProgress = 0;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		final int n = super.read(buffer, offset, length);
        if (n > 0) {
            mTotal += n;
            checkProgress();
        }
        return n;
	}
	
	private void checkProgress() {
		final int progress = (int) (mTotal * 100 / mLength);
		if (mCurrProgress != progress) {
			mCurrProgress = progress;
			reportProgress(mCurrProgress);
		}		
	}
	
	public abstract void reportProgress(int progess);
}
