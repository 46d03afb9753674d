// Stand-in for the device API class com.nokia.mid.ui.FullCanvas, which no package registry serves.
// A Canvas that takes the whole screen; the host reports the soft keys as key codes -6 and -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode( true );
	}
}
