package com.mt.app.spaces.classes

import android.net.Uri
import com.mt.app.spaces.consts.Const
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolkitTest {
    private fun u(s: String) = Uri.parse(s)

    @Test
    fun linksOfTheCurrentHostMirrorsAndForeignSites() {
        val own = u("https://primary.example/mail/")
        assertTrue(Toolkit.isOurLink(own) && Toolkit.isSpacesAppUrl(own) && !Toolkit.isOurAnotherLink(own))
        assertTrue(Toolkit.isSpacesAppUrl(u("https://www.primary.example/")))
        // a subdomain is ours and a media host, but not a page of the site
        val sub = u("https://s1.primary.example/f/1.jpg")
        assertTrue(Toolkit.isOurLink(sub) && !Toolkit.isSpacesAppUrl(sub) && Toolkit.isOurMediaLink(sub.host))
        assertFalse(Toolkit.isOurMediaLink("primary.example") || Toolkit.isOurMediaLink(null))
        // a mirror is reopened on the current host
        val mirror = u("https://mirror3.example/mail/?a=1")
        assertTrue(Toolkit.isOurAnotherLink(mirror) && !Toolkit.isOurLink(mirror))
        assertEquals("https://primary.example/mail/?a=1", Toolkit.linksReplace("https://mirror3.example/mail/?a=1"))
        assertEquals("https://primary.example/mail/", Toolkit.linksReplace("/mail/"))
        for (foreign in listOf("https://other.example/", "https://notprimary.example/games/")) {
            val f = u(foreign)
            assertFalse(foreign, Toolkit.isOurLink(f) || Toolkit.isOurAnotherLink(f) || Toolkit.isSpacesAppUrl(f) ||
                    Toolkit.isGameLink(f) || Toolkit.isExternalLinkForWebview(f) || Toolkit.isOAuthLink(f))
        }
        assertTrue(Toolkit.isGameLink(u("https://primary.example/games/puzzle/")))
        assertFalse(Toolkit.isGameLink(u("https://primary.example/mail/games/")))
        assertTrue(Toolkit.isExternalLinkForWebview(u(Const.DOMAIN_SITE + "about/")))
        assertTrue(Toolkit.isOAuthLink(u("https://id.other.example/auth?client_id=1&redirect_uri=https%3A%2F%2Fprimary.example%2F")))
        assertFalse(Toolkit.isOAuthLink(u("https://id.other.example/auth?client_id=1")))

        // the Domain preference, as SpacesApp.onCreate applies it
        Const.setHostForce("127.0.0.1:8443")
        val moved = u("https://127.0.0.1:8443/mail/")
        assertTrue(Toolkit.isOurLink(moved) && Toolkit.isSpacesAppUrl(moved) && !Toolkit.isOurAnotherLink(moved))
        // the default host is now another host of the site, like the mirrors
        val old = u("https://primary.example/games/x/")
        assertTrue(Toolkit.isOurAnotherLink(old) && !Toolkit.isOurLink(old) && !Toolkit.isGameLink(old))
        assertTrue(Toolkit.isOurAnotherLink(u("https://mirror15.example/")))
        assertEquals("https://127.0.0.1:8443/games/x/", Toolkit.linksReplace("https://primary.example/games/x/"))
        assertEquals("https://127.0.0.1:8443/games/x/", Toolkit.linksReplace("/games/x/"))
        assertTrue(Toolkit.isGameLink(u("https://127.0.0.1:8443/games/x/")))
    }
}
