/*
 * Applies playback preferences to Media3: a renderer factory whose codec selector honors the
 * hardware-decoding switch, and subtitle styling from the stored size, offset and colors.
 */
package com.rentalin.tv.torrent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import java.util.ArrayList;
import java.util.List;

public final class PlaybackTuning {
    public static DefaultRenderersFactory renderers(Context context) {
        DefaultRenderersFactory factory = new DefaultRenderersFactory(context)
                .setEnableDecoderFallback(true);
        // Starts from the default decoder list; when hardware decoding is off, video MIME types
        // keep only software-only decoders, while audio keeps every decoder.
        factory.setMediaCodecSelector((mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
            List<MediaCodecInfo> decoders = new ArrayList<>(MediaCodecSelector.DEFAULT.getDecoderInfos(
                    mimeType, requiresSecureDecoder, requiresTunnelingDecoder));
            if (!PlaybackPreferences.hardware(context) && mimeType.startsWith("video/")) {
                decoders.removeIf(decoder -> !decoder.softwareOnly);
            }
            return decoders;
        });
        return factory;
    }

    public static void subtitles(Context context, SubtitleView view) {
        if (view == null) return;
        // Embedded styles and font sizes are ignored, so the stored preferences govern every
        // track.
        view.setApplyEmbeddedStyles(false);
        view.setApplyEmbeddedFontSizes(false);
        // 0.0533 of the view height is scaled by the size percent, e.g. 150 gives about 0.08.
        view.setFractionalTextSize(0.0533F * PlaybackPreferences.subtitleSize(context) / 100F);
        view.setBottomPaddingFraction(PlaybackPreferences.subtitleOffset(context) / 100F);
        view.setStyle(new CaptionStyleCompat(
                PlaybackPreferences.subtitleColor(context),
                PlaybackPreferences.subtitleBackground(context), Color.TRANSPARENT,
                CaptionStyleCompat.EDGE_TYPE_OUTLINE, PlaybackPreferences.subtitleOutline(context),
                Typeface.DEFAULT_BOLD));
    }
}
