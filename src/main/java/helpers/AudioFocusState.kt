/*
 * A plain holder with no logic of its own: every field starts at 0 or false, and its owner reads
 * and writes them.
 */
package helpers

/**
 * Audio-focus bookkeeping of the playback service: whether focus is held, whether the music stream
 * is ducked, and the stream levels and step sizes of the duck and of its restore.
 */
class AudioFocusState {
    var hasFocus = false
    var isDucking = false
    var currentVolume = 0
    var targetVolume = 0
    var savedVolume = 0
    var duckStep = 0
    var restoreStep = 0
}
