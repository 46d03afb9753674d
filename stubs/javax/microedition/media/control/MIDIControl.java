// Stand-in for the JSR-135 interface javax.microedition.media.control.MIDIControl, which the
// emulator's MIDP library lacks. Only the member the game calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control
{
	void setChannelVolume( int channel, int volume );
}
