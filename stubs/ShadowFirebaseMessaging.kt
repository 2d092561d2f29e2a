// Stand-in for Google Play services' registration with Firebase, which can't be had here: a
// Robolectric shadow of FirebaseMessaging whose instance gives a token it issues, unique per
// install. Only tests that ask for it (@Config(shadows = ...)) use it; the app never does.
package pt.garribex.emeralerta.stubs

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {

    /**
     * Returns an already completed task with a fixed token; real FirebaseMessaging completes later
     * and can fail.
     */
    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(TOKEN)

    companion object {
        private val TOKEN = "fcm-" + UUID.randomUUID()

        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseMessaging = Shadow.newInstanceOf(FirebaseMessaging::class.java)
    }
}
