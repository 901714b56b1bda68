// Stand-in for dev.gitlive.firebase (Firebase's Kotlin SDK): its JVM artifact does not resolve here
// and Firestore is Google's service. Only the members this project calls are here.
package dev.gitlive.firebase

/** The entry point that the Firebase services hang from. */
object Firebase
