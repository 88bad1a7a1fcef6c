// Stand-in for the host (client options): camera mode, debug screen, gamma, the key bindings read by the mod.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public boolean f_92063_;
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", InputConstants.Type.KEYSYM, 69, "key.categories.inventory");
    private final OptionInstance<Double> gamma = new OptionInstance<>(0.5);
    private final OptionInstance<Boolean> showSubtitles = new OptionInstance<>(false);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType m_92176_() {
        return cameraType;
    }

    public void m_92157_(CameraType type) {
        this.cameraType = type;
    }

    public OptionInstance<Double> m_231927_() {
        return gamma;
    }

    public OptionInstance<Boolean> m_231825_() {
        return showSubtitles;
    }
}
