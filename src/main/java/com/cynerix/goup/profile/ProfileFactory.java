/*
 * Keeps one lazily created ProfileFactory behind a synchronized getter; its factory method returns
 * a new default Profile without reading the device info.
 */
package com.cynerix.goup.profile;

import com.cynerix.goup.model.DeviceInfo;

public class ProfileFactory {

    private static ProfileFactory instance = null;

    public static synchronized ProfileFactory getInstance(){
        if(null == instance){
            instance = new ProfileFactory();
        }
        return instance;
    }
    public Profile factory(DeviceInfo deviceInfo){
        Profile profile = new Profile();
        return profile;
    }

}
