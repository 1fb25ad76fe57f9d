package com.mt.app.spaces.interfaces

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/**
 * Told by AppActivity when it is reentered from a viewer; data carries the position ("pos") the
 * viewer ended on.
 */
interface ReenterListener {
    fun onReenter(activity: AppCompatActivity, resultCode: Int, data: Intent)
}
