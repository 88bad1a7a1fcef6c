// Stand-in for the voice chat API: the API handed to a plugin at set-up.
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {
}
