package playback

import com.callaza.horizon.services.MusicService

/** Completion listener of player C. */
class PlayerCCompletionListener(service: MusicService) : PlayerCompletionListener(service, 3)
