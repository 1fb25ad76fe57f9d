package com.mt.app.spaces

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LayoutsTest {
    @Test
    fun everyLayoutInflatesWithTheAppTheme() {
        // an activity's inflater, which places the fragments that a layout names
        val context = ContextThemeWrapper(Robolectric.buildActivity(FragmentActivity::class.java).create().get(), R.style.Theme_Spaces)
        val inflater = LayoutInflater.from(context)
        val own = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }
        val layouts = R.layout::class.java.fields.filter { it.name in own }
        assertEquals(own.size, layouts.size)
        val failed = layouts.mapNotNull { field ->
            try {
                // a <merge> root goes into a parent
                inflater.inflate(field.getInt(null), FrameLayout(context), true)
                null
            } catch (e: Exception) {
                "${field.name}: ${generateSequence<Throwable>(e) { it.cause }.last()}"
            }
        }
        assertEquals("", failed.joinToString("\n"))
    }
}
