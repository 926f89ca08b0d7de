/*
 * Stores on/off switches for each notification type in a map keyed by the NotificationType
 * ordinal. The copy constructor puts every entry into a new map, so the copy and the original can
 * then be changed independently.
 */
package com.cynerix.goup.model;

import java.util.HashMap;

public class NotificationInfo {
	public enum NotificationType {
		CALLER_ID, SMS
	}

	public HashMap<Integer, Boolean> notifications;
	
	public NotificationInfo() {
		this.notifications = new HashMap<Integer, Boolean>();
	}
	
	public NotificationInfo(NotificationInfo notificationInfo) {
		this();
		for(Integer key : notificationInfo.notifications.keySet()) {
			Boolean value = notificationInfo.notifications.get(key);
			notifications.put(key, value);
		}
	}
	
	public void setWithType(NotificationType notificationType, boolean isEnabled) {
		notifications.put(notificationType.ordinal(), isEnabled);
	}
	
	public boolean getWithType(NotificationType notificationType) {
		boolean result;
		
		// A type that was never set reads as enabled, so a fresh NotificationInfo reports both
		// CALLER_ID and SMS as on.
		Boolean value = notifications.get(notificationType.ordinal());
		if(value != null)
			result = value.booleanValue();
		else
			result = true;
		
		return result;
	}
}
