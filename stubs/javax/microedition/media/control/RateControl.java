// Stand-in for the JSR-135 interface javax.microedition.media.control.RateControl, which the
// emulator's MIDP library lacks. Only the members the game calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface RateControl extends Control
{
	int getMinRate();

	int getMaxRate();

	int setRate( int millirate );
}
