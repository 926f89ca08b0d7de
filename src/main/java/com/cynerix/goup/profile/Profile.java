/*
 * Hook that takes the loaded user and settings; this one changes nothing, and subclasses can
 * override apply.
 */
package com.cynerix.goup.profile;

import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;

/**
 * The base profile: leaves the user and settings as loaded.
 */
public class Profile {
	public void apply(User user, Settings settings) {
	}
}
