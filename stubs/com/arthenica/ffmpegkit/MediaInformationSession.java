// Stand-in for the FFmpegKit library's MediaInformationSession: the result of one ffprobe run.
package com.arthenica.ffmpegkit;

public class MediaInformationSession {
    private final MediaInformation mediaInformation;

    MediaInformationSession(MediaInformation mediaInformation) {
        this.mediaInformation = mediaInformation;
    }

    // Null when ffprobe failed or printed nothing parseable.
    public MediaInformation getMediaInformation() {
        return mediaInformation;
    }
}
