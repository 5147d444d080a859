/*
 * Tests MainActivity against TestServer, launching it through open, which can pass a deep link as
 * intent data. The first test follows an openUrl link to a started web screen and steps through
 * the four tabs. It then checks what follows from the constants: the cached JSON, the online
 * count, and the connector service intent with its ticket and port. The second seeds a GPS fix
 * into the shadow LocationManager and waits for the server profile to gain a location. The third
 * stores an unknown ticket and checks that the user is signed out to LoginActivity.
 */
package com.quavarix.mianji.login

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.support.v4.view.ViewPager
import android.view.View
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.R
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.constants.localStoreConstantsKey
import com.quavarix.mianji.constants.ticketKey
import com.quavarix.mianji.constants.webUrlKey
import com.quavarix.mianji.data.constants.result.ConstantsResult
import com.quavarix.mianji.device.LocationStore
import com.quavarix.mianji.service.GrpcConnectorService
import com.quavarix.mianji.ui.login.LoginActivity
import com.quavarix.mianji.ui.main.activity.MainActivity
import com.quavarix.mianji.ui.web.activity.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @After fun release() = releaseScreens()

    private val app get() = AppApplication.instance

    /**
     * With null data the intent is a plain launch with no link.
     */
    private fun open(data: Uri? = null) =
            Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).setData(data)).setup().get()

    @Test
    fun mainScreenSwitchesTabsCachesConstantsStartsConnectorAndHandsOnItsLink() {
        TestServer.signIn()
        // The link parameter is URL-encoded, and the started screen receives it decoded under
        // webUrlKey.
        val main = open(Uri.parse("mianji://openUrl?link=http%3A%2F%2F127.0.0.1%3A18080%2Fpage%2Fbd"))
        assertEquals("http://127.0.0.1:18080/page/bd", shadowOf(main).nextStartedActivity.getStringExtra(webUrlKey))

        val pager = main.findViewById<ViewPager>(R.id.mainViewPager)
        // Tabs are clicked in the order session, address book, profile, home. The pager should
        // move to 1, 2, 3 and back to 0, which (index + 1) % 4 yields.
        for ((index, tab) in listOf(R.id.sessionTabView, R.id.addressBookTabView, R.id.profileTabView, R.id.homeTabView).withIndex()) {
            main.findViewById<View>(tab).performClick()
            assertEquals((index + 1) % 4, pager.currentItem)
        }

        // Waiting for the service start lets the constants-dependent checks below run after the
        // screen has handled them.
        TestServer.waitFor { shadowOf(app).peekNextStartedService() != null }
        // Constants are cached as JSON under localStoreConstantsKey joined with the result class
        // name.
        val cached = app.localStore.defaultSharedPreferences.getString("$localStoreConstantsKey-${ConstantsResult::class.java.name}", null)
        assertEquals(TestServer.GRPC_PORT, com.google.gson.Gson().fromJson(cached, ConstantsResult::class.java).connector.ipv4.port)
        // The count must be digits followed by the online suffix.
        assertTrue(main.findViewById<android.widget.TextView>(R.id.userCountTextView).text.matches(Regex("\\d+ 人在线")))
        val connector = shadowOf(app).nextStartedService
        assertEquals(GrpcConnectorService::class.java.name, connector.component!!.className)
        assertEquals(app.localStore.getString(ticketKey), connector.getStringExtra("TICKET"))
        assertEquals(TestServer.GRPC_PORT, connector.getIntExtra("PORT", 0))
    }

    @Test
    fun locationFixIsRecordedAndKeptForTheHeartbeat() {
        TestServer.signIn()
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.23; longitude = 121.47; time = System.currentTimeMillis() }
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Permission, provider state and last known fix are all set before open(), so the screen
        // finds them when it starts.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        open()
        val ticket = app.localStore.getString(ticketKey)
        // Polls the server profile until it carries a location, showing the fix was sent.
        TestServer.waitFor { TestServer.call("/user/profile/view", ticket)["user"].asJsonObject.has("location") }
        // LocationStore holds the same coordinates in memory, compared to within 1e-9.
        assertEquals(31.23, LocationStore.latitude!!, 1e-9)
        assertEquals(121.47, LocationStore.longitude!!, 1e-9)
    }

    @Test
    fun unauthorizedAnswerSignsTheUserOut() {
        TestServer.signIn()
        // Replaces the signed-in ticket with one the server doesn't know.
        app.localStore.putString(ticketKey, "no-such-ticket")
        val main = open()
        TestServer.waitFor { shadowOf(main).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        // Signing out also cleared the stored ticket.
        assertNull(app.localStore.getString(ticketKey))
    }
}
