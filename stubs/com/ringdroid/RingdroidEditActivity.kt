/*
 * Stands in for com.ringdroid.RingdroidEditActivity (the Ringdroid sound editor, not served): a
 * plain stand-in that lets the code run. It opens with the file it is given and shows its path;
 * it does no editing.
 */
package com.ringdroid

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

/** Opened with ACTION_EDIT and the file's path as its data; shows that path. */
class RingdroidEditActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = intent.data!!.path })
    }
}
