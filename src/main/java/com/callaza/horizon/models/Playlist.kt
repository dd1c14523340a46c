package com.callaza.horizon.models

/** A playlist kept in Room: its name, its id and its songs' ids in their order. */
class Playlist @JvmOverloads constructor(
    var name: String,
    var id: Long = 0,
    var songIds: MutableList<Long> = ArrayList()
)
