package playback

import com.callaza.horizon.services.MusicService

/** Completion listener of player A. */
class PlayerACompletionListener(service: MusicService) : PlayerCompletionListener(service, 1)
