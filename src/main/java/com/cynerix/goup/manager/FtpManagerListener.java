/*
 * No-op upload callbacks for FtpManager; subclasses override start, progress or finish.
 */
package com.cynerix.goup.manager;

public class FtpManagerListener {
	public void onStart() {};
	public void onUpload(int percentage) {};
	public void onFinish(boolean success) {};
}
