/*
 * Base callback whose onRegistration does nothing; subclasses override it to receive whether
 * registration succeeded.
 */
package com.cynerix.goup.manager;

public class RegistrationManagerListener {
	public void onRegistration(boolean wasValid) {};
}
