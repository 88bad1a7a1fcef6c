// Stand-in for the voice chat API: one encoded audio packet from a microphone.
package de.maxhenkel.voicechat.api.packets;

public interface MicrophonePacket {
    byte[] getOpusEncodedData();
}
