package us.belberen.canadamaps;

// The audio playback service, as seen by its broadcast receivers
public final class AudioService {

    // The states that the service broadcasts
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private AudioService() {
    }

}
