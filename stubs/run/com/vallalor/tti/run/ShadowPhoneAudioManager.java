// Stands in for the phone's audio manager under Robolectric: as on phones, setParameters takes
// "key=value" pairs with or without a ';' after the last one (Robolectric's own shadow rejects
// them without it), and keeps them as Robolectric's shadow does.
package com.vallalor.tti.run;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowPhoneAudioManager extends ShadowAudioManager {

    @Override
    @Implementation
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
