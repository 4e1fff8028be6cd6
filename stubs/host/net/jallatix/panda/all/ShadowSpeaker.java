// Stand-in for the phone's speaker (host's part): Robolectric's AudioTrack shadow takes bytes
// only; this one hands 16-bit samples on to it as bytes, so that what is played can be heard
// through ShadowAudioTrack's audio data listeners.
package net.jallatix.panda.all;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(data, offset, size);
		return native_write_byte(bytes.array(), 0, size * 2, format, blocking) / 2;
	}
}
