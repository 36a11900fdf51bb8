/*
 * Shows Crouton messages over an activity. initCrouton fixes the alert style and default
 * configuration and skips empty messages, while showCrouton displays any given text, style and
 * configuration.
 */
package com.ixvofen.chepm.utils;

import android.app.Activity;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class CroutonUtils {
	
	/**
	 * Configurations
	 */
	private static final Configuration CONFIGURATION_INFINITE =
			new Configuration.Builder().setDuration(-1).build();
 
	/**
	 * Styles
	 */
	private static final Style INFINITE =
			new Style.Builder().setBackgroundColorValue(Style.holoBlueLight).build();
 
	private Crouton infiniteCrouton;
	/**
	 * false until initCrouton sets it.
	 */
	private static boolean displayOnTop;
	public static void initCrouton(Activity context, String message){
		//初始化消息框弹出方向   true:弹出消息框显示在滑动栏上  false：弹出消息框不显示在滑动栏上
		displayOnTop = false;
		final Style croutonStyle = Style.ALERT;
        // croutonStyle is the fixed alert style, so only the message check decides; a message that
        // StringUtils.isEmpty accepts shows nothing.
        if (croutonStyle != null && !StringUtils.isEmpty(message)) {
            showCrouton(context,message,croutonStyle,Configuration.DEFAULT);
        }
        
		
	}
	public static void showCrouton(Activity context,String croutonText, Style croutonStyle,Configuration configuration) {
		// The check is by reference, so only the INFINITE instance itself, not another blue style,
		// replaces the text with a fixed string.
		final boolean infinite = INFINITE == croutonStyle;
		if (infinite) {
			croutonText = "hello world !";
		}
		// Both branches build and show the crouton the same way, so displayOnTop currently leaves
		// the result unchanged.
		if(displayOnTop){
			Crouton.makeText(context, croutonText, croutonStyle).setConfiguration(configuration).show();
		}else{
			Crouton.makeText(context, croutonText, croutonStyle).setConfiguration(configuration).show();
		} 
	}
}
