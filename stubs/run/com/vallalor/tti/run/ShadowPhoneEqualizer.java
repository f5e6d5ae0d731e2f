// Stands in for the phone's equalizer effect (android.media.audiofx.Equalizer) under Robolectric,
// whose own shadow gives its five bands a level range of 0..0: this one gives them the range
// -1500..1500 millibels (+-15 dB) of a phone's equalizer, and keeps the levels set on them.
package com.vallalor.tti.run;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.util.Optional;

@Implements(Equalizer.class)
public class ShadowPhoneEqualizer extends ShadowEqualizer {

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        if (parameter.equals(ByteBuffer.wrap(AudioEffect.intToByteArray(Equalizer.PARAM_LEVEL_RANGE)))) {
            return Optional.of(ByteBuffer.wrap(AudioEffect.concatArrays(
                    AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500))));
        }
        return super.getDefaultParameter(parameter);
    }
}
