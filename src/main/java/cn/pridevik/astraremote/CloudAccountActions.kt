/*
 * Declares suspending operations on the cloud account: reading and editing the profile, email
 * challenges, password change, and managing login sessions.
 */
package cn.pridevik.astraremote

interface CloudAccountActions {
  suspend fun profile(): CloudUser
  suspend fun updateProfile(
    password: String,
    username: String?,
    email: String?,
    challenge: String?,
    code: String?,
  ): CloudUser

  suspend fun requestEmail(email: String, password: String): CloudEmailChallenge
  suspend fun password(
    current: String,
    next: String,
  )

  suspend fun sessions(): List<CloudLoginSession>
  suspend fun logout()
  suspend fun revoke(id: String): Boolean
}
