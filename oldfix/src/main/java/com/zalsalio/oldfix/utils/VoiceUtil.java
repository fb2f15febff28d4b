package com.zalsalio.oldfix.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.zalsalio.oldfix.engine.OldFixEngine;

/**
 * 语音朗读：speaks through the system TextToSpeech at the engine's voice speed. Text given before
 * the engine is ready is kept and spoken once it is.
 */
public class VoiceUtil implements TextToSpeech.OnInitListener {
    private static VoiceUtil instance;
    private final Context context;
    private final TextToSpeech textToSpeech;
    private boolean ready;
    private String pendingId;
    private String pendingText;

    private VoiceUtil() {
        context = OldFixEngine.getInstance().getContext();
        textToSpeech = new TextToSpeech(context, this);
    }

    /**
     * A new engine context (a new init) gets a new TextToSpeech.
     */
    public static synchronized VoiceUtil getInstance() {
        if (instance == null || instance.context != OldFixEngine.getInstance().getContext()) {
            instance = new VoiceUtil();
        }
        return instance;
    }

    @Override
    public void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        if (ready && pendingText != null) {
            inputText(pendingId, pendingText);
            pendingText = null;
        }
    }

    /**
     * @param base64 the text in Base64, used as the utterance id
     * @param text   the text to speak
     */
    public void inputText(String base64, String text) {
        if (!ready) {
            pendingId = base64;
            pendingText = text;
            return;
        }
        textToSpeech.setSpeechRate(OldFixEngine.getInstance().getVoiceSpeed());
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, base64);
    }
}
