/*
 * Drives the account screens in Robolectric against the stub backend reached through TestBackend.
 * Outcomes are checked in the "setting" preferences, where a logged-in user is the Gson form of
 * the backend's user object, stored beside an isLogin flag. Helpers build activities from the
 * intents a screen starts, type into fields, and read the latest dialog and toast. Most flows end
 * by waiting for a dialog message or an activity to finish, because requests answer
 * asynchronously. Every test registers a fresh address, so backend accounts never collide.
 */
package com.aldetia.gasstation

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.support.design.widget.NavigationView
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.FacebookActivity as FB
import com.facebook.internal.GraphServer
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import android.os.Looper
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import com.sun.net.httpserver.HttpServer
import java.net.ServerSocket
import java.time.Duration

/** Accounts: the drawer header, Facebook and email login, register, profile, password, logout, edit profile. */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    /**
     * Fetched anew on each use, so every test sees the application that Robolectric made for it.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("setting", 0)
    private fun isLogin() = prefs.getBoolean("isLogin", false)
    /**
     * Reverses the Gson write used by loggedIn and the login screens. It is only meaningful once a
     * user has been stored.
     */
    private fun stored(): JSONObject = Gson().fromJson(prefs.getString("user", ""), JSONObject::class.java)
    /**
     * nanoTime makes each address unique, since creating an account with an address already taken
     * is refused.
     */
    private fun mail() = "u${System.nanoTime()}@mail.example"

    @Before fun setUp() {
        // Touching TestBackend.server initialises the stub backend before any screen sends a
        // request. Both location permissions are granted up front for the screens that ask for
        // them.
        TestBackend.server
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Takes, and so consumes, the next intent the activity started and checks that it targets cls.
     * It then builds that activity from the intent through create, start and resume.
     */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup()
    }
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(vararg f: Pair<Int, String>) = f.forEach { findViewById<EditText>(it.first).setText(it.second) }
    /**
     * Null when the field shows no error, which the field checks below rely on.
     */
    private fun Activity.error(id: Int) = findViewById<EditText>(id).error?.toString()
    /**
     * The latest dialog may already be dismissed. message() is null when there is no dialog or it
     * has no message view.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()
    private fun message() = dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    private fun header(h: Activity) = h.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
    /**
     * Answers [name, email] as shown in the drawer header.
     */
    private fun headerText(h: Activity) = listOf(R.id.lbNameMenu, R.id.lbEmailMenu).map { header(h).findViewById<TextView>(it).text.toString() }
    /**
     * PNG bytes of a blank w-by-h bitmap. Its width later tells which picture an image view is
     * showing.
     */
    private fun png(w: Int, h: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /** A backend user (Ann Lee) stored as logged in, as the login screens store it. */
    private fun loggedIn(email: String = mail()): JSONObject {
        val user = TestBackend.call("/user/create?email=$email&password=pass1&password_confirmation=pass1&first_name=Ann&last_name=Lee").getJSONObject("data")
        // commit() writes synchronously, so the next activity built reads the user at once.
        prefs.edit().putString("user", Gson().toJson(user)).putBoolean("isLogin", true).commit()
        return user
    }

    /** HomeActivity, the drawer's login button, MainActivity: answers (home, main). */
    private fun toMain(): Pair<ActivityController<HomeActivity>, ActivityController<MainActivity>> {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        header(home.get()).findViewById<View>(R.id.btn_login).performClick()
        return home to next(home.get(), MainActivity::class.java)
    }

    private fun toLogin(): Pair<ActivityController<MainActivity>, ActivityController<LoginActivity>> {
        val main = toMain().second
        // Continues from MainActivity through btnOtherUser to LoginActivity, and answers (main,
        // login).
        main.get().click(R.id.btnOtherUser)
        return main to next(main.get(), LoginActivity::class.java)
    }

    @Test
    fun headerShowsLoginButtonOrStoredUserAndTapOpensProfile() {
        val out = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, header(out).findViewById<View>(R.id.btn_login).visibility)
        // While logged out, tapping the header starts nothing.
        header(out).performClick()
        assertNull(shadowOf(out).nextStartedActivity)

        // Once a user is stored, a freshly built home hides the login button and shows the stored
        // full name. Tapping the header then opens the profile.
        loggedIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(View.INVISIBLE, header(home).findViewById<View>(R.id.btn_login).visibility)
        assertEquals("Ann Lee", headerText(home)[0])
        header(home).performClick()
        next(home, ProfileActivity::class.java)
    }

    @Test
    fun facebookSignInStoresUserAndCloses() {
        val (home, main) = toMain()
        // Starting sign-in launches the Facebook activity. receiveResult below plays back its
        // answer as if a user had signed in.
        main.get().click(R.id.btnConnectFacebook)
        val signIn = shadowOf(main.get()).nextStartedActivity
        assertEquals(FB::class.java.name, signIn.component!!.className)
        val id = System.nanoTime().toString()
        val email = mail()
        shadowOf(main.get()).receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra(FB.EXTRA_USER_ID, id)
            .putExtra(FB.EXTRA_EMAIL, email).putExtra(FB.EXTRA_FIRST_NAME, "Fay").putExtra(FB.EXTRA_LAST_NAME, "Book"))
        assertEquals("Success", ShadowToast.getTextOfLatestToast())
        // Closing waits on the backend call, so the test polls for finishing before it reads the
        // preferences.
        waitUntil { main.get().isFinishing }
        assertTrue(isLogin())
        assertEquals(id, stored().getString("facebook_id"))
        // The header is checked only after home pauses and resumes, which is when it shows the new
        // user.
        home.pause().resume()
        assertEquals(listOf("Fay Book", email), headerText(home.get()))
    }

    @Test
    fun facebookCancelErrorAndRefusal() {
        val main = toMain().second.get()
        // A cancelled sign-in toasts "Cancel", and one returning an error message toasts "Error".
        for ((code, extras, toast) in listOf(Triple(Activity.RESULT_CANCELED, Intent(), "Cancel"),
                Triple(Activity.RESULT_OK, Intent().putExtra(FB.EXTRA_ERROR_MESSAGE, "x"), "Error"))) {
            main.click(R.id.btnConnectFacebook)
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, code, extras)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        main.click(R.id.btnConnectFacebook)
        // A malformed email passes sign-in, but the backend refuses it. The expected message ends
        // in a newline, as messages taken from a refusal's data do in these tests.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_OK,
            Intent().putExtra(FB.EXTRA_USER_ID, "${System.nanoTime()}").putExtra(FB.EXTRA_EMAIL, "not-mail"))
        waitUntil { message() != null }
        assertEquals("The email must be a valid email address.\n", message())
        // A refusal leaves the user logged out and the screen open.
        assertFalse(isLogin() || main.isFinishing)
        main.click(R.id.btnConnectFacebook)
        // Only a user id comes back, so the screen must ask for the profile itself. Revoking the
        // token makes that request fail, and its error message is shown.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra(FB.EXTRA_USER_ID, "7"))
        GraphServer.revoke(AccessToken.getCurrentAccessToken().token)   // expired before the profile request
        waitUntil { message() == "An active access token must be used to query information about the current user." }
        assertFalse(isLogin() || main.isFinishing)
    }

    @Test
    fun emailLoginStoresUserAndClosesScreens() {
        val email = mail()
        // The account is made directly on the backend, so only the login request is exercised.
        TestBackend.call("/user/create?email=$email&password=pass1&password_confirmation=pass1")
        val (main, login) = toLogin()
        login.get().type(R.id.tfEmailLogin to email, R.id.tfPasswordLogin to "pass1")
        login.get().click(R.id.btnLogin)
        waitUntil { login.get().isFinishing }
        assertTrue(isLogin())
        assertEquals(email, stored().getString("email"))
        // MainActivity is expected to finish once it resumes after a login, so both screens close.
        main.pause().resume()
        assertTrue(main.get().isFinishing)
    }

    @Test
    fun registerStoresEmailAndSuccessDialogCloses() {
        val email = mail()
        val login = toLogin().second
        login.get().click(R.id.btnRegister)
        val reg = next(login.get(), RegisterActivity::class.java).get()
        reg.type(R.id.tfFirstnameRegister to "Reg", R.id.tfEmailRegister to email,
            R.id.tfPasswordRegister to "abcd", R.id.tfConfirmPasswordRegister to "abcd")
        reg.click(R.id.btnRegisterUser)
        // Polls for the registration success message, then confirms it with the dialog's positive
        // button.
        waitUntil { message() == "ลงทะเบียนสำเร็จ" }
        (dialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        waitUntil { reg.isFinishing }
        // Registering does not log in. The login screen, resumed afterwards, shows the new address
        // in its email field.
        assertFalse(isLogin())
        login.pause().resume()
        assertEquals(email, login.get().findViewById<EditText>(R.id.tfEmailLogin).text.toString())
        // The backend accepts the new account with the chosen password.
        assertTrue(TestBackend.call("/user/login?email=$email&password=abcd").getBoolean("success"))
    }

    @Test
    fun profileChangesPasswordAndLogsOut() {
        val user = loggedIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        header(home.get()).performClick()
        val profile = next(home.get(), ProfileActivity::class.java).get()
        // The profile shows the stored first and last name joined by a space, and the stored
        // email.
        assertEquals("Ann Lee", profile.findViewById<TextView>(R.id.lbNameProfile).text.toString())
        assertEquals(user.getString("email"), profile.findViewById<TextView>(R.id.lbEmailProfile).text.toString())
        profile.click(R.id.btnEditProfile)
        assertEquals(EditProfileActivity::class.java.name, shadowOf(profile).nextStartedActivity.component!!.className)

        // Change password opens a dialog. A successful change shows the success message and closes
        // the dialog.
        profile.click(R.id.btnChangePassword)
        val change = dialog()
        change.findViewById<EditText>(R.id.tfNewPassword).setText("new1")
        change.findViewById<EditText>(R.id.tfConfirmNewPassword).setText("new1")
        change.findViewById<View>(R.id.btnDoneChangePassword).performClick()
        waitUntil { message() == "แก้ไขข้อมูลสำเร็จ" }
        assertFalse(change.isShowing)
        // Logging in with the new password shows the backend stored it.
        assertTrue(TestBackend.call("/user/login?email=${user.getString("email")}&password=new1").getBoolean("success"))

        // A current Facebook token is set so the logout can be seen clearing it.
        AccessToken.setCurrentAccessToken(AccessToken("token", "1"))
        profile.click(R.id.btnLogout)
        // The login flag is cleared at once, but the profile finishes only after a delay. So the
        // main looper is run three seconds ahead before checking.
        assertFalse(isLogin())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(profile.isFinishing)
        assertNull(AccessToken.getCurrentAccessToken())
        home.pause().resume()
        assertEquals(View.VISIBLE, header(home.get()).findViewById<View>(R.id.btn_login).visibility)
        // After logout, the header falls back to the app's default name and email, and tapping it
        // opens nothing.
        assertEquals(listOf("Gas Station", "user@mail.example"), headerText(home.get()))
        header(home.get()).performClick()
        assertNull(shadowOf(home.get()).nextStartedActivity)
    }

    /** Picks the photo dialog's item (0 camera, 1 gallery) and answers the screen it starts with [result]. */
    private fun photo(edit: Activity, item: Int, result: Intent) {
        edit.click(R.id.btnSelectImgProfile)
        (dialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
        // The intent started by the chosen item is answered with RESULT_OK and result, as the
        // camera or gallery would answer.
        shadowOf(edit).receiveResult(shadowOf(edit).nextStartedActivity, Activity.RESULT_OK, result)
        // Waits until the latest dialog is no longer showing before the next step.
        waitUntil { !dialog().isShowing }
    }

    /**
     * Answers the bitmap width, or null when the view holds no bitmap. Widths 5 and 6 tell the
     * gallery and camera pictures apart.
     */
    private fun width(v: ImageView) = (v.drawable as? BitmapDrawable)?.bitmap?.width

    /**
     * Saves, waits for the success message, and answers the stored avatar path. optString gives an
     * empty string when there is none.
     */
    private fun save(edit: Activity): String {
        edit.click(R.id.btnSaveProfile)
        waitUntil { message() == "แก้ไขข้อมูลสำเร็จ" }
        return stored().optString("avatar")
    }

    @Test
    fun editProfileUploadsGalleryAndCameraPhotos() {
        loggedIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        header(home.get()).performClick()
        val profile = next(home.get(), ProfileActivity::class.java)
        profile.get().click(R.id.btnEditProfile)
        val edit = next(profile.get(), EditProfileActivity::class.java).get()
        // The editor starts from the stored names.
        assertEquals("Ann", edit.findViewById<EditText>(R.id.tfFirstnameProfile).text.toString())
        assertEquals("Lee", edit.findViewById<EditText>(R.id.tfLastnameProfile).text.toString())

        // The first gallery pick without storage permission only requests it. Access is then
        // granted, so the next pick goes through.
        edit.click(R.id.btnSelectImgProfile)
        (dialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        assertTrue(Manifest.permission.READ_EXTERNAL_STORAGE in shadowOf(edit).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // Registers a content URI whose stream is a 5x3 PNG; the gallery result points to this
        // picture.
        val uri = Uri.parse("content://media/external/images/media/7")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png(5, 3)))
        photo(edit, 1, Intent().setData(uri))
        val gallery = save(edit)
        // The camera answers with a 6x4 bitmap in its "data" extra, and the name change is saved
        // along with it.
        photo(edit, 0, Intent().putExtra("data", Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888)))
        edit.type(R.id.tfFirstnameProfile to "Bea")
        val camera = save(edit)
        // Both saves store an avatar under "upload/", each with its own path.
        assertTrue(gallery.startsWith("upload/") && camera.startsWith("upload/") && gallery != camera)
        assertEquals("Bea", stored().getString("first_name"))

        // The profile and the header show the latest avatar after resuming. Width 6 means the
        // camera picture, not the 5-wide gallery one. Loading is asynchronous, hence the polling.
        profile.pause().resume()
        waitUntil { width(profile.get().findViewById(R.id.imgProfile)) == 6 }
        home.pause().resume()
        assertEquals("Bea Lee", headerText(home.get())[0])
        waitUntil { width(header(home.get()).findViewById(R.id.imgProfileMenu)) == 6 }
    }

    @Test
    fun editProfileSavesNamesOfUserWithoutAvatar() {
        loggedIn()
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        edit.type(R.id.tfFirstnameProfile to "Cy", R.id.tfLastnameProfile to "Dee")
        save(edit)
        assertEquals("Cy Dee", stored().let { it.getString("first_name") + " " + it.getString("last_name") })
        // Saving only names leaves the avatar absent; isNull is true for a missing or null value.
        assertTrue(stored().isNull("avatar"))
    }

    @Test
    fun fieldChecksStopBadInput() {
        val reg = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // Each field is wrong: an incomplete address, a three-character password (four characters
        // pass below) and a confirmation that differs.
        reg.type(R.id.tfEmailRegister to "a@b", R.id.tfPasswordRegister to "abc", R.id.tfConfirmPasswordRegister to "abd")
        reg.click(R.id.btnRegisterUser)
        assertNotNull(reg.error(R.id.tfEmailRegister))
        assertNotNull(reg.error(R.id.tfPasswordRegister))
        assertNotNull(reg.error(R.id.tfConfirmPasswordRegister))
        // No dialog means nothing was sent while any field was flagged.
        assertNull(dialog())
        reg.type(R.id.tfEmailRegister to mail(), R.id.tfPasswordRegister to "abcd", R.id.tfConfirmPasswordRegister to "abcd")
        reg.click(R.id.btnRegisterUser)
        // Valid input clears all three errors, and registration goes through.
        assertEquals(listOf(null, null, null), listOf(R.id.tfEmailRegister, R.id.tfPasswordRegister, R.id.tfConfirmPasswordRegister).map { reg.error(it) })
        waitUntil { message() == "ลงทะเบียนสำเร็จ" }

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // An address without "@" and an empty password are both flagged.
        login.type(R.id.tfEmailLogin to "nobody", R.id.tfPasswordLogin to "")
        login.click(R.id.btnLogin)
        assertNotNull(login.error(R.id.tfEmailLogin))
        assertNotNull(login.error(R.id.tfPasswordLogin))

        loggedIn()
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        profile.click(R.id.btnChangePassword)
        val change = dialog()
        val (pw, confirm) = listOf(R.id.tfNewPassword, R.id.tfConfirmNewPassword).map { change.findViewById<EditText>(it) }
        // A too-short pair and a mismatched pair each leave an error and keep the same dialog
        // open.
        for ((p, c) in listOf("abc" to "abc", "abcd" to "abce")) {
            pw.setText(p); confirm.setText(c)
            change.findViewById<View>(R.id.btnDoneChangePassword).performClick()
            assertTrue(pw.error != null || confirm.error != null)
            assertSame(change, dialog())
        }
    }

    @Test
    fun serverRefusalShownFromDescAndFromData() {
        val email = mail()
        TestBackend.call("/user/create?email=$email&password=pass1&password_confirmation=pass1")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.tfEmailLogin to email, R.id.tfPasswordLogin to "wrong")
        login.click(R.id.btnLogin)
        // A wrong password is refused with empty data, so desc is shown exactly, with no trailing
        // newline.
        waitUntil { message() == "The email or password is incorrect." }
        assertFalse(isLogin() || login.isFinishing)

        val reg = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        reg.type(R.id.tfEmailRegister to email, R.id.tfPasswordRegister to "abcd", R.id.tfConfirmPasswordRegister to "abcd")
        reg.click(R.id.btnRegisterUser)
        // A taken address is refused with the message listed in data, which is shown followed by a
        // newline.
        waitUntil { message() == "The email has already been taken.\n" }
        assertFalse(reg.isFinishing)
        assertTrue(reg.findViewById<View>(R.id.btnRegisterUser).isEnabled)   // free to try again
    }

    @Test
    fun answerThatIsNotTheBackendsShownInDialog() {
        val portal = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)   // a Wi-Fi sign-in page on every path
        portal.createContext("/") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write("<html>Sign in</html>".toByteArray()) } }
        portal.start()
        // The app's requests go through the proxy named by http.proxyPort. Pointing it at the
        // portal makes every request get HTML, and the finally block restores the stub backend's
        // port.
        System.setProperty("http.proxyPort", "${portal.address.port}")
        try {
            val reg = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
            reg.type(R.id.tfEmailRegister to mail(), R.id.tfPasswordRegister to "abcd", R.id.tfConfirmPasswordRegister to "abcd")
            reg.click(R.id.btnRegisterUser)
            // HTML is not a backend reply, so it surfaces like backendReply's parse-failure reply,
            // whose desc starts with "Error\n".
            waitUntil { message()?.startsWith("Error\n") == true }
            assertFalse(reg.isFinishing)
        } finally {
            System.setProperty("http.proxyPort", "${TestBackend.server.port()}")
            portal.stop(0)
        }
    }

    @Test
    fun unreachableServerShownInDialog() {
        // Binds a free port and closes it at once, so nothing listens there and every request
        // fails.
        val closed = ServerSocket(0).use { it.localPort }
        System.setProperty("http.proxyPort", "$closed")
        try {
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            login.type(R.id.tfEmailLogin to mail(), R.id.tfPasswordLogin to "pass1")
            login.click(R.id.btnLogin)
            // The failure is expected to show as a dialog starting with "Error\n
            // TimeoutException", and the user stays logged out.
            waitUntil { message()?.startsWith("Error\n TimeoutException") == true }
            assertFalse(isLogin())
        } finally {
            System.setProperty("http.proxyPort", "${TestBackend.server.port()}")
        }
    }
}
