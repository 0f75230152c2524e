package com.telnetec.android.data

import com.telnetec.android.AppTestBase
import com.telnetec.android.ServiceLocator
import com.telnetec.android.data.model.GroupRequest
import com.telnetec.android.data.model.UserRole
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The data layer through ServiceLocator's real services against the backend stand-in. */
class StandInServicesTest : AppTestBase() {

    @Test
    fun registerSignInCreateAGroupAndListIt() = runBlocking {
        val auth = ServiceLocator.authService
        val user = signUp("creator")
        val id = auth.currentUser.value!!.id
        auth.logout()
        // A new account is a plain user; the seeded admin makes it a host, who may create groups.
        signIn("admin@telnetec.example", "admin-pass-1")
        auth.promoteUser(id, UserRole.HOST)
        auth.logout()

        signIn(user.email, user.password)
        assertEquals(user.username to true, auth.currentUser.value?.username to auth.isAuthenticated.value)
        val group = ServiceLocator.groupService.createGroup(GroupRequest("Allotment ${user.username}", description = "Tomatoes"))
        val mine = ServiceLocator.groupService.fetchMyGroups()
        assertEquals(listOf(group.id to "Tomatoes"), mine.map { it.id to it.description })
        assertTrue(ServiceLocator.groupService.fetchGroups().any { it.title == "Allotment ${user.username}" })
    }
}
