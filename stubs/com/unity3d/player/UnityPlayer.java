// Stand-in for the Unity player class that the Unity host supplies at run time; it holds only the
// activity that the plug-in reads. The host (or a test) sets it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
