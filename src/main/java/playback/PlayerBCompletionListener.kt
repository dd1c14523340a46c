package playback

import com.callaza.horizon.services.MusicService

/** Completion listener of player B. */
class PlayerBCompletionListener(service: MusicService) : PlayerCompletionListener(service, 2)
