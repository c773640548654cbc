/*
 * Opens a layout and immediately starts the device camera to take a picture, each time its view is
 * created.
 */
package com.misalia.messe.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.leipzigermesse.therapie.R;

public class QRCodeScannerFragment extends BaseFragment 
{
	/**
	 * Request code for the capture intent, returned with the activity result.
	 */
	private final int TAKE_PICTURE=1; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.qr_code_scanner, container, false);
		
	    Intent photoIntent = new Intent(
	    		  android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	    
	    startActivityForResult(photoIntent,TAKE_PICTURE);
	    
		return view;
	}
}
